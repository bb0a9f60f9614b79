package org.godotengine.godot;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the Godot engine's render view: renders nothing and logs each touch, generic
 * motion and key event that reaches it, so a run can see what the game would receive.
 */
public class GodotRenderView extends View {
    static final String TAG = "GodotStandIn";

    public GodotRenderView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x20, 0x30, 0x48));
        setFocusable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        log("touch", e);
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent e) {
        log("motion", e);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        Log.i(TAG, "key " + KeyEvent.keyCodeToString(keyCode) + " down");
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e) {
        Log.i(TAG, "key " + KeyEvent.keyCodeToString(keyCode) + " up");
        return true;
    }

    private static void log(String kind, MotionEvent e) {
        Log.i(TAG, kind + " " + MotionEvent.actionToString(e.getAction())
            + " source=0x" + Integer.toHexString(e.getSource())
            + " x=" + e.getX() + " y=" + e.getY() + " buttons=" + e.getButtonState()
            + " vscroll=" + e.getAxisValue(MotionEvent.AXIS_VSCROLL));
    }
}
