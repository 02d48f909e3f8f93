/*
 * When the watched component loses focus, calls the composer's updateCorrectionR with
 * ControlSource.TEXT_FIELD and true as arguments.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusCorrectionRListener extends FocusAdapter
{
    private HBComposer composer;

    FocusCorrectionRListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent evt)
    {
        composer.updateCorrectionR(ControlSource.TEXT_FIELD, true);
    }
}
