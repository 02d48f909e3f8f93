/*
 * Mouse listener that writes a fixed value into the composer's horizontal reference field on a
 * double click, then runs the composer's horizontal update.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DoubleClickResetListener extends MouseAdapter {

    private HBComposer composer;

    DoubleClickResetListener(HBComposer composer) {
        this.composer = composer;
    }

    // A double click resets the horizontal reference to its default.
    @Override
    public final void mouseClicked(MouseEvent event) {
        if (event.getClickCount() == 2) {
            composer.refHorizontalField.setText("50");
            // The text is set first, and the update is tagged as coming from the text field.
            composer.updateRefHorizontal(ControlSource.TEXT_FIELD);
        }
    }

}
