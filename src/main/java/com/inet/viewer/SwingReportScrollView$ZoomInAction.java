/*
 * Keystroke action that zooms in by one notch. A ViewerException is only written to the debug log,
 * so the key press has no visible effect.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SwingReportScrollView$ZoomInAction extends AbstractAction {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$ZoomInAction(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        try {
            this.scrollView.zoomOneNotch(true);
        }
        catch (ViewerException ex) {
            ViewerUtils.debug(ex.toString() + " - zoomIn Keystroke");
        }
    }
}
