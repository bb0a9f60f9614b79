package com.sylatra.droid;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Runs onSave on the main thread whenever a file in the saves folder is created or modified,
 * while started. A burst of writes runs it once: a still-pending run is replaced.
 */
final class MMonoSaveWatch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable onSave;
    private final FileObserver observer;

    MMonoSaveWatch(File savesDir, Runnable onSave) {
        this.onSave = onSave;
        // Events arrive on the observer's own thread.
        observer = new FileObserver(savesDir, FileObserver.CREATE | FileObserver.MODIFY) {
            @Override public void onEvent(int event, String path) {
                main.removeCallbacks(MMonoSaveWatch.this.onSave);
                main.post(MMonoSaveWatch.this.onSave);
            }
        };
    }

    void start() { observer.startWatching(); }

    void stop() { observer.stopWatching(); }

    /** Stops watching and drops a pending onSave. */
    void dispose() {
        stop();
        main.removeCallbacks(onSave);
    }
}
