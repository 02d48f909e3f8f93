/*
 * On a double click only (click count exactly 2), puts "50" in refRadiusField and calls
 * updateRefRadius with ControlSource.TEXT_FIELD to apply it.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseResetRefRadiusListener extends MouseAdapter
{
    private HBComposer composer;

    MouseResetRefRadiusListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void mouseClicked(MouseEvent evt)
    {
        if (evt.getClickCount() == 2)
        {
            composer.refRadiusField.setText("50");
            composer.updateRefRadius(ControlSource.TEXT_FIELD);
        }
    }
}
