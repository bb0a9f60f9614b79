/*
 * Passes each MouseSink call from the overlay straight to the matching MMonoApp method.
 */
package com.sylatra.droid;

/** Forwards the overlay's mouse and key output to the activity. */
class MouseSinkAdapter implements TouchOverlay.MouseSink {
    final MMonoApp app;

    MouseSinkAdapter(MMonoApp app) { this.app = app; }

    @Override public void sendClick(float x, float y, int b) { app.sendClick(x, y, b); }
    @Override public void sendButton(float x, float y, int b, boolean d) { app.sendButton(x, y, b, d); }
    @Override public void sendWheel(float dy) { app.sendWheel(dy); }
    @Override public void sendRelative(float dx, float dy) { app.sendRelative(dx, dy); }
    @Override public void sendKey(int k, boolean d) { app.sendKey(k, d); }
    @Override public void setViewport(float[] r) {
        // r is read as left, top, right and bottom; {0, 0, 1920, 1080} sets a 1920 by 1080
        // viewport.
        app.setViewportSize(r[2] - r[0], r[3] - r[1]);
    }
}
