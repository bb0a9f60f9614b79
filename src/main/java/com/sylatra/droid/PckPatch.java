/*
 * Reads and rewrites GDPC pack files in place of unpacking them. The pack is a little-endian
 * 112-byte header that stores the file base at byte 24 and the directory offset at byte 32,
 * followed by file data and a directory of path, offset, size, MD5 and flags records. Every public
 * method opens the file and parses the header and directory afresh through directory(), so calls
 * share no state. Lookups match entries by path suffix; patch writes a rebuilt copy to a second
 * file, while replaceInPlace appends to the same file and rewrites only the header's directory
 * offset last. Data of replaced entries stays in the file, but the new directory no longer points
 * at it.
 */
package com.sylatra.droid;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/** Patches entries of a Godot GDPC pack without unpacking it. */
public final class PckPatch {

    private PckPatch() {}

    /**
     * One directory record: path holds the raw path bytes including any trailing NUL padding, ofs
     * is relative to the pack's file base, md5 is the 16-byte digest, and flags is kept as an
     * unsigned 32-bit value.
     */
    static final class Entry {
        byte[] path; long ofs; long size; byte[] md5 = new byte[16]; long flags;
    }

    /** Parsed header and directory of a pack; entry offsets are relative to fileBase. */
    private static final class Pck {
        /**
         * The raw header is kept whole so writers can emit it unchanged except for the 8-byte
         * directory offset at byte 32.
         */
        byte[] header = new byte[112];
        long fileBase;
        long dirOff;
        int count;
        List<Entry> entries = new ArrayList<>();
    }

    /**
     * Validates the magic and pack format, takes the file base and directory offset from the
     * header, then walks the directory record by record; any failed check throws before a partial
     * result is returned.
     */
    private static Pck directory(RandomAccessFile f) throws IOException {
        Pck p = new Pck();
        f.seek(0);
        f.readFully(p.header);
        if (le32(p.header, 0) != 0x43504447) throw new IOException("not a GDPC pack");
        if (le32(p.header, 4) != 3) throw new IOException("pack_format must be 3");
        p.fileBase = le64(p.header, 24);
        p.dirOff = le64(p.header, 32);
        // The file base must lie at or past byte 40 and not after the directory, and the directory
        // must start inside the file; later seeks rely on these bounds.
        if (p.fileBase < 40 || p.fileBase > p.dirOff || p.dirOff >= f.length())
            throw new IOException("bogus offsets base=" + p.fileBase + " dir=" + p.dirOff);
        f.seek(p.dirOff);
        p.count = readU32(f);
        for (int i = 0; i < p.count; i++) {
            Entry e = new Entry();
            int pl = readU32(f);
            // Path lengths must be 1 to 4096 bytes, which caps the allocation made for a corrupt
            // record.
            if (pl <= 0 || pl > 4096) throw new IOException("bad path length " + pl);
            e.path = new byte[pl];
            f.readFully(e.path);
            e.ofs = readU64(f);
            e.size = readU64(f);
            f.readFully(e.md5);
            // readU32 returns a signed int, so the mask keeps a flags word of 2^31 or more from
            // turning negative.
            e.flags = readU32(f) & 0xFFFFFFFFL;
            p.entries.add(e);
        }
        return p;
    }

    /** Full in-pack path of the single entry ending in `suffix`. */
    public static String pathOf(File packFile, String suffix) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(packFile, "r")) {
            Pck dir = directory(f);
            Entry e = null;
            // Names are compared after trimNul strips the padding; a second match throws, so the
            // returned path is unique within the pack.
            for (Entry x : dir.entries) {
                if (!trimNul(x.path).endsWith(suffix)) continue;
                if (e != null) throw new IOException("suffix " + suffix + " is ambiguous");
                e = x;
            }
            if (e == null) throw new IOException("pack has no entry ending in " + suffix);
            return trimNul(e.path);
        }
    }

    /** Contents of the single entry ending in `suffix`, at most 8 MiB. */
    public static byte[] readBySuffix(File packFile, String suffix) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(packFile, "r")) {
            Pck dir = directory(f);
            Entry e = null;
            for (Entry x : dir.entries) {
                String name = trimNul(x.path);
                if (!name.endsWith(suffix)) continue;
                if (e != null)
                    throw new IOException("suffix " + suffix + " matches both "
                        + trimNul(e.path) + " and " + name);
                e = x;
            }
            if (e == null) throw new IOException("pack has no entry ending in " + suffix);
            // The 8 MiB cap (8 << 20 = 8388608 bytes) also keeps the int cast on the next line in
            // range.
            if (e.size > 8L << 20) throw new IOException("entry " + suffix + " is " + e.size + " bytes");
            byte[] data = new byte[(int) e.size];
            // Entry offsets are relative to the file base, so the absolute position is fileBase +
            // ofs.
            f.seek(dir.fileBase + e.ofs);
            f.readFully(data);
            return data;
        }
    }

    /** `specs`: "src=/res/path" to replace an entry, "+src=/res/path"
     *  to append a file the pack doesn't hold yet, or
     *  "src=/res/path:KEY:VALUE" to set KEY=VALUE in a text entry that is
     *  already packed. The result is written to `outPck`; returns the number
     *  of specs applied. */
    public static int patch(File packFile, File outPck, String[] specs) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(packFile, "r")) {
            Pck dir = directory(in);
            long fileBase = dir.fileBase;
            long dirOff = dir.dirOff;
            int oldCount = dir.count;
            List<Entry> entries = dir.entries;

            // Per spec: new payload bytes, in-pack path, append flag
            byte[][] repl = new byte[specs.length][];
            String[] names = new String[specs.length];
            boolean[] append = new boolean[specs.length];
            String[] edit = new String[specs.length]; // "KEY\0VALUE", edit mode
            for (int s = 0; s < specs.length; s++) {
                String spec = specs[s];
                // A leading '+' marks an append, and the rest is parsed exactly like a replace
                // spec.
                boolean app = spec.startsWith("+");
                append[s] = app;
                String sp = app ? spec.substring(1) : spec;
                int eq = sp.indexOf('=');
                if (eq < 0) throw new IOException("bad spec: " + spec);
                String src = sp.substring(0, eq);
                String name, body = null;
                // The limit of 3 leaves later colons in the value: "s=/a.cfg:k:1:2" gives name
                // "/a.cfg", key "k" and value "1:2". With fewer than three pieces, the whole text
                // after '=' is the name.
                String[] tok = sp.substring(eq + 1).split(":", 3);
                if (tok.length == 3) { name = tok[0]; body = tok[1] + '\0' + tok[2]; }
                else name = sp.substring(eq + 1);
                names[s] = name; edit[s] = body;
                byte[] data;
                if (edit[s] != null) {
                    String key = edit[s].substring(0, edit[s].indexOf('\0'));
                    String val = edit[s].substring(edit[s].indexOf('\0') + 1);
                    byte[] packed = null;
                    for (Entry e : entries)
                        if (trimNul(e.path).equals(name)) {
                            // Edit mode starts from the bytes already packed under the exact path,
                            // using the first entry whose trimmed path equals the name, rather
                            // than reading the src file.
                            packed = new byte[(int) e.size];
                            in.seek(fileBase + e.ofs);
                            in.readFully(packed);
                            break;
                        }
                    if (packed == null) throw new IOException("no entry to rewrite: " + name);
                    String txt = new String(packed, StandardCharsets.UTF_8);
                    StringBuilder out = new StringBuilder();
                    boolean hit = false;
                    // The -1 limit keeps the trailing empty piece, so the original final newline
                    // survives. "a=1\n" splits to ["a=1", ""], builds "a=1\n\n", and the last '\n'
                    // is trimmed back to "a=1\n". A missing key goes before that empty piece, so
                    // "a=1\n" gains "k=v" as "a=1\nk=v\n".
                    for (String ln : txt.split("\n", -1)) {
                        if (ln.startsWith(key + "=")) { ln = key + "=" + val; hit = true; }
                        out.append(ln).append('\n');
                    }
                    // Without a trailing newline the key goes at the very end: "a=1" builds
                    // "a=1\n", gains "k=v\n", and trimming leaves "a=1\nk=v".
                    if (!hit) out.insert(out.length() - (txt.endsWith("\n") ? 1 : 0), key + "=" + val + "\n");
                    if (out.length() > 0) out.setLength(out.length() - 1);
                    data = out.toString().getBytes(StandardCharsets.UTF_8);
                } else data = Files.readAllBytes(Path.of(src));
                repl[s] = data;
            }

            // Replaced payloads go after the old directory in directory order;
            // appended ones follow them.
            long[] newOfs = new long[specs.length];
            long cursor = 0;
            for (Entry e : entries) {
                String name = trimNul(e.path);
                for (int s = 0; s < specs.length; s++) {
                    if (append[s] || !names[s].equals(name)) continue;
                    // Offsets are relative to the file base and start where the old directory
                    // began. With dirOff 1000, fileBase 112 and replaced payloads of 50 and 30
                    // bytes in directory order, they get 888 and 938, and cursor ends at 80.
                    newOfs[s] = dirOff - fileBase + cursor;
                    cursor += repl[s].length;
                    break;
                }
            }
            // Appended payloads continue from the cursor after all replaced ones; a replace spec
            // whose name matched no entry still has offset 0 and fails here.
            for (int s = 0; s < specs.length; s++) {
                if (append[s]) {
                    newOfs[s] = dirOff - fileBase + cursor;
                    cursor += repl[s].length;
                } else if (newOfs[s] == 0) {
                    throw new IOException("no entry for " + names[s]);
                }
            }

            ByteArrayOutputStream dirBuf = new ByteArrayOutputStream(1 << 20);
            DataOutputStream dout = new DataOutputStream(dirBuf);
            int added = 0;
            for (int s = 0; s < specs.length; s++) if (append[s]) added++;
            // The new directory keeps every old record and adds one record per append spec.
            writeU32(dout, oldCount + added);

            BitSet replaced = new BitSet();
            for (Entry e : entries) {
                String name = trimNul(e.path);
                int hit = -1;
                for (int s = 0; s < specs.length; s++)
                    if (!append[s] && names[s].equals(name)) { hit = s; break; }
                if (hit >= 0) {
                    // A replaced record gets its new offset and size, a freshly computed MD5 and
                    // flags reset to 0.
                    writeEntry(dout, e.path, newOfs[hit], repl[hit].length,
                        md5(repl[hit]), 0);
                    replaced.set(hit);
                } else writeEntry(dout, e.path, e.ofs, e.size, e.md5, e.flags);
            }
            for (int s = 0; s < specs.length; s++) {
                if (!append[s]) continue;
                // Path bytes plus a NUL terminator and padding
                byte[] p = names[s].getBytes(StandardCharsets.UTF_8);
                // The buffer holds the path bytes and then zeros: a 10-byte path gets 10 + 1 + (4
                // - 2) % 4 = 13 bytes.
                byte[] path = new byte[p.length + 1 + (4 - (p.length % 4)) % 4];
                System.arraycopy(p, 0, path, 0, p.length);
                writeEntry(dout, path, newOfs[s], repl[s].length, md5(repl[s]), 0);
                replaced.set(s);
            }
            // The new directory follows all new payloads, so its offset is the old directory
            // offset plus their total size, 1080 in the example above.
            headerPut64(dir.header, 32, dirOff + cursor);

            // Payloads are queued in the same order used to assign newOfs, replaced ones in
            // directory order and then appended ones; any other order would make the offsets point
            // at the wrong bytes.
            List<byte[]> payload = new ArrayList<>();
            for (Entry e : entries) {
                String name = trimNul(e.path);
                for (int s = 0; s < specs.length; s++)
                    if (!append[s] && names[s].equals(name)) { payload.add(repl[s]); break; }
            }
            for (int s = 0; s < specs.length; s++) if (append[s]) payload.add(repl[s]);

            // Header, the old file data, the new payloads, then the new directory.
            try (OutputStream out = new BufferedOutputStream(
                    new FileOutputStream(outPck), 1 << 20)) {
                // The header already carries the updated directory offset.
                out.write(dir.header);
                byte[] buf = new byte[1 << 20];
                // Copies in 1 MiB chunks from the end of the header, so any padding before the file
                // base stays and the kept offsets still point at their data.
                long pos = dir.header.length;
                // The copy stops at the old directory offset, so the old directory is left out and
                // the new payloads start exactly where their offsets expect them.
                long left = dirOff - pos;
                while (left > 0) {
                    int n = (int) Math.min(buf.length, left);
                    in.seek(pos);
                    in.readFully(buf, 0, n);
                    out.write(buf, 0, n);
                    pos += n;
                    left -= n;
                }
                for (byte[] d : payload) out.write(d);
                dout.flush();
                out.write(dirBuf.toByteArray());
            }
            // Counts each applied spec once, whether it replaced an entry or appended one.
            return replaced.cardinality();
        }
    }

    /**
     * Returns null when no entry ends in the suffix or when its stored MD5 equals the MD5 of disk,
     * otherwise the entry's full path; more than one match throws.
     */
    public static String pathIfStale(File packFile, String suffix, byte[] disk)
        throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(packFile, "r")) {
            Pck dir = directory(f);
            Entry e = null;
            for (Entry x : dir.entries) {
                if (!trimNul(x.path).endsWith(suffix)) continue;
                if (e != null) throw new IOException("suffix " + suffix + " is ambiguous");
                e = x;
            }
            if (e == null) return null; // not packed
            try {
                return Arrays.equals(e.md5, md5(disk)) ? null : trimNul(e.path);
            } catch (NoSuchAlgorithmException ex) { throw new IOException(ex); }
        }
    }

    /**
     * Replace pack entries in place: each spec is "srcFile=inPckPath".
     * The new payloads and the new directory are appended to the end of the
     * file and synced; only then is the directory offset in the header
     * updated and synced.
     */
    public static int replaceInPlace(File pck, String[] specs) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(pck, "rw")) {
            Pck dir = directory(f);

            String[] names = new String[specs.length];
            String[] srcs = new String[specs.length];
            byte[][] data = new byte[specs.length][];
            for (int i = 0; i < specs.length; i++) {
                int eq = specs[i].indexOf('=');
                if (eq < 0) throw new IOException("bad spec: " + specs[i]);
                names[i] = specs[i].substring(eq + 1);
                srcs[i] = specs[i].substring(0, eq);
                // Every source file is read fully before anything is written to the pack.
                data[i] = Files.readAllBytes(Path.of(srcs[i]));
            }

            // Existing entries keep their relative order; the new payloads
            // are appended at the end of the file and the new directory
            // after those.
            long[] newOfs = new long[specs.length];
            // New payloads start at the current end of the file: with a 2000-byte file and
            // fileBase 112, the first replaced entry in directory order gets offset 1888.
            long cursor = f.length();
            for (Entry e : dir.entries) {
                String name = trimNul(e.path);
                for (int s = 0; s < names.length; s++) {
                    // A spec whose offset is already set is skipped, so each spec takes at most
                    // one slot.
                    if (newOfs[s] != 0 || !names[s].equals(name)) continue;
                    newOfs[s] = cursor - dir.fileBase;
                    cursor += data[s].length;
                    break;
                }
            }
            for (int s = 0; s < specs.length; s++)
                if (newOfs[s] == 0)
                    throw new IOException("pack has no entry " + names[s]);

            ByteArrayOutputStream dirBuf = new ByteArrayOutputStream(1 << 20);
            DataOutputStream dout = new DataOutputStream(dirBuf);
            // The entry count is unchanged because this method only replaces entries.
            writeU32(dout, dir.count);
            // Payloads are written in directory order, the same order the offsets above were
            // assigned in, so each record's offset matches where its bytes land.
            f.seek(f.length());
            int replaced = 0;
            for (Entry e : dir.entries) {
                String name = trimNul(e.path);
                int hit = -1;
                for (int s = 0; s < names.length; s++)
                    if (names[s].equals(name)) { hit = s; break; }
                if (hit < 0) {
                    writeEntry(dout, e.path, e.ofs, e.size, e.md5, e.flags);
                    continue;
                }
                f.write(data[hit]);
                writeEntry(dout, e.path, newOfs[hit], data[hit].length,
                    md5(data[hit]), 0);
                replaced++;
            }
        dout.flush();
        f.write(dirBuf.toByteArray());
        // Payloads and directory are the only bytes written since open and
        // nothing references them yet: order them before the pointer to them.
        f.getFD().sync();
        // Cursor now marks the end of the new payloads, which is where the new directory was
        // written.
        headerPut64(dir.header, 32, cursor);
        f.seek(32);
        // Only the 8 bytes at offset 32 change. Until this write, the old header still points at
        // the old, intact directory.
        f.write(dir.header, 32, 8);
        f.getFD().sync();
        return replaced;
        }
    }

    /**
     * Writes one directory record in the layout directory() reads: 32-bit path length, path bytes,
     * 64-bit offset and size, 16-byte MD5, then 32-bit flags.
     */
    static void writeEntry(DataOutputStream d, byte[] path, long ofs, long size,
        byte[] md5, long flags) throws IOException {
        writeU32(d, path.length);
        d.write(path);
        writeU64(d, ofs);
        writeU64(d, size);
        d.write(md5);
        writeU32(d, flags);
    }

    /**
     * Writes the 8 bytes least significant first, as the pack stores them;
     * DataOutputStream.writeLong would write them most significant first.
     */
    static void writeU64(DataOutputStream d, long v) throws IOException {
        for (int i = 0; i < 8; i++) d.write((int) ((v >> (8 * i)) & 0xFF));
    }

    /**
     * Drops only trailing zero bytes: "ab\0\0" becomes "ab", and an all-zero array becomes the
     * empty string.
     */
    static String trimNul(byte[] b) {
        int n = b.length;
        while (n > 0 && b[n - 1] == 0) n--;
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    /**
     * Writes the low 32 bits of v in little-endian order; higher bits are dropped.
     */
    static void writeU32(DataOutputStream d, long v) throws IOException {
        d.write((int) (v & 255)); d.write((int) ((v >> 8) & 255));
        d.write((int) ((v >> 16) & 255)); d.write((int) ((v >> 24) & 255));
    }

    /**
     * Assembles four bytes least significant first into an int.
     */
    static int readU32(RandomAccessFile f) throws IOException {
        return f.read() | (f.read() << 8) | (f.read() << 16) | (f.read() << 24);
    }

    static long readU64(RandomAccessFile f) throws IOException {
        long v = 0;
        for (int i = 0; i < 8; i++) v |= (long) f.read() << (8 * i);
        return v;
    }

    static int le32(byte[] a, int i) {
        return (a[i] & 0xFF) | ((a[i + 1] & 0xFF) << 8) | ((a[i + 2] & 0xFF) << 16) | ((a[i + 3] & 0xFF) << 24);
    }

    static long le64(byte[] a, int i) {
        long v = 0;
        for (int b = 0; b < 8; b++) v |= (long) (a[i + b] & 0xFF) << (8 * b);
        return v;
    }

    static void headerPut64(byte[] a, int i, long v) {
        for (int b = 0; b < 8; b++) a[i + b] = (byte) ((v >> (8 * b)) & 0xFF);
    }

    /**
     * A new MD5 digest instance is created on each call, so nothing is shared between calls.
     */
    static byte[] md5(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(data);
    }
}
