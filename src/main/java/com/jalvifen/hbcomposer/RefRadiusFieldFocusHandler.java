package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class RefRadiusFieldFocusHandler extends FocusAdapter {

    private HBComposer composer;

    RefRadiusFieldFocusHandler(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent event) {
        // Runs on every focus loss, edited or not, committing the field to the radius.
        composer.updateRefRadius(ControlSource.TEXT_FIELD);
    }

}
