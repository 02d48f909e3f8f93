/*
 * On a double click only (click count exactly 2), puts "100" in lccMaxGainField and calls
 * updateLccMaxGain with ControlSource.TEXT_FIELD to apply it.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseResetMaxGainListener extends MouseAdapter
{
    private HBComposer composer;

    MouseResetMaxGainListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void mouseClicked(MouseEvent evt)
    {
        if (evt.getClickCount() == 2)
        {
            composer.lccMaxGainField.setText("100");
            composer.updateLccMaxGain(ControlSource.TEXT_FIELD);
        }
    }
}
