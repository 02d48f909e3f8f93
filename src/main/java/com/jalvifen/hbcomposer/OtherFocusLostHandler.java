/*
 * Focus listener that asks the composer to update the radius reference each time its component
 * loses focus, marking the change as coming from the text field.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class OtherFocusLostHandler extends FocusAdapter {

    private HBComposer composer;

    OtherFocusLostHandler(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent event) {
        composer.updateRefRadius(ControlSource.TEXT_FIELD);
    }

}
