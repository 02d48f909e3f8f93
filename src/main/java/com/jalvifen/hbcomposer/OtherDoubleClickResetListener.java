/*
 * Mouse listener that writes a fixed value into the composer's vertical reference field on a
 * double click, then runs the composer's vertical update.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class OtherDoubleClickResetListener extends MouseAdapter {

    private HBComposer composer;

    OtherDoubleClickResetListener(HBComposer composer) {
        this.composer = composer;
    }

    // A double click resets the vertical reference to its default.
    @Override
    public final void mouseClicked(MouseEvent event) {
        if (event.getClickCount() == 2) {
            composer.refVerticalField.setText("50");
            // The text is set first, and the update is tagged as coming from the text field.
            composer.updateRefVertical(ControlSource.TEXT_FIELD);
        }
    }

}
