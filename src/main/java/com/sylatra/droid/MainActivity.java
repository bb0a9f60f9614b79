package com.sylatra.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {
	private MMonoPaths paths;
	private MMonoInstaller installer;
	private TextView status;
	private Button installBtn;
	private Button playBtn;
	private static final String TAG = "MMonoLaunch";
	private volatile boolean busy;
	private volatile boolean gameStarted;
	private volatile String lastError;
	private static final int PICK_FILE = 1;

	@Override
	protected void onCreate(Bundle b) {
		// Light theme without an action bar. Must be set before
		// super.onCreate().
		setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		super.onCreate(b);
		paths = new MMonoPaths(this);

		// Breadcrumb of how this instance was launched, for diagnosing via logcat.
		Intent launch = getIntent();
		int flags = launch != null ? launch.getFlags() : 0;
		boolean recreated = b != null;
		long quitAt = paths.quitMarkedAt();
		long launchedAt = paths.launchedAt();
		Log.d(TAG, "flags=0x" + Integer.toHexString(flags)
			+ " recreated=" + recreated
			+ " quitAt=" + quitAt
			+ " launchedAt=" + launchedAt
			+ " taskRoot=" + isTaskRoot());

		// A recreated instance whose last quit request is newer than the last
		// launch was revived by the system after a quit: finish instead of
		// starting an install or the game again.
		if (b != null && quitAt > launchedAt) {
			finishAndRemoveTask();
			return;
		}
		// Record this launch only after the quit check, so a later quit request is compared
		// against this launch and not an older one.
		paths.markLaunched();

		installer = new MMonoInstaller(this, paths);
		paths.ensureDirs();
		paths.clearIncoming();
		Uri start = getIntent() != null ? getIntent().getData() : null;
		if (start == null && installer.isInstalled()) {
			// Already installed and nothing new handed to us: go straight to the
			// game with no Install/Play UI flashed first, on a black window.
			getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
			launchGame();
			return;
		}

		buildUi();
		if (start != null) importUri(start);
		else pickAndInstall();
	}

	private void buildUi() {
		// buildUi can be reached from both onCreate and onResume; the status field doubles as the
		// "already built" flag, so the views are created once.
		if (status != null) return;
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		// 20 dp converted to pixels, e.g. density 2.0 gives 40 px on each side.
		int pad = (int) (20 * getResources().getDisplayMetrics().density);
		l.setPadding(pad, pad, pad, pad);
		TextView title = new TextView(this);
		title.setText("SYLATRA");
		title.setTextSize(28);
		l.addView(title);
		status = new TextView(this);
		status.setTextSize(14);
		status.setMovementMethod(new ScrollingMovementMethod());
		l.addView(status);
		installBtn = new Button(this);
		installBtn.setText("Install bundled game");
		installBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { pickAndInstall(); }
		});
		l.addView(installBtn);
		playBtn = new Button(this);
		playBtn.setText("Play");
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { launchGame(); }
		});
		l.addView(playBtn);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(l);
		setContentView(scroll);
		scroll.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v,
			  WindowInsets insets) {
				// Pad by the system bars so the title and buttons are not drawn under them; the
				// insets are returned unconsumed.
				v.setPadding(insets.getSystemWindowInsetLeft(),
				  insets.getSystemWindowInsetTop(),
				  insets.getSystemWindowInsetRight(),
				  insets.getSystemWindowInsetBottom());
				return insets;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// status is still null only when onCreate skipped buildUi to go straight to the game.
		if (status == null) {
			if (!gameStarted && installer.isInstalled()) return; // headed to the game, keep the launch surface dark
			buildUi();
		}
		refresh();
	}

	private void refresh() {
		StringBuilder sb = new StringBuilder();
		if (installer.isInstalled()) {
			sb.append("Installed: SYLATRA.pck (")
			  .append(paths.installedPack().length() / 1024 / 1024)
			  .append(" MB, Steam-free)\n");
			playBtn.setEnabled(true);
		} else {
			sb.append("Not installed.\n");
			playBtn.setEnabled(false);
		}
		if (!busy) {
			sb.append("\nSYLATRA.pck is included in this APK. Setup starts automatically.\n")
			  .append("Use Install bundled game to retry.\n")
			  .append("Installed data: SYLATRA / gamedata; saves: SavedGames.\n");
		}
		installBtn.setEnabled(!busy);
		if (lastError != null) sb.append("\nInstall failed:\n").append(lastError).append('\n');
		status.setText(sb);
	}

	/**
	 * The user picked a file: import it and immediately install it. The copy +
	 * install runs in the background with live progress.
	 */
	@Override
	protected void onActivityResult(int rc, int result, Intent data) {
		final Uri src = data != null ? data.getData() : null;
		Log.i(TAG, "picker returned code=" + result + " data=" + (data != null)
		  + " uri=" + src
		  + (data != null && data.getClipData() != null
		     ? " clip=" + data.getClipData().getItemCount() : ""));
		// Some pickers return the chosen file via getClipData() instead of the
		// plain data Uri; fall back to it so a valid selection isn't dropped.
		final Uri pick = src != null ? src
		  : (data != null && data.getClipData() != null
		     ? data.getClipData().getItemAt(0).getUri() : null);
		// Only results for PICK_FILE are acted on; cancelled picks and other request codes are
		// ignored.
		if (rc == PICK_FILE && result == RESULT_OK && pick != null) {
			importUri(pick);
		}
	}

	/** Resolve a picked content:// Uri to a private file, then install it. */
	private void importUri(Uri uri) {
		if (busy) return;
		String name = queryName(uri);
		if (name == null) name = "SYLATRA.pck";
		// Never let a provider-supplied display name steer the import path
		// outside paths.incoming: keep only the final path segment so a
		// hostile name can't traverse out of the private app directory.
		String simple = new File(name).getName();
		// getName() can still yield an empty string, "." or "..", e.g. for "a/..", so those fall
		// back to the default name too.
		if (simple.isEmpty() || ".".equals(simple) || "..".equals(simple)) {
			simple = "SYLATRA.pck";
		}
		File dst = new File(paths.incoming, simple);
		startInstall(uri, dst);
	}

	/** Best-effort display name for the picked Uri, or null if unavailable. */
	private String queryName(Uri uri) {
		// The cursor is closed by try-with-resources, and any provider failure makes the name fall
		// back to null.
		try (Cursor c = getContentResolver().query(uri,
		  new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (c != null && c.moveToFirst()) return c.getString(0);
		} catch (Exception ignored) {}
		return null;
	}

	/**
	 * Copy src to dst and run installer.install(dst) on a worker thread so the
	 * large copy doesn't block the UI and the status line can show progress, then
	 * (on success) drop straight into the game. src may be a content:// user pick
	 * or null for the bundled-asset path.
	 */
	private void startInstall(final Uri src, final File dst) {
		if (busy) return;
		// busy is set and cleared only on the UI thread, so at most one copy and install runs at a
		// time; it is volatile because refresh and the guards read it.
		busy = true;
		lastError = null;
		installBtn.setEnabled(false);
		playBtn.setEnabled(false);
		final MMonoInstaller.Progress cb = new MMonoInstaller.Progress() {
			@Override public void on(final String msg) {
				runOnUiThread(new Runnable() {
					@Override public void run() { status.setText(msg); }
				});
			}
		};
		new Thread(new Runnable() {
			@Override public void run() {
				String err = null;
				try {
					// Copy to a scratch dst, then install from it.
					cb.on("Copying " + dst.getName() + "...");
					copyIn(src, dst, cb);
					installer.install(dst, cb);
				} catch (final Exception e) {
					// The message keeps the exception class name, e.g. "java.io.IOException: ...".
					err = String.valueOf(e);
				}
				final String finalErr = err;
				runOnUiThread(new Runnable() {
					@Override public void run() {
						busy = false;
						if (finalErr != null) {
							lastError = finalErr;
							Log.e(TAG, "install failed: " + finalErr);
							// The scratch copy in paths.incoming is removed whether the install
							// failed or succeeded.
							dst.delete();
							refresh();
						} else {
							// clean the scratch, auto-launch the game
							dst.delete();
							launchGame();
							refresh();
						}
					}
				});
			}
		}, "install").start();
	}

	/** Stream the source (content:// Uri) or bundled asset into the scratch file. */
	private void copyIn(Uri src, File to, MMonoInstaller.Progress cb) throws Exception {
		InputStream in;
		if (src == null) {
			in = getAssets().open("SYLATRA.pck", AssetManager.ACCESS_STREAMING);
		} else {
			in = getContentResolver().openInputStream(src);
		}
		if (in == null) throw new IOException("the picker gave back nothing readable");
		try (OutputStream out = new FileOutputStream(to)) {
			// 1 MiB reads; a progress message is posted only when the whole-MB count changes, and
			// lastShown starting at -1 makes the first read report "0 MB".
			byte[] buf = new byte[1 << 20];
			long total = 0;
			long lastShown = -1;
			int r;
			while ((r = in.read(buf)) > 0) { out.write(buf, 0, r); total += r;
				int mb = (int) (total / (1024 * 1024));
				if (mb != lastShown) { lastShown = mb;
					cb.on("Copying " + to.getName() + "... " + mb + " MB");
				}
			}
		} finally { in.close(); }
	}

	/**
	 * Re-apply any bundled patches and sync the pack manifest on a background
	 * thread, then hand off to the game; always launches even if either step
	 * fails.
	 */
	private void launchGame() {
		// The pack File is captured here on the UI thread and passed to startGame after the
		// background steps.
		final File pack = paths.installedPack();
		if (!installer.isInstalled()) return;
		new Thread(new Runnable() {
			@Override public void run() {
				// Throwable rather than Exception, so even an Error from either step cannot stop
				// the launch.
				try { installer.refreshPatches(); }
				catch (Throwable t) { Log.w(TAG, "patch refresh skipped", t); }
				try { installer.syncManifest(); }
				catch (Throwable t) { Log.w(TAG, "pack manifest skipped", t); }
				runOnUiThread(new Runnable() {
					@Override public void run() { startGame(pack); }
				});
			}
		}, "patch-refresh").start();
	}

	/** Hand off to the game (MMonoApp) against our pack. */
	private void startGame(File pack) {
		// Once set, onResume builds the Install/Play UI instead of keeping the dark launch surface
		// when the user comes back.
		gameStarted = true;
		Intent g = new Intent();
		g.setClassName(getPackageName(), "com.sylatra.droid.MMonoApp");
		g.putExtra("command_line_params",
		  new String[] { "--main-pack", pack.getAbsolutePath() });
		g.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(g);
	}

	/** Install the pack bundled in the APK assets. */
	private void pickAndInstall() {
		if (busy) return;
		// A null source Uri makes copyIn read the asset bundled in the APK.
		startInstall(null, new File(paths.incoming, "SYLATRA.pck"));
	}
}
