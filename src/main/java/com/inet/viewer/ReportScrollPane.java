package com.inet.viewer;

import com.inet.viewer.i18n.Messages;
import com.inet.viewer.props.DefaultSetting;
import com.inet.viewer.props.PropertySettings;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * This is the container which holds and controls the display of all of the pages
 * of a given report.
 */
public class ReportScrollPane extends JScrollPane implements ReportScrollView {
    /**
     * The report view this pane belongs to; every property change event (CurrentPage,
     * LoadingStatus, ZoomFactor, TotalPageCount and others) is fired on it, and its status bar
     * shows snapshot and loading messages.
     */
    private final SwingReportView view;

    /**
     * Designates if prompts are currently being collected.
     */
    private boolean showingPrompts;

    /**
     * Background of the page container and of every row panel, taken in the constructor from the
     * UIManager key or the light gray default.
     */
    private final Color scrollBackground;

    /**
     * Saves cursors that have already been used to save time recreating them.
     */
    private static Cursor[] cursorCache = new Cursor[4];

    /**
     * Holds the PageViews which were in view before the current relayout, so they can be reused.
     */
    private ArrayList visiblePages = new ArrayList();

    /**
     * Cache of PageViews by page number.
     */
    private Map pageCache = new WeakHashMap();

    /**
     * Maps page numbers to Area objects indicating text selection highlight regions
     */
    private Map<Integer, Area> highlightAreas = new HashMap<Integer, Area>();

    /** the state of the report */
    private ReportInfo renderState;

    /** the current page being displayed */
    private int currentPage;

    /** the renderdata holding the report */
    private RenderData renderData;

    /** indicates how many pages are part of this report */
    private int pageCount = Integer.MAX_VALUE;

    /** interval of the server cache keep alive timer, in milliseconds */
    private static int cacheTimeoutMs = 1000 * 60 * 5;

    /**
     * Number of pages that cover the viewable area of the report
     */
    private int visiblePageCount = 1;

    /**
     * The view mode of this report
     */
    private int viewMode = 1;

    /**
     * The mouse mode of this report
     */
    private int mouseMode = 1;

    /**
     * The default size of a page
     */
    static final Dimension DEFAULT_PAGE_SIZE = new Dimension( 819, 1059 );

    /**
     * Drag anchor in viewport coordinates (mouse position on the panel plus the panel's location).
     * It is set on press, moved after every panning step, and reset to 0 on release.
     */
    private int dragStartX;
    /**
     * Vertical part of the drag anchor; the vertical scroll listener also moves it by the scrolled
     * distance so a running selection keeps its start on the same content.
     */
    private int dragStartY;

    /**
     * Prompt values keyed by lower-cased prompt name or by index string. It stays null until
     * requestPrompts first seeds it from the viewer's stored values.
     */
    private HashMap promptValues = null;

    /**
     * True between a left-button press and its release; currentCursor picks the grab cursor from
     * it and processKeyEvent swallows navigation keys while it is set.
     */
    private boolean mouseDown;

    /**
     * Whether the mouse wheel scrolling was disabled with the control key.
     */
    private boolean wheelScrollDisabled;

    // where the PageView objects are grouped and layed out
    private JPanel pageContainer = new JPanel() {
        @Override
        public void paint( Graphics g ) {
            super.paint( g );
            // The children are painted first, so the selection rectangle drawn by paintSelection
            // lies on top of the pages.
            paintSelection( g );
        }
    };

    /**
     * The scroll pane's view component. It holds pageContainer in its center and receives the
     * mouse and drag listeners added in addNotify, so mouse coordinates are relative to this
     * panel.
     */
    private JPanel viewportPanel = new JPanel();

    // used to track the selection box
    private Rectangle selectionRect = new Rectangle();

    /**
     * While set, paintSelection fills the rectangle with the dark flash color. The helper thread
     * started on a snapshot release clears it.
     */
    private boolean snapshotFlashing = false;

    /**
     * Both colors are translucent dark blue, with the fill half as opaque as the border, so pages
     * stay visible under a selection.
     */
    private static final Color selectionBorderColor = new Color( .0f, .0f, .2f, .4f );
    private static final Color selectionFillColor = new Color( .0f, .0f, .2f, .2f );

    /**
     * Mouse motion listener that is responsible for scrolling, text selection and drawing of the
     * selection box for graphics.
     */
    private MouseMotionAdapter dragListener = new MouseMotionAdapter() {
        @Override
        public void mouseDragged( MouseEvent ev ) {
            // Drags with any button other than the left one do nothing.
            if( !SwingUtilities.isLeftMouseButton( ev ) ) {
                return;
            }
            // The panel's location is the negated scroll position, so adding it turns panel
            // coordinates into viewport coordinates, the same space the anchor uses.
            int thisX = ev.getX() + getViewportPanel().getLocation().x;
            int thisY = ev.getY() + getViewportPanel().getLocation().y;

            // Mode 1 pans the view. scrollWithDrag moves it by the distance from the anchor, and
            // the anchor then moves to the current point so the next event only applies the new
            // delta; dragging 10 pixels left gives dx = -10 and raises the horizontal scroll value
            // by 10.
            if( getMouseMode() == 1 ) {
                // scroll the view with button pressed
                scrollWithDrag( ev, getDragStartX(), getDragStartY() );
                setDragStartX( thisX );
                setDragStartY( thisY );
                repaint();
            }
            else if( getMouseMode() == 3 ) {
                // Mode 3 draws a snapshot rubber band. Width and height keep their sign, so
                // dragging up or left gives negative sizes, which paintSelection and mouseReleased
                // normalize.
                int startX = getDragStartX();
                int startY = getDragStartY();
                int width = thisX - getDragStartX();
                int height = thisY - getDragStartY();
                selectionRect = new Rectangle( startX, startY, width, height );
                getViewportPanel().repaint();
            }
            else if( getMouseMode() == 2 ) {
                //take the origin, and the corner, to form a rectangle.  If the width and height
                //are negative mirror over the origin point
                int startX = getDragStartX();
                int startY = getDragStartY();
                int width = thisX - getDragStartX();
                int height = thisY - getDragStartY();
                // Mode 2 selects text. selectionRect keeps the raw signed drag for painting, while
                // the normalized copy built below is used to find the text it covers.
                selectionRect = new Rectangle( startX, startY, width, height );

                // A negative width moves the origin instead: start 200 dragged to 150 gives width
                // -50, which becomes start 150 and width 50.
                if( width < 0 ) {
                    startX += width;
                    width = -width;
                }

                if( height < 0 ) {
                    startY += height;
                    height = -height;
                }
                else if( height == 0 ) {
                    // A purely horizontal drag still gets one pixel of height, so it has an area
                    // that can overlap text lines.
                    height = 1;
                }

                Rectangle selection = new Rectangle( startX, startY, width, height );
                // Refreshes visiblePageCount so the loop covers every page laid out, including the
                // two extra rows that continuous mode adds.
                updateVisiblePageCount();

                ArrayList views = visiblePageViews();
                // The scan covers visiblePageCount consecutive page numbers starting from the
                // first page of the row at the top-left scroll position.
                int firstpage = firstPageAt( getHorizontalScrollBar().getValue(), getVerticalScrollBar().getValue() );
                for( int i = firstpage; i < firstpage + visiblePageCount; i++ ) {
                    // The view is looked up in pageCache first and then among the laid-out views,
                    // because a laid-out view need not be in the cache.
                    PageView view = ( PageView ) pageCache.get( new Integer( i ) );
                    if( view == null ) {
                        for( int ii = 0; ii < views.size(); ii++ ) {
                            Object curr = views.get( ii );
                            if( ( ( PageView ) curr ).getPageNumber() == i ) {
                                view = ( PageView ) curr;
                                break;
                            }
                        }
                    }
                    // A page with no loader has no stored text, so there is nothing on it to
                    // select.
                    if( view == null || view.getLoader() == null ) {
                        continue; // nothing shown yet
                    }
                    // The old selection of each scanned page is dropped before it is recomputed,
                    // so it reflects only the current rectangle.
                    clearHighlightArea( i );
                    view.getSelection().clear();

                    // Page bounds in viewport coordinates: the view's x and y in its row, plus the
                    // row's position, minus the scroll values.
                    Rectangle r = new Rectangle( view.getX() + view.getParent().getX() - getHorizontalScrollBar().getModel().getValue(), view.getY() + view.getParent().getY() - getVerticalScrollBar().getModel().getValue(), view.getWidth(), view.getHeight() );
                    boolean intersects = r.intersects( selection );
                    if( intersects ) {

                        //intersect with all text in this page view
                        Vector textV = view.getLoader().storedText;
                        // Each stored text fragment is tested on its own; fragments whose pageNr
                        // is not this page are skipped.
                        for( int ii = 0; ii < textV.size(); ii++ ) {
                            MyTextLayout text = ( MyTextLayout ) textV.get( ii );
                            if( text.pageNr != i ) {
                                continue;
                            }

                            // Page origin multiplied by the same factor 15 that the text geometry
                            // is scaled by below.
                            int offsetX = 15 * ( view.getX() + view.getParent().getX() );
                            int offsetY = 15 * ( view.getY() + view.getParent().getY() );

                            AffineTransform textAt = text.getTransform();

                            // correct for transform / font size
                            AffineTransform correction = ( AffineTransform ) textAt.clone();
                            // The rotation is removed from a copy of the fragment's transform, so
                            // the remaining scale gives the glyph size factors used later to turn
                            // pixel offsets back into layout units.
                            double rotation = MathUtils.extractRotation( correction );
                            correction.concatenate( AffineTransform.getRotateInstance( -rotation ) );
                            double width_ = 15 * correction.getScaleX();
                            double height_ = 15 * correction.getScaleY();

                            // Highlight shape of the whole fragment, placed at the fragment's
                            // position and scaled by the zoom factor times 15.
                            Area area = new Area( text.getLogicalHighlightShape( 0, text.str.length() ) );

                            // Example: text at x 100 with zoom 2 is translated to 200, and the
                            // shape is scaled by 30.
                            AffineTransform transform = AffineTransform.getTranslateInstance( text.x * getZoomFactor(), text.y * getZoomFactor() );
                            transform.scale( getZoomFactor() * 15, getZoomFactor() * 15 );
                            area.transform( transform );

                            Rectangle rect = area.getBounds();

                            // rotate back
                            if( text.rotGrad != 0 ) {
                                // Rotated text is turned back by rotGrad degrees around the text
                                // origin, with the pivot moved by half the shape width at 180
                                // degrees; rotGrad 90 rotates by -pi/2.
                                area.transform( AffineTransform.getRotateInstance( -( ( float ) text.rotGrad ) / 180 * Math.PI, text.x * getZoomFactor() + ( text.rotGrad == 180 ? rect.width / 2 : 0 ), text.y * getZoomFactor() ) );
                            }
                            rect = area.getBounds();

                            int startIndex = 0, endIndex = 0;
                            // The selection rectangle is brought into the same space: scaled by 15
                            // and shifted by the panel location and the page origin.
                            Area interfaceArea = new Area( selection );
                            transform = AffineTransform.getScaleInstance( 15, 15 );
                            transform.translate( -getViewportPanel().getX() - offsetX / 15.0, -getViewportPanel().getY() - offsetY / 15.0 );
                            interfaceArea.transform( transform );
                            r = interfaceArea.getBounds();

                            // Only the part of the selection that overlaps this fragment's
                            // highlight is kept; an empty overlap leaves the fragment unselected.
                            Area temp = new Area( r );
                            temp.intersect( area );
                            if( !temp.isEmpty() ) {
                                try {
                                    // Undoes the fragment's own rotation (adding back rotGrad) so
                                    // the overlap is axis aligned, and its corners can be mapped
                                    // to character positions.
                                    AffineTransform rotator = AffineTransform.getRotateInstance( -MathUtils.extractRotation( text.getTransform() ) + ( text.rotGrad / 180.0F * Math.PI ), text.x * getZoomFactor() + ( text.rotGrad == 180 ? rect.width / 2 : 0 ), text.y * getZoomFactor() );
                                    Area area2 = new Area( rotator.createTransformedShape( temp ) );

                                    Rectangle2D.Double newRect = new Rectangle2D.Double();
                                    newRect.setRect( area2.getBounds2D() );

                                    // The top-left and bottom-right corners of the overlap become
                                    // insertion indexes after dividing out the zoom and the glyph
                                    // scale factors.
                                    startIndex = text.getInsertionIndex( ( float ) ( ( newRect.x - text.x * getZoomFactor() ) / width_ / getZoomFactor() ), ( float ) ( ( newRect.y - text.y * getZoomFactor() ) / height_ / getZoomFactor() ) );
                                    endIndex = text.getInsertionIndex( ( float ) ( ( newRect.x - text.x * getZoomFactor() + newRect.width ) / width_ / getZoomFactor() ), ( float ) ( ( newRect.y - text.y * getZoomFactor() + newRect.height ) / height_ / getZoomFactor() ) );

                                    // The highlight is rebuilt from the index range, so it covers
                                    // whole characters rather than the raw overlap.
                                    area = new Area( text.getLogicalHighlightShape( startIndex, endIndex ) );

                                    transform = AffineTransform.getTranslateInstance( text.x * getZoomFactor(), text.y * getZoomFactor() );
                                    transform.scale( getZoomFactor() * 15, getZoomFactor() * 15 );
                                    area.transform( transform );

                                    // rotate back
                                    if( text.rotGrad != 0 ) {
                                        area.transform( AffineTransform.getRotateInstance( -( ( float ) text.rotGrad ) / 180 * Math.PI, text.x * getZoomFactor() + ( text.rotGrad == 180 ? rect.width / 2 : 0 ), text.y * getZoomFactor() ) );
                                    }

                                    // The two hits can come in reverse order, for example for
                                    // right-to-left text; swapping them gives substring an
                                    // ascending range.
                                    if( startIndex > endIndex ) {
                                        int tempI = startIndex;
                                        startIndex = endIndex;
                                        endIndex = tempI;
                                    }

                                    // A copy of the fragment that holds only the selected
                                    // substring and a cloned transform; selectedText later reads
                                    // these from the page's selection.
                                    MyTextLayout addTo = new MyTextLayout( text.getTextLayout(), ( AffineTransform ) text.getTransform().clone(), text.x, text.y, text.pageNr, text.str.substring( startIndex, endIndex ), text.rotGrad, text.getGlyphOrientation() );
                                    view.getSelection().add( addTo );
                                    addHighlightArea( area, i );
                                }
                                catch( RuntimeException re ) {
                                    // A runtime failure is logged and only this fragment is
                                    // skipped; the rest of the drag still runs.
                                    ViewerUtils.printStackTrace( re );
                                }
                                catch( Exception nothing ) {
                                    //indexes may have been out of bounds
                                    ViewerUtils.error( "Text Selection: indexes: " + startIndex + "    " + endIndex );
                                }
                            }
                        }
                    }
                }
                // Repainting once after all pages shows the new highlight areas and the rubber
                // band together.
                getViewportPanel().repaint();
            }
        }
    };

    /**
     * The mouse listener which handles button clicks and sets the cursor image.
     */
    private MouseListener mouseListener = new MouseAdapter() {
        // Press point in panel coordinates, valid from press to release and reset to 0 there.
        private int pressX = 0, pressY = 0;

        @Override
        public void mousePressed( MouseEvent ev ) {
            // Requesting focus makes the bindings in the ancestor input map work after a click.
            requestFocusInWindow();
            // Popup triggers are checked on both press and release because platforms differ in
            // which of the two events carries the trigger.
            if( ev.isPopupTrigger() ) {
                showContextMenu( ev );
            }
            else if( ev.getButton() == MouseEvent.BUTTON1 ) {
                // In text selection mode a new press drops the old selection before a new drag
                // begins.
                if( getMouseMode() == 2 ) {
                    clearTextSelection();
                }
                //track when we press a mouse button down
                pressX = ev.getX();
                // The anchor below is the press point plus the panel location, the same viewport
                // space the drag listener uses.
                pressY = ev.getY();
                setDragStartX( pressX + getViewportPanel().getX() );
                setDragStartY( pressY + getViewportPanel().getY() );
                // Besides the flag, this zeroes the scroll increments in every mode except
                // panning, and updates the cursor.
                setMouseDown( true );
            }
        }

        @Override
        public void mouseReleased( MouseEvent ev ) {
            if( ev.isPopupTrigger() ) {
                showContextMenu( ev );
            }
            else if( ev.getButton() == MouseEvent.BUTTON1 ) {
                // Releasing in mode 3 takes the snapshot of the rubber band area.
                if( getMouseMode() == 3 ) {
                    try {
                        // A click without movement leaves a zero-size rectangle and takes no
                        // snapshot.
                        if( selectionRect.width != 0 && selectionRect.height != 0 ) {
                            // The capture skips three pixels at the top-left and removes two from
                            // width and height. Example: selection (10,20,100,50) on a pane at
                            // screen (300,200) becomes screen rectangle (313,223,98,48).
                            final int borderWidth = 3; // border around selection
                            final int shadowWidth = 2;

                            // The drag may have gone up or left, so the rectangle is normalized
                            // before it is used for the capture.
                            if( selectionRect.width < 0 ) {
                                selectionRect.x += selectionRect.width;
                                selectionRect.width = -selectionRect.width;
                            }
                            if( selectionRect.height < 0 ) {
                                selectionRect.y += selectionRect.height;
                                selectionRect.height = -selectionRect.height;
                            }
                            Rectangle sRect = selectionRect.getBounds();

                            // Robot.createScreenCapture needs screen coordinates, so the pane's
                            // screen location is added.
                            sRect.x += getLocationOnScreen().x + borderWidth;
                            sRect.y += getLocationOnScreen().y + borderWidth;

                            if( sRect.width > 2 ) {
                                sRect.width -= shadowWidth;
                            }
                            if( sRect.height > 2 ) {
                                sRect.height -= shadowWidth;
                            }

                            // visible rect bounds
                            Rectangle vRect = ReportScrollPane.this.getVisibleRect();
                            // Screen bounds of the pane's visible part, reduced by any visible
                            // scroll bar so the bars are not captured.
                            vRect.translate( getLocationOnScreen().x + 1, getLocationOnScreen().y + 1 );
                            if( getHorizontalScrollBar().isVisible() ) {
                                vRect.height -= getHorizontalScrollBar().getHeight();
                            }
                            if( getVerticalScrollBar().isVisible() ) {
                                vRect.width -= getVerticalScrollBar().getWidth();
                            }

                            // ensure the selection bounds are within the displayed portion of
                            // the report
                            Rectangle result = sRect.intersection( vRect );

                            // The flag turns the rubber band into a dark filled box for the flash.
                            snapshotFlashing = true;

                            // A helper thread asks for a repaint on the event thread and waits 150
                            // ms so the flash can be seen; the capture below runs on this thread
                            // meanwhile.
                            new Thread( new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ViewerUtils.runOnEventThread( new Runnable() {
                                            @Override
                                            public void run() {
                                                ReportScrollPane.this.repaint();
                                            }

                                        } );
                                        try {
                                            Thread.sleep( 150 );
                                        }
                                        catch( InterruptedException ie ) {
                                        }
                                    }
                                    catch( Exception ex ) {
                                        return;
                                    }
                                    finally {
                                        // Runs even when the repaint request fails, so the flash
                                        // and the rubber band are always removed.
                                        snapshotFlashing = false;
                                        selectionRect = new Rectangle();
                                        ReportScrollPane.this.repaint();
                                    }
                                }

                            } ).start();

                            // Robot copies screen pixels, so the image holds whatever is on screen
                            // in that rectangle at that moment; ScreenshotSaver.save receives it.
                            Image image = new Robot().createScreenCapture( result );
                            ScreenshotSaver.save( image );

                            // The success message is cleared by a second thread after 3 seconds.
                            view.getStatusBar().setInfoMessage( Messages.getMsg( "snapshot.successful" ) );
                            new Thread( new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep( 3000 );
                                        view.getStatusBar().clearInfoMessage();
                                    }
                                    catch( InterruptedException e ) {
                                    }
                                }
                            } ).start();
                        }
                        else {
                            // A zero width or height only clears the rectangle.
                            selectionRect = new Rectangle(); //too small for action
                        }
                    }
                    catch( AWTException awtE ) {
                        // AWTException comes from the Robot constructor, which throws it when the
                        // platform does not allow low-level input control; it is reported through
                        // handleError.
                        handleError( awtE );
                    }
                }
                else {
                    // In the other modes the release just removes the rubber band or selection
                    // outline.
                    selectionRect = new Rectangle();
                }
                // Clears the press point and the anchor so the next drag starts fresh.
                pressX = pressY = 0;
                setDragStartX( 0 );
                setDragStartY( 0 );
                getViewportPanel().repaint();
                // The cursor is updated before the button flag is reset; setMouseDown(false) below
                // updates it again.
                setCursor( currentCursor() );
                setMouseDown( false );
            }
        }

        @Override
        public void mouseClicked( MouseEvent ev ) {
            // A click without dragging clears the text selection in every mouse mode.
            clearTextSelection();
            repaint();
        }

        @Override
        public void mouseEntered( MouseEvent ev ) {
            // The cursor depends on the mouse mode, so it is set again whenever the mouse enters.
            setCursor( currentCursor() );
        }

    };

    /**
     * Sorted descending list of zoom percentages.  Used to calculate next zoom percent step
     */
    private static final int[] ZOOM_LEVELS = {12800, 6400, 3200, 1600, 800, 400, 200, 150, 100, 75, 50, 25, 10, 5, 2,
            1};

    /**
     * Listens for the mouse wheel to scroll so wrap-around to the next or previous page can be handled
     */
    private MouseWheelListener wheelListener = new MouseWheelListener() {
        // Time of the first wheel event that hit a scroll limit. A second one within 800 ms turns
        // the page, so one flick at the edge only arms the turn.
        private long lastWheelTime = 0;

        @Override
        public void mouseWheelMoved( final MouseWheelEvent mwe ) {
            // Events consumed by another listener are ignored.
            if( mwe.isConsumed() ) {
                return;
            }
            // Before the page count has loaded, every wheel event is left to the default scroll
            // handling.
            if( !isPageCountLoaded() ) {
                return;
            }

            // Ctrl+wheel zooms one level per event, wheel up zooming in, and the event is consumed
            // so the view does not scroll as well.
            if( ( mwe.getModifiers() & InputEvent.CTRL_MASK ) > 0 ) {

                stepZoom( mwe.getUnitsToScroll() < 0 );
                mwe.consume();
            }
            else if( getViewMode() == 1 || getViewMode() == 2 ) {
                // Wheel page turning applies only in the non-continuous modes 1 and 2; continuous
                // modes scroll through all rows.
                boolean down;
                if( mwe.getUnitsToScroll() > 0 ) {
                    down = true;
                }
                else {
                    down = false;
                }

                final int scrollbarMax;
                final int scrollbarMin;
                int scrollbarV = getVerticalScrollBar().getModel().getValue();
                int scrollbarE = getVerticalScrollBar().getModel().getExtent();
                scrollbarMax = getVerticalScrollBar().getModel().getMaximum();
                scrollbarMin = getVerticalScrollBar().getModel().getMinimum();

                long currTime = System.currentTimeMillis();
                // Turns forward only at the bottom and when a further page exists: with 10 pages
                // and one page per view, pages 1 to 9 can turn.
                if( down && ( scrollbarV + scrollbarE == scrollbarMax ) &&
                        currentPage < ( pageCount - getPagesPerView() + 1 ) ) {
                    // The page turns on the second event at the limit within 800 ms; a slower one
                    // only restarts the timing.
                    if( currTime - lastWheelTime < 800 ) {
                        goToPage( currentPage + getPagesPerView() );
                        //readjust scrollbar
                        SwingUtilities.invokeLater( new Runnable() {
                            @Override
                            public void run() {
                                // Posted so it runs after the new page is laid out; it scrolls the
                                // new page to its top-left.
                                getViewportPanel().scrollRectToVisible( new Rectangle( 0, 0, 1, 1 ) );
                            }
                        } );
                        mwe.consume();
                    }
                    else {
                        lastWheelTime = currTime;
                    }
                }
                else if( !down && ( scrollbarV == scrollbarMin ) && ( ( currentPage > getPagesPerView() ) ) ) {
                    // Backward turning needs the scroll bar at its top and currentPage above
                    // pagesPerView: with two pages per view, from page 3 on.
                    if( currTime - lastWheelTime < 800 ) {
                        goToPage( currentPage - getPagesPerView() );
                        //readjust scrollbar
                        SwingUtilities.invokeLater( new Runnable() {
                            @Override
                            public void run() {

                                // Scrolls to the bottom of the earlier page using the maximum read
                                // before the page changed.
                                getViewportPanel().scrollRectToVisible( new Rectangle( 0, scrollbarMax, 1, 1 ) );
                            }
                        } );
                        mwe.consume();
                    }
                    else {
                        lastWheelTime = currTime;
                    }
                }
                else {
                    // A wheel event away from the limits disarms the pending page turn.
                    lastWheelTime = 0;
                }
            }

        }
    };

    /**
     * Holds the last vertical scroll bar value so a running selection can be moved along with scrolling
     */
    private int lastScrollValue = 0;

    /**
     * Set in pageCountTask's finally block even when fetching the count fails; the follow-up task
     * in firstPageTask resets it to false before starting a new count, and getLoadingStatus reads
     * it.
     */
    private boolean pageCountLoaded;

    /**
     * Runnable that gets the page count from the render data
     */
    private Runnable pageCountTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The old count is kept so every TotalPageCount event carries the old and the new
                // value.
                final int saved = pageCount;
                try {
                    // Runs on a thread of its own, started by a render worker task, so waiting for
                    // the count does not hold up the worker queue.
                    pageCount = renderData.getPageCount();
                    if( isStopped() ) {
                        return; // don't update any view-state, we are stopped!
                    }
                    // A count below 1 is stored as Integer.MAX_VALUE, the same value the pane uses
                    // while the count is unknown.
                    if( pageCount < 1 ) {
                        pageCount = Integer.MAX_VALUE;
                    }

                    // A one-page report is switched to mode 1, since setViewMode refuses any other
                    // mode when pageCount is 1.
                    if( pageCount == 1 && getViewMode() != 1 ) {
                        setViewMode( 1 );
                    }
                    getView().firePropertyChange( "TotalPageCount", saved, pageCount );
                }
                catch( ViewerException e ) {
                    // When the render data needs prompts, the dialog is shown on this thread and
                    // the count fetched again; any other ViewerException goes to the outer
                    // handler.
                    if( e.isNeedPrompts() ) {
                        //Get Prompts if necessary
                        PromptData[] promptObjects = e.getPrompts();
                        if( promptObjects != null ) {
                            // Cancelling the dialog throws a ViewerException out of
                            // requestPrompts, which the outer catch handles.
                            requestPrompts( promptObjects );
                            if( isStopped() ) {
                                return; // don't update any view-state, we are stopped!
                            }
                            pageCount = renderData.getPageCount();
                            if( pageCount < 1 ) {
                                pageCount = Integer.MAX_VALUE;
                            }
                            if( pageCount == 1 && getViewMode() != 1 ) {
                                setViewMode( 1 );
                            }
                            getView().firePropertyChange( "TotalPageCount", saved, pageCount );
                        }
                    }
                    else {
                        throw e;
                    }

                }
                // The relayout is posted to the event thread and the final events fire after both
                // the plain path and the prompt path.
                SwingUtilities.invokeLater( ReportScrollPane.this.refreshTask );
                getView().setPageLimitExceeded( renderData.isPageLimitExceeded() );
                getView().firePropertyChange( "TotalPageCount", saved, pageCount );
            }
            catch( ViewerException ex ) {
                //only show errors when not interrupted
                if( ex.getMessage().indexOf( "interrupted" ) != -1 ||
                        ex.getMessage().indexOf( "Rendering was stopped" ) != -1 ) {
                    // Failures whose message mentions an interruption or a stopped rendering are
                    // only logged at debug level; the finally block still marks the count loaded.
                    ViewerUtils.debug( "GetPageCount interrupted" );
                    return;
                }
                else {
                    ViewerUtils.error( ex.getMessage() );

                }
                // Other failures are shown to the user only while rendering is not already
                // cancelled.
                if( !isRenderCancelled() ) {
                    handleError( ex );
                }
            }
            catch( Exception ex ) {
                ViewerUtils.error( ex.getMessage() );
            }
            finally {
                // The status is read before the flag changes, so the LoadingStatus event carries
                // old and new values.
                int saved = getLoadingStatus();
                pageCountLoaded = true;
                getView().firePropertyChange( "LoadingStatus", saved, getLoadingStatus() );
            }
        }
    };

    /**
     * Designates that rendering the report should be stopped.
     */
    private boolean renderCancelled;

    /**
     * Indicates if we should stop loading this particular report
     */
    private boolean stopped;

    /**
     * True only while relayout empties pageContainer; exposed through isSuppressLayout.
     */
    private boolean suppressLayout;

    /**
     * This runnable causes the pages to get updated
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // refreshView loads page data only when scroll events are not being ignored.
            refreshView();
        }
    };

    private final Runnable relayoutTask = new Runnable() {
        @Override
        public void run() {
            // Lays out without loading; firstPageTask posts it so the pages it loaded are arranged
            // without queueing more loads.
            relayout( false );
        }
    };

    /**
     * Updates the current page indication after the viewport has scrolled.
     */
    private Runnable currentPageUpdater = new Runnable() {
        @Override
        public void run() {
            int saved = currentPage;
            // The current page is derived from the scroll position; the event fires only when it
            // actually changes.
            currentPage = currentPageAt( getHorizontalScrollBar().getValue(), getVerticalScrollBar().getValue() );
            if( currentPage != saved ) {
                // Old and new page, as in the other CurrentPage events.
                getView().firePropertyChange( "CurrentPage", saved, currentPage );
            }
        }
    };

    /**
     * Indicates if the first page of the report has been loaded and is ready to be displayed
     */
    private boolean firstPageReady;

    /**
     * The page view of the first page of this report.
     */
    private PageView firstPage;

    /**
     * Task that loads the first page of this report, the current page and the other cached pages,
     * and then starts fetching the page count.
     */
    private final Runnable firstPageTask = new Runnable() {
        @Override
        public void run() {
            // A reload starts from an empty pending list.
            getPendingPages().clear();

            //see if we already have the first page in the layout
            ArrayList cellViews = visiblePageViews();
            // Laid-out views are read before the caches are reset, so they can be reused and
            // loaded fully below.
            boolean firstShown = ( findPageView( 1, cellViews ) != null );

            // setRenderData creates firstPage before this task is queued; without it the task
            // fails at once.
            if( firstPage == null ) {
                throw new IllegalStateException( "First Page is null." );
            }

            // A cancelled rendering ends the task before anything is loaded.
            if( isRenderCancelled() ) {
                return;
            }

            // Page 1 drops its old data and is marked for a full load before being loaded again.
            firstPage.setFullLoad( true );
            // remove current page data to free up some memory
            firstPage.setPageData( null );

            // The timestamp is reset before the first page loads, so the page stores the report's
            // timestamp again; the full load keeps that from starting another reload.
            setTimestamp( 0 );
            // The page limit flag, set by refresh and cleared once page 1 is ready, is passed to
            // the load.
            firstPage.load( isPageLimitReached() );

            // Every later step is skipped when loading was stopped, cancelled or the worker thread
            // interrupted.
            if( !isStopped() && !Thread.currentThread().isInterrupted() && !isRenderCancelled() ) {
                // A current page kept from before a reload is preserved; only an unset page
                // becomes 1.
                if( currentPage < 1 ) {
                    currentPage = 1;
                }
                // Fired from -1 while holding the viewer's monitor, so listeners see a change even
                // when the page stays the same.
                synchronized( view.getViewer() ) {
                    getView().firePropertyChange( "CurrentPage", -1, currentPage );
                }

                // release resources of any other preloaded page
                ArrayList pages = allPageViews();
                // Every other cached or laid-out page loses its data; the caches are then emptied
                // so only page 1 stays cached.
                for( int i = 0; i < pages.size(); i++ ) {
                    PageView pv = ( PageView ) pages.get( i );
                    if( pv != firstPage ) {
                        pv.setPageData( null );
                    }
                }

                // From here on pageCache holds page 1 under the key 1, plus whatever the steps
                // below add.
                pageCache.clear();
                visiblePages.clear();
                Integer saveF = new Integer( 1 );
                pageCache.put( saveF, firstPage );

                // Report info is extracted from page 1's data only when page 1 was not already in
                // the layout; any failure here ends loading through handleError.
                if( !firstShown ) {
                    try {
                        ReportInfoLoader dataLoader = new ReportInfoLoader( ReportScrollPane.this );
                        dataLoader.data = firstPage.getPageData();
                        dataLoader.extractReportInfo();
                    }
                    catch( Throwable t ) {
                        ViewerUtils.printStackTrace( t );
                        handleError( t );
                        return;
                    }
                }
                int savedLS = getLoadingStatus();
                // Setting the flag lets relayout run and moves the loading status to 1 (in
                // progress).
                firstPageReady = true;
                setPageLimitReached( false );
                getView().firePropertyChange( "LoadingStatus", savedLS, getLoadingStatus() );

                PageView currentPageView;
                if( currentPage > 1 ) {
                    // The page is copied into a local because currentPage can be changed by the
                    // event thread during the load.
                    int pageToGoTo = currentPage; // current page may change meanwhile, so use a fixed variable
                    currentPageView = findPageView( pageToGoTo, cellViews );
                    if( currentPageView == null ) {
                        saveF = new Integer( pageToGoTo );
                        // A later current page that is not in the layout gets a new view, cached
                        // under its page number, and is loaded fully.
                        currentPageView = new PageView( ReportScrollPane.this, renderData, pageToGoTo );
                        pageCache.put( saveF, currentPageView );
                    }
                    if( isRenderCancelled() ) {
                        return;
                    }
                    currentPageView.setFullLoad( true );
                    currentPageView.load( false );
                    if( isStopped() || Thread.currentThread().isInterrupted() || isRenderCancelled() ) {
                        return;
                    }
                }
                else {
                    // On page 1 the current view is simply the view that was just loaded.
                    currentPageView = firstPage;
                }

                // order reflow layout
                SwingUtilities.invokeLater( relayoutTask );

                //preload the other pages
                for( int i = 0; i < pages.size(); i++ ) {
                    // Stopping ends the preload loop; the page count step below checks the same
                    // flag.
                    if( isStopped() ) {
                        break;
                    }

                    if( isRenderCancelled() || Thread.currentThread().isInterrupted() ) {
                        return;
                    }
                    PageView pv = ( PageView ) pages.get( i );
                    // Pages that are in range and still in the layout are loaded fully; all other
                    // views, and pages out of range, are only marked as out of layout. While the
                    // count is unknown, every positive page is in range.
                    if( pv.getPageNumber() >= 1 && pv.getPageNumber() <= pageCount && pv != currentPageView ) {
                        if( cellViews.contains( pv ) ) {
                            // already in layout tree, load all page data into the view
                            pv.setFullLoad( true );
                            pv.load( false );
                            setPageLimitReached( false );
                        }
                        else {
                            pv.setInLayout( false );

                        }
                    }
                    else {
                        pv.setInLayout( false );
                    }
                }

                // order reflow layout
                SwingUtilities.invokeLater( relayoutTask );

                // start fetching the page count after the pages have been loaded
                if( !isStopped() && !Thread.currentThread().isInterrupted() && !isRenderCancelled() ) {
                    // A finished worker no longer runs tasks, so a fresh one on the same host
                    // takes its place; the same check appears wherever tasks are added.
                    if( renderWorker.isFinished() ) {
                        renderWorker = createRenderWorker( renderWorker.host );
                    }
                    // The page count starts from a worker task, so it follows the loads queued
                    // before it.
                    renderWorker.addTask( new Runnable() {
                        @Override
                        public void run() {
                            // If a previous count was loaded, the status drops from finished back
                            // to in progress.
                            if( pageCountLoaded ) {
                                int saved = getLoadingStatus();
                                pageCountLoaded = false;
                                getView().firePropertyChange( "LoadingStatus", saved, getLoadingStatus() );
                            }
                            // pageCountTask gets its own thread, and renderWaitTask keeps
                            // re-queuing on the worker until that thread has marked the count
                            // loaded.
                            new Thread( pageCountTask ).start();
                            renderWorker.addTask( renderWaitTask );
                        }
                    } );
                }
            }
        }
    };

    /**
     * Runnable that keeps re-queuing itself on the render worker until the page count was loaded
     * or the report was stopped.
     */
    private final Runnable renderWaitTask = new Runnable() {
        @Override
        public void run() {
            // The polling ends once the count has arrived.
            if( pageCountLoaded ) {
                return;
            }
            try {
                // Waits up to one second only while nothing else is queued, so other tasks are not
                // delayed; setStopped notifies this object to end the wait early.
                if( renderWorker.getQueue().size() == 0 ) {
                    synchronized( this ) {
                        wait( 1000 );
                    }
                }
                // Re-queues itself unless loading was stopped.
                if( !stopped ) {
                    renderWorker.addTask( this );
                }
            }
            catch( InterruptedException ie ) {
            }
        }
    };

    /**
     * Set while scroll bar changes need to be ignored.
     **/
    private boolean ignoreScrollEvents;

    /**
     * Set while the layout of the pages is changed.
     **/
    private boolean layoutInProgress = false;

    /**
     * Queue for first page loads, single page loads, highlighting, keep-alive calls and page count
     * polling; a finished worker is replaced with a new one on the same host before tasks are
     * added.
     */
    private RenderWorker renderWorker;

    /**
     * Worker for painting tasks
     */
    private PainterWorker painterWorker;

    /**
     * Set while zooming is in progress
     */
    private boolean zooming;

    /**
     * Set to true while a relayout is performed
     */
    private boolean layoutPending = false;

    /**
     * Set by refresh and passed to page 1's load; cleared when pages have loaded or an error is
     * handled.
     */
    private boolean pageLimitReached;

    /**
     * Designates how many pages are displayed side by side in double page modes
     */
    private int pagesPerSpread = 2;

    /**
     * the height of a page row, measured in pixel.
     */
    private int pageHeight = 1059;

    /**
     * the content height in continuous mode
     */
    private int contentHeight = Integer.MAX_VALUE;

    /**
     * The space between pages
     */
    private double pageGap = 8;

    /**
     * The current zoom factor
     */
    private float zoomFactor = 1f;

    /**
     * What rectangle we want to scroll to after the next layout.
     */
    private Rectangle pendingScrollRect = null;

    /**
     * The unscaled page size of the report.
     */
    private Dimension referencePageSize = DEFAULT_PAGE_SIZE;

    /**
     * The page size after it has been scaled by the {@link #getZoomFactor()}.
     */
    private Dimension scaledPageSize = null;

    /**
     * The size of a page cell in the layout
     */
    private Dimension pageCellSize = referencePageSize;

    /**
     * Set while the zoom factor change is fired, to prevent reentering the zoom code
     */
    private boolean zoomNotifying;

    /**
     * Lock object to not allow zooming concurrently
     */
    private Object zoomLock = new Object();

    /**
     * 0 keeps the zoom fixed, 1 fits the page width, 2 the page height and 3 the whole page, as
     * applied by setAutoZoomType; every resize applies it again.
     */
    private int autoZoomType;

    /**
     * flag that is set to true while the zoom is set by {@link #setAutoZoomType(int)}.
     */
    private boolean autoZooming = false;

    /**
     * Updates the flag whether the view is at the end of the report and notifies listeners.
     **/
    private Runnable endOfReportUpdater = new Runnable() {
        @Override
        public void run() {
            // The old flag is read before updateAtEnd recomputes it, so a change can be reported.
            boolean saved = viewAtEnd;
            boolean atEnd = updateAtEnd();

            if( saved != atEnd ) {
                getView().firePropertyChange( "ViewIsAtEndOfReport", saved, atEnd );
                viewAtEnd = atEnd;
            }
        }
    };

    /**
     * Variables for scrolling to a certain position
     */
    private int targetPage = -2;
    /**
     * Each of these four holds -2 when no scroll target is set; setScrollTarget resets all of them
     * to it.
     */
    private int targetEndPage = -2;
    /**
     * Start and end y are stored divided by 15, as setScrollTarget computes them.
     */
    private float targetStartY = -2.0F;
    private float targetEndY = -2.0F;

    /**
     * Compared by identity in setScrollTarget to tell whether a new target was passed.
     */
    private ScrollTarget currentScrollTarget;

    /**
     * Applies the auto zoom and refreshes the view whenever the size is changed.
     **/
    private ComponentAdapter resizeListener = new ComponentAdapter() {
        @Override
        public void componentResized( ComponentEvent ce ) {
            try {
                // An unknown auto zoom type throws ViewerException, which is ignored here so the
                // refresh still runs.
                setAutoZoomType( autoZoomType );
            }
            catch( ViewerException ex ) {
            }
            refreshView();
        }
    };

    /**
     * Time of the last vertical scroll that changed the page under the viewport; the settle
     * listener waits 150 ms past it.
     */
    private long lastScrollTime;

    /**
     * Listener that waits until scrolling has stopped because it is expensive to refresh the
     * view on each scroll event
     */
    private ActionListener settleListener = new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            // The timer fires every 150 ms. Once 150 ms have passed since the last page change,
            // one refresh is posted and the timer stops and detaches this listener, so the next
            // scroll can start it again.
            if( System.currentTimeMillis() - lastScrollTime > 150 ) {
                SwingUtilities.invokeLater( ReportScrollPane.this.refreshTask );
                settleTimer.stop();
                settleTimer.removeActionListener( this );
            }
        }
    };

    /**
     * Listener that keeps the report in the server cache
     */
    private ActionListener keepAliveListener = new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            // The keep-alive call goes through the render worker, so it runs in order with the
            // other render requests.
            renderWorker.addTask( new Runnable() {
                @Override
                public void run() {
                    try {
                        renderData.resetServerCacheTimeout();
                    }
                    catch( ViewerException e ) {
                        ViewerUtils.debug( "Unsuccessful attempt at keeping the report alive in the server cache." );
                        // The first failure stops the timer; refresh and resumeAll start it again.
                        keepAliveTimer.stop();
                    }
                }

            } );
        }
    };

    /**
     * Updates the current page when scrolling horizontally with more than one page per row.
     **/
    private AdjustmentListener horizontalScrollListener = new AdjustmentListener() {
        @Override
        public void adjustmentValueChanged( AdjustmentEvent e ) {
            // Horizontal scrolling can change the current page only with several pages per row;
            // scrolls during layout or while events are ignored are skipped.
            if( getPagesPerView() > 1 && !isLayoutInProgress() && !ignoreScrollEvents ) {
                int value = getHorizontalScrollBar().getValue();
                int value2 = getVerticalScrollBar().getValue();

                int tempPg = currentPageAt( value, value2 );

                // The flag blocks reentry while listeners react to the CurrentPage event.
                ignoreScrollEvents = true;
                int savedPage = currentPage;
                currentPage = tempPg;
                getView().firePropertyChange( "CurrentPage", savedPage, currentPage );
                ignoreScrollEvents = false;

                refreshView();
            }
        }
    };

    /**
     * Whether the view is at the end of the report
     **/
    private boolean viewAtEnd;

    /**
     * Created without a listener. settleListener is attached when scrolling starts and detaches
     * itself, so a non-empty listener list means a settle is pending, which resumeAll relies on.
     */
    private final Timer settleTimer = new Timer( 150, null );

    /**
     * Timer that keeps the report on the server alive. Stops when the server responds with an exception.
     */
    private final Timer keepAliveTimer = new Timer( cacheTimeoutMs, null );

    /**
     * Fires whenever the view has been scrolled in the vertical direction and updates the current page.
     */
    private AdjustmentListener verticalScrollListener = new AdjustmentListener() {
        // When nonzero, replaces currentPage on the next vertical scroll event and is reset to 0.
        private int pendingPage;

        // Page under the viewport at the last event; a change restarts the 150 ms settle period.
        private int lastCurrentPage;
        // First page of the top row at the last update; when it changes, a new row has scrolled to
        // the top and the view is rebuilt.
        private int lastFirstPageOfRow;

        @Override
        public void adjustmentValueChanged( AdjustmentEvent e ) {
            // Every vertical scroll starts the settle timer if it is idle.
            if( !settleTimer.isRunning() ) {
                settleTimer.addActionListener( settleListener );
                settleTimer.start();
            }

            if( pendingPage != 0 ) {
                currentPage = pendingPage;
                pendingPage = 0;
            }

            // The current page tracking by scroll position applies only to continuous modes and
            // not while a layout is running.
            if( isContinuous() && !isLayoutInProgress() ) {
                int value = getHorizontalScrollBar().getValue();
                int value2 = getVerticalScrollBar().getValue();
                int currPageAt = currentPageAt( value, value2 );
                int firstPageOfRow = firstPageAt( value, value2 );
                long currTime = System.currentTimeMillis();

                if( lastCurrentPage != currPageAt ) {
                    lastScrollTime = currTime;
                    lastCurrentPage = currPageAt;
                }

                // The view is rebuilt when the top row changed, or when the page under the
                // viewport differs from currentPage and either pages follow the current row or the
                // user moved back. With 10 pages and one per row, currentPage 9 gives 9 < 10, so
                // reaching page 10 updates; at page 10 no forward change follows.
                if( lastFirstPageOfRow != firstPageOfRow ||
                        ( ( currentPage != currPageAt ) &&
                                ( ( ( ( currentPage + ( ( getPagesPerView() - ( 1 ) ) ) < pageCount ) ) ) ||
                                        ( ( currPageAt < currentPage ) ) ) ) ) {
                    // The flag blocks reentry while listeners react to the CurrentPage event.
                    ignoreScrollEvents = true;

                    int saved = currentPage;
                    lastFirstPageOfRow = firstPageOfRow;
                    currentPage = currPageAt;
                    getView().firePropertyChange( "CurrentPage", saved, currentPage );

                    ignoreScrollEvents = false;

                    refreshView();
                }
            }
            // Posted to run after the scroll has been applied. A selection being dragged is
            // extended by replaying a drag at its far corner.
            SwingUtilities.invokeLater( new Runnable() {
                @Override
                public void run() {
                    //move selection if we were dragging.
                    if( selectionRect.width != 0 || selectionRect.height != 0 ) {
                        // Example: scrolling down 30 pixels gives 30, and the anchor moves up by
                        // 30 so it stays on the same content.
                        int adjustment = getVerticalScrollBar().getValue() - lastScrollValue;

                        MouseEvent ev = new MouseEvent(
                                ( Component ) e.getSource(), e.getID(), 0, MouseEvent.BUTTON1_DOWN_MASK,
                                selectionRect.x + selectionRect.width - getViewportPanel().getX(),
                                selectionRect.y + selectionRect.height - getViewportPanel().getY(), 1, false );

                        setDragStartY( getDragStartY() - adjustment );
                        dragListener.mouseDragged( ev );
                    }
                    // Updated on every event so the next adjustment covers only the new distance.
                    lastScrollValue = getVerticalScrollBar().getValue();
                }
            } );

            // The end-of-report flag is updated at once rather than posted.
            endOfReportUpdater.run();
        }
    };

    /** Copy selection to clipboard action */
    private static final KeyStroke copyKey = KeyStroke.getKeyStroke( KeyEvent.VK_C, ViewerUtils.getShortcutMask() );
    private AbstractAction copyAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            copySelection();
        }
    };

    /** Zoom out */
    private static final KeyStroke zoomOutNumpadKey = KeyStroke.getKeyStroke( KeyEvent.VK_SUBTRACT, ViewerUtils.getShortcutMask() );
    private static final KeyStroke zoomOutKey = KeyStroke.getKeyStroke( KeyEvent.VK_MINUS, ViewerUtils.getShortcutMask() );
    private AbstractAction zoomOutAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            // Failures are logged at debug level only, so a key press never shows an error.
            try {
                stepZoom( false );
            }
            catch( ViewerException e ) {
                ViewerUtils.debug( e.toString() + " - zoomOut Keystroke" );
            }
        }
    };

    /** Zoom in */
    private static final KeyStroke zoomInNumpadKey = KeyStroke.getKeyStroke( KeyEvent.VK_ADD, ViewerUtils.getShortcutMask() );
    private static final KeyStroke zoomInKey = KeyStroke.getKeyStroke( KeyEvent.VK_PLUS, ViewerUtils.getShortcutMask() );
    private AbstractAction zoomInAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            try {
                stepZoom( true );
            }
            catch( ViewerException e ) {
                ViewerUtils.debug( e.toString() + " - zoomIn Keystroke" );
            }
        }
    };

    /** Go to first page */
    private static final KeyStroke firstPageKey = KeyStroke.getKeyStroke( KeyEvent.VK_HOME, ViewerUtils.getShortcutMask() );
    private AbstractAction goToFirstAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            goToPage( 1 );
        }
    };

    /** Go to last page */
    private static final KeyStroke lastPageKey = KeyStroke.getKeyStroke( KeyEvent.VK_END, ViewerUtils.getShortcutMask() );
    private AbstractAction goToLastAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            goToLastPage();
        }
    };

    /** Page Down pressed */
    private static final KeyStroke pageDownKey = KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 );
    private AbstractAction pageDownAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            // Only the view currently shown by the viewer reacts, since every pane registers these
            // keys in its WHEN_IN_FOCUSED_WINDOW map.
            if( view.getViewer().getCurrentReportView() != getView() ) {
                return;
            }
            JScrollBar vBar = getVerticalScrollBar();
            if( !isContinuous() ) {
                // In page modes Page Down scrolls by one block and turns the page only when the
                // bottom is already reached, then jumps to the top of the next page.
                if( ( currentPage != getPageCount() ) &&
                        ( ( vBar.getModel().getValue() + vBar.getModel().getExtent() ) == vBar.getModel().getMaximum() ) ) {
                    nextPage();
                    vBar.getModel().setValue( 0 );
                }
                else {
                    vBar.getModel().setValue( vBar.getModel().getValue() + vBar.getBlockIncrement( 1 ) );
                }
            }
            else {
                // Continuous modes scroll one block through the rows.
                vBar.getModel().setValue( vBar.getModel().getValue() + vBar.getBlockIncrement( 1 ) );
            }
        }
    };

    /** Page Up pressed */
    private static final KeyStroke pageUpKey = KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, 0 );
    private AbstractAction pageUpAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            if( view.getViewer().getCurrentReportView() != getView() ) {
                return;
            }
            JScrollBar vBar = getVerticalScrollBar();
            if( !isContinuous() ) {
                // Page Up mirrors Page Down: at the top of a page other than the first it turns
                // back and jumps to the bottom.
                if( ( currentPage != 1 ) &&
                        ( vBar.getModel().getValue() == 0 ) ) {
                    previousPage();
                    vBar.getModel().setValue( vBar.getModel().getMaximum() -
                            vBar.getModel().getExtent() );
                }
                else {
                    vBar.getModel().setValue
                            ( vBar.getModel().getValue() - vBar.getBlockIncrement( -1 ) );
                }
            }
            else {
                vBar.getModel().setValue
                        ( vBar.getModel().getValue() - vBar.getBlockIncrement( -1 ) );
            }
        }
    };

    /** Arrow down is pressed */
    private static final KeyStroke downKey = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );
    private AbstractAction downAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            if( view.getViewer().getCurrentReportView() != getView() ) {
                return;
            }
            JScrollBar vbar = getVerticalScrollBar();
            // The unit increment is 11, or 0 while a selection button is held (see setMouseDown).
            vbar.getModel().setValue( vbar.getModel().getValue() + vbar.getUnitIncrement() );
        }
    };

    /** Arrow up is pressed */
    private static final KeyStroke upKey = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );
    private AbstractAction upAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            if( view.getViewer().getCurrentReportView() != getView() ) {
                return;
            }
            JScrollBar vbar = getVerticalScrollBar();
            vbar.getModel().setValue( vbar.getModel().getValue() - vbar.getUnitIncrement( -1 ) );
        }
    };

    /** Arrow right is pressed */
    private static final KeyStroke rightKey = KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 );
    private AbstractAction rightAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            if( view.getViewer().getCurrentReportView() != getView() ) {
                return;
            }
            JScrollBar vbar = getHorizontalScrollBar();
            vbar.getModel().setValue( vbar.getModel().getValue() + vbar.getUnitIncrement() );
        }
    };

    /** Arrow left is pressed */
    private static final KeyStroke leftKey = KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 );
    private AbstractAction leftAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            if( view.getViewer().getCurrentReportView() != getView() ) {
                return;
            }
            JScrollBar vbar = getHorizontalScrollBar();
            vbar.getModel().setValue( vbar.getModel().getValue() - vbar.getUnitIncrement( -1 ) );
        }
    };

    /** Disables the mouse wheel scrolling while the control key is pressed **/
    private static final KeyStroke ctrlKey = KeyStroke.getKeyStroke( "control pressed CONTROL" );
    private AbstractAction ctrlDownAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            // Disabling the pane's own wheel scrolling while Ctrl is held lets Ctrl+wheel zoom
            // without scrolling; the flag keeps setMouseDown from turning it back on.
            setWheelScrollingEnabled( false );
            wheelScrollDisabled = true;
        }
    };

    /**
     * The last argument makes this a release stroke, so it fires when Ctrl is let go.
     */
    private static final KeyStroke ctrlUpKey = KeyStroke.getKeyStroke( KeyEvent.VK_CONTROL, 0, true );
    private AbstractAction ctrlUpAction = new AbstractAction() {
        @Override
        public void actionPerformed( ActionEvent ae ) {
            setWheelScrollingEnabled( true );
            wheelScrollDisabled = false;
        }
    };

    /**
     * Flag if copying is enabled
     */
    private boolean copyEnabled;

    /**
     * Copied from the render state in applyRenderState, which also passes it to every page view.
     */
    private boolean fontScaling;

    /**
     * the lock on which threads wait until the render state is available.
     */
    private final Object renderLock = new Object();

    /**
     * background color when no color is specified by the look and feel
     */
    private static final Color defaultBackground = Color.LIGHT_GRAY;
    // color of the selection while taking a snapshot
    private static final Color snapshotFlashColor = new Color( 0.f, 0.f, 0.f, 0.6f );

    /**
     * Cleared at the start of firstPageTask; exposed through getPendingPages.
     */
    private ArrayList pendingPages = new ArrayList();

    /**
     * The timestamp of the report.
     */
    private long timestamp;

    /**
     * While false, highlightSearchResults returns at once.
     */
    private boolean highlightIdle = true;

    /**
     * filter used for the cursor images
     **/
    private static ImageFilter cursorFilter = new RGBImageFilter() {
        @Override
        public void setDimensions( int w, int h ) {
            // Makes the filtered image 32 by 32 pixels whatever the source size.
            super.setDimensions( 32, 32 );
        }

        @Override
        public int filterRGB( int x, int y, int rgb ) {
            // Pixels with x and y in 0..16 stay unchanged; elsewhere the value is masked to its
            // low byte, which clears the alpha byte and makes those pixels transparent.
            return ( x <= 16 && y <= 16 ) ? rgb : rgb & 0xff;
        }
    };
    /**
     * May be null, in which case applyDefaultSettings leaves the field defaults.
     */
    private final PropertySettings settings;
    /**
     * Shows status messages and the prompt dialog.
     */
    private final ViewerContext viewerContext;

    ReportScrollPane( SwingReportView view, PropertySettings settings, ViewerContext viewerContext ) {
        super();
        // The scroll bars keep the default cursor, so the pane's grab and crosshair cursors do not
        // apply to them.
        getHorizontalScrollBar().
                setCursor( Cursor.getDefaultCursor() );
        getVerticalScrollBar().
                setCursor( Cursor.getDefaultCursor() );
        this.view = view;
        this.settings = settings;
        this.viewerContext = viewerContext;
        // A look-and-feel color under this key wins over the light gray default.
        Color color = UIManager.getColor( "Viewer.scrollPaneBackground" );
        if( color != null ) {
            scrollBackground = color;
        }
        else {
            scrollBackground = defaultBackground;
        }
        applyDefaultSettings();
        setViewportView( getViewportPanel() );
        setMinimumSize( new Dimension( 30, 30 ) );
    }

    /**
     * Applies the default view mode and zoom settings.
     */
    private void applyDefaultSettings() {
        // Without settings the field values apply: mode 1, zoom 1 and no auto zoom.
        if( settings == null ) {
            return;
        }
        // Unknown or absent view mode settings fall back to single page mode 1; modes 2 and 8 are
        // double column, 4 and 8 continuous.
        DefaultSetting viewMode = settings.getSetting( DefaultSetting.DEFAULT_VIEW_MODE );
        if( viewMode == DefaultSetting.VALUE_VIEW_MODE_DOUBLE_PAGE ) {
            setViewMode( 2 );
        }
        else if( viewMode == DefaultSetting.VALUE_VIEW_MODE_SINGLE_PAGE_CONTINUOUS ) {
            setViewMode( 4 );
        }
        else if( viewMode == DefaultSetting.VALUE_VIEW_MODE_DOUBLE_PAGE_CONTINUOUS ) {
            setViewMode( 8 );
        }
        else {
            setViewMode( 1 );
        }


        // Page width maps to auto zoom 1, page height to 2, whole page to 3; anything else keeps
        // the zoom fixed.
        DefaultSetting zoomLevel = settings.getSetting( DefaultSetting.DEFAULT_ZOOM );
        if( zoomLevel == DefaultSetting.VALUE_ZOOM_PAGE_WIDTH ) {
            setAutoZoomType( 1 );
        }
        else if( zoomLevel == DefaultSetting.VALUE_ZOOM_PAGE_HEIGHT ) {
            setAutoZoomType( 2 );
        }
        else if( zoomLevel == DefaultSetting.VALUE_ZOOM_WHOLE_PAGE ) {
            setAutoZoomType( 3 );
        }
        else {
            setAutoZoomType( 0 );
        }
    }

    /**
     * Steps the zoom to the next value up or down
     * @param increase <code>true</code> to zoom in, <code>false</code> otherwise
     */
    void stepZoom( final boolean increase ) {
        // The loop stops at the first level not above the current percentage. At 130% it stops on
        // 100: zooming in moves one index up to 150, zooming out stays on 100 since 130 is not on
        // a level. At exactly 100% zoom out goes to 75.
        int nextLevelIndex = 0;
        // Find current zoom index in relation to established zoom levels
        for( ; nextLevelIndex < ZOOM_LEVELS.length - 1 && zoomFactor * 100 < ZOOM_LEVELS[nextLevelIndex];
             nextLevelIndex++ ) ;

        // The levels are sorted descending, so a lower index means a larger zoom.
        if( increase ) {
            nextLevelIndex -= 1;
        }
        else if( Math.abs( zoomFactor * 100 - ZOOM_LEVELS[nextLevelIndex] ) < .0001f ) {
            nextLevelIndex += 1;
        }
        // ensure clamped range
        if( nextLevelIndex < 0 ) {
            // Zooming in at 12800% gives index -1, which is clamped to 0; at 1% the index is
            // clamped to the last level.
            nextLevelIndex = 0;
        }
        else if( nextLevelIndex >= ZOOM_LEVELS.length ) {
            nextLevelIndex = ZOOM_LEVELS.length - 1;
        }
        setZoomFactor( ZOOM_LEVELS[nextLevelIndex] / 100f );
    }

    private void paintSelection( Graphics g ) {
        // selectionRect is in viewport coordinates, so the panel location is subtracted when
        // drawing; a negative size is normalized first.
        int startX = selectionRect.x;
        int startY = selectionRect.y;
        int width = selectionRect.width;
        int height = selectionRect.height;
        if( width < 0 ) {
            startX = startX + width;
            width = -width;
        }
        if( height < 0 ) {
            startY = startY + height;
            height = -height;
        }

        // The snapshot flash and mode 2 fill the rectangle before drawing its border; mode 3 draws
        // only the outline.
        if( snapshotFlashing ) {
            g.setColor( snapshotFlashColor );
        }
        else if( getMouseMode() == 3 ) {
            // Mode 3 draws only the outline, so the area to be captured stays unchanged on screen.
            g.setColor( selectionBorderColor );
            g.drawRect( startX - getViewportPanel().getX(), startY - getViewportPanel().getY(), width, height );
            return;

        }
        else {
            g.setColor( selectionFillColor );
        }
        // Fill and border share the same normalized bounds.
        g.fillRect( startX - getViewportPanel().getX(), startY - getViewportPanel().getY(), width, height );

        g.setColor( selectionBorderColor );
        g.drawRect( startX - getViewportPanel().getX(), startY - getViewportPanel().getY(), width, height );

    }

    /**
     * Sets the render data, registers the key bindings and starts loading the report.
     */
    void setRenderData( RenderData ro ) {
        // Wrapped for access from worker threads; the weak map stays underneath.
        pageCache = Collections.synchronizedMap( pageCache );

        // The pane must be able to take focus for its focused bindings to work.
        setRequestFocusEnabled( true );
        // Most keys are registered in both the ancestor and the window map, so they work whether
        // focus is inside the pane or elsewhere in the window.
        InputMap ancestorInputMap = getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        InputMap windowInputMap = getInputMap( WHEN_IN_FOCUSED_WINDOW );

        // Both the numpad and the main keyboard key zoom.
        windowInputMap.put( zoomInNumpadKey, "zoomIn" );
        windowInputMap.put( zoomInKey, "zoomIn" );
        ancestorInputMap.put( zoomInNumpadKey, "zoomIn" );
        ancestorInputMap.put( zoomInKey, "zoomIn" );
        getActionMap().put( "zoomIn", zoomInAction );

        windowInputMap.put( zoomOutNumpadKey, "zoomOut" );
        windowInputMap.put( zoomOutKey, "zoomOut" );
        ancestorInputMap.put( zoomOutNumpadKey, "zoomOut" );
        ancestorInputMap.put( zoomOutKey, "zoomOut" );
        getActionMap().put( "zoomOut", zoomOutAction );

        //go to first and last pages
        windowInputMap.put( lastPageKey, "goToEnd" );
        ancestorInputMap.put( lastPageKey, "goToEnd" );
        getActionMap().put( "goToEnd", goToLastAction );
        windowInputMap.put( firstPageKey, "goToFirst" );
        ancestorInputMap.put( firstPageKey, "goToFirst" );
        getActionMap().put( "goToFirst", goToFirstAction );
        //scrolling page by page
        windowInputMap.put( pageDownKey, "pageDown" );
        ancestorInputMap.put( pageDownKey, "pageDown" );
        getActionMap().put( "pageDown", pageDownAction );
        windowInputMap.put( pageUpKey, "pageUp" );
        ancestorInputMap.put( pageUpKey, "pageUp" );
        getActionMap().put( "pageUp", pageUpAction );

        //arrow keys
        windowInputMap.put( downKey, "down" );
        ancestorInputMap.put( downKey, "down" );
        getActionMap().put( "down", downAction );
        windowInputMap.put( upKey, "up" );
        ancestorInputMap.put( upKey, "up" );
        getActionMap().put( "up", upAction );

        windowInputMap.put( rightKey, "right" );
        ancestorInputMap.put( rightKey, "right" );
        getActionMap().put( "right", rightAction );
        windowInputMap.put( leftKey, "left" );
        ancestorInputMap.put( leftKey, "left" );
        getActionMap().put( "left", leftAction );

        //disabling scrolling with the mouse wheel
        windowInputMap.put( ctrlKey, "ctrld" );
        ancestorInputMap.put( ctrlKey, "ctrld" );
        getActionMap().put( "ctrld", ctrlDownAction );
        windowInputMap.put( ctrlUpKey, "ctrl_up" );
        ancestorInputMap.put( ctrlUpKey, "ctrl_up" );
        getActionMap().put( "ctrl_up", ctrlUpAction );

        //copying text
        ancestorInputMap.put( copyKey, "copy" );
        // Copy is bound only in the ancestor map, so it needs focus inside the pane.
        getActionMap().put( "copy", copyAction );

        // The render data must be in place before the workers start and loading is queued, since
        // firstPageTask reads it.
        renderData = ro;

        // The painter worker is hosted by the report view.
        setPainterWorker( createPainterWorker( getView(), getView() ) );

        // The render worker is hosted by the report view as well; later replacements reuse its
        // host.
        renderWorker = createRenderWorker( getView() );

        if( ro instanceof URLRenderData ) {
            ( ( URLRenderData ) ro ).prefetch();
        }

        // Page 1's view exists before loading starts; firstPageTask requires it.
        firstPage = new PageView( this, ro, 1 );
        // Loading is queued before the container layout is set; relayout does nothing until
        // firstPageReady anyway.
        startLoading();

        // pageContainer stacks the row panels; each row holds the pages side by side.
        pageContainer.setBackground( scrollBackground );
        pageContainer.setLayout( new PatchedBoxLayout( pageContainer, 3 ) );
        getViewportPanel().setLayout( new BorderLayout() );
        getViewportPanel().add( pageContainer, BorderLayout.CENTER );

        // Matches the unit increment setMouseDown restores.
        getVerticalScrollBar().setUnitIncrement( 11 );
        getHorizontalScrollBar().setUnitIncrement( 11 );

        // Fires every cacheTimeoutMs (five minutes) until stopped.
        keepAliveTimer.addActionListener( keepAliveListener );
        keepAliveTimer.start();
    }

    /**
     * Returns the page which is mostly in view at the given scroll position
     **/
    int currentPageAt( int x, int y ) {
        // In continuous mode the rows over the viewport compete by how many of their pixels are
        // visible, and the best one wins; a completely visible row wins at once.
        int page;
        // The width is halved with integer division before it is added.
        double centerX = x + viewport.getWidth() / 2;

        if( isContinuous() ) {
            int baseCellPageRow = firstPageAt( x, y );
            int rowBest = 0;
            int rowBestY = 0;
            int baseCellPageRowTmp = baseCellPageRow;
            int visibleRowCount = visibleRowCount();
            for( int i = 0; i < visibleRowCount; i++ ) {
                // Visible span of the row, from the later of its top and the viewport top to the
                // earlier of its bottom plus half a gap and the viewport bottom. Example:
                // pageHeight 1000, gap 8, viewport y 500 and height 800: row 1 spans 500..1004 =
                // 504, row 2 (top 1008) spans 1008..1300 = 292, so row 1 wins.
                int rowY = pageTopOffset( baseCellPageRowTmp );
                int startY = ( rowY < y ) ? y : rowY;
                int endY = ( rowY + pageHeight + ( int ) ( pageGap / 2 ) <=
                        ( y + viewport.getHeight() ) ) ?
                        rowY + pageHeight + ( int ) ( pageGap / 2 ) :
                        y + viewport.getHeight();
                int bestHit = endY - startY;
                // the row is completely visible
                if( bestHit == pageHeight ) {
                    // A span equal to the page height is taken at once.
                    rowBest = i;
                    break;
                }
                else if( bestHit > rowBestY ) {
                    rowBestY = bestHit;
                    rowBest = i;
                }
                baseCellPageRowTmp += getPagesPerView();
            }

            // Turns the winning row into its first page: with two pages per row, row index 3 gives
            // (3 + 1) * 2 - 1 = 7.
            baseCellPageRow = ( rowOfPage( baseCellPageRow ) + rowBest + 1 ) * getPagesPerView()
                    - ( getPagesPerView() - 1 );

            // When scrolled right with several pages per row, the column under the viewport center
            // is added, at most pagesPerView - 1.
            if( getPagesPerView() > 1 && ( x > 0 ) ) {
                baseCellPageRow += Math.min( ( int ) ( centerX / ( getPageCellSize().width +
                        ( int ) ( pageGap / 2 ) ) ),
                        getPagesPerView() - 1 );
            }

            // The result is limited to the last page.
            if( baseCellPageRow > pageCount && pageCount != -1 ) {
                baseCellPageRow = pageCount;
            }
            page = baseCellPageRow;
        }
        else {
            // In page modes the current page is moved back to the first page of its spread (page 6
            // with two per view gives 5), plus the column under the center when a horizontal bar
            // is shown.
            page = currentPage;

            if( getPagesPerView() > 1 ) {
                page -= ( currentPage - 1 ) % getPagesPerView();
                if( getHorizontalScrollBar().isVisible() ) {
                    page = ( int ) ( page + centerX / ( getPageCellSize().width +
                            ( int ) ( pageGap / 2 ) ) );
                }
            }
        }

        // Results are clamped to 1..pageCount.
        if( page < 1 ) {
            page = 1;
        }
        if( page > pageCount ) {
            page = pageCount;
        }
        return page;
    }

    /**
     * Returns the index (zero-based) of the row with the given page
     * @param page a page number
     */
    private int rowOfPage( int page ) {
        // Zero-based row: page 5 with two pages per row is row 2.
        int pagesPerRow = getPagesPerView();
        if( pagesPerRow == 1 ) {
            return page - 1;
        }
        return ( page - 1 ) / pagesPerRow;
    }

    /**
     * @return first page in row at the location given by the parameters
     */
    int firstPageAt( int x, int y ) {
        int page;
        if( isContinuous() ) {
            // The row is y divided by the row pitch. Example: pageHeight 1000, gap 8, y 2500, two
            // per row: 2500 / 1008 = 2, so (2 + 1) * 2 - 1 = 5.
            page = ( y / ( pageHeight + ( int ) ( pageGap ) ) + 1 ) * getPagesPerView()
                    - ( getPagesPerView() - 1 );
            // The column under x is added, at most pagesPerView - 1.
            if( getPagesPerView() > 1 && ( x > 0 ) ) {
                page += Math.min(
                        x / ( getPageCellSize().width + ( int ) ( pageGap / 2 ) ),
                        getPagesPerView() - 1
                );
            }
            if( page > pageCount && pageCount != -1 ) {
                page = pageCount;
            }
        }
        else {
            // Page modes start from the first page of the current spread, plus the column under x.
            page = currentPage;
            if( getPagesPerView() > 1 ) {
                page = page - ( currentPage - 1 ) % getPagesPerView() +
                        x / ( getPageCellSize().width + ( int ) ( pageGap / 2 ) );
            }
        }

        if( page < 1 ) {
            page = 1;
        }
        if( page > pageCount ) {
            page = pageCount;
        }
        return page;
    }

    /**
     * Put text that is highlighted on viewer window onto clipboard
     */
    void copySelection() {
        // An empty selection copies nothing; when copying is disabled for the report only a
        // message is shown.
        if( copyEnabled ) {
            String copiedText = selectedText();
            if( copiedText.length() > 0 ) {
                StringSelection ss = new StringSelection( copiedText );
                // The selection is put on the system clipboard with no owner.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents( ss, null );
            }
        }
        else {
            ViewerUtils.debug(
                    "Tried to copy to clipboard, but copying to clipboard is disabled for this report" );
            viewerContext.showStatusMessage( getView(),
                    "Tried to copy to clipboard, but copying to clipboard is disabled for this report",
                    true );
        }
    }

    /**
     * Returns selected text as String object
     * @return String object containing highlighted text
     */
    private String selectedText() {
        // Builds the text in reading order: pages sorted, fragments on each page sorted top to
        // bottom and left to right, then joined with newlines between lines and pages and spaces
        // between distant fragments.
        Vector allTextFragments = new Vector();
        StringBuffer buffer = new StringBuffer();
        int lastY = -1;

        updateVisiblePageCount();
        ArrayList al = allPageViews();
        // Sorted by PageView's natural ordering before the fragments are read.
        Collections.sort( al );

        //Order the text on each page to be in reading order
        for( int i = 0; i < al.size(); i++ ) {
            // Pages without selected text are skipped.
            PageView view = ( PageView ) al.get( i );
            if( view == null || view.getSelection().size() == 0 ) {
                continue;
            }

            Vector<MyTextLayout> pageText = new Vector<MyTextLayout>();

            for( int ii = 0; ii < view.getSelection().size(); ii++ ) {
                MyTextLayout tf = ( MyTextLayout ) view.getSelection().get( ii );
                //find where to insert this fragment
                int loc = 0;
                // Insertion sort: a fragment goes before the first placed fragment whose line lies
                // below it. Fragments within half a line height of each other count as one line
                // and are ordered by x. With line height 12 and a placed fragment at y 100, y 93
                // goes before it, y 107 after it, and y 100 is placed by x.
                for( ; loc < pageText.size(); loc++ ) {
                    MyTextLayout last = pageText.get( loc );
                    if( tf.y < last.y - ( last.getAscent() + last.getDescent() ) / 2.0f ) {
                        break;
                    }
                    else if( tf.y > last.y + ( last.getAscent() + last.getDescent() ) / 2.0f ) {
                        continue;
                    }
                    else if( tf.x < last.x ) {
                        break;
                    }
                }
                pageText.add( loc, tf );
            }
            if( pageText.size() > 0 ) {
                // A page marker is placed between pages that have selected text.
                if( allTextFragments.size() > 0 ) {
                    allTextFragments.add( MyTextLayout.NEWPAGE );
                }
                allTextFragments.addAll( pageText );
            }

        }

        int lastX = -1;
        int lastWidth = 0;
        for( int iii = 0; iii < allTextFragments.size(); iii++ ) {
            MyTextLayout current = ( MyTextLayout ) allTextFragments.get( iii );
            // A page marker emits a newline and resets the position, so the next fragment gets no
            // extra separator.
            if( current == MyTextLayout.NEWPAGE ) {
                buffer.append( "\n" );
                lastY = -1;
                lastX = 0;
                lastWidth = 0;
            }
            else {
                // Glyph scale of the fragment times 15, used as the unit for the space test.
                int scaledWidth = ( int ) ( current.getTransform().getScaleX() * 15 );
                // A fragment more than half a line below the previous one starts a new line;
                // otherwise a gap wider than three glyph widths after the previous fragment adds a
                // space. The first fragment gets neither because lastY is still -1.
                if( lastY < current.y - ( current.getAscent() + current.getDescent() ) / 2.0f && lastY >= 0 ) {
                    //new line
                    buffer.append( "\n" );
                }
                else if( lastY >= 0 && ( lastX < 0 || lastX + lastWidth + 3 * scaledWidth < current.x ) ) {
                    buffer.append( " " );
                }
                lastY = current.y;
                lastX = current.x;
                // Width of the fragment, used to find where its text ends for the next space test.
                lastWidth = ( int ) current.getTextLayout().getBounds().getWidth() * scaledWidth;
                buffer.append( current.str );
            }
        }
        return buffer.toString();
    }

    /**
     * Clears the text selection of all pages
     */
    void clearTextSelection() {
        // Clears every cached and laid-out page, so off-screen selections go too; callers repaint.
        ArrayList al = allPageViews();
        for( int i = 0; i < al.size(); i++ ) {
            PageView pv = ( PageView ) al.get( i );
            clearHighlightArea( pv.getPageNumber() );
            pv.getSelection().clear();
        }
    }

    /**
     * error handler
     */
    public void handleError( Throwable t ) {
        // Errors that arrive after loading was stopped are ignored.
        if( !isStopped() ) {
            int saved = getLoadingStatus();
            // Marking the rendering cancelled wakes threads waiting in awaitRenderState and makes
            // the loading status -1.
            setRenderCancelled( true );
            SwingReportView view = getView();
            view.firePropertyChange( "LoadingStatus", saved, getLoadingStatus() );
            setPageLimitReached( false );

            viewerContext.showStatusMessage( view, t.getMessage(), true );
            view.showError( t );
        }
    }

    /**
     * Getter for renderData
     * @return the render data
     */
    public RenderData getRenderData() {
        return renderData;
    }

    /**
     * Refresh the report by re-fetching the report data.
     */
    public void refresh() {
        // The page limit flag is set before reloading and passed on to page 1's load.
        setPageLimitReached( true );

        // The keep-alive timer may have stopped after a failed call, so it is started again.
        if( !keepAliveTimer.isRunning() ) {
            keepAliveTimer.start();
        }

        startLoading();
    }

    /**
     * Reloads the report if the given timestamp is newer than the current one
     */
    boolean reloadIfNewer( long newTimestamp ) {
        // A stored timestamp of 0 means none was recorded yet, so it never triggers a reload.
        // Stored 100 and new 150 reloads; stored 0 returns false.
        if( getTimestamp() < newTimestamp && getTimestamp() != 0 ) {
            setTimestamp( newTimestamp );
            startLoading();
            return true;
        }
        return false;
    }

    /**
     * Cancels the current renderings in the queue
     */
    public void cancelRendering() {
        // A finished worker has nothing left to cancel.
        if( renderWorker.isFinished() ) {
            return;
        }
        renderWorker.cancel();
    }

    /**
     * Loads the report.
     */
    public void startLoading() {
        // The count returns to unknown and the cancel and stop flags are cleared before anything
        // is queued.
        pageCount = Integer.MAX_VALUE;
        setRenderCancelled( false );

        // Selections belong to the old content and are dropped.
        clearTextSelection();
        if( renderWorker.isFinished() ) {
            renderWorker = createRenderWorker( renderWorker.host );
        }

        setStopped( false );

        getView().getStatusBar().clearStatusMessage();
        // Resets any scroll target to the -2 state.
        setScrollTarget( null );

        // queue the first page task if it is not already queued or running
        if( !renderWorker.getQueue().contains( firstPageTask ) && renderWorker.currentTask != firstPageTask ) {
            // A reload requested while firstPageTask is queued or running joins that task;
            // otherwise pending single page loads are dropped and the status jumps to in progress.
            cancelPagePreparation();

            int saved = getLoadingStatus();
            // The event goes straight to 1, without reading the status again.
            getView().firePropertyChange( "LoadingStatus", saved, 1 );
            renderWorker.addTask( firstPageTask );
        }
    }

    /**
     * Pass on the renderData to the group tree
     *
     * @param newReportSet designates that this is the new loading of a report
     */
    void updateGroupTree( boolean newReportSet ) {
        // The group tree is reloaded only for a new report whose tree exists and is visible.
        if( newReportSet && view.hasGroupTree() &&
                view.isGroupTreeVisible() ) {
            getView().reloadGroupTree( renderData );
        }
    }

    /**
     * Sets the info message of the status bar, or clears it if the message is null.
     * @param message the message
     */
    public void setStatusMessage( String message ) {
        if( message != null ) {
            getView().getStatusBar().setInfoMessage( message );
        }
        else {
            getView().getStatusBar().clearInfoMessage();
        }
    }

    /**
     * Turn one page (or row of pages) back.
     */
    public void previousPage() {
        // In double column mode with a viewport narrower than a full spread, one page at a time is
        // turned. Continuous modes scroll to the row above (page 7 with two per row is row 3, so y
        // becomes 2 rows times the pitch); other modes step back one spread.
        if( isDoubleColumn() && viewport.getWidth() < ( pageCellSize.width * getPagesPerView() ) ) {
            goToPage( currentPage - 1 );
        }
        else if( isContinuous() && !ignoreScrollEvents ) {
            //set scroll bar value to prior row
            getVerticalScrollBar().setValue( ( ( ( currentPage - 1 ) / getPagesPerView() ) - 1 ) *
                    ( pageHeight + ( int ) pageGap ) );
        }
        else {
            int saved = currentPage;

            // Steps back once per page of the spread but never below page 1: from page 2 with two
            // per view only one step is made.
            for( int i = 0; i < getPagesPerView(); i++ ) {
                if( currentPage > 1 ) {
                    currentPage--;
                }
            }

            getView().firePropertyChange( "CurrentPage", saved, currentPage );

            if( !isLayoutInProgress() ) {
                SwingUtilities.invokeLater( refreshTask );
            }
        }
    }

    /**
     * Turn one page (or row of pages) ahead.
     */
    public void nextPage() {
        // The same three cases as previousPage, in the forward direction.
        int ppv = getPagesPerView();
        if( isDoubleColumn() && viewport.getWidth() < ( pageCellSize.width * getPagesPerView() ) ) {
            goToPage( currentPage + 1 );
        }
        else if( isContinuous() && !ignoreScrollEvents ) {
            //set scroll bar value to next row
            getVerticalScrollBar().setValue( ( ( ( currentPage - 1 ) / getPagesPerView() ) + 1 ) *
                    ( pageHeight + ( int ) pageGap ) );
        }
        else {
            int saved = currentPage;
            // Turns only if the next spread starts inside the report: page 5 of 6 with two per
            // view gives 5 + 2 = 7 > 6, so no move; page 3 of 6 moves to 5.
            if( ( ( currentPage - ( currentPage - 1 ) % ppv ) + ppv ) <= pageCount ) {
                for( int i = 0; i < ppv && currentPage != pageCount; i++ ) {
                    if( currentPage + 1 <= pageCount ) {
                        currentPage++;
                    }
                }
            }
            getView().firePropertyChange( "CurrentPage", saved, currentPage );

            if( !isLayoutInProgress() ) {
                SwingUtilities.invokeLater( refreshTask );
            }
        }
    }

    /**
     * @return the current page
     **/
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * @return the page count
     **/
    public int getPageCount() {
        return pageCount;
    }

    /**
     * Sets the view mode.
     */
    public void setViewMode( int value ) {
        // Nothing happens when the mode stays the same.
        if( viewMode != value ) {
            // A one-page report accepts only mode 1.
            if( pageCount == 1 && value != 1 ) {
                return;
            }

            // save position before the layout mode change
            Rectangle visRect = getViewportPanel().getVisibleRect();
            if( isContinuous() ) {
                visRect.translate( 0, -currentPageTopOffset() );
            }

            // Example: 300 pixels into a row 1000 high gives 0.3.
            float oldVisibleAsFraction = ( float ) visRect.y / pageHeight;

            boolean wasDoubleColumn = isDoubleColumn();
            int savedViewMode = viewMode;
            viewMode = value;
            int savedCurrentPage = getCurrentPage();

            // The fit zoom depends on how many pages share a row, so auto zoom is applied again.
            setAutoZoomType( getAutoZoomType() );

            // Records the current page under the new mode without scrolling.
            showPage( savedCurrentPage, false );

            getView().firePropertyChange( "ViewMode", savedViewMode, value );

            // Switching between one and two columns changes the number of rows, so the content
            // height is recomputed once the count is known; an even page in double column mode
            // starts scrolled right by one page and a gap.
            if( isDoubleColumn() != wasDoubleColumn && pageCount != Integer.MAX_VALUE ) {
                updateContentHeight();

                if( isDoubleColumn() && currentPage % 2 == 0 ) {
                    visRect.x = scaledPageSize.width + ( int ) pageGap;
                    if( getHorizontalScrollBar().isVisible() ) {
                        visRect.x += getHorizontalScrollBar().getValue();
                    }
                }
            }

            // These flags block scroll handling, zooming and other layouts until the posted task
            // has laid out and scrolled.
            ignoreScrollEvents = true;

            showPage( currentPage, false );

            setLayoutInProgress( true );

            setZooming( true );

            // try to keep the visible position as existed before the layout mode change
            if( isContinuous() ) {
                // Restores the fraction in the new layout: 0.3 of a 1000 pixel page in a row at
                // offset 2016 gives y 2316.
                visRect.y = ( int ) ( oldVisibleAsFraction * ( pageHeight ) ) + currentPageTopOffset();
            }
            // The layout, scrolling and flag resets run later on the event thread in this order.
            SwingUtilities.invokeLater( new Runnable() {
                @Override
                public void run() {
                    setPendingScrollRect( visRect );
                    relayout( true );
                    getViewportPanel().scrollRectToVisible( visRect );
                    getViewport().setViewPosition( clampScrollPoint( visRect ) );
                    ignoreScrollEvents = false;
                    setLayoutInProgress( false );
                    setZooming( false );
                    repaint();
                }
            } );

        }
    }

    /**
     * Updates how many pages are in view. In continuous mode two additional rows are added.
     */
    private void updateVisiblePageCount() {
        // Example: viewport 1500 high, rows 1008 apart, two per row: 1500 / 1008 = 1 row plus two
        // extra rows gives (1 + 2) * 2 = 6 pages.
        if( isContinuous() ) {
            visiblePageCount = ( ( ( getViewport().getHeight() ) /
                    ( pageHeight + ( int ) pageGap ) ) * getPagesPerView() ) +
                    ( 2 * getPagesPerView() );
        }
        else {
            visiblePageCount = getPagesPerView();
        }
    }

    /**
     * Prefetches pages
     * @param numPages the number of pages to fetch
     * @param start the page to start at.
     */
    private void preloadPages( int numPages, int start ) {
        // Creates views for up to numPages pages from start and queues their loads.
        for( int offset = 0; offset < numPages; offset++ ) {
            // From the second page on, preloading stops when heap use exceeds
            // ViewerUtils.MEMORY_LIMIT while the cache holds a single entry.
            if( offset > 0 ) {
                if( ( Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > ViewerUtils.MEMORY_LIMIT ) &&
                        ( pageCache.size() == 1 ) ) {
                    return;
                }
            }

            int pageNumber = start + offset;
            // Nothing past the last page is created.
            if( pageNumber > pageCount ) {
                return;
            }
            // A cached page is neither created again nor reloaded.
            if( !pageCache.containsKey( new Integer( pageNumber ) ) ) {
                PageView pv = new PageView( this, renderData, pageNumber );
                pageCache.put( new Integer( pageNumber ), pv );
                if( !isStopped() ) {
                    if( renderWorker.isFinished() ) {
                        renderWorker = createRenderWorker( renderWorker.host );
                    }
                    // Only positive page numbers are queued for loading.
                    if( pv.getPageNumber() > 0 ) {
                        renderWorker.addTask( new LoadSinglePageRunnable( this, pv ) );
                    }
                }
            }
        }
    }

    /**
     * Gets the page view of the current page
     */
    PageView currentPageView() {
        // Page numbers below 1 fall back to page 1.
        int loc = currentPage;
        if( loc <= 0 ) {
            loc = 1;
        }

        PageView currentPageView = ( PageView ) pageCache.get( new Integer( loc ) );

        if( currentPageView == null ) {
            // While firstPageTask is queued or running, the caller polls the cache once a second
            // until that task has put the page there; the local lock is only used for the timed
            // wait.
            if( isRenderingFirstPage() ) {
                // wait for the first page task to put the page into the cache
                final Object currentPageLock = new Object();
                try {
                    while( isRenderingFirstPage() && currentPageView == null ) {
                        synchronized( currentPageLock ) {
                            currentPageLock.wait( 1000 );
                        }
                        currentPageView = ( PageView ) pageCache.get( new Integer( loc ) );
                    }
                    if( currentPageView != null ) {
                        return currentPageView;
                    }
                }
                catch( InterruptedException ie ) {
                }
            }
            // Otherwise a temporary view is created and loaded on the calling thread; it is not
            // put into the cache.
            currentPageView = new PageView( this, renderData, loc );
            ViewerUtils.debug( "Couldn't find current page view..." +
                    "creating and loading temporary page view for page #" + loc );

            currentPageView.load( false );
        }
        return currentPageView;
    }

    /**
     * Relayouts the pages, loading the pages if no scroll events are ignored.
     */
    public void refreshView() {
        // Layouts caused by the pane's own scrolling only rearrange views without loading.
        relayout( !ignoreScrollEvents );
    }

    /**
     * Rebuilds the rows of pages in view.
     *
     * @param loadPages set to true to fetch data and render pages
     */
    void relayout( boolean loadPages ) {
        // The check and the set share the pane's monitor, so one layout runs at a time;
        // applyLayout clears layoutPending. Before page 1 is ready nothing is laid out.
        synchronized( this ) {
            if( layoutPending || !firstPageReady ) {
                return;
            }
            layoutPending = true;
        }

        // A current page beyond the count is moved to the last page first.
        if( currentPage > pageCount ) {
            goToPage( pageCount );
        }
        // The caller's page is saved and put back after the rows are built.
        int savedPage = currentPage;

        int loc;

        //apply scrolling to pending location if stored
        int xVal = 0;
        int yVal = 0;
        // A pending scroll rectangle from zooming or a mode change decides which rows are built;
        // its coordinates are limited to the scroll bar range, and y is used only when the rows
        // are taller than the visible area.
        if( getPendingScrollRect() != null ) {
            if( getHorizontalScrollBar().isVisible() ) {
                xVal = Math.min(
                        getPendingScrollRect().x,
                        getHorizontalScrollBar().getMaximum() - getHorizontalScrollBar().getVisibleAmount()
                );
            }

            if( pageRowCount() * ( pageCellSize.height + ( int ) pageGap ) > getVisibleRect().getHeight() ) {
                yVal = Math.min(
                        getPendingScrollRect().y,
                        getVerticalScrollBar().getMaximum() - getVerticalScrollBar().getVisibleAmount()
                );
            }
        }
        else {
            // Without a pending rectangle the current scroll position decides.
            xVal = getHorizontalScrollBar().getValue();
            yVal = getVerticalScrollBar().getValue();
        }

        // first page of the first row in view
        loc = firstPageAt( xVal, yVal );
        // currentPage becomes the first page of the top row so populateRow can count from it: page
        // 6 with two per row gives 5.
        loc = loc - ( loc - 1 ) % getPagesPerView();
        currentPage = loc;

        // Queued single page loads from the previous layout are dropped; the new rows queue what
        // they need.
        cancelPagePreparation();

        // The current views are saved for reuse before the container is emptied.
        ArrayList pageViews = visiblePageViews();

        // isSuppressLayout reports true while the container is emptied.
        setSuppressLayout( true );
        pageContainer.removeAll();
        setSuppressLayout( false );

        int visRows = visibleRowCount();
        int contentHeight = 0;

        if( isContinuous() ) {
            // In continuous mode a rigid area stands for all rows above the built ones, so the
            // scroll range spans the whole report while only the rows in view exist as components.
            int scrollOffset = currentPageTopOffset();
            if( scrollOffset > 0 ) {
                contentHeight += scrollOffset;
                pageContainer.add( Box.createRigidArea( new Dimension( 0, scrollOffset ) ) );
            }
        }

        pageContainer.add( Box.createVerticalGlue() );

        // remember current visible page views and recycle them in populateRow()
        visiblePages = pageViews;
        // Builds up to visRows rows, stopping after the row that holds the last page.
        for( int i = 0; i < visRows && ( currentPage + i * getPagesPerView() <= pageCount ); i++ ) {
            contentHeight += pageHeight;
            JPanel row = new JPanel();
            row.setLayout( new PatchedBoxLayout( row, 2 ) );
            row.setBackground( scrollBackground );

            populateRow( row, i, ( loadPages && !isStopped() ) );
            pageContainer.add( row );

            // A gap follows every row except the last one built and the row holding the last page.
            if( i < visRows - 1 && ( currentPage + i * getPagesPerView() < pageCount ) ) {
                contentHeight += ( int ) pageGap;
                pageContainer.add( Box.createRigidArea( new Dimension( 0, ( int ) pageGap ) ) );
            }
        }

        pageContainer.add( Box.createVerticalGlue() );

        // A filler below makes the total height contentHeight: the full report height minus what
        // the rows and the top filler already use.
        if( isContinuous() ) {
            updateContentHeight();
            int actualHeight = Math.min( this.contentHeight, contentHeight );
            pageContainer.add( Box.createRigidArea( new Dimension( 0, this.contentHeight - actualHeight ) ) );

        }

        // The caller's current page is put back; currentPageUpdater recomputes it from the scroll
        // position after layout.
        currentPage = savedPage;

        // applyLayout sizes the views, applies the pending scroll and releases the layout guard.
        applyLayout();

        // The reuse list is emptied after the layout; releaseOffscreenPages checks it.
        visiblePages.clear();
    }

    /**
     * Removes the pending page preparation tasks
     */
    private void cancelPagePreparation() {
        // Only LoadSinglePageRunnable tasks are removed; first page, highlight and count tasks
        // stay queued.
        renderWorker.removeTasks( LoadSinglePageRunnable.class );
    }

    private boolean isVisibleSlot( int pageIndex, int rowIndex ) {
        // A slot exists while its page is within the count and the column is inside the row:
        // current page 5, row 1, column 1, two per row gives page 8.
        return ( currentPage + pageIndex + (rowIndex * getPagesPerView()) <= pageCount ) && ( pageIndex < getPagesPerView() );

    }

    /**
     * Populates a given row with appropriate pages
     * @param row the row panel
     * @param rowIndex index of the row
     * @param loadPages whether pages should be loaded
     */
    private void populateRow( JPanel row, int rowIndex, boolean loadPages ) {
        // Glue on both sides centers the pages in the row.
        row.add( Box.createHorizontalGlue() );
        // While the count is unknown, the row shows only the current page, reused, cached or newly
        // created; the slot loop below needs a known count.
        if( pageCount == Integer.MAX_VALUE ) {
            PageView pv = findPageView( currentPage, visiblePages );
            if( pv == null ) {
                pv = ( PageView ) pageCache.get( new Integer( currentPage ) );
            }
            if( pv == null ) {
                if( loadPages ) {
                    preloadPages( 1, currentPage );
                    pv = ( PageView ) pageCache.get( new Integer( currentPage ) );
                    if( pv == null ) {
                        pv = createFallbackPage( currentPage );
                    }
                }
                else {
                    // Without loading, a new uncached view stands in for the page.
                    pv = new PageView( this, renderData, currentPage );
                }
            }
            row.add( pv );
            pv.invalidate();
            pv.setInLayout( true );
        }

        // The row's pages come from reused views first, then the cache, then new views.
        for( int pageIndex = 0; pageCount != Integer.MAX_VALUE && isVisibleSlot( pageIndex, rowIndex ); pageIndex++ ) {
            int cPage = currentPage + pageIndex + rowIndex * getPagesPerView();

            // Views laid out before this relayout are found here.
            PageView pv = findPageView( cPage, visiblePages );

            Integer saveV = new Integer( cPage );
            if( pv == null ) {
                pv = ( PageView ) pageCache.get( saveV );
            }

            if( pv == null ) {
                if( loadPages ) {
                    if( pageIndex < getPagesPerView() ) {
                        // Caches this page and the next one and queues their loads.
                        preloadPages( 2, cPage );
                    }
                    pv = ( PageView ) pageCache.get( new Integer( cPage ) );

                    if( pv == null ) {
                        pv = createFallbackPage( cPage );
                    }
                }
                else {
                    pv = new PageView( this, renderData, cPage );
                }
            }
            else {
                // A reused view that left the cache is put back, and its load is queued again if
                // it has no data.
                if( !pageCache.containsKey( saveV ) ) {
                    pageCache.put( saveV, pv );
                }
                if( pv.getPageData() == null && loadPages ) {
                    if( renderWorker.isFinished() ) {
                        renderWorker = createRenderWorker( renderWorker.host );
                    }
                    if( pv.getPageNumber() > 0 ) {
                        renderWorker.addTask( new LoadSinglePageRunnable( this, pv ) );
                    }
                }
            }

            if( pageIndex < getPagesPerView() ) {
                row.add( pv );
                pv.invalidate();
                pv.setInLayout( true );
                // A last row that is not full gets a gap and an empty cell of page size, so the
                // last page lines up with the column above it.
                if( cPage == pageCount && pageIndex < getPagesPerView() - 1 ) {
                    // add an empty placeholder for the missing page of the last row
                    row.add( Box.createRigidArea( new Dimension( ( int ) pageGap, 0 ) ) );
                    row.add( Box.createRigidArea( getPageCellSize() ) );
                }
                else if( pageIndex < getPagesPerView() - 1 ) {
                    row.add( Box.createRigidArea( new Dimension( ( int ) pageGap, 0 ) ) );
                }
            }
        }
        row.add( Box.createHorizontalGlue() );
    }

    private PageView createFallbackPage( int pageNo ) {
        // Logs an error, creates an uncached view for the page and queues its load.
        ViewerUtils.error( "Problem with cache, tried to add " + pageNo +
                " and didn't cache it!" );
        PageView pv = new PageView( this, renderData, pageNo );

        if( renderWorker.isFinished() ) {
            renderWorker = createRenderWorker( renderWorker.host );
        }
        renderWorker.addTask( new LoadSinglePageRunnable( this, pv ) );
        return pv;
    }

    /**
     *  Finds the page number <code>page</code> in the given list.
     * @param page 1-based page number
     * @param pages the pages
     * @return the page view or <code>null</code> if not found
     */
    PageView findPageView( int page, ArrayList pages ) {
        // Linear search; the first view with the page number wins.
        for( Iterator it = pages.iterator(); it.hasNext(); ) {
            PageView pv = ( PageView ) it.next();
            if( pv.getPageNumber() == page ) {
                return pv;
            }
        }
        return null;
    }

    /**
     *  returns the number of pixels from the current page row to the top edge
     */
    int currentPageTopOffset() {
        // Offset of the current page's row.
        return pageTopOffset( currentPage );
    }

    /**
     *  returns the number of pixels from the row of page {@code page} to the top edge
     */
    int pageTopOffset( int page ) {
        // Example: page 5, two per row, rows 1008 apart: (4 / 2) * 1008 = 2016.
        return ( ( page - 1 ) / getPagesPerView() ) * ( pageHeight + ( int ) pageGap );
    }

    private void updateContentHeight() {
        // All rows with a gap between them but none after the last: 3 rows of 1000 with gap 8 give
        // 3 * 1008 - 8 = 3016.
        contentHeight = pageRowCount() * ( pageHeight + ( int ) pageGap ) - ( int ) ( pageGap );
    }

    private void applyLayout() {
        // Every known view, cached or laid out, gets the cell size once a scaled page size exists.
        ArrayList al = allPageViews();

        for( int i = 0; i < al.size(); i++ ) {
            PageView pv = ( PageView ) al.get( i );

            if( getScaledPageSize() != null ) {
                pv.setSize( getPageCellSize() );
                pv.setMinimumSize( getPageCellSize() );
                pv.setMaximumSize( getPageCellSize() );
                pv.setPreferredSize( getPageCellSize() );
            }

            // Only views currently in the layout get the zoom factor applied.
            if( visiblePageViews().contains( pv ) ) {
                pv.setZoom( zoomFactor );
            }
        }

        // A pending scroll rectangle is applied once, through scrollRectToVisible and the clamped
        // view position, and then cleared.
        if( getPendingScrollRect() != null ) {
            getViewportPanel().scrollRectToVisible( getPendingScrollRect() );
            getViewport().setViewPosition( clampScrollPoint( getPendingScrollRect() ).getLocation() );
            setPendingScrollRect( null );
            pageContainer.revalidate();
            viewportPanel.invalidate();
            setLayoutInProgress( false );
            repaint();
        }
        else {
            viewportPanel.invalidate();
            getViewportPanel().revalidate();
            setLayoutInProgress( false );
            repaint();
        }
        // Ends the single-layout guard set in relayout.
        layoutPending = false;

        // The scroll target check, the current page and the end-of-report flag are updated later
        // on the event thread, after the layout has settled.
        SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
                restoreScrollTarget();
            }
        } );

        SwingUtilities.invokeLater( currentPageUpdater );

        SwingUtilities.invokeLater( endOfReportUpdater );
    }

    /**
     * Returns the location of the rectangle, limited to the valid view positions
     */
    private Point clampScrollPoint( Rectangle rect ) {
        // Keeps the viewport inside the panel. Example: viewport 800 wide, panel 1000 wide, x 500:
        // the right edge 1300 is too far, so x becomes 200; negative coordinates become 0 first.
        Point point = rect.getLocation();
        point.x = Math.max( 0, point.x );
        point.y = Math.max( 0, point.y );
        Dimension containerSize = getViewportPanel().getSize();
        int rightEdge = point.x + getViewport().getWidth();
        int bottomEdge = point.y + getViewport().getHeight();
        if( rightEdge > containerSize.width ) {
            point.x = containerSize.width - getViewport().getWidth();
        }
        if( bottomEdge > containerSize.height ) {
            point.y = containerSize.height - getViewport().getHeight();
        }
        return point;
    }

    boolean isContinuous() {
        // Modes 4 and 8 are continuous: all rows form one scrollable column.
        return viewMode == 8 ||
                viewMode == 4;
    }

    boolean isDoubleColumn() {

        // Modes 2 and 8 put pagesPerSpread pages into each row.
        return viewMode == 8 ||
                viewMode == 2;
    }

    /**
     * Returns how many pages are shown side by side.
     */
    int getPagesPerView() {
        // pagesPerSpread is 2 unless changed; other modes show one page per row.
        if( isDoubleColumn() ) {
            return pagesPerSpread;
        }
        return 1;
    }

    float getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Sets the zoom factor, clamped to the range 0.01 to 128.
     */
    void setZoomFactor( float f ) {
        // Example: 200 becomes 128 and 0.001 becomes 0.01.
        if( f < .01f ) {
            f = .01f;
        }
        else if( f > 128 ) {
            f = 128;
        }

        // Reentry from a ZoomFactor listener and an unchanged value return at once.
        if( zoomNotifying || f == this.zoomFactor ) {
            return;
        }
        synchronized( zoomLock ) {
            // A zoom during another zoom or a layout is dropped, not queued.
            if( isZooming() || isLayoutInProgress() || layoutPending ) {
                return;
            }
            // A manual zoom turns auto zoom off; setAutoZoomType sets autoZooming around its own
            // call so its type is kept.
            if( !autoZooming ) {
                setAutoZoomType( 0 );
            }

            setZooming( true );
            setLayoutInProgress( true );

            // Content height before the change, used below to tell whether the rows were shorter
            // than the viewport.
            int saved = contentHeight;
            if( isContinuous() ) {
                if( pageCount != Integer.MAX_VALUE && pageHeight != Integer.MAX_VALUE ) {
                    updateContentHeight();
                }
            }
            else {
                contentHeight = pageHeight;
            }

            // Queued paint tasks belong to the old zoom and are dropped.
            getPainterWorker().clearTasks();

            ArrayList pageViewObjects = allPageViews();

            // scale the highlighted text areas
            AffineTransform af = AffineTransform.getScaleInstance( f / zoomFactor, f / zoomFactor );

            // Highlight areas are in pixels of the old zoom, so they are scaled by the ratio (1.5
            // when going from 1.0 to 1.5), and every view leaves the layout until the relayout.
            for( int i = 0; i < pageViewObjects.size(); i++ ) {
                PageView pv = ( PageView ) pageViewObjects.get( i );
                transformHighlightArea( af, pv.getPageNumber() );
                pv.setInLayout( false );
            }
            // visible rectangle
            Rectangle visRect = ( Rectangle ) getViewportPanel().getVisibleRect().clone();
            // A first laid-out page placed right of x 0 means the pages are centered, which
            // changes the horizontal target below.
            PageView occupiedPage = firstPageView();
            double centerX = visRect.getCenterX();

            boolean pageHorizontalOffset = false;
            if( occupiedPage != null ) {
                if( occupiedPage.getX() > 0 ) {
                    pageHorizontalOffset = true;
                }
            }

            double centerY = visRect.getCenterY();
            // When the content was shorter than the viewport, the rows start lower, so that offset
            // is removed before the ratio is taken.
            if( saved < visRect.height ) {
                centerY -= getScrollTopOffset();
            }

            // The viewport center is kept as a fraction of the page cell height, with a gap added
            // in continuous mode past the first row.
            double yRatio = centerY / ( getPageCellSize().height +
                    ( ( isContinuous() && currentPage > getPagesPerView() ) ? ( int ) pageGap : 0 )
            );

            // The old factor is needed for the event and for the horizontal ratio below.
            float savedZF = zoomFactor;

            // The gap scales with the zoom: 8 pixels at zoom 1, 12 at 1.5.
            pageGap = 8 * f;
            zoomFactor = f;
            // The flag makes listeners reacting to the event unable to zoom again.
            zoomNotifying = true;
            try {
                getView().firePropertyChange( "ZoomFactor", savedZF, zoomFactor );
            }
            finally {
                zoomNotifying = false;
            }

            if( getReferencePageSize() != null ) {
                // Page and cell sizes follow the new zoom; the cell adds 3 pixels in each
                // direction, and a zero size becomes 1. Example: 819 x 1059 at 0.5 gives 409 x 529
                // and a cell of 412 x 532.
                int width = ( int ) ( getReferencePageSize().getWidth() * zoomFactor );
                if( width == 0 ) {
                    width = 1;
                }

                int heightV = ( int ) ( getReferencePageSize().getHeight() * zoomFactor );
                if( heightV == 0 ) {
                    heightV = 1;
                }
                setScaledPageSize( new Dimension( width, heightV ) );
                setPageCellSize( new Dimension( getScaledPageSize().width + 1 + 2, getScaledPageSize().height + 1 + 2 ) );
            }

            // The row height follows the cell height.
            if( getPageCellSize() != null ) {
                pageHeight = getPageCellSize().height;
            }

            if( pageHeight == 0 ) {
                pageHeight = 1;
            }
            // If the new rows fit the width, the horizontal bar's height is added to the visible
            // height.
            if( getHorizontalScrollBar().isVisible() ) {
                if( ( ( getPageCellSize().width * getPagesPerView() ) + ( getPagesPerView() > 1 ? ( int ) pageGap : 0 ) ) < visRect.width ) {
                    visRect.height += getHorizontalScrollBar().getHeight();
                }
            }

            // The center keeps its fraction of the cell height: 0.4 of the old cell becomes 0.4 of
            // the new one.
            double vy = yRatio * ( getPageCellSize().height + ( isContinuous() &&
                    currentPage > getPagesPerView() ? ( int ) pageGap : 0 ) );

            double vx;
            // x scales with the zoom ratio unless the pages were centered, in which case the view
            // is centered on the row.
            if( !pageHorizontalOffset ) {
                vx = centerX * ( f / savedZF );
            }
            else {
                vx = ( int ) ( getPageCellSize().width * getPagesPerView() / 2.0f ); //center
            }

            Point2D.Double dest =
                    new Point2D.Double( vx, vy );

            // The visible rectangle is centered on that point and applied by the relayout posted
            // below.
            visRect.x = ( int ) ( dest.x - visRect.width / ( double ) 2 );
            visRect.y = ( int ) ( dest.y - visRect.height / ( double ) 2 );
            setPendingScrollRect( visRect );

            // In continuous mode the current page is set from the pending position without
            // scrolling while scroll events are ignored.
            ignoreScrollEvents = true;
            if( isContinuous() && getPendingScrollRect() != null ) {
                showPage( currentPageAt( getPendingScrollRect().x, getPendingScrollRect().y ), false );
            }

            setZooming( false );
            ignoreScrollEvents = false;
            // The relayout runs later and uses the pending rectangle.
            SwingUtilities.invokeLater( refreshTask );
        }
    }

    public int getAutoZoomType() {
        return autoZoomType;
    }

    void setAutoZoomType( int autoZoomType ) {
        // The type is stored before it is checked.
        this.autoZoomType = autoZoomType;
        float factor;
        // When a bar is hidden, the fit functions still reserve its size.
        boolean includeSV = getVerticalScrollBar().isVisible();
        boolean includeSH = getHorizontalScrollBar().isVisible();

        switch( autoZoomType ) {
            // Type 0 leaves the zoom unchanged.
            case 0:
                break;
            case 1:
                factor = widthZoomFactor( includeSV );
                autoZooming = true;
                setZoomFactor( factor );
                autoZooming = false;
                break;
            case 2:
                factor = heightZoomFactor( includeSH );
                autoZooming = true;
                setZoomFactor( factor );
                autoZooming = false;
                break;
            case 3:
                // The whole-page fit takes the smaller of the width and height factors.
                float factorX = widthZoomFactor( includeSV );
                float factorY = heightZoomFactor( includeSH );
                autoZooming = true;
                setZoomFactor( Math.min( factorY, factorX ) );
                autoZooming = false;
                break;
            default:
                throw new ViewerException( Messages.getMsg( "error.automatic_zoom_type_unknown" ) + " " +
                        autoZoomType );
        }

    }

    /**
     * Returns the zoom factor which fits the page width
     */
    private float widthZoomFactor( boolean includeSV ) {
        // Example: visible width 1000 with the vertical bar shown, page width 819, one page per
        // row: 1000 / (819 + 15) is about 1.2; with two pages per row the factor halves.
        float edge = getViewportPanel().getVisibleRect().width;
        if( !includeSV ) {
            edge -= getVerticalScrollBar().getWidth();
        }
        float awtLineWidth = 15;

        // A result of 0 falls back to 1.
        float widthfactor = edge /
                ( ( ( getReferencePageSize() != null ) ? getReferencePageSize().width : DEFAULT_PAGE_SIZE.width ) + awtLineWidth ) / getPagesPerView();
        if( widthfactor == 0 ) {
            widthfactor = 1;
        }
        return widthfactor;
    }

    /**
     * Returns the zoom factor which fits the page height
     */
    private float heightZoomFactor( boolean includeSH ) {
        // Example: visible height 800 with the horizontal bar shown: 800 / (1059 + 15) is about
        // 0.745.
        float edge = getViewportPanel().getVisibleRect().height;
        if( !includeSH ) {
            edge -= getHorizontalScrollBar().getHeight();
        }
        float awtLineWidth = 15;
        // A result of 0 falls back to 1.
        float heightfactor = edge /
                ( ( ( getReferencePageSize() != null ) ? getReferencePageSize().height : DEFAULT_PAGE_SIZE.height ) + awtLineWidth );
        if( heightfactor == 0 ) {
            heightfactor = 1;
        }
        return heightfactor;
    }

    /**
     * Removes indexed prompts (for example prompt0) from the report properties.
     */
    private void removeIndexedPrompts() {
        Properties props = renderData.getProperties();
        for( Enumeration e = props.keys(); e.hasMoreElements(); ) {
            String propName = ( String ) e.nextElement();
            // Only keys of the form prompt followed by an integer are removed: prompt0 goes,
            // promptonrefresh stays.
            if( propName.startsWith( "prompt" ) ) {
                try {
                    // Parsing serves only as a test; a NumberFormatException keeps the key.
                    Integer.parseInt( propName.substring( "prompt".length() ) );
                    props.remove( propName );
                }
                catch( NumberFormatException nfe ) {
                    //not an indexed name
                }
            }

        }
    }

    /**
     * Collects the prompt values of the report properties.
     * @param ro the render object
     * @return a map containing all prompt values
     */
    HashMap collectPromptValues( RenderData ro ) {
        // Copies every prompt key except promptonrefresh into promptValues under its lower-cased
        // suffix, so promptRegion is stored as region. promptValues must exist; requestPrompts
        // creates it first.
        final String prompts = "prompt";
        final int pl = prompts.length();

        Properties promptProperties = ro.getProperties();

        for( Iterator it = promptProperties.keySet().iterator(); it.hasNext(); ) {
            String key = ( String ) it.next();
            // The match is case sensitive, so only keys starting with lower-case prompt count.
            if( key.startsWith( prompts ) && !key.equals( "promptonrefresh" ) ) {
                String promptName = key.substring( pl );
                Object potentialPV = promptValues.get( promptName.toLowerCase() );

                boolean addPV = true;
                // A stored PromptValue stays when the property already ends with its value string,
                // so a typed value is not replaced by its text form.
                if( potentialPV != null && potentialPV instanceof PromptValue ) {
                    String newV = ( String ) promptProperties.get( key );
                    if( newV != null && newV.endsWith( ( ( PromptValue ) potentialPV ).getValueString() ) ) {
                        addPV = false;
                    }
                }
                if( addPV ) {
                    promptName = key.substring( pl ).toLowerCase();
                    promptValues.put( promptName, promptProperties.get( key ) );
                }
            }
        }
        // Returns the same map the field holds, not a copy.
        return promptValues;
    }

    /**
     * Fills the prompts with the previous values and shows them to the user.
     * @param promptObjects prompt list
     */
    void requestPrompts( PromptData[] promptObjects ) {

        // The first call seeds the map from the viewer's stored values.
        if( promptValues == null ) {
            promptValues = new HashMap();
            Map promptData = getView().getViewer().getPromptValues();

            promptValues.putAll( promptData );
        }

        // Prompt properties of the render data are added on top of the seeded values.
        collectPromptValues( renderData );

        // Prompts marked skipThisPrompt get no preset value.
        for( int i = 0; i < promptObjects.length; i++ ) {
            if( promptObjects[i].skipThisPrompt ) {
                continue;
            }

            String name = promptObjects[i].getName();
            if( name != null ) {
                //look up by name first, then by index
                Object storedPromptValue = promptValues.get( name.toLowerCase() );
                // A prompt is filled by name first, then by its index as a string, so the first
                // prompt falls back to the key 0.
                if( storedPromptValue == null ) {
                    storedPromptValue = promptValues.get( "" + i );
                }

                if( storedPromptValue != null ) {
                    // A stored PromptValue is used only when its type matches; a string is
                    // converted by the prompt itself and ignored if that gives null.
                    if( storedPromptValue instanceof PromptValue ) {
                        if( promptObjects[i].type == ( ( PromptValue ) storedPromptValue ).getType() ) {
                            promptObjects[i].setValues = ( PromptValue ) storedPromptValue;
                        }
                    }
                    else if( storedPromptValue instanceof String ) {
                        String value = ( String ) storedPromptValue;

                        PromptValue pv = promptObjects[i].createFromURLPropertyValue( value );

                        if( pv != null ) {
                            promptObjects[i].setValues = pv;
                        }
                    }
                }
            }
        }

        // While the dialog is open, isPromptsShowing is true, which keeps reloadWithoutPrompts
        // from starting.
        showingPrompts = true;
        try {
            // Cancelling stops the render data, clears the worker queue and throws, so no count or
            // page is fetched with unanswered prompts.
            if( !viewerContext.showPrompts( promptObjects, renderData ) ) {
                viewerContext.showStatusMessage( getView(), Messages.getMsg( "error.loading.canceled" ), true );
                setStopped( true );
                setPageLimitReached( false );
                renderData.stop();
                if( renderWorker != null ) {
                    renderWorker.clearTasks();
                }
                throw new ViewerException( Messages.getMsg( "error.loading.canceled" ) );
            }
        }
        finally {
            showingPrompts = false;
        }

        // Indexed prompt properties are removed before the new values are written.
        removeIndexedPrompts();

        // The answered prompts are written into the render data, handed to the viewer and stored
        // by name.
        SwingPromptDialog.setPromptValues( renderData, promptObjects );

        getView().getViewer().setPrompts( promptObjects );
        storePromptValues( promptObjects );

    }

    /**
     * Saves the prompt values by prompt name.
     */
    void storePromptValues( PromptData[] promptObjects ) {
        // Synchronizes on the map itself, so it must already exist.
        synchronized( promptValues ) {
            for( int i = 0; i < promptObjects.length; i++ ) {
                String name = promptObjects[i].getName();
                if( name != null ) {
                    promptValues.put( name.toLowerCase(), promptObjects[i].getPromptValueObject() );
                }
            }
        }
    }

    /**
     * Sets the mouse mode.
     */
    void setMouseMode( int mode ) {
        mouseMode = mode;
    }

    int getMouseMode() {

        return mouseMode;
    }

    /**
     * Sets the unscaled page size and updates the page views.
     *
     * @param newPageSize the new page size
     */
    void setPageSize( Dimension newPageSize ) {
        // Only a changed size recomputes anything.
        boolean updateComponentSize = ( !newPageSize.equals( getReferencePageSize() ) );

        if( updateComponentSize ) {

            setReferencePageSize( newPageSize );
            // Example: 1000 x 1400 at zoom 0.5 gives 500 x 700, a cell of 503 x 703 and a row
            // height of 703.
            int width = ( int ) ( newPageSize.width * zoomFactor );
            int heightV = ( int ) ( newPageSize.height * zoomFactor );

            if( width < 1 ) {
                width = 1;
            }
            if( heightV < 1 ) {
                heightV = 1;
            }
            setScaledPageSize( new Dimension( width, heightV ) );
            setPageCellSize( new Dimension( getScaledPageSize().width + 1 + 2, getScaledPageSize().height + 1 + 2 ) );
            pageHeight = getPageCellSize().height;

            ArrayList al = allPageViews();

            for( int i = 0; i < al.size(); i++ ) {
                PageView pv = ( PageView ) al.get( i );

                pv.setPreferredSize( getPageCellSize() );
                pv.setMaximumSize( getPageCellSize() );
                pv.setMinimumSize( getPageCellSize() );
                pv.setSize( getPageCellSize() );
                // Every known view gets the new size and drops its rendered image.
                pv.resetImage();
            }
        }
    }

    /**
     * Scrolls the view by the distance the mouse was dragged.
     */
    void scrollWithDrag( MouseEvent ev, int startX, int startY ) {
        // The dragged distance is subtracted from the scroll values, clamped to the bar range: a
        // bar at 300 dragged right by 50 goes to 250.
        JScrollBar hBar = getHorizontalScrollBar();

        JScrollBar vBar = getVerticalScrollBar();
        setCursor( currentCursor() );

        // Same viewport space as the anchor the caller passes.
        int currentX = ev.getX() + getViewportPanel().getLocation().x;
        int currentY = ev.getY() + getViewportPanel().getLocation().y;

        int dx = ( currentX - startX );
        int dy = ( currentY - startY );

        int newX = -1;
        int newY = -1;
        // change the scrollbar position if it is visible
        if( hBar.isVisible() ) {
            // Clamped to 0..maximum minus visible amount; a hidden bar leaves -1.
            newX = Math.min( Math.max( hBar.getValue() - dx, 0 ), hBar.getMaximum() - hBar.getVisibleAmount() );
        }

        if( vBar.isVisible() ) {
            newY = Math.min( Math.max( vBar.getValue() - dy, 0 ), vBar.getMaximum() - vBar.getVisibleAmount() );
        }

        // Moving the visible rectangle lets the panel's scrollRectToVisible update the viewport.
        Rectangle visRect = getViewportPanel().getVisibleRect();
        visRect.translate( newX - hBar.getValue(), newY - vBar.getValue() );
        getViewportPanel().scrollRectToVisible( visRect );
    }

    protected Cursor currentCursor() {

        // Setting 2 (crosshair) for mode 3, 1 for mode 2, 0 otherwise.
        int cursorSetting = getMouseMode() == 3 ? 2 :
                getMouseMode() == 2 ? 1 : 0;

        // A hand cursor already shown while the button is down stays as PageView.handCursor.
        if( isMouseDown() && getCursor().getType() == Cursor.HAND_CURSOR ) {
            return PageView.handCursor;
        }

        // Setting 0 becomes 3, the grab hand image, while the button is down.
        if( cursorSetting == 0 && isMouseDown() ) {
            cursorSetting = 3;
        }
        // Cursors are built once and kept in a static array shared by every pane.
        if( cursorCache[ cursorSetting ] == null ) {
            if( cursorSetting < 2 ) {
                ActionPool actions = getView().getViewer().getActionPool();
                int actionConstant = ( cursorSetting == 0 ) ? 0 : 1;
                // Settings 0 and 1 use the small icons of viewer actions 0 and 1, with hot spots
                // (8,8) and (3,3).
                Point loc = ( cursorSetting == 0 ) ? new Point( 8, 8 ) : new Point( 3, 3 );
                ImageIcon imageIcon = ( ImageIcon ) actions.getViewerAction( actionConstant ).getValue( "SmallIcon" );
                Image photo = toFilteredImage( imageIcon );
                cursorCache[ cursorSetting ] = Toolkit.getDefaultToolkit().createCustomCursor( photo, loc,
                        imageIcon.getDescription() );
            }
            else if( cursorSetting == 2 ) {
                //cross-hair
                cursorCache[ cursorSetting ] = Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR );
            }
            else if( cursorSetting == 3 ) {
                // The grab cursor is built from the hand2.gif image with hot spot (8,8).
                Image photo = toFilteredImage( ViewerUtils.getImageIcon( "hand2.gif" ) );
                cursorCache[ cursorSetting ] = Toolkit.getDefaultToolkit().createCustomCursor( photo, new Point( 8, 8 ), "moving" );
            }
        }
        return cursorCache[ cursorSetting ];
    }

    /**
     * Converts the icon to an image that is filtered by the cursor filter.
     * @param imageIcon the icon
     * @return an image that is filtered by the cursor filter
     */
    private Image toFilteredImage( ImageIcon imageIcon ) {
        // The icon passes through cursorFilter, which fixes the size at 32 by 32 and leaves only
        // the top-left part visible.
        ImageProducer photoProd =
                new FilteredImageSource( imageIcon.getImage().getSource(), cursorFilter );
        Image image = Toolkit.getDefaultToolkit().createImage( photoProd );
        // Wrapping in ImageIcon waits for the filtered image to load, so the cursor gets a
        // complete image.
        return new ImageIcon( image ).getImage();
    }

    /**
     * Called after the layout was applied; resets the scroll target if its pages are not in view.
     */
    private void restoreScrollTarget() {
        int tgtPage = getTargetPage();
        int tgtEndPage = getTargetEndPage();

        // With no target there is nothing to keep.
        if( tgtPage == -2 &&
                tgtEndPage == -2 ) {
            setScrollTarget( null );
            return;
        }

        // Refreshes visiblePageCount before the visible page range is computed.
        updateVisiblePageCount();

        int visTop = getVerticalScrollBar().getValue();
        int visLeft = getHorizontalScrollBar().getValue();

        // A pending scroll rectangle stands in for the scroll bar position.
        if( getPendingScrollRect() != null ) {
            visTop = getPendingScrollRect().y;
            visLeft = getPendingScrollRect().x;
        }

        int firstVisibPage = firstPageAt( visLeft, visTop );
        // The last visible page is read at the far right of the bottom edge.
        int lastVisibPage = firstPageAt(
                getHorizontalScrollBar().getMaximum(),
                ( visTop + getViewport().getHeight() )
        );

        // In page modes the visible pages are the current page's spread.
        if( !isContinuous() ) {
            firstVisibPage = currentPage;
            lastVisibPage = currentPage + getPagesPerView() - 1;
        }

        // The target stays when any of four overlaps holds. Target 3..4 with pages 5..6 visible
        // and one per row fails all four and is cleared.
        if( !isPageInRange( firstVisibPage, tgtPage, tgtEndPage ) &&
                !isPageInRange( lastVisibPage, tgtPage, tgtEndPage ) &&
                !isPageInRange( currentPage, tgtPage, tgtEndPage ) &&
                !isPageInRange( tgtPage, firstVisibPage, lastVisibPage ) ) {
            setScrollTarget( null );
        }
    }

    /**
     * Repaints all page views with the painter worker.
     **/
    private void refreshPages() {
        // Queued render tasks are replaced by one redraw task per known view.
        getPainterWorker().removeTasks( PageView.RenderRunnable.class );

        ArrayList al = allPageViews();
        for( int i = 0; i < al.size(); i++ ) {
            final PageView pageV = ( PageView ) al.get( i );

            if( pageV != null ) {
                getPainterWorker().addTask( new Runnable() {
                    @Override
                    public void run() {
                        pageV.redraw();
                    }
                } );
            }
        }
    }

    /**
     * Sets the scroll target and scrolls to it.
     **/
    void setScrollTarget( ScrollTarget scrollTarget ) {

        // Identity comparison: passing the same object again does not refresh the pages.
        boolean targetChanged = false;
        if( getCurrentScrollTarget() != scrollTarget ) {
            targetChanged = true;
            setCurrentScrollTarget( scrollTarget );
        }

        // null, TOP and a target that starts and ends at the same point all reset the fields to
        // -2; TOP also jumps to page 1 when it is new.
        if( scrollTarget == null || scrollTarget == ScrollTarget.TOP ||
                ( ( scrollTarget.getStartPage() == scrollTarget.getEndPage() ) &&
                        ( scrollTarget.getStartY() == scrollTarget.getEndY() ) ) ) {
            setTargetPage( -2 );
            setTargetEndPage( -2 );
            setTargetStartY( -2.0F );
            setTargetEndY( -2.0F );
            if( targetChanged ) {
                if( scrollTarget == ScrollTarget.TOP ) {
                    showPage( 1, true );
                }
                refreshPages();
            }
        }
        else {
            // The page is shown before the y values are stored.
            setTargetPage( scrollTarget.getStartPage() );
            showPage( getTargetPage(), false );
            setTargetEndPage( scrollTarget.getEndPage() );

            // y values are stored divided by 15, and the getSelection methods return them that
            // way.
            setTargetStartY( scrollTarget.getStartY() / 15.0F );
            setTargetEndY( scrollTarget.getEndY() / 15.0F );

            if( targetChanged ) {
                refreshPages();
            }

            // Horizontal position of the target's column plus the page's left margin, divided by
            // 15 and zoomed; the margin comes from the current page's cached view.
            int x = ( getTargetPage() - 1 ) % getPagesPerView() * ( getPageCellSize().width + ( int ) pageGap );

            PageView targetPage = ( PageView ) pageCache.get( new Integer( currentPage ) );
            if( targetPage != null ) {
                x = ( int ) ( x + targetPage.getMargins().left / 15.0F * getZoomFactor() );
            }
            int y = 0;
            // y lies 5 units above the target start, zoomed and capped at the bar maximum;
            // continuous mode adds the row offset. Example: start 150 (stored as 10) at zoom 2 on
            // page 1 gives (10 - 5) * 2 = 10.
            if( isContinuous() ) {
                y = Math.min(
                        pageTopOffset( getTargetPage() ) + ( int ) ( ( getTargetStartY() - 5.0F ) * getZoomFactor() ),
                        getVerticalScrollBar().getMaximum()
                );
            }
            else {
                y = Math.min(
                        ( int ) ( ( getTargetStartY() - 5.0F ) * getZoomFactor() ),
                        getVerticalScrollBar().getMaximum()
                );
            }
            Rectangle visRect = getViewportPanel().getVisibleRect();

            visRect.translate(
                    x - getHorizontalScrollBar().getValue(),
                    y - getVerticalScrollBar().getValue()
            );
            // Scroll events are ignored during this scroll so it does not change the current page.
            ignoreScrollEvents = true;
            getViewportPanel().scrollRectToVisible( visRect );
            ignoreScrollEvents = false;
        }
    }

    /**
     * Goes to the given page and scrolls to it
     */
    public void goToPage( int page ) {
        showPage( page, true );
    }

    /**
     * Sets the current page; if scroll is true, the scroll bars are moved to the page.
     */
    void showPage( int page, boolean scroll ) {
        // Pages outside 1..pageCount are ignored; while the count is unknown every positive page
        // is accepted.
        if( page <= pageCount && page >= 1 ) {
            // Sizes are derived from the reference size if no zoom has set them yet.
            if( getScaledPageSize() == null ) {
                setScaledPageSize( new Dimension( ( int ) ( getReferencePageSize().width * zoomFactor ),
                        ( int ) ( getReferencePageSize().height * zoomFactor ) ) );
                setPageCellSize( new Dimension( getScaledPageSize().width + 3, getScaledPageSize().height + 3 ) );
            }

            if( getPagesPerView() > 1 && scroll ) {
                // set horizontal to appropriate page cell
                int xPos = ( ( ( page - 1 ) % getPagesPerView() ) * ( getPageCellSize().width + ( int ) pageGap ) );
                // Example: page 4 with two per view, cell width 412, gap 8: (3 % 2) * 420 = 420.
                getHorizontalScrollBar().setValue( xPos );
            }
            int saved = currentPage;
            currentPage = page;

            // Fired before any scrolling, so listeners see the new page first.
            getView().firePropertyChange( "CurrentPage", saved, currentPage );

            if( scroll ) {
                // Continuous modes scroll to the page's row; page modes scroll to the top.
                if( isContinuous() ) {
                    int yLoc = Math.min( currentPageTopOffset(), getVerticalScrollBar().getMaximum() );
                    getVerticalScrollBar().setValue( yLoc );
                }
                else {
                    getVerticalScrollBar().setValue( 0 );
                }
            }

            // A refresh is posted unless scroll events are ignored or a layout is running.
            if( !ignoreScrollEvents && !isLayoutInProgress() ) {
                SwingUtilities.invokeLater( refreshTask );
            }
        }
    }

    /**
     * Shows the last page
     */
    void goToLastPage() {
        // Nothing happens until the count is known.
        if( pageCount == Integer.MAX_VALUE ) {
            return;
        }
        // Continuous mode scrolls to the bottom instead of going through goToPage.
        if( isContinuous() ) {
            getVerticalScrollBar().setValue( getVerticalScrollBar().getMaximum() );
            SwingUtilities.invokeLater( refreshTask );
        }
        else {
            goToPage( pageCount );
        }
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * @return the y position of the first row panel
     */
    private int getScrollTopOffset() {
        // The first JPanel child is the top row; the fillers are not JPanels and are skipped.
        Component[] jps = pageContainer.getComponents();
        for( int i = 0; i < jps.length; i++ ) {
            if( jps[i] instanceof JPanel ) {
                return ( ( JPanel ) jps[i] ).getY();
            }
        }
        return 0;
    }

    private PageView firstPageView() {
        // Returns the first PageView of the top row, or null when nothing is laid out.
        Component[] components = pageContainer.getComponents();
        for( int i = 0; i < components.length; i++ ) {
            if( components[i] instanceof JPanel ) {
                Component[] rowComponents = ( ( JPanel ) components[i] ).getComponents();
                for( int ii = 0; ii < rowComponents.length; ii++ ) {
                    if( rowComponents[ ii ] instanceof PageView ) {
                        return ( PageView ) rowComponents[ ii ];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds all PageViews that are layed out in our scroll pane
     * @return an ArrayList of <code>PageView</code> components
     */
    private ArrayList visiblePageViews() {
        // Only PageViews inside row panels count; views that are not laid out are left out.
        ArrayList al = new ArrayList();

        Component[] tlcUncasted = pageContainer.getComponents();
        for( int i = 0; i < tlcUncasted.length; i++ ) {
            if( tlcUncasted[i] instanceof JPanel ) {
                Component[] tlc = ( ( JPanel ) tlcUncasted[i] ).getComponents();
                for( int ii = 0; ii < tlc.length; ii++ ) {
                    if( tlc[ ii ] instanceof PageView ) {
                        al.add( tlc[ ii ] );
                    }
                }
            }
        }
        return al;
    }

    /**
     * Returns all cached and layed out page views.
     * @return the page views
     */
    ArrayList allPageViews() {
        // Union of the cached and laid-out views without duplicates.
        ArrayList al = new ArrayList( pageCache.values() );

        ArrayList al_;
        al_ = visiblePageViews();

        for( Iterator it = al_.iterator(); it.hasNext(); ) {
            Object curr = it.next();
            if( !al.contains( curr ) && curr != null ) {
                al.add( curr );
            }
        }
        // Null entries are removed from the end backwards so indexes stay valid.
        for( int iii = al.size() - 1; iii >= 0; iii-- ) {
            if( al.get( iii ) == null ) {
                al.remove( iii );
            }
        }

        return al;
    }

    /**
     * @return the number of page rows of the report
     */
    private int pageRowCount() {
        // An unknown count counts as one row.
        if( pageCount == Integer.MAX_VALUE ) {
            return 1;
        }

        // Rounds up: 7 pages with two per row gives 4 rows.
        return ( ( pageCount + getPagesPerView() - 1 ) / getPagesPerView() );
    }

    /**
     * @return number of rows that are laid out
     */
    private int visibleRowCount() {
        updateVisiblePageCount();
        // visiblePageCount is refreshed first, so this follows the current viewport height.
        return ( visiblePageCount / getPagesPerView() );
    }

    /**
     * Releases the resources of cached page views that are not in view. Large pages are removed from the cache.
     */
    void releaseOffscreenPages() {
        // Views that are neither laid out nor kept for reuse lose their image and stored text.
        ArrayList al = new ArrayList( pageCache.values() );

        ArrayList al_ = visiblePageViews();

        for( Iterator it = al.iterator(); it.hasNext(); ) {
            Object curr = it.next();
            if( !al_.contains( curr ) && curr != null && !visiblePages.contains( curr ) ) {
                PageView releasePageView = ( PageView ) curr;

                releasePageView.resetImage();

                if( releasePageView.getLoader() != null ) {
                    releasePageView.getLoader().storedText.clear();
                }

                // Views holding more than 200 KB of page data are also removed from the cache.
                if( releasePageView.getPageData() != null &&
                        releasePageView.getPageData().length > 200 * 1024 ) {
                    pageCache.remove( new Integer( releasePageView.getPageNumber() ) );
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // A pane that is collected cancels its render worker.
        if( renderWorker != null ) {
            renderWorker.cancel();
        }
        super.finalize();
    }

    /**
     * Registers the listeners. Our mouse wheel listener is added before the existing ones.
     */
    @Override
    public void addNotify() {
        // The mouse listeners are attached to the panel, so their coordinates are panel
        // coordinates.
        getViewportPanel().addMouseListener( mouseListener );
        getViewportPanel().addMouseMotionListener( dragListener );

        // Existing wheel listeners are removed and added back after wheelListener, so it sees each
        // event first and can consume it.
        MouseWheelListener[] mwls = getMouseWheelListeners();
        for( MouseWheelListener mouseWheelListen : mwls ) {
            removeMouseWheelListener( mouseWheelListen );
        }
        addMouseWheelListener( wheelListener );
        for( MouseWheelListener mouseWheelListen : mwls ) {
            addMouseWheelListener( mouseWheelListen );
        }
        // Size changes of both the pane and the panel apply auto zoom again.
        addComponentListener( resizeListener );
        getViewportPanel().addComponentListener( resizeListener );
        getVerticalScrollBar().addAdjustmentListener( verticalScrollListener );
        getHorizontalScrollBar().addAdjustmentListener( horizontalScrollListener );

        // The listeners are in place before the pane is shown.
        super.addNotify();
    }

    /**
     * Removes the listeners.
     */
    @Override
    public void removeNotify() {
        // Mirrors addNotify, so a pane added to a hierarchy again does not get duplicate
        // listeners.
        getViewportPanel().removeMouseListener( mouseListener );
        getViewportPanel().removeMouseMotionListener( dragListener );

        removeComponentListener( resizeListener );
        getViewportPanel().removeComponentListener( resizeListener );
        getVerticalScrollBar().removeAdjustmentListener( verticalScrollListener );
        getHorizontalScrollBar().removeAdjustmentListener( horizontalScrollListener );
        removeMouseWheelListener( wheelListener );

        super.removeNotify();
    }

    // consume navigation keys while the mouse button is pressed
    @Override
    protected void processKeyEvent( KeyEvent kv ) {
        if( ( kv.getKeyCode() == KeyEvent.VK_DOWN ||
                kv.getKeyCode() == KeyEvent.VK_UP ||
                kv.getKeyCode() == KeyEvent.VK_RIGHT ||
                kv.getKeyCode() == KeyEvent.VK_LEFT ||
                kv.getKeyCode() == KeyEvent.VK_PAGE_DOWN ||
                kv.getKeyCode() == KeyEvent.VK_PAGE_UP ) &&
                isMouseDown() ) {
            kv.consume();
        }
        // Consumed events still reach the default processing.
        super.processKeyEvent( kv );
    }

    /**
     * Checks whether the row of the given page overlaps the range [outerMin, outerMax].
     * @return whether the page is within the range
     */
    private boolean isPageInRange( int page, int outerMin, int outerMax ) {
        // With several pages per row, the whole row of the page is compared with the range.
        // Example with two per row: page 3 covers 3..4; for range 4..6, 3 + (2 - 1) % 2 = 4 >= 4
        // and 3 - 0 <= 6, so it overlaps.
        int pages = getPagesPerView();
        if( pages == 1 ) {
            return ( ( page >= outerMin ) && ( page <= outerMax ) );
        }
        else {
            // last page of row must not be before outerMin, first page of row not after outerMax
            return page + ( pages - page % pages ) % pages >= outerMin && page - ( page - 1 ) % pages <= outerMax;
        }
    }

    /**
     * Stops the workers and timers
     */
    void stopAll() {
        // The painter worker may not exist yet; the render worker must, so setRenderData has to
        // have run.
        if( getPainterWorker() != null ) {
            getPainterWorker().cancel();
        }

        renderWorker.cancel();

        if( keepAliveTimer.isRunning() ) {
            keepAliveTimer.stop();
        }
        if( settleTimer.isRunning() ) {
            settleTimer.stop();
        }
    }

    /**
     * Restarts the painter worker and the timers
     */
    void resumeAll() {
        // A finished painter worker is replaced by a new one on the same host; the render worker
        // is not touched here.
        if( getPainterWorker().isFinished() ) {
            setPainterWorker( createPainterWorker( getView(), getPainterWorker().host ) );
        }

        // The keep-alive timer restarts if stopAll or a failed call stopped it.
        if( !keepAliveTimer.isRunning() ) {
            keepAliveTimer.start();
        }

        // only a settle that stopAll interrupted has its listener still added
        if( !settleTimer.isRunning() && settleTimer.getActionListeners().length > 0 ) {
            settleTimer.start();
        }
    }

    /**
     * Highlights search results.
     * @param hits the search hits
     */
    void highlightSearchResults( SearchChunk[] hits ) {
        // Ignored while another highlight runs.
        if( !isHighlightIdle() ) {
            return;
        }

        // Results from an earlier search are dropped by identity comparison with the search tab's
        // selected chunks.
        int idx = getView().getNavigationView().getNavigationTabIndex( SearchView.TAB_SEARCH );
        if( idx > -1 ) {
            SwingSearchView sv = ( SwingSearchView ) getView().getSwingNavigationView().getNavigationTab( idx );
            if( sv != null && hits != sv.getSelectedChunks() ) {
                // not the hits of the current search
                return;
            }
        }

        PageView pv = null;

        if( hits != null ) {
            // The page of the first hit is shown and preloaded when it is not cached.
            int pageNumber = hits[ 0 ].page;
            // The flag keeps showPage from posting its own refresh.
            setLayoutInProgress( true );

            pv = ( PageView ) pageCache.get( new Integer( pageNumber ) );
            if( pv == null || pageNumber != pv.getPageNumber() ) {
                showPage( pageNumber, true );
                preloadPages( 1, pageNumber );

                setLayoutInProgress( false );
                getViewportPanel().repaint();
            }
        }
        // The highlighting runs on the render worker, also when hits is null.
        HighlightTextRunnable sht = new HighlightTextRunnable( this, hits );

        if( renderWorker.isFinished() ) {
            renderWorker = createRenderWorker( renderWorker.host );
        }
        renderWorker.addTask( sht );
    }

    /**
     * Creates and starts a PainterWorker.
     */
    static PainterWorker createPainterWorker( ReportView view, JComponent host ) {
        // Named and started before it is returned.
        PainterWorker task = new PainterWorker( view, host, 4 );
        task.setWorkerName( "Worker - Painter" );
        task.startProgress();
        return task;
    }

    /**
     * Creates and starts a RenderWorker bound to this ReportScrollPane.
     */
    RenderWorker createRenderWorker( JComponent host ) {
        // Started at once, so tasks can be added right away.
        RenderWorker task = new RenderWorker( this, host );
        task.startProgress();
        return task;
    }

    void setCopyEnabled( boolean e ) {
        copyEnabled = e;
    }

    /**
     * Sets the render state, notifies the threads waiting for it and applies its settings to the view
     */
    boolean applyRenderState( ReportInfo ds ) {
        // When stopped, the state is not stored and true is returned.
        if( isStopped() ) {
            return true;
        }

        // The state is stored and one thread waiting in awaitRenderState is woken under
        // renderLock.
        synchronized( renderLock ) {
            setRenderState( ds );
            renderLock.notify();

            SwingReportView view = getView();

            // Export stays enabled only if some format other than java and jra is listed; an empty
            // format list leaves export enabled.
            if( ds.isExportEnabled ) {
                ArrayList matches = new ArrayList();
                if( ds.formats.size() > 0 ) {
                    matches.addAll( ds.formats );
                    matches.remove( "java" );
                    matches.remove( "jra" );
                    if( matches.size() == 0 ) {
                        view.setExportEnabled( false );
                    }
                    else {
                        view.setExportEnabled( ds.isExportEnabled );
                    }
                }
                else {
                    view.setExportEnabled( ds.isExportEnabled );
                }
            }
            else {
                view.setExportEnabled( false );
            }

            view.setPrintEnabled( ds.isPrintingEnabled );

            setCopyEnabled( ds.isClipboardEnabled );

            // Font scaling is taken from the stored state and passed to every known view.
            setFontScaling( renderState.isFontScaling );

            Iterator it = allPageViews().iterator();
            while( it.hasNext() ) {
                boolean fontScaling = renderState.isFontScaling;
                PageView pv = ( PageView ) it.next();
                if( pv != null ) {
                    pv.setFontAutoScaling( fontScaling );
                }
            }

            this.view.setGroupTreeVisible( getRenderState().isGroupTreeVisible );

            // The title is set later on the event thread; the render data's title wins over the
            // state's.
            SwingUtilities.invokeLater( new Runnable() {
                @Override
                public void run() {
                    SwingReportView view = getView();
                    String title = renderData.getReportTitle();
                    if( title == null ) {
                        title = getRenderState().title;
                    }
                    try {
                        view.setReportTitle( title );
                    }
                    catch( Exception e ) {
                        ViewerUtils.printStackTrace( e );
                    }
                }
            } );
        }
        return true;
    }

    SwingReportView getView() {
        return view;
    }

    void setTargetPage( int page ) {
        this.targetPage = page;
    }

    int getTargetPage() {
        return targetPage;
    }

    void setTargetEndPage( int page ) {
        this.targetEndPage = page;
    }

    int getTargetEndPage() {
        return targetEndPage;
    }

    void setTargetStartY( float targetStartY ) {
        this.targetStartY = targetStartY;
    }

    float getTargetStartY() {
        return targetStartY;
    }

    void setTargetEndY( float targetEndY ) {
        this.targetEndY = targetEndY;
    }

    float getTargetEndY() {
        return targetEndY;
    }

    /**
     * @return the unscaled page size, in pixels at zoom 1
     */
    Dimension getPageSize() {
        return getReferencePageSize();
    }

    /**
     * @return the start y of the scroll target in unscaled pixels, -2 if no target is set
     */
    float getSelectionStartY() {
        return getTargetStartY();
    }

    /**
     * @return the end y of the scroll target in unscaled pixels, -2 if no target is set
     */
    float getSelectionEndY() {
        return getTargetEndY();
    }

    /**
     * @return the first page of the scroll target, -2 if no target is set
     */
    int getSelectionStartPage() {
        return getTargetPage();
    }

    /**
     * @return the last page of the scroll target, -2 if no target is set
     */
    int getSelectionEndPage() {
        return getTargetEndPage();
    }

    /**
     * Tells whether the first page task is queued or running.
     */
    boolean isRenderingFirstPage() {
        // True while firstPageTask is queued or being run; getLoadingStatus and
        // reloadWithoutPrompts depend on it.
        List runningWork = renderWorker.getQueue();
        boolean inList = runningWork.contains( firstPageTask );
        boolean inProgress = renderWorker.currentTask == firstPageTask;
        return inProgress || inList;
    }

    void setHighlightIdle( boolean highlightIdle ) {
        this.highlightIdle = highlightIdle;
    }

    boolean isHighlightIdle() {
        return highlightIdle;
    }

    void setRenderState( ReportInfo renderState ) {
        this.renderState = renderState;
    }

    ReportInfo getRenderState() {
        return renderState;
    }

    /**
     * Waits until the render state is available.
     */
    ReportInfo awaitRenderState() {
        ReportInfo state;
        synchronized( renderLock ) {
            // A loop, so a wakeup without a state goes back to waiting after the checks.
            while( renderState == null ) {
                // Stopping and cancelling both notify renderLock, so a waiting thread wakes and
                // throws instead of waiting on.
                if( isStopped() ) {
                    throw new ViewerException( Messages.getMsg( "error.renderdata.page_rendering_canceled" ) );
                }
                // A cancelled rendering rethrows the viewer's last error, or a generic one if
                // there is none.
                if( isRenderCancelled() ) {
                    Throwable t = view.getViewer().getLastError();
                    if( t != null ) {
                        throw ViewerException.createViewerException( t );
                    }
                    throw new ViewerException( Messages.getMsg( "error.unknown" ) );
                }
                try {
                    renderLock.wait();
                }
                catch( InterruptedException ie ) {
                    throw ViewerException.createViewerException( ie );
                }
            }
            // The state is read while still holding the lock.
            state = renderState;
        }
        return state;
    }

    void setDragStartX( int dragStartX ) {
        this.dragStartX = dragStartX;
    }

    int getDragStartX() {
        return dragStartX;
    }

    void setDragStartY( int dragStartY ) {
        this.dragStartY = dragStartY;
    }

    int getDragStartY() {
        return dragStartY;
    }

    JPanel getViewportPanel() {
        return viewportPanel;
    }

    void setRenderCancelled( boolean renderCancelled ) {
        this.renderCancelled = renderCancelled;
        // Only a cancel wakes waiters; clearing the flag does not.
        if( renderCancelled ) {
            // wake up threads waiting for the render state
            synchronized( renderLock ) {
                renderLock.notify();
            }
        }
    }

    boolean isRenderCancelled() {
        return renderCancelled;
    }

    /**
     * Sets the stopped state. When stopped, the waiting threads are woken up and the search tab is removed.
     */
    void setStopped( boolean stopped ) {
        // The event fires only when the flag actually changes.
        if( this.stopped != stopped ) {
            int saved = getLoadingStatus();
            this.stopped = stopped;
            getView().firePropertyChange( "LoadingStatus", saved, getLoadingStatus() );
        }
        // The wakeups and the removal of the search tab happen on every call with true.
        if( stopped ) {
            view.setGroupTreeVisible( false );

            // Ends renderWaitTask's one-second wait early.
            synchronized( renderWaitTask ) {
                renderWaitTask.notify();
            }
            synchronized( renderLock ) {
                renderLock.notify();
            }

            SwingNavigationView nv = view.getNavigationView();
            int idx = nv.getNavigationTabIndex( SearchView.TAB_SEARCH );
            if( idx != -1 ) {
                nv.removeNavigationTab( idx );
            }
        }

    }

    boolean isStopped() {
        return stopped;
    }

    /**
     * Runs the refresh task on the event thread.
     */
    void refreshOnEventThread() {
        // Errors are logged, not thrown.
        try {
            ViewerUtils.runOnEventThread( refreshTask );
        }
        catch( Throwable t ) {
            ViewerUtils.error( t.getMessage() );
        }
    }

    void setLayoutInProgress( boolean layoutInProgress ) {
        this.layoutInProgress = layoutInProgress;
    }

    boolean isLayoutInProgress() {
        return layoutInProgress;
    }

    void setPainterWorker( PainterWorker worker ) {
        painterWorker = worker;
    }

    PainterWorker getPainterWorker() {
        return painterWorker;
    }

    void setReferencePageSize( Dimension referencePageSize ) {
        this.referencePageSize = referencePageSize;
    }

    Dimension getReferencePageSize() {
        return referencePageSize;
    }

    void setScaledPageSize( Dimension scaledPageSize ) {
        this.scaledPageSize = scaledPageSize;
    }

    Dimension getScaledPageSize() {
        return scaledPageSize;
    }

    void setPageCellSize( Dimension pageCellSize ) {

        this.pageCellSize = pageCellSize;
    }

    Dimension getPageCellSize() {
        return pageCellSize;
    }

    void setCurrentScrollTarget( ScrollTarget currentScrollTarget ) {
        this.currentScrollTarget = currentScrollTarget;
    }

    ScrollTarget getCurrentScrollTarget() {
        return currentScrollTarget;
    }

    ArrayList getPendingPages() {
        return pendingPages;
    }

    void setTimestamp( long timestamp ) {
        // Fired before the field changes, carrying the old and the new value.
        this.getView().firePropertyChange( "Timestamp", this.timestamp, timestamp );
        this.timestamp = timestamp;
    }

    long getTimestamp() {
        return timestamp;
    }

    /**
     * Shows the context menu with the refresh and export actions and, if text is selected,
     * the copy and clear selection entries.
     * @param e the mouse event
     */
    private void showContextMenu( MouseEvent e ) {
        // Refresh is always offered; export only when the render state allows it.
        JPopupMenu menu = new JPopupMenu();
        ActionPool actions = getView().getViewer().getActionPool();

        JMenuItem refreshEntry = new JMenuItem( Messages.getMsg( "actions.refresh" ) );
        refreshEntry.setAction( actions.getViewerAction( 16 ) );
        menu.add( refreshEntry );


        ReportInfo rd = renderState;
        if( rd != null && rd.isExportEnabled ) {
            JMenuItem exportEntry = new JMenuItem( Messages.getMsg( "actions.export" ) + "..." );
            exportEntry.setAction( actions.getViewerAction( 14 ) );
            menu.add( exportEntry );
        }


        // Copy and clear appear only with copying enabled and some selected text; selectedText is
        // computed here just for that test.
        if( copyEnabled && selectedText().length() > 0 ) {
            menu.add( new JSeparator() );

            //copy to clipboard menu entry
            JMenuItem entry = new JMenuItem( Messages.getMsg( "contextmenu.copy" ) );
            entry.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    copySelection();
                }
            } );

            // clear selection menu entry
            JMenuItem clearEntry = new JMenuItem( Messages.getMsg( "contextmenu.clear" ) );
            clearEntry.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    clearTextSelection();
                    repaint();
                }
            } );
            menu.add( entry );
            menu.add( clearEntry );
        }

        // Shown at the mouse position on the component that got the event.
        menu.show( e.getComponent(), e.getX(), e.getY() );
    }

    /**
     * Sets whether the mouse button is pressed. Outside of drag mode, scrolling by the scroll bar increments
     * is disabled meanwhile.
     * @param down the new state
     */
    void setMouseDown( boolean down ) {
        // In modes other than panning, a pressed button sets all increments to 0 so keys and
        // scroll bar clicks do not move the view during a selection.
        if( down && getMouseMode() != 1 ) {
            getVerticalScrollBar().setUnitIncrement( 0 );
            getVerticalScrollBar().setBlockIncrement( 0 );
            getHorizontalScrollBar().setUnitIncrement( 0 );
            getHorizontalScrollBar().setBlockIncrement( 0 );
        }
        else {
            getVerticalScrollBar().setUnitIncrement( 11 );
            // Release restores unit increment 11 and a block of one viewport.
            getVerticalScrollBar().setBlockIncrement( viewport.getHeight() );
            getHorizontalScrollBar().setUnitIncrement( 11 );
            getHorizontalScrollBar().setBlockIncrement( viewport.getWidth() );
            // The wheel is turned back on unless Ctrl still holds it off.
            if( !wheelScrollDisabled ) {
                setWheelScrollingEnabled( true );
            }
        }
        // The flag is stored before the cursor is chosen, since currentCursor reads it.
        mouseDown = down;
        setCursor( currentCursor() );

    }

    boolean isMouseDown() {
        return mouseDown;
    }

    /**
     * Checks the scrollbar state and marks whether the view is at the end of the report.
     * Fires a change event when the state changes.
     */
    boolean updateAtEnd() {
        boolean saved = viewAtEnd;

        // Continuous modes are at the end when the vertical bar is hidden or at its maximum.
        if( isContinuous() ) {
            viewAtEnd = !getVerticalScrollBar().isVisible()
                    || getVerticalScrollBar().getValue() >= ( getVerticalScrollBar().getMaximum() -
                    getVerticalScrollBar().getVisibleAmount() );
        }
        else {
            int tp = getPageCount();
            // In page modes an odd count is rounded up for spreads: 7 pages with two per view
            // counts as 8, so the end is reached once the current page exceeds 6.
            if( ( tp % 2 ) != 0 && getPagesPerView() > 1 ) {
                tp++;
            }
            viewAtEnd = ( tp - getPagesPerView() ) < currentPage;
        }

        // The horizontal position must also be at its end, unless that bar is hidden or the last
        // page is current.
        viewAtEnd = viewAtEnd && ( ( !getHorizontalScrollBar().isVisible() ) ||
                ( currentPage == getPageCount() ) || ( getHorizontalScrollBar().getValue() >= ( getHorizontalScrollBar().getMaximum() - getHorizontalScrollBar().getVisibleAmount() ) ) );

        // Listeners hear of the change here; endOfReportUpdater may fire again after calling this.
        if( saved != viewAtEnd ) {
            getView().firePropertyChange( "ViewIsAtEndOfReport", saved, viewAtEnd );
        }
        return viewAtEnd;
    }

    /**
     * Gets the current loading status of this viewer
     * @return -1 if stopped or cancelled, 0 if not started, 1 if in progress, 2 if finished
     */
    int getLoadingStatus() {
        if( isStopped() || isRenderCancelled() ) {
            return -1;
        }
        // Finished (2) needs page 1 ready, the count loaded and no first page task queued or
        // running.
        if( firstPageReady ) {
            if( pageCountLoaded ) {
                if( !isRenderingFirstPage() ) {
                    return 2;
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * Returns whether prompts are currently showing
     */
    boolean isPromptsShowing() {
        return showingPrompts;
    }

    void setFontScaling( boolean fontScaling ) {
        this.fontScaling = fontScaling;
    }

    boolean isFontScaling() {
        return fontScaling;
    }

    MouseMotionAdapter getDragListener() {
        return dragListener;
    }

    MouseListener getMouseListener() {
        return mouseListener;
    }

    public void setZooming( boolean zooming ) {
        this.zooming = zooming;
    }

    public boolean isZooming() {
        return zooming;
    }

    public void setSuppressLayout( boolean suppressLayout ) {
        this.suppressLayout = suppressLayout;
    }

    public boolean isSuppressLayout() {
        return suppressLayout;
    }

    /**
     * Sets the rectangle that is scrolled to after the next layout
     * @param pendingScrollRect the rectangle
     */
    public void setPendingScrollRect( Rectangle pendingScrollRect ) {
        this.pendingScrollRect = pendingScrollRect;
    }

    public Rectangle getPendingScrollRect() {
        return pendingScrollRect;
    }

    public void setPageLimitReached( boolean pageLimitReached ) {
        this.pageLimitReached = pageLimitReached;
    }

    public boolean isPageLimitReached() {
        return pageLimitReached;
    }

    protected boolean isPageCountLoaded() {
        return pageCountLoaded;
    }

    /**
     * Reloads the report without showing the prompts, for that purpose the prompt on refresh
     * property is temporarily set to false.
     */
    public void reloadWithoutPrompts() {
        // Runs only with no prompt dialog open, no first page load pending, and loading neither
        // stopped nor cancelled.
        if( !isPromptsShowing() && !isRenderingFirstPage() && !isStopped() && !isRenderCancelled() ) {
            final RenderData data = getRenderData();
            boolean promptRefresh = data.isPromptOnRefresh();
            // The prompt-on-refresh flag and the raw property are saved and cleared for the
            // reload.
            final String saved = data.getReportProperty( "promptonrefresh" );
            data.setPromptOnRefresh( false );
            data.getProperties().remove( "promptonrefresh" );
            refresh();
            // Queued behind refresh's first page task, this restores both values once that task
            // has run.
            renderWorker.addTask( new Runnable() {
                @Override
                public void run() {
                    data.setPromptOnRefresh( promptRefresh );
                    data.setReportProperty( "promptonrefresh", saved );
                }
            } );
        }
    }

    /**
     * Clears all highlight areas for the given page
     * @param pageIndex the index of the page
     */
    void clearHighlightArea( int pageIndex ) {
        // Stores an empty area rather than removing the entry, so later adds go into it.
        highlightAreas.put( pageIndex, new Area() );
    }

    /**
     * Adds the given Area to the area of the given page
     * @param area the area to add
     * @param pageIndex the index of the page
     */
    void addHighlightArea( Area area, int pageIndex ) {
        // The first area of a page is stored as given, and later adds change that same object.
        Area current = highlightAreas.get( pageIndex );
        if(current != null) {
            current.add( area );
        }
        else {
            // The passed area itself becomes the page's area.
            highlightAreas.put( pageIndex, area );
        }
    }

    /**
     * Applies the transform on the area of the given page
     * @param at the transform
     * @param pageIndex the index of the page
     */
    void transformHighlightArea( AffineTransform at, int pageIndex ) {
        Area current = highlightAreas.get( pageIndex );
        // Pages without an area are ignored.
        if(current != null) {
            current.transform( at );
        }
    }

    /**
     * Returns the area of the highlighted text on the given page
     * @param pageIndex the index of the page
     * @return the area of the highlighted text on the given page
     */
    public Area getHighlightArea( int pageIndex ) {
        // Returns the stored area itself, so callers see later changes.
        Area a = highlightAreas.get( pageIndex );
        if(a!=null) {
            return a;
        }
        else {
            // A page without an area gets a new empty one that is not stored.
            return new Area();
        }

    }
}
