/*
 * Key action that scrolls the report up by one unit, subtracting the vertical unit increment for
 * direction -1 from the model value.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;

class SwingReportScrollView$UpAction extends AbstractAction {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$UpAction(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        // The key is ignored unless this scroll view's parent is the viewer's current report view.
        if (this.scrollView.getParentView().getParentViewer().getCurrentReportView() != this.scrollView.getParentView()) {
            return;
        }
        final JScrollBar verticalScrollBar = this.scrollView.getVerticalScrollBar();
        verticalScrollBar.getModel().setValue(verticalScrollBar.getModel().getValue() - verticalScrollBar.getUnitIncrement(-1));
    }
}
