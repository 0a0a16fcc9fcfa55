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
	 * @param text
	 *            text
	 * @param iconName
	 *            icon name
	 * @param actionPool
	 *            action pool
	 */
	CancelAction( JProgressPanel progressPanel, ReportViewer viewer, String text, String iconName, int type, int group, int order,
		ActionPool actionPool) {
		// Viewer and pool may be null; the panel supplies the progress list to cancel from.
		super( viewer, text, iconName, type, group, order, actionPool );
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
