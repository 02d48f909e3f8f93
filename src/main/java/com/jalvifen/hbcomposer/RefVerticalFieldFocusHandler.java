package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class RefVerticalFieldFocusHandler extends FocusAdapter {

    private HBComposer composer;

    RefVerticalFieldFocusHandler(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent event) {
        // Runs on every focus loss, edited or not, committing the vertical reference.
        composer.updateRefVertical(ControlSource.TEXT_FIELD);
    }

}
