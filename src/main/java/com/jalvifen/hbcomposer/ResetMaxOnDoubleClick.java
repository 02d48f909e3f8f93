/*
 * A double-click sets the composer's saturation field to 65535 and applies it through the same
 * text-field update path as typed input; single clicks are ignored.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ResetMaxOnDoubleClick extends MouseAdapter {

    private HBComposer composer;

    ResetMaxOnDoubleClick(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            composer.lccSaturationField.setText("65535");
            composer.updateLccSaturation(ControlSource.TEXT_FIELD);
        }
    }

}
