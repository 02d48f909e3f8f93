package com.jalvifen.hbcomposer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A {@link MouseAdapter} that listens for double-click events.
 * <p>On a double-click it resets the value field to its default (64 when the
 * checkbox is selected, otherwise 0) and applies it.</p>
 */
final class ClickListener extends MouseAdapter
{
	private HBComposer owner;

	ClickListener(HBComposer owner)
	{
		this.owner = owner;
	}

	/**
	 * Handles the mouse click event.
	 * @param e the event to be processed
	 */
	@Override
	public final void mouseClicked(MouseEvent e)
	{
		// Only an exact double click counts; a triple click reports a count of 3 and is ignored.
		if (e.getClickCount() == 2)
		{
			owner.blurShortField.setText(String.valueOf(owner.structuralOnlyCheckBox.isSelected() ? 64 : 0));
			owner.updateVerticalBlur(ControlSource.TEXT_FIELD);
		}
	}
}
