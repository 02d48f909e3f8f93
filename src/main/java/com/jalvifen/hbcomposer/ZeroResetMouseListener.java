/*
 * On a double-click, puts 0 back into lccMinField and has updateLccMin apply it from the text
 * field. Only a click count of exactly 2 triggers this.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ZeroResetMouseListener extends MouseAdapter {
	
	private HBComposer composer;
	
	ZeroResetMouseListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
	
	@Override
	public final void mouseClicked(MouseEvent evt) {
		if (evt.getClickCount() == 2) {
			composer.lccMinField.setText("0");
			composer.updateLccMin(ControlSource.TEXT_FIELD);
		}
	}
}
