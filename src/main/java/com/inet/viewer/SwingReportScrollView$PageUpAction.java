/*
 * Page Up handler for the current report view. It scrolls up one block, or, in single-page view at
 * the top of a page, moves to the previous page.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;

class SwingReportScrollView$PageUpAction extends AbstractAction {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$PageUpAction(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        if (this.scrollView.getParentView().getParentViewer().getCurrentReportView() != this.scrollView.getParentView()) {
            return;
        }
        final JScrollBar verticalScrollBar = this.scrollView.getVerticalScrollBar();
        // A block scroll happens in continuous view, on page 1, or whenever the bar is not at
        // value 0.
        if (this.scrollView.isContinuousView() || this.scrollView.currentPage == 1 || verticalScrollBar.getModel().getValue() != 0) {
            verticalScrollBar.getModel().setValue(verticalScrollBar.getModel().getValue() - verticalScrollBar.getBlockIncrement(-1));
            return;
        }
        this.scrollView.prevPage();
        // The previous page is shown from its bottom; maximum minus extent is the highest value
        // the bar can take.
        verticalScrollBar.getModel().setValue(verticalScrollBar.getModel().getMaximum() - verticalScrollBar.getModel().getExtent());
    }
}
