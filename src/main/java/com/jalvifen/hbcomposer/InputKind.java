package com.jalvifen.hbcomposer;

/**
 * What an operation reads: one file or a folder of files.
 */
public enum InputKind
{
    FILE,
    FOLDER
}
