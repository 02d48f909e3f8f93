package com.jalvifen.hbcomposer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class RefreshAllFocusListener extends FocusAdapter {
	
	private HBComposer composer;
	
	RefreshAllFocusListener(HBComposer composer) {
		super();
		this.composer = composer;
	}
	
	@Override
	public final void focusLost(FocusEvent evt) {
	
		// Applies the first amount, then the second amount, then the amount, in that order.
		composer.applyFirstAmount();
		composer.applySecondAmount();
		composer.applyAmount();
	}
}
