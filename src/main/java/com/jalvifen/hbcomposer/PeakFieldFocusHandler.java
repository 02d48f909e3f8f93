package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class PeakFieldFocusHandler extends FocusAdapter {
    private HBComposer composer;

    PeakFieldFocusHandler(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent event) {
        // Runs on every focus loss, edited or not, committing the field to the shaping peak.
        composer.updateShapingPeak(ControlSource.TEXT_FIELD);
    }
}
