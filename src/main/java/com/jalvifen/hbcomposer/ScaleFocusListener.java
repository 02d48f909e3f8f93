/*
 * Connects focus loss on the LCC maximum gain field to the composer. Every focusLost event calls
 * updateLccMaxGain with TEXT_FIELD as the source, and the listener does nothing else.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Applies the scale field whenever it loses focus, so a typed value takes effect when the user
 * tabs or clicks away without pressing Enter.
 */
final class ScaleFocusListener extends FocusAdapter
{
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Attributes
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    private HBComposer composer;

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Costructor
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    ScaleFocusListener(HBComposer manager) {
        super();

        // The composer reference is taken as given without a check, so a null one only shows up as
        // a NullPointerException at the first focus loss.
        this.composer = manager;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Overridden methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void focusLost(FocusEvent e) {
        // The focus event is not inspected, so temporary losses, such as switching windows, also
        // trigger the update. Losing focus with unchanged text triggers it as well.
        composer.updateLccMaxGain(ControlSource.TEXT_FIELD);
    }
}
