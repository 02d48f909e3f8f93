/*
 * When the watched component loses focus, calls the composer's updateNoiseReduction, passing
 * ControlSource.TEXT_FIELD as the control source.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusNoiseListener extends FocusAdapter
{
    private HBComposer composer;

    FocusNoiseListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent evt)
    {
        composer.updateNoiseReduction(ControlSource.TEXT_FIELD);
    }
}
