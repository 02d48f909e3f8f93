/*
 * Resets the LCC maximum gain on a double click. It copies the value Settings holds under
 * lcc.max.gain into the composer's lccMaxGainField and then calls updateLccMaxGain, so the stored
 * value replaces whatever was typed. Apart from the composer, the listener holds no state.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ScaleClickListener extends MouseAdapter
{
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Attributes
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    private HBComposer composer;

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    ScaleClickListener(HBComposer manager) {
        super();

        // The composer is stored unchecked, and the handler reads its lccMaxGainField directly. A
        // null composer, or a field not yet created, gives a NullPointerException on the first
        // double click rather than here.
        this.composer = manager;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Overridden methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void mouseClicked(MouseEvent e) {
        // Only a double click counts, and single or triple clicks are ignored. It restores the
        // field from the stored scale, discards the edit, and applies that value.
        if (e.getClickCount() == 2) {
            composer.lccMaxGainField.setText(Settings.get("lcc.max.gain"));
            // Setting the text comes first on purpose. When updateLccMaxGain runs with TEXT_FIELD
            // as its source, the field already contains the stored gain and no longer the user's
            // edit.
            composer.updateLccMaxGain(ControlSource.TEXT_FIELD);
        }
    }
}
