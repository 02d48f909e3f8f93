/*
 * On a double-click, puts 50 back into refHorizontalField and has updateRefHorizontal apply it
 * from the text field. Only a click count of exactly 2 triggers this.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class FirstBalanceResetMouseListener extends MouseAdapter {
		
	private HBComposer composer;
	
	FirstBalanceResetMouseListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
	
	@Override
	public final void mouseClicked(MouseEvent evt) {
		
		if (evt.getClickCount() == 2) {
			composer.refHorizontalField.setText("50");
			composer.updateRefHorizontal(ControlSource.TEXT_FIELD);
		}
	}
}
