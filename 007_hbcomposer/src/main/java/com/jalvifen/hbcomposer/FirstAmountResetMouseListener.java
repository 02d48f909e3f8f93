package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class FirstAmountResetMouseListener extends MouseAdapter {
	
	private HBComposer composer;
	
	FirstAmountResetMouseListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
	
	@Override
	public final void mouseClicked(MouseEvent evt) {
	
		// A double-click resets the first amount to 100, then applies both amounts and the amount.
		if (evt.getClickCount() == 2) {
			composer.firstAmountField.setText("100");
			composer.applyFirstAmount();
			composer.applySecondAmount();
			composer.applyAmount();
		}
	}
}
