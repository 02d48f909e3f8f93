/*
 * Mutable holder of five public int fields with no behavior.
 */
package com.jalvifen.hbcomposer;

public final class CropBounds
{
    public int type, tag, value, count, frame;
}
