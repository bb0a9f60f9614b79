package com.sylatra.droid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/** Touch controls drawn over the game, each color kept at DIM of its opacity.
 *
 * <p>Three modes, cycled by the ✕ button and persisted: Full, Minimal and X-only. Leaving
 * Full releases whatever is held.
 *
 * <p>The ◎ button hides and shows the right-side aim stick. While it is hidden, A moves
 * over into the stick's room.
 *
 * <p>When a touch lands on no control it becomes <b>touch-aim</b>: the finger's delta flows
 * to the game as relative mouse motion, and a finger that barely moved is a click. The
 * cursor button toggles touch-aim off; controls keep working either way. */
public class TouchOverlay extends View {

    /** Path the overlay sends keys, clicks and mouse motion through. */
    public interface MouseSink {
        void sendKey(int keyCode, boolean down);
        void sendClick(float x, float y, int button);
        /** Press or release a button alone — for holding one across other input. */
        void sendButton(float x, float y, int button, boolean down);
        void sendWheel(float deltaY);
        /** Finger movement straight to the game as relative mouse motion. */
        void sendRelative(float dx, float dy);
        void setViewport(float[] bounds);
    }

    private static final int KEY = 0, WHEEL = 1, TOGGLE = 2, PINNED = 3, CLICK = 4, HOLD = 5,
            TOUCHTOGGLE = 6, STICKTOGGLE = 7, DPAD = 8;
    /**
     * Each IN_ bit is 1 shifted by the matching UI_ value, and up() relies on that. IN_FULL is 1
     * << UI_FULL, and so on, so these two lists must keep the same order.
     */
    private static final int IN_FULL = 1, IN_MINIMAL = 2, IN_X_ONLY = 4;
    private static final int UI_FULL = 0, UI_MINIMAL = 1, UI_X_ONLY = 2;
    private static final float MARGIN = 26f;
    /** Marks a margin that is not set. */
    private static final float NO_MARGIN = -1f;
    private static final float AIM_SPEED = 2000f; // px/s of game motion at full tilt
    private static final float SLOP = 18f;        // px of travel up to which a tap is a click
    /** Fraction of each color's opacity the overlay keeps. */
    private static final float DIM = 0.57f;

    /** Scale a color's opacity by DIM, keeping its hue. */
    private static int ink(int argb) {
        // Only the alpha byte changes. For example, #22FFFFFF has alpha 34, and 34 × 0.57 = 19.38
        // rounds to 19, giving 0x13FFFFFF.
        return (argb & 0x00FFFFFF) | (Math.round(((argb >>> 24) & 0xFF) * DIM) << 24);
    }
    public static final String PREFS = "controls";
    private static final String K_MODE = "ui_mode", K_TOUCH_AIM = "touch_aim";
    private static final String K_AIM_STICK = "aim_stick";
    /**
     * NONE serves as the empty slot and the free pointer. AIM marks a slot held by a touch-aim
     * finger and must stay apart from every control index and from NONE.
     */
    private static final int NONE = -1, AIM = -2;
    private static final String TAG = "MMonoLaunch";

    private final MouseSink sink;
    private final Control[] controls;
    private final Control[] dpad = new Control[4];
    private int dpadCount;
    private Control toggle;

    private boolean touchAim = true;
    private Control touchToggle;
    private Control aimStick;
    private Control aimStickToggle;
    private boolean aimStickHidden;
    private int uiMode;
    /** Set when a preference changes; flushUi writes it out. */
    private boolean uiDirty;

    private final int[] ids = new int[10];        // pointer id held by each slot, or -1
    private final int[] slots = new int[10];      // control index, AIM, or NONE
    private final float[] lastX = new float[10], lastY = new float[10], travel = new float[10];

    private final Paint face = new Paint();       // idle fill
    private final Paint faceOn = new Paint();     // held fill — brighter, not fully opaque
    private final Paint edge = new Paint();       // outline: keeps a translucent button legible
    private final Paint text = new Paint();
    private final Paint base = new Paint();       // stick well
    private final Paint knob = new Paint();       // stick nub
    private final Paint stickLabel = new Paint();

    /** Time of the last aim-stream tick, in nanoseconds. */
    private long streamClock;
    private float aimX, aimY;
    private float vw, vh;
    /** The d-pad buttons taken as one pad: their center, and a radius that covers them all. */
    private float dpadCx, dpadCy, dpadReach;

    public TouchOverlay(Context context, MouseSink sink) {
        super(context);
        this.sink = sink;
        for (int i = 0; i < ids.length; i++) ids[i] = NONE;
        loadUi();

        controls = new Control[] {
            // Mode toggle — shown in every mode, with a larger hit area.
            hit(1.5f, show(IN_FULL | IN_MINIMAL | IN_X_ONLY,
                new Control("✕", TOGGLE, 0, 0, 32, 13, NO_MARGIN, MARGIN, MARGIN, NO_MARGIN))),

            new Control("RB", KEY, KeyEvent.KEYCODE_E, 0, 54, 14, NO_MARGIN, MARGIN, 98, NO_MARGIN),
            new Control("LB", KEY, KeyEvent.KEYCODE_Q, 0, 54, 14, NO_MARGIN, MARGIN, 170, NO_MARGIN),
            new Control("❚❚", KEY, KeyEvent.KEYCODE_ESCAPE, 0, 52, 13, NO_MARGIN, 102, MARGIN, NO_MARGIN),
            show(IN_FULL | IN_MINIMAL, new Control("", TOUCHTOGGLE, 0, 0, 52, 12,
                NO_MARGIN, 168, MARGIN, NO_MARGIN)),
            new Control("☾−", WHEEL, 0, -1, 56, 15, 102, MARGIN, NO_MARGIN, NO_MARGIN),
            new Control("☾+", WHEEL, 0, 1, 56, 15, 170, MARGIN, NO_MARGIN, NO_MARGIN),
            hit(1f, new Control("▲", DPAD, KeyEvent.KEYCODE_W, 0, 56, 22, 104, NO_MARGIN, NO_MARGIN, 154)),
            hit(1f, new Control("◀", DPAD, KeyEvent.KEYCODE_A, 0, 56, 22, 43, NO_MARGIN, NO_MARGIN, 93)),
            hit(1f, new Control("▶", DPAD, KeyEvent.KEYCODE_D, 0, 56, 22, 165, NO_MARGIN, NO_MARGIN, 93)),
            hit(1f, new Control("▼", DPAD, KeyEvent.KEYCODE_S, 0, 56, 22, 104, NO_MARGIN, NO_MARGIN, 32)),
            // Aim stick — drag to turn the game's camera.
            new Control("R", PINNED, 0, 0, 152, 15, NO_MARGIN, NO_MARGIN, 100, MARGIN),
            hit(1.5f, new Control("◎", STICKTOGGLE, 0, 0, 32, 13, NO_MARGIN, NO_MARGIN, MARGIN, MARGIN)),
            new Control("A", KEY, KeyEvent.KEYCODE_SPACE, 0, 76, 19, NO_MARGIN, NO_MARGIN, 275, 34),
            // LT clicks the secondary mouse button at the aim point.
            new Control("LT", CLICK, 0, MotionEvent.BUTTON_SECONDARY, 0, 58, 14,
                28, 106, NO_MARGIN, NO_MARGIN),
            // RT holds the primary mouse button for as long as it is pressed.
            show(IN_FULL | IN_MINIMAL, new Control("RT", HOLD, 0, 0, 62, 14,
                MARGIN, MARGIN, NO_MARGIN, NO_MARGIN)),
        };

        toggle = controls[0];
        for (Control control : controls) {
            if (control.kind == TOUCHTOGGLE) touchToggle = control;
            else if (control.kind == PINNED) aimStick = control; // only the stick pins itself
            else if (control.kind == STICKTOGGLE) aimStickToggle = control;
            else if (control.kind == DPAD) dpad[dpadCount++] = control;
            else if (control.kind == KEY && control.keyCode == KeyEvent.KEYCODE_SPACE) {
                control.altMR = 96; // moves into the stick's room while the stick is hidden
            }
        }

        // Every color below is kept at DIM of its opacity.
        face.setAntiAlias(true);
        face.setColor(ink(Color.parseColor("#22FFFFFF")));

        faceOn.setAntiAlias(true);
        faceOn.setColor(ink(Color.parseColor("#59FFFFFF")));

        edge.setAntiAlias(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(dp(1.5f));
        edge.setColor(ink(Color.parseColor("#88FFFFFF")));

        base.setAntiAlias(true);
        base.setColor(ink(Color.parseColor("#1AFFFFFF")));

        knob.setAntiAlias(true);
        knob.setColor(ink(Color.parseColor("#59FFFFFF")));

        stickLabel.setAntiAlias(true);
        stickLabel.setColor(ink(Color.parseColor("#88FFFFFF")));
        stickLabel.setTypeface(Typeface.DEFAULT_BOLD);
        stickLabel.setTextAlign(Paint.Align.CENTER);

        text.setAntiAlias(true);
        text.setColor(ink(0xFFFFFFFF));
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextAlign(Paint.Align.CENTER);
    }

    private static final class Control {
        final String label;
        final int kind, keyCode, mouseButton;
        final float wheelDy, sizeDp, textDp;
        final float mL, mT, mR, mB;
        float cx, cy, r;
        boolean active;
        Runnable repeat;
        Runnable stream;
        float vecX, vecY;
        // Nub offset from the stick's center, in px.
        float knobX, knobY;
        int pointer = NONE;      // which active finger owns the stick
        /** Visible in which UI modes — most things are Full-only. */
        int showIn = IN_FULL;
        /** Hit radius as a multiple of the drawn radius. */
        float hitScale = 1.2f;
        /** Override for mR while the aim stick is hidden. */
        float altMR = NO_MARGIN;

        /**
         * Arguments run label, kind, keyCode, mouseButton, wheelDy, size, text size, then left,
         * top, right and bottom margins in dp. The shorter form sets mouseButton to 0.
         */
        Control(String label, int kind, int keyCode, int mouseButton, float wheelDy,
                float sizeDp, float textDp, float mL, float mT, float mR, float mB) {
            this.label = label; this.kind = kind; this.keyCode = keyCode; this.mouseButton = mouseButton;
            this.wheelDy = wheelDy; this.sizeDp = sizeDp; this.textDp = textDp;
            this.mL = mL; this.mT = mT; this.mR = mR; this.mB = mB;
        }

        Control(String label, int kind, int keyCode, float wheelDy,
                float sizeDp, float textDp, float mL, float mT, float mR, float mB) {
            this(label, kind, keyCode, 0, wheelDy, sizeDp, textDp, mL, mT, mR, mB);
        }
    }

    private static Control show(int mask, Control control) {
        control.showIn = mask;
        return control;
    }

    private static Control hit(float scale, Control control) {
        control.hitScale = scale;
        return control;
    }

    /** Whether the current UI mode paints this control. */
    private boolean up(Control c) {
        return (c.showIn & (1 << uiMode)) != 0 && (c.kind != PINNED || !aimStickHidden);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void loadUi() {
        SharedPreferences p = prefs();
        uiMode = p.getInt(K_MODE, UI_FULL);
        // A stored mode outside 0..2 falls back to Full.
        if (uiMode < UI_FULL || uiMode > UI_X_ONLY) uiMode = UI_FULL;
        touchAim = p.getBoolean(K_TOUCH_AIM, true);
        aimStickHidden = p.getBoolean(K_AIM_STICK, false);
    }

    /** Mark the preferences changed; flushUi writes them out. */
    private void saveUi() {
        uiDirty = true;
    }

    /** Write the preferences. A no-op when nothing changed. */
    void flushUi() {
        // The flag is cleared before writing. apply() writes in the background, and every write
        // stores all three values.
        if (!uiDirty) return;
        uiDirty = false;
        prefs().edit()
            .putInt(K_MODE, uiMode)
            .putBoolean(K_TOUCH_AIM, touchAim)
            .putBoolean(K_AIM_STICK, aimStickHidden)
            .apply();
        Log.d(TAG, "control options written");
    }

    private float dp(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        vw = w; vh = h;
        // The aim point starts at the center only while it is still at the origin; later resizes
        // keep it.
        if (aimX == 0 && aimY == 0) { aimX = w / 2f; aimY = h / 2f; }
        sink.setViewport(new float[] { 0, 0, w, h });
        layout();
    }

    private void layout() {
        for (Control c : controls) {
            // While the stick is hidden, a control with an altMR (only A) measures from the right
            // by altMR instead. This is why hideAimStick reruns layout.
            float mR = aimStickHidden && c.altMR != NO_MARGIN ? c.altMR : c.mR;
            c.r = dp(c.sizeDp) / 2f;
            // A control sits by its left margin when mR is NO_MARGIN and by its right margin
            // otherwise. Likewise it sits by mT when mB is NO_MARGIN and by mB otherwise. Margins
            // are dp to the button's edge, so a 56 dp button with mL 102 centers at dp(130).
            c.cx = mR == NO_MARGIN ? dp(c.mL) + c.r : vw - dp(mR) - c.r;
            c.cy = c.mB == NO_MARGIN ? dp(c.mT) + c.r : vh - dp(c.mB) - c.r;
        }
        if (dpadCount == 0) return;
        dpadCx = dpadCy = 0;
        // The pad center is the mean of the button centers. With the shown margins each button
        // centers 61 dp from it, so dpadReach comes to 61 + 28 = 89 dp.
        for (int i = 0; i < dpadCount; i++) { dpadCx += dpad[i].cx; dpadCy += dpad[i].cy; }
        dpadCx /= dpadCount;
        dpadCy /= dpadCount;
        dpadReach = 0;
        for (int i = 0; i < dpadCount; i++) {
            // Reach runs to each button's far edge, not to its center.
            float d = (float) Math.hypot(dpad[i].cx - dpadCx, dpad[i].cy - dpadCy) + dpad[i].r;
            if (d > dpadReach) dpadReach = d;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Control c : controls) {
            // Toggles are skipped here and drawn after the loop, so they paint over anything they
            // overlap.
            if (c.kind == TOGGLE || c.kind == TOUCHTOGGLE || c.kind == STICKTOGGLE) continue;
            if (!up(c)) continue;
            if (c.kind == PINNED) {
                // Base well + draggable nub showing the stick's current vector.
                float ring = c.r - dp(2), nub = ring * 0.34f;
                canvas.drawCircle(c.cx, c.cy, ring, base);
                canvas.drawCircle(c.cx, c.cy, ring, edge);
                canvas.drawCircle(c.cx + c.knobX, c.cy + c.knobY, nub, knob);
                canvas.drawCircle(c.cx + c.knobX, c.cy + c.knobY, nub, edge);
                stickLabel.setTextSize(dp(c.textDp));
                Paint.FontMetrics fm = stickLabel.getFontMetrics();
                // Ascent is negative, so subtracting the mean of ascent and descent centers the
                // text on cy.
                canvas.drawText(c.label, c.cx, c.cy - (fm.ascent + fm.descent) / 2f, stickLabel);
                continue;
            }
            canvas.drawCircle(c.cx, c.cy, c.r, c.active ? faceOn : face);
            canvas.drawCircle(c.cx, c.cy, c.r, edge);
            text.setTextSize(dp(c.textDp));
            Paint.FontMetrics fm = text.getFontMetrics();
            canvas.drawText(c.label, c.cx, c.cy - (fm.ascent + fm.descent) / 2f, text);
        }
        drawControl(canvas, toggle, uiMode == UI_FULL ? "✕" : "☰");
        if (up(touchToggle)) {
            drawControl(canvas, touchToggle, "");
            drawCursor(canvas, touchToggle);
            if (!touchAim) { // off: strike through the cursor
                float d = touchToggle.r * 0.62f;
                canvas.drawLine(touchToggle.cx - d, touchToggle.cy + d,
                        touchToggle.cx + d, touchToggle.cy - d, edge);
            }
        }
        if (up(aimStickToggle)) {
            drawControl(canvas, aimStickToggle, aimStickHidden ? "◌" : "◎");
        }
    }

    /** A round button: face, edge, and an optional glyph. */
    private void drawControl(Canvas canvas, Control c, String glyph) {
        canvas.drawCircle(c.cx, c.cy, c.r, c.active ? faceOn : face);
        canvas.drawCircle(c.cx, c.cy, c.r, edge);
        if (glyph.isEmpty()) return;
        text.setTextSize(dp(c.textDp));
        Paint.FontMetrics fm = text.getFontMetrics();
        canvas.drawText(glyph, c.cx, c.cy - (fm.ascent + fm.descent) / 2f, text);
    }

    /** A filled arrow-cursor glyph, its tip up-left. */
    private void drawCursor(Canvas canvas, Control c) {
        float s = c.r * 1.05f;
        float x = c.cx - 0.31f * s, y = c.cy - 0.47f * s;
        Path arrow = new Path();
        arrow.moveTo(x, y);
        arrow.lineTo(x, y + 0.72f * s);
        arrow.lineTo(x + 0.17f * s, y + 0.58f * s);
        arrow.lineTo(x + 0.29f * s, y + 0.86f * s);
        arrow.lineTo(x + 0.42f * s, y + 0.81f * s);
        arrow.lineTo(x + 0.29f * s, y + 0.53f * s);
        arrow.lineTo(x + 0.50f * s, y + 0.52f * s);
        arrow.close();
        canvas.drawPath(arrow, text);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Mouse events pass through to the game, except over the toggle buttons.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE
                && toggleAt(event.getX(), event.getY()) == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i = event.getActionIndex();
                grab(event.getPointerId(i), event.getX(i), event.getY(i));
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    float x = event.getX(i), y = event.getY(i);
                    int slot = find(event.getPointerId(i));
                    if (slot < 0) continue;
                    if (slots[slot] == AIM) { aim(slot, x, y); continue; }
                    Control c = controls[slots[slot]];
                    // Other controls ignore movement, so a finger that slides off a button keeps
                    // it held until it lifts. Only the stick follows its owning finger.
                    if (c.pointer == event.getPointerId(i) && c.kind == PINNED) trackAimStick(c, x, y);
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                drop(find(event.getPointerId(event.getActionIndex())));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // On the last lift or a cancel every remaining slot is dropped, so nothing stays
                // down if an earlier lift was never delivered.
                for (int slot = 0; slot < ids.length; slot++) if (ids[slot] >= 0) drop(slot);
                return true;
            }
        }
        return true;
    }

    private void grab(int id, float x, float y) {
        // reserve reuses the slot already holding this pointer id, if there is one.
        int slot = reserve(id);
        // With ten slots, an eleventh finger is ignored until a slot frees.
        if (slot < 0) return; // more fingers than slots — ignore the extra
        // A reused slot may still name a control from an earlier finger; let it go first.
        int stale = slots[slot];
        if (stale >= 0) release(controls[stale], id);
        Control c = hitAt(x, y);
        if (c == null) {
            slots[slot] = AIM;
            // Touch-aim measures from the clamped landing point with zero travel. That point also
            // becomes the aim point where LT and RT click.
            lastX[slot] = clampX(x); lastY[slot] = clampY(y); travel[slot] = 0;
            aimX = lastX[slot]; aimY = lastY[slot];
            return;
        }
        slots[slot] = indexOf(c);
        switch (c.kind) {
            case KEY:
            case DPAD:
                c.active = true; sink.sendKey(c.keyCode, true); break;
            case HOLD:
                c.active = true; sink.sendButton(aimX, aimY, mouseButton(c), true); break;
            case CLICK:
                c.active = true; sink.sendClick(aimX, aimY, mouseButton(c)); break;
            case WHEEL:
                c.active = true; sink.sendWheel(c.wheelDy); repeatWheel(c); break;
            case TOGGLE:
                c.active = true;
                uiMode = (uiMode + 1) % 3; // Full → Minimal → X-only → Full
                saveUi();
                // Any move into Minimal or X-only clears held input, including the move from
                // Minimal to X-only.
                if (uiMode != UI_FULL) resetTransient();
                break;
            case TOUCHTOGGLE:
                c.active = true;
                touchAim = !touchAim;
                saveUi();
                break;
            case STICKTOGGLE:
                c.active = true;
                hideAimStick(!aimStickHidden);
                saveUi();
                break;
            case PINNED:
                // The stick follows this finger until it lifts.
                c.pointer = id;
                trackAimStick(c, x, y);
                startAimStream(c);
                // This returns without invalidate because trackAimStick already asks for a redraw.
                return;
        }
        invalidate();
    }

    private void drop(int slot) {
        if (slot < 0 || ids[slot] < 0) return;
        int id = ids[slot], owner = slots[slot];
        ids[slot] = NONE;
        slots[slot] = NONE;
        if (owner == AIM) {
            // A touch-aim finger whose total travel stayed within SLOP becomes a left click at its
            // last point, but only while touch-aim is on. Travel sums |dx| + |dy| in px, so moves
            // of 10 and then 9 px give 19 and no click.
            if (touchAim && travel[slot] <= SLOP) sink.sendClick(lastX[slot], lastY[slot], MotionEvent.BUTTON_PRIMARY);
            return;
        }
        if (owner == NONE) return;
        release(controls[owner], id);
        invalidate();
    }

    private void release(Control c, int id) {
        switch (c.kind) {
            case KEY:
            case DPAD:
                c.active = false; sink.sendKey(c.keyCode, false); break;
            case CLICK: c.active = false; break;
            case HOLD:
                // Only send the release if it was pressed.
                if (!c.active) break;
                c.active = false;
                sink.sendButton(aimX, aimY, mouseButton(c), false); break;
            case PINNED:
                // A lift from any finger other than the stick's owner leaves the stick alone.
                if (c.pointer != id) break;
                c.pointer = NONE;
                stopAimStream(c);
                c.vecX = c.vecY = 0;
                c.knobX = c.knobY = 0;
                break;
            case WHEEL:
                c.active = false;
                // Removing the callback stops the repeat at once instead of waiting for its next
                // check of active.
                if (c.repeat != null) { removeCallbacks(c.repeat); c.repeat = null; }
                break;
            case TOGGLE:
            case TOUCHTOGGLE:
            case STICKTOGGLE:
                c.active = false; break;
        }
    }

    private static int mouseButton(Control c) {
        // 0 means primary, so RT, which sets no button, holds the left button.
        return c.mouseButton == 0 ? MotionEvent.BUTTON_PRIMARY : c.mouseButton;
    }

    private int indexOf(Control c) {
        for (int i = 0; i < controls.length; i++) if (controls[i] == c) return i;
        return NONE;
    }

    private Control hitAt(float x, float y) {
        // Toggles are tested before other controls so they win where hit areas overlap. The ✕ and
        // ◎ buttons reach 1.5 times their drawn radius.
        Control t = toggleAt(x, y);
        if (t != null) return t;
        // Then any visible button, then the d-pad taken as a whole.
        for (Control c : controls) {
            if (c.kind == TOGGLE || c.kind == TOUCHTOGGLE || c.kind == STICKTOGGLE) continue;
            if (up(c) && inside(c, x, y)) return c;
        }
        return hubAt(x, y);
    }

    /** The toggle button under a point, if any. */
    private Control toggleAt(float x, float y) {
        // The mode toggle skips up() because it is shown in every mode.
        if (inside(toggle, x, y)) return toggle;
        if (up(touchToggle) && inside(touchToggle, x, y)) return touchToggle;
        if (up(aimStickToggle) && inside(aimStickToggle, x, y)) return aimStickToggle;
        return null;
    }

    /** Within the pad's reach, the d-pad button the touch points toward most. */
    private Control hubAt(float x, float y) {
        Control best = null;
        // Only the first d-pad button's visibility is checked, since all four share the Full-only
        // default.
        if (dpadCount != 0 && up(dpad[0])) {
            float fx = x - dpadCx, fy = y - dpadCy;
            if (fx * fx + fy * fy > dpadReach * dpadReach) return null;
            float bestScore = 0;
            for (int i = 0; i < dpadCount; i++) {
                // The score is the dot product of the touch's offset with each button's offset
                // from the pad center, so the button lying most in the touch's direction wins.
                // Starting from 0 means a touch exactly on the center hits nothing and falls
                // through to touch-aim.
                float score = fx * (dpad[i].cx - dpadCx) + fy * (dpad[i].cy - dpadCy);
                if (score > bestScore) { bestScore = score; best = dpad[i]; }
            }
        }
        return best;
    }

    /** Take the aim stick out of its corner, or put it back. */
    private void hideAimStick(boolean hidden) {
        if (aimStickHidden == hidden) return;
        aimStickHidden = hidden;
        // A hidden stick can no longer be touched, so a finger holding it is let go now.
        if (hidden && aimStick.pointer >= 0) release(aimStick, aimStick.pointer);
        layout();
        invalidate();
    }

    private boolean inside(Control c, float x, float y) {
        float dx = x - c.cx, dy = y - c.cy, r = c.r * c.hitScale;
        return dx * dx + dy * dy <= r * r;
    }

    private int find(int id) {
        for (int i = 0; i < ids.length; i++) if (ids[i] == id) return i;
        return NONE;
    }

    private int reserve(int id) {
        int existing = find(id);
        if (existing >= 0) return existing;
        for (int i = 0; i < ids.length; i++) if (ids[i] < 0) { ids[i] = id; return i; }
        return NONE;
    }

    private void aim(int slot, float x, float y) {
        float cx = clampX(x), cy = clampY(y);
        float dx = cx - lastX[slot], dy = cy - lastY[slot];
        lastX[slot] = cx;
        lastY[slot] = cy;
        aimX = cx;
        aimY = cy;
        travel[slot] += Math.abs(dx) + Math.abs(dy);
        if (!touchAim || (dx == 0 && dy == 0)) return;
        sink.sendRelative(dx, dy);
    }

    /** Release everything held except the mode toggle: fingers on controls become aim
     *  fingers that will not click on lift, and pressed keys and buttons come off the game. */
    private void resetTransient() {
        for (int i = 0; i < ids.length; i++) {
            // The finger on the mode toggle keeps its slot, so its own lift releases the toggle.
            if (ids[i] < 0 || slots[i] < 0 || controls[slots[i]].kind == TOGGLE) continue;
            Control c = controls[slots[i]];
            slots[i] = AIM;
            // Former control fingers restart from the control's clamped center with travel already
            // past SLOP, so lifting them never clicks.
            lastX[i] = clampX(c.cx); lastY[i] = clampY(c.cy); travel[i] = SLOP + 1;
        }
        for (Control c : controls) {
            if (c.kind == KEY || c.kind == DPAD || c.kind == WHEEL || c.kind == CLICK || c.kind == HOLD) {
                if (c.active && (c.kind == KEY || c.kind == DPAD)) sink.sendKey(c.keyCode, false);
                if (c.active && c.kind == HOLD) sink.sendButton(aimX, aimY, mouseButton(c), false);
                c.active = false;
                if (c.repeat != null) { removeCallbacks(c.repeat); c.repeat = null; }
            } else if (c.kind == PINNED) {
                c.pointer = NONE;
                stopAimStream(c);
                c.vecX = c.vecY = 0;
                c.knobX = c.knobY = 0;
            } else if (c.kind == TOUCHTOGGLE || c.kind == STICKTOGGLE) {
                // A finger on one of these now aims, so its lift no longer releases the toggle.
                c.active = false;
            }
        }
    }

    /**
     * This clamps to the view's last pixel. Before the first size arrives vw and vh are 0, so
     * every point clamps to 0.
     */
    private float clampX(float x) { return Math.max(0, Math.min(vw - 1, x)); }
    private float clampY(float y) { return Math.max(0, Math.min(vh - 1, y)); }

    /** Release every held key and button, for when the fingers' lifts may never arrive. */
    void releaseHeld() {
        for (int slot = 0; slot < ids.length; slot++) {
            if (ids[slot] < 0 || slots[slot] < 0) continue;
            release(controls[slots[slot]], ids[slot]);
        }
        // Then lift any button still held, and clear every control's pointer.
        for (Control c : controls) {
            if (c.kind == HOLD && c.active) {
                c.active = false;
                sink.sendButton(aimX, aimY, mouseButton(c), false);
            }
            c.pointer = NONE;
        }
    }

    /** Mouse-like: the nub and vector track the finger anywhere on screen — the disc bounds the
     *  deflection, not where the drag is allowed to go. */
    private void trackAimStick(Control c, float x, float y) {
        float fdx = x - c.cx, fdy = y - c.cy;
        float fdist = (float) Math.hypot(fdx, fdy);
        float max = c.r * 0.66f;
        // Deflection is capped at 0.66 of the stick's radius. Past that the nub stays on the cap's
        // rim while the finger keeps going.
        float scale = fdist > max ? max / fdist : 1f;
        c.knobX = fdx * scale;
        c.knobY = fdy * scale;
        // Past the deadzone, aim speed rises with the square of the deflection.
        float dist = Math.min(1f, fdist / max);
        // The second test keeps the division below from dividing by a zero distance.
        if (dist <= 0.16f || fdist < 1e-4f) {
            c.vecX = c.vecY = 0;
        } else {
            // For example, dist 0.58 gives t = (0.58 − 0.16) / 0.84 = 0.5 and speed 0.25, which
            // the stream turns into 500 of the 2000 px/s maximum.
            float t = (dist - 0.16f) / 0.84f, speed = t * t;
            c.vecX = (fdx / fdist) * speed;
            c.vecY = (fdy / fdist) * speed;
        }
        invalidate();
    }

    private void startAimStream(Control c) {
        // Stopping first keeps two streams from running for the same stick.
        stopAimStream(c);
        streamClock = System.nanoTime();
        c.stream = new Runnable() {
            @Override
            public void run() {
                // Stop once the stick has been let go.
                if (c.pointer < 0) {
                    c.stream = null;
                    return;
                }
                long now = System.nanoTime();
                // streamClock is a single field for the whole view; only one PINNED control
                // exists.
                float dt = (now - streamClock) / 1e9f;
                streamClock = now;
                // Capping dt at 50 ms means a stalled frame moves at most 2000 × 0.05 = 100 px in
                // one step.
                if (dt > 0.05f) dt = 0.05f;
                if (c.vecX != 0 || c.vecY != 0) {
                    sink.sendRelative(c.vecX * AIM_SPEED * dt, c.vecY * AIM_SPEED * dt);
                }
                postOnAnimation(this);
            }
        };
        postOnAnimation(c.stream);
    }

    private void stopAimStream(Control c) {
        if (c.stream != null) { removeCallbacks(c.stream); c.stream = null; }
    }

    private void repeatWheel(Control c) {
        if (c.repeat != null) removeCallbacks(c.repeat);
        c.repeat = new Runnable() {
            @Override
            public void run() {
                if (!c.active) {
                    return;
                }

                sink.sendWheel(c.wheelDy);
                postDelayed(this, 220);
            }
        };
        // The first repeat comes 350 ms after the press, then one every 220 ms while the button
        // stays active.
        postDelayed(c.repeat, 350);
    }
}
