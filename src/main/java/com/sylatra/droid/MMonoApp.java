/*
 * Runs the game inside Godot's activity and, unless the device looks like a TV, layers a
 * full-screen TouchOverlay on top. The lifecycle callbacks start and stop an MMonoSaveWatch and
 * release and flush the overlay's held input on pause. Before tearing tasks down on a forced quit,
 * they stamp a quit request. Back is swallowed and the window is kept in immersive mode. Gamepads
 * are logged and sent a rest-position motion event, both when present at start and when added
 * later. The overlay's calls arrive through MouseSinkAdapter and become synthetic mouse, wheel and
 * key events dispatched to the first Godot render view found in the window's view tree.
 */
package com.sylatra.droid;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.godot.game.GodotApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import np.dcc.protect.EntryPoint;

import org.godotengine.godot.Godot;

/**
 * The activity the game runs in. Hosts Godot, keeps it fullscreen, swallows back, logs
 * connected pads and injects the {@link TouchOverlay}'s mouse, wheel and key events into
 * Godot's render view.
 */
public class MMonoApp extends GodotApp {
    private static final String TAG = "MMonoLaunch";

    /**
     * Main-thread handler. The delayed pad scans run on it and both input-device listeners deliver
     * through it, so onDestroy can drop every pending scan by clearing its queue.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private MMonoSaveWatch saveWatch;
    private InputManager.InputDeviceListener deviceListener, padRestListener;
    private OnBackInvokedCallback backBlock;
    /**
     * Package-private so OverlayFlusher can reach it. It stays null on TV-style devices, which is
     * why every use is null-checked.
     */
    TouchOverlay overlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The watcher gets the saves directory and an OverlayFlusher, so it can flush this
        // activity's overlay. It is only started later, in onResume.
        saveWatch = new MMonoSaveWatch(new MMonoPaths(this).savesDir(), new OverlayFlusher(this));
        // Example: a phone with a touchscreen gets the overlay even if it reports leanback, while
        // a box with no touchscreen that reports leanback gets none.
        if (!isTelevision(this)) {
            overlay = new TouchOverlay(this, new MouseSinkAdapter(this));
            // addContentView layers the overlay above the content that super.onCreate has already
            // set, so the overlay sits over Godot's view and is drawn on top of it.
            addContentView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        blockBack();
        reportRetiredCalibration();
        // watchPadDevices logs removals and changes, and pulsePadRestAll handles devices present
        // now and devices added later, so each listener event is covered by exactly one of them.
        watchPadDevices();
        pulsePadRestAll();
        goFullscreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the stop in onPause, so the watcher runs only while the activity is in the
        // foreground.
        if (saveWatch != null) saveWatch.start();
    }

    @Override
    protected void onPause() {
        // The save watcher stays off until resume; held overlay input is released and
        // flushed before the activity pauses.
        if (saveWatch != null) saveWatch.stop();
        if (overlay != null) {
            overlay.releaseHeld();
            overlay.flushUi();
        }
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for instance after another app or a system dialog, can bring the bars
        // back, so immersive mode is applied again.
        if (hasFocus) goFullscreen();
    }

    @Override
    protected void onDestroy() {
        if (saveWatch != null) saveWatch.dispose();
        // Drops the pending 700 ms and 300 ms pad scans posted on ui, so none runs against a
        // destroyed activity.
        ui.removeCallbacksAndMessages(null);
        if (deviceListener != null) {
            InputManager im = (InputManager) getSystemService(Context.INPUT_SERVICE);
            if (im != null) {
                im.unregisterInputDeviceListener(deviceListener);
                if (padRestListener != null) im.unregisterInputDeviceListener(padRestListener);
            }
            // Both fields are cleared together once unregistered, so no listener is unregistered
            // twice.
            deviceListener = padRestListener = null;
        }
        if (backBlock != null) {
            // Must be the same callback instance that blockBack registered; any other instance
            // would leave the block in place.
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backBlock);
            backBlock = null;
        }
        super.onDestroy();
    }

    @Override
    public void onGodotForceQuit(Godot godot) {
        // The quit is stamped before the engine is touched, so a throw below still
        // leaves the stamp.
        MMonoPaths paths = new MMonoPaths(this);
        // Stopped before the final flush, in the same order used by onPause.
        if (saveWatch != null) saveWatch.stop();
        if (overlay != null) overlay.flushUi();
        paths.markQuitRequested();

        // Then remove the app's tasks and let Godot quit.
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = am == null ? null : am.getAppTasks();
            // Each of the app's tasks is finished and removed from recents. A null service or task
            // list skips this step, and any throw is only logged, so Godot's quit below still
            // runs.
            if (tasks != null) for (ActivityManager.AppTask t : tasks) t.finishAndRemoveTask();
        } catch (Throwable t) {
            Log.w(TAG, "task teardown failed", t);
        }
        try {
            super.onGodotForceQuit(godot);
        } catch (Throwable t) {
            // If Godot's own quit fails, end the process outright.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // ---- Immersive fullscreen

    @Override
    public void onGodotMainLoopStarted() {
        super.onGodotMainLoopStarted();
        // Re-applied shortly after the main loop starts.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override public void run() { goFullscreen(); }
        }, 300);
    }

    private void goFullscreen() {
        Window w = getWindow();
        // R is API 30; the flag picks which branch below applies.
        boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
        // Lets the content lay out under the system bars instead of being inset by them. This and
        // the insets controller are API 30; before it the theme's fullscreen and the colours below
        // are all that apply.
        if (!legacy) w.setDecorFitsSystemWindows(false);

        WindowInsetsController c = legacy ? null : w.getInsetsController();
        if (c != null) {
            // System bars and the display cutout are both hidden.
            c.hide(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            // Bars come back only transiently on an edge swipe.
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        // The overlay is kept transparent so the game shows through it, while the decor behind
        // everything is black.
        if (overlay != null) overlay.setBackgroundColor(Color.TRANSPARENT);
        w.getDecorView().setBackgroundColor(Color.BLACK);
    }

    /** Whether this is a TV-style device: no touchscreen, and leanback or a television UI mode. */
    private static boolean isTelevision(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean touch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        boolean leanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        // Masking keeps only the type bits of uiMode and drops the night-mode bits, so a TV in
        // night mode still compares equal to UI_MODE_TYPE_TELEVISION.
        int uiModeType = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        boolean tvMode = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION;
        Log.i(TAG, "platform: touchscreen=" + touch + " leanback=" + leanback
                + " uiModeType=0x" + Integer.toHexString(uiModeType)
                + " -> overlay=" + (touch || !leanback && !tvMode));
        // Always the inverse of the logged overlay flag. Example: touch=false and leanback=true
        // return true, and the log shows overlay=false.
        return !touch && (leanback || tvMode);
    }

    // ---- Back, swallowed both as a key and as a back gesture

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Both the down and the up of back return true, so neither reaches Godot nor the
        // activity's default back handling.
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;
        return super.dispatchKeyEvent(ev);
    }

    private void blockBack() {
        // Below API 33 there is no back dispatcher, so only dispatchKeyEvent catches back there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        backBlock = new OnBackInvokedCallback() {
            // An empty callback still consumes the gesture, because a registered callback takes
            // back instead of the system.
            @Override public void onBackInvoked() {}
        };
        // PRIORITY_OVERLAY places this callback ahead of default-priority ones.
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_OVERLAY, backBlock);
    }

    // ---- Trigger calibration preferences are no longer read; only their presence is logged.
    private void reportRetiredCalibration() {
        SharedPreferences p = getSharedPreferences(TouchOverlay.PREFS, MODE_PRIVATE);
        // Only these three keys are counted; other entries in the same preferences file are
        // ignored.
        String[] keys = {"cal_dev", "cal_lt", "cal_rt"};
        int n = 0;
        for (String k : keys) if (p.contains(k)) n++;
        if (n == 0) return;
        // Example: with two of the keys present, the log reads "carrying 2 trigger-calibration
        // preferences".
        Log.i(TAG, "carrying " + n + " trigger-calibration preference" + (n == 1 ? "" : "s")
                + " from a build that no longer reads them");
    }

    // ---- Pads

    /** Logs every device now and pulses pads to rest, then does the same for pads added later. */
    private void pulsePadRestAll() {
        InputManager im = (InputManager) getSystemService(Context.INPUT_SERVICE);
        // Without the input service, neither the initial scan nor the listener is set up.
        if (im == null) return;
        // Runs once, 700 ms after onCreate, over every device the system reports. describe and
        // pulsePadRest each return early for non-pads.
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                for (int id : InputDevice.getDeviceIds()) {
                    describe("connected", id);
                    pulsePadRest(id);
                }
            }
        }, 700);
        try {
            // The assignment inside the call stores the listener so that onDestroy can unregister
            // it.
            im.registerInputDeviceListener(padRestListener = new InputManager.InputDeviceListener() {
                @Override public void onInputDeviceAdded(final int id) {
                    // Each added device waits 300 ms before it is described and pulsed.
                    ui.postDelayed(new Runnable() {
                        @Override public void run() {
                            describe("added", id);
                            pulsePadRest(id);
                        }
                    }, 300);
                }
                @Override public void onInputDeviceChanged(int id) {}
                @Override public void onInputDeviceRemoved(int id) {}
            }, ui);
        } catch (Throwable t) {
            // A refused registration is only logged, and the initial scan that is already posted
            // still runs.
            Log.w(TAG, "pad listener refused: " + t);
        }
    }

    /** Sends one motion event with every axis of the pad at its rest value (0 clamped into its range). */
    private void pulsePadRest(int deviceId) {
        InputDevice d = InputDevice.getDevice(deviceId);
        // Non-pad devices and ids that no longer resolve send nothing.
        if (d == null || !isPad(d.getSources())) return;
        List<InputDevice.MotionRange> ranges = d.getMotionRanges();
        if (ranges.isEmpty()) return;

        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.id = 0;
        pp.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        StringBuilder values = new StringBuilder();
        for (InputDevice.MotionRange r : ranges) {
            // Clamps 0 into the range. Example: a stick at -1..1 gets 0, a trigger at 0..1 gets 0,
            // a range of 0.2..1 gets 0.2, and -1..-0.5 gets -0.5.
            float rest = Math.max(r.getMin(), Math.min(0f, r.getMax()));
            pc.setAxisValue(r.getAxis(), rest);
            values.append(axisName(r.getAxis())).append('=').append(fmt(rest)).append(' ');
        }

        long now = SystemClock.uptimeMillis();
        // A single pointer with ACTION_MOVE, carrying the pad's own device id and sources, so it
        // arrives as input from that pad.
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[]{pp}, new MotionEvent.PointerCoords[]{pc},
            0, 0, 1, 1, deviceId, 0, d.getSources(), 0);
        try {
            // Goes through the activity's normal generic-motion dispatch into the window, the same
            // path real pad input takes.
            super.dispatchGenericMotionEvent(e);
            Log.i(TAG, "pad rest pulsed: " + deviceName(deviceId) + " " + values.toString().trim());
        } finally {
            // recycle sits in finally so the event returns to the pool even if dispatch throws.
            e.recycle();
        }
    }

    private int lastDevId = -1;
    private String lastDevName = "";

    /** Name of the device, cached for the last id asked about. */
    private String deviceName(int deviceId) {
        // One-entry cache: repeated logs for the same id skip the lookup, and a new id replaces
        // it. A device that no longer resolves is cached as "".
        if (deviceId != lastDevId) {
            lastDevId = deviceId;
            InputDevice d = InputDevice.getDevice(deviceId);
            lastDevName = d == null ? "" : String.valueOf(d.getName());
        }
        return lastDevName;
    }

    private void watchPadDevices() {
        InputManager im = (InputManager) getSystemService(Context.INPUT_SERVICE);
        if (im == null) return;
        deviceListener = new InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int id) {}
            @Override public void onInputDeviceRemoved(int id) { describe("removed", id); }
            @Override public void onInputDeviceChanged(int id) { describe("changed", id); }
        };
        // Unlike padRestListener, this registration is not wrapped in a try.
        im.registerInputDeviceListener(deviceListener, ui);
    }

    /** Logs a pad's axes in the order Godot numbers them, and where its triggers land. */
    private void describe(String event, int deviceId) {
        InputDevice d = InputDevice.getDevice(deviceId);
        if (d == null || !isPad(d.getSources())) return;

        // The position in this list is the index printed for each axis.
        List<Integer> godotOrder = godotAxisOrder(d);
        StringBuilder axes = new StringBuilder();
        for (int i = 0; i < godotOrder.size(); i++) {
            int axis = godotOrder.get(i);
            InputDevice.MotionRange r = rangeFor(d, axis);
            axes.append(' ').append(i).append('=').append(axisName(axis));
            if (axis == MotionEvent.AXIS_LTRIGGER) axes.append("(L)");
            if (axis == MotionEvent.AXIS_RTRIGGER) axes.append("(R)");
            // An axis without its own range prints 0.00..0.00 flat 0.00.
            axes.append('[').append(fmt(r == null ? 0 : r.getMin()))
                .append("..").append(fmt(r == null ? 0 : r.getMax()))
                .append(" flat ").append(fmt(r == null ? 0 : r.getFlat())).append(']');
        }
        Log.i(TAG, "pad " + event + ": id=" + deviceId + " " + d.getName()
            + " sources=" + Integer.toHexString(d.getSources()) + " godot-axes" + axes.toString().trim());

        // A removed event skips the trigger line.
        if (!"removed".equals(event)) {
            // Example: a pad reporting X, Y, Z, RZ, LT and RT sorts to indexes 0 to 5, which puts
            // the triggers at 4/5. One that also reports HAT_X and HAT_Y puts them at 6/7. An
            // absent trigger gives -1.
            int lt = godotOrder.indexOf(MotionEvent.AXIS_LTRIGGER);
            int rt = godotOrder.indexOf(MotionEvent.AXIS_RTRIGGER);
            Log.i(TAG, "pad " + event + ": triggers at godot axis " + lt + "/" + rt
                + (lt == 4 && rt == 5 ? " (where the engine's own row points)"
                                      : " - the engine's row for this name points at 4/5"));
        }
    }

    /** Distinct joystick/gamepad axes of the device, sorted ascending. */
    private static List<Integer> godotAxisOrder(InputDevice d) {
        List<Integer> seen = new ArrayList<>();
        for (InputDevice.MotionRange r : d.getMotionRanges()) {
            if (!(r.isFromSource(InputDevice.SOURCE_JOYSTICK)
                  || r.isFromSource(InputDevice.SOURCE_GAMEPAD))) continue;
            // The same axis can be listed once per source, for joystick and for gamepad, so it is
            // added only once.
            if (!seen.contains(r.getAxis())) seen.add(r.getAxis());
        }
        // Sorts by the numeric axis constant, so X (0) comes before Z (11), which comes before
        // LTRIGGER (17).
        Collections.sort(seen);
        return seen;
    }

    private static boolean isPad(int sources) {
        // Matches the whole source value. SOURCE_GAMEPAD shares its class bit with
        // SOURCE_KEYBOARD, so a plain nonzero bit test would let a keyboard through.
        return (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            || (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }

    private static InputDevice.MotionRange rangeFor(InputDevice d, int axis) {
        for (InputDevice.MotionRange r : d.getMotionRanges()) if (r.getAxis() == axis) return r;
        return null;
    }

    /**
     * Locale.US keeps the decimal separator a dot on every device; 0.5 formats as "0.50".
     */
    private static String fmt(float f) { return String.format(Locale.US, "%.2f", f); }

    private static String axisName(int a) {
        switch (a) {
            case MotionEvent.AXIS_X:       return "X";
            case MotionEvent.AXIS_Y:       return "Y";
            case MotionEvent.AXIS_Z:       return "Z";
            case MotionEvent.AXIS_RX:      return "RX";
            case MotionEvent.AXIS_RY:      return "RY";
            case MotionEvent.AXIS_RZ:      return "RZ";
            case MotionEvent.AXIS_HAT_X:   return "HAT_X";
            case MotionEvent.AXIS_HAT_Y:   return "HAT_Y";
            case MotionEvent.AXIS_LTRIGGER:return "LT";
            case MotionEvent.AXIS_RTRIGGER:return "RT";
            case MotionEvent.AXIS_BRAKE:   return "BRAKE";
            case MotionEvent.AXIS_GAS:     return "GAS";
            case MotionEvent.AXIS_HSCROLL: return "HSCROLL";
            case MotionEvent.AXIS_VSCROLL: return "VSCROLL";
            case MotionEvent.AXIS_WHEEL:   return "WHEEL";
            case MotionEvent.AXIS_THROTTLE:return "THROTTLE";
            case MotionEvent.AXIS_RUDDER:  return "RUDDER";
            case MotionEvent.AXIS_GENERIC_1: return "GENERIC_1";
            case MotionEvent.AXIS_GENERIC_2: return "GENERIC_2";
            case MotionEvent.AXIS_GENERIC_3: return "GENERIC_3";
            // Axes without a name print their number after "axis".
            default: return "axis" + a;
        }
    }

    // ---- Injection into Godot's render view

    /** Godot's render view, looked up again once it is detached. */
    private View godotView;

    private View godotView() {
        // The cache is used only while its view is attached. A null search result is stored too,
        // so the next call searches again.
        if (godotView != null && godotView.isAttachedToWindow()) return godotView;
        return godotView = findRenderView(getWindow().getDecorView());
    }

    /** Depth-first search for a Godot view whose class ends in RenderView or SurfaceView. */
    private static View findRenderView(View v) {
        String name = v.getClass().getName();
        // The decor view itself is tested first, and the first match in child order wins.
        if (name.contains("Godot") && (name.endsWith("RenderView") || name.endsWith("SurfaceView"))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findRenderView(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Press and release at once; the release is sent only if the press was delivered. */
    public void sendClick(float x, float y, int b) {
        // press returns true only when the view exists and dispatch did not throw. This way a
        // release is never sent without its press.
        if (press(x, y, MotionEvent.ACTION_DOWN, b)) press(x, y, MotionEvent.ACTION_UP, b);
    }

    /** Press or release alone. */
    public void sendButton(float x, float y, int b, boolean down) {
        press(x, y, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, b);
    }

    private boolean press(float x, float y, int action, int b) {
        try {
            View v = godotView();
            if (v == null) return false;

            long now = SystemClock.uptimeMillis();
            MotionEvent e = pointer(now, now, action, x, y, b);
            // Button presses go through touch dispatch, while hovers, relative motion and wheel go
            // through generic motion.
            v.dispatchTouchEvent(e);
            e.recycle();
            // Held-button state is recorded only after the event was delivered.
            if (b != 0) MMonoPadState.holdPointer(b, action == MotionEvent.ACTION_DOWN);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "mouse inject failed", t);
            return false;
        }
    }

    private void sendHover(float x, float y) {
        try {
            View v = godotView();
            if (v == null) return;

            long now = SystemClock.uptimeMillis();
            // Buttons are 0 here, so the hover carries pressure 0.
            MotionEvent e = pointer(now, now, MotionEvent.ACTION_HOVER_MOVE, x, y, 0);
            v.dispatchGenericMotionEvent(e);
            e.recycle();
        } catch (Throwable t) {
            Log.w(TAG, "hover failed", t);
        }
    }

    /** A relative mouse movement, one delta per event. */
    public void sendRelative(float dx, float dy) {
        // SOURCE_MOUSE_RELATIVE needs API 26; below it the deltas become absolute hovers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            sendRelativeFallback(dx, dy);
            return;
        }
        try {
            View v = godotView();
            if (v == null) return;

            long now = SystemClock.uptimeMillis();
            MotionEvent e = pointer(now, now, MotionEvent.ACTION_MOVE, dx, dy, 0);
            // Overrides the SOURCE_MOUSE that pointer set; the x and y fields carry the deltas
            // rather than a position.
            e.setSource(InputDevice.SOURCE_MOUSE_RELATIVE);
            v.dispatchGenericMotionEvent(e);
            e.recycle();
        } catch (Throwable t) {
            Log.w(TAG, "relative motion failed", t);
        }
    }

    /** Accumulates deltas from the viewport centre into absolute hover positions. */
    private void sendRelativeFallback(float dx, float dy) {
        // Example: with the default 1080 viewport and no earlier position, a delta of dx=10, dy=-4
        // gives a hover at 550, 536.
        float x = fallbackX < 0 ? viewportW / 2f : fallbackX;
        float y = fallbackY < 0 ? viewportH / 2f : fallbackY;
        x += dx; y += dy;
        // Within 8px of an edge the position is re-centred.
        if (x < 8 || y < 8 || x > viewportW - 8 || y > viewportH - 8) {
            x = viewportW / 2f;
            y = viewportH / 2f;
        }
        fallbackX = x; fallbackY = y;
        sendHover(x, y);
    }

    /**
     * A value of -1 means there is no position yet, so the first fallback move starts from the
     * viewport centre.
     */
    private float fallbackX = -1, fallbackY = -1;
    /**
     * These values are used until the overlay reports its viewport through
     * MouseSinkAdapter.setViewport.
     */
    private float viewportW = 1080, viewportH = 1080;

    /** Viewport size for the fallback's edges; anything not above 1 becomes 1. */
    public void setViewportSize(float w, float h) {
        viewportW = w > 1 ? w : 1;
        viewportH = h > 1 ? h : 1;
    }

    /** Vertical scroll only. */
    public void sendWheel(float dy) {
        try {
            View v = godotView();
            if (v == null) return;

            long now = SystemClock.uptimeMillis();
            MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
            pp.id = 0;
            pp.toolType = MotionEvent.TOOL_TYPE_MOUSE;
            MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
            pc.setAxisValue(MotionEvent.AXIS_VSCROLL, dy);

            // Builds a single mouse pointer that carries only the VSCROLL delta, sent with
            // SOURCE_MOUSE and the same device id as the clicks.
            MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{pp}, new MotionEvent.PointerCoords[]{pc},
                0, 0, 1, 1, deviceId(), 0, InputDevice.SOURCE_MOUSE, 0);
            v.dispatchGenericMotionEvent(e);
            e.recycle();
        } catch (Throwable t) {
            Log.w(TAG, "wheel failed", t);
        }
    }

    /** A single mouse pointer at (x, y); pressure is 1 while any button is down. */
    private MotionEvent pointer(long down, long t, int action, float x, float y, int buttons) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.id = 0;
        pp.toolType = MotionEvent.TOOL_TYPE_MOUSE;

        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        // Pressure goes with the buttons; ACTION_UP is sent with the released button still set in
        // b, so it also carries pressure 1.
        pc.pressure = buttons != 0 ? 1f : 0f;
        pc.size = 1f;

        // buttons fills the event's button state, which tells the view which buttons are held.
        MotionEvent e = MotionEvent.obtain(down, t, action, 1,
            new MotionEvent.PointerProperties[]{pp}, new MotionEvent.PointerCoords[]{pc},
            0, buttons, 1, 1, deviceId(), 0, InputDevice.SOURCE_MOUSE, 0);
        e.setSource(InputDevice.SOURCE_MOUSE);
        return e;
    }

    /** The first device with a touchscreen or other pointer-class source, else 0; cached. */
    private int cachedDeviceId = -1;

    private int deviceId() {
        if (cachedDeviceId >= 0) return cachedDeviceId;
        // Set to 0 before the scan, so a result with no match is cached and the scan is not
        // repeated.
        cachedDeviceId = 0;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) continue;
            int s = d.getSources();
            if ((s & InputDevice.SOURCE_TOUCHSCREEN) != 0) {
                // The first match in getDeviceIds order is kept for the activity's lifetime, even
                // if that device later disconnects.
                cachedDeviceId = id;
                break;
            }
        }
        return cachedDeviceId;
    }

    /** -2 uncomputed, -1 none. */
    private int cachedKeyDeviceId = -2;

    /** The first non-virtual keyboard device. */
    private int keyDeviceId() {
        if (cachedKeyDeviceId != -2) return cachedKeyDeviceId;
        // -1 is stored before the scan, so the search runs only once even when no keyboard
        // qualifies. In that case -1 becomes the event's device id.
        cachedKeyDeviceId = -1;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) continue;
            int s = d.getSources();
            // Every bit must match, as in isPad: a gamepad shares the keyboard's class bit.
            if ((s & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                    && !d.isVirtual()) {
                cachedKeyDeviceId = id;
                break;
            }
        }
        return cachedKeyDeviceId;
    }

    /** Injects a fresh key event into the render view. */
    public void sendKey(int keyCode, boolean down) {
        try {
            View v = godotView();
            // The throw lands in the catch below, so a missing view is logged like any other
            // injection failure.
            if (v == null) throw new IllegalStateException("no render view");

            long now = SystemClock.uptimeMillis();
            int action = down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
            // Repeat count and meta state are both 0, so every injected key is a single unmodified
            // press or release.
            KeyEvent e = new KeyEvent(now, now, action, keyCode, 0, 0,
                keyDeviceId(), scanCode(keyCode), 0, InputDevice.SOURCE_KEYBOARD);
            v.dispatchKeyEvent(e);
        } catch (Exception ex) {
            Log.w(TAG, "key inject failed", ex);
        }
    }

    /** Scan codes for the keys the overlay sends; 0 for any other. */
    private static int scanCode(int keyCode) {
        switch (keyCode) {
            // Example: KEYCODE_A puts 30 in the event's scan-code field, while a key not listed
            // here, such as KEYCODE_C, gets 0.
            case KeyEvent.KEYCODE_A:         return 30;
            case KeyEvent.KEYCODE_B:         return 48;
            case KeyEvent.KEYCODE_D:         return 32;
            case KeyEvent.KEYCODE_E:         return 18;
            case KeyEvent.KEYCODE_I:         return 23;
            case KeyEvent.KEYCODE_L:         return 38;
            case KeyEvent.KEYCODE_W:         return 17;
            case KeyEvent.KEYCODE_ENTER:     return 28;
            case KeyEvent.KEYCODE_ESCAPE:    return 1;
            case KeyEvent.KEYCODE_TAB:       return 15;
            case KeyEvent.KEYCODE_SPACE:     return 57;
            case KeyEvent.KEYCODE_DPAD_UP:   return 103;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 108;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 105;
            case KeyEvent.KEYCODE_DPAD_RIGHT:return 106;
            case KeyEvent.KEYCODE_Q:         return 16;
            case KeyEvent.KEYCODE_R:         return 37;
            case KeyEvent.KEYCODE_S:         return 31;
            default:                         return 0;
        }
    }

    static {
        EntryPoint.stub(22);
    }

}
