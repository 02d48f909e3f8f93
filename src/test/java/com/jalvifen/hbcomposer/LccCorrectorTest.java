package com.jalvifen.hbcomposer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LccCorrectorTest
{
    @TempDir
    Path dir;

    @Test
    void correctionWithBlurAndNoiseReductionEvensOutTheFalloff() throws Exception {
        // A flat field times a radial falloff to 60% at the crop corners, and an LCC of that
        // falloff with a colour cast (red 40000, green 30000, blue 20000 at the centre). Both are
        // black outside the crop x 4..43, y 4..31, which the blur must not take in.
        int w = 48, h = 36;
        int[] image = new int[w * h], lcc = new int[w * h], cast = {40000, 30000, 30000, 20000};
        for (int y = 4; y < 32; y++) {
            for (int x = 4; x < 44; x++) {
                double falloff = 1 - 0.4 * ((x - 24) * (x - 24) + (y - 18) * (y - 18)) / 596;
                image[y * w + x] = (int) (20000 * falloff);
                lcc[y * w + x] = (int) (cast[(y & 1) << 1 | (x & 1)] * falloff);
            }
        }
        File lccFile = TestRaw.write(dir.resolve("lcc.3FR").toFile(), w, h, 0, 65535, 4, 4, 40, 28, 1, TestRaw.pack(lcc));
        File file = TestRaw.write(dir.resolve("image.3FR").toFile(), w, h, 0, 65535, 4, 4, 40, 28, 1, TestRaw.pack(image));
        try (ImageFile imageFile = new ImageFile(file, "rw")) {
            imageFile.setProcessor(new LccCorrector(lccFile.getPath(), 0, 65535, RefPointMode.AVERAGE, 10,
                    100, 100, 100, 2, 2, 50, 50, 0, 100, false, false, 3));
            imageFile.applyProcessorIfWritable();
        }
        int[] out = TestRaw.samples(file);
        int center = out[18 * w + 24];
        // The blur clamps at the crop edge, so within its reach (3 passes of 2 pixels) its LCC
        // runs up to 5% per axis above the falloff; farther in it stays within 1%.
        for (int y = 4; y < 32; y++) {
            for (int x = 4; x < 44; x++) {
                boolean inner = x >= 10 && x < 38 && y >= 10 && y < 26;
                assertEquals(center, out[y * w + x], center * (inner ? 0.01 : 0.11), "x " + x + ", y " + y);
            }
        }
    }
}
