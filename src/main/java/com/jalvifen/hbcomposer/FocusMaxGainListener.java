/*
 * When the watched component loses focus, calls the composer's updateLccMaxGain, passing
 * ControlSource.TEXT_FIELD as the control source.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusMaxGainListener extends FocusAdapter
{
    private HBComposer composer;

    FocusMaxGainListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent evt)
    {
        composer.updateLccMaxGain(ControlSource.TEXT_FIELD);
    }
}
