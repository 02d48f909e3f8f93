package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/** Notifies the composer when the median bucket-size field loses focus. */
final class ComposerSecondFocusLostListener extends FocusAdapter {

    private HBComposer composer;

    ComposerSecondFocusLostListener(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent fe) {
        // Forwards every focus loss, temporary ones included; the event itself is never inspected.
        composer.updateMedianBucketSize();
    }
}
