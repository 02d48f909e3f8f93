package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * This {@code FocusListener} commits the edit of the third value {@code JTextField} when it loses the focus.
 */
final class SecondFocusLostCommitListener extends FocusAdapter {
    private HBComposer composer;

    SecondFocusLostCommitListener(HBComposer composer) {
        super();
        this.composer = composer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void focusLost(FocusEvent fe) {
        // Commits the third value on every focus loss, temporary ones included, whether or not the
        // text was edited.
        composer.updateCorrectionB(ControlSource.TEXT_FIELD, true);
    }

}
