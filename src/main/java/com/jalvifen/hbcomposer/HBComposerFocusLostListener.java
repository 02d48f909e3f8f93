package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * FocusLostListener to force an update of average threshold when the focus moves away from the listened component
 */
final class HBComposerFocusLostListener extends FocusAdapter {

    private HBComposer composer;

    HBComposerFocusLostListener(final HBComposer composer) {

	this.composer = composer;
    }

    @Override
    public final void focusLost(final FocusEvent e) {

	// Runs on every focus loss, temporary ones included, so switching windows also applies the
	// threshold.
	composer.updateAverageThreshold();
    }
}
