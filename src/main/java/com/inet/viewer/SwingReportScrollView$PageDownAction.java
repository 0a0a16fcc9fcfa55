/*
 * Page Down handler for the current report view. It scrolls down one block, or, in single-page
 * view at the bottom of a page, moves to the next page.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;

class SwingReportScrollView$PageDownAction extends AbstractAction {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$PageDownAction(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        if (this.scrollView.getParentView().getParentViewer().getCurrentReportView() != this.scrollView.getParentView()) {
            return;
        }
        final JScrollBar verticalScrollBar = this.scrollView.getVerticalScrollBar();
        // A block scroll happens in continuous view, on the last page, or when the bar has not
        // reached its bottom (value plus extent is below maximum).
        if (this.scrollView.isContinuousView() || this.scrollView.currentPage == this.scrollView.totalPageCount || verticalScrollBar.getModel().getValue() + verticalScrollBar.getModel().getExtent() != verticalScrollBar.getModel().getMaximum()) {
            verticalScrollBar.getModel().setValue(verticalScrollBar.getModel().getValue() + verticalScrollBar.getBlockIncrement(1));
            return;
        }
        // Otherwise the next page is shown, starting from its top.
        this.scrollView.nextPage();
        verticalScrollBar.getModel().setValue(0);
    }
}
