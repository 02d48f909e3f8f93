/*
 * Commits the typed LCC saturation value whenever the component it listens to loses focus, by
 * calling updateLccSaturation from the text field.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class ValueCommitFocusListener extends FocusAdapter {
	
	private HBComposer composer;
	
	ValueCommitFocusListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
	
	@Override
	public final void focusLost(FocusEvent evt) {
		composer.updateLccSaturation(ControlSource.TEXT_FIELD);
	}
}
