package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/** Notifies the composer when the second watched component loses focus. */
final class ComposerSecondFocusLostListener extends FocusAdapter {

    private HBComposer composer;

    ComposerSecondFocusLostListener(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent fe) {
        // A distinct handler lets the composer tell this component's focus loss from the first
        // one's.
        composer.updateMedianBucketSize();
    }
}
