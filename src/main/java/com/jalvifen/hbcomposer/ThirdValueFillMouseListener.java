package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * This {@code MouseListener} fills the third value {@code JTextField} with the {@code third} value
 * of the composer's statistics if a double click happens.
 */
final class ThirdValueFillMouseListener extends MouseAdapter {
    private HBComposer composer;

    ThirdValueFillMouseListener(HBComposer composer) {
        super();
        this.composer = composer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void mouseClicked(MouseEvent me) {
        // Only a count of exactly two fills the field; a triple click reports three and is
        // ignored.
        if (me.getClickCount() == 2) {
            composer.thirdValueField.setText(String.valueOf(composer.statistics.thirdValue()));
            // Called after setText, naming the text field as the input source.
            composer.updateThirdValue(InputSource.TEXT_FIELD);
        }
    }

}
