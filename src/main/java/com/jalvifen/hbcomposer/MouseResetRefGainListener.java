/*
 * On a double click only (click count exactly 2), puts "100" in refGainField and calls
 * updateRefGain with ControlSource.TEXT_FIELD to apply it.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseResetRefGainListener extends MouseAdapter
{
    private HBComposer composer;

    MouseResetRefGainListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void mouseClicked(MouseEvent evt)
    {
        if (evt.getClickCount() == 2)
        {
            composer.refGainField.setText("100");
            composer.updateRefGain(ControlSource.TEXT_FIELD);
        }
    }
}
