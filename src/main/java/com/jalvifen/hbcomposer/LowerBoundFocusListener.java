/*
 * Connects focus loss on the LCC minimum field to the composer. Every focusLost event calls
 * updateLccMin with TEXT_FIELD as the source, and the listener ignores all other focus events.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Applies the lower bound field whenever it loses focus, so a typed value takes effect when the
 * user tabs or clicks away without pressing Enter.
 */
final class LowerBoundFocusListener extends FocusAdapter
{
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Attributes
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    private HBComposer composer;

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    LowerBoundFocusListener(HBComposer manager) {
        super();

        // The composer reference is kept as given and never checked, so a null one surfaces as a
        // NullPointerException at the first focus loss instead of here.
        this.composer = manager;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Overridden methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void focusLost(FocusEvent e) {
        // Neither e.isTemporary() nor the field text is checked. The update therefore also runs
        // when focus leaves only briefly, for example to another window, and when nothing was
        // edited since the last update.
        composer.updateLccMin(ControlSource.TEXT_FIELD);
    }
}
