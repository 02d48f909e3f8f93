/*
 * On a double click only (click count exactly 2), puts "50" in refHorizontalField and calls
 * updateRefHorizontal with ControlSource.TEXT_FIELD to apply it.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseResetRefHorizontalListener extends MouseAdapter
{
    private HBComposer composer;

    MouseResetRefHorizontalListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void mouseClicked(MouseEvent evt)
    {
        if (evt.getClickCount() == 2)
        {
            composer.refHorizontalField.setText("50");
            composer.updateRefHorizontal(ControlSource.TEXT_FIELD);
        }
    }
}
