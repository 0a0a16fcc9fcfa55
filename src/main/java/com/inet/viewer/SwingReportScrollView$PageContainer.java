/*
 * Panel that paints its children as usual and then lets the scroll view draw the text selection
 * rectangle on top of the page content.
 */
package com.inet.viewer;

import java.awt.Graphics;

import javax.swing.JPanel;

class SwingReportScrollView$PageContainer extends JPanel {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$PageContainer(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void paint(final Graphics graphics) {
        super.paint(graphics);
        this.scrollView.drawTextSelectionRectangle(graphics);
    }
}
