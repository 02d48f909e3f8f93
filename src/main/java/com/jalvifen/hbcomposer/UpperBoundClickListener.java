/*
 * Resets the LCC saturation threshold on a double click. It writes the value Settings holds under
 * lcc.saturation.threshold into the composer's lccSaturationField and then calls
 * updateLccSaturation to apply it. Apart from the composer it acts on, it has no state.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class UpperBoundClickListener extends MouseAdapter
{
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Attributes
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    private HBComposer composer;

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    UpperBoundClickListener(HBComposer manager) {
        super();

        // The composer is stored without a check, and the handler accesses its lccSaturationField
        // directly. A null composer, or a field not built yet, fails with a NullPointerException
        // on the first double click.
        this.composer = manager;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Overridden methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void mouseClicked(MouseEvent e) {
        // Only a double click counts, and single or triple clicks are ignored. It restores the
        // field from the stored setting, discards the edit, and applies that value.
        if (e.getClickCount() == 2) {
            composer.lccSaturationField.setText(Settings.get("lcc.saturation.threshold"));
            // The text is replaced before this call, so updateLccSaturation, run with TEXT_FIELD
            // as its source, sees the stored threshold in the field instead of the text the user
            // left there.
            composer.updateLccSaturation(ControlSource.TEXT_FIELD);
        }
    }
}
