/*
 * Robolectric tests of the launcher: installing the bundled pack on the first start, installing
 * again, importing a pack handed in by a view intent or by the picker, and rejecting a file that
 * is not a pack. They also cover what Play does to a stale installed pack and how an instance
 * revived after a quit behaves. Each flow ends in nextStarted(), which returns the intent that the
 * launcher started. The tests check the installed pack with PckPatch.readBySuffix, and check that
 * the incoming folder is empty, since the installer deletes its scratch files.
 */
package com.sylatra.droid;

import static com.sylatra.droid.TestSupport.app;
import static com.sylatra.droid.TestSupport.find;
import static com.sylatra.droid.TestSupport.nextStarted;
import static com.sylatra.droid.TestSupport.status;
import static com.sylatra.droid.TestSupport.text;
import static com.sylatra.droid.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The text of the bundled patch. Seeing it in the pack's placeholder entry proves that the
     * patch was applied.
     */
    private static final String PATCHED = "Placeholder for the game's pack, patched.\n";

    /**
     * Built on the same application as the activities, so it points to the same pack, incoming
     * folder and stamps.
     */
    private final MMonoPaths paths = new MMonoPaths(app());

    private static Intent mainIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The launcher started as from the home screen, run until it has started the game. */
    static MainActivity firstStart() {
        // nextStarted() consumes the start of the game, so later calls in a test see only the
        // starts that came after it.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, mainIntent()).setup().get();
        nextStarted();
        return a;
    }

    /** Every text that the status shows from now on. */
    private static List<String> record(Activity a) {
        List<String> shown = new ArrayList<>();
        // The listener only hears changes made after it is added. Texts shown earlier are not
        // recorded.
        status(a).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int n) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        return shown;
    }

    private String packed(String suffix) throws Exception {
        // Decodes the single installed entry whose path ends in suffix.
        return text(PckPatch.readBySuffix(paths.installedPack(), suffix));
    }

    private static File write(String name, byte[] data) throws Exception {
        // Files go into the cache dir, outside the incoming folder, so they do not disturb the
        // checks that incoming is empty.
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    /**
     * The game is told to load the installed pack. The pack carries the bundled patch and the
     * android platform line from the bundled manifest. The status shows 0 MB because the bundled
     * pack is small, and the installer's scratch files are gone.
     */
    @Test
    public void firstStartInstallsBundledPackAndStartsGame() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, mainIntent()).setup().get();
        Intent game = nextStarted();

        assertEquals("com.sylatra.droid.MMonoApp", game.getComponent().getClassName());
        assertArrayEquals(new String[] { "--main-pack", paths.installedPack().getAbsolutePath() },
            game.getStringArrayExtra("command_line_params"));
        assertEquals(PATCHED, packed("placeholder.txt"));
        assertTrue(packed("manifest.cfg").contains("platform=android\n"));
        assertTrue(packed("manifest.cfg").contains("name=SYLATRA\n"));
        assertTrue(status(a).getText().toString().startsWith("Installed: SYLATRA.pck (0 MB"));
        assertEquals(0, paths.incoming.list().length);
    }

    @Test
    public void installButtonInstallsAgainWithLiveProgress() {
        MainActivity a = firstStart();
        Button install = find(a.getWindow().getDecorView(), Button.class, "Install bundled game");
        Button play = find(a.getWindow().getDecorView(), Button.class, "Play");
        List<String> shown = record(a);
        // Deleting the pack first shows that the button writes a fresh copy instead of keeping the
        // old one.
        paths.installedPack().delete();

        install.performClick();
        // Both buttons stay disabled until the install ends, so a second install or a play cannot
        // start halfway through.
        assertFalse(install.isEnabled());
        assertFalse(play.isEnabled());
        assertEquals("com.sylatra.droid.MMonoApp", nextStarted().getComponent().getClassName());

        // The copy progress is one of the statuses shown while the install runs.
        assertTrue(shown.contains("Copying SYLATRA.pck... 0 MB"));
        assertTrue(shown.contains("Installed SYLATRA.pck"));
        assertTrue(paths.installedPack().isFile());
        assertTrue(install.isEnabled());
        assertTrue(play.isEnabled());
        assertTrue(status(a).getText().toString().contains("Use Install bundled game to retry."));
    }

    @Test
    public void packHandedInIsImportedUnderItsCleanedName() throws Exception {
        File src = write("from-other-app", Files.readAllBytes(new File("src/main/assets/SYLATRA.pck").toPath()));
        // The name offered to the launcher has parent-directory parts. The status shows only the
        // last part, Other Game.pck.
        Uri uri = TestSupport.Files.serve(src, "../../Other Game.pck");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW, uri));
        // create() comes before record() so the watcher sees the import texts that start() and
        // resume() bring.
        c.create();
        List<String> shown = record(c.get());
        c.start().resume();

        assertEquals("com.sylatra.droid.MMonoApp", nextStarted().getComponent().getClassName());
        assertTrue(shown.contains("Copying Other Game.pck..."));
        assertEquals(PATCHED, packed("placeholder.txt"));
        assertEquals(0, paths.incoming.list().length);
    }

    @Test
    public void fileThatIsNoPackFailsTheInstall() throws Exception {
        // Twenty copies of the line make a file longer than a pack's 112-byte header. The install
        // fails with the header's magic error, the same message that PckPatchTest checks for.
        Uri uri = TestSupport.Files.serve(write("notes", "just notes\n".repeat(20).getBytes()), "notes.txt");
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW, uri)).setup().get();

        waitFor(() -> status(a).getText().toString().contains("Install failed:"));
        assertTrue(status(a).getText().toString()
            .contains("Install failed:\njava.io.IOException: not a GDPC pack"));
        // After the failed install the status reports the pack as not installed, Play stays off,
        // and Install bundled game is offered.
        assertTrue(status(a).getText().toString().startsWith("Not installed."));
        assertEquals(0, paths.incoming.list().length);
        assertFalse(find(a.getWindow().getDecorView(), Button.class, "Play").isEnabled());
        assertTrue(find(a.getWindow().getDecorView(), Button.class, "Install bundled game").isEnabled());
    }

    @Test
    public void pickerResultIsImportedByUriOrClipData() throws Exception {
        MainActivity a = firstStart();
        List<String> shown = record(a);
        File src = write("picked", Files.readAllBytes(new File("src/main/assets/SYLATRA.pck").toPath()));

        // Request code 1 with RESULT_OK imports the single data Uri first. The second call passes
        // a result whose only Uri sits in its clip data.
        a.onActivityResult(1, Activity.RESULT_OK,
            new Intent().setData(TestSupport.Files.serve(src, "Picked.pck")));
        nextStarted();
        assertTrue(shown.contains("Copying Picked.pck..."));

        Intent clip = new Intent();
        clip.setClipData(ClipData.newRawUri("", TestSupport.Files.serve(src, "Clipped.pck")));
        a.onActivityResult(1, Activity.RESULT_OK, clip);
        nextStarted();
        assertTrue(shown.contains("Copying Clipped.pck..."));

        // A cancelled pick and another request code start no import.
        a.onActivityResult(1, Activity.RESULT_CANCELED, clip);
        a.onActivityResult(2, Activity.RESULT_OK, clip);
        assertTrue(find(a.getWindow().getDecorView(), Button.class, "Install bundled game").isEnabled());
    }

    @Test
    public void playPutsBackBundledPatchSyncsManifestAndStartsGame() throws Exception {
        MainActivity a = firstStart();
        File other = write("other", "changed\n".getBytes());
        File cfg = write("cfg", "name=SYLATRA\nplatform=pc\n".getBytes());
        // The pack is made stale in place: the placeholder no longer matches the bundled patch,
        // and the manifest says platform=pc.
        PckPatch.replaceInPlace(paths.installedPack(), new String[] {
            other.getPath() + "=placeholder.txt", cfg.getPath() + "=manifest.cfg" });

        find(a.getWindow().getDecorView(), Button.class, "Play").performClick();
        assertEquals("com.sylatra.droid.MMonoApp", nextStarted().getComponent().getClassName());
        assertEquals(PATCHED, packed("placeholder.txt"));
        // The stale patch is put back. platform=android was missing, so it replaced the pc line,
        // while name=SYLATRA, already present, stayed as it was.
        assertEquals("name=SYLATRA\nplatform=android\n", packed("manifest.cfg"));

        // Nothing stale and nothing lacking: the pack is left as it is.
        long modified = paths.installedPack().lastModified();
        long length = paths.installedPack().length();
        // The clock is set back 10 seconds so that any rewrite of the pack would show as a new
        // modified time.
        paths.installedPack().setLastModified(modified - 10_000);
        find(a.getWindow().getDecorView(), Button.class, "Play").performClick();
        nextStarted();
        assertEquals(modified - 10_000, paths.installedPack().lastModified());
        assertEquals(length, paths.installedPack().length());
    }

    @Test
    public void installedAppGoesStraightToGame() {
        firstStart();
        ActivityController<MainActivity> c =
            Robolectric.buildActivity(MainActivity.class, mainIntent()).setup();

        assertEquals("com.sylatra.droid.MMonoApp", nextStarted().getComponent().getClassName());
        ViewGroup content = c.get().findViewById(android.R.id.content);
        assertEquals(0, content.getChildCount());

        // Back from the game, the launcher shows its screen.
        c.pause().resume();
        assertTrue(status(c.get()).getText().toString().startsWith("Installed: SYLATRA.pck"));
    }

    @Test
    public void instanceRevivedAfterQuitFinishes() throws Exception {
        firstStart();
        // The stamps are in milliseconds. The sleeps keep each later stamp from sharing a
        // millisecond with the one before.
        Thread.sleep(5);
        // A launcher rebuilt from saved state, with no quit since the last launch, carries on and
        // starts the game.
        MainActivity revived = Robolectric.buildActivity(MainActivity.class, mainIntent())
            .create(new android.os.Bundle()).get();
        assertFalse(revived.isFinishing());
        nextStarted();

        Thread.sleep(5);
        // The quit stamp is now later than the launch stamp, so a revived launcher finishes at
        // once.
        paths.markQuitRequested();
        revived = Robolectric.buildActivity(MainActivity.class, mainIntent())
            .create(new android.os.Bundle()).get();
        assertTrue(revived.isFinishing());
    }
}
