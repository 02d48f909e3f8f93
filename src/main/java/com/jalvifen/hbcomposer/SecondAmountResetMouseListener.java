/*
 * On a double-click, puts 100 back into correctionBField, then applies the B, G and R corrections
 * from their text fields in that order. Only a click count of exactly 2 triggers this.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SecondAmountResetMouseListener extends MouseAdapter {
	
	private HBComposer composer;

	SecondAmountResetMouseListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
		
	@Override
	public final void mouseClicked(MouseEvent evt) {

		if (evt.getClickCount() == 2) {
			composer.correctionBField.setText("100");
			composer.updateCorrectionB(ControlSource.TEXT_FIELD, true);
			composer.updateCorrectionG(ControlSource.TEXT_FIELD, true);
			composer.updateCorrectionR(ControlSource.TEXT_FIELD, true);
		}
	}
}
