package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusLccSaturationListener extends FocusAdapter {

    private HBComposer composer;

    FocusLccSaturationListener(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent e) {
        composer.updateLccSaturation(ControlSource.TEXT_FIELD);
    }

}
