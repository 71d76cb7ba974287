/*
 * Each check is a full round trip: writeHead writes the header through an open stream, writeLength
 * patches the duration by path once the stream is closed, and the getters and verifyFile read it
 * back from disk. The second test makes damaged copies of a good file and expects each of them to
 * be rejected.
 */
package com.zalsaza.live.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The 20-byte .aud header: written, patched with the length, read back. */
public class MediaFileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void headerRoundTrip() throws Exception {
        String path = new File(tmp.getRoot(), "clip.aud").getPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A negative uid checks that the sign survives the round trip; 100 payload bytes
            // follow the header.
            MediaFileUtil.writeHead(out, -1294967295, 23, 320);
            out.write(new byte[100]);
        }
        // Patched by path after the stream has closed, so the header is already on disk.
        MediaFileUtil.writeLength(path, 125400);

        assertEquals(-1294967295, MediaFileUtil.getUid(path));
        assertEquals(MediaFileUtil.VERIFY_VAL, MediaFileUtil.getVerify(path));
        assertEquals(MediaFileUtil.VERSION_VAL, MediaFileUtil.getVersion(path));
        assertEquals(23, MediaFileUtil.getCodec(path));
        assertEquals(320, MediaFileUtil.getframeSize(path));
        assertEquals(125400, MediaFileUtil.getDuration(path));
        // 125400 ms is 125 whole seconds, shown as 02:05 with two spaces on each side.
        assertEquals("  02:05  ", MediaFileUtil.getDispDuration(path));
        assertTrue(MediaFileUtil.verifyFile(path));
        // 120 bytes, the header plus 100 payload bytes, so writeLength overwrites in place and
        // appends nothing.
        assertEquals(120, new File(path).length());

        byte[] head = Files.readAllBytes(new File(path).toPath());
        // MakeFileHeader takes no length, yet it matches the first 16 bytes after the patch, so
        // the duration lies beyond them.
        assertArrayEquals(Arrays.copyOf(head, 16), MediaFileUtil.MakeFileHeader(-1294967295, 23, 320));
    }

    @Test
    public void fileWithoutFullHeaderIsRejected() throws Exception {
        File full = new File(tmp.getRoot(), "full.aud");
        try (FileOutputStream out = new FileOutputStream(full)) {
            MediaFileUtil.writeHead(out, 42, 1, 320);
        }
        byte[] head = Files.readAllBytes(full.toPath());
        File cut = new File(tmp.getRoot(), "cut.aud");
        // One byte short of HEAD_LENGTH.
        Files.write(cut.toPath(), Arrays.copyOf(head, MediaFileUtil.HEAD_LENGTH - 1));
        File other = new File(tmp.getRoot(), "other.aud");
        // Changing only the verify byte makes an otherwise complete header fail.
        head[MediaFileUtil.VERIFY_OFFSET] = 0x55;
        Files.write(other.toPath(), head);

        assertTrue(MediaFileUtil.verifyFile(full.getPath()));
        assertFalse(MediaFileUtil.verifyFile(cut.getPath()));
        assertFalse(MediaFileUtil.verifyFile(other.getPath()));
        // A file that fails verification gives an empty display duration.
        assertEquals("", MediaFileUtil.getDispDuration(other.getPath()));
        // A missing file is rejected instead of throwing.
        assertFalse(MediaFileUtil.verifyFile(new File(tmp.getRoot(), "none.aud").getPath()));
    }
}
