/*
 * On a double click only (click count exactly 2), sets correctionGField to "100" and updates
 * correction G, then B, then R, from ControlSource.TEXT_FIELD with true; other click counts do
 * nothing.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseResetCorrectionGListener extends MouseAdapter
{
    private HBComposer composer;

    MouseResetCorrectionGListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void mouseClicked(MouseEvent evt)
    {
        if (evt.getClickCount() == 2)
        {
            composer.correctionGField.setText("100");
            composer.updateCorrectionG(ControlSource.TEXT_FIELD, true);
            composer.updateCorrectionB(ControlSource.TEXT_FIELD, true);
            composer.updateCorrectionR(ControlSource.TEXT_FIELD, true);
        }
    }
}
