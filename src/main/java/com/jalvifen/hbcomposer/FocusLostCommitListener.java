package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * This {@code FocusListener} commits the edit of the second value {@code JTextField} when it loses the focus.
 */
final class FocusLostCommitListener extends FocusAdapter {
    private HBComposer composer;

    FocusLostCommitListener(HBComposer composer) {
        super();
        this.composer = composer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void focusLost(FocusEvent fe) {
        // Commits on every focus loss, temporary ones included, whether or not the text was
        // edited.
        composer.updateCorrectionG(ControlSource.TEXT_FIELD, true);
    }

}
