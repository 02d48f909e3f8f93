/*
 * Commits the typed shaping value whenever the component it listens to loses focus, by calling
 * updateShapingFactor from the text field.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class ValueFocusListener extends FocusAdapter {
		
	private HBComposer composer;
		
	ValueFocusListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
		
	@Override
	public final void focusLost(FocusEvent evt) {
		composer.updateShapingFactor(ControlSource.TEXT_FIELD);
	}
}
