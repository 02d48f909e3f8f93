package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class FirstModeResetMouseListener extends MouseAdapter {
	
	private HBComposer composer;
	
	FirstModeResetMouseListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
	
	@Override
	public final void mouseClicked(MouseEvent evt) {
	
		// A double-click resets the first mode: 64 when the mode box is checked, 0 otherwise.
		if (evt.getClickCount() == 2) {
			composer.firstModeField.setText(String.valueOf(composer.modeCheckBox.isSelected() ? 64 : 0));
			composer.applyFirstMode();
		}
	}
}
