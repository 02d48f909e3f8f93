/*
 * Draws a weighting curve on a black Swing panel: paintComponent plots 101 samples of a PowerCurve
 * over simple axes. The panel keeps its own steepness, midpoint and inverted fields. Each public
 * setter stores its value, pushes it into the shared curve as exponent, weight or inverted flag,
 * and repaints, so after any setter call the curve matches the fields.
 */
package com.jalvifen.hbcomposer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Class
// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------

@SuppressWarnings({"CastToConcreteClass", "LocalVariableOfConcreteClass"})
public final class CurvePanel extends JPanel
{
    private boolean inverted = false;
    private int steepness = 1;
    private double midpoint = 0.5D;
    // Field initializers run in declaration order, so the curve is built from steepness 1,
    // midpoint 0.5 and not inverted; the constructor then sets the values it is given. Exponent 1
    // makes weightAt return 1.0, which draws a flat line. The cast throws ClassCastException if
    // create returns another kernel type.
    private final PowerCurve curve = (PowerCurve) WeightKernel.create(100, steepness, midpoint, inverted);

    public CurvePanel(int gradient, double midpoint, boolean inverted) {
        super();

        setPreferredSize(new Dimension(400, 300));
        setBackground(Color.black);
        setSteepness(gradient);
        setMidpoint(midpoint);
        setInverted(inverted);
    }

    private boolean isInverted() {
        return inverted;
    }

    public final void setInverted(boolean inverted) {
        this.inverted = inverted;
        if (curve != null) {
            curve.setInverted(inverted);
        }
        repaint();
    }

    private int getSteepness() {
        return steepness;
    }

    // The gradient becomes the curve exponent. 1 draws a flat line at full height, 2 gives a
    // straight V, since sqrt(x*x) is |x|, and higher values give a rounder curve.
    public final void setSteepness(int gradient) {
        this.steepness = gradient;
        if (curve != null) {
            curve.setExponent(gradient);
        }
        repaint();
    }

    private double getMidpoint() {
        return midpoint;
    }

    // The midpoint becomes the curve weight, which is the value at both ends, or at the centre
    // when inverted. For example, 0.5 puts the ends halfway up.
    public final void setMidpoint(double midpoint) {
        this.midpoint = midpoint;
        if (curve != null) {
            curve.setWeight(midpoint);
        }
        repaint();
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Overridden methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected final void paintComponent(Graphics g) {
        // super.paintComponent fills the panel with the black background before each redraw.
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        int width = getWidth();
        int height = getHeight();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The vertical axis sits at x=20 and the horizontal one 15 pixels above the bottom.
        int axisEndX = width - 20;
        int axisY = height - 15;
        g2d.setColor(Color.darkGray);
        g2d.setStroke(new BasicStroke(1.0F));
        g2d.drawLine(20, axisY, width, axisY);
        g2d.drawLine(20, 0, 20, axisY);
        g2d.setColor(Color.lightGray);
        g2d.setFont(new Font("Arial", Font.PLAIN, 8));
        g2d.drawString("0", 15, axisY + 10);
        g2d.drawString("100%", axisEndX, axisY + 10);
        g2d.drawString("100%", -2, 8);
        g2d.setColor(new Color(229, 147, 75));
        for (int i = 0; i <= 100; i++) {
            // Sample i spans from x=20 to 20+axisEndX, which is the right edge. With width 400,
            // i=50 lands at 20+190=210.
            int x = 20 + (int) (i / 100.0D * axisEndX);
            // The weight scales against height-20. With height 300, axisY is 285, so weight 1.0
            // plots at y=5 and 0.5 at y=145. Each point is a one-pixel square.
            int y = axisY - (int) (this.curve.weightAt(i, 100) * (height - 20));
            g2d.fillRect(x, y, 1, 1);
        }
    }
}
