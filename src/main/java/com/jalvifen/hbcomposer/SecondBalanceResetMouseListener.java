/*
 * On a double-click, puts 50 back into refVerticalField and has updateRefVertical apply it from
 * the text field. Only a click count of exactly 2 triggers this.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SecondBalanceResetMouseListener extends MouseAdapter {
		
	private HBComposer composer;
	
	SecondBalanceResetMouseListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
	
	@Override
	public final void mouseClicked(MouseEvent evt) {
		
		if (evt.getClickCount() == 2) {
			composer.refVerticalField.setText("50");
			composer.updateRefVertical(ControlSource.TEXT_FIELD);
		}
	}
}
