package com.jalvifen.hbcomposer;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.stream.IntStream;

/**
 * Uses an LCC reference frame to correct raw Bayer planes, with optional
 * low-pass filtering of the reference and denoising.
 */

// -------------------------------------------------------------------------

public final class LccProcessor
{

  private static final int SPATIAL_RADIUS = 10; // for denoise

  /**
   * Upper range sigma for the denoise. The local sigma shrinks with guide brightness, and
   * SPATIAL_RADIUS is added to it as a floor.
   */
  private static final int RANGE_SIGMA = 300; // for denoise
    
  private String path = null; // LCC file path

  private int lowThreshold = 0; // low pixel level threshold
  
  private int highThreshold = 0; // high pixel level threshold

  private int gainLimit = 0;  // upper limit of the correction factor

  /**
   * Indexed by Bayer position ((y & 1) << 1) | (x & 1): 0 is even row and even column, 3 is odd
   * row and odd column. Green fills both 1 and 2.
   */
  private final int[] gains; // correction gains (percent) per Bayer channel

  private int denoiseStrength;

  private int blurRadiusX = 0; // low-pass blur radius (X axis)

  private int blurRadiusY = 0; // low-pass blur radius (Y axis)

  private int offsetX = 0;     // X offset (percent) of the reference point

  private int offsetY = 0;     // Y offset (percent) of the reference point

  private int width = 0;       // LCC picture width

  private int height = 0;      // LCC picture height

  private int roiX = 0;        // X origin of LCC active area (crop)

  private int roiY = 0;        // Y origin of LCC active area (crop)

  private int roiWidth = 0;    // width of LCC active area (crop)

  private int roiHeight = 0;   // height of LCC active area (crop)

  private ByteBuffer pixels = null; // LCC pixel data

  private short[] blurredPixels = null; // low-pass filtered image
  
  private int curveRadius; // sampling radius (percent) for reference averages
  
  private int strength; // scale (percent) of reference averages
  
  private CorrectionMode mode; // correction mode

  private boolean preprocessed; // correct LCC on load, skip low-pass filtering

  private boolean lccCorrected; // pixels hold the corrected LCC, so correct() skips the low-pass filter
  
  // -------------------------------------------------------------------------

  /**
   * Constructs an LccProcessor and loads the LCC file.
   * 
   * @param path LCC path.
   * @param lowThreshold Low pixels treshhold.
   * @param highThreshold High pixels treshhold.
   * @param mode Correction mode.
   * @param gainLimit Gain limit.
   * @param gainRed Red channel gain.
   * @param gainGreen Green channel gain.
   * @param gainBlue Blue channel gain.
   * @param blurRadiusX Low-pass filter blur radius on X-axis.
   * @param blurRadiusY Low-pass filter blur radius on Y-axis.
   * @param offsetX X-axis offset.
   * @param offsetY Y-axis offset.
   * @param curveRadius sampling radius (percent) for reference averages
   * @param strength scale (percent) of reference averages
   * @param preprocessed correct LCC on load and skip low-pass filtering?
   * @param denoiseStrength denoise gain
   */
  public LccProcessor(String path,
                      int lowThreshold,
                      int highThreshold,
                      CorrectionMode mode,
                      int gainLimit,
                      int gainRed,
                      int gainGreen,
                      int gainBlue,
                      int blurRadiusX,
                      int blurRadiusY,
                      int offsetX,
                      int offsetY,
                      int curveRadius,
                      int strength,
                      boolean preprocessed,
                      int denoiseStrength)
  {
    this.path = path;
    this.highThreshold = highThreshold;
    this.lowThreshold = lowThreshold;
    this.mode = mode;
    this.gainLimit = gainLimit;
    this.blurRadiusX = blurRadiusX;
    this.blurRadiusY = blurRadiusY;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.curveRadius = curveRadius;
    this.strength = strength;
    this.preprocessed = preprocessed;
    this.denoiseStrength = denoiseStrength;
    
    // init gains
    this.gains = new int[4];
    // Gains must be filled before load(), because a preprocessed load runs correct(), which reads
    // them.
    this.gains[0] = gainRed;
    this.gains[1] = gainGreen;
    this.gains[2] = gainGreen;
    this.gains[3] = gainBlue;
        
    // load the LCC file
    this.load();
  }
  
  // copy constructor
  public LccProcessor(LccProcessor lp)
  {
    // pixels and blurredPixels are shared with the source until load() reassigns them. With a null
    // or empty path nothing is reloaded and they stay shared.
    this.path = lp.path;
    this.highThreshold = lp.highThreshold;
    this.lowThreshold = lp.lowThreshold;
    this.gainLimit = lp.gainLimit;
    this.blurRadiusX = lp.blurRadiusX;
    this.blurRadiusY = lp.blurRadiusY;
    this.offsetX = lp.offsetX;
    this.offsetY = lp.offsetY;
    this.width = lp.width;
    this.height = lp.height;
    this.roiX = lp.roiX;
    this.roiY = lp.roiY;
    this.roiWidth = lp.roiWidth;
    this.roiHeight = lp.roiHeight;
    this.pixels = lp.pixels;
    this.blurredPixels = lp.blurredPixels;
    this.mode = lp.mode;
    this.curveRadius = lp.curveRadius;
    this.strength = lp.strength;
    this.preprocessed = lp.preprocessed;
    this.lccCorrected = lp.lccCorrected;
    this.denoiseStrength = lp.denoiseStrength;
    
    // copy gains
    this.gains = new int[4];
    // Copied into a new array, so later gain changes on either instance do not affect the other.
    System.arraycopy(lp.gains, 0, this.gains, 0, this.gains.length);
    
    // reload the LCC file
    this.load();
  }
  
  // -------------------------------------------------------------------------
  
  /**
   * Loads the LCC file at the current path.
   */
  private void load()
  {
    // A null or empty path leaves every field unchanged. Any failure while reading is rethrown
    // unchecked, with the path in the message.
    if (this.path != null && !this.path.isEmpty())
    {
      try (MappedTiffFile lcc = new MappedTiffFile(this.path, "r")) {
        this.pixels = lcc.getPixelBuffer();
        this.lccCorrected = false;
        this.width = lcc.getWidth();
        this.height = lcc.getHeight();
        this.roiX = lcc.getCropOriginX();
        this.roiY = lcc.getCropOriginY();
        this.roiWidth = lcc.getCropSizeX();
        this.roiHeight = lcc.getCropSizeY();
        // correct() needs the size and ROI set just above, and it uses this.pixels as its own
        // reference. lccCorrected is set only afterwards, so this correction still uses the
        // configured blur, while later calls use the corrected LCC unblurred. The blur radii stay
        // as configured, so a copy or a new path is corrected with the same blur.
        if (this.preprocessed)
        {
          // correct the LCC now and disable later low-pass filtering
          this.pixels = this.correct(this.pixels, lcc.whiteLevel,
                                     lcc.blackLevel);
          this.lccCorrected = true;
        }
      }
      catch (Exception e)
      {
        throw new RuntimeException("Error loading LCC file: " +
                                   this.path, e);
      }
    }
  }
  
  // -------------------------------------------------------------------------
  
  // get / set LCC path

  /**
   * Gets the LCC path.
   * 
   * @return the LCC path.
   */
  @SuppressWarnings("unused")
private String getPath()
  {
    return this.path;
  }

  /**
   * Sets the LCC path and reloads the LCC file.
   * 
   * @param newPath the LCC path to set.
   */
  public final void setPath(String newPath)
  {
    // The path is assigned before loading, so an unreadable path throws but stays stored.
    this.path = newPath;
    this.load();
  }
  
  // -------------------------------------------------------------------------
  
  // get / set low pixel level threshold treshhold
  
  /**
   * Gets the low pixel level treshhold.
   * 
   * @return the low pixel level treshhold.
   */
  @SuppressWarnings("unused")
  private int getLowThreshold()
  {
    return this.lowThreshold;
  }

  /**
   * Sets the low pixel level treshhold.
   * 
   * @param lowThreshold the low pixel level treshhold to set.
   */
  @SuppressWarnings("unused")
  private void setLowThreshold(int lowThreshold)
  {
    this.lowThreshold = lowThreshold;
  }

  // -------------------------------------------------------------------------
  
  // get / set high pixel level threshold treshhold
  
  /**
   * Gets the high pixel level treshhold.
   * 
   * @return the high pixel level treshhold.
   */
  @SuppressWarnings("unused")
  private int getHighThreshold()
  {
    return this.highThreshold;
  }

  /**
   * Sets the high pixel level threshold treshhold.
   * 
   * @param highThreshold the high pixel level treshhold to set.
   */
  @SuppressWarnings("unused")
  private void setHighThreshold(int highThreshold)
  {
    this.highThreshold = highThreshold;
  }

  // -------------------------------------------------------------------------
  
  // get / set gain limit treshhold
  
  /**
   * Gets the gain limit.
   * 
   * @return the gain limit.
   */
  @SuppressWarnings("unused")
  private int getGainLimit()
  {
    return this.gainLimit;
  }

  /**
   * Sets the gain limit.
   * 
   * @param gainLimit the gain limit to set.
   */
  @SuppressWarnings("unused")
  private void setGainLimit(int gainLimit)
  {
    this.gainLimit = gainLimit;
  }

  // -------------------------------------------------------------------------
 
  // get / set red channel gain;

  /**
   * Gets the red channel gain.
   * 
   * @return the gain red value.
   */
  @SuppressWarnings("unused")
  private int getGainRed()
  {
    return this.gains[0];
  }

  /**
   * Sets the red channel gain.
   * 
   * @param gainRed the gain red value to set.
   */
  @SuppressWarnings("unused")
  private void setGainRed(int gainRed)
  {
    this.gains[0] = gainRed;
  }

  // -------------------------------------------------------------------------
  
  // get / set green channel gain;

  /**
   * Gets the green channel gain.
   * 
   * @return the gain green value.
   */
  @SuppressWarnings("unused")
  private int getGainGreen()
  {
    return this.gains[1];
  }

  /**
   * Sets the green channel gain.
   * 
   * @param gainGreen the gain green value to set.
   */
  @SuppressWarnings("unused")
  private void setGainGreen(int gainGreen)
  {
    // Both green Bayer positions are always kept equal.
    this.gains[1] = this.gains[2] = gainGreen;
  }

  // -------------------------------------------------------------------------
  
  // get / set blue channel gain;

  /**
   * Gets the blue channel gain.
   * 
   * @return the gain blue value.
   */
  @SuppressWarnings("unused")
  private int getGainBlue()
  {
    return this.gains[3];
  }

  /**
   * Sets the blue channel gain.
   * 
   * @param gainBlue the gain blue value to set.
   */
  @SuppressWarnings("unused")
  private void setGainBlue(int gainBlue)
  {
    this.gains[3] = gainBlue;
  }

  // -------------------------------------------------------------------------
  
  // get / set the low pass filter blur parameter on X axis

  /**
   * Gets the low-pass filter blur radius on X-axis.
   * 
   * @return the low-pass filter blur radius on X-axis.
   */
  @SuppressWarnings("unused")
  private int getBlurRadiusX()
  {
    return this.blurRadiusX;
  }

  /**
   * Sets the low-pass filter blur radius on X-axis.
   * 
   * @param blurRadiusX the blurRadiusX to set.
   */
  @SuppressWarnings("unused")
  private void setBlurRadiusX(int blurRadiusX)
  {
    this.blurRadiusX = blurRadiusX; 
  }
  
  // -------------------------------------------------------------------------
  
  // get / set the low pass filter blur parameter on Y axis

  /**
   * Gets the low-pass filter blur radius on Y-axis.
   * 
   * @return the low-pass filter blur radius on Y-axis.
   */
  @SuppressWarnings("unused")
  private int getBlurRadiusY()
  {
    return this.blurRadiusY;
  }

  /**
   * Sets the low-pass filter blur radius on Y-axis.
   * 
   * @param blurRadiusY the blurRadiusY to set.
   */
  @SuppressWarnings("unused")
  private void setBlurRadiusY(int blurRadiusY)
  {
    this.blurRadiusY = blurRadiusY;
  }

  // -------------------------------------------------------------------------

  // get / set reference point offset on X axis
  
  /**
   * Returns the reference point offset on X axis.
   * 
   * @return the offsetX
   */
  @SuppressWarnings("unused")
  private int getOffsetX()
  {
    return this.offsetX;
  }

  /**
   * Sets the reference point offset on X axis.
   * 
   * @param offsetX the offsetX to set
   */
  @SuppressWarnings("unused")
  private void setOffsetX(int offsetX)
  {
    this.offsetX = offsetX;
  }

  // -------------------------------------------------------------------------
  
  // get / set reference point offset on Y axis
  
  /**
   * Returns the reference point offset on Y axis.
   * 
   * @return the offsetY
   */
  @SuppressWarnings("unused")
  private int getOffsetY()
  {
    return this.offsetY;
  }

  /**
   * Sets the reference point offset on Y axis.
   * 
   * @param offsetY the offsetY to set
   */
  @SuppressWarnings("unused")
  private void setOffsetY(int offsetY)
  {
    this.offsetY = offsetY;
  }

  // -------------------------------------------------------------------------
  
  // get / set correction mode
  
  /**
   * Gets the correction mode.
   * 
   * @return the correction mode.
   */
  @SuppressWarnings("unused")
  private CorrectionMode getMode()
  {
    return this.mode;
  }

  /**
   * Sets the correction mode.
   * 
   * @param mode the correction mode to set.
   */
  @SuppressWarnings("unused")
  private void setMode(CorrectionMode mode)
  {
    this.mode = mode;
  }
  
  // -------------------------------------------------------------------------
  
  // get / set sampling radius
  
  /**
   * Gets the sampling radius.
   * 
   * @return the curveRadius.
   */
  @SuppressWarnings("unused")
  private int getCurveRadius()
  {
    return this.curveRadius;
  }

  /**
   * Sets the sampling radius.
   * 
   * @param radius the sampling radius to set.
   */
  @SuppressWarnings("unused")
  private void setCurveRadius(int radius)
  {
    this.curveRadius = radius;
  }

  // -------------------------------------------------------------------------
  
  // get / set reference averages scale
  
  /**
   * Gets the reference averages scale percent.
   * 
   * @return the strength.
   */
  @SuppressWarnings("unused")
  private int getStrength()
  {
    return this.strength;
  }

  /**
   * Sets the reference averages scale percent.
   * 
   * @param strength the scale percent to set.
   */
  @SuppressWarnings("unused")
  private void setStrength(int strength)
  {
    this.strength = strength;
  }
  
  // -------------------------------------------------------------------------
  
  // get / set preprocessed flag
  
  /**
   * Is the LCC corrected on load?
   * 
   * @return the preprocessed LCC flag.
   */
  @SuppressWarnings("unused")
  private boolean isPreprocessed()
  {
    return this.preprocessed;
  }
  
  @SuppressWarnings("unused")
  private void setPreprocessed(boolean preprocessed)
  {
    this.preprocessed = preprocessed;
  }

  // -------------------------------------------------------------------------
  
  // get / set the denoise gain

  /**
   * Gets the denoise gain.
   * 
   * @return the denoise gain (0 means no denoising)
   */
  @SuppressWarnings("unused")
  private int getDenoiseStrength()
  {
    return this.denoiseStrength;
  }

  @SuppressWarnings("unused")
  private void setDenoiseStrength(int denoiseStrength)
  {
    this.denoiseStrength = denoiseStrength;
  }
  
  // -------------------------------------------------------------------------
  
  /**
   * Bilateral filter on same-color Bayer neighbours, with a range sigma
   * driven by the guide image.
   *
   * @param image input pixels
   * @param guide guide pixels (16-bit)
   * @param width image width
   * @param height image height
   * @param spatialRadius spatial kernel radius
   * @return the filtered pixels
   */
  private static int[] bilateralDenoise(int[] image,
                                        short[] guide,
                                        int width,
                                        int height,
                                        int spatialRadius)
  {
    // Both arrays must hold exactly width * height entries.
    if (image.length != width * height || guide. length != width * height)
    {
      throw new IllegalArgumentException("Image dimensions do not match.");
    }

    int[] denoised = new int[width * height];
    // For example, radius 10 gives a spatial sigma of about 6.67.
    final double spatialSigma = spatialRadius / 1.5;

    // Precompute spatial weights
    double[][] spatialWeights = new double [2 * spatialRadius + 1]
                                           [2 * spatialRadius + 1];
    for (int j = -spatialRadius; j <= spatialRadius; j++)
    {
      for (int k = -spatialRadius; k <= spatialRadius; k++)
      {
        spatialWeights[j + spatialRadius][k + spatialRadius] =
          Math.exp(-(k * k + j * j) /
                   (2.0 * spatialSigma * spatialSigma));
      }
    }

    // Rows run in parallel. Each row writes only its own entries of denoised and only reads image
    // and guide.
    IntStream.range(0, height).parallel().forEach(y -> {
      for (int x = 0; x < width; x++)
      {
        int index = y * width + x;
        int centerPixelValue = image[index];

        int parityX = x % 2;
        int parityY = y % 2;

        // Guide 0 gives 300 + 10 = 310 and guide 65535 gives 10. Brighter guide pixels get a
        // narrower range, so they are smoothed less across intensity differences.
        double currentRangeSigma =
          (1.0 - ((guide[index] & 0xFFFF) / 65535.0)) * RANGE_SIGMA +
            SPATIAL_RADIUS;
        // Stored as 2 * sigma^2 for the exponent, for example 310 becomes 192200.
        currentRangeSigma = 2.0 * currentRangeSigma * currentRangeSigma;

        double weightedSum = 0;
        double totalWeight = 0;

        for (int j = -spatialRadius; j <= spatialRadius; j++)
        {
          int ny = y + j;
          if (ny < 0 || ny >= height)
          {
            continue;
          }

          for (int k = -spatialRadius; k <= spatialRadius; k++)
          {
            int nx = x + k;
            if (nx < 0 || nx >= width)
            {
              continue;
            }

            // Only neighbours with the same row and column parity are used, so only one Bayer
            // colour is mixed.
            if (nx % 2 != parityX || ny % 2 != parityY)
            {
              continue;
            }

            int neighborPixelValue = image[ny * width + nx];
            double intensityDiff = centerPixelValue - neighborPixelValue;

            double rangeWeight =
              Math.exp(-(intensityDiff * intensityDiff) / currentRangeSigma);
            double spatialWeight = spatialWeights[j + spatialRadius][k + spatialRadius];
            double weight = spatialWeight * rangeWeight;

            weightedSum += neighborPixelValue * weight;
            totalWeight += weight;
          }
        }

        double filteredValue = totalWeight > 0 ? (weightedSum / totalWeight) :
                                                  centerPixelValue;

        denoised[index] = (short)Math.min(0xFFFF,
                                          Math.max(0, (int)Math.round(filteredValue)));
      }
    });

    return denoised;
  }
  
  // -------------------------------------------------------------------------

  /**
   * Blurs the LCC pixels with the native box blur and stores the result
   * in blurredPixels.
   *
   * @param radiusTargetX - Horizontal blur radius.
   * @param radiusTargetY - Vertical blur radius.
   *
   */
  private void boxBlur(int radiusTargetX,
                              int radiusTargetY)
  { 

    // Rewind buffer and load pixel data into heap
    this.pixels.rewind();
    // Reads the whole LCC from position 0. The view uses the byte buffer's byte order.
    final ShortBuffer shortBuffer = this.pixels.asShortBuffer();

    // Allocate heap arrays for input
    int numPixels =  this.width * this.height;
    // Briefly holds the unblurred input, then is replaced by the native result.
    this.blurredPixels = new short[numPixels];
    shortBuffer.get(this.blurredPixels);

    // Allocate heap for result
    final short[] result = new short[numPixels];

    // Input and output are separate arrays; the blur also receives the ROI.
    HbcNativeMethods.nativeBoxBlur(this.blurredPixels,
                                   result,
                                   this.width,
                                   this.height,
                                   radiusTargetX,
                                   radiusTargetY,
                                   this.roiX,
                                   this.roiY,
                                   this.roiWidth,
                                   this.roiHeight,
                                   3);
    
    this.blurredPixels = result;
  }
  
  // -------------------------------------------------------------------------
  
  /**
   * Averages one Bayer color plane, first horizontally, then vertically,
   * with sample positions clamped to the ROI.
   * 
   * @param input input pixels
   * @param output output pixels
   * @param width image width
   * @param height image height
   * @param radiusX horizontal averaging radius
   * @param radiusY vertical averaging radius
   * @param bayerColorPlaneIndex color plane to average
   */

  private void averageColorPlane(short[] input,
                                        short[] output,
                                        int width,
                                        int height,
                                        int radiusX,
                                        int radiusY,
                                        BayerChannel bayerColorPlaneIndex) {
    int[] sumBuffer = new int[width * height];
    boolean[] colorPlaneMask = new boolean[width * height];

    final int maxX = this.roiX + this.roiWidth;
    final int maxY = this.roiY + this.roiHeight;

    // identify the correct channel for every pixel
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Even row with even column is RED, odd row with odd column is BLUE, and the rest is
        // GREEN. This is the same rule as bayerChannelAt.
        final boolean isEvenRow = (y & 1) == 0;
        final boolean isEvenCol = (x & 1) == 0;
        BayerChannel channel = isEvenRow && isEvenCol ? BayerChannel.RED :
                               !isEvenRow && !isEvenCol ? BayerChannel.BLUE :
                               BayerChannel.GREEN;
        if (channel == bayerColorPlaneIndex)
        {
          colorPlaneMask[y * width + x] = true;
        }
      }
    }

    // Rows run in parallel. The vertical pass below starts only after forEach returns, so it sees
    // every horizontal result.
    IntStream.range(0, height).parallel().forEach(i -> {
      for (int j = 0; j < width; j++)
      {
        // match the selected color plane
        if (!colorPlaneMask[i * width + j])
        {
          continue;
        }
        int sum = 0;
        int count = 0;
        // First pass: Horizontal averaging
        for (int h = -radiusX; h <= radiusX; h++)
        {
          // clamp sample position to the ROI
          int sampleX_clamped = clamp(j + h, this.roiX, maxX - 1);
          if (colorPlaneMask[i * width + sampleX_clamped])
          {
            sum += input[i * width + sampleX_clamped];
            count++;
          }
        }
        // Integer division truncates, for example 7 / 2 = 3.
        sumBuffer[i * width + j] = count > 0 ? sum / count : input[i * width + j];
      }
    });

    // Second pass: Vertical averaging
    IntStream.range(0, width).parallel().forEach(j -> {
      for (int i = 0; i < height; i++)
      {
        if (!colorPlaneMask[i * width + j])
        {
          continue;
        }
        int sum = 0;
        int count = 0;
        for (int v = - radiusY; v <= radiusY; v++)
        {
          int sampleY_clamped = clamp(i + v, this.roiY, maxY - 1);
          if (colorPlaneMask[sampleY_clamped * width + j])
          {
            sum += sumBuffer[sampleY_clamped * width + j];
            count++;
          }
        }
        // Only pixels of the chosen plane are written; the other entries of output are left as
        // they were.
        output[i * width + j] = (short) (count > 0 ? sum / count : sumBuffer[i * width + j]);
      }
    });
  }

  // -------------------------------------------------------------------------

  /**
   * Identifies the Bayer color plane for a given pixel position.
   *
   * @param x The x-coordinate of the pixel.
   * @param y The y-coordinate of the pixel.
   * @return The corresponding Bayer color plane channel (RED, GREEN or
   *         BLUE).
   */
  private static BayerChannel bayerChannelAt(int x, int y) {
    // Must stay in step with the mask rule in averageColorPlane. GREEN covers both mixed-parity
    // positions.
    boolean isEvenRow = (y & 1) == 0;
    boolean isEvenCol = (x & 1) == 0;
    return (isEvenRow && isEvenCol) ? BayerChannel.RED :
           (!isEvenRow && !isEvenCol) ? BayerChannel.BLUE :
           BayerChannel.GREEN;
  }

  // -------------------------------------------------------------------------

  /**
   * Clamps a value to be within a specified range.
   *
   * @param value The value to clamp.
   * @param min   The minimum allowed value.
   * @param max   The maximum allowed value.
   * @return The clamped value.
   */
  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  // --------------------------------------------------------------------------------------------

  /**
   * Checks whether a point lies within the given radius of a center point.
   *
   * @param x       The x-coordinate of the point.
   * @param y       The y-coordinate of the point.
   * @param centerX The x-coordinate of the center.
   * @param centerY The y-coordinate of the center.
   * @param radius The radius.
   * @return True if the point is within the radius, false otherwise.
   */
  private static boolean withinRadius(double x,
                                      double y,
                                      double centerX,
                                      double centerY,
                                      double radius) {
    double dx = x - centerX;
    double dy = y - centerY;
    // Squared distances avoid a square root. Points exactly on the circle count as inside.
    return dx * dx + dy * dy <= radius * radius;
  }

  // --------------------------------------------------------------------------------------------

  /**
   * Measures the average LCC value of each Bayer channel inside a circle
   * around the given center, within the ROI and the pixel thresholds, and
   * scales it by strength.
   * 
   * @param centerX x of the circle center
   * @param centerY y of the circle center
   * @param radius radius in percent (0-100) of half the ROI diagonal
   * @return channel averages indexed by Bayer position
   */
  private double[] measureChannelAverages(int centerX,
                                          int centerY,
                                          int radius)
  {

    // Initialize sums and counts
    double sums[] = { 0.d, 0.d, 0.d, 0.d };
    int counts[] = { 0, 0, 0, 0 };

    final int numPixels = this.width * this.height;

    final int maxX = this.roiX + this.roiWidth;
    final int maxY = this.roiY + this.roiHeight;

    final double centerX_d = centerX;
    final double centerY_d = centerY;

    // Half the ROI diagonal. For a 6000 x 4000 ROI this is about 3605.6, so radius 50 gives about
    // 1802.8 pixels.
    final double radius_d =
      Math.sqrt(this.roiWidth * this.roiWidth +
                this.roiHeight * this.roiHeight) / 2.d;
    final double absRadius = radius_d * radius / 100.;

    // Reads are relative, so each getShort() returns the next row-major pixel starting from 0.
    this.pixels.rewind();

    // accumulate channel sums
    for (int i = 0; i < numPixels; i += 1) {
      final int x = i % this.width;
      final int y = i / this.width;
      
      // Same Bayer position index as gains.
      final int idx = ((y & 1) << 1) | (x & 1);

      final double val = this.pixels.getShort() & 0xFFFF;

      // Threshold check
      if ((val < this.lowThreshold) ||
          (val > this.highThreshold)) {
        continue;
      }
      
      if (withinRadius(x, y, centerX_d, centerY_d, absRadius)) {

        if ((x >= this.roiX) && (x <= maxX) && (y >= this.roiY) &&
            (y <= maxY)) {
          sums[idx] += val;
          counts[idx]++;
        }
      }
    }

    // Prevent division by zero
    for (int i = 0; i < counts.length; i++) {
      // A channel with no samples gets count 1, so its average comes out as 0 rather than NaN.
      if (counts[i] == 0) {
        counts[i]++;
      }
    }

    // scale by strength
    for (int i = 0; i < sums.length; i++) {
      // For example, strength 90 turns an average of 1000 into 900.
      sums[i] *= (this.strength / 100.);
    }

    // Compute the average for each channel (simple average)
    return new double[] { sums[0] / counts[0],
                          sums[1] / counts[1],
                          sums[2] / counts[2],
                          sums[3] / counts[3] };
  }

  // --------------------------------------------------------------------------------------------
  
  /**
   * Corrects the given raw plane using the LCC as reference.
   * 
   * @param pixels
   *          Input raw bit plane as ByteBuffer.
   * @param whiteLevel
   *          The white level (upper clamp of the output).
   * @param blackLevel
   *          The black level.
   * @return The new correction bit plane.
   */
  public final ByteBuffer correct(ByteBuffer pixels, int whiteLevel, int blackLevel)
  {
    int wid = this.width;
    int hei = this.height;

    final int numPixels = wid * hei;

    // prepare output buffer
    ByteBuffer outBuf = ByteBuffer.allocateDirect(numPixels * 2).order(pixels.order());

    final double correctionDivider = 100.;
    final double[] correctionGains = new double[4];

    for (int i = 0; i < this.gains.length; i++)
    {
      // Percent becomes a factor: 100 applies the full correction and 50 applies half.
      correctionGains[i] = this.gains[i] / correctionDivider;
    }

    // processed area
    final int maxX = wid;
    final int maxY = hei;
    
    // Both buffers are read relatively, so they must start at 0. The input must hold at least
    // width * height shorts of the LCC size.
    pixels.rewind();
    this.pixels.rewind();

    ShortBuffer outShortBuf = null;

    short[] input = new short[numPixels];
    ShortBuffer inShortBuf = pixels.asShortBuffer();
    inShortBuf.get(input);

    short[] blurred = null;
    int[] output;

    // use the blurred reference if a blur radius is set and the LCC is not corrected yet
    if (!this.lccCorrected && (this.blurRadiusX > 0 || this.blurRadiusY > 0))
    {
      // The blur is recomputed on every call and replaces blurredPixels.
      this.boxBlur(this.blurRadiusX, this.blurRadiusY);
      blurred = this.blurredPixels;
    } else {
      // Without blur, the reference is a plain copy of the LCC.
      blurred = new short[numPixels];
      this.pixels.asShortBuffer().get(blurred);
    }

    output = new int[numPixels];

    double x_f = 0.d;
    double y_f = 0.d;
    
    double[] chromaCorrection = new double[4];
    
    x_f = wid * (this.offsetX / 100.d);
    y_f = hei * (this.offsetY / 100.d);

    // Rounded down to even coordinates, so (x, y) is the top-left of a 2x2 Bayer cell. For
    // example, width 6001 at offset 33 gives 1980.33, which becomes 1980.
    int x = (int)x_f & ~1;
    int y = (int)y_f & ~1;

    // Modes other than CUSTOM always average over the full half-diagonal circle around the
    // reference point.
    switch (this.mode)
    {
      case CUSTOM:
        if (this.curveRadius > 0)
        {
          chromaCorrection = measureChannelAverages(x, y, this.curveRadius);
        }
        else
        { 
          // Reads the four pixels of the reference cell in Bayer index order. x + 1 and y + 1 must
          // lie inside the image.
          chromaCorrection[0] = blurred[y * this.width + x] & 0xFFFF;
          chromaCorrection[1] = blurred[y * this.width + x + 1] & 0xFFFF;
          chromaCorrection[2] = blurred[(y + 1) * this.width + x] & 0xFFFF;
          chromaCorrection[3] = blurred[(y + 1) * this.width + x + 1] & 0xFFFF;
        }
        break;
      default:
        chromaCorrection = measureChannelAverages(x, y, 100);
    }

    // effectively final copies for the lambda
    final double[] correction_fixed = chromaCorrection;
    final int[] output_fixed = output;

    final short[] blurred_fixed = blurred;
    
    // pixel-level correction loop
    IntStream.range(0, numPixels).parallel().forEach(i -> {
      int y_local = i / wid;
      int x_local = i % wid;

      if (x_local < 0 || x_local > maxX || y_local < 0 || y_local > maxY)
      {
        // copy input outside the processed area
        output_fixed[i] = input[i];
        return;
      }

      final int channelIndex = ((y_local & 1) << 1) | (0x1 & x_local);

      final double input_v = input[i] & 0xFFFF;
      final double blurred_v = blurred_fixed[i] & 0xFFFF;
      
      double lutWeight = 1.d;

      // weaken correction in dark and bright reference areas
      if (blurred_v <= this.lowThreshold)
      {
        // For example, lowThreshold 1000 and reference 500 gives weight 0.5. Near highThreshold the
        // weight falls as highThreshold / reference.
        lutWeight = blurred_v / this.lowThreshold;
      }
      else if (blurred_v >= this.highThreshold)
      {
        lutWeight = this.highThreshold / blurred_v;
      }

      // the correction factor is capped by the gain limit
      final double gainlimit = this.gainLimit;
      final double channelCorrection = correction_fixed[channelIndex];

      // ratio of reference value to local LCC value, black level removed
      final double corr = 1. + ((channelCorrection - blackLevel) /
                                  (blurred_v - blackLevel) - 1.) *
                                  correctionGains[channelIndex] * lutWeight;
      
      // Only the upper end is capped by gainLimit; a corr below 1 darkens the pixel whatever the
      // limit.
      int corrected =
        (int)(Math.round((input_v - blackLevel) *
              Math.min(corr, gainlimit) + blackLevel));
      // The result is kept within 0..whiteLevel.
      output_fixed[i] = Math.min(whiteLevel, Math.max(0, corrected));
    });

    if (this.denoiseStrength != 0)
    {
      // Runs after clamping, with the reference as guide. Its result is written out without
      // another whiteLevel clamp.
      output = HbcNativeMethods.bilateralDenoise(output,
                                                blurred_fixed,
                                                wid,
                                                hei,
                                                SPATIAL_RADIUS,
                                                RANGE_SIGMA,
                                                this.denoiseStrength);
    }
    
    outShortBuf = outBuf.asShortBuffer();

    // Relative puts on the view fill outBuf from byte 0, leaving outBuf's own position at 0.
    for (int i = 0; i < output.length; i++)
    {
      outShortBuf.put((short)output[i]);
    }

    return outBuf;
  }

  // -------------------------------------------------------------------------
  
}
