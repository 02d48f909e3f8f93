package com.jalvifen.hbcomposer;

import java.io.ByteArrayOutputStream;

/**
 * Lossless JPEG encoder (ITU-T T.81, SOF3) for the tests: 16-bit samples, one fixed Huffman table,
 * no point transform and no restart intervals. Its output is a 3FR raw strip of compression 7.
 */
final class LosslessJpegEncoder
{
    /** Number of codes of each length 1 to 16 for the categories 0 to 16, in that order. */
    private static final int[] BITS = {0, 1, 3, 3, 3, 3, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0};

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int acc, count;

    private LosslessJpegEncoder() {
    }

    /**
     * Encodes a width x height frame as the given number of interleaved components, each of
     * width / components samples a row (sample x of component c is pixel x * components + c).
     */
    static byte[] encode(int[] samples, int width, int height, int components, int predictor) {
        LosslessJpegEncoder e = new LosslessJpegEncoder();
        e.bytes(0xFF, 0xD8, 0xFF, 0xC3, 0, 8 + 3 * components, 16, height >> 8, height & 0xFF,
                width / components >> 8, width / components & 0xFF, components);
        for (int c = 1; c <= components; c++) e.bytes(c, 0x11, 0);
        e.bytes(0xFF, 0xC4, 0, 36, 0);
        e.bytes(BITS);
        for (int v = 0; v <= 16; v++) e.bytes(v);
        e.bytes(0xFF, 0xDA, 0, 6 + 2 * components, components);
        for (int c = 1; c <= components; c++) e.bytes(c, 0);
        e.bytes(predictor, 0, 0);
        // Canonical codes, T.81 Annex C: each length's codes follow the last one, doubled.
        int[] code = new int[17], length = new int[17];
        for (int l = 1, k = 0, next = 0; l <= 16; l++, next <<= 1)
            for (int i = 0; i < BITS[l - 1]; i++, k++, next++) {
                code[k] = next;
                length[k] = l;
            }
        for (int i = 0; i < samples.length; i++) {
            int x = i % width, y = i / width, k = components, px;
            if (y == 0) px = x < k ? 1 << 15 : samples[i - k];
            else if (x < k) px = samples[i - width];
            else {
                int ra = samples[i - k], rb = samples[i - width], rc = samples[i - width - k];
                px = switch (predictor) {
                    case 1 -> ra;
                    case 2 -> rb;
                    case 3 -> rc;
                    case 4 -> ra + rb - rc;
                    case 5 -> ra + ((rb - rc) >> 1);
                    case 6 -> rb + ((ra - rc) >> 1);
                    default -> (ra + rb) >> 1;
                };
            }
            int diff = (short) (samples[i] - px);
            int ssss = diff == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(Math.abs(diff));
            e.bits(code[ssss], length[ssss]);
            if (ssss < 16) e.bits(diff < 0 ? diff + (1 << ssss) - 1 : diff, ssss);
        }
        while (e.count != 0) e.bits(1, 1);
        e.bytes(0xFF, 0xD9);
        return e.out.toByteArray();
    }

    private void bytes(int... values) {
        for (int v : values) out.write(v);
    }

    /** Writes the low n bits of value, first bit first, stuffing a zero byte after each 0xFF. */
    private void bits(int value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            acc = acc << 1 | (value >> i & 1);
            if (++count == 8) {
                bytes(acc);
                if (acc == 0xFF) bytes(0);
                acc = count = 0;
            }
        }
    }
}
