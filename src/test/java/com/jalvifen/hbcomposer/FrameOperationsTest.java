/*
 * Tests the frame average and frame median operations through a TestWindow. Each test writes
 * random 16 x 12 frames into a temporary folder, picks an operation's radio button, runs it on the
 * folder, and compares the FA.3FR or FM.3FR output with values it computes itself. A fresh window
 * is opened before each test and closed after it, so shaping and invert settings only carry across
 * runs within one test. Compressed frames from LosslessJpegEncoder must give the same output as
 * uncompressed ones, and their decoded copies must not stay open.
 */
package com.jalvifen.hbcomposer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameOperationsTest
{
    /**
     * Every frame and every expected array uses this one size, so index i is the same pixel in
     * each.
     */
    static final int W = 16, H = 12;

    @TempDir
    Path dir;

    private TestWindow window;

    @BeforeEach
    void open() throws Exception {
        window = TestWindow.open();
    }

    @AfterEach
    void close() throws Exception {
        window.close();
    }

    /** Writes frames F0.3FR, F1.3FR ... of random samples and returns their samples. */
    int[][] frames(int count) throws Exception {
        // Seeding with the count makes each test's frames the same on every run, while tests with
        // different counts get different data.
        Random random = new Random(count);
        int[][] frames = new int[count][W * H];
        for (int f = 0; f < count; f++) {
            // nextInt(65536) spans the whole 16-bit range, 0 to 65535.
            for (int i = 0; i < W * H; i++) frames[f][i] = random.nextInt(65536);
            TestRaw.write(dir.resolve("F" + f + ".3FR").toFile(), W, H, frames[f]);
        }
        return frames;
    }

    /**
     * The slider and peak fields are typed before execute, so the run picks them up.
     */
    private void shaping(int factor, int peak) throws Exception {
        window.type("shapingField", String.valueOf(factor));
        window.type("shapingPeakField", String.valueOf(peak));
    }

    private int[] output(String name) throws Exception {
        return TestRaw.samples(dir.resolve(name).toFile());
    }

    /** The temporary "decoded..." copies of compressed frames this process holds open. */
    private static long decodedCopiesOpen() throws IOException {
        // On Linux each entry of /proc/self/fd is a symbolic link to a file this process has open.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).getFileName().toString().startsWith("decoded");
                } catch (IOException e) {
                    // A descriptor closed between listing and reading makes readSymbolicLink fail,
                    // and it is not counted.
                    return false;
                }
            }).count();
        }
    }

    @Test
    void frameAverageWritesTheMeanSkippingEarlierOutputsAndCopyingSidecars() throws Exception {
        int[][] f = frames(3);
        // An all-zero FA.3FR from an earlier run must be overwritten and left out of the mean; if
        // it were read as a fourth frame, the expected values would not match.
        TestRaw.write(dir.resolve("FA.3FR").toFile(), W, H, new int[W * H]);
        // The sidecar of the first frame is expected to be copied under the output's name, FA.xmp.
        Files.writeString(dir.resolve("F0.xmp"), "sidecar");
        // The null is the second file argument, which the frame operations don't use.
        assertEquals("Processing completed!", window.execute("frameAverageRadio", dir.toFile(), null));
        int[] expected = new int[W * H];
        // Integer division truncates the mean, e.g. (1 + 2 + 2) / 3 = 1.
        for (int i = 0; i < expected.length; i++) expected[i] = (f[0][i] + f[1][i] + f[2][i]) / 3;
        assertArrayEquals(expected, output("FA.3FR"));
        // The input frames must come out of the run unchanged.
        assertArrayEquals(f[0], output("F0.3FR"));
        assertEquals("sidecar", Files.readString(dir.resolve("FA.xmp")));
        assertEquals(3, window.<JProgressBar>get("fileProgressBar").getValue());
        assertEquals("3 files", window.<JLabel>get("filesCountLabel").getText());
    }

    @Test
    void frameAverageOfCompressedFramesEqualsThatOfTheirUncompressedTwins() throws Exception {
        int[][] f = frames(3);
        Path compressed = Files.createDirectory(dir.resolve("compressed"));
        for (int k = 0; k < 3; k++) {
            // Two components and a different predictor per frame (1, 2, 3) cover more than one
            // decoding path.
            byte[] strip = LosslessJpegEncoder.encode(f[k], W, H, 2, 1 + k);
            TestRaw.write(compressed.resolve("F" + k + ".3FR").toFile(), W, H, 0, 65535, 0, 0, W, H, 7, strip);
        }
        assertEquals("Processing completed!", window.execute("frameAverageRadio", dir.toFile(), null));
        // The baseline is taken after an uncompressed run, so only descriptors left by the
        // compressed run can raise the count.
        long open = decodedCopiesOpen();
        assertEquals("Processing completed!", window.execute("frameAverageRadio", compressed.toFile(), null));
        // The frames are closed after the run, and with them their decoded copies.
        assertTrue(decodedCopiesOpen() <= open);
        // The average of the compressed folder must equal, sample for sample, the one written from
        // the uncompressed frames in the parent folder.
        assertArrayEquals(output("FA.3FR"), TestRaw.samples(compressed.resolve("FA.3FR").toFile()));
    }

    @Test
    void frameAverageOfCompressedFramesKeepsTheDataAfterTheStrip() throws Exception {
        int[][] f = frames(3);
        for (int k = 0; k < 3; k++) {
            // The black level 512 moves behind the compressed strip (its entry's offset is at 162).
            File file = dir.resolve("F" + k + ".3FR").toFile();
            TestRaw.write(file, W, H, 0, 65535, 0, 0, W, H, 7, LosslessJpegEncoder.encode(f[k], W, H, 2, 1 + k));
            byte[] bytes = Files.readAllBytes(file.toPath());
            // The 8 extra bytes hold the two 4-byte values written at the old end of the file,
            // behind the strip.
            ByteBuffer out = ByteBuffer.allocate(bytes.length + 8).order(ByteOrder.LITTLE_ENDIAN).put(bytes);
            out.putInt(162, bytes.length).putInt(bytes.length, 512).putInt(bytes.length + 4, 1);
            Files.write(file.toPath(), out.array());
        }
        assertEquals("Processing completed!", window.execute("frameAverageRadio", dir.toFile(), null));
        int[] expected = new int[W * H];
        for (int i = 0; i < expected.length; i++) expected[i] = (f[0][i] + f[1][i] + f[2][i]) / 3;
        assertArrayEquals(expected, output("FA.3FR"));
        try (ImageFile image = new ImageFile(dir.resolve("FA.3FR").toFile(), "r")) {
            // The output keeps the black level read from behind the strip, so decoding the strip
            // must not have overwritten it.
            assertEquals(512, image.blackLevel);
        }
    }

    @Test
    void frameAverageWeightsFramesByTheShapingCurve() throws Exception {
        int[][] f = frames(5);
        // Slider 14 gives exponent 16 + 2 - 14 = 4 and the peak 40 % a weight of 0.4 at the ends;
        // invert turns the curve upside down.
        shaping(14, 40);
        for (boolean invert : new boolean[] {false, true}) {
            // The click happens only in the second pass, and the checkbox keeps its state, so the
            // first pass is plain and the second inverted.
            if (invert) window.click("invertCheckBox");
            assertEquals("Processing completed!", window.execute("frameAverageRadio", dir.toFile(), null));
            int[] out = output("FA.3FR");
            for (int i = 0; i < W * H; i++) {
                double sum = 0, weights = 0;
                for (int k = 0; k < 5; k++) {
                    // k * 0.5 - 1 maps frames 0..4 to -1..1: k = 0 gives curve 0.6 and weight 0.4
                    // (inverted 1.0), k = 1 gives 0.15 and 0.85 (inverted 0.55), and k = 2 gives
                    // weight 1 (inverted 0.4).
                    double curve = 0.6 * Math.pow(k * 0.5 - 1, 2);
                    double weight = invert ? 0.4 + curve : 1 - curve;
                    sum += weight * f[k][i];
                    weights += weight;
                }
                // A tolerance of 1 allows the output to be the weighted mean rounded or truncated.
                assertEquals(sum / weights, out[i], 1.0, "pixel " + i);
            }
        }
    }

    @Test
    void frameMedianTakesTheMiddleOfAnEvenCountAndTheWeightedMedianWhenShaped() throws Exception {
        int[][] f = frames(4);
        assertEquals("Processing completed!", window.execute("frameMedianRadio", dir.toFile(), null));
        int[] out = output("FM.3FR");
        for (int i = 0; i < W * H; i++) {
            int[] v = {f[0][i], f[1][i], f[2][i], f[3][i]};
            java.util.Arrays.sort(v);
            // With an even count the median is the truncated mean of the two middle values, e.g.
            // 10, 20, 30, 41 gives (20 + 30) / 2 = 25.
            assertEquals((v[1] + v[2]) / 2, out[i], "pixel " + i);
        }
        // A sharp curve (exponent 2, peak 1 %) leaves the frames at the ends almost no weight.
        Files.delete(dir.resolve("F3.3FR"));
        shaping(16, 1);
        assertEquals("Processing completed!", window.execute("frameMedianRadio", dir.toFile(), null));
        // With weights of about 0.01, 1 and 0.01, the middle frame holds more than half the total
        // weight, so its sample is the weighted median at every pixel.
        assertArrayEquals(f[1], output("FM.3FR"));
        assertTrue(Files.exists(dir.resolve("FM.3FR")));
    }
}
