/*
 * Whenever the component it listens to loses focus, re-applies the G, B and R corrections from
 * their text fields, in that order, whatever was edited.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class RefreshAllFocusListener extends FocusAdapter {
	
	private HBComposer composer;
	
	RefreshAllFocusListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
	
	@Override
	public final void focusLost(FocusEvent evt) {
	
		composer.updateCorrectionG(ControlSource.TEXT_FIELD, true);
		composer.updateCorrectionB(ControlSource.TEXT_FIELD, true);
		composer.updateCorrectionR(ControlSource.TEXT_FIELD, true);
	}
}
