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

		// A double-click resets the second amount to 100. It applies in the same order as on focus
		// loss.
		if (evt.getClickCount() == 2) {
			composer.secondAmountField.setText("100");
			composer.applySecondAmount();
			composer.applyFirstAmount();
			composer.applyAmount();
		}
	}
}
