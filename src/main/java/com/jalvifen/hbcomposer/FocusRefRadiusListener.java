/*
 * When the watched component loses focus, calls the composer's updateRefRadius, passing
 * ControlSource.TEXT_FIELD as the control source.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusRefRadiusListener extends FocusAdapter
{
    private HBComposer composer;

    FocusRefRadiusListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent evt)
    {
        composer.updateRefRadius(ControlSource.TEXT_FIELD);
    }
}
