/*
 * Double-clicking the noise control fills noiseField with a default picked by
 * structuralOnlyCheckBox and applies it through the composer.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseToggleNoiseListener extends MouseAdapter
{
    private HBComposer composer;

    MouseToggleNoiseListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void mouseClicked(MouseEvent evt)
    {
        // The count must be exactly 2, so single clicks and a third click in a fast series do
        // nothing.
        if (evt.getClickCount() == 2)
        {
            // A double click sets 0 when structuralOnlyCheckBox is checked and 3 otherwise, then
            // applies it.
            composer.noiseField.setText(String.valueOf(composer.structuralOnlyCheckBox.isSelected() ? 0 : 3));
            composer.updateNoiseReduction(ControlSource.TEXT_FIELD);
        }
    }
}
