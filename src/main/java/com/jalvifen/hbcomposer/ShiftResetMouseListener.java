/*
 * On a double-click, puts 0 back into shapingField and has updateShapingFactor apply it from the
 * text field. Only a click count of exactly 2 triggers this.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ShiftResetMouseListener extends MouseAdapter {
		
	private HBComposer composer;
		
	ShiftResetMouseListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
		
	@Override
	public final void mouseClicked(MouseEvent evt) {
		
		if (evt.getClickCount() == 2) {
			composer.shapingField.setText("0");
			composer.updateShapingFactor(ControlSource.TEXT_FIELD);
		}
	}
}
