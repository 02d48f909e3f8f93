/*
 * Connects focus loss on one text field to the composer's noise reduction update. Each focusLost
 * event calls updateNoiseReduction with TEXT_FIELD as the source, and nothing else is handled.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Applies the offset field whenever it loses focus, so a typed value takes effect when the user
 * tabs or clicks away without pressing Enter.
 */
final class OffsetFocusListener extends FocusAdapter
{
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Attributes
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    private HBComposer composer;

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    OffsetFocusListener(HBComposer manager) {
        super();

        // The composer reference is kept as given and never checked, so a null one surfaces as a
        // NullPointerException at the first focus loss, not at construction.
        this.composer = manager;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Overridden methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void focusLost(FocusEvent e) {
        // The update runs on every focus loss, including temporary ones and ones where the text
        // was not changed, because neither the event nor the field is inspected first.
        composer.updateNoiseReduction(ControlSource.TEXT_FIELD);
    }
}
