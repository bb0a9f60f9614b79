/*
 * Robolectric tests that start the launcher, then the game activity with the intent the launcher
 * started, and check what reaches the render view. start() hangs key, touch and generic-motion
 * listeners on the render view, and each one writes one line to seen. The tests then feed finger
 * events through the activity, so the overlay handles them before anything reaches the render
 * view, and compare seen with the lines expected. Other tests read the controls preferences after
 * pause or destroy, the launch log tag, the device listener count and the task and finishing state
 * on force quit.
 */
package com.sylatra.droid;

import static com.sylatra.droid.TestSupport.app;
import static com.sylatra.droid.TestSupport.find;
import static com.sylatra.droid.TestSupport.nextStarted;
import static com.sylatra.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotRenderView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The mdpi qualifier makes one dp one pixel, so the dp sizes and margins of the controls can be
 * written straight as pixel coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-mdpi")
public class GameTest {
    /**
     * Space's keycode, as the key listener formats it; the overlay's A button sends it.
     */
    private static final String SPACE_DOWN = "key 62 down", SPACE_UP = "key 62 up";
    /** What reached the render view, one line an event. */
    private final List<String> seen = new ArrayList<>();
    /**
     * Kept so that tests can pause, resume or destroy the game activity after start().
     */
    private ActivityController<MMonoApp> game;
    private float w, h;

    /** The launcher's first start, then the game with the intent that it started. */
    private MMonoApp start() {
        // setup() runs the launcher through resume, which installs the pack on the first start and
        // starts the game; nextStarted() then hands back that intent.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        game = Robolectric.buildActivity(MMonoApp.class, nextStarted()).setup();
        View view = find(game.get().getWindow().getDecorView(), GodotRenderView.class, null);
        // List.add returns true, so each listener reports the event as consumed and the render
        // view does nothing else with it.
        view.setOnKeyListener((v, code, e) -> seen.add("key " + code
            + (e.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up")));
        view.setOnTouchListener((v, e) -> seen.add(MotionEvent.actionToString(e.getAction())
            + " " + (int) e.getX() + "," + (int) e.getY() + " buttons=" + e.getButtonState()));
        // Relative-mouse events log their x,y deltas; any other generic motion, such as the wheel,
        // logs its vertical scroll axis.
        view.setOnGenericMotionListener((v, e) -> seen.add(MotionEvent.actionToString(e.getAction())
            + ((e.getSource() & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE
                ? " relative " + e.getX() + "," + e.getY()
                : " vscroll=" + e.getAxisValue(MotionEvent.AXIS_VSCROLL))));
        // Read after setup so that the view has been laid out; the coordinates of the controls are
        // measured from these edges.
        w = view.getWidth();
        h = view.getHeight();
        return game.get();
    }

    /** Fingers on the screen: action, then x, y of each pointer by id. */
    private void touch(int action, float... xy) {
        // Pointer ids equal their index in xy, so pointer 1 is always the third and fourth floats.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The event has no meta or button state and comes from the touchscreen source. It goes to
        // the activity's dispatch, not the view, so the overlay sees it first.
        MotionEvent e = MotionEvent.obtain(now, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0);
        game.get().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A press and release at one spot with nothing in between.
     */
    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    // Control centres, in px at mdpi, from their sizes and margins in dp.
    private float aX() { return w - 275 - 38; }
    /**
     * Centre of the A button in Full mode; the other tests press A here.
     */
    private float aY() { return h - 34 - 38; }

    private SharedPreferences controls() {
        // The overlay's own preferences file, where the mode and toggles are saved on pause.
        return app().getSharedPreferences(TouchOverlay.PREFS, 0);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The overlay must cover the whole content area on top of the render view, the system bars
     * must come back only by a swipe, and the engine must get the installed pack as its main pack.
     */
    @Test
    public void startPutsOverlayOverRenderViewFullscreen() {
        MMonoApp a = start();
        ViewGroup content = a.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GodotRenderView);
        assertSame(a.overlay, content.getChildAt(1));
        assertEquals(content.getWidth(), a.overlay.getWidth());
        assertEquals(content.getHeight(), a.overlay.getHeight());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            a.getWindow().getInsetsController().getSystemBarsBehavior());
        assertTrue(ShadowLog.getLogsForTag("GodotStandIn").stream().anyMatch(l ->
            l.msg.equals("command line: [--main-pack, "
                + new MMonoPaths(a).installedPack().getAbsolutePath() + "]")));
    }

    @Test
    public void televisionGetsNoOverlay() {
        // With no touchscreen and a leanback feature the device counts as a television, so no
        // overlay is made and the field stays null.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        MMonoApp a = start();
        assertNull(a.overlay);
        assertNull(find(a.getWindow().getDecorView(), TouchOverlay.class, null));
    }

    /**
     * A sends space. The d-pad sends W for the press on a button and D for the press that falls
     * between buttons.
     */
    @Test
    public void overlayKeysReachRenderView() {
        start();
        tap(aX(), aY());
        // The d-pad: a press on a button, and one between buttons that points most to the right.
        tap(132, h - 182);
        tap(177, h - 160);
        assertEquals(List.of(SPACE_DOWN, SPACE_UP,
            "key 51 down", "key 51 up", "key 32 down", "key 32 up"), seen); // W, D
    }

    /**
     * Button 2 is BUTTON_SECONDARY and button 1 is BUTTON_PRIMARY. Both clicks land at the aim
     * point 430,210 that the drag left, not where the finger was.
     */
    @Test
    public void overlayClicksAndHoldsAtAimPoint() {
        start();
        // A drag on empty screen moves the aim point, and sends the move but no click.
        touch(MotionEvent.ACTION_DOWN, 400, 200);
        touch(MotionEvent.ACTION_MOVE, 430, 210);
        touch(MotionEvent.ACTION_UP, 430, 210);
        // The trigger buttons click at the aim point: LT taps a secondary click, and RT stays held
        // while its finger is down.
        tap(57, 135); // LT
        touch(MotionEvent.ACTION_DOWN, 57, 57); // RT
        // Snapshot taken while RT is still down, to show that the primary press went out at once
        // and that its release waits for the finger.
        List<String> held = new ArrayList<>(seen);
        touch(MotionEvent.ACTION_UP, 57, 57);
        // A tap on empty screen clicks where it lands and moves the aim point there.
        tap(300, 300);
        assertEquals(List.of("ACTION_MOVE relative 30.0,10.0",
            "ACTION_DOWN 430,210 buttons=2", "ACTION_UP 430,210 buttons=2",
            "ACTION_DOWN 430,210 buttons=1"), held);
        assertEquals(List.of("ACTION_UP 430,210 buttons=1",
            "ACTION_DOWN 300,300 buttons=1", "ACTION_UP 300,300 buttons=1"),
            seen.subList(held.size(), seen.size()));
    }

    @Test
    public void wheelRepeatsWhileHeldAndAimStickStreams() {
        start();
        touch(MotionEvent.ACTION_DOWN, 198, 54); // ☾+
        idleFor(600);
        touch(MotionEvent.ACTION_UP, 198, 54);
        idleFor(1000);
        assertEquals(Collections.nCopies(3, "ACTION_SCROLL vscroll=1.0"), seen);

        seen.clear();
        ShadowChoreographer.setPaused(true);
        float rx = w - 176, ry = h - 102;
        touch(MotionEvent.ACTION_DOWN, rx + 70, ry);
        idleFor(200);
        touch(MotionEvent.ACTION_UP, rx + 70, ry);
        assertFalse(seen.isEmpty());
        // The pattern also accepts exponent notation for tiny deltas. The check against " -" rules
        // out a negative x.
        for (String s : seen) assertTrue(s, s.matches("ACTION_MOVE relative [0-9.E-]+,0\\.0") && !s.contains(" -"));
        int streamed = seen.size();
        idleFor(200);
        assertEquals(streamed, seen.size());
    }

    /**
     * The toggle at top right cycles Full, Minimal, X-only and back to Full, and it saves the
     * index on pause. Full is 0 and Minimal is 1.
     */
    @Test
    public void modeToggleCyclesAndReleasesHeldKeys() {
        start();
        float tx = w - 42, ty = 42;
        touch(MotionEvent.ACTION_DOWN, aX(), aY());
        // Pointer index 1 goes down on the toggle while A is held. The mode change lets go of A,
        // which is why space goes up before any finger lifts.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            aX(), aY(), tx, ty);
        assertEquals(List.of(SPACE_DOWN, SPACE_UP), seen);
        touch(MotionEvent.ACTION_UP, aX(), aY(), tx, ty);

        // Minimal shows no A: a tap there is a touch-aim click.
        seen.clear();
        // Minimal has no A, so the same spot is empty screen and touch aim turns it into a click
        // there.
        tap(aX(), aY());
        assertEquals(List.of("ACTION_DOWN " + (int) aX() + "," + (int) aY() + " buttons=1",
            "ACTION_UP " + (int) aX() + "," + (int) aY() + " buttons=1"), seen);
        game.pause();
        assertEquals(1, controls().getInt("ui_mode", -1));

        game.resume();
        // Two more taps go from Minimal through X-only back to Full, where A sends space again.
        tap(tx, ty); // X-only
        tap(tx, ty); // Full
        seen.clear();
        tap(aX(), aY());
        assertEquals(List.of(SPACE_DOWN, SPACE_UP), seen);
        game.pause();
        assertEquals(0, controls().getInt("ui_mode", -1));
    }

    /**
     * The ◎ button turns on the aim stick and moves A left. The cursor button turns touch aim off,
     * so taps and drags on empty screen send nothing. A fresh start must read both settings back
     * from preferences.
     */
    @Test
    public void stickAndCursorTogglesAreSavedAndReadBack() {
        start();
        tap(w - 42, h - 42); // ◎
        tap(w - 52, 194);    // cursor
        seen.clear();
        tap(w - 134, aY());  // A, moved into the stick's room
        tap(400, 200);
        // With touch aim off, a drag also produces no relative move.
        touch(MotionEvent.ACTION_DOWN, 400, 200);
        touch(MotionEvent.ACTION_MOVE, 450, 200);
        touch(MotionEvent.ACTION_UP, 450, 200);
        assertEquals(List.of(SPACE_DOWN, SPACE_UP), seen);

        game.pause();
        assertTrue(controls().getBoolean("aim_stick", false));
        assertFalse(controls().getBoolean("touch_aim", true));

        seen.clear();
        // A second start() builds a new launcher and game on the same preferences.
        start();
        tap(w - 134, aY());
        tap(400, 200);
        assertEquals(List.of(SPACE_DOWN, SPACE_UP), seen);
    }

    @Test
    public void backIsSwallowed() {
        // Back, both down and up, is consumed by the activity. It never reaches the render view
        // and does not finish the game.
        MMonoApp a = start();
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(seen.isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void padsAreLoggedAndPulsedToRest() throws Exception {
        // The X axis is centred with flat 0.1, RT rests at 0 and LT's range starts at 0.2. The log
        // must show LT and RT as godot axes 1 and 2, and report their rest values as the range
        // minimums.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Test Pad")
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
            .addMotionRange(MotionEvent.AXIS_RTRIGGER, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0)
            .addMotionRange(MotionEvent.AXIS_LTRIGGER, InputDevice.SOURCE_JOYSTICK, 0.2f, 1, 0, 0, 0)
            .build();
        shadowOf(app().getSystemService(InputManager.class)).addInputDevice(pad);
        // Counted before start so that the check after destroy measures only what the game
        // registered.
        int listeners = deviceListeners().size();
        start();
        // Long enough for the rest pulse, which is not sent straight away at start, to be sent.
        idleFor(700);
        List<String> log = new ArrayList<>();
        ShadowLog.getLogsForTag("MMonoLaunch").forEach(l -> log.add(l.msg));
        // The sources field is the OR of the two flags set on the builder, printed in hex.
        assertTrue(log.toString(), log.contains("pad connected: id=7 Test Pad sources=1000411 godot-axes"
            + "0=X[-1.00..1.00 flat 0.10] 1=LT(L)[0.20..1.00 flat 0.00] 2=RT(R)[0.00..1.00 flat 0.00]"));
        assertTrue(log.contains("pad connected: triggers at godot axis 1/2"
            + " - the engine's row for this name points at 4/5"));
        assertTrue(log.contains("pad rest pulsed: Test Pad X=0.00 RT=0.00 LT=0.20"));
        // Destroy lets go of every device listener that the start registered.
        game.destroy();
        assertEquals(listeners, deviceListeners().size());
    }

    private static List<?> deviceListeners() throws Exception {
        // The listener list is a private field of the platform's global input manager, so it is
        // read by reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
            Class.forName("android.hardware.input.InputManagerGlobal"), "getInstance"), "mInputDeviceListeners");
    }

    @Test
    public void retiredCalibrationIsReported() {
        // Two keys that only older builds wrote. The launch log must count them.
        controls().edit().putFloat("cal_lt", 0.1f).putString("cal_dev", "pad").commit();
        start();
        assertTrue(ShadowLog.getLogsForTag("MMonoLaunch").stream().anyMatch(l -> l.msg.equals(
            "carrying 2 trigger-calibration preferences from a build that no longer reads them")));
    }

    /**
     * The ◎ toggle is not written at once. Writing a file into the saves folder is what makes the
     * changed option reach the preferences, with no pause needed, and waitFor polls until it
     * arrives.
     */
    @Test
    public void gameSaveWritesChangedOptions() throws Exception {
        MMonoApp a = start();
        tap(w - 42, h - 42); // ◎
        assertFalse(controls().contains("aim_stick"));
        try (FileOutputStream out = new FileOutputStream(
                new File(new MMonoPaths(a).savesDir(), "slot1.save"))) {
            out.write(1);
        }
        waitFor(() -> controls().getBoolean("aim_stick", false));
    }

    @Test
    public void forceQuitStampsFlushesAndEndsTasks() throws Exception {
        MMonoApp a = start();
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(a.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
        tap(w - 42, h - 42); // ◎
        // The stamps are in milliseconds, so the sleep makes the quit stamp later than the launch
        // stamp.
        Thread.sleep(5);
        // The force quit must save the controls, finish and remove every app task, and finish the
        // game. A launcher later revived from saved state must then finish on its own.
        a.onGodotForceQuit(new Godot());

        assertTrue(controls().getBoolean("aim_stick", false));
        assertTrue(shadowOf(task).isFinishedAndRemoved());
        assertTrue(a.isFinishing());
        assertTrue(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
            .create(new android.os.Bundle()).get().isFinishing());
    }
}
