/*
 * Java entry points into the hbcnative library for image filtering and alignment. The static
 * initializer loads the library when the class is first initialized, and every native method needs
 * it loaded. Each wrapper allocates its output array, passes it to the matching native method to
 * fill, and returns it. Filter outputs hold width * height elements; alignment gets two ints.
 */
package com.jalvifen.hbcomposer;

public class HbcNativeMethods {

    static {
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialize.
        System.loadLibrary("hbcnative");
    }

    public static native void nativeBoxBlur(
            short[] input, short[] output, int width, int height, int radius, int taskIdx, int MAX_THREADS, int threadIdx, int workChunk, int offset, int workSize, int lastIndex);

    public static native void nativeBilateralDenoise(
            short[] input, short[] guide, int width, int height, int radius, int windowSize, int sigmaSpatial, int sigmaRange, int numThreads, double[] colorMapA, double[] colorMapB, short[] output
    );

    public static native void nativeAnisotropicDiffusion(
            int[] input, short[] guide, int width, int height, int iterations, int diffusionRate, int conductanceParam, int[] output
    );

    public static native void nativeComputeAlignment(
            short[] reference, short[] target, int width, int height, int tileSize, int searchRadius, int[] result
    );

    public static short[] bilateralDenoise(
            short[] input, short[] guide, int width, int height, int radius, int windowSize, int sigmaSpatial, int sigmaRange, double[] colorMapA, double[] colorMapB, int numThreads) {
        short[] output = new short[width * height];
        // numThreads moves ahead of the two color maps to match the native parameter order.
        nativeBilateralDenoise(input, guide, width, height, radius, windowSize, sigmaSpatial, sigmaRange, numThreads, colorMapA, colorMapB, output);
        return output;
    }

    public static int[] anisotropicDiffusion(
            int[] input, short[] guide, int width, int height, int diffusionRate, int conductanceParam, int iterations) {
        int[] output = new int[width * height];
        // The wrapper takes iterations last, but the native method expects it right after height,
        // so the arguments are reordered here.
        nativeAnisotropicDiffusion(input, guide, width, height, iterations, diffusionRate, conductanceParam, output);
        return output;
    }

    public static int[] computeAlignment(
            short[] reference, short[] target, int width, int height, int tileSize, int searchRadius) {
        // Two-element result filled in by the native code
        int[] result = new int[2];
        nativeComputeAlignment(reference, target, width, height, tileSize, searchRadius, result);
        return result;
    }

}
