/*
 * On focus loss, passes the current minimum to the composer through updateLccMin, tagged with the
 * text-field control source.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class ComposerFocusLostRefresh extends FocusAdapter {

    private HBComposer composer;

    ComposerFocusLostRefresh(HBComposer composer) {
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent e) {
        composer.updateLccMin(ControlSource.TEXT_FIELD);
    }

}
