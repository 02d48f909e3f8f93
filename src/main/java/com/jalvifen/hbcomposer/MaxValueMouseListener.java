/*
 * On a double-click, puts 65535 into lccSaturationField and has updateLccSaturation apply it from
 * the text field. Only a click count of exactly 2 triggers this.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MaxValueMouseListener extends MouseAdapter {

	private HBComposer composer;

	MaxValueMouseListener(HBComposer composer) {
		super();
		this.composer = composer;
	}

	@Override
	public final void mouseClicked(MouseEvent evt) {
	
		if (evt.getClickCount() == 2) {
			composer.lccSaturationField.setText("65535");
			composer.updateLccSaturation(ControlSource.TEXT_FIELD);
		}
	}
}
