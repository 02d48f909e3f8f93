/*
 * Whenever the component it listens to loses focus, re-applies the B, G and R corrections from
 * their text fields. B is applied first here, unlike the refresh-all listener, which starts with
 * G.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class SecondAmountFocusListener extends FocusAdapter {
	
	private HBComposer composer;
	
	SecondAmountFocusListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
	
	@Override
	public final void focusLost(FocusEvent evt) {
	
		composer.updateCorrectionB(ControlSource.TEXT_FIELD, true);
		composer.updateCorrectionG(ControlSource.TEXT_FIELD, true);
		composer.updateCorrectionR(ControlSource.TEXT_FIELD, true);
	}
}
