/*
 * Double-clicking the horizontal blur control writes a default into blurLongField, chosen by
 * structuralOnlyCheckBox, and pushes it through the composer's text-field update path.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseToggleHorizontalBlurListener extends MouseAdapter
{
    private HBComposer composer;

    MouseToggleHorizontalBlurListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void mouseClicked(MouseEvent evt)
    {
        if (evt.getClickCount() == 2)
        {
            // A double click sets 64 when structuralOnlyCheckBox is checked and 0 otherwise, then
            // applies it.
            composer.blurLongField.setText(String.valueOf(composer.structuralOnlyCheckBox.isSelected() ? 64 : 0));
            // Runs the same update that focus loss on the field triggers, so the new blur takes
            // effect at once.
            composer.updateHorizontalBlur(ControlSource.TEXT_FIELD);
        }
    }
}
