/*
 * When the watched component loses focus, calls the composer's updateHorizontalBlur, passing
 * ControlSource.TEXT_FIELD as the control source.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusHorizontalBlurListener extends FocusAdapter
{
    private HBComposer composer;

    FocusHorizontalBlurListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent evt)
    {
        composer.updateHorizontalBlur(ControlSource.TEXT_FIELD);
    }
}
