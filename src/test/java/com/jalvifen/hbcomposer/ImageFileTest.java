package com.jalvifen.hbcomposer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageFileTest
{
    @TempDir
    Path dir;

    @Test
    void readsSizeCropLevelsAndSamples() throws Exception {
        int[] samples = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 65535};
        File file = TestRaw.write(dir.resolve("a.3FR").toFile(), 4, 3, 512, 60000, 2, 0, 2, 3, 1, TestRaw.pack(samples));
        try (ImageFile image = new ImageFile(file, "r")) {
            assertEquals(4, image.getWidth());
            assertEquals(3, image.getHeight());
            assertEquals(16, image.getBitsPerSample());
            assertEquals(24, image.getStripByteCount());
            assertEquals(2, image.getCropX());
            assertEquals(3, image.getCropHeight());
            assertEquals(512, image.blackLevel);
            assertEquals(60000, image.whiteLevel);
        }
        assertArrayEquals(samples, TestRaw.samples(file));
    }
}
