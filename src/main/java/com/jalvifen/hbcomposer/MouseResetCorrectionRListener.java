/*
 * On a double click only (click count exactly 2), puts "100" in correctionRField and calls
 * updateCorrectionR with ControlSource.TEXT_FIELD and true.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseResetCorrectionRListener extends MouseAdapter
{
    private HBComposer composer;

    MouseResetCorrectionRListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void mouseClicked(MouseEvent evt)
    {
        if (evt.getClickCount() == 2)
        {
            composer.correctionRField.setText("100");
            composer.updateCorrectionR(ControlSource.TEXT_FIELD, true);
        }
    }
}
