/*
 * On a double-click, puts 100 back into correctionRField and has updateCorrectionR apply it from
 * the text field. Only a click count of exactly 2 triggers this.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class AmountResetMouseListener extends MouseAdapter {

	private HBComposer composer;

	AmountResetMouseListener(HBComposer composer) {
		super();
		this.composer = composer;
	}

	@Override
	public final void mouseClicked(MouseEvent evt) {
		
		if (evt.getClickCount() == 2) {
			composer.correctionRField.setText("100");
			composer.updateCorrectionR(ControlSource.TEXT_FIELD, true);
		}
	}
}
