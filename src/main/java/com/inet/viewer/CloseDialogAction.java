package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that hides the info dialog.
 */
class CloseDialogAction extends AbstractAction {

	/**
	 * The dialog this action hides; it is bound to the Escape key.
	 */
	private final InfoDialog dialog;

	/**
	 * @param dialog
	 *            the dialog to hide
	 */
	CloseDialogAction( InfoDialog dialog ) {
		this.dialog = dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed( ActionEvent e) {
		// Hides rather than disposes, so the dialog can be shown again.
		dialog.setVisible( false );
	}
}
