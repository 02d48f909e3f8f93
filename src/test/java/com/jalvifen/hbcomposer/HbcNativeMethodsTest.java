package com.jalvifen.hbcomposer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

class HbcNativeMethodsTest
{
    @Test
    void boxBlurAveragesEachBayerSiteWithinTheCrop() {
        // One row, crop x 1..6, radius 2: the mean of 3 same-site samples, clamped to the crop.
        // Even x: 10 30 50 70 -> (30+30+30)/3, (30+30+50)/3, (30+50+70)/3, (50+70+70)/3.
        short[] row = {10, 20, 30, 40, 50, 60, 70, 80}, out = new short[8];
        HbcNativeMethods.nativeBoxBlur(row, out, 8, 1, 2, 0, 1, 0, 6, 1, 1, 1);
        assertArrayEquals(new short[] {30, 26, 36, 40, 50, 53, 63, 60}, out);
        // Two columns, radius 2, two column passes. Column 0, even rows 0 30 60 -> 10 30 50 ->
        // 16 30 43; odd rows 6 12 -> 8 10 -> 8 9. Column 1 stays flat.
        short[] columns = {0, 100, 6, 100, 30, 100, 12, 100, 60, 100};
        out = new short[10];
        HbcNativeMethods.nativeBoxBlur(columns, out, 2, 5, 0, 2, 0, 0, 2, 5, 1, 2);
        assertArrayEquals(new short[] {16, 100, 8, 100, 30, 100, 9, 100, 43, 100}, out);
    }

    @Test
    void bilateralDenoiseSmoothsMoreWhereTheGuideIsDarkerAndKeepsEdges() {
        // Strength 1: neighbours 2 pixels away, spatial weight exp(-1.125) = 0.3247. Crop x 0..4.
        // x=0: guide at its site's max, sigma 10: 130 weighs exp(-900/200) -> 100.1 -> 100.
        // x=2: guide at its site's min, sigma 310: 100 weighs 0.9953, the edge 4000 nothing ->
        // (130 + 0.3231 * 100) / 1.3231 = 122.7 -> 123. x=4 keeps its edge.
        // x=1, x=3: sigma 310, each mixes only with the other: 9.94 -> 10 and 16.06 -> 16.
        // x=5 is out of the crop: unchanged, and no neighbour of x=3.
        short[] input = {100, 7, 130, 19, 4000, 500};
        short[] guide = {2000, 0, 1000, 0, 1500, 0};
        short[] out = HbcNativeMethods.bilateralDenoise(input, guide, 6, 1, 0, 0, 5, 1,
                new double[] {1000, 0, 0, 0}, new double[] {2000, 100, 0, 0}, 1);
        assertArrayEquals(new short[] {100, 10, 123, 16, 4000, 500}, out);
    }

    @Test
    void alignmentFindsTheShiftOfTheFrameAgainstTheReference() {
        // 8x8 blocks: 4x4 core, margin 2. The frame holds the reference moved by (1, -2):
        // frame(x + 1, y - 2) = reference(x, y).
        Random random = new Random(5);
        short[] scene = new short[12 * 12], reference = new short[64], frame = new short[64];
        for (int i = 0; i < scene.length; i++) scene[i] = (short) random.nextInt(65536);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                reference[y * 8 + x] = scene[(y + 2) * 12 + x + 2];
                frame[y * 8 + x] = scene[(y + 4) * 12 + x + 1];
            }
        }
        assertArrayEquals(new int[] {1, -2}, HbcNativeMethods.computeAlignment(reference, frame, 4, 4, 2, 1));
        // Flat blocks match at every shift; no shift wins the tie.
        assertArrayEquals(new int[] {0, 0}, HbcNativeMethods.computeAlignment(new short[64], new short[64], 4, 4, 2, 1));
    }
}
