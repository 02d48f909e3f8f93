/*
 * Listens for mouse clicks. On a double click it writes a value into the composer's peak text
 * field and commits it through the text-field path.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PeakSliderMouseHandler extends MouseAdapter {
    private HBComposer composer;

    PeakSliderMouseHandler(HBComposer composer) {
        this.composer = composer;
    }

    // A double click resets the shaping peak to its default.
    @Override
    public final void mouseClicked(MouseEvent event) {
        // A third rapid click reports a count of 3, so it does not reset again.
        if (event.getClickCount() == 2) {
            composer.shapingPeakField.setText("50");
            composer.updateShapingPeak(ControlSource.TEXT_FIELD);
        }
    }
}
