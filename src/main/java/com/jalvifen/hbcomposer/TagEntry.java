package com.jalvifen.hbcomposer;

/**
 * One TIFF directory entry as ImageFile reads it: tag, type and count, then the value or offset,
 * and up to three more values packed in the same field.
 */
final class TagEntry
{
    int tag;
    int type;
    int count;
    int value;
    int value2;
    int value3;
    int value4;
}
