package com.jalvifen.hbcomposer;

/**
 * Which control a value was changed from: its slider or its text field.
 */
enum ControlSource
{
    SLIDER,
    TEXT_FIELD
}
