package com.sylatra.droid;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Installs a game pack with the bundled patches applied, and at each launch puts back stale
 * patches and the pack manifest lines the APK asks for.
 */
final class MMonoInstaller {
    /** Asset folder whose file NAME replaces the pack entry ending in NAME. */
    private static final String PATCHES = "patches";
    /** KEY=VALUE lines the pack's own manifest.cfg must carry. */
    private static final String MANIFEST = "manifest.cfg";

    interface Progress { void on(String msg); }

    private final Context context;
    private final MMonoPaths paths;

    MMonoInstaller(Context context, MMonoPaths paths) {
        this.context = context;
        this.paths = paths;
    }

    boolean isInstalled() {
        return paths.installedPack().isFile();
    }

    /** Copies src, with the bundled patches applied, over the installed pack. */
    void install(File src, Progress cb) throws Exception {
        List<File> scratch = new ArrayList<>();
        try {
            String[] names = bundledPatches();
            String[] specs = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                File data = scratch(readAsset(PATCHES + "/" + names[i]), scratch);
                specs[i] = data.getPath() + "=" + PckPatch.pathOf(src, names[i]);
            }
            cb.on("Installing " + src.getName() + " with " + names.length + " bundled patches...");
            patchOverInstalled(src, specs);
            cb.on("Installed " + src.getName());
        } finally {
            for (File f : scratch) f.delete();
        }
    }

    /** Puts back each bundled patch whose packed copy no longer matches it. */
    void refreshPatches() throws Exception {
        File pack = paths.installedPack();
        List<File> scratch = new ArrayList<>();
        List<String> specs = new ArrayList<>();
        try {
            for (String name : bundledPatches()) {
                byte[] data = readAsset(PATCHES + "/" + name);
                String path = PckPatch.pathIfStale(pack, name, data);
                if (path != null) specs.add(scratch(data, scratch).getPath() + "=" + path);
            }
            if (!specs.isEmpty()) PckPatch.replaceInPlace(pack, specs.toArray(new String[0]));
        } finally {
            for (File f : scratch) f.delete();
        }
    }

    /** Sets each line of the bundled manifest that the pack's manifest lacks, one patch each. */
    void syncManifest() throws Exception {
        byte[] want;
        try {
            want = readAsset(MANIFEST);
        } catch (FileNotFoundException none) {
            return;
        }
        File pack = paths.installedPack();
        List<String> have = Arrays.asList(
            new String(PckPatch.readBySuffix(pack, MANIFEST), StandardCharsets.UTF_8).split("\n"));
        String path = PckPatch.pathOf(pack, MANIFEST);
        for (String line : new String(want, StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (eq <= 0 || have.contains(line)) continue;
            patchOverInstalled(pack, new String[] {
                MANIFEST + "=" + path + ":" + line.substring(0, eq) + ":" + line.substring(eq + 1) });
        }
    }

    /** Patches src into a temp file beside the installed pack, which then replaces it. */
    private void patchOverInstalled(File src, String[] specs) throws Exception {
        File pack = paths.installedPack();
        File tmp = new File(pack.getPath() + ".tmp");
        try {
            PckPatch.patch(src, tmp, specs);
            Files.move(tmp.toPath(), pack.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            tmp.delete();
        }
    }

    private String[] bundledPatches() throws IOException {
        String[] names = context.getAssets().list(PATCHES);
        return names == null ? new String[0] : names;
    }

    private byte[] readAsset(String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
            return out.toByteArray();
        }
    }

    /** PckPatch reads a spec's source from disk: the bytes go into a file in paths.incoming. */
    private File scratch(byte[] data, List<File> made) throws IOException {
        File f = File.createTempFile("patch", null, paths.incoming);
        made.add(f);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }
}
