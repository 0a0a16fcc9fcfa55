package com.inet.viewer;

import java.awt.Graphics;

import javax.swing.JPanel;

class SwingReportScrollView$2 extends JPanel {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$2(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Children paint first, so the text selection rectangle is drawn on top.
     */
    public void paint(final Graphics graphics) {
        super.paint(graphics);
        this.scrollView.drawTextSelectionRectangle(graphics);
    }
}
