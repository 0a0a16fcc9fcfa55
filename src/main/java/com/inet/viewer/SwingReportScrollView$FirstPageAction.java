/*
 * Action that always jumps the scroll view to page 1 through goToPage, whatever page is currently
 * shown.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SwingReportScrollView$FirstPageAction extends AbstractAction {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$FirstPageAction(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        this.scrollView.goToPage(1);
    }
}
