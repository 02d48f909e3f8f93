/*
 * Commits the amount text field each time it loses focus, marking the text field as the source of
 * the change.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class AmountFocusListener extends FocusAdapter {
	
	/**
	 * Shared composer whose update method reads and applies the field's value.
	 */
	private HBComposer composer;
	
	AmountFocusListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
	
	/**
	 * Applies the amount field whenever it loses focus.
	 */
	@Override
	public final void focusLost(FocusEvent evt) {
		composer.updateCorrectionR(ControlSource.TEXT_FIELD, true);
	}
}
