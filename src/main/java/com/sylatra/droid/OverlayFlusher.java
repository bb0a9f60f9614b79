package com.sylatra.droid;

/** Flushes the activity's overlay, if there is one. */
class OverlayFlusher implements Runnable {
    final MMonoApp app;

    OverlayFlusher(MMonoApp app) { this.app = app; }

    @Override public void run() {
        // The field is read at run time, so this does nothing when there is no overlay.
        if (app.overlay != null) app.overlay.flushUi();
    }
}
