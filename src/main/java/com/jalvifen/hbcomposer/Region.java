package com.jalvifen.hbcomposer;

/**
 * An entry of a TIFF image file directory: its tag, data type, value count and value.
 */
public class Region {
  public int tag;
  public int type;
  public int count;
  public int value;
}
