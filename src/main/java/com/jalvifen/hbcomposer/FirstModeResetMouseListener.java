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
	
		// A double-click resets the first mode: 64 when the structural-only box is checked, 0 otherwise.
		if (evt.getClickCount() == 2) {
			composer.blurLongField.setText(String.valueOf(composer.structuralOnlyCheckBox.isSelected() ? 64 : 0));
			composer.updateHorizontalBlur(ControlSource.TEXT_FIELD);
		}
	}
}
