/*
 * Tests what ImageFile reads from files written by TestRaw: size, bits per sample, strip byte
 * count, crop, black and white levels and samples. Also tests a crop stored as TIFF LONG and
 * RATIONAL pairs at offsets, and that close shuts the file's channel.
 */
package com.jalvifen.hbcomposer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageFileTest
{
    @TempDir
    Path dir;

    @Test
    void readsSizeCropLevelsAndSamples() throws Exception {
        // 65535 at the end checks that the top of the 16-bit range survives the round trip.
        int[] samples = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 65535};
        // 4 x 3 frame, black 512, white 60000, crop origin (2, 0) and size 2 x 3, compression 1.
        File file = TestRaw.write(dir.resolve("a.3FR").toFile(), 4, 3, 512, 60000, 2, 0, 2, 3, 1, TestRaw.pack(samples));
        try (ImageFile image = new ImageFile(file, "r")) {
            assertEquals(4, image.getWidth());
            assertEquals(3, image.getHeight());
            assertEquals(16, image.getBitsPerSample());
            // 12 samples of 2 bytes each give 24 bytes.
            assertEquals(24, image.getStripByteCount());
            assertEquals(2, image.getCropX());
            assertEquals(3, image.getCropHeight());
            assertEquals(512, image.blackLevel);
            assertEquals(60000, image.whiteLevel);
        }
        // The file is read again after the try block has closed it, so the samples round-trip
        // through a separate open.
        assertArrayEquals(samples, TestRaw.samples(file));
    }

    @Test
    void readsACropOfLongAndRationalPairsAtTheirOffsets() throws Exception {
        File file = TestRaw.write(dir.resolve("b.3FR").toFile(), 4, 3, new int[12]);
        // The crop origin and size entries (at 178 and 190 in TestRaw's raw SubIFD) become a LONG
        // pair (2, 1) and a RATIONAL pair (4/2, 6/3), 8 and 16 bytes stored after the strip.
        byte[] bytes = Files.readAllBytes(file.toPath());
        int end = bytes.length;
        // The 24 extra bytes hold the LONG pair (8 bytes) and two RATIONALs (16 bytes).
        ByteBuffer out = ByteBuffer.allocate(end + 24).order(ByteOrder.LITTLE_ENDIAN).put(bytes);
        // A TIFF entry holds the type at +2 and the value or offset at +8; type 4 (LONG) is too
        // large for the 4-byte field, so the values move to the old end of the file.
        out.putShort(178 + 2, (short) 4).putInt(178 + 8, end).putInt(end, 2).putInt(end + 4, 1);
        out.putShort(190 + 2, (short) 5).putInt(190 + 8, end + 8);
        // 4/2 and 6/3 both give 2, so the expected crop size is 2 x 2.
        out.putInt(end + 8, 4).putInt(end + 12, 2).putInt(end + 16, 6).putInt(end + 20, 3);
        Files.write(file.toPath(), out.array());
        try (ImageFile image = new ImageFile(file, "r")) {
            assertEquals(2, image.getCropX());
            assertEquals(1, image.getCropY());
            assertEquals(2, image.getCropWidth());
            assertEquals(2, image.getCropHeight());
        }
    }

    @Test
    void closeReleasesTheFile() throws Exception {
        ImageFile image = new ImageFile(TestRaw.write(dir.resolve("c.3FR").toFile(), 4, 3, new int[12]), "r");
        image.close();
        // The channel object stays reachable after close; only its open state changes.
        assertFalse(image.getChannel().isOpen());
    }
}
