/*
 * On a double click only (click count exactly 2), puts "50" in refVerticalField and calls
 * updateRefVertical with ControlSource.TEXT_FIELD to apply it.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseResetRefVerticalListener extends MouseAdapter
{
    private HBComposer composer;

    MouseResetRefVerticalListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void mouseClicked(MouseEvent evt)
    {
        if (evt.getClickCount() == 2)
        {
            composer.refVerticalField.setText("50");
            composer.updateRefVertical(ControlSource.TEXT_FIELD);
        }
    }
}
