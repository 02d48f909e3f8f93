/*
 * Applies a stored correction frame, read from an image file together with its crop rectangle, to
 * a 16-bit Bayer mosaic. compose copies the input and the correction frame into short arrays and
 * box-blurs the correction twice. It takes reference levels for the four 2x2 Bayer positions at a
 * point set by the offsets, then multiplies each pixel near the crop by a factor built from
 * luminance and colour ratios against those levels. In float mode the corrected values are
 * rescaled so that a recurring highlight level keeps its value, the chosen scale is kept in
 * gainScale, and an optional native bilateral pass follows. A file must be loaded, through a
 * constructor or setFilePath, before compose or the channel statistics run, because they read its
 * buffer and geometry.
 */
package com.jalvifen.hbcomposer;

import java.nio.ByteBuffer;
import java.util.stream.IntStream;

public final class LccImageComposer {
	/**
	 * Used only by bilateralFilter: the range sigma runs from RANGE_OFFSET for a white guide pixel
	 * up to RANGE_OFFSET + RANGE_SCALE, which is 310, for a black one.
	 */
	private static final int RANGE_OFFSET = 10;
	private static final int RANGE_SCALE = 300;
	/**
	 * Lower bound for the strong blur: with limitBlur off both axes use exactly this size, and
	 * with it on the configured size is raised to at least 64.
	 */
	private static final int MIN_BLUR_SIZE = 64;
	/**
	 * Divisor that turns the percent-style settings (gains, strength, opacity, offsets, spread)
	 * into fractions, so 100 means 1.0.
	 */
	private static final double PERCENT_SCALE = 100.0;
	private String filePath;
	private int lowThreshold;
	private int highThreshold;
	/**
	 * Gains in channelIndex order: 0 is red (even row, even column), 1 and 2 are the two greens,
	 * and 3 is blue (odd row, odd column). Within this class both green slots are always written
	 * together.
	 */
	private final int[] channelGains;
	private int strength;
	private int denoise;
	private int blurX;
	private int blurY;
	private int offsetX;
	private int offsetY;
	private RefPointMode mode;
	private int smoothRadius;
	private int opacity;
	private final boolean floatOutput;
	private boolean limitBlur;
	/**
	 * Frame size and crop come from the loaded file and stay zero until one is read.
	 */
	private int width = 0;
	private int height = 0;
	private int cropLeft = 0;
	private int cropTop = 0;
	private int cropWidth = 0;
	private int cropHeight = 0;
	/**
	 * Null until compose runs in float mode, then the highlight scale it applied.
	 */
	private Double gainScale = null;
	/**
	 * Correction frame as 16-bit samples. Its position is shared, so each reader rewinds it before
	 * taking a short view.
	 */
	private ByteBuffer pixelBuffer = null;

	public LccImageComposer(final String filePath, final int lowThreshold, final int highThreshold,
							final RefPointMode mode, final int redGain, final int greenGain, final int blueGain,
							final int strength, final int blurX, final int blurY, final int offsetX, final int offsetY,
							final int smoothRadius, final int opacity, final boolean floatOutput,
							final boolean limitBlur, final int denoise) {
		this.filePath = filePath;
		this.highThreshold = highThreshold;
		this.lowThreshold = lowThreshold;
		this.strength = strength;
		this.blurX = blurX;
		this.blurY = blurY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.mode = mode;
		this.smoothRadius = smoothRadius;
		this.opacity = opacity;
		this.floatOutput = floatOutput;
		this.limitBlur = limitBlur;
		this.denoise = denoise;
		// Four slots, so that the two green positions of the 2x2 block can be indexed directly by
		// channelIndex.
		channelGains = new int[4];
		channelGains[0] = redGain;
		channelGains[1] = greenGain;
		channelGains[2] = greenGain;
		channelGains[3] = blueGain;
		// Reads the file at once, so a failing load surfaces here as a RuntimeException.
		loadLccFile();
	}

	/**
	 * Copies every setting and the source's buffer reference, then reloads from filePath. With a
	 * non-empty path the file is read again, and its data replaces the copied buffer and geometry.
	 */
	public LccImageComposer(final LccImageComposer source) {
		this.filePath = source.filePath;
		this.highThreshold = source.highThreshold;
		this.lowThreshold = source.lowThreshold;
		this.strength = source.strength;
		this.blurX = source.blurX;
		this.blurY = source.blurY;
		this.offsetX = source.offsetX;
		this.offsetY = source.offsetY;
		this.width = source.width;
		this.height = source.height;
		this.cropLeft = source.cropLeft;
		this.cropTop = source.cropTop;
		this.cropWidth = source.cropWidth;
		this.cropHeight = source.cropHeight;
		this.pixelBuffer = source.pixelBuffer;
		this.mode = source.mode;
		this.smoothRadius = source.smoothRadius;
		this.opacity = source.opacity;
		this.floatOutput = source.floatOutput;
		this.limitBlur = source.limitBlur;
		this.denoise = source.denoise;
		this.gainScale = source.gainScale;
		this.channelGains = new int[4];
		// The copy gets its own gain array, so gain setters on the copy leave the source
		// unchanged.
		System.arraycopy(source.channelGains, 0, this.channelGains, 0, this.channelGains.length);
		loadLccFile();
	}

	private void loadLccFile() {
		// A null or empty path leaves the current buffer and geometry untouched.
		if (this.filePath != null && !this.filePath.isEmpty()) {
			try (ImageFile reader = new ImageFile(this.filePath, "r")) {
				this.pixelBuffer = reader.getImageBuffer();
				this.width = reader.getWidth();
				this.height = reader.getHeight();
				this.cropLeft = reader.getCropX();
				this.cropTop = reader.getCropY();
				this.cropWidth = reader.getCropWidth();
				this.cropHeight = reader.getCropHeight();
			} catch (final Exception ex) {
				throw new RuntimeException("Error loading LCC file: " + this.filePath, ex);
			}
		}
	}

	private String getFilePath() {
		return filePath;
	}

	public final void setFilePath(final String filePath) {
		this.filePath = filePath;
		// Setting the path reloads the file immediately.
		loadLccFile();
	}

	private int getLowThreshold() {
		return lowThreshold;
	}

	private void setLowThreshold(final int lowThreshold) {
		this.lowThreshold = lowThreshold;
	}

	private int getHighThreshold() {
		return highThreshold;
	}

	private void setHighThreshold(final int highThreshold) {
		this.highThreshold = highThreshold;
	}

	private int getStrength() {
		return strength;
	}

	private void setStrength(final int strength) {
		this.strength = strength;
	}

	private int getRedGain() {
		return channelGains[0];
	}

	private void setRedGain(final int redGain) {
		channelGains[0] = redGain;
	}

	private int getGreenGain() {
		return channelGains[1];
	}

	private void setGreenGain(final int greenGain) {
		// Both green positions share one gain.
		channelGains[1] = greenGain;
		channelGains[2] = greenGain;
	}

	private int getBlueGain() {
		return channelGains[3];
	}

	private void setBlueGain(final int blueGain) {
		channelGains[3] = blueGain;
	}

	private int getBlurX() {
		return blurX;
	}

	private void setBlurX(final int blurX) {
		this.blurX = blurX;
	}

	private int getBlurY() {
		return blurY;
	}

	private void setBlurY(final int blurY) {
		this.blurY = blurY;
	}

	private int getOffsetX() {
		return offsetX;
	}

	private void setOffsetX(final int offsetX) {
		this.offsetX = offsetX;
	}

	private int getOffsetY() {
		return offsetY;
	}

	private void setOffsetY(final int offsetY) {
		this.offsetY = offsetY;
	}

	private RefPointMode getMode() {
		return mode;
	}

	private void setMode(final RefPointMode mode) {
		this.mode = mode;
	}

	private int getSmoothRadius() {
		return smoothRadius;
	}

	private void setSmoothRadius(final int smoothRadius) {
		this.smoothRadius = smoothRadius;
	}

	private int getOpacity() {
		return opacity;
	}

	private void setOpacity(final int opacity) {
		this.opacity = opacity;
	}

	private boolean isLimitBlur() {
		return limitBlur;
	}

	private void setLimitBlur(final boolean limitBlur) {
		this.limitBlur = limitBlur;
	}

	private int getDenoise() {
		return denoise;
	}

	private void setDenoise(final int denoise) {
		this.denoise = denoise;
	}

	public final Double getGainScale() {
		return gainScale;
	}

	// Edge-preserving filter that only mixes pixels of the same Bayer channel;
	// the range sigma grows as the guide pixel gets darker.
	private static int[] bilateralFilter(final int[] values, final short[] guide, final int width, final int height,
										 final int radius) {
		// Both arrays must be full frames of width by height samples.
		if (values.length != width * height || guide.length != width * height) {
			throw new IllegalArgumentException("Image dimensions do not match.");
		}
		final var result = new int[width * height];
		// The spatial sigma is two thirds of the radius, and the Gaussian kernel is computed once
		// and shared by all rows.
		final var spatialSigma = radius / 1.5;
		final var spatialKernel = new double[2 * radius + 1][2 * radius + 1];
		for (var ky = -radius; ky <= radius; ky++) {
			for (var kx = -radius; kx <= radius; kx++) {
				final var distanceSquared = kx * kx + ky * ky;
				spatialKernel[ky + radius][kx + radius] = Math.exp(
						- distanceSquared / (2.0 * spatialSigma * spatialSigma));
			}
		}
		IntStream.range(0, height).parallel().forEach(row -> {
			for (var col = 0; col < width; col++) {
				final var index = row * width + col;
				final var centerValue = values[index];
				// A neighbour is kept only when its row and column parity match this pixel, so
				// only samples of the same Bayer position are mixed.
				final var colParity = col & 1;
				final var rowParity = row & 1;
				// Example: a guide of 65535 gives sigma 10 and a guide of 0 gives 310, so the same
				// value difference is smoothed far more in dark areas.
				final var relativeIntensity = 1.0 - (guide[index] & 0xFFFF) / 65535.0;
				final var rangeSigma = relativeIntensity * RANGE_SCALE + RANGE_OFFSET;
				final var rangeDivisor = 2.0 * rangeSigma * rangeSigma;
				var weightedSum = 0.0;
				var weightTotal = 0.0;
				for (var dy = -radius; dy <= radius; dy++) {
					final var ny = row + dy;
					if (ny < 0 || ny >= height) {
						continue;
					}
					for (var dx = -radius; dx <= radius; dx++) {
						final var nx = col + dx;
						if (nx < 0 || nx >= width || (nx & 1) != colParity || (ny & 1) != rowParity) {
							continue;
						}
						final var neighborValue = values[ny * width + nx];
						final double delta = centerValue - neighborValue;
						final var rangeWeight = Math.exp(- (delta * delta) / rangeDivisor);
						final var spatialWeight = spatialKernel[dy + radius][dx + radius];
						final var combinedWeight = spatialWeight * rangeWeight;
						weightedSum += neighborValue * combinedWeight;
						weightTotal += combinedWeight;
					}
				}
				// With a radius of at least 1 the centre contributes weight 1, so the total is
				// positive. The result is clamped to the 16-bit range.
				final var rawValue = weightTotal > 0
						? (int) Math.round(weightedSum / weightTotal) : centerValue;
				result[index] = clampPixel(rawValue, 0xFFFF);
			}
		});
		return result;
	}

	/**
	 * Native box blur of a full frame into a new array, using the frame size and crop rectangle of
	 * the loaded file.
	 */
	private short[] boxBlur(final short[] values, final int blurX, final int blurY) {
		final var out = new short[this.width * this.height];
		HbcNativeMethods.nativeBoxBlur(values, out, this.width, this.height, blurX, blurY, this.cropLeft,
				this.cropTop, this.cropWidth, this.cropHeight, 3, 3);
		return out;
	}

	// Separable box average over the pixels of one Bayer channel, clamped to the crop area.
	private void interpolateChannel(final short[] source, final short[] target, final int gridWidth,
									final int gridHeight, final int radiusX, final int radiusY,
									final BayerColor channel) {
		final var buffer = new int[gridWidth * gridHeight];
		final var mask = new boolean[gridWidth * gridHeight];
		final var cropRight = this.cropLeft + this.cropWidth;
		final var cropBottom = this.cropTop + this.cropHeight;
		// Marks the pixels of the requested channel. The green mask covers both green positions.
		for (var row = 0; row < gridHeight; row++) {
			for (var col = 0; col < gridWidth; col++) {
				final var rowEven = (row & 1) == 0;
				final var colEven = (col & 1) == 0;
				final var color = rowEven && colEven ? BayerColor.RED
						: !rowEven && !colEven ? BayerColor.BLUE : BayerColor.GREEN;
				if (color == channel) {
					mask[row * gridWidth + col] = true;
				}
			}
		}
		IntStream.range(0, gridHeight).parallel().forEach(row -> {
			for (var col = 0; col < gridWidth; col++) {
				if (!mask[row * gridWidth + col]) {
					continue;
				}
				var sum = 0;
				var count = 0;
				for (var dx = -radiusX; dx <= radiusX; dx++) {
					// Columns are clamped into the crop, so near its edge the same edge pixel can
					// be counted several times, which weights it more.
					final var clampedCol = clampIndex(col + dx, this.cropLeft, cropRight - 1);
					final var index = row * gridWidth + clampedCol;
					if (mask[index]) {
						sum += source[index] & 0xFFFF;
						count++;
					}
				}
				// The average is integer division and truncates. The fallback keeps the source
				// value when no sampled column holds this channel.
				buffer[row * gridWidth + col] = count > 0 ? sum / count : source[row * gridWidth + col] & 0xFFFF;
			}
		});
		// The vertical pass reads buffer, which the horizontal pass has fully written, because
		// forEach returns only after every row is done.
		IntStream.range(0, gridWidth).parallel().forEach(col -> {
			for (var row = 0; row < gridHeight; row++) {
				final var index = row * gridWidth + col;
				if (!mask[index]) {
					continue;
				}
				var sum = 0;
				var count = 0;
				for (var dy = -radiusY; dy <= radiusY; dy++) {
					final var clampedRow = clampIndex(row + dy, this.cropTop, cropBottom - 1);
					final var idx = clampedRow * gridWidth + col;
					if (mask[idx]) {
						sum += buffer[idx];
						count++;
					}
				}
				target[index] = (short) (count > 0 ? sum / count : buffer[index]);
			}
		});
	}

	/**
	 * Uses the same mapping as channelIndex: red at even/even, blue at odd/odd, green otherwise.
	 */
	private static BayerColor bayerColorAt(final int row, final int col) {
		final var colEven = (col & 1) == 0;
		final var rowEven = (row & 1) == 0;
		if (colEven && rowEven) {
			return BayerColor.RED;
		} else {
			return !colEven && !rowEven ? BayerColor.BLUE : BayerColor.GREEN;
		}
	}

	private static int clampIndex(final int value, final int min, final int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static int clampPixel(final int value, final int max) {
		if (value < 0) {
			return 0;
		}
		return value > max ? max : value;
	}

	private static boolean isInsideCircle(final double x, final double y, final double cx, final double cy,
										  final double radius) {
		final var dx = x - cx;
		final var dy = y - cy;
		return dx * dx + dy * dy <= radius * radius;
	}

	/**
	 * Mean level of each Bayer position inside a circle around the centre. The radius is
	 * spreadPercent of half the crop diagonal, and only samples within the low and high thresholds
	 * count.
	 */
	private double[] averageChannels(final int centerX, final int centerY, final int spreadPercent) {
		final double[] sums = {0.0, 0.0, 0.0, 0.0};
		final var counts = new int[]{0, 0, 0, 0};
		final var cropRight = this.cropLeft + this.cropWidth;
		final var cropBottom = this.cropTop + this.cropHeight;
		// Example: a 3000 by 4000 crop has a diagonal of 5000, so a spread of 10 gives a 250 pixel
		// radius.
		final var halfDiagonal = Math.sqrt(cropWidth * cropWidth + cropHeight * cropHeight) / 2.0;
		final var radius = halfDiagonal * spreadPercent / PERCENT_SCALE;
		final var buffer16 = new short[this.width * this.height];
		// The rewind is needed because asShortBuffer starts at the buffer's current position.
		this.pixelBuffer.rewind();
		this.pixelBuffer.asShortBuffer().get(buffer16);
		// Bounding box of the circle, clipped to the crop, so the exact circle test runs only on
		// nearby pixels.
		final var top = Math.max(this.cropTop, (int) Math.floor(centerY - radius));
		final var bottom = Math.min(cropBottom - 1, (int) Math.ceil(centerY + radius));
		final var left = Math.max(this.cropLeft, (int) Math.floor(centerX - radius));
		final var right = Math.min(cropRight - 1, (int) Math.ceil(centerX + radius));
		for (var row = top; row <= bottom; row++) {
			for (var col = left; col <= right; col++) {
				if (!isInsideCircle(col, row, centerX, centerY, radius)) {
					continue;
				}
				final var index = row * this.width + col;
				final var pixelValue = buffer16[index] & 0xFFFF;
				if (pixelValue < this.lowThreshold || pixelValue > this.highThreshold) {
					continue;
				}
				// Position inside the 2x2 Bayer block: 0..3
				final var channelIndex = (row & 1) << 1 | col & 1;
				sums[channelIndex] += pixelValue;
				counts[channelIndex]++;
			}
		}
		// A position with no samples gets a count of 1, so its mean is 0.0 instead of NaN.
		for (var i = 0; i < sums.length; i++) {
			if (counts[i] == 0) {
				counts[i] = 1;
			}
		}
		return new double[]{
				sums[0] / counts[0],
				sums[1] / counts[1],
				sums[2] / counts[2],
				sums[3] / counts[3]};
	}

	/**
	 * Selects samples by the same circle, crop and thresholds as averageChannels, but feeds each
	 * position's samples into a histogram and returns its median.
	 */
	private double[] medianChannels(final int centerX, final int centerY, final int spreadPercent) {
		final var cropRight = this.cropLeft + this.cropWidth;
		final var cropBottom = this.cropTop + this.cropHeight;
		final var halfDiagonal = Math.sqrt(cropWidth * cropWidth + cropHeight * cropHeight) / 2.0;
		final var radius = halfDiagonal * spreadPercent / PERCENT_SCALE;
		final var buffer16 = new short[this.width * this.height];
		this.pixelBuffer.rewind();
		this.pixelBuffer.asShortBuffer().get(buffer16);
		final var top = Math.max(this.cropTop, (int) Math.floor(centerY - radius));
		final var bottom = Math.min(cropBottom - 1, (int) Math.ceil(centerY + radius));
		final var left = Math.max(this.cropLeft, (int) Math.floor(centerX - radius));
		final var right = Math.min(cropRight - 1, (int) Math.ceil(centerX + radius));
		final var histograms = new MedianHistogram[]{
				new MedianHistogram(), new MedianHistogram(),
				new MedianHistogram(), new MedianHistogram()};
		for (var row = top; row <= bottom; row++) {
			for (var col = left; col <= right; col++) {
				if (!isInsideCircle(col, row, centerX, centerY, radius)) {
					continue;
				}
				final var index = row * this.width + col;
				final var pixelValue = buffer16[index] & 0xFFFF;
				if (pixelValue < this.lowThreshold || pixelValue > this.highThreshold) {
					continue;
				}
				final var channelIndex = (row & 1) << 1 | col & 1;
				histograms[channelIndex].add((char) pixelValue);
			}
		}
		return new double[]{
				histograms[0].median(),
				histograms[1].median(),
				histograms[2].median(),
				histograms[3].median()};
	}

	/**
	 * Returns a new direct buffer holding the corrected frame. The input must hold width times
	 * height 16-bit samples laid out like the loaded frame.
	 */
	public final ByteBuffer compose(final ByteBuffer inputBuffer, final int whiteLevel, final int blackLevel) {
		final var pixelCount = this.width * this.height;
		final var gainMultipliers = new double[4];
		for (var i = 0; i < this.channelGains.length; i++) {
			gainMultipliers[i] = this.channelGains[i] / PERCENT_SCALE;
		}
		final var strengthFactor = this.strength / PERCENT_SCALE;
		// Both buffers are rewound, so the short views start at the first sample.
		inputBuffer.rewind();
		this.pixelBuffer.rewind();
		final var inputPixels = new short[pixelCount];
		final var correctionPixels = new short[pixelCount];
		inputBuffer.asShortBuffer().get(inputPixels);
		this.pixelBuffer.asShortBuffer().get(correctionPixels);
		final var effectiveBlurX = this.limitBlur ? Math.max(MIN_BLUR_SIZE, this.blurX) : MIN_BLUR_SIZE;
		final var effectiveBlurY = this.limitBlur ? Math.max(MIN_BLUR_SIZE, this.blurY) : MIN_BLUR_SIZE;
		final var smoothedCorrection = boxBlur(correctionPixels, effectiveBlurX, effectiveBlurY);
		// Lighter second blur: the strong one when limitBlur is off, the configured blur when
		// limitBlur is on and either size is nonzero, else the unblurred frame. The ratio of the
		// two blurs drives the per-pixel luminance term.
		final var subtleSmoothedCorrection = !this.limitBlur ? smoothedCorrection
				: this.blurX > 0 || this.blurY > 0 ? boxBlur(correctionPixels, this.blurX, this.blurY)
				: correctionPixels;
		// The working rectangle is the crop grown by 4 pixels on every side and clipped to the
		// frame, with right and bottom exclusive. An even margin keeps Bayer parity.
		final var left = Math.max(0, this.cropLeft - 4);
		final var top = Math.max(0, this.cropTop - 4);
		final var right = Math.min(this.width, this.cropLeft + this.cropWidth + 4);
		final var bottom = Math.min(this.height, this.cropTop + this.cropHeight + 4);
		final var opacityFactor = this.floatOutput ? 1.0 : this.opacity / PERCENT_SCALE;
		var correctColors = new double[]{0.0, 0.0, 0.0, 0.0};
		final var normalizedOffsetX = this.offsetX / PERCENT_SCALE;
		final var normalizedOffsetY = this.offsetY / PERCENT_SCALE;
		// Offsets are percents of the crop size, added to the working rectangle's left and top.
		// The & ~1 applies to the whole sum, making it even so it lands on a 2x2 block origin.
		// Example: left 96, width 4000 and offset 50 give 2096.
		final var correctionX = left + (int) (this.cropWidth * normalizedOffsetX) & ~1;
		final var correctionY = top + (int) (this.cropHeight * normalizedOffsetY) & ~1;
		switch (this.mode) {
			case CUSTOM: {
				// A positive smoothRadius is the spread percent of the median circle. A
				// smoothRadius of zero reads the 2x2 block at the point from the strongly blurred
				// frame.
				if (this.smoothRadius > 0) {
					correctColors = medianChannels(correctionX, correctionY, this.smoothRadius);
				} else {
					correctColors[0] = smoothedCorrection[correctionY * this.width + correctionX] & 0xFFFF;
					correctColors[1] = smoothedCorrection[correctionY * this.width + correctionX + 1] & 0xFFFF;
					correctColors[2] = smoothedCorrection[(correctionY + 1) * this.width + correctionX] & 0xFFFF;
					correctColors[3] = smoothedCorrection[(correctionY + 1) * this.width + correctionX + 1] & 0xFFFF;
				}
			} break;
			default:
				// Every other mode takes the median over a circle of half the crop diagonal.
				correctColors = medianChannels(correctionX, correctionY, 100);
		}
		final var normalizedColors = new double[4];
		for (var i = 0; i < normalizedColors.length; i++) {
			// Levels above black, floored at 1, so the later divisions by these values never
			// divide by zero.
			normalizedColors[i] = Math.max(correctColors[i] - blackLevel, 1.0);
		}
		final var minChannelValues = new double[]{65535.0, 65535.0, 65535.0, 65535.0};
		final var maxChannelValues = new double[]{0.0, 0.0, 0.0, 0.0};
		var finalPixels = new short[pixelCount];
		var floatPixels = this.floatOutput ? new double[pixelCount] : null;
		final short[] targetShorts = finalPixels;
		final double[] targetDoubles = floatPixels;
		// Each task writes only the entries of its own row.
		IntStream.range(0, this.height).parallel().forEach(row -> {
			// Top row of the 2x2 block holding this pixel, kept at most height - 2 so that the
			// block's lower row exists when the height is odd.
			final var correctionRowBase = Math.min(row & ~1, this.height - 2);
			for (var col = 0; col < this.width; col++) {
				final var index = row * this.width + col;
				final var inputValue = inputPixels[index] & 0xFFFF;
				// Only the working rectangle is corrected. Outside it, float mode carries the
				// input value through unchanged.
				if (col >= left && col < right && row >= top && row < bottom) {
					final var channelIndex = (row & 1) << 1 | col & 1;
					final var smoothValue = subtleSmoothedCorrection[index] & 0xFFFF;
					// Fade the correction out for values outside the threshold range
					double blend = 1.0;
					if (smoothValue < this.lowThreshold) {
						// Example: low 1000 and smooth 500 give a blend of 0.5, halving the
						// factor's distance from 1. A low threshold of 0 never reaches this
						// branch, since smoothValue is never negative.
						blend = (double) smoothValue / this.lowThreshold;
					} else if (smoothValue > this.highThreshold) {
						blend = (double) this.highThreshold / smoothValue;
					}
					final var rawCorrection = Math.max((smoothedCorrection[index] & 0xFFFF) - blackLevel, 1.0);
					final var smoothBaseline = Math.max(smoothValue - blackLevel, 1.0);
					// Strong blur over light blur. It is exactly 1 when limitBlur is off, since
					// both arrays are then the same.
					final var luminanceRatio = rawCorrection / smoothBaseline;
					// Left column of the same 2x2 block, kept at most width - 2 for the same
					// reason as the row.
					final var correctionColIndex = Math.min(col & ~1, this.width - 2);
					final var correctionPixelIndex = correctionRowBase * this.width + correctionColIndex;
					final var ratio00 = Math.max((smoothedCorrection[correctionPixelIndex] & 0xFFFF) - blackLevel, 1.0)
							/ normalizedColors[0];
					final var ratio01 = Math.max((smoothedCorrection[correctionPixelIndex + 1] & 0xFFFF) - blackLevel, 1.0)
							/ normalizedColors[1];
					final var ratio10 = Math.max((smoothedCorrection[correctionPixelIndex + this.width] & 0xFFFF) - blackLevel, 1.0)
							/ normalizedColors[2];
					final var ratio11 = Math.max((smoothedCorrection[correctionPixelIndex + this.width + 1] & 0xFFFF) - blackLevel, 1.0)
							/ normalizedColors[3];
					// Mean of the 2x2 block's levels relative to the reference levels.
					final var averageLuminanceRatio = (ratio00 + ratio01 + ratio10 + ratio11) / 4.0;
					// Example: an average ratio of 0.5 at strength 100 gives a weight of 1, which
					// doubles this term, so areas the frame shows darker than the reference are
					// brightened.
					final var luminanceWeight = (1.0 / averageLuminanceRatio - 1.0) * strengthFactor;
					final var colorRatio = rawCorrection / normalizedColors[channelIndex];
					// Pulls this position's ratio toward the block average, scaled by its gain. A
					// gain of 0 leaves colour unchanged, and a gain of 100 applies the full ratio
					// of the average to this position's own ratio.
					final var colorCorrection = 1.0 + (averageLuminanceRatio / colorRatio - 1) * gainMultipliers[channelIndex];
					var computedCorrection = luminanceRatio * (1.0 + luminanceWeight) * colorCorrection;
					if (!this.floatOutput) {
						// Opacity scales the whole factor, not only its distance from 1. Float
						// mode skips it, and there opacityFactor is 1.0 anyway.
						computedCorrection *= opacityFactor;
					}
					computedCorrection = 1.0 + (computedCorrection - 1.0) * blend;
					computedCorrection = Math.min(computedCorrection, 100.0);
					// The factor applies to the level above black. The short path truncates and
					// clamps to 0..whiteLevel, while the float path keeps the unclamped value.
					final var correctedValue = (inputValue - blackLevel) * computedCorrection + blackLevel;
					if (this.floatOutput) {
						targetDoubles[index] = correctedValue;
					} else {
						targetShorts[index] = (short) clampPixel((int) correctedValue, whiteLevel);
					}
				} else if (this.floatOutput) {
					targetDoubles[index] = inputValue;
				}
			}
		});
		// Gathers the per-position minimum and maximum of the light blur over the working
		// rectangle for the native denoiser. With denoise 0 the arrays keep their starting
		// extremes.
		if (this.denoise != 0) {
			for (var row = top; row < bottom; row++) {
				for (var col = left; col < right; col++) {
					final var channelIndex = (row & 1) << 1 | col & 1;
					final var smoothValue = subtleSmoothedCorrection[row * this.width + col] & 0xFFFF;
					if (smoothValue < minChannelValues[channelIndex]) {
						minChannelValues[channelIndex] = smoothValue;
					}
					if (smoothValue > maxChannelValues[channelIndex]) {
						maxChannelValues[channelIndex] = smoothValue;
					}
				}
			}
		}
		if (this.floatOutput) {
			// Scale so that the brightest input level occurring more than once maps back onto itself
			// Sized for every 16-bit input level, since inputs above the white level occur too.
			final var pixelCountByOriginalValue = new int[Math.max(whiteLevel, 0xFFFF) + 1];
			final var minFloatValueByOriginalValue = new double[Math.max(whiteLevel, 0xFFFF) + 1];
			// For each input level in the rectangle, counts its pixels and keeps the smallest
			// corrected float value seen for that level.
			for (var row = top; row < bottom; row++) {
				for (var col = left; col < right; col++) {
					final var index = row * this.width + col;
					final var originalValue = inputPixels[index] & 0xFFFF;
					final var floatValue = floatPixels[index];
					pixelCountByOriginalValue[originalValue]++;
					if (pixelCountByOriginalValue[originalValue] == 1
							|| floatValue < minFloatValueByOriginalValue[originalValue]) {
						minFloatValueByOriginalValue[originalValue] = floatValue;
					}
				}
			}
			var highlightValue = -1;
			// The search starts at whiteLevel, so levels above it are never chosen. If no level
			// qualifies, highlightValue stays -1 and the scale is 1.
			for (var value = whiteLevel; value >= 0; value--) {
				if (pixelCountByOriginalValue[value] > 1) {
					highlightValue = value;
					break;
				}
			}
			double scale;
			// The negated test also rejects NaN. Example: black 512 and a highlight of 16000 whose
			// smallest corrected value is 20000 give a scale of 15488/19488, about 0.795, so that
			// pixel returns to 16000.
			if (highlightValue > 0 && !(minFloatValueByOriginalValue[highlightValue] <= 0.0)) {
				final var highlightOffset = highlightValue - blackLevel;
				final var maxFloatOffset = minFloatValueByOriginalValue[highlightValue] - blackLevel;
				scale = highlightOffset / maxFloatOffset;
			} else {
				scale = 1.0;
			}
			this.gainScale = scale;
			// Rescaled values are truncated and clamped to 0..whiteLevel. Outside the rectangle
			// the passed-through input is only clamped.
			IntStream.range(0, this.height).parallel().forEach(row -> {
				for (var col = 0; col < this.width; col++) {
					final var index = row * this.width + col;
					final var floatValue = floatPixels[index];
					if (col >= left && col < right && row >= top && row < bottom) {
						final var scaledValue = (floatValue - blackLevel) * scale + blackLevel;
						targetShorts[index] = (short) clampPixel((int) scaledValue, whiteLevel);
					} else {
						targetShorts[index] = (short) clampPixel((int) floatValue, whiteLevel);
					}
				}
			});
		}
		if (this.denoise != 0) {
			// Native bilateral pass on the corrected shorts, guided by the light blur and the
			// per-position ranges. Its result replaces the output array.
			finalPixels = HbcNativeMethods.bilateralDenoise(targetShorts, subtleSmoothedCorrection, this.width,
					this.height, this.cropLeft, this.cropTop, this.cropWidth, this.cropHeight, minChannelValues,
					maxChannelValues, this.denoise);
		}
		// Two bytes per pixel, in the input's byte order, matching how the input was read.
		final var correctedBuffer = ByteBuffer.allocateDirect(pixelCount << 1).order(inputBuffer.order());
		correctedBuffer.asShortBuffer().put(finalPixels);
		return correctedBuffer;
	}
}
