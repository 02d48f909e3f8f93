/*
 * Focus listener that asks the composer to update the vertical reference each time its component
 * loses focus, marking the change as coming from the text field.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusLostHandler extends FocusAdapter {

    private HBComposer composer;

    FocusLostHandler(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent event) {
        composer.updateRefVertical(ControlSource.TEXT_FIELD);
    }

}
