/*
 * Mouse handler that records where a left-button press starts and ends that gesture on release. It
 * shares the start point and the mouseDown flag with the drag listener through the scroll view. In
 * mode 3 a release copies a screen capture of the selected rectangle to the clipboard; in any
 * other mode it just drops the rectangle. Popup triggers are checked on both press and release,
 * because platforms differ in which event reports them.
 */
package com.inet.viewer;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SwingReportScrollView$MouseButtonListener extends MouseAdapter {
    private int startX;
    private int startY;
    final SwingReportScrollView scrollView;
    
    SwingReportScrollView$MouseButtonListener(final SwingReportScrollView scrollView) {
        this.scrollView = scrollView;
        this.startX = 0;
        this.startY = 0;
    }

    public void mousePressed(final MouseEvent mouseEvent) {
        // Focus is requested first, so keyboard actions reach this view even when the press opens
        // a popup.
        this.scrollView.requestFocusInWindow();
        if (mouseEvent.isPopupTrigger()) {
            this.scrollView.showPopup(mouseEvent);
            return;
        }
        // Only button 1 starts a gesture.
        if (mouseEvent.getButton() != 1) {
            return;
        }
        // In text mode a new press discards the old selection before a drag builds a new one.
        if (this.scrollView.getMode() == 2) {
            this.scrollView.clearTextSelections();
        }
        this.startX = mouseEvent.getX();
        this.startY = mouseEvent.getY();
        // The start point is stored with the viewport panel's offset added, matching the
        // coordinates the drag listener computes.
        this.scrollView.setMouseEventStartX(this.startX + this.scrollView.getViewportPanel().getX());
        this.scrollView.setMouseEventStartY(this.startY + this.scrollView.getViewportPanel().getY());
        this.scrollView.setMouseDown(true);
    }

    public void mouseReleased(final MouseEvent mouseEvent) {
        if (mouseEvent.isPopupTrigger()) {
            this.scrollView.showPopup(mouseEvent);
            return;
        }
        if (mouseEvent.getButton() != 1) {
            return;
        }
        if (this.scrollView.getMode() == 3) {
            try {
                // A zero-width or zero-height rectangle, such as a plain click, copies nothing and
                // only resets the rectangle.
                if (this.scrollView.selectionRect.width != 0 && this.scrollView.selectionRect.height != 0) {
                    // Negative sizes from leftward or upward drags are normalized, e.g. x 200 with
                    // width -50 becomes x 150 with width 50.
                    if (this.scrollView.selectionRect.width < 0) {
                        this.scrollView.selectionRect.x += this.scrollView.selectionRect.width;
                        this.scrollView.selectionRect.width = -this.scrollView.selectionRect.width;
                    }
                    if (this.scrollView.selectionRect.height < 0) {
                        this.scrollView.selectionRect.y += this.scrollView.selectionRect.height;
                        this.scrollView.selectionRect.height = -this.scrollView.selectionRect.height;
                    }
                    final Rectangle bounds = this.scrollView.selectionRect.getBounds();
                    // Converted to screen coordinates with an inset of 3 and shrunk by 2, e.g.
                    // 100x40 at (10,10) in a view at screen (500,300) becomes 98x38 at (513,313).
                    bounds.x += this.scrollView.getLocationOnScreen().x + 3;
                    bounds.y += this.scrollView.getLocationOnScreen().y + 3;
                    if (bounds.width > 2) {
                        bounds.width -= 2;
                    }
                    if (bounds.height > 2) {
                        bounds.height -= 2;
                    }
                    // The capture is clipped to the view's visible area on screen, minus any
                    // visible scroll bars.
                    final Rectangle visibleRect = this.scrollView.getVisibleRect();
                    visibleRect.translate(this.scrollView.getLocationOnScreen().x + 1, this.scrollView.getLocationOnScreen().y + 1);
                    if (this.scrollView.getHorizontalScrollBar().isVisible()) {
                        visibleRect.height -= this.scrollView.getHorizontalScrollBar().getHeight();
                    }
                    if (this.scrollView.getVerticalScrollBar().isVisible()) {
                        visibleRect.width -= this.scrollView.getVerticalScrollBar().getWidth();
                    }
                    final Rectangle intersection = bounds.intersection(visibleRect);
                    this.scrollView.fillRectXOR = true;
                    new Thread(new SwingReportScrollView$5(this)).start();
                    // The screenshot needs a Robot, whose constructor can throw AWTException; the
                    // info message appears only when the copy call returns.
                    ImageSelection.copyImageToClipboard(new Robot().createScreenCapture(intersection));
                    this.scrollView.parent.getStatusBar().setInfoMessage(Msg.getMsg("snapshot.successful"));
                    new Thread(new SwingReportScrollView$7(this)).start();
                }
                else {
                    this.scrollView.selectionRect = new Rectangle();
                }
            }
            catch (AWTException ex) {
                // If AWTException is thrown, it is reported through showError, and the reset steps
                // below still run.
                this.scrollView.showError(ex);
            }
        }
        else {
            this.scrollView.selectionRect = new Rectangle();
        }
        // Every left release that is not a popup trigger resets the start points, repaints,
        // restores the mode cursor and clears mouseDown.
        this.startX = (this.startY = 0);
        this.scrollView.setMouseEventStartX(0);
        this.scrollView.setMouseEventStartY(0);
        this.scrollView.getViewportPanel().repaint();
        this.scrollView.setCursor(this.scrollView.getModeCursor());
        this.scrollView.setMouseDown(false);
    }

    public void mouseClicked(final MouseEvent mouseEvent) {
        // A click of any button clears the text selections.
        this.scrollView.clearTextSelections();
        this.scrollView.repaint();
    }

    public void mouseEntered(final MouseEvent mouseEvent) {
        this.scrollView.setCursor(this.scrollView.getModeCursor());
    }
}
