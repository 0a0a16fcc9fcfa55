/*
 * Action for a Ctrl press: turns off the scroll view's wheel scrolling and sets its shared
 * ctrlDown flag, which the Ctrl release action clears again.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SwingReportScrollView$CtrlDownAction extends AbstractAction {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$CtrlDownAction(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        this.scrollView.setWheelScrollingEnabled(false);
        this.scrollView.ctrlDown = true;
    }
}
