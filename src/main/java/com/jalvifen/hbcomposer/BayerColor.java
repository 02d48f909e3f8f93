package com.jalvifen.hbcomposer;

/**
 * The colour of a site of the Bayer mosaic.
 */
enum BayerColor
{
    RED,
    GREEN,
    BLUE
}
