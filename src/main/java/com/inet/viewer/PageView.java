package com.inet.viewer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import com.inet.viewer.i18n.Messages;

/**
 * Displays a single page.
 */
public class PageView extends JPanel implements PageHost, Comparable {

    private static final java.awt.Color overlayColor = new java.awt.Color(0.0f, 0.0f, 0.0f, 0.3f);

    private static final java.awt.Color maskColor = new java.awt.Color(15, 15, 15, 64);

    private static final java.awt.Color backgroundColor = java.awt.Color.LIGHT_GRAY;

    private static final java.awt.Color pageColor = java.awt.Color.WHITE;

    private static final java.awt.Color borderColor = java.awt.Color.BLACK;

    private static final java.awt.Color selectionColor = java.awt.Color.RED;

    private final RenderData renderData;

    private int pageIndex;

    private float zoom;

    private final ReportScrollPane viewer;

    /**
     * The hand cursor shown when hovering a link.
     */
    static final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

    private byte[] pageData;

    private PageLoader loader;

    /**
     * The original page content for this page, before it has been rendered.
     */
    private final Graphics2DPainter pageContent = new Graphics2DPainter();

    /**
     * The buffer for the page image.
     */
    private BufferedImage pageBuffer;

    /**
     * The area of the page covered by the page buffer.
     */
    private java.awt.Rectangle bufferBounds = new java.awt.Rectangle();

    /**
     * The rendered page, or null if not rendered yet.
     */
    private java.awt.Image pageImage;

    private static final java.awt.Image notFoundImage =
        ViewerUtils.getImageIcon("notfound.gif").getImage();

    /**
     * The bounds of the rendered page.
     */
    private java.awt.Rectangle imageBounds = new java.awt.Rectangle();

    private PageClip hoveredLink = null;

    private PageClip clickedLink = null;

    private boolean active;

    private java.awt.Rectangle hoverArea = new java.awt.Rectangle();

    private boolean overLinkArea = false;

    private boolean maskDirty = false;

    private Point tooltipLocation = null;

    private boolean tooltipFixed;

    private MouseMotionListener motionListener =
        new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                boolean overlink = false;

                synchronized (pageContent.getToolTips()) {

                    ArrayList spans = pageContent.getToolTips();
                    if (spans.size() > 0) {
                        // The list is scanned from the end, so a later entry wins where links
                        // overlap.
                        for (int i = spans.size() - 1; i >= 0; i--) {
                            PageClip hp = (PageClip) spans.get(i);
                            // Pointer coordinates are converted to layout units, 15 per pixel at
                            // zoom 1, before testing against the links.
                            if (hp.contains((int) (e.getX() * 15 / getViewer().getZoomFactor()),
                                    (int) (e.getY() * 15 / getViewer().getZoomFactor()))) {
                                if (hoveredLink != hp) {
                                    hoveredLink = hp;
                                }
                                overlink = true;
                                // Once Swing has asked for the tooltip location, the location
                                // stays put until the pointer leaves all tooltip links.
                                if (!tooltipFixed) {
                                    tooltipLocation = e.getPoint();
                                    // The tooltip appears 15 pixels right of and below the
                                    // pointer.
                                    tooltipLocation.translate(15, 15);
                                }
                                break;
                            }
                        }
                        if (!overlink) {
                            setToolTipText(null);
                            tooltipLocation = null;
                            tooltipFixed = false;
                            hoveredLink = null;
                        } else {
                            setToolTipText(hoveredLink.toolTip);
                        }
                    }
                }

                boolean overclick = false;

                // Show the link in the status area:
                synchronized (pageContent.getLinks()) {
                    ArrayList spans = pageContent.getLinks();
                    if (spans.size() > 0) {
                        clickedLink = null;
                        for (int i = spans.size() - 1; i >= 0; i--) {

                            PageClip hp = (PageClip) spans.get(i);
                            if (hp.contains(e.getX() * 15, e.getY() * 15)) {
                                clickedLink = hp;
                                overclick = true;
                                viewer.setCursor(handCursor);
                                if (hp.url != null) {
                                    getViewer().setStatusMessage(hp.toolTip);
                                }
                                if (hp.subReportURL != null) {
                                    getViewer().setStatusMessage(hp.toolTip);
                                }
                                break;
                            }
                        }
                        // When no clickable link is under the pointer, the viewer cursor and the
                        // status message are restored.
                        if (clickedLink == null) {
                            viewer.setCursor(viewer.currentCursor());
                            getViewer().setStatusMessage(null);
                        }
                    }
                }

                // Change cursor over the hover area:
                if (hoverArea.contains(e.getX(), e.getY()) && hoveredLink == null) {
                    overLinkArea = true;
                    viewer.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    overLinkArea = false;
                    if (!overclick) {
                        viewer.setCursor(viewer.currentCursor());
                    }
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // The event is shifted by this page's and its parent's offsets, so the drag
                // listener receives coordinates in the parent container's space.
                java.awt.Point viewportOffset = new java.awt.Point(
                    getLocation().x + getParent().getLocation().x,
                    getLocation().y + getParent().getLocation().y);

                MouseEvent correctedEvent = new MouseEvent((Component) e.getSource(), e.getID(),
                    e.getWhen(), e.getModifiers(), e.getX() + viewportOffset.x, e.getY() + viewportOffset.y, e.getClickCount(),
                    e.isPopupTrigger());
                getViewer().getDragListener().mouseDragged(correctedEvent);
            }
        };
    private java.awt.geom.Area clipArea = new java.awt.geom.Area();

    private java.awt.event.MouseListener mouseHandler =
        new java.awt.event.MouseAdapter() {
            private java.awt.geom.Point2D.Double pressPoint = null;

            @Override
            public void mouseExited(MouseEvent e) {
                if (clickedLink != null) {
                    clickedLink = null;
                    viewer.setCursor(Cursor.getDefaultCursor());
                }
                super.mouseExited(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {

                // Show popup menu for right button.
                if (e.isPopupTrigger()) {
                    viewer.getMouseListener().mousePressed(e);
                } else {

                    if (e.getButton() == MouseEvent.BUTTON1) {
                        // Grab focus.
                        requestFocusInWindow();
                        if (getViewer().getMouseMode() == 2) {
                            getViewer().clearTextSelection();
                        }
                        invalidate();
                        // The press point is kept in viewport panel coordinates. mouseReleased
                        // uses it to tell a click from a drag.
                        pressPoint = new java.awt.geom.Point2D.Double(
                            getLocation().x + e.getX() +
                            getParent().getLocation().x +
                            getViewer().getViewportPanel().getX(),
                            getLocation().y + e.getY() +
                            getParent().getLocation().y +
                            getViewer().getViewportPanel().getY());
                        getViewer().setDragStartX((int) pressPoint.x);
                        getViewer().setDragStartY((int) pressPoint.y);
                        getViewer().setMouseDown(true);
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Show popup menu for right button.
                if (e.isPopupTrigger()) {
                    viewer.getMouseListener().mouseReleased(e);
                } else {
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        if (clickedLink != null || overLinkArea) {
                            java.awt.geom.Point2D.Double releasePoint =
                                new java.awt.geom.Point2D.Double(
                                    e.getX() + getLocation().x + getParent().getLocation().x +
                                    getViewer().getViewportPanel().getX(),
                                    e.getY() + getLocation().y + getParent().getLocation().y +
                                    getViewer().getViewportPanel().getY());
                            // Only handle link click if mouse was not moved
                            // too much.
                            if (releasePoint.distance(pressPoint) < 6) {
                                if (clickedLink != null) {
                                    handleLink(clickedLink);
                                }
                                if (overLinkArea) {
                                    getViewer().getView().getReportViewer().handleAreaClick(
                                        getViewer().getCurrentScrollTarget(), renderData);
                                }
                            }
                        }
                        // The drag start is cleared before the release is forwarded to the
                        // viewer's own listener.
                        getViewer().setDragStartX(0);
                        getViewer().setDragStartY(0);
                        viewer.getMouseListener().mouseReleased(e);
                    }
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                viewer.setCursor(viewer.currentCursor());
            }
        };

    private Vector selection = new Vector();
    /**
     * Default size for the page.
     */
    private static final Dimension defaultSize = ReportScrollPane.DEFAULT_PAGE_SIZE;

    private Object renderLock = new Object();

    private RenderRunnable pendingRender;

    /**
     * Copy of the rendered page without highlights, or null if none exists.
     */
    private Image previousImage = null;

    /**
     * The page borders.
     */
    private java.awt.Insets pageMargins = new java.awt.Insets(20, 20, 20, 20);

    /**
     * The layout data of this page.
     */
    private PageInfo pageInfo;

    private java.awt.Rectangle scaledBounds = null;

    private static final java.awt.Rectangle emptyBounds = new java.awt.Rectangle();

    private java.awt.Rectangle highlightBounds = emptyBounds;

    private static final java.awt.Stroke highlightStroke =
        new java.awt.BasicStroke(2.0f);

    private boolean failed;

    private boolean skipReload;

    /**
     * Creates a new instance of PageView
     *
     * @param viewer  The viewer holding all page views
     * @param renderData  The PageRenderData contains all data necessary to render a page.
     * @param pageIndex  The index of this page.
     */
    PageView(ReportScrollPane viewer, RenderData renderData, int pageIndex) {
        // Check if a painter worker has to be created:
        PainterWorker pwt = viewer.getPainterWorker();
        if (pwt == null || pwt.isFinished()) {
            // Each page makes sure a running painter worker exists before any render is queued.
            viewer.setPainterWorker(ReportScrollPane.createPainterWorker(
                viewer.getView(), viewer.getView()));
        }

        this.setName("Vpnl_SwingPageView");

        this.viewer = viewer;

        zoom = viewer.getZoomFactor();
        pageContent.setZoomFactor(zoom);

        this.renderData = renderData;
        this.pageIndex = pageIndex;

        setRequestFocusEnabled(true);
        setFocusable(true);

        setFontAutoScaling(viewer.isFontScaling());

        if (viewer.getScaledPageSize() != null) {
            // Enlarge dimension, to include drop shadow to bottom and right:
            Dimension d = new Dimension(viewer.getScaledPageSize().width + 3,
                viewer.getScaledPageSize().height + 3);
            setSize(d);
            setPreferredSize(d);
            setMinimumSize(d);
            setMaximumSize(d);
        } else {
            Dimension pageSize = new Dimension((int) (defaultSize.width * zoom),
                (int) (defaultSize.height * zoom));
            setSize(pageSize);
            setPreferredSize(pageSize);
            setMinimumSize(pageSize);
            setMaximumSize(pageSize);
        }

        // ToolTipManager is shared, so these delays apply to every component in the application.
        ToolTipManager.sharedInstance().setInitialDelay(800);
        ToolTipManager.sharedInstance().setReshowDelay(1000);
    }

    /**
     * @see javax.swing.JComponent#getToolTipLocation(java.awt.event.MouseEvent)
     */
    @Override
    public Point getToolTipLocation(MouseEvent event) {
        // Swing asks for the location when it shows the tooltip; from then on mouseMoved no longer
        // moves it.
        if (getToolTipText() != null) {
            tooltipFixed = true;
        }
        return tooltipLocation;
    }

    /**
     * Loads rendered page information from stream. This method should load all page content.
     */
    void load(boolean refresh) {
        ViewerUtils.debug("load " + this);
        loader = new PageLoader(getViewer().getView(), pageContent, this, refresh, false);
        loader.run();
        clickedLink = null;
    }

    /**
     * Shows an error in the viewer.
     *
     * @param e  The Throwable
     */
    @Override
    public void showError(Throwable e) {
        getViewer().handleError(e);
    }

    /**
     * Returns the RenderData.
     *
     * @return the RenderData
     */
    @Override
    public RenderData getReportData() {
        return renderData;
    }

    /**
     * Returns the page index.
     *
     * @return  The page index
     */
    @Override
    public int getPageNumber() {
        return pageIndex;
    }

    private void updateBuffer() {
        java.awt.Point p1 = getLocation();
        java.awt.Container c = getParent();
        java.awt.Point p2;

        if (c != null) {
            p2 = c.getLocation();
        } else {
            p2 = new java.awt.Point(0, 0);
        }
        java.awt.Rectangle visibleRect = new java.awt.Rectangle(
            getViewer().getViewportPanel().getVisibleRect().x - (p1.x + p2.x),
            getViewer().getViewportPanel().getVisibleRect().y - (p1.y + p2.y),
            getViewer().getViewportPanel().getVisibleRect().width,
            getViewer().getViewportPanel().getVisibleRect().height);

        // The buffer covers the visible part of the page plus a margin, clipped to the page.
        // Example: page height 1000, visible y 100..500. The first grow and clip give 0..650, and
        // the second give 0..800. A side away from the page edge can therefore get up to 300 extra
        // pixels.
        if (getViewer().getScaledPageSize() != null) {
            visibleRect.grow(150, 150);

            Rectangle pageRect = visibleRect.intersection(
                new Rectangle(getViewer().getScaledPageSize()));
            pageRect.grow(150, 150);
            visibleRect = pageRect.intersection(
                new Rectangle(getViewer().getScaledPageSize()));
        }

        int width = visibleRect.width;
        int height = visibleRect.height;

        // BufferedImage rejects a zero or negative width or height, so a page that is scrolled out
        // of view still gets a 1x1 buffer.
        if (width <= 0 || height <= 0) {
            visibleRect = new java.awt.Rectangle(1, 1);
            width = 1;
            height = 1;
        }

        this.bufferBounds = visibleRect;
        try {
            this.pageBuffer = new java.awt.image.BufferedImage(
                width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        } catch (OutOfMemoryError err) {
            getViewer().releaseOffscreenPages();
            System.gc();

            if (pageBuffer != null) {
                pageBuffer.flush();
            }
            this.pageBuffer = new java.awt.image.BufferedImage(
                width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        }

        java.awt.Graphics2D g2d = pageBuffer.createGraphics();

        g2d.setClip(0, 0, width, height);

        g2d.setColor(java.awt.Color.WHITE);
        g2d.fillRect(0, 0, width, height);

        // Content is drawn in page coordinates, and this shift puts the point at bufferBounds.x/y
        // at the buffer's origin.
        g2d.translate(-visibleRect.x, -visibleRect.y);

        // dispose previous buffer graphics
        if (pageContent.getGraphics() != null) {
            pageContent.getGraphics().dispose();
        }

        // render into the new buffer
        pageContent.setGraphics(g2d);
    }

    /**
     * This method renders the image of the page.
     *
     * @param g  The graphics context
     */
    @Override
    public void paintComponent(Graphics g) {
        // Every paint reports the current zoom to property listeners registered on the toolkit
        // under "VIEWER_PAGE_VIEW".
        java.beans.PropertyChangeListener[] listeners = java.awt.Toolkit.getDefaultToolkit().
            getPropertyChangeListeners("VIEWER_PAGE_VIEW");

        for (int i = 0; i < listeners.length; i++) {
            listeners[i].propertyChange(
                new java.beans.PropertyChangeEvent(this, "VIEWER_PAGE_VIEW", null,
                new Float(getViewer().getZoomFactor())));
        }

        // Draw background:
        g.setColor(backgroundColor);
        ((Graphics2D) g).fill(g.getClip());

        // Draw background of page:
        g.setColor(pageColor);
        g.fillRect(1, 1, getSize().width - 2, getSize().height - 2);
        if (loader != null) {
            java.awt.Rectangle pageRect;
            java.awt.Rectangle clipRect = g.getClipBounds();
            // The clip is grown by the same 150 pixels as the buffer, so a page is only
            // re-rendered when the area being painted leaves the range the current image covers.
            // Small scrolls reuse the image.
            clipRect.grow(150, 150);

            if (getViewer().getScaledPageSize() != null) {
                pageRect = new java.awt.Rectangle(getViewer().getScaledPageSize());
            } else {
                pageRect = getBounds();
            }
            Rectangle paintRect = clipRect.intersection(pageRect);

            if (!imageBounds.contains(paintRect)) {
                renderPage(true);
            }
        }

        //print image
        java.awt.Image image = pageImage;
        if (image != null) {
            drawPageImage(g, image);
            drawHighlights((Graphics2D) g);
        } else if (pageData == null && (viewer.isStopped() || viewer.isRenderCancelled())) {
            g.drawImage(notFoundImage, getSize().width / 2 - notFoundImage.getWidth(this) / 2,
                getSize().height / 2 - notFoundImage.getHeight(this) / 2, this);
        }

        drawBorder(g);
    }

    /**
     * Draws the black border arount the page.
     *
     * @param g the graphics context
     */
    private void drawBorder(Graphics g) {
        // Draw frame around page:
        g.setColor(borderColor);
        g.drawRect(0, 0, getSize().width - 2, getSize().height - 2);
        // These two 1 pixel bars form the drop shadow on the right and bottom edges.
        g.drawRect(getSize().width - 2, 1, 1, getSize().height);
        g.drawRect(1, getSize().height - 2, getSize().width, 1);
    }

    /**
     * Draws the page image.
     *
     * @param g Graphics
     * @param image Image
     */
    private void drawPageImage(Graphics g, Image image) {
        java.awt.Rectangle bounds = scaledBounds;
        // scaledBounds is set while a zoom change waits for its render; the old image is stretched
        // to the new size in the meantime.
        if (bounds != null) {
            g.drawImage(image, bounds.x, bounds.y,
                bounds.width, bounds.height, this);
        } else {
            // The image is drawn inside the 1 pixel border.
            g.drawImage(image, imageBounds.x + 1, imageBounds.y + 1, this);
        }
    }

    /**
     * Draws the highlights.
     *
     * @param g2 Graphics2D
     */
    private void drawHighlights(Graphics2D g2) {
        g2.setColor(overlayColor);
        java.awt.geom.AffineTransform oldTransform = g2.getTransform();
        // The highlight area is in layout units, so it is scaled by 1/15 to pixels. The transform
        // is restored afterwards.
        java.awt.geom.AffineTransform newTransform =
            java.awt.geom.AffineTransform.getScaleInstance(1 / 15.0, 1 / 15.0);
        g2.transform(newTransform);
        g2.fill(viewer.getHighlightArea(getPageNumber()));
        g2.setTransform(oldTransform);
    }

    /**
     * Flushes the image.
     *
     * @param image image to flush
     */
    private void flushImage(Image image) {
        if (image != null) {
            image.flush();
        }
    }

    /**
     * Flushes the images to free up some space.
     */
    void resetImage() {
        flushImage(pageImage);
        pageImage = null;

        flushImage(previousImage);
        previousImage = null;

        // An empty imageBounds makes the next paint request a full render.
        imageBounds = new java.awt.Rectangle();

        removeMouseListeners();
    }

    /**
     * Handles a click on a link.
     *
     * @param hp the clicked link
     */
    private void handleLink(PageClip hp) {
        switch (hp.linkType) {
        case PageClip.LINKTYPE_SUBREPORT_ON_DEMAND: // subreport link
        case PageClip.LINKTYPE_DRILLDOWN: // drill link
            RenderData newReport = renderData.getCopy();
            // Without a copy of the render data, links cannot be followed, and an offline error is
            // shown.
            if (newReport == null) {
                getViewer().handleError(new Exception(
                    Messages.getMsg("error.link_not_available_in_offline")));
            } else {
                if (hp.linkType == PageClip.LINKTYPE_DRILLDOWN) {
                    // Request drill report immediately.
                    renderData.setReportProperty("reorder", hp.subReportURL.substring(8));
                    getViewer().startLoading();
                } else {
                    // The copy must not carry over the parent's subreport setting; the subreport
                    // is named by the link target instead.
                    newReport.getProperties().remove("subreport");
                    newReport.setReportProperty("subreport_ondemand", hp.subReportURL);
                    newReport.setReportTitle(hp.tabName);

                    if (getViewer().getView().getReportViewer() != null) {
                        getViewer().getView().getReportViewer().
                            addNewReportView(newReport);
                    }
                }
            }
            break;
        case PageClip.LINKTYPE_HYPERLINK: // URL link
            try {
                getViewer().getView().getReportViewer().getViewerContext().showUrl(hp.url.toExternalForm(), null);
            } catch (Exception e) {
                showError(e);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public String toString() {
        return "Page #" + pageIndex;
    }

    /**
     * Sets the page data. Can be used to either pass initial data for this page, or to render
     * the page if the viewer was not loading all pages initially.
     *
     * @param data  is the new page data or null
     */
    @Override
    public void setPageData(byte[] data) {
        if (pageData != null) {
            pageData = null;
        }
        if (data != null) {
            // The tokens are read before pageData is assigned, so if reading throws, the page is
            // left with no data.
            Loader loader = new Loader();
            loader.data = data;
            loader.readTokens();
            pageData = data;
            renderPage(true);
        }
    }

    /**
     * Renders the page.
     *
     * @param force  true to render even if an image of the page already exists
     */
    void renderPage(boolean force) {
        // A render needs the page to be visible, a loader and page data. With force false it only
        // renders when no image exists yet.
        if (active && loader != null && pageData != null &&
            (force || pageImage == null)) {
            pendingRender = new RenderRunnable();
            if (getViewer().getPainterWorker() == null ||
                getViewer().getPainterWorker().isFinished()) {
                getViewer().setPainterWorker(ReportScrollPane.createPainterWorker(
                    getViewer().getView(), getViewer().getView()));
            }
            getViewer().getPainterWorker().addTask(pendingRender);
        }
    }

    /**
     * returns the page data to be stored
     *
     * @return the data to store this page
     */
    @Override
    public byte[] getPageData() {
        return pageData;
    }

    /**
     * Applies a render state to the viewer.
     *
     * @param renderState  the render state
     * @return the result of the viewer
     */
    @Override
    public boolean writeReportInfo(ReportInfo renderState) {
        return getViewer().applyRenderState(renderState);
    }

    /**
     * Sets some layout details, especially the page size and margins.
     *
     * @param pageInfo  the Layout data of this page
     */
    @Override
    public boolean writePageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
        pageIndex = pageInfo.getPageNr();

        // Set the margin:
        Insets margins = getMargins();
        margins.right = pageInfo.getEastBorder();
        margins.left = pageInfo.getWestBorder();
        margins.top = pageInfo.getNorthBorder();
        margins.bottom = pageInfo.getSouthBorder();

        // Layout values are in units of 15 per pixel. Example: width 9000 with margins 600 and 600
        // gives 10200 / 15 = 680 pixels.
        int w = (int) ((pageInfo.getPageWidth() + pageInfo.getWestBorder() + pageInfo.getEastBorder()) / 15.0f);
        int h = (int) ((pageInfo.getPageHeight() + pageInfo.getNorthBorder() + pageInfo.getSouthBorder()) / 15.0f);
        Dimension pageSize = new Dimension(w, h);

        getViewer().setPageSize(pageSize);

        updateBuffer();

        // A newer timestamp from the server starts a reload, unless skipReload is set; that flag
        // suppresses exactly one reload. The stored timestamp makes this happen once per change.
        if (getViewer().getTimestamp() < pageInfo.getTimestamp()) {
            // RenderData has changed by the Loader.
            if (!skipReload) {
                getViewer().startLoading();
            } else {
                skipReload = false;
            }
            getViewer().updateGroupTree(true);
            getViewer().setTimestamp(pageInfo.getTimestamp());
        }

        return true;
    }

    /**
     * Returns true while the prompt dialog is showing; the loader then waits for it instead of
     * requesting the prompts again.
     *
     * @return true if the prompt dialog is open
     */
    @Override
    public boolean isPromptDialogOpen() {
        return viewer.isPromptsShowing();
    }

    /**
     * Returns true if loading was stopped by the user.
     *
     * @return true if the viewer is stopped
     */
    @Override
    public boolean isCanceled() {
        return viewer.isStopped();
    }

    /**
     * Called when prompt data is required from the user. Starts a request and returns immediately.
     *
     * @param prompts  the prompts to display
     */
    @Override
    public void requestPrompts(PromptData[] prompts) {
        getViewer().requestPrompts(prompts);
    }

    /**
     * Should be called when this page is visible or hidden.
     *
     * @param active if the page will be displayed
     */
    void setInLayout(boolean active) {
        // A hidden page drops its images. A shown page without an image is brought to the current
        // zoom and re-rendered.
        this.active = active;
        if (active) {
            if (pageImage == null && pageContent != null) {
                // Verify zoom factor:
                if (getViewer().getZoomFactor() != zoom) {
                    setZoom(getViewer().getZoomFactor());
                }
                renderPage(true);
            }
        } else {
            // Free up some space:
            resetImage();
        }
    }

    /**
     * Prepares the page for another zoom factor.
     *
     * @param newZoom The new zoom factor.
     */
    void setZoom(float newZoom) {
        // The ratio is computed before zoom is overwritten. Example: zoom 1.0 to 1.5 gives 1.5, so
        // a 400 pixel wide image is stretched to 600 until the new render arrives.
        float unscaledZoomIncrement = newZoom / zoom;

        if (zoom != newZoom) {
            if (getViewer().getPageSize() != null) {
                if (pageImage != null) {
                    int width, height;
                    // If the image is already stretched, the stretched size is scaled again, so
                    // consecutive zoom steps compound correctly.
                    if (scaledBounds == null) {
                        width = pageImage.getWidth(null);
                        height = pageImage.getHeight(null);
                    } else {
                        width = scaledBounds.width;
                        height = scaledBounds.height;
                    }
                    scaledBounds = new Rectangle(
                        imageBounds.x + 1, imageBounds.y + 1,
                        (int) (width * unscaledZoomIncrement),
                        (int) (height * unscaledZoomIncrement));
                }
            }
            zoom = newZoom;

            if (pageImage != null) {
                // Image is recreated with proper size.
                renderPage(true);
            }
        }
    }

    private void computeHighlightBounds(float startY, float endY) {
        java.awt.Insets margins = getMargins();
        int top = margins.top;
        int bottom = margins.bottom;
        int right = margins.right;
        int left = margins.left;
        // A value of -1 stands for the page edge. Start becomes the top margin and end becomes the
        // page height minus the bottom margin, both converted from layout units at 15 per pixel.
        // Example: a top margin of 300 gives 20 pixels.
        float unscaledStartY = startY == -1 ? top / 15.0f : startY;
        float unscaledEndY = endY == -1 ? getViewer().getPageSize().height -
            bottom / 15.0f : endY;
        // The selection positions are relative to the whole page, but the image only covers
        // imageBounds. The image origin, unscaled by zoom, is subtracted.
        float unscaledOldImageBoundsY = (imageBounds.y / zoom);
        float unscaledStartOffset = unscaledStartY - unscaledOldImageBoundsY;
        float unscaledEndOffset = unscaledEndY - unscaledOldImageBoundsY;
        float unscaledImageBoundsX = -((float) imageBounds.x) / zoom;

        // The highlight keeps at least one screen pixel from the left and right edges even when a
        // margin is zero.
        float highlightLeft = Math.max(left / 15.0f, 1.0f / zoom);
        float highlightRight = Math.max(right / 15.0f, 1.0f / zoom);

        int highlightX = (int) (highlightLeft + unscaledImageBoundsX);
        int highlightY = (int) (unscaledStartOffset);
        int highlightWidth = (int) (getViewer().getPageSize().width - highlightRight -
                                    highlightLeft);
        int highlightHeight = (int) (unscaledEndOffset - unscaledStartOffset);
        // highlightBounds is in unscaled pixels; paintHighlights multiplies it by zoom.
        highlightBounds = new Rectangle(highlightX, highlightY,
                                        highlightWidth, highlightHeight);
    }

    void redraw() {
        // hasChanged also recomputes highlightBounds as a side effect, so it must run before the
        // image is rebuilt.
        if (!hasChanged()) {
            return;
        }

    	// This local shadows the field and starts from the unhighlighted copy. Highlights are
    	// therefore drawn onto a fresh copy of the clean page, not onto the already highlighted
    	// image.
    	java.awt.Image pageImage = previousImage;
    	if (pageImage != null) {

    	    updateHighlightBounds();

    	    java.awt.Image bufferedImage =
    	        new java.awt.image.BufferedImage(
    	            pageImage.getWidth(null), pageImage.getHeight(null),
    	        java.awt.image.BufferedImage.TYPE_INT_RGB);
    	    java.awt.Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
    	    g2d.drawImage(pageImage, 0, 0, null);
    	    paintHighlights(g2d);
    	    g2d.dispose();
    	    this.pageImage = bufferedImage;
    	}
    	repaint();
    }

    private boolean hasChanged() {
        java.awt.Rectangle oldHighlightBounds = highlightBounds;
        updateHighlightBounds();
        // A value of -2 for both selection ends means there is no text selection.
        boolean hasChanged = getViewer().getSelectionStartY() == -2.0f &&
                            getViewer().getSelectionEndY() == -2.0f ?
                            maskDirty : !maskDirty;
        return !oldHighlightBounds.equals(highlightBounds) || hasChanged;
    }

    private void updateHighlightBounds() {

        float firstY = getViewer().getSelectionStartY();
        float lastY = getViewer().getSelectionEndY();
        int firstPage = getViewer().getSelectionStartPage();
        int lastPage = getViewer().getSelectionEndPage();

        // The first and last pages of a selection are highlighted from or to the page edge, pages
        // strictly between them entirely, and all other pages not at all.
        if (pageIndex == firstPage && pageIndex == lastPage) {
            computeHighlightBounds(firstY,lastY);
        } else if (pageIndex == firstPage) {
            computeHighlightBounds(firstY,-1);
        } else if (pageIndex == lastPage) {
            computeHighlightBounds(-1,lastY);
        } else if (pageIndex >firstPage && pageIndex < lastPage){
            computeHighlightBounds(-1,-1);
        } else {
            highlightBounds = emptyBounds;
        }
    }

    private void paintHighlights(Graphics2D g2d) {
        // Draw transparent overlay over all pages which are not selected:
        maskDirty = getViewer().getSelectionStartY() != -2.0f &&
	                    getViewer().getSelectionEndY() != -2.0f;
        if (maskDirty) {
            g2d.setColor(maskColor);
            // The whole page is darkened except the selected rectangle, which is then outlined in
            // red with a 2 pixel stroke.
            java.awt.geom.Area maskArea = new java.awt.geom.Area(
                getViewer().getScaledPageSize() != null ?
                new Rectangle(getViewer().getScaledPageSize()) : new Rectangle(getBounds()));
            java.awt.geom.Area highlightArea = new java.awt.geom.Area(
                highlightBounds);
            highlightArea.transform(java.awt.geom.AffineTransform.
                getScaleInstance(zoom, zoom));
            maskArea.subtract(highlightArea);
            g2d.fill(maskArea);

            g2d.setColor(selectionColor);
            g2d.setStroke(highlightStroke);
            g2d.draw(highlightArea);

            if (highlightBounds == emptyBounds) {
                return;
            }
        }
    }

    /**
     * Waits until this page is shown.
     *
     * @throws InterruptedException
     */
    void waitForPage() throws InterruptedException {
        synchronized (renderLock) {
            // The loop polls every 100 ms and ends when an image exists or the viewer is stopped
            // or cancelled.
            while (pageImage == null && !viewer.isStopped() &&
                !viewer.isRenderCancelled()) {
                // With an empty queue, nothing is pending for this page. Data is loaded if needed
                // and the page is activated, which queues a render.
                if (getViewer().getPainterWorker().getQueue().size() == 0) {

                    if (pageData == null) {
                        load(false);
                    }
                    setInLayout(true);
                } else {
                    // If the worker has ended while tasks remain, the next task runs on the
                    // calling thread so the wait can finish.
                    if (getViewer().getPainterWorker().isFinished()) {
                        runPendingTask(getViewer().getPainterWorker());
                    }
                }
                renderLock.wait(100);
            }
        }
    }

    /**
     * Runs a render job which is currently waiting
     *
     * @param pwt  The PainterWorker which should render the page
     */
    private void runPendingTask(PainterWorker pwt) {
        List queue = pwt.getQueue();
        if (queue.size() > 0) {
            // current is set before running so the worker reports the task it is executing.
            pwt.current = (Runnable) queue.remove(0);
            pwt.current.run();
        }
    }

    /**
     * Adds listeners, to respond to user interactions.
     */
    @Override
    public void addNotify() {
        // The same listener can be registered more than once in AWT, so the listeners are removed
        // first to avoid duplicates.
        removeMouseListeners();
        addMouseListener(mouseHandler);
        addMouseMotionListener(motionListener);

        super.addNotify();
    }

    void removeMouseListeners() {
        removeMouseListener(mouseHandler);
        removeMouseMotionListener(motionListener);
    }

    @Override
    public void removeNotify() {
       // Listeners are kept when the page limit has been reached.
       if (!getViewer().isPageLimitReached()) {
            removeMouseListeners();
        }
        super.removeNotify();
    }

    /**
     * Process keystrokes if this component is active.
     *
     * @param event The KeyEvent
     */
    @Override
    protected void processKeyEvent(KeyEvent event) {
        getViewer().processKeyEvent(event);
    }

    /**
     * Returns the font for the specified fontID.
     *
     * @param fontID  the fontID
     * @return a cached font
     */
    @Override
    public Font getEmbeddedFont(int fontID, int screenDPI) {
        return ViewerUtils.
            getFont(getViewer().getPendingPages(), fontID, screenDPI, renderData);
    }

    /**
     * Compares two instances, for sorting.
     *
     * @param otherObject  The other object
     * @return -1 for other types, else the difference of the page indices
     */
    @Override
    public int compareTo(Object otherObject) {
        if (!(otherObject instanceof PageView)) {
            return -1;
        }

        PageView other = (PageView) otherObject;
        // Pages sort by index; any other type sorts first.
        return pageIndex - other.pageIndex;
    }

    class RenderRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // A newer renderPage call replaces pendingRender, so a task queued earlier finds
                // it is stale and returns without loading. Only the most recent request for this
                // page does any work.
                if (pendingRender != this) {
                    return;
                }

                // Assure that the zoom of the PageContent is correct.
                pageContent.setZoomFactor(getViewer().getZoomFactor());
                getLoader().paintPage(pageData);

                // The loader draws into the graphics of pageBuffer, which updateBuffer installed
                // in pageContent. So once load returns, the buffer holds the freshly rendered page
                // without highlights.
                Image dbi = pageBuffer;

                if (dbi != null) {
                    Image pageImage = dbi;
                    Image oldImage = previousImage;
                    flushImage(oldImage);
                    // The clean copy is kept in previousImage before highlights are painted onto
                    // pageImage. refreshImage can then redraw a changed selection over it without
                    // earlier highlights piling up.
                    try {
                        oldImage = new java.awt.image.BufferedImage(
                            pageImage.getWidth(null),
                            pageImage.getHeight(null),
                            java.awt.image.BufferedImage.TYPE_INT_RGB);

                        java.awt.Graphics2D g2d = (Graphics2D) oldImage.
                            getGraphics();
                        g2d.drawImage(pageImage, 0, 0, null);
                        g2d.dispose();
                        previousImage = oldImage;
                    } catch (OutOfMemoryError err) {
                        if (oldImage != null) {
                            getViewer().releaseOffscreenPages();
                            System.gc();
                            oldImage.flush();
                            previousImage = null;
                        }
                    }
                    imageBounds = bufferBounds;
                    PageView.this.pageImage = pageImage;
                    updateHighlightBounds();

                    Graphics2D g2d = (Graphics2D)pageImage.getGraphics();
                    paintHighlights(g2d);
                    g2d.dispose();

                    dbi.flush();

                    // Each buffer is used for one render only; a later render needs a new buffer
                    // from updateBuffer.
                    pageBuffer = null;
                }
                imageBounds = bufferBounds;
                scaledBounds = null;

                // DisposeImages:
                if (pageContent != null && pageContent.getGraphics() != null) {
                    pageContent.getGraphics().dispose();
                    pageContent.clearGraphics();
                }
                repaint();
                // This wakes waitForPage, which otherwise only rechecks pageImage every 100 ms.
                synchronized (renderLock) {
                    renderLock.notify();
                }
            } catch (Throwable e) {
                // Any failure during rendering is shown to the user and stops the viewer.
                if (!failed) {
                    if (ViewerUtils.isNewerProtocolVersion()) {
                        e = new ViewerException(
                            "The report seems to use a newer version of the" +
                            " Viewer protocol (version " +
                            ViewerUtils.getProtocolVersion() +
                            "), this may cause problems...", e);
                    }
                    showError(e);
                    getViewer().setStopped(true);
                }
            }
        }

        @Override
        public String toString() {
            return "RenderRunnable for page #" + pageIndex;
        }
    }

    @Override
    public Cursor getCursor() {
        return viewer.getCursor();
    }

    /**
     * Sets whether the next reload should be skipped.
     *
     * @param skipReload The skipReload to set.
     */
    void setFullLoad(boolean skipReload) {
        this.skipReload = skipReload;
    }

    /**
     * Returns the loader used to load the page.
     *
     * @return The loader.
     */
    PageLoader getLoader() {
        return loader;
    }

    /**
     * @return Returns the pageInfo.
     */
    PageInfo getPageInfo() {
        // This blocks until the page has been rendered. If interrupted, the interruption is only
        // logged and the result may still be null.
        if (pageInfo == null) {
            // Wait until pageInfo is loaded.
            try {
                waitForPage();
            } catch (InterruptedException e) {
                ViewerUtils.printStackTrace(e);
            }
        }
        return pageInfo;
    }

    /**
     * Clears the list returned by the viewer's getPendingPages().
     */
    @Override
    public void clearFontCache() {
        getViewer().getPendingPages().clear();
    }

    /**
     * Enables or disables the automatic font scaling of this page's content.
     *
     * @param value if font scaling should be enabled
     */
    void setFontAutoScaling(boolean value) {
        pageContent.setFontAutoScaling(value);
    }

    /**
     * Returns the selected text layouts of this page.
     *
     * @return the selection
     */
    public Vector getSelection() {
        return this.selection;
    }

    /**
     * Returns the margins.
     *
     * @return margins
     */
    Insets getMargins() {
        return pageMargins;
    }

    ReportScrollPane getViewer() {
        return viewer;
    }
}
