/*
 * On each resize, the current zoom type is applied again so automatic zooms fit the new size, and
 * then the visible pages are repainted. If a ViewerException is thrown, the pages are still
 * repainted.
 */
package com.inet.viewer;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class SwingReportScrollView$ResizeListener extends ComponentAdapter {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$ResizeListener(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void componentResized(final ComponentEvent componentEvent) {
        try {
            this.scrollView.setAutomaticZoomType(this.scrollView.zoomType);
            this.scrollView.repaintAllVisiblePages();
        }
        catch (ViewerException ex) {
            this.scrollView.repaintAllVisiblePages();
        }
    }
}
