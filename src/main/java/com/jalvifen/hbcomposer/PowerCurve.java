package com.jalvifen.hbcomposer;

// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Class
// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------

public final class PowerCurve implements WeightKernel
{
    private final double scale;
    private boolean inverted;
    private double weight;
    private int exponent;

    public PowerCurve(int pointCount, int exponent, double weight, boolean inverted) {
        // The spacing maps point indices onto x from -1 to 1. With 100 points the step is 2/99, so
        // index 0 gives -1 and index 99 gives 1.
        this.scale = 2.0D / (pointCount - 1.0D);
        this.inverted = inverted;
        this.weight = weight;
        this.exponent = exponent;
    }

    private double getScale() {
        return scale;
    }

    private boolean isInverted() {
        return inverted;
    }

    private double getWeight() {
        return weight;
    }

    public final void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public final void setWeight(double weight) {
        this.weight = weight;
    }

    public final void setExponent(int exponent) {
        this.exponent = exponent;
    }

    private int getExponent() {
        return exponent;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Interface methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final double weightAt(int i, int maxIndex) {
        // Exponent 1 and maxIndex 1 both give a constant weight of 1.0, which is a flat curve.
        if (maxIndex == 1 || exponent == 1) {
            return 1.0D;
        }
        // x runs from -1 at the first point to 1 at the last one
        double x = i * scale - 1.0D;
        double powCurve = x*x;
        // The loop takes x*x on to |x| to the power of exponent, so odd exponents stay positive.
        // Exponents below 3 leave it at x squared.
        for (int e = 2; e < exponent; e++) powCurve *= Math.abs(x);
        // For any exponent, sqrt(|x|^e) equals |x|^(e/2). With exponent 4 and weight 0.5, x=±1
        // gives 0.5 and x=0 gives 1.0 when not inverted.
        double curve = (1.0D - weight) * Math.sqrt(powCurve);
        // Inverted curves rise from weight at the centre. Non-inverted curves fall from 1.0 at the
        // centre.
        return inverted ? weight + curve : 1.0D - curve;
    }
}
