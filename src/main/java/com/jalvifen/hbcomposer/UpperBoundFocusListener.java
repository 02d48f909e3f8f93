/*
 * Connects focus loss on the LCC saturation field to the composer. Each focusLost event calls
 * updateLccSaturation with TEXT_FIELD as the source, and all other focus events are ignored.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Applies the upper bound field whenever it loses focus, so a typed value takes effect when the
 * user tabs or clicks away without pressing Enter.
 */
final class UpperBoundFocusListener extends FocusAdapter
{
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Attributes
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    private HBComposer composer;

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    UpperBoundFocusListener(HBComposer manager) {
        super();

        // The composer reference is kept as given and never checked, so a null one only fails as a
        // NullPointerException when the field first loses focus.
        this.composer = manager;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Overridden methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void focusLost(FocusEvent e) {
        // Nothing about the event or the text is checked. The update therefore also fires on
        // temporary focus loss, such as moving to another window, and when the threshold text was
        // not edited.
        composer.updateLccSaturation(ControlSource.TEXT_FIELD);
    }
}
