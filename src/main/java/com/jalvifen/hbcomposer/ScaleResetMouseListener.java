/*
 * On a double-click, puts 100 back into lccMaxGainField and has updateLccMaxGain apply it from the
 * text field. Only a click count of exactly 2 triggers this.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ScaleResetMouseListener extends MouseAdapter {
		
	private HBComposer composer;
	
	ScaleResetMouseListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
	
	@Override
	public final void mouseClicked(MouseEvent evt) {
	
		if (evt.getClickCount() == 2) {
			composer.lccMaxGainField.setText("100");
			composer.updateLccMaxGain(ControlSource.TEXT_FIELD);
		}
	}
}
