package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class OffsetResetMouseListener extends MouseAdapter {
	
	private HBComposer composer;

	OffsetResetMouseListener(HBComposer composer) {
		super();
		this.composer = composer;
	}

	@Override
	public final void mouseClicked(MouseEvent evt) {
		
		// A double-click resets the offset: 0 when the structural-only box is checked, 3 otherwise.
		if (evt.getClickCount() == 2) {
			composer.noiseField.setText(String.valueOf(composer.structuralOnlyCheckBox.isSelected() ? 0 : 3));
			composer.updateNoiseReduction(ControlSource.TEXT_FIELD);
		}
	}
}
