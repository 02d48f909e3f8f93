/*
 * Calls the composer's updateMedianThreshold whenever the component this listener is attached to
 * loses focus.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class ComposerFocusLostAction extends FocusAdapter {

    private HBComposer composer;

    ComposerFocusLostAction(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent e) {
        composer.updateMedianThreshold();
    }

}
