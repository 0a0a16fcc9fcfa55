/*
 * Keystroke action that zooms out by one notch. A ViewerException is only written to the debug
 * log, and the keystroke then changes nothing on screen.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SwingReportScrollView$ZoomOutAction extends AbstractAction {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$ZoomOutAction(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        try {
            this.scrollView.zoomOneNotch(false);
        }
        catch (ViewerException ex) {
            ViewerUtils.debug(ex.toString() + " - zoomOut Keystroke");
        }
    }
}
