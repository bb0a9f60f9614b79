/*
 * Unit tests for PckPatch on packs built in memory. The pack() helper writes a format 3 header,
 * padding up to the file base, the entry data and then the directory, which holds per entry a
 * padded path, an offset from the base, a size, the MD5 of the body and a zero field. The tests
 * cover lookup by path suffix, header checks, patching into a new file, key-value edits to text
 * entries, the stale-checksum test and replacement in place, and they match failures by part of
 * the exception message.
 */
package com.sylatra.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PckPatchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File pack(String... entries) throws Exception {
        // The file base sits right after the 112-byte header, so no padding comes between them.
        return pack(112, entries);
    }

    /** A format 3 pack of path, text pairs: 112-byte header, zeros up to base, the data, then the directory. */
    private File pack(int base, String... entries) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // A fixed 4096-byte directory, so each test pack must stay small.
        ByteBuffer dir = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        dir.putInt(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] path = entries[i].getBytes(StandardCharsets.UTF_8);
            byte[] body = entries[i + 1].getBytes(StandardCharsets.UTF_8);
            // The path is padded with 4 - len % 4 zero bytes, so a length that is already a
            // multiple of 4 still gets four. For example "data/a.txt", 10 bytes, takes 12, and
            // a.txt, 5 bytes, takes 8.
            dir.putInt(path.length + 4 - path.length % 4).put(path).put(new byte[4 - path.length % 4]);
            // The offset is data.size() before this body, so it counts from the file base, not
            // from the start of the file.
            dir.putLong(data.size()).putLong(body.length)
                .put(MessageDigest.getInstance("MD5").digest(body)).putInt(0);
            data.write(body);
        }
        ByteBuffer head = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN);
        // The fields are the magic, format 3, then four ints, then the base at byte 24 and the
        // directory offset, base plus data length, at byte 32.
        head.putInt(0x43504447).putInt(3).putInt(4).putInt(4).putInt(0).putInt(0)
            .putLong(base).putLong(base + data.size());
        File f = tmp.newFile();
        Files.write(f.toPath(), concat(head.array(), new byte[base - 112], data.toByteArray(),
            Arrays.copyOf(dir.array(), dir.position())));
        return f;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private File file(String text) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File pck, String suffix) throws IOException {
        return new String(PckPatch.readBySuffix(pck, suffix), StandardCharsets.UTF_8);
    }

    /**
     * Checks only that the message contains the text, so callers can name part of a longer error.
     */
    private static void assertFails(String message, ThrowingRunnable r) {
        Exception e = assertThrows(Exception.class, r::run);
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }

    private interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void pathOfAndReadBySuffixFindTheSingleEntry() throws Exception {
        // b.txt is the tail of two paths, so lookup by it fails. other/b.txt is the tail of only
        // one.
        File p = pack("data/a.txt", "alpha", "data/b.txt", "beta", "other/b.txt", "gamma");
        assertEquals("data/a.txt", PckPatch.pathOf(p, "a.txt"));
        assertEquals("alpha", read(p, "a.txt"));
        assertEquals("gamma", read(p, "other/b.txt"));

        assertFails("suffix b.txt is ambiguous", () -> PckPatch.pathOf(p, "b.txt"));
        assertFails("matches both data/b.txt and other/b.txt", () -> PckPatch.readBySuffix(p, "b.txt"));
        assertFails("pack has no entry ending in c.txt", () -> PckPatch.pathOf(p, "c.txt"));
        assertFails("pack has no entry ending in c.txt", () -> PckPatch.readBySuffix(p, "c.txt"));
    }

    @Test
    public void headerIsChecked() throws Exception {
        // For a.txt and alpha the file is 169 bytes: the 112-byte header, 5 bytes of data, and a
        // 52-byte directory.
        byte[] good = Files.readAllBytes(pack("a.txt", "alpha").toPath());
        byte[][] bad = { good.clone(), good.clone(), good.clone(), good.clone() };
        bad[0][0] = 'X';                 // magic
        bad[1][4] = 2;                   // format
        // Byte 24 is the low byte of the base. It turns 112 into 20, which points inside the
        // header.
        bad[2][24] = 20;                 // file base inside the header fields
        // Byte 32 is the low byte of the directory offset. 169 fits in one byte, so the offset
        // lands on the file's end and dir=169 is reported.
        bad[3][32] = (byte) good.length; // directory past the end
        String[] says = { "not a GDPC pack", "pack_format must be 3", "bogus offsets base=20",
            "bogus offsets base=112 dir=" + good.length };
        for (int i = 0; i < bad.length; i++) {
            File f = tmp.newFile();
            Files.write(f.toPath(), bad[i]);
            assertFails(says[i], () -> PckPatch.pathOf(f, "a.txt"));
        }
    }

    @Test
    public void patchReplacesAndAppends() throws Exception {
        File p = pack("data/a.txt", "alpha", "data/b.txt", "beta");
        File out = tmp.newFile();
        // A + prefix adds a new entry at that path. A plain spec replaces an existing entry. The
        // count returned is 2, one for each spec.
        assertEquals(2, PckPatch.patch(p, out, new String[] {
            file("ALPHA").getPath() + "=data/a.txt", "+" + file("new").getPath() + "=data/new.bin" }));

        assertEquals("ALPHA", read(out, "a.txt"));
        assertEquals("beta", read(out, "b.txt"));
        assertEquals("new", read(out, "new.bin"));
        assertEquals("data/new.bin", PckPatch.pathOf(out, "new.bin"));
        // The replaced entry's checksum is the new bytes'.
        assertNull(PckPatch.pathIfStale(out, "a.txt", "ALPHA".getBytes(StandardCharsets.UTF_8)));
        // The source pack is left as it was: patch writes its result only to out.
        assertEquals("alpha", read(p, "a.txt"));

        // A file base past the header, as an aligned pack has, keeps the old entries readable.
        File aligned = pack(128, "data/a.txt", "alpha", "data/b.txt", "beta");
        PckPatch.patch(aligned, out, new String[] { file("ALPHA").getPath() + "=data/a.txt" });
        assertEquals("beta", read(out, "b.txt"));
        assertEquals("ALPHA", read(out, "a.txt"));
    }

    @Test
    public void patchEditsKeyValueText() throws Exception {
        File p = pack("cfg/manifest.cfg", "name=A\nplatform=pc\n");
        File out = tmp.newFile();
        // The part before = is not read as a file. The part after holds the entry path, the key
        // and the new value, split at colons.
        PckPatch.patch(p, out, new String[] { "x=cfg/manifest.cfg:platform:android" });
        assertEquals("name=A\nplatform=android\n", read(out, "manifest.cfg"));

        File added = tmp.newFile();
        // Only the first two colons split the spec, so the value keeps its own colons. A key the
        // text lacks is added as a new line at the end.
        PckPatch.patch(out, added, new String[] { "x=cfg/manifest.cfg:url:http://a:b" });
        assertEquals("name=A\nplatform=android\nurl=http://a:b\n", read(added, "manifest.cfg"));
    }

    @Test
    public void patchRejectsBadSpecs() throws Exception {
        File p = pack("data/a.txt", "alpha");
        File out = tmp.newFile();
        // Errors: a spec with no =, a replacement path the pack lacks, and a key edit for an entry
        // the pack lacks.
        assertFails("bad spec: data/a.txt", () -> PckPatch.patch(p, out, new String[] { "data/a.txt" }));
        assertFails("no entry for data/z.txt",
            () -> PckPatch.patch(p, out, new String[] { file("z").getPath() + "=data/z.txt" }));
        assertFails("no entry to rewrite: data/z.txt",
            () -> PckPatch.patch(p, out, new String[] { "x=data/z.txt:k:v" }));
    }

    @Test
    public void pathIfStaleComparesChecksums() throws Exception {
        File p = pack("data/a.txt", "alpha");
        assertNull(PckPatch.pathIfStale(p, "a.txt", "alpha".getBytes(StandardCharsets.UTF_8)));
        assertEquals("data/a.txt", PckPatch.pathIfStale(p, "a.txt", "ALPHA".getBytes(StandardCharsets.UTF_8)));
        // null means either that the checksum matches or that no entry ends in the suffix, so an
        // absent entry is never reported as stale.
        assertNull(PckPatch.pathIfStale(p, "z.txt", new byte[0]));
    }

    @Test
    public void replaceInPlaceKeepsOtherEntriesReadable() throws Exception {
        File p = pack("data/a.txt", "alpha", "data/b.txt", "beta", "data/c.txt", "gamma");
        long before = p.length();
        // The count returned is the number of entries replaced. The other entries keep their
        // bytes.
        assertEquals(1, PckPatch.replaceInPlace(p, new String[] { file("BETA!").getPath() + "=data/b.txt" }));

        assertEquals("alpha", read(p, "a.txt"));
        assertEquals("BETA!", read(p, "b.txt"));
        assertEquals("gamma", read(p, "c.txt"));
        assertNull(PckPatch.pathIfStale(p, "b.txt", "BETA!".getBytes(StandardCharsets.UTF_8)));
        // The file grows, which shows that the new body is written past the old end instead of
        // over the old bytes.
        assertTrue(p.length() > before);

        assertFails("pack has no entry data/z.txt",
            () -> PckPatch.replaceInPlace(p, new String[] { file("z").getPath() + "=data/z.txt" }));
        // Unlike patch, replaceInPlace reports a missing path as the pack having no such entry.
        assertFails("bad spec: nothing", () -> PckPatch.replaceInPlace(p, new String[] { "nothing" }));
    }
}
