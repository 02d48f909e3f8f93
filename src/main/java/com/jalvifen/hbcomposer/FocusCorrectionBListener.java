/*
 * When the watched component loses focus, asks the composer to update correction B, then G, then
 * R, all with ControlSource.TEXT_FIELD and true.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusCorrectionBListener extends FocusAdapter
{
    private HBComposer composer;

    FocusCorrectionBListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent evt)
    {
        composer.updateCorrectionB(ControlSource.TEXT_FIELD, true);
        composer.updateCorrectionG(ControlSource.TEXT_FIELD, true);
        composer.updateCorrectionR(ControlSource.TEXT_FIELD, true);
    }
}
