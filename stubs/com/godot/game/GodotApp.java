package com.godot.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotRenderView;

import java.util.Arrays;

/**
 * Stand-in for the Godot engine's activity, which is not rebuilt here. It does the engine's part
 * for its subclass and no more: logs the command line it was handed, shows a render view that
 * logs the input reaching it, reports the main loop started once the view is up, and finishes on
 * a force quit.
 */
public class GodotApp extends Activity {
    private static final String TAG = "GodotStandIn";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] params = getIntent().getStringArrayExtra("command_line_params");
        Log.i(TAG, "command line: " + Arrays.toString(params));
        GodotRenderView view = new GodotRenderView(this);
        setContentView(view);
        view.post(new Runnable() {
            @Override public void run() { onGodotMainLoopStarted(); }
        });
    }

    public void onGodotMainLoopStarted() {
        Log.i(TAG, "main loop started");
    }

    public void onGodotForceQuit(Godot godot) {
        finish();
    }
}
