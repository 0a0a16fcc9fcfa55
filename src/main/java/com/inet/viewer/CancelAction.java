package com.inet.viewer;

import java.awt.event.ActionEvent;

/**
 * action to cancel progress
 */
class CancelAction extends ViewerAction {

	private final JProgressPanel progressPanel;

	/**
	 * @param progressPanel
	 *            progress panel displaying the progress
	 * @param viewer
	 *            viewer
	 * @param msgKey
	 *            the key of the text
	 * @param iconName
	 *            icon name
	 * @param actionPool
	 *            action pool
	 */
	CancelAction( JProgressPanel progressPanel, ReportViewer viewer, String msgKey, String iconName, int id, int group, int order,
		ActionPool actionPool) {
		// Viewer and pool may be null; the panel supplies the progress list to cancel from.
		super( viewer, msgKey, iconName, id, group, order, actionPool );
		this.progressPanel = progressPanel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed( ActionEvent e) {
		// cancels last active progress
		if( progressPanel.progresses.size() > 0 ) {
			// Cancels the most recently added progress, the same one the panel displays. Does
			// nothing when the list is empty.
			Progress prog = (Progress)progressPanel.progresses.get( progressPanel.progresses.size() - 1 );
			prog.cancel();
		}
	}
}
