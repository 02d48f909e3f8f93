/*
 * Exposes two routines from the hbcnative library, which is loaded once when the class
 * initializes, plus a Java wrapper that allocates the denoise output.
 */
package com.jalvifen.hbcomposer;

public class HbcNativeMethods {

    static {
        System.loadLibrary("hbcnative");
    }

    public static native void nativeBoxBlur(
        short[] src,
        short[] dst,
        int width, int height,
        int blurRadiusX, int blurRadiusY,
        int cropOriginX, int cropOriginY,
        int cropSizeX, int cropSizeY,
        int bitsPerSample
    );

    public static native void nativeBilateralDenoise(
            int[] bayer,
            short[] lut,
            int width, int height,
            int denoiseStrength,
            int spatialRadius, int rangeSigma,
            int[] output
    );

    public static int[] bilateralDenoise(int[] input, short[] lut,
            int width, int height,
            int spatialRadius, int rangeSigma,
            int denoiseStrength) {
        // The output holds one int per pixel, for example 4000 × 3000 gives 12,000,000 entries,
        // and the native call fills it in place.
        int[] output = new int[width * height];
        // The argument order differs from the wrapper's: denoiseStrength comes before the two
        // radius and sigma values.
        nativeBilateralDenoise(input, lut, width, height, denoiseStrength,
                spatialRadius, rangeSigma, output);
        return output;
    }

}
