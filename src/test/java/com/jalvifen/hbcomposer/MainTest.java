/*
 * Runs Main's command line in this JVM: "average" and "median" on folders of 3fr frames, compared
 * with means and medians computed in the test. Also checks that the raw SubIFD is found behind a
 * reduced one, for both uncompressed and compressed strips. Wrong arguments are run in a child
 * JVM, which must exit with status 1 and print a matching message.
 */
package com.jalvifen.hbcomposer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest
{
    @TempDir
    Path dir;

    @Test
    void averageAndMedianOfEveryPixel() throws Exception {
        // 256 x 256 gives 65536 pixels per frame.
        int n = 256 * 256;
        int[][] frames = new int[3][n];
        Random random = new Random(5);
        for (int f = 0; f < 3; f++) {
            for (int i = 0; i < n; i++) frames[f][i] = random.nextInt(65536);
            TestRaw.write(dir.resolve("f" + f + ".3FR").toFile(), 256, 256, frames[f]);
        }
        int[] mean = new int[n], median = new int[n];
        for (int i = 0; i < n; i++) {
            int[] v = {frames[0][i], frames[1][i], frames[2][i]};
            // Truncating division, as the output is compared exactly.
            mean[i] = (v[0] + v[1] + v[2]) / 3;
            Arrays.sort(v);
            // After sorting three values, the middle one is the median.
            median[i] = v[1];
        }
        // Each run overwrites FA.3FR and FM.3FR in the same folder, so matching results on later
        // runs also show that earlier outputs are not taken in as frames.
        for (int run = 0; run < 5; run++) { // the pixels are stacked on many threads
            Main.main(new String[] {"average", "3fr", dir.toString()});
            assertArrayEquals(mean, TestRaw.samples(dir.resolve("FA.3FR").toFile()));
            Main.main(new String[] {"median", "3fr", dir.toString()});
            assertArrayEquals(median, TestRaw.samples(dir.resolve("FM.3FR").toFile()));
        }
    }

    @Test
    void averageReadsTheRawSubIfdListedAfterAReducedOne() throws Exception {
        int w = 16, h = 8, n = w * h;
        int[][] frames = new int[3][n];
        Random random = new Random(7);
        for (int f = 0; f < 3; f++) {
            for (int i = 0; i < n; i++) frames[f][i] = random.nextInt(65536);
        }
        int[] mean = new int[n];
        for (int i = 0; i < n; i++) mean[i] = (frames[0][i] + frames[1][i] + frames[2][i]) / 3;
        for (int compression : new int[] {1, 7}) { // the decoded strip must not overwrite what follows it
            // A folder per compression keeps each run's frames and FA.3FR apart.
            Path folder = Files.createDirectory(dir.resolve("compression" + compression));
            for (int f = 0; f < 3; f++) {
                // The compressed strips use two interleaved components and predictor 1.
                byte[] strip = compression == 1 ? TestRaw.pack(frames[f]) : LosslessJpegEncoder.encode(frames[f], w, h, 2, 1);
                // Each file must still give its raw frame's samples once withPreview has changed
                // it.
                TestRaw.withPreview(TestRaw.write(folder.resolve("f" + f + ".3FR").toFile(), w, h, 0, 65535, 0, 0, w, h, compression, strip));
            }
            Main.main(new String[] {"average", "3fr", folder.toString()});
            assertArrayEquals(mean, TestRaw.samples(folder.resolve("FA.3FR").toFile()), "compression " + compression);
        }
    }

    @Test
    void wrongArgumentsPrintTheirMessageAndExit1() throws Exception {
        assertExit1("Invalid file extension: jpg", "average", "jpg", dir.toString());
        assertExit1("Invalid operation: sum", "sum", "3fr", dir.toString());
        // A missing folder argument gives the usage line.
        assertExit1("Usage: ", "average", "3fr");
    }

    private static void assertExit1(String message, String... args) throws Exception {
        // The child JVM is the same java binary as the test's JVM, and it gets the test's class
        // path.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName());
        builder.command().addAll(Arrays.asList(args));
        // Merging stderr into stdout finds the message on whichever stream it is printed to.
        Process process = builder.redirectErrorStream(true).start();
        // Reading all the output before waitFor keeps a full pipe from blocking the child.
        String output = new String(process.getInputStream().readAllBytes());
        // The captured output is the failure message, so a wrong status shows what was printed.
        assertEquals(1, process.waitFor(), output);
        assertTrue(output.contains(message), output);
    }
}
