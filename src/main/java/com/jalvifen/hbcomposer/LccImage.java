/*
 * Holds 16-bit Bayer LCC data read from a raw file, together with the settings that drive its
 * correction. Data is loaded whenever a path is set, by either constructor or setPath: ImageFile
 * supplies the buffer, size and crop, and if correction is enabled the buffer is replaced by the
 * result of correct. correct can box-smooth the data per Bayer channel. It then takes a
 * per-channel target level at a reference point and scales each pixel toward that target, with a
 * gain capped by maxGain and a result clamped to the white level. Copies made with the copy
 * constructor share the data buffers until they load their own.
 */
package com.jalvifen.hbcomposer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.stream.IntStream;

/**
 * LCC DATA MODEL CLASS
 */
public final class LccImage {

    // correction settings
    private String path;
    /**
     * Raw levels outside minValue..maxValue are dropped when sampling targets, and reference
     * levels at or beyond them scale the correction down.
     */
    private int minValue;
    private int maxValue;
    /**
     * Upper bound for the per-pixel gain in correct; no lower bound is applied.
     */
    private int maxGain;
    /**
     * Indexed by Bayer position ch = ((y&1)<<1)|(x&1): 0 red, 1 and 2 green, 3 blue. The values
     * are percentages.
     */
    private final int bayerWeights[];
    /**
     * Smoothing radii in pixels. load zeroes them after a correction, so a later load on the same
     * object uses unsmoothed reference data.
     */
    private int radiusX, radiusY;
    /**
     * Reference point for the target, as a percentage of width and height.
     */
    private int xPercent, yPercent;
    private RefPointMode mode;
    /**
     * Used in CUSTOM mode only. Zero or less reads a single 2x2 quad; otherwise it is a percentage
     * of half the crop diagonal.
     */
    private int radius;
    /**
     * Percentage that scales the sampled target averages.
     */
    private int strength;
    private boolean correctionEnabled;

    // dimensional data
    private int width = 0;
    private int height = 0;
    private int cropX = 0;
    private int cropY = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;

    // actual data
    private ByteBuffer rawData = null;
    /**
     * Built by buildSmoothedData at two bytes per pixel in rawData's byte order. Both buffers stay
     * null until a load.
     */
    private ByteBuffer smoothedData = null;

    // init. object
    public LccImage(String path, int minValue, int maxValue, RefPointMode mode,
            int maxGain, int rw, int gw, int bw, int radiusX, int radiusY,
            int xPercent, int yPercent, int radius, int strength,
            boolean correctionEnabled) {

        // init. primitives
        this.path = path;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.maxGain = maxGain;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.mode = mode;
        this.radius = radius;
        this.strength = strength;
        this.correctionEnabled = correctionEnabled;

        // init. binary array
        bayerWeights = new int[4];
        // The green weight is stored twice so both green positions, index 1 and 2, find it
        // directly.
        bayerWeights[0] = rw;
        bayerWeights[1] = gw;
        bayerWeights[2] = gw;
        bayerWeights[3] = bw;

        // load image
        load();
    }

    /**
     * The data buffers are shared by reference while the weights array is copied. load then
     * rereads from the path if it is non-empty and replaces rawData with a freshly read, possibly
     * corrected, buffer.
     */
    public LccImage(LccImage that) {
        this.path = that.path;
        this.maxValue = that.maxValue;
        this.minValue = that.minValue;
        this.maxGain = that.maxGain;
        this.radiusX = that.radiusX;
        this.radiusY = that.radiusY;
        this.xPercent = that.xPercent;
        this.yPercent = that.yPercent;
        this.width = that.width;
        this.height = that.height;
        this.cropX = that.cropX;
        this.cropY = that.cropY;
        this.cropWidth = that.cropWidth;
        this.cropHeight = that.cropHeight;
        this.rawData = that.rawData;
        this.smoothedData = that.smoothedData;
        this.mode = that.mode;
        this.radius = that.radius;
        this.strength = that.strength;
        this.correctionEnabled = that.correctionEnabled;

        this.bayerWeights = new int[4];
        System.arraycopy(that.bayerWeights, 0, this.bayerWeights, 0,
                this.bayerWeights.length);
        load();
    }

    // IO
    private void load() {
        // A null or empty path leaves the data untouched, so the object can carry settings alone.
        if ((path != null) && (!path.isEmpty())) {
            try (ImageFile raw = new ImageFile(path, "r")) {
                this.rawData = raw.getImageBuffer();
                this.width = raw.getWidth();
                this.height = raw.getHeight();
                this.cropX = raw.getCropX();
                this.cropY = raw.getCropY();
                this.cropWidth = raw.getCropWidth();
                this.cropHeight = raw.getCropHeight();
                if (correctionEnabled) {
                    // rawData is passed as in, and correct also reads rawData for its reference,
                    // so both come from the same data here.
                    rawData = correct(rawData, raw.whiteLevel, raw.blackLevel);
                    radiusX = 0;
                    radiusY = 0;
                }
            } catch (Exception e) {
                // Any failure, including one inside correct, becomes a RuntimeException naming the
                // path.
                throw new RuntimeException("Error loading LCC file: " + path, e);
            }
        }
    }

    // getters and setters
    private String getPath() {
        return path;
    }

    /**
     * Reloads at once, so a bad path throws a RuntimeException from this call.
     */
    public final void setPath(String path) {
        this.path = path;
        load();
    }

    private int getMinValue() {
        return minValue;
    }

    private void setMinValue(int val) {
        minValue = val;
    }

    private int getMaxValue() {
        return maxValue;
    }

    private void setMaxValue(int val) {
        maxValue = val;
    }

    private int getMaxGain() {
        return maxGain;
    }

    private void setMaxGain(int val) {
        maxGain = val;
    }

    private int getRedWeight() {
        return bayerWeights[0];
    }

    private void setRedWeight(int val) {
        bayerWeights[0] = val;
    }

    private int getGreenWeight() {
        return bayerWeights[1];
    }

    /**
     * Writes both green slots so they stay equal.
     */
    private void setGreenWeight(int val) {
        bayerWeights[1] = val;
        bayerWeights[2] = val;
    }

    private int getBlueWeight() {
        return bayerWeights[3];
    }

    private void setBlueWeight(int val) {
        bayerWeights[3] = val;
    }

    private int getRadiusX() {
        return radiusX;
    }

    private void setRadiusX(int val) {
        radiusX = val;
    }

    private int getRadiusY() {
        return radiusY;
    }

    private void setRadiusY(int val) {
        radiusY = val;
    }

    private int getXPercent() {
        return xPercent;
    }

    private void setXPercent(int val) {
        xPercent = val;
    }

    private int getYPercent() {
        return yPercent;
    }

    private void setYPercent(int val) {
        yPercent = val;
    }

    private RefPointMode getMode() {
        return mode;
    }

    private void setMode(RefPointMode m) {
        mode = m;
    }

    private int getRadius() {
        return radius;
    }

    private void setRadius(int val) {
        radius = val;
    }

    private int getStrength() {
        return strength;
    }

    private void setStrength(int val) {
        strength = val;
    }

    private boolean isCorrectionEnabled() {
        return correctionEnabled;
    }

    private void setCorrectionEnabled(boolean val) {
        correctionEnabled = val;
    }

    /**
     * Build smoothed LCC data with Bayer-safe edge handling.
     *
     * @param radiusX Horizontal radius (pixels)
     * @param radiusY Vertical radius (pixels)
     */
    private void buildSmoothedData(int radiusX, int radiusY) {

        // reset buffer
        rawData.rewind();

        // allocate view data
        smoothedData = ByteBuffer.allocateDirect(width * height << 1).order(rawData.order());

        // process raw data
        int[] input = new int[width * height];
        // Absolute reads at byte offset i<<1; the mask turns each sample into an unsigned value
        // from 0 to 65535.
        for (int i = 0; i < input.length; i++) {
            input[i] = rawData.getShort(i << 1) & 0xFFFF;
        }

        // process pixel channels
        int[] output = new int[input.length];
        // channelAt only yields RED, GREEN or BLUE, and each pass fills only its own channel's
        // positions. Every output slot is therefore written by the pass of its own channel.
        for (BayerColor channel : BayerColor.values()) {
            smoothChannel(input, output, width, height, radiusX, radiusY, channel);
        }

        // write smoothed data
        for (int i = 0; i < output.length; i++) {
            // Averages never exceed 65535, so the cast to short keeps the unsigned value in its
            // low 16 bits.
            smoothedData.putShort(i << 1, (short) output[i]);
        }
    }

    /**
     * Separable box average over same-channel pixels: a horizontal pass into tmp, then a vertical
     * pass from tmp into output. Both passes write only this channel's positions, and their
     * windows are clamped into the crop area.
     */
    private void smoothChannel(int[] input, int[] output, int w, int h,
            int radiusX, int radiusY, BayerColor channel) {

        // working data structures for horizontal and vertical smoothing.
        int[] tmp = new int[w * h];
        // Pixels of other channels are neither written nor used as samples in this pass.
        boolean[] valid = new boolean[w * h];

        // crop boundaries (exclusive)
        int cropMaxX = cropX + cropWidth;
        // Both bounds are exclusive, which is why the clamps below use cropMax - 1.
        int cropMaxY = cropY + cropHeight;

        // mark pixels belonging to the channel
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                BayerColor pixelChannel = channelAt(x, y);
                if (pixelChannel == channel) {
                    valid[y * w + x] = true;
                }
            }
        }

        // Horizontal pass (parallel)
        IntStream.range(0, h).parallel().forEach(y -> {
            // Each row writes only its own tmp entries, so rows run in parallel. forEach returns
            // only after every row is done, so the vertical pass reads a complete tmp.
            for (int x = 0; x < w; x++) {
                int index = y * w + x;
                if (!valid[index]) {
                    continue;
                }
                int sum = 0;
                int count = 0;
                // Example: radiusX 2 and a red pixel at x = 4 read columns 2 to 6; the valid ones
                // are 2, 4 and 6, giving their mean. Clamping repeats edge samples: at x = cropX,
                // offsets -2, -1 and 0 all map to cropX, which then counts three times.
                for (int ox = -radiusX; ox <= radiusX; ox++) {
                    int sx = clamp(x + ox, cropX, cropMaxX - 1);
                    int si = y * w + sx;
                    if (valid[si]) {
                        sum += input[si];
                        count++;
                    }
                }
                // Integer division truncates. Count is zero only when the clamped window holds no
                // pixel of this channel, and then the input is kept.
                tmp[y * w + x] = (count > 0) ? (sum / count) : input[y * w + x];
            }
        });

        // Vertical pass (parallel)
        IntStream.range(0, w).parallel().forEach(x -> {
            for (int y = 0; y < h; y++) {
                int index = y * w + x;
                if (!valid[index]) {
                    continue;
                }
                int sum = 0;
                int count = 0;
                // Same scheme as the horizontal pass, reading tmp by column; each column writes
                // only its own output entries.
                for (int oy = -radiusY; oy <= radiusY; oy++) {
                    int sy = clamp(y + oy, cropY, cropMaxY - 1);
                    int si = sy * w + x;
                    if (valid[si]) {
                        sum += tmp[si];
                        count++;
                    }
                }
                output[index] = (count > 0) ? (sum / count) : tmp[index];
            }
        });
    }

    /**
     * Even row and even column gives red, odd row and odd column gives blue; this matches ch 0 and
     * ch 3 in correct.
     */
    private static BayerColor channelAt(int x, int y) {
        boolean evenRow = (y & 1) == 0;
        boolean evenCol = (x & 1) == 0;
        if (evenRow && evenCol) {
            return BayerColor.RED;
        }
        if (!evenRow && !evenCol) {
            return BayerColor.BLUE;
        }
        return BayerColor.GREEN;
    }

    /**
     * If min exceeds max the result is min. For example, a crop width of 0 pins every sample to
     * cropX.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Compares squared distances, so no square root is needed.
     */
    private static boolean withinRadius(double x, double y, double cx,
            double cy, double radius) {
        double dx = x - cx;
        double dy = y - cy;
        return (dx * dx + dy * dy <= radius * radius);
    }

    // color correction engine
    private double[] sampleChannelAverages(int cx, int cy, int r) {

        // working data structures
        double[] avg = new double[]{0, 0, 0, 0};
        int[] cnt = new int[]{0, 0, 0, 0};
        int num = width * height;
        int cropMaxX = cropX + cropWidth;
        int cropMaxY = cropY + cropHeight;
        // The sampling radius in pixels is half the crop diagonal times r/100. Example: a
        // 6000x4000 crop has a diagonal of about 7211.1, so r = 50 gives about 1802.8.
        double diagonal = Math.sqrt(cropWidth * cropWidth + cropHeight * cropHeight);
        double radius = diagonal / 2.0;
        double radiusPixels = radius * r / 100.0;

        // calculate average for each Bayer plane
        rawData.rewind();

        // calculate average pixel value
        for (int i = 0; i < num; i++) {

            // calculate pixel channel
            int x = i % width;
            int y = i / width;
            int ch = ((y & 1) << 1) | (x & 1);

            // check for out of range pixels
            double p = rawData.getShort() & 0xFFFF;
            // The relative getShort runs before any continue, so the buffer position stays in step
            // with i for every pixel.
            if ((p < minValue) || (p > maxValue)) {
                continue;
            }

            // check if pixel is out of radius
            boolean onRadius = withinRadius(x, y, cx, cy, radiusPixels);
            if (!onRadius) {
                continue;
            }

            // check if pixel is in crop area
            if ((x >= cropX) && (x <= cropMaxX) && (y >= cropY)
                    && (y <= cropMaxY)) {
                // account contribution
                avg[ch] += p; // sum pixel value
                cnt[ch]++;    // increase channel counter
            }
        }

        // avoid division by zero for empty channels
        for (int i = 0; i < avg.length; i++) {
            // An empty channel gets count 1, so its average becomes 0 instead of NaN.
            if (cnt[i] == 0) {
                cnt[i] = 1;
            }
        }

        // apply strength and...
        for (int i = 0; i < avg.length; i++) {
            // Strength scales the sums before division, so 80 yields 0.8 of each mean.
            avg[i] *= (strength / 100.0);
        }
        // ...return average
        return new double[]{avg[0] / cnt[0], avg[1] / cnt[1], avg[2] / cnt[2],
            avg[3] / cnt[3]};
    }

    /**
     * CA-LCC color correction with proper alignment.
     *
     * @param in LCC data
     * @param whiteLevel Maximum output value
     * @param blackLevel Black level
     * @return Corrected image
     */
    public final ByteBuffer correct(ByteBuffer in, int whiteLevel, int blackLevel) {

        // normalize bayer weights
        final int num = width * height;
        // Percentages become factors: a weight of 100 gives 1.0 and 50 gives 0.5.
        final double[] weights = new double[4];
        for (int i = 0; i < bayerWeights.length; i++) {
            weights[i] = (bayerWeights[i] / 100.0);
        }
        // asShortBuffer views start at the buffer's current position, so both buffers are rewound
        // first to make index 0 the first pixel.
        in.rewind();
        rawData.rewind();

        // copy input data and get the reference surface (smoothed if requested)
        short[] lcc = new short[num];
        short[] ref = new short[num];
        in.asShortBuffer().get(lcc);
        // The reference surface is the smoothed copy when either radius is positive; otherwise it
        // is the raw data.
        if ((radiusX > 0) || (radiusY > 0)) {
            // reshape LCC data
            buildSmoothedData(radiusX, radiusY);
            smoothedData.asShortBuffer().get(ref);
        } else {
            // use raw data as reference in case of NO ADDITIONAL smoothing
            rawData.asShortBuffer().get(ref);
        }

        // sample targets and ROI ...
        double[] target; // custom target
        // The crop is set to the whole image, from (0, 0) to (width, height).
        int[] crop = new int[]{0, 0, width, height}; // crop data
        crop[2] += crop[0];
        crop[3] += crop[1];
        double xFactor = (xPercent / 100.0);
        double yFactor = (yPercent / 100.0);

        // ... as even coordinates to keep the Bayer alignment
        int w = (int) (width * xFactor)
                + crop[0];
        int h = (int) (height * yFactor)
                + crop[1];
        // Clearing bit 0 rounds down to an even coordinate, a red site. Example: width 5998 and
        // xPercent 25 give 1499, then 1498.
        w &= (~1);
        h &= (~1);

        // ... and get averaged brightness for each Bayer plane
        switch (mode) {
            case CUSTOM:
                if (radius <= 0) {
                    target = new double[4];
                    // Reads the 2x2 quad at (w, h) from the reference surface, in ch order 0 to 3.
                    target[0] = ref[(h * width) + w] & 0xFFFF;
                    target[1] = ref[(h * width) + w + 1] & 0xFFFF;
                    target[2] = ref[((h + 1) * width) + w] & 0xFFFF;
                    target[3] = ref[((h + 1) * width) + w + 1] & 0xFFFF;
                } else {
                    // Non-CUSTOM modes sample with 100, that is, the full half diagonal.
                    target = sampleChannelAverages(w, h, radius);
                }
                break;
            default:
                target = sampleChannelAverages(w, h, 100);
                break;
        }

        // process raw values
        int[] out = new int[num];
        // Each index writes only out[i] and reads the shared arrays, so the pixels run in
        // parallel.
        IntStream.range(0, num).parallel().forEach((i) -> {
            int y = i / width;
            int x = i % width;
            // bounds check
            if ((x < 0) || (x > crop[2]) || (y < 0) || (y > crop[3])) {
                // copy original value
                out[i] = lcc[i] & 0xFFFF;
                return;
            }

            // mask pixel value and get Bayer channel
            int ch = ((y & 1) << 1) | (x & 1);
            double p = lcc[i] & 0xFFFF;
            double a = ref[i] & 0xFFFF;

            // apply highlight protection
            double strength = 1.0;
            // This local shadows the strength field. Example: minValue 1000 and a = 500 give 0.5;
            // maxValue 60000 and a = 62000 give about 0.968.
            if (a <= minValue) {
                strength = a / minValue;
            } else if (a >= maxValue) {
                strength = maxValue / a;
            }

            // weight correction coefficient with strength ...
            // ... and clamp gain
            double base = (target[ch] - blackLevel) / (a - blackLevel) - 1.0;
            double gain = 1.0 + base * weights[ch] * strength;
            gain = Math.min(gain, maxGain);

            // apply correction
            double corrected = (p - blackLevel) * gain + blackLevel;

            // round value
            int result = (int) Math.round(corrected);

            // clamp value ...
            result = Math.max(0, result);
            // The result is clamped to the range 0..whiteLevel.
            result = Math.min(whiteLevel, result);

            // ... and add to pipeline
            out[i] = result;
        });
        // convert to a short buffer in native byte order
        ByteBuffer results = ByteBuffer.allocateDirect(num << 1).order(ByteOrder.nativeOrder());
        // The output uses native byte order. load stores it as rawData, so later reads and
        // smoothing use native order.
        ShortBuffer shb = results.asShortBuffer();
        for (int i = 0; i < num; i++) {
            shb.put((short) out[i]);
        }
        return results;
    }
}
