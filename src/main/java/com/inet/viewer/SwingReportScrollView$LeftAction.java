/*
 * Key action that scrolls the report left by one unit, subtracting the horizontal unit increment
 * from the scroll bar's model value.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;

class SwingReportScrollView$LeftAction extends AbstractAction {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$LeftAction(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        // The key is ignored unless this scroll view's parent is the viewer's current report view.
        if (this.scrollView.getParentView().getParentViewer().getCurrentReportView() != this.scrollView.getParentView()) {
            return;
        }
        final JScrollBar horizontalScrollBar = this.scrollView.getHorizontalScrollBar();
        // Passing -1 asks for the increment in the leftward direction.
        horizontalScrollBar.getModel().setValue(horizontalScrollBar.getModel().getValue() - horizontalScrollBar.getUnitIncrement(-1));
    }
}
