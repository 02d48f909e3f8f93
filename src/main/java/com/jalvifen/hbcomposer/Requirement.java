package com.jalvifen.hbcomposer;

/**
 * Whether an operation takes an LCC file: none, one the user may pick, one the user must pick, or
 * LCC files it finds beside the images itself.
 */
public enum Requirement
{
    NONE,
    OPTIONAL,
    MANDATORY,
    IMPLICIT
}
