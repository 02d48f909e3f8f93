package com.jalvifen.hbcomposer;

/**
 * A simple data holder for the calculated crop grid statistics.
 */
public final class CropCounts
{
    /** The total number of ROI crops (rectangles) found in the image. */
    public int frames;

    /** The number of rows arrangement. */
    public int rows;

    /** The number of column arrangement. */
    public int columns;

    /** The pixel width of each individual crop. */
    public int width;

    /** The pixel height of each individual crop. */
    public int height;
}
