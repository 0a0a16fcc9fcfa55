/*
 * Displays one report page as a fixed-size Swing panel with a drawn border and shadow. The page's
 * raw bytes, received through setBackedUpData, are rendered on the parent scroll view's painter
 * worker through a Graphics2DPainter into an offscreen image. That image covers only the visible
 * part of the page plus a margin, and paintComponent re-renders when a repaint reaches past the
 * covered region. A translucent gray-out with a red outline marks the highlighted group, and text
 * selection is drawn with XOR on top. The mouse listeners map pixel positions to twips to find
 * tooltips and links, and hand drags and releases to the scroll view. blockUntilPainted waits on
 * painterLock, which each finished render notifies.
 */
package com.inet.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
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
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

/**
 * This UI component represents one page of the report. It renders the page into an offscreen image in the painter worker of the parent scroll view
 * and draws this image when it is shown.<br>
 */
public class SwingPageView extends JPanel implements PageView, Comparable {

    /**
     * Applied in the constructor to the shared ToolTipManager, so this delay holds for every
     * tooltip in the application, not only this page.
     */
    private static final int TOOLTIP_DELAY_IN_MS = 800;

    private static final int TOOLTIP_RESHOW_DELAY_IN_MS = 1000;

    /**
     * The right and bottom borders are 2 pixels wide because they include the shadow line. The
     * panel is therefore 3 pixels wider and taller than the scaled page image.
     */
    private static final int LEFT_BORDER_WIDTH = 1;

    private static final int RIGHT_BORDER_WIDTH = 2;

    private static final int TOP_BORDER_WIDTH = 1;

    private static final int BOTTOM_BORDER_WIDTH = 2;

    /**
     * The time to wait for a painter when a page needs to be rendered (in milliseconds).
     */
    private static final int TIME_TO_WAIT_FOR_IMAGE = 100;

    /**
     * An alpha of 64 out of 255 darkens the area outside a highlight while the page content still
     * shows through.
     */
    private static final Color HIGHLIGHT_GRAY_OUT_COLOR = new Color( 15, 15, 15, 64 );

    private static final Color NO_PAGE_COLOR = Color.LIGHT_GRAY;

    private static final Color PAGE_BACKGROUND_COLOR = Color.WHITE;

    private static final Color PAGE_BORDER_COLOR = Color.BLACK;

    private static final Color TEXT_SELECTION_FILL_COLOR = Color.BLACK;

    private static final Color TEXT_SELECTION_XOR_MODE_COLOR = Color.WHITE;

    private static final Color HIGHLIGHT_BORDER_COLOR = Color.RED;

    /**
     * The number of twips (twentieths of a point) that make up 1 pixel.
     */
    private static final float TWIPS_PER_PIXEL = 15f;

    /**
     * Margin in pixels added around the visible region when choosing what to render. For a visible
     * band x 0..300 on a 1000-pixel-wide page, createBufferedImage grows it to -150..450, clips it
     * to 0..450, grows it again to -150..600 and clips it to 0..600. Small scrolls then stay
     * inside the cached image.
     */
    private static final int CACHE_UNIT_IN_PIXEL = 150;

    /**
     * The page information received for this page.
     */
    private PageInfo info;

    /**
     * The data for the report that this page is part of.
     */
    final RenderData data;

    /**
     * The page number.
     */
    private int pageNumber;

    /**
     * The page image has a specific zoom factor. If the page is zoomed, the image should be rendered again.
     */
    private float zoomFactor;

    /**
     * The reference to the parent scroll view.
     */
    final SwingReportScrollView parent;

    /**
     * A standard hand cursor.
     */
    static final Cursor HAND_CURSOR = new Cursor( Cursor.HAND_CURSOR );

    /**
     * Drawn centered on the page when there is no page data and loading was canceled or failed.
     */
    private static final Image IMAGE_PAGE_NOT_FOUND = new ImageIcon( ViewerUtils.getImageIcon( "notfound.gif" ) ).getImage();

    /**The maximum distance mouse is allowed to move after clicking a link and still open the link*/
    static final double MAXIMUM_CLICK_DISTANCE = 6;

    private static final int TOOLTIP_Y_OFFSET = 15;

    private static final int TOOLTIP_X_OFFSET = 15;

    /**
     * A reference to the object responsible for painting on the image.
     */
    final Graphics2DPainter painter = new Graphics2DPainter();

    /**
     * Keeps track of how much of the report page was rendered into the workingImage.
     */
    private Rectangle cachedViewport = new Rectangle();

    /**
     * The rendered image that paintComponent draws. The worker thread replaces it, so readers copy
     * it into a local first. It is null until the first render finishes and again after
     * clearImage.
     */
    private Image pageImage;

    /**
     * Set by setNeedImage. While it is false, paintImage queues nothing.
     */
    private boolean imageVisible;

    /**
     * Whether the last fillHighlight call drew a highlight. hasHighlightChanged compares it with
     * the current highlight state.
     */
    private boolean alteredByHighlight = false;

    /**
     * The link under the mouse, found by mouseMoved. It is opened on a short click and reset on
     * mouseExited.
     */
    PageClip currLink = null;

    /**
     * Tested against raw component pixel coordinates, unlike tooltips and links, which are tested
     * in twips.
     */
    Rectangle drillDownRect = new Rectangle();

    /**
     * Keeps the tooltip, the link cursor and the drill-down flag in step with the pointer, and
     * hands drags to the scroll view.
     */
    private MouseMotionListener pageMouseMotionListener = new MouseMotionAdapter()
    {

        public void mouseMoved( MouseEvent e )
        {
            // The tooltip list itself is the lock, so other code that synchronizes on it cannot
            // change it during the scan.
            synchronized( painter.getToolTips() )
            {
                ArrayList<PageClip> toolTips = painter.getToolTips();
                if( toolTips.size() > 0 )
                {
                    boolean foundToolTip = false;
                    // Scans from the end, so when tooltip clips overlap, the one added last wins.
                    for( int i = toolTips.size() - 1; i >= 0; i-- )
                    {
                        PageClip t = toolTips.get( i );
                        // Pixels are converted to twips at the current zoom. At zoom 2, x = 100
                        // gives 100 * 15 / 2 = 750 twips.
                        if( t
                            .contains( (int)( e.getX() * TWIPS_PER_PIXEL / getParentScrollView().getZoomFactor() ),
                                (int)( e.getY() * TWIPS_PER_PIXEL / getParentScrollView().getZoomFactor() ) ) )
                        {
                            if( currToolTip != t )
                            {
                                currToolTip = t;
                            }

                            // The tip position is fixed at first hover and then frozen once
                            // getToolTipLocation reports the tip as showing, so the tip does not
                            // follow the pointer.
                            if( !toolTipTextShowing )
                            {
                                toolTipLocation = e.getPoint();
                                toolTipLocation.translate( TOOLTIP_X_OFFSET, TOOLTIP_Y_OFFSET );
                            }
                            foundToolTip = true;
                            break;
                        }
                    }
                    // A miss clears all tooltip state, so the next hit positions the tip afresh.
                    if( !foundToolTip )
                    {
                        setToolTipText( null );
                        toolTipLocation = null;
                        toolTipTextShowing = false;
                        currToolTip = null;
                    }
                    else
                    {
                        // Registering the text with JComponent makes the shared ToolTipManager
                        // show it at the location from getToolTipLocation.
                        setToolTipText( currToolTip.toolTip );
                    }
                }
            }
            boolean foundLink = false;
            synchronized( painter.getLinks() )
            {
                ArrayList<PageClip> links = painter.getLinks();
                if( links.size() > 0 )
                {
                    // Reset before the scan so a link from an earlier move is not kept once the
                    // pointer has left it.
                    currLink = null;
                    for( int i = 0; i < links.size(); i++ )
                    {
                        PageClip l = links.get( i );
                        // Link hit-testing scales by twips only, with no zoom factor. At x = 100
                        // the test point is 1500 twips.
                        if( l.contains( (int)( e.getX() * TWIPS_PER_PIXEL ), (int)( e.getY() * TWIPS_PER_PIXEL ) ) )
                        {
                            currLink = l;
                            foundLink = true;
                            break;
                        }
                    }
                    // No link under the pointer: the mode cursor comes back and the status text is
                    // cleared.
                    if( currLink == null )
                    {
                        parent.setCursor( parent.getModeCursor() );
                        getParentScrollView().setInfoText( null );
                    }
                    else
                    {
                        // set finger cursor
                        parent.setCursor( HAND_CURSOR );
                        if( currLink.url != null )
                        {
                            getParentScrollView().setInfoText( currLink.url.toString() );
                        }
                        // For subreport links the tooltip text is shown, and it replaces the URL
                        // text when both are set.
                        if( currLink.subReportURL != null )
                        {
                            getParentScrollView().setInfoText( currLink.toolTip );
                        }
                    }
                }
            }
            // The drill-down area counts only while no tooltip is current. The flag it sets
            // decides what mouseReleased executes.
            if( drillDownRect.contains( e.getX(), e.getY() ) && currToolTip == null )
            {
                mouseIsOverDrillDown = true;
                parent.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            }
            else
            {
                mouseIsOverDrillDown = false;
                // The mode cursor is restored only when no link was found, so the hand cursor set
                // for a link stays.
                if( !foundLink )
                {
                    parent.setCursor( parent.getModeCursor() );
                }
            }
        }

        public void mouseDragged( MouseEvent e )
        {
            // Adds this page's location and its parent's location to the event point. A drag at
            // (5,5) on a page at (10,500) inside a parent at (0,20) is forwarded as (15,525).
            Point pageLocation =
                new Point( SwingPageView.this.getLocation().x + SwingPageView.this.getParent().getLocation().x, SwingPageView.this.getLocation().y
                    + SwingPageView.this.getParent().getLocation().y );
            MouseEvent newEvent =
                new MouseEvent( (Component)e.getSource(), e.getID(), e.getWhen(), e.getModifiers(), e.getX() + pageLocation.x, e.getY() + pageLocation.y,
                    e.getClickCount(), e.isPopupTrigger() );
            getParentScrollView().getMouseMotionAdapter().mouseDragged( newEvent );
        }

    };

    /**
     * Kept in twips. drawSel scales it by 1/15 to reach pixels and fills it in XOR mode.
     */
    private Area selectionArea = new Area();

    /**
     * Listens for mouse events on this page...
     */
    private MouseListener pageMouseListener = new MouseAdapter()
    {

        /**
         * A starting point when using the click & and hold & drag method.
         */
        private Point2D.Double startingPoint = null;

        public void mouseExited( MouseEvent e )
        {
            // The default cursor is set only when the pointer leaves while a link is active.
            if( currLink != null )
            {
                currLink = null;
                parent.setCursor( Cursor.getDefaultCursor() );
            }
            super.mouseExited( e );
        }

        public void mousePressed( MouseEvent e )
        {
            // Which event is the popup trigger depends on the platform, so mousePressed and
            // mouseReleased both forward it to the scroll view.
            if( e.isPopupTrigger() )
            {
                parent.getMouseListener().mousePressed( e );
            }
            else if( e.getButton() == MouseEvent.BUTTON1 )
            {
                requestFocusInWindow();
                // In scroll view mode 2, a press first clears the view's text selections.
                if( getParentScrollView().getMode() == 2 )
                {
                    getParentScrollView().clearTextSelections();
                }
                invalidate();
                startingPoint =
                    new Point2D.Double( SwingPageView.this.getLocation().x + e.getX() + SwingPageView.this.getParent().getLocation().x
                        + getParentScrollView().getViewportPanel().getX(), SwingPageView.this.getLocation().y + e.getY()
                        + SwingPageView.this.getParent().getLocation().y + getParentScrollView().getViewportPanel().getY() );
                getParentScrollView().setMouseEventStartX( (int)startingPoint.x );
                getParentScrollView().setMouseEventStartY( (int)startingPoint.y );
                // Start point and mouse-down flag let the scroll view treat the following drag as
                // its own gesture.
                getParentScrollView().setMouseDown( true );
            }
        }

        /**
         * This is for capturing a click on a hyperlink or drill-down.
         */
        public void mouseReleased( MouseEvent e )
        {
            if( e.isPopupTrigger() )
            {
                parent.getMouseListener().mouseReleased( e );
            }
            else if( e.getButton() == MouseEvent.BUTTON1 )
            {
                // Nothing is opened unless the press ended on a link or the drill-down area.
                if( currLink != null || mouseIsOverDrillDown )
                {
                    Point releasePoint = new Point( e.getX() + SwingPageView.this.getLocation().x + SwingPageView.this.getParent().getLocation().x
                        + getParentScrollView().getViewportPanel().getX(), e.getY() + SwingPageView.this.getLocation().y
                        + SwingPageView.this.getParent().getLocation().y + getParentScrollView().getViewportPanel().getY() );
                    // Opens only if the pointer moved less than 6 pixels. A press at (100,100)
                    // released at (104,103) is 5 away and opens, while a release at (110,100) is
                    // 10 away and does not.
                    if( releasePoint.distance( startingPoint ) < MAXIMUM_CLICK_DISTANCE )
                    {
                        if( currLink != null )
                        {
                            openURL( currLink );
                        }
                        // Not exclusive with the link branch: if both apply, the link opens and
                        // the drill-down also runs.
                        if( mouseIsOverDrillDown )
                        {
                            getParentScrollView().getParentView().getParentViewer().executeDrillDown( getParentScrollView().getCurrentGroupTreeNode(), data );
                        }
                    }
                }
                // The start point is reset before the release is forwarded, so the scroll view
                // ends its drag or selection.
                getParentScrollView().setMouseEventStartX( 0 );
                getParentScrollView().setMouseEventStartY( 0 );
                getParentScrollView().getMouseListener().mouseReleased( e );
            }
        }

        public void mouseEntered( MouseEvent e )
        {
            // Entering the page shows the scroll view's mode cursor instead of any cursor left
            // from elsewhere.
            parent.setCursor( parent.getModeCursor() );
        }

    };

    /**The currently selected area of text*/
    private Vector currentlySelectedText = new Vector();

    // the default page size used if the Viewer does not yet have page size information
    private static final Dimension DEFAULT_SIZE = SwingReportScrollView.DEFAULT_SIZE;

    /**
     * Lock used to wait until the page image was painted.
     */
    private Object painterLock = new Object();

    /**
     * a render thread; it is run in the paint worker of the scrollview
     */
    private RenderRunnable paintThread;

    /**
     * An in-memory representation of one rendered page.<br>
     */
    private BufferedImage workingImage;

    /**
     * The page region, in pixels, that the image under construction covers. It becomes
     * cachedViewport once the render finishes.
     */
    private Rectangle tempCachedViewport = new Rectangle();

    /**
     * Unhighlighted copy of the last render, so repaintHighlight can redraw the highlight without
     * rendering the page again.
     */
    private Image imageWithoutHighlight = null;

    /**
     * The page's raw data and the source of every render. When it is null, paintImage queues
     * nothing.
     */
    private byte[] backup;

    /**
     * Created by load. paintComponent checks the cache and paintImage queues renders only when it
     * is set.
     */
    private PageLoader loader;

    /**
     * The page margins in twips, taken from the page info.
     */
    private Insets margins = new Insets( DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN );

    /**
     * In twips. The margins keep this value until writePageInfo replaces it with the page's
     * borders.
     */
    private static final int DEFAULT_MARGIN = 20;

    /**
     * Set on a zoom change so the old image is stretched to the new size until a fresh render
     * clears it.
     */
    private Rectangle tmpImgSize = null;

    /**
     * A shared sentinel for no highlight on this page. fillHighlight compares against it by
     * identity.
     */
    private static final Rectangle HIGHLIGHT_EMPTY = new Rectangle();

    /**
     * In zoom-1 pixels relative to the rendered region's origin. fillHighlight scales it by the
     * zoom factor.
     */
    private Rectangle groupHighlight = HIGHLIGHT_EMPTY;

    /**
     * Set by mouseMoved and read by mouseReleased to run the drill-down.
     */
    boolean mouseIsOverDrillDown = false;

    /**
     * Marks that the highlight has no start or no end on this page.
     */
    private static final int HIGHLIGHT_NO_LIMIT = -1;

    private static final float HIGHLIGHT_STROKE_WIDTH = 2;

    private static final Stroke HIGHLIGHT_STROKE = new BasicStroke( HIGHLIGHT_STROKE_WIDTH );

    /**
     * @param parent the parent scroll view
     * @param renderData the data of the report
     * @param pageNumber the page number
     */
    SwingPageView( SwingReportScrollView parent, RenderData renderData, int pageNumber )
    {
        // A painter worker must be running before any render is queued, so a finished or missing
        // one is replaced here.
        Progress worker = parent.getPainterWorker();
        if( worker == null || worker.isFinished() )
        {
            parent.setPainterWorker( SwingReportScrollView.createPainterWorkerAndStart( parent.getParentView(), parent.getParentView() ) );
        }

        setName( "Vpnl_SwingPageView" );

        // to avoid any ambiguity; the painter is NOT null...
        this.parent = parent;
        // The view's zoom is copied so setZoomFactor can later compute the scale ratio from the
        // old value.
        this.zoomFactor = parent.getZoomFactor();
        this.painter.setZoomFactor( zoomFactor );
        this.data = renderData;
        this.pageNumber = pageNumber;

        setRequestFocusEnabled( true );
        setFocusable( true );

        setFontAutoScaling( parent.isFontAutoScaling() );

        // Preferred, minimum and maximum are all the same, so layouts keep the exact page size. A
        // 595x842 scaled image gives a 598x845 panel.
        if( parent.getScaledPageImageSize() != null )
        {
            Dimension size =
                new Dimension( parent.getScaledPageImageSize().width + LEFT_BORDER_WIDTH + RIGHT_BORDER_WIDTH, parent.getScaledPageImageSize().height + TOP_BORDER_WIDTH
                    + BOTTOM_BORDER_WIDTH );
            setSize( size );

            setPreferredSize( size );
            setMinimumSize( size );
            setMaximumSize( size );
        }
        else
        {
            // Without known page size, the default size is scaled by zoom and no border is added.
            Dimension size = new Dimension( (int)( DEFAULT_SIZE.width * zoomFactor ), (int)( DEFAULT_SIZE.height * zoomFactor ) );
            setSize( size );

            setPreferredSize( size );
            setMinimumSize( size );
            setMaximumSize( size );
        }

        // The shared ToolTipManager is changed, so every tooltip in the application gets these
        // delays.
        ToolTipManager.sharedInstance().setInitialDelay( TOOLTIP_DELAY_IN_MS );
        ToolTipManager.sharedInstance().setReshowDelay( TOOLTIP_RESHOW_DELAY_IN_MS );
    }

    /**
     * When this is null, Swing places the tooltip at its default position.
     */
    Point toolTipLocation = null;

    boolean toolTipTextShowing;

    PageClip currToolTip = null;

    /**
     * Swing calls this when it is about to show a tip. Marking the tip as showing here stops
     * mouseMoved from moving it.
     */
    public Point getToolTipLocation( MouseEvent e )
    {
        if( this.getToolTipText() != null )
        {
            toolTipTextShowing = true;
        }
        return toolTipLocation;
    }

    /**
     * @param forced
     */
    void load( boolean forced )
    {
        ViewerUtils.debug( "load " + this );
        loader = new PageLoader( getParentScrollView().getParentView(), painter, this, forced, false );
        loader.run();
    }

    public void showError( Throwable e )
    {
        getParentScrollView().showError( e );
    }

    /**
     * Returns the data of the report this page belongs to.
     */
    public RenderData getReportData()
    {
        return data;
    }

    public int getPage()
    {
        return pageNumber;
    }

    /**
     * Allocates the offscreen image for the visible part of the page plus a margin and points the
     * painter at it. Any painter graphics held before are disposed first.
     */
    private void createBufferedImage()
    {
        Point pageLocation = getLocation();
        Point parentLocation;
        if( getParent() != null )
        {
            parentLocation = getParent().getLocation();
        }
        else
        {
            parentLocation = new Point( 0, 0 );
        }
        // The viewport panel's visible rectangle is moved into page coordinates. With the visible
        // area at y = 1000, the page at y = 900 and its parent at y = 20, the clip starts at y =
        // 80.
        Rectangle imageClip =
            new Rectangle( getParentScrollView().getViewportPanel().getVisibleRect().x - ( pageLocation.x + parentLocation.x ),
                getParentScrollView().getViewportPanel().getVisibleRect().y - ( pageLocation.y + parentLocation.y ),
                getParentScrollView().getViewportPanel().getVisibleRect().width, getParentScrollView().getViewportPanel().getVisibleRect().height );

        if( getParentScrollView().getScaledPageImageSize() != null )
        {
            // Growing and clipping twice gives up to two margins on a side when the other side is
            // cut by the page edge.
            imageClip.grow( CACHE_UNIT_IN_PIXEL, CACHE_UNIT_IN_PIXEL );

            //the PageView will be at getScaledPageImageSize in ReportScrollView, offsets are then set relative to the new size:
            Rectangle tempClip = imageClip.intersection( new Rectangle( getParentScrollView().getScaledPageImageSize() ) );
            tempClip.grow( CACHE_UNIT_IN_PIXEL, CACHE_UNIT_IN_PIXEL );
            imageClip = tempClip.intersection( new Rectangle( getParentScrollView().getScaledPageImageSize() ) );
        }

        int width = imageClip.width;
        int height = imageClip.height;
        // A page entirely outside the view still gets a 1x1 image, since BufferedImage rejects
        // zero or negative sizes.
        if( width <= 0 || height <= 0 )
        {
            imageClip = new Rectangle( 1, 1 );
            width = 1;
            height = 1;
        }
        tempCachedViewport = imageClip;
        try
        {
            // On OutOfMemoryError, images of invisible pages are flushed, a collection is
            // requested and the allocation is tried once more. A second failure propagates.
            workingImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        }
        catch( OutOfMemoryError e )
        {
            // try to free memory and create the image again
            getParentScrollView().flushAllInvisibleImages();
            System.gc();
            if( workingImage != null )
            {
                workingImage.flush();
            }
            workingImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        }

        getParentScrollView().checkAvailableMemory();

        Graphics2D pageGraphics = workingImage.createGraphics();
        pageGraphics.setClip( 0, 0, width, height );
        pageGraphics.setColor( Color.WHITE );
        pageGraphics.fillRect( 0, 0, width, height );
        // The translation lets the painter draw in page coordinates while only the cached region
        // lands in the image.
        pageGraphics.translate( -imageClip.x, -imageClip.y );

        if( painter.getGraphics() != null )
        {
            painter.getGraphics().dispose();
        }

        painter.setGraphics( pageGraphics );
    }

    /*
     * Painting methods.
     */
    public void paintComponent( Graphics g )
    {
        // The whole clip is filled gray first, and the white page area is painted inside the
        // border.
        g.setColor( NO_PAGE_COLOR );
        ( (Graphics2D)g ).fill( g.getClip() );

        g.setColor( PAGE_BACKGROUND_COLOR );
        g.fillRect( LEFT_BORDER_WIDTH, TOP_BORDER_WIDTH, getSize().width - RIGHT_BORDER_WIDTH, getSize().height - BOTTOM_BORDER_WIDTH );

        // Re-renders when the repainted area, grown by the cache margin and clipped to the page,
        // is not covered. With a cache of (0,0,600,900) and a clip of y 800..1000, the grown clip
        // 650..1150 reaches past 900, so a render is forced.
        if( loader != null )
        {
            Rectangle clip = g.getClipBounds();
            clip.grow( CACHE_UNIT_IN_PIXEL, CACHE_UNIT_IN_PIXEL );
            Rectangle bounds;
            if( getParentScrollView().getScaledPageImageSize() != null )
            {
                bounds = new Rectangle( getParentScrollView().getScaledPageImageSize() );
            }
            else
            {
                bounds = getBounds();
            }
            clip = clip.intersection( bounds );
            if( !cachedViewport.contains( clip ) )
            {
                paintImage( true );
            }
        }

        // The worker thread may swap pageImage at any time, so it is read once.
        Image image = pageImage;
        if( image != null )
        {
            drawPageFromImage( g, image );
            drawSel( (Graphics2D)g );
        }
        else if( backup == null && ( parent.wasLoaderCanceled() || parent.wasLoadError() ) )
        {
            g.drawImage( IMAGE_PAGE_NOT_FOUND, getSize().width / 2 - IMAGE_PAGE_NOT_FOUND.getWidth( this ) / 2,
                getSize().height / 2 - IMAGE_PAGE_NOT_FOUND.getHeight( this ) / 2, this );
        }
        // Borders are drawn last so they sit on top of the page image.
        drawPageBorders( g );
    }

    private void drawPageBorders( Graphics g )
    {
        // draw the border and the shadow lines on the right and at the bottom:
        g.setColor( PAGE_BORDER_COLOR );
        // On a 598-pixel-wide panel the outline spans x 0..596, and the shadow line starts at 596
        // and is 2 pixels wide.
        g.drawRect( 0, 0, getSize().width - RIGHT_BORDER_WIDTH, getSize().height - BOTTOM_BORDER_WIDTH );
        g.drawRect( getSize().width - RIGHT_BORDER_WIDTH, TOP_BORDER_WIDTH, 1, getSize().height );
        g.drawRect( LEFT_BORDER_WIDTH, getSize().height - BOTTOM_BORDER_WIDTH, getSize().width, 1 );
    }

    /**
     * While a zoom change waits for a fresh render, the old image is scaled into tmpImgSize.
     * Otherwise it is drawn unscaled at its cached region, shifted by the border.
     */
    private void drawPageFromImage( Graphics g, Image image )
    {
        Rectangle imgSize = tmpImgSize;
        if( imgSize != null )
        {
            g.drawImage( image, imgSize.x, imgSize.y, imgSize.width, imgSize.height, this );
        }
        else
        {
            g.drawImage( image, cachedViewport.x + LEFT_BORDER_WIDTH, cachedViewport.y + TOP_BORDER_WIDTH, this );
        }
    }

    /**
     * In XOR mode with black paint and a white XOR color, each pixel is inverted, so white turns
     * black and black turns white. Selected text stays readable.
     */
    private void drawSel( Graphics2D g )
    {
        g.setColor( TEXT_SELECTION_FILL_COLOR );
        g.setXORMode( TEXT_SELECTION_XOR_MODE_COLOR );
        AffineTransform pageTransform = g.getTransform();
        // The selection area is divided by 15 to go from twips to pixels.
        g.transform( AffineTransform.getScaleInstance( 1.0 / TWIPS_PER_PIXEL, 1.0 / TWIPS_PER_PIXEL ) );
        g.fill( getSelectionArea() );
        // Transform and paint mode are restored so later drawing, such as the borders, is not
        // scaled or XORed.
        g.setTransform( pageTransform );

        g.setPaintMode();
    }

    private void flushImageIfPossible( Image image )
    {
        if( image != null )
        {
            image.flush();
        }
    }

    /**
     * An empty cachedViewport makes the next paintComponent render again. The mouse listeners come
     * back in addNotify.
     */
    void clearImage()
    {
        flushImageIfPossible( pageImage );
        pageImage = null;
        flushImageIfPossible( imageWithoutHighlight );
        imageWithoutHighlight = null;
        cachedViewport = new Rectangle();
        removeMouseListeners();
    }

    /**
     * A hyperlink opens the URL held in the clip's toolTip text, and errors go to the scroll view.
     * Any other link opens a subreport: a copy of the report data, so the current report is
     * unchanged, gets the clip's subreport URL and tab title and is shown as a new report view.
     */
    final void openURL( PageClip pc )
    {
        if( pc.linkType == PageClip.LINKTYPE_HYPERLINK )
        {
            try
            {
                getParentScrollView().getParentView().getParentViewer().getBrowser().showUrl( pc.toolTip, null );
            }
            catch( Exception tt )
            {
                showError( tt );
            }
        }
        else
        {
            final RenderData copy = data.getCopy();
            copy.getProperties().remove( "subreport" );
            copy.setReportProperty( "subreport_ondemand", pc.subReportURL );
            copy.setReportTitle( pc.tabName );
            if( getParentScrollView().getParentView().getParentViewer() != null )
            {
                getParentScrollView().getParentView().getParentViewer().addNewReportView( copy );
            }
        }
    }

    public String toString()
    {
        return "Page #" + pageNumber;
    }

    /**
     * Used for setting a paged report's data for this page.
     */
    public void setBackedUpData( byte[] data )
    {
        if( backup != null )
        {
            backup = null;
        }
        if( data != null )
        {
            Loader ptl = new Loader();
            ptl.data = data;
            ptl.readTokens();
            getParentScrollView().checkAvailableMemory();
            backup = data;
            paintImage( true );
        }
    }

    /**
     * Does nothing while the page is hidden or has no loader. A render is queued only when data
     * exists and it is forced or no image exists yet.
     */
    void paintImage( boolean forced )
    {
        if( !imageVisible || loader == null )
        {
            return;
        }
        if( backup != null && ( forced == true || pageImage == null ) )
        {
            paintThread = new RenderRunnable();
            // A worker that has finished cannot take new runnables, so a new one is started before
            // queuing; it is bound to the report view, as the one the constructor starts.
            if( getParentScrollView().getPainterWorker() == null || getParentScrollView().getPainterWorker().isFinished() )
            {
                getParentScrollView().setPainterWorker(
                    SwingReportScrollView.createPainterWorkerAndStart( getParentScrollView().getParentView(), getParentScrollView().getParentView() ) );
            }
            getParentScrollView().getPainterWorker().add( paintThread );
        }
    }

    /**
     * @return the backup
     */
    public byte[] getBackedUpData()
    {
        return backup;
    }

    /**
     * Report-level information belongs to the whole view, so it goes to the scroll view.
     */
    public boolean writeReportInfo( ReportInfo info )
    {
        return getParentScrollView().writeReportInfo( info );
    }

    /**
     * Stores the page info, updates the shared margins object in place and sets the view's page
     * size in zoom-1 pixels. A width of 11906 twips plus two 720-twip borders gives 13346 / 15 =
     * 889 pixels. It always returns true.
     */
    public boolean writePageInfo( PageInfo pagePacket )
    {
        info = pagePacket;
        pageNumber = pagePacket.getPageNr();

        Insets margins = getMargins();
        margins.right = pagePacket.getEastBorder();
        margins.left = pagePacket.getWestBorder();
        margins.top = pagePacket.getNorthBorder();
        margins.bottom = pagePacket.getSouthBorder();

        // calculate the size on screen for this zoom factor
        int w =
            (int)( ( pagePacket.getPageWidth() + pagePacket.getWestBorder() + pagePacket.getEastBorder() ) / SwingPageView.TWIPS_PER_PIXEL );
        int h =
            (int)( ( pagePacket.getPageHeight() + pagePacket.getNorthBorder() + pagePacket.getSouthBorder() ) / SwingPageView.TWIPS_PER_PIXEL );
        Dimension d = new Dimension( w, h );
        getParentScrollView().setPageSize( d );
        // The offscreen image is rebuilt for the current viewport at the new page size.
        createBufferedImage();
        // A newer server timestamp triggers a reload unless setIgnoreNextTimestamp asked to skip
        // it. The flag is used up after one skip.
        if( getParentScrollView().getRenderTimestamp() < pagePacket.getTimestamp() )
        { // this symbolizes that we have new data on server
            if( !ignoreNextTimestamp )
            {
                getParentScrollView().reload();
            }
            else
            {
                ignoreNextTimestamp = false;
            }
            getParentScrollView().showGroupTree( true );
            getParentScrollView().setRenderTimestamp( pagePacket.getTimestamp() );
        }
        return true;
    }

    public boolean isPromptDialogOpen()
    {
        return parent.isPromptDialogOpen();
    }

    public void requestPrompts( PromptData[] data )
    {
        getParentScrollView().requestPrompts( data );
    }

    /**
     * Showing renders the page if no image exists, first syncing the zoom. Hiding frees the images
     * through clearImage.
     */
    void setNeedImage( boolean showImage )
    {
        imageVisible = showImage;
        if( imageVisible )
        {
            if( pageImage == null && painter != null )
            {
                if( getParentScrollView().getZoomFactor() != zoomFactor )
                {
                    setZoomFactor( getParentScrollView().getZoomFactor() );
                }
                paintImage( true );
            }
        }
        else
        {
            clearImage();
        }
    }

    /**
     * Stretches any current image by the zoom ratio until a new render arrives. From zoom 1 to 2,
     * a 600x800 image gets a 1200x1600 target. A second change before the render scales from that
     * target, so 1 to 2 to 4 gives 2400x3200.
     */
    void setZoomFactor( float newZoomFactor )
    {
        float d = newZoomFactor / zoomFactor;
        if( zoomFactor != newZoomFactor )
        {
            if( getParentScrollView().getActualPageSize() != null )
            {
                Image image = pageImage;
                if( image != null )
                {
                    int pageWidth, pageHeight;
                    if( tmpImgSize == null )
                    {
                        pageWidth = image.getWidth( null );
                        pageHeight = image.getHeight( null );
                    }
                    else
                    {
                        pageWidth = tmpImgSize.width;
                        pageHeight = tmpImgSize.height;
                    }
                    tmpImgSize =
                        new Rectangle( cachedViewport.x + LEFT_BORDER_WIDTH, cachedViewport.y + TOP_BORDER_WIDTH, (int)( pageWidth * d ), (int)( pageHeight * d ) );
                }
            }

            zoomFactor = newZoomFactor;

            // draw with the new zoom factor
            if( pageImage != null )
            {
                paintImage( true );
            }
        }
    }

    /**
     * Builds groupHighlight from Y bounds in zoom-1 pixels. HIGHLIGHT_NO_LIMIT becomes a page
     * margin: a 720-twip top margin gives 48 pixels. Bounds are then moved relative to the
     * rendered region, so at zoom 2 with the region at y = 400 a start of 300 becomes 100.
     */
    private void highlight( float highlitStartY, float highlitEndY )
    {
        final Insets margins = getMargins();
        final int marginTop = margins.top;
        final int marginBottom = margins.bottom;
        final int marginRight = margins.right;
        final int marginLeft = margins.left;

        // If no start is given, the highlight starts at the top margin of the page.
        float finalHighlitStartY = highlitStartY == HIGHLIGHT_NO_LIMIT ? marginTop / SwingPageView.TWIPS_PER_PIXEL : highlitStartY;
        // If no end is given, the highlight ends at the bottom margin of the page.
        float finalHighlitEndY =
            highlitEndY == HIGHLIGHT_NO_LIMIT ? getParentScrollView().getActualPageSize().height - ( marginBottom / SwingPageView.TWIPS_PER_PIXEL )
                : highlitEndY;
        // relative to the cached viewport:
        float tempStartY = finalHighlitStartY - ( cachedViewport.y / zoomFactor );
        float tempEndY = finalHighlitEndY - ( cachedViewport.y / zoomFactor );

        float tempStartX = -( cachedViewport.x / zoomFactor );
        // Horizontally the highlight runs between the left and right margins, with at least one
        // zoomed pixel on each side.
        float startingX = Math.max( marginLeft / SwingPageView.TWIPS_PER_PIXEL, 1 / zoomFactor );
        float maximumWidth = Math.max( marginRight / SwingPageView.TWIPS_PER_PIXEL, 1 / zoomFactor );

        groupHighlight =
            new Rectangle( (int)( startingX + tempStartX ), (int)tempStartY, (int)( getParentScrollView().getActualPageSize().width - maximumWidth - startingX ),
                (int)( tempEndY - tempStartY ) );
    }

    /**
     * Does nothing when neither the rectangle nor the on or off state changed. Starting from the
     * clean copy keeps an old gray-out from stacking. Without a copy, it only repaints.
     */
    void repaintHighlight()
    {
        if( !hasHighlightChanged() )
        {
            return;
        }
        final Image hlImage = imageWithoutHighlight;

        if( hlImage != null )
        {

            calculateGroupHighlight();
            Image highlighted = null;

            highlighted = new BufferedImage( hlImage.getWidth( null ), hlImage.getHeight( null ), BufferedImage.TYPE_INT_RGB );
            final Graphics2D g2d = (Graphics2D)highlighted.getGraphics();
            g2d.drawImage( hlImage, 0, 0, null );
            fillHighlight( g2d );
            g2d.dispose();

            pageImage = highlighted;
        }
        repaint();
    }

    /**
     * -2 in both the start and end Y means no highlight. Otherwise the page bounds minus the
     * zoomed highlight rectangle are grayed, and the rectangle is outlined in red.
     */
    private void fillHighlight( Graphics2D g2d )
    {
        // are we actually drawing a highlight? (-2 stands for no highlight)
        alteredByHighlight = getParentScrollView().getHighlightStartY() != -2f
            && getParentScrollView().getHighlightEndY() != -2f;

        if( alteredByHighlight )
        {
            g2d.setColor( HIGHLIGHT_GRAY_OUT_COLOR );

            // prepare the light grey area that will surround the area of interest
            Area greyedArea =
                new Area( getParentScrollView().getScaledPageImageSize() != null
                    ? new Rectangle( getParentScrollView().getScaledPageImageSize() ) : new Rectangle( getBounds() ) );

            Area group = new Area( groupHighlight );
            AffineTransform transform = AffineTransform.getScaleInstance( zoomFactor, zoomFactor );
            group.transform( transform );

            greyedArea.subtract( group );

            g2d.fill( greyedArea );

            // draw the highlight boundaries
            g2d.setColor( HIGHLIGHT_BORDER_COLOR );
            g2d.setStroke( HIGHLIGHT_STROKE );
            g2d.draw( group );
            if( this.groupHighlight == HIGHLIGHT_EMPTY )
            {
                return;
            }
        }
    }

    /**
     * Calculates the highlight again and tells whether the page image has to be repainted.
     */
    private boolean hasHighlightChanged()
    {
        Rectangle lastHighlight = groupHighlight;
        calculateGroupHighlight();

        // -2 stands for no highlight
        boolean needed = ( getParentScrollView().getHighlightStartY() == -2f
                         && getParentScrollView().getHighlightEndY() == -2f )
                         ? alteredByHighlight
                         : !alteredByHighlight;

        return !lastHighlight.equals( groupHighlight ) || needed;
    }

    /**
     * Determine at which locations the highlight shall occur depending on which page we are showing.
     */
    private void calculateGroupHighlight()
    {
        final float highlitStartY = getParentScrollView().getHighlightStartY();
        final float highlitEndY = getParentScrollView().getHighlightEndY();
        final int startPage = getParentScrollView().getHighlightStartPageNumber();
        final int endPage = getParentScrollView().getHighlightEndPageNumber();
        if( pageNumber == startPage && pageNumber == endPage )
        {
            highlight( highlitStartY, highlitEndY );
        }
        else if( pageNumber == startPage )
        {
            highlight( highlitStartY, HIGHLIGHT_NO_LIMIT );
        }
        else if( pageNumber == endPage )
        {
            highlight( HIGHLIGHT_NO_LIMIT, highlitEndY );
        }
        else if( pageNumber > startPage && pageNumber < endPage )
        {
            highlight( HIGHLIGHT_NO_LIMIT, HIGHLIGHT_NO_LIMIT );
        }
        else
        {
            groupHighlight = HIGHLIGHT_EMPTY;
        }
    }

    /**
     * Blocks until the page image was painted or the loading was canceled or failed.
     */
    void blockUntilPainted() throws InterruptedException
    {
        synchronized( painterLock )
        {
            while( pageImage == null && !getParentScrollView().wasLoaderCanceled() && !getParentScrollView().wasLoadError() )
            {
                if( getParentScrollView().getPainterWorker().runnables.size() == 0 )
                {
                    if( backup == null )
                    {
                        load( false );
                    }
                    setNeedImage( true );
                }
                else if( getParentScrollView().getPainterWorker().isFinished() )
                {
                    runNextRunnable( getParentScrollView().getPainterWorker() );
                }
                painterLock.wait( TIME_TO_WAIT_FOR_IMAGE );
            }
        }
    }

    /**
     * Runs the next waiting runnable of the worker in the current thread.
     */
    private void runNextRunnable( Worker worker )
    {
        synchronized( worker.runnables )
        {
            if( worker.runnables.size() > 0 )
            {
                worker.currentRunnable = (Runnable)worker.runnables.remove( 0 );
                worker.currentRunnable.run();
            }
        }
    }

    /**
     * Renders the page; it is run in the painter worker of the scroll view.
     */
    class RenderRunnable implements Runnable
    {

        public void run()
        {
            try
            {
                // Skips stale renders that a later paintImage call or dispose replaced.
                if( paintThread == this )
                {
                    // The zoom is read when the render runs, not when it was queued.
                    painter.setZoomFactor( getParentScrollView().getZoomFactor() );
                    getPageLoader().paintPage( backup );

                    // replace the current pageimage with the new one
                    Image src = workingImage;
                    if( src != null )
                    {
                        this.paint( src );
                    }
                    // The new image covers its own region and is drawn unscaled, so the stretch
                    // target is dropped.
                    cachedViewport = tempCachedViewport;
                    tmpImgSize = null;
                    // The painter's graphics belong to the image just finished. The next render
                    // needs createBufferedImage to supply new ones.
                    if( painter != null && painter.getGraphics() != null )
                    {
                        painter.getGraphics().dispose();
                        painter.clearGraphics();
                    }

                    repaint();

                    synchronized( painterLock )
                    {
                        painterLock.notify();
                    }
                }
            }
            catch( Throwable t )
            {
                // Errors after dispose are ignored. Otherwise they are shown, and loading is
                // marked canceled so waiters stop and the not-found image can appear.
                if( !markedForTermination )
                {
                    if( ViewerUtils.isOutdatedViewer() )
                    {
                        t =
                            new ViewerException( "The report seems to use a newer version of the Viewer protocol (version " + ViewerUtils.getProtocolVersion()
                                + "), this" + " may cause problems...", t );
                    }
                    showError( t );
                    getParentScrollView().setLoaderCanceled( true );
                }
            }
        }

        /**
         * Keeps an unhighlighted copy, then publishes the image and draws the highlight into it
         * directly.
         */
        private void paint( Image image )
        {
            Image copy = imageWithoutHighlight;
            flushImageIfPossible( copy );
            try
            {
                copy = new BufferedImage( image.getWidth( null ), image.getHeight( null ), BufferedImage.TYPE_INT_RGB );
                Graphics2D secondPass = (Graphics2D)copy.getGraphics();
                secondPass.drawImage( image, 0, 0, null );
                secondPass.dispose();
                imageWithoutHighlight = copy;
            }
            catch( OutOfMemoryError e )
            {
                if( copy != null )
                {
                    getParentScrollView().flushAllInvisibleImages();
                    System.gc();
                    copy.flush();
                    imageWithoutHighlight = null;
                }
            }

            cachedViewport = tempCachedViewport;
            pageImage = image;
            calculateGroupHighlight();
            Graphics2D g2d = (Graphics2D)image.getGraphics();
            fillHighlight( g2d );
            g2d.dispose();
            workingImage.flush();

            workingImage = null;
        }

        public String toString()
        {
            return "RenderRunnable for page #" + pageNumber;
        }
    }

    /**
     * Listeners are removed before adding, so repeated attachment never registers them twice.
     */
    public void addNotify()
    {
        removeMouseListeners();
        addMouseListener( pageMouseListener );
        addMouseMotionListener( pageMouseMotionListener );
        super.addNotify();
    }

    void removeMouseListeners()
    {
        removeMouseListener( pageMouseListener );
        removeMouseMotionListener( pageMouseMotionListener );
    }

    /**
     * During the scroll view's temporary removals the listeners stay, because addNotify adds them
     * again anyway.
     */
    public void removeNotify()
    {
        if( !getParentScrollView().isTempRemove() )
        {
            removeMouseListeners();
        }
        super.removeNotify();
    }

    /**
     * Key handling belongs to the scroll view, so page keys go there.
     */
    protected void processKeyEvent( KeyEvent e )
    {
        getParentScrollView().processKeyEvent( e );
    }

    /**
     * Dispose the page. This method will be called for pages and documents that are no longer needed.
     */
    void dispose()
    {

        // a running render shows no errors after this
        markedForTermination = true;

        // release listeners
        removeMouseListeners();

        clearImage();
        flushImageIfPossible( workingImage );
        workingImage = null;
        if( loader != null )
        {
            // Text collected by the loader is cleared before the loader is dropped.
            loader.storedText.clear();
        }
        paintThread = null;
        loader = null;
        getCurrentlySelectedText().clear();
        if( painter != null && painter.getGraphics() != null )
        {
            painter.getGraphics().dispose();
            painter.clearGraphics();
        }
    }

    /**
     * Returns the embedded font from the font data of the parent scroll view.
     * 
     * @return the font
     */
    public Font getEmbeddedFont( int fontID, int kind )
    {
        // Font data comes from the scroll view, so all of its pages share it.
        return SwingReportScrollView.getEmbeddedFont( getParentScrollView().getFontDataVersions(), fontID, kind, data );
    }

    /**
     * Orders pages by number ascending. Any other object sorts after.
     */
    public int compareTo( Object o )
    {
        if( !( o instanceof SwingPageView ) )
        {
            return -1;
        }
        final SwingPageView p = (SwingPageView)o;
        return pageNumber - p.pageNumber;
    }

    SwingReportScrollView getParentScrollView()
    {
        return parent;
    }

    /**
     * @return the loader
     */
    PageLoader getPageLoader()
    {
        return loader;
    }

    /**
     * Blocks only while no page info exists. An interruption is printed, and the result may then
     * still be null.
     */
    PageInfo getPageInfoAndWait()
    {
        if( info == null )
        {
            try
            {
                // wait for the image to be painted
                blockUntilPainted();
            }
            catch( InterruptedException e )
            {
                ViewerUtils.printStackTrace( e );
            }
        }
        return info;
    }

    /**
     * Set by dispose so errors from a running render are not shown.
     */
    private boolean markedForTermination;

    /**
     * Set through setIgnoreNextTimestamp and used up by the next newer timestamp in writePageInfo.
     */
    private boolean ignoreNextTimestamp;

    /**
     * Clears the scroll view's shared font data, which affects every page of that view.
     */
    public void clearFontCache()
    {
        getParentScrollView().getFontDataVersions().clear();
    }

    void setFontAutoScaling( boolean fontAutoScaling )
    {
        painter.setFontAutoScaling( fontAutoScaling );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.viewer.PageView#isCanceled()
     */
    public boolean isCanceled()
    {
        return parent.wasLoaderCanceled();
    }

    /**
     * @param selectionArea the selectionArea to set
     */
    void setSelectionArea( Area selectionArea )
    {
        this.selectionArea = selectionArea;
    }

    /**
     * @return the selectionArea
     */
    Area getSelectionArea()
    {
        return selectionArea;
    }

    /**
     * @return the currentlySelectedText
     */
    public Vector getCurrentlySelectedText()
    {
        return currentlySelectedText;
    }

    /**
     * @return the margins
     */
    Insets getMargins()
    {
        return margins;
    }

    /**
     * The cursor is kept on the scroll view, so cursors set on it by the listeners are what this
     * page reports.
     */
    public Cursor getCursor()
    {
        return parent.getCursor();
    }

    void setIgnoreNextTimestamp( boolean ignoreNextTimestamp )
    {
        this.ignoreNextTimestamp = ignoreNextTimestamp;
    }

}
