/*
 * Action for a Ctrl release: turns wheel scrolling back on and clears the ctrlDown flag, undoing
 * both changes made by the Ctrl press action.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SwingReportScrollView$CtrlUpAction extends AbstractAction {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$CtrlUpAction(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        this.scrollView.setWheelScrollingEnabled(true);
        this.scrollView.ctrlDown = false;
    }
}
