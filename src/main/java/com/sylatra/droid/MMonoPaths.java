package com.sylatra.droid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/** Where the game's files live, and the launch and quit stamps. */
final class MMonoPaths {
    private static final String PREFS = "launch";
    private static final String K_LAUNCHED = "launched_at", K_QUIT = "quit_at";

    /** Private scratch folder that imports are copied into before they are installed. */
    final File incoming;
    private final File files;
    private final SharedPreferences prefs;

    MMonoPaths(Context context) {
        files = context.getFilesDir();
        incoming = new File(context.getCacheDir(), "incoming");
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    File installedPack() {
        return new File(files, "SYLATRA/gamedata/SYLATRA.pck");
    }

    File savesDir() {
        return new File(files, "SavedGames");
    }

    void ensureDirs() {
        incoming.mkdirs();
        installedPack().getParentFile().mkdirs();
        savesDir().mkdirs();
    }

    /** Removes whatever an interrupted import left behind. */
    void clearIncoming() {
        File[] left = incoming.listFiles();
        if (left != null) for (File f : left) f.delete();
    }

    // The stamps are written with commit(): the process may end right after a quit.
    void markLaunched() { prefs.edit().putLong(K_LAUNCHED, System.currentTimeMillis()).commit(); }

    long launchedAt() { return prefs.getLong(K_LAUNCHED, 0); }

    void markQuitRequested() { prefs.edit().putLong(K_QUIT, System.currentTimeMillis()).commit(); }

    long quitMarkedAt() { return prefs.getLong(K_QUIT, 0); }
}
