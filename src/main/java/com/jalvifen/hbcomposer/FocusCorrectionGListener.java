/*
 * When the watched component loses focus, asks the composer to update correction G, then B, then
 * R, all with ControlSource.TEXT_FIELD and true.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusCorrectionGListener extends FocusAdapter
{
    private HBComposer composer;

    FocusCorrectionGListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent evt)
    {
        composer.updateCorrectionG(ControlSource.TEXT_FIELD, true);
        composer.updateCorrectionB(ControlSource.TEXT_FIELD, true);
        composer.updateCorrectionR(ControlSource.TEXT_FIELD, true);
    }
}
