/*
 * Turns left-button drags into one of three behaviours, chosen by the scroll view's mode. Mode 1
 * pans the view. Mode 3 stretches the snapshot rectangle. Mode 2 rebuilds the text selection of
 * every visible page: it intersects the dragged rectangle with each stored text layout, turns the
 * overlap into start and end insertion indexes, and records the selected substring and its
 * highlight on the page view. The drag reads the start point that the press handler stored in the
 * scroll view and writes selectionRect, which the release handler and the painting code read.
 */
package com.inet.viewer;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;

class SwingReportScrollView$DragListener extends MouseMotionAdapter {
    private final SwingReportScrollView scrollView;
    
    SwingReportScrollView$DragListener(final SwingReportScrollView swingReportScrollView) {
        this.scrollView = swingReportScrollView;
    }

    public void mouseDragged(final MouseEvent mouseEvent) {
        if (!SwingUtilities.isLeftMouseButton(mouseEvent)) {
            return;
        }
        // Event coordinates are moved into the same space as the start point, which the press
        // handler stored with the viewport panel's offset added.
        final int x = mouseEvent.getX() + this.scrollView.getViewportPanel().getLocation().x;
        final int y = mouseEvent.getY() + this.scrollView.getViewportPanel().getLocation().y;
        // Mode 1 passes the stored start point to drag, then makes the current point the new
        // start, so each drag event moves only by its own delta.
        if (this.scrollView.getMode() == 1) {
            this.scrollView.drag(mouseEvent, this.scrollView.getMouseEventStartX(), this.scrollView.getMouseEventStartY());
            this.scrollView.setMouseEventStartX(x);
            this.scrollView.setMouseEventStartY(y);
            this.scrollView.repaint();
            return;
        }
        // Mode 3 keeps the signed width and height; the release handler normalizes negative sizes
        // when the button goes up.
        if (this.scrollView.getMode() == 3) {
            this.scrollView.selectionRect = new Rectangle(this.scrollView.getMouseEventStartX(), this.scrollView.getMouseEventStartY(), x - this.scrollView.getMouseEventStartX(), y - this.scrollView.getMouseEventStartY());
            this.scrollView.getViewportPanel().repaint();
            return;
        }
        // Modes other than 1, 2 and 3 ignore drags.
        if (this.scrollView.getMode() != 2) {
            return;
        }
        // The raw, signed rectangle is kept for drawing, while the local copy below is normalized
        // for hit testing.
        this.scrollView.selectionRect = new Rectangle(this.scrollView.getMouseEventStartX(), this.scrollView.getMouseEventStartY(), x - this.scrollView.getMouseEventStartX(), y - this.scrollView.getMouseEventStartY());
        int mouseEventStartX = this.scrollView.getMouseEventStartX();
        int mouseEventStartY = this.scrollView.getMouseEventStartY();
        int width = x - this.scrollView.getMouseEventStartX();
        int height = y - this.scrollView.getMouseEventStartY();
        // Normalize to a top-left origin with non-negative size, e.g. start x 100 dragged to x 60
        // gives x 60 and width 40.
        if (width < 0) {
            mouseEventStartX += width;
            width = -width;
        }
        if (height < 0) {
            mouseEventStartY += height;
            height = -height;
        }
        else if (height == 0) {
            height = 1;
        }
        final Rectangle rectangle = new Rectangle(mouseEventStartX, mouseEventStartY, width, height);
        // pagesVisible is refreshed first so the loop covers the pages now on screen, starting at
        // the page found at the scroll bars' top-left position.
        this.scrollView.calculatePagesVisible();
        final ArrayList pageViewsOnScreen = this.scrollView.getPageViewsOnScreen();
        final int topLeftPageNumber = this.scrollView.getTopLeftPageNumber(this.scrollView.getHorizontalScrollBar().getValue(), this.scrollView.getVerticalScrollBar().getValue());
        for (int i = topLeftPageNumber; i < topLeftPageNumber + this.scrollView.pagesVisible; ++i) {
            // Page views are looked up in the cache by page number, with the on-screen list as a
            // fallback when the cache has no entry.
            SwingPageView swingPageView = (SwingPageView) this.scrollView.cache.get(new Integer(i));
            if (swingPageView == null) {
                for (int j = 0; j < pageViewsOnScreen.size(); ++j) {
                    final SwingPageView pageViewOnScreen = (SwingPageView) pageViewsOnScreen.get(j);
                    if (pageViewOnScreen.getPage() == i) {
                        swingPageView = pageViewOnScreen;
                        break;
                    }
                }
            }
            if (swingPageView != null) {
                // Pages without a loader are skipped. For the others, each drag event rebuilds the
                // selection from scratch, so earlier highlights and selected text are cleared
                // first.
                if (swingPageView.getPageLoader() != null) {
                    swingPageView.setSelectionArea(new Area());
                    swingPageView.getCurrentlySelectedText().clear();
                    if (swingPageView != null) {
                        // Page bounds in the selection rectangle's space: the page position plus
                        // its parent's position, minus the current scroll offsets.
                        final Rectangle bounds = new Rectangle(swingPageView.getX() + swingPageView.getParent().getX() - this.scrollView.getHorizontalScrollBar().getModel().getValue(), swingPageView.getY() + swingPageView.getParent().getY() - this.scrollView.getVerticalScrollBar().getModel().getValue(), swingPageView.getWidth(), swingPageView.getHeight());
                        if (bounds.intersects(rectangle)) {
                            final Vector storedText = swingPageView.getPageLoader().storedText;
                            for (int k = 0; k < storedText.size(); ++k) {
                                final MyTextLayout myTextLayout = (MyTextLayout) storedText.get(k);
                                // Only layouts whose pageNr equals the page being processed are
                                // tested.
                                if (myTextLayout.pageNr == i) {
                                    // Page offsets are multiplied by the factor 15 that the text
                                    // geometry below is scaled by; the selection transform divides
                                    // them back.
                                    final int pageOffsetX = 15 * (swingPageView.getX() + swingPageView.getParent().getX());
                                    final int pageOffsetY = 15 * (swingPageView.getY() + swingPageView.getParent().getY());
                                    final AffineTransform affineTransform = (AffineTransform)myTextLayout.getTransform().clone();
                                    // Concatenating the inverse of the extracted rotation leaves a
                                    // transform from which getScaleX and getScaleY are read as the
                                    // text's scale factors.
                                    affineTransform.concatenate(AffineTransform.getRotateInstance(-MathUtils.extractRotation(affineTransform)));
                                    final double scaleX = affineTransform.getScaleX();
                                    final double scaleY = affineTransform.getScaleY();
                                    final double textScaleX = 15.0 * scaleX;
                                    final double textScaleY = 15.0 * scaleY;
                                    // The highlight shape of the whole string is moved to the
                                    // layout's zoomed anchor and scaled by zoom times 15, which
                                    // gives the text's full area.
                                    final Area area = new Area(myTextLayout.getLogicalHighlightShape(0, myTextLayout.str.length()));
                                    final AffineTransform translateInstance = AffineTransform.getTranslateInstance(myTextLayout.x * this.scrollView.getZoomFactor(), myTextLayout.y * this.scrollView.getZoomFactor());
                                    translateInstance.scale(this.scrollView.getZoomFactor() * 15.0f, this.scrollView.getZoomFactor() * 15.0f);
                                    area.transform(translateInstance);
                                    final Rectangle textBounds = area.getBounds();
                                    // Rotated text is turned by minus rotGrad degrees about its
                                    // anchor, e.g. rotGrad 90 rotates by -PI/2; at 180 degrees the
                                    // pivot moves right by half the text width.
                                    if (myTextLayout.rotGrad != 0) {
                                        area.transform(AffineTransform.getRotateInstance(-myTextLayout.rotGrad / 180.0f * Math.PI, myTextLayout.x * this.scrollView.getZoomFactor() + ((myTextLayout.rotGrad == 180) ? (textBounds.width / 2) : 0), myTextLayout.y * this.scrollView.getZoomFactor()));
                                    }
                                    Rectangle rotatedBounds = area.getBounds();
                                    int startIndex = 0;
                                    int endIndex = 0;
                                    // The selection rectangle is mapped into the same space: the
                                    // viewport panel and page positions are subtracted, then the
                                    // result is multiplied by 15.
                                    final Area selectionArea = new Area(rectangle);
                                    final AffineTransform scaleInstance = AffineTransform.getScaleInstance(15.0, 15.0);
                                    scaleInstance.translate(-this.scrollView.getViewportPanel().getX() - pageOffsetX / 15.0, -this.scrollView.getViewportPanel().getY() - pageOffsetY / 15.0);
                                    selectionArea.transform(scaleInstance);
                                    final Rectangle selectionBounds = selectionArea.getBounds();
                                    // Only the bounding box of the mapped selection is intersected
                                    // with the text area; an empty overlap means this layout is
                                    // not selected.
                                    final Area overlap = new Area(selectionBounds);
                                    overlap.intersect(area);
                                    if (!overlap.isEmpty()) {
                                        try {
                                            // The overlap is rotated back into the text's
                                            // unrotated frame, so its bounds line up along the
                                            // text run.
                                            final AffineTransform rotateInstance = AffineTransform.getRotateInstance(-MathUtils.extractRotation(myTextLayout.getTransform()) + myTextLayout.rotGrad / 180.0f * Math.PI, myTextLayout.x * this.scrollView.getZoomFactor() + ((myTextLayout.rotGrad == 180) ? (rotatedBounds.width / 2) : 0), myTextLayout.y * this.scrollView.getZoomFactor());
                                            final Shape shape = new Area(rotateInstance.createTransformedShape(overlap));
                                            final Rectangle2D.Double hitBounds = new Rectangle2D.Double();
                                            hitBounds.setRect(shape.getBounds2D());
                                            // Start and end indexes come from the overlap's
                                            // top-left and bottom-right corners, converted to
                                            // layout units by removing the anchor and dividing by
                                            // text scale and zoom, e.g. an offset of 300 at zoom 1
                                            // and textScaleX 15 gives 20.
                                            startIndex = myTextLayout.getInsertionIndex((float)((hitBounds.x - myTextLayout.x * this.scrollView.getZoomFactor()) / textScaleX / this.scrollView.getZoomFactor()), (float)((hitBounds.y - myTextLayout.y * this.scrollView.getZoomFactor()) / textScaleY / this.scrollView.getZoomFactor()));
                                            endIndex = myTextLayout.getInsertionIndex((float)((hitBounds.x - myTextLayout.x * this.scrollView.getZoomFactor() + hitBounds.width) / textScaleX / this.scrollView.getZoomFactor()), (float)((hitBounds.y - myTextLayout.y * this.scrollView.getZoomFactor() + hitBounds.height) / textScaleY / this.scrollView.getZoomFactor()));
                                            // The highlight for the chosen range gets the same
                                            // translate, scale and rotation as the full text area,
                                            // so it lines up on screen.
                                            final Area highlight = new Area(myTextLayout.getLogicalHighlightShape(startIndex, endIndex));
                                            final AffineTransform translateInstance2 = AffineTransform.getTranslateInstance(myTextLayout.x * this.scrollView.getZoomFactor(), myTextLayout.y * this.scrollView.getZoomFactor());
                                            translateInstance2.scale(this.scrollView.getZoomFactor() * 15.0f, this.scrollView.getZoomFactor() * 15.0f);
                                            highlight.transform(translateInstance2);
                                            if (myTextLayout.rotGrad != 0) {
                                                highlight.transform(AffineTransform.getRotateInstance(-myTextLayout.rotGrad / 180.0f * Math.PI, myTextLayout.x * this.scrollView.getZoomFactor() + ((myTextLayout.rotGrad == 180) ? (rotatedBounds.width / 2) : 0), myTextLayout.y * this.scrollView.getZoomFactor()));
                                            }
                                            // The indexes are put in ascending order because
                                            // substring needs start <= end; the highlight above is
                                            // built before this swap.
                                            if (startIndex > endIndex) {
                                                final int swap = startIndex;
                                                startIndex = endIndex;
                                                endIndex = swap;
                                            }
                                            // A copy of the layout that holds only the selected
                                            // substring becomes the page's selected text, and the
                                            // highlight joins the page's selection area.
                                            final MyTextLayout internalTextLayout = new MyTextLayout(myTextLayout.getTextLayout(), (AffineTransform)myTextLayout.getTransform().clone(), myTextLayout.x, myTextLayout.y, myTextLayout.pageNr, myTextLayout.str.substring(startIndex, endIndex), myTextLayout.rotGrad, myTextLayout.getGlyphOrientation());
                                            swingPageView.getCurrentlySelectedText().add(internalTextLayout);
                                            swingPageView.getSelectionArea().add(highlight);
                                        }
                                        catch (Exception ex) {
                                            // Any failure, such as an index outside the string, is
                                            // logged with both indexes and skips only this layout.
                                            ViewerUtils.error("Text Selection: indexes: " + startIndex + "    " + endIndex);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A single repaint after all pages are processed makes the new highlights appear.
        this.scrollView.getViewportPanel().repaint();
    }
}
