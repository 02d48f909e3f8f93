/*
 * When the watched component loses focus, calls the composer's updateRefVertical, passing
 * ControlSource.TEXT_FIELD as the control source.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusRefVerticalListener extends FocusAdapter
{
    private HBComposer composer;

    FocusRefVerticalListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent evt)
    {
        composer.updateRefVertical(ControlSource.TEXT_FIELD);
    }
}
