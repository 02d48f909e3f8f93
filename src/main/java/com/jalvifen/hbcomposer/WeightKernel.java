package com.jalvifen.hbcomposer;

/**
 * Weights of the frames of a stack, from the shaping factor, peak and invert settings.
 */
public interface WeightKernel
{
    /**
     * The weight of point i of maxIndex points.
     */
    double weightAt(int i, int maxIndex);

    /**
     * The power curve over pointCount points with the given exponent, peak weight and direction.
     */
    static WeightKernel create(int pointCount, int exponent, double weight, boolean inverted) {
        return new PowerCurve(pointCount, exponent, weight, inverted);
    }
}
