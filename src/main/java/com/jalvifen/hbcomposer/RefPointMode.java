package com.jalvifen.hbcomposer;

/**
 * How the LCC reference point is taken: the average of a wide circle, or a custom position and
 * radius. The window stores the ordinal and lists the modes in this order.
 */
public enum RefPointMode
{
    AVERAGE,
    CUSTOM
}
