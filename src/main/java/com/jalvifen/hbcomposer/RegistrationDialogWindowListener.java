package com.jalvifen.hbcomposer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Registration dialog window listener: when the user tries to close the
 * dialog with the window's close button, the dialog is exited the same way
 * as by clicking on the "Cancel" button.
 */
final class RegistrationDialogWindowListener extends WindowAdapter
{
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Attributes
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    /** The dialog whose closing is handled. */
    private RegistrationDialog dialog;

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    RegistrationDialogWindowListener(RegistrationDialog dialog) {
        // The dialog reference is held for the listener's lifetime, and every close request is
        // forwarded to it.
        super();
        this.dialog = dialog;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Interface methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void windowClosing(WindowEvent e) {
        // The dialog uses DO_NOTHING_ON_CLOSE, so this is the only way the title bar close button
        // acts. It follows Cancel's rule and exits when no license is registered.
        dialog.onCancel();
    }
}
