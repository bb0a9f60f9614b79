/*
 * Helpers the tests share: waitFor drives the Robolectric main looper by polling, and nextStarted
 * builds on it to capture the next intent started from the application. find walks a view tree
 * depth first, and status uses it to locate a launcher line relative to the Play button. Files is
 * a content provider that serve registers under a fixed authority; it answers each query with one
 * display name while its URI streams a real file, so reading code sees both a name and bytes. The
 * name is held in a static field, so only the latest serve call's name is reported.
 */
package com.sylatra.droid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Waits, view look-ups and a file provider shared by the tests. */
final class TestSupport {
    private TestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until cond holds; the app's worker threads run meanwhile. */
    static void waitFor(BooleanSupplier cond) {
        // Twenty-second wall-clock deadline; the 5 ms sleep between checks gives other threads
        // time to progress before the next idle.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever was posted to the main thread, so a condition set by a
            // posted callback is seen on this same pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            // An interrupt becomes a test failure instead of being swallowed.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out");
    }

    /** The next activity that the app started, waited for. */
    static Intent nextStarted() {
        // A one-element array lets the lambda store the intent it polled, since captured locals
        // must be effectively final.
        Intent[] got = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so each call yields a different
        // start; the assignment inside the condition keeps the non-null one.
        waitFor(() -> (got[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return got[0];
    }

    /** The first view of that type whose text is text (null: any). */
    static <T extends View> T find(View v, Class<T> type, String text) {
        // Text matching needs a TextView; a view of the type without text only matches when text
        // is null. Button extends TextView, so find(root, Button.class, "Play") compares button
        // labels.
        if (type.isInstance(v) && (text == null
                || v instanceof TextView && text.contentEquals(((TextView) v).getText()))) {
            return type.cast(v);
        }
        // Children are searched in index order, depth first, so the first match in layout order
        // wins; null means no match.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = find(((ViewGroup) v).getChildAt(i), type, text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The launcher's status line: the view after the title, above the buttons. */
    static TextView status(Activity a) {
        // Returns the Play button's parent's child at index 1, relying on the title at 0 and the
        // status at 1; with no Play button this throws NullPointerException.
        return (TextView) ((ViewGroup) find(a.getWindow().getDecorView(), Button.class, "Play")
            .getParent()).getChildAt(1);
    }

    static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Serves one file under one display name, as another app's provider would. */
    public static final class Files extends ContentProvider {
        private static final String AUTHORITY = "com.sylatra.droid.testfiles";
        private static String name;

        static Uri serve(File file, String displayName) {
            // Creates and registers the provider for the authority so that queries on these URIs
            // reach query below.
            Robolectric.setupContentProvider(Files.class, AUTHORITY);
            name = displayName;
            // The URI path is only the file's name; the bytes come from the supplier registered
            // next, which opens the file anew on each read.
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + file.getName());
            shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    // A file that has gone missing fails the test.
                    throw new AssertionError(e);
                }
            });
            return uri;
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection,
                String[] args, String order) {
            // URI, projection and selection are ignored: every query gets one row holding only the
            // display name column.
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            c.addRow(new Object[] { name });
            return c;
        }

        /**
         * No type and no-op writes: the provider serves only reads.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
