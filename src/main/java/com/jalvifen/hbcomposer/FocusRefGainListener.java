/*
 * When the watched component loses focus, calls the composer's updateRefGain, passing
 * ControlSource.TEXT_FIELD as the control source.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusRefGainListener extends FocusAdapter
{
    private HBComposer composer;

    FocusRefGainListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent evt)
    {
        composer.updateRefGain(ControlSource.TEXT_FIELD);
    }
}
