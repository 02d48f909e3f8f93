/*
 * A double-click sets the composer's minimum field to 0 and applies it through updateLccMin as a
 * text-field change; other click counts do nothing.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ResetZeroOnDoubleClick extends MouseAdapter {

    private HBComposer composer;

    ResetZeroOnDoubleClick(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            composer.lccMinField.setText("0");
            composer.updateLccMin(ControlSource.TEXT_FIELD);
        }
    }

}
