/*
 * When the watched component loses focus, calls the composer's updateVerticalBlur, passing
 * ControlSource.TEXT_FIELD as the control source.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusVerticalBlurListener extends FocusAdapter
{
    private HBComposer composer;

    FocusVerticalBlurListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent evt)
    {
        composer.updateVerticalBlur(ControlSource.TEXT_FIELD);
    }
}
