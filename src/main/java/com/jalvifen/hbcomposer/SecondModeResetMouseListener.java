package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SecondModeResetMouseListener extends MouseAdapter {

	private HBComposer composer;

	SecondModeResetMouseListener(HBComposer composer) {
		super();
		this.composer = composer;
	}

	@Override
	public final void mouseClicked(MouseEvent evt) {
	
		// A double-click resets the second mode: 64 when the structural-only box is checked, 0 otherwise.
		if (evt.getClickCount() == 2) {
			composer.blurShortField.setText(String.valueOf(composer.structuralOnlyCheckBox.isSelected() ? 64 : 0));
			composer.updateVerticalBlur(ControlSource.TEXT_FIELD);
		}
	}
}
