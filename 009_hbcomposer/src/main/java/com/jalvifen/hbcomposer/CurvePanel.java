package com.jalvifen.hbcomposer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Panel that draws a shaped curve.
 */
public final class CurvePanel extends JPanel
{
		/**
		 * Private instance of ShapedCurve: it is designed to generate a mathematical curve (shaped curve) based on several parameters
		 * (like step size, order, center point, and inversion status).
		 */
		private final ShapedCurve curve;
		
		/**
		 * Filter inversion flag.
		 */
		private boolean inverted;

		/**
		 * Curvature exponent.
		 */
		private int order;
		
		/**
		 * Center (pivot) value of the curve.
		 */
		private double center;
		
		/**
		 * Creates a curve panel with default settings (not inverted, order 1, center 0.5);
		 * the arguments are not applied.
		 * 
		 * @param order the curvature exponent.
		 * @param center the optical center (pivot) of the curve.
		 * @param inverted the inversion flag.
		 */
		public CurvePanel(int order, double center, boolean inverted)
		{
			// The constructor arguments are not stored; the fields and the curve start at order 1,
			// center 0.5, not inverted.
			this.inverted = false;
			this.order = 1;
			this.center = 0.5;

			// The cast throws ClassCastException if create returns another CurveFunction. With
			// order 1 every value is 1, so the first plot is a flat line at the top.
			curve = (ShapedCurve)CurveFunction.create(100, 1, 0.5, false);
			setPreferredSize(new Dimension(400, 300));
			setBackground(Color.BLACK);
			
		}
		
		/**
		 * Private retriever for the value of inverted.
		 * @return -
		 */
		@SuppressWarnings("unused")
		private boolean isInverted()
		{
			return inverted;
		}

		/**
		 * Public accessor for the value of inverted.
		 * @param inverted
		 */
		public final void setInverted(boolean inverted)
		{
			this.inverted = inverted;
			if (curve != null) curve.setUpward(inverted);
			repaint();
		}

		/**
		 * Private retriever for a value of order.
		 * @return -
		 */
		@SuppressWarnings("unused")
		private int getOrder()
		{
			return order;
		}

		/**
		 * Public accessor for the value of order.
		 * @param order the curvature exponent.
		 */
		public final void setOrder(int order)
		{
			this.order = order;
			if (curve != null) curve.setOrder(order);
			repaint();
		}
		
		/**
		 * Private retriever for a value of center.
		 * @return -
		 */
		@SuppressWarnings("unused")
		private double getCenter()
		{
			return center;
		}

		/**
		 * Public accessor for the value of center.
		 * @param center the optical center (pivot) of the curve.
		 */
		public final void setCenter(double center)
		{
			this.center = center;
			if (curve != null) curve.setCenter(center);
			repaint();
		}
		
		/**
		 * Paints the current curve, axes and labels on the panel's Graphics context.
		 * @param g
		 */
		@Override
		protected final void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			final Graphics2D g2 = (Graphics2D) g;
			final int w = getWidth(), h = getHeight();
			// 100 intervals, so 101 samples for i = 0..100.
			final double ss = 100.0;

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Draw axes and labels
			final int pw = w - 20;
			final int yh = h - 15;

			g2.setColor(Color.DARK_GRAY);
			g2.setStroke(new BasicStroke(1));
			g2.drawLine(20, yh, w, yh); // X axis
			g2.drawLine(20, 0, 20, yh); // Y axis

			g2.setColor(Color.LIGHT_GRAY);
			g2.setFont(new Font("Arial", Font.PLAIN, 8));
			g2.drawString("0", 15, yh + 10);
			g2.drawString("100%", pw, yh + 10);
			g2.drawString("100%", -2, 8);

			// Draw the curve
			g2.setColor(new Color(229, 147, 75));
			for (int i = 0; i <= ss; i++)
			{
				final int x = 20 + (int) ((i / ss) * pw);
				// A value of 1 lands 5 px below the top: with h = 300, yh = 285 and y = 285 - 280
				// = 5. At i = 100, x = 20 + pw = w.
				final int y = yh - (int) (curve.weightAt(i, (int) ss) * (h - 20));
				// Each sample is a single 1x1 pixel, so the curve is drawn as dots, not a joined
				// line.
				g2.fillRect(x, y, 1, 1);
			}
		}
}
