package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * This {@code MouseListener} fills the first value {@code JTextField} with the {@code first} value
 * of the composer's statistics if a double click happens.
 */
final class ValueFillMouseListener extends MouseAdapter {
    private HBComposer composer;

    ValueFillMouseListener(HBComposer composer) {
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
            composer.firstValueField.setText(String.valueOf(composer.statistics.firstValue()));
            // Called after setText, naming the text field as the input source.
            composer.updateFirstValue(InputSource.TEXT_FIELD);
        }
    }

}
