package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SwingReportScrollView$22 extends AbstractAction {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$22(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * The event itself is ignored; this only calls copyAction on the view.
     */
    public void actionPerformed(final ActionEvent actionEvent) {
        this.scrollView.copyAction();
    }
}
