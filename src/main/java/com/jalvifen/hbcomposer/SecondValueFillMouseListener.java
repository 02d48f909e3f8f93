package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * This {@code MouseListener} fills the second value {@code JTextField} with the {@code second} value
 * of the composer's statistics if a double click happens.
 */
final class SecondValueFillMouseListener extends MouseAdapter {
    private HBComposer composer;

    SecondValueFillMouseListener(HBComposer composer) {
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
            composer.secondValueField.setText(String.valueOf(composer.statistics.secondValue()));
            // Called after setText, naming the text field as the input source.
            composer.updateSecondValue(InputSource.TEXT_FIELD);
        }
    }

}
