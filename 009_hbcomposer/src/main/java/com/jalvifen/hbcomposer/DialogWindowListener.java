package com.jalvifen.hbcomposer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A {@link WindowAdapter} that intercepts window closing events
 * for the license dialog.
 */
final class DialogWindowListener extends WindowAdapter
{
	private LicenseDialog ld;

	/**
	 * Constructor used to store a reference to the dialog.
	 * @param ld
	 */
	DialogWindowListener(LicenseDialog ld)
	{
		this.ld = ld;
	}

	/**
	 * Handles the window closing event by invoking the dialog's onClose method.
	 * @param e
	 */
	@Override
	public final void windowClosing(WindowEvent e)
	{
		// Window close goes through onClose, so closing without a registered license exits the
		// application.
		ld.onClose();
	}
}
