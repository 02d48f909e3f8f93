package com.jalvifen.hbcomposer;

/**
 * Implementation of WeightKernel using an ellipse-like shape.
 */
public final class ShapedCurve implements WeightKernel
{
	/**
	 * Step that maps a sample index onto the range [-1, 1].
	 */
	private final double scale;

	private boolean upward;

	/**
	 * Center (pivot) value of the curve.
	 */
	private double center;

	/**
	 * Exponent that determines the curvature.
	 */
	private int order;

	/**
	 * Constructor requiring all explicit parameters to define the curve's characteristics.
	 *
	 * @param n the number of points (steps) in the list of values
	 * @param order the curvature exponent
	 * @param center the optical center or center of symmetry (pivot point) for the curve
	 * @param upward whether the curve rises from the center value instead of falling from 1
	 */
	public ShapedCurve(int n, int order, double center, boolean upward)
	{
		// Maps index 0..n-1 onto t = -1..1; n = 100 gives 2/99 ≈ 0.0202. n = 1 divides by zero,
		// giving Infinity.
		scale = 2.0 / (n - 1.0);
		setUpward(upward);
		setCenter(center);
		setOrder(order);
	}

	/**
	 * Private retriever for scale value.
	 * @return -
	 */
	@SuppressWarnings("unused")
	private double getScale()
	{
		return scale;
	}

	/**
	 * Private retriever for upward value.
	 * @return -
	 */
	@SuppressWarnings("unused")
	private boolean isUpward()
	{
		return upward;
	}

	/**
	 * Set upward value.
	 * @param upward the upward flag.
	 */
	public final void setUpward(boolean upward)
	{
		this.upward = upward;
	}

	/**
	 * Private retriever for center value.
	 * @return -
	 */
	@SuppressWarnings("unused")
	private double getCenter()
	{
		return center;
	}

	/**
	 * Set center value.
	 * @param center the optical center (pivot) of the curve.
	 */
	public final void setCenter(double center)
	{
		this.center = center;
	}

	/**
	 * Set order value.
	 * @param order the curvature exponent.
	 */
	public final void setOrder(int order)
	{
		this.order = order;
	}

	/**
	 * Private retriever for order value.
	 * @return -
	 */
	@SuppressWarnings("unused")
	private int getOrder()
	{
		return order;
	}

	@Override
	public final double weightAt(int i, int iMax)
	{
		// Order 1 or iMax 1 gives a constant 1; beyond that check iMax is unused and t comes from
		// scale.
		if (iMax == 1 || this.order == 1)
		{
			return 1.;
		}

		// define T value
		final double t = scale * i - 1.0;
		// powCurve = |t|^order for order >= 2; lower orders also give t². Odd orders stay positive
		// for t < 0, so Math.sqrt never sees a negative value.
		double powCurve = t * t;
		for(int index = 2 ; index < this.order ; ++index)
		{
			powCurve *= Math.abs(t);
		}

		// Order 2, center 0.5: t = 0 gives 1.0 falling or 0.5 upward; t = ±1 gives 0.5 falling or
		// 1.0 upward.
		double curve = (1.0 - center) * Math.sqrt(powCurve);

		return upward ? (center + curve) : (1.0 - curve);
	}
}
