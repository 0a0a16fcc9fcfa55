/*
 * Swing action that forwards every triggering event to the owning scroll view's copyAction; the
 * scroll view reference is its only state.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SwingReportScrollView$CopyAction extends AbstractAction {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$CopyAction(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        this.scrollView.copyAction();
    }
}
