/*
 * Boots the launcher activity under Robolectric with a main/launcher intent, waits for the
 * activity it starts, prints the launcher's status text and the game's command-line extra, then
 * renders the launcher window and the game activity to PNG files under target/start. The order is
 * fixed: the game intent exists only after the launcher's setup has run and nextStarted has seen
 * its start.
 */
package com.sylatra.droid;

import static com.sylatra.droid.TestSupport.nextStarted;
import static com.sylatra.droid.TestSupport.status;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app on its host, Robolectric: the launcher as from the home screen, then the game
 * with the intent that the launcher started. Not a test; run it by name:
 * mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-hdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // Routes framework log output to stdout so the app's logs from the run appear in the
        // console.
        ShadowLog.stream = System.out;
        Activity launcher = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Idles the main looper for up to twenty seconds until the launcher has started an
        // activity, and fails the run otherwise.
        Intent game = nextStarted();
        System.out.println("Launcher status:\n" + status(launcher).getText());
        System.out.println("Game command line: "
            + Arrays.toString(game.getStringArrayExtra("command_line_params")));
        draw(launcher, "launcher.png");
        // The game is built from the launcher's own intent, so it receives the same
        // command_line_params extra printed above.
        draw(Robolectric.buildActivity(MMonoApp.class, game).setup().get(), "game.png");
    }

    private static void draw(Activity a, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size from setup; the qualifiers give 800 by
        // 400 dp at hdpi (1.5 px per dp), so at most 1200 by 600 pixels.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        File out = new File("target/start", name);
        // Creates target/start on the first run; the result is ignored because the directory may
        // already exist.
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Drew " + out);
    }
}
