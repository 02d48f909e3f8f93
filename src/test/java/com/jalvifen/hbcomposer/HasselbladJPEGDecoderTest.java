/*
 * Checks the decoding of compression-7 strips against uncompressed twins, for one and two
 * interleaved components and all seven predictors. Also checks that strips which are not lossless
 * JPEG of the frame size are rejected, and that a strip in a direct buffer decodes the same as one
 * backed by an array.
 */
package com.jalvifen.hbcomposer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HasselbladJPEGDecoderTest
{
    @TempDir
    Path dir;

    @Test
    void compressedFrameReadsAsItsUncompressedTwinForEachPredictorAndLayout() throws Exception {
        Random random = new Random(3);
        int[] samples = new int[8 * 5];
        // Values of every magnitude give differences of every category; the first sample, 0
        // against the start value 32768, gives category 16.
        for (int i = 1; i < samples.length; i++) samples[i] = random.nextInt(1 << random.nextInt(17));
        // The twin is written uncompressed and read back through the same path, so both sides of
        // the comparison go through ImageFile.
        int[] twin = TestRaw.samples(TestRaw.write(dir.resolve("twin.3FR").toFile(), 8, 5, samples));
        // 2 layouts times 7 predictors make 14 compressed files, each checked against the same
        // twin.
        for (int components = 1; components <= 2; components++) {
            for (int predictor = 1; predictor <= 7; predictor++) {
                byte[] strip = LosslessJpegEncoder.encode(samples, 8, 5, components, predictor);
                File file = dir.resolve(components + "-" + predictor + ".3FR").toFile();
                TestRaw.write(file, 8, 5, 0, 65535, 0, 0, 8, 5, 7, strip);
                assertArrayEquals(twin, TestRaw.samples(file), components + " components, predictor " + predictor);
            }
        }
    }

    @Test
    void rejectsStripsThatAreNotALosslessJpegOfTheFrameSize() throws Exception {
        // Packed raw samples labelled compression 7 contain no JPEG markers at all.
        File plain = TestRaw.write(dir.resolve("plain.3FR").toFile(), 2, 2, 0, 65535, 0, 0, 2, 2, 7, TestRaw.pack(new int[4]));
        // A valid 2 x 2 JPEG inside a 4 x 2 frame tests the size check.
        File small = TestRaw.write(dir.resolve("small.3FR").toFile(), 4, 2, 0, 65535, 0, 0, 4, 2, 7,
                LosslessJpegEncoder.encode(new int[4], 2, 2, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> TestRaw.samples(plain));
        assertThrows(IllegalArgumentException.class, () -> TestRaw.samples(small));
    }

    @Test
    void decodesAnArrayBackedStripAsADirectOne() {
        byte[] strip = LosslessJpegEncoder.encode(new int[] {1, 2, 3, 4, 5, 6, 7, 8}, 4, 2, 1, 1);
        HasselbladJPEGDecoder decoder = new HasselbladJPEGDecoder();
        // The buffers differ in kind and in position: put leaves the direct one's position at its
        // end, while wrap leaves the other's at 0. The samples from both must be equal.
        assertArrayEquals(decoder.decodeRAWImage(ByteBuffer.allocateDirect(strip.length).put(strip), 16),
                decoder.decodeRAWImage(ByteBuffer.wrap(strip), 16));
    }
}
