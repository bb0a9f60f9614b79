package com.sylatra.droid;

/** The mouse buttons that the overlay holds down on the game. */
final class MMonoPadState {
    private MMonoPadState() {}

    /** MotionEvent BUTTON_ bits now held. */
    private static int heldButtons;

    static void holdPointer(int button, boolean down) {
        heldButtons = down ? heldButtons | button : heldButtons & ~button;
    }
}
