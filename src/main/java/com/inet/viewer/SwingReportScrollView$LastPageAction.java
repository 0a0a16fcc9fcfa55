/*
 * Action that jumps the scroll view to its final page by delegating to goToLastPage.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SwingReportScrollView$LastPageAction extends AbstractAction {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$LastPageAction(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        this.scrollView.goToLastPage();
    }
}
