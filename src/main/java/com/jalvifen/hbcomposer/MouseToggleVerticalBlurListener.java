/*
 * Double-clicking the vertical blur control writes a default into blurShortField, chosen by
 * structuralOnlyCheckBox, and applies it through the composer's text-field update.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseToggleVerticalBlurListener extends MouseAdapter
{
    /**
     * Composer whose fields and update methods this listener reads and drives; it is only assigned
     * in the constructor.
     */
    private HBComposer composer;

    MouseToggleVerticalBlurListener(HBComposer composer)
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
            composer.blurShortField.setText(String.valueOf(composer.structuralOnlyCheckBox.isSelected() ? 64 : 0));
            composer.updateVerticalBlur(ControlSource.TEXT_FIELD);
        }
    }
}
