/*
 * On a double click only (click count exactly 2), sets correctionBField to "100" and updates
 * correction B, then G, then R, from ControlSource.TEXT_FIELD with true; other click counts do
 * nothing.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseResetCorrectionBListener extends MouseAdapter
{
    private HBComposer composer;

    MouseResetCorrectionBListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void mouseClicked(MouseEvent evt)
    {
        if (evt.getClickCount() == 2)
        {
            composer.correctionBField.setText("100");
            composer.updateCorrectionB(ControlSource.TEXT_FIELD, true);
            composer.updateCorrectionG(ControlSource.TEXT_FIELD, true);
            composer.updateCorrectionR(ControlSource.TEXT_FIELD, true);
        }
    }
}
