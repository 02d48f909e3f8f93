/*
 * When the watched component loses focus, calls the composer's updateRefHorizontal, passing
 * ControlSource.TEXT_FIELD as the control source.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusRefHorizontalListener extends FocusAdapter
{
    private HBComposer composer;

    FocusRefHorizontalListener(HBComposer composer)
    {
        super();
        this.composer = composer;
    }

    @Override
    public final void focusLost(FocusEvent evt)
    {
        composer.updateRefHorizontal(ControlSource.TEXT_FIELD);
    }
}
