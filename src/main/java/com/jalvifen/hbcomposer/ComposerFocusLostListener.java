package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/** Notifies the composer when the average bucket-size field loses focus. */
final class ComposerFocusLostListener extends FocusAdapter {

    private HBComposer composer;

    ComposerFocusLostListener(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent fe) {
        // Forwards every focus loss, temporary ones included; the event itself is never inspected.
        composer.updateAverageBucketSize();
    }
}
