/*
 * When the listened component loses focus, re-applies the saturation value through
 * updateLccSaturation, marked as coming from the text field.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class ComposerFocusLostRecalc extends FocusAdapter {

    private HBComposer composer;

    ComposerFocusLostRecalc(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent e) {
        composer.updateLccSaturation(ControlSource.TEXT_FIELD);
    }

}
