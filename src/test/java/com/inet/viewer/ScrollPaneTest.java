package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.inet.viewer.stub.ReportServerStub;

/**
 * The scroll pane of a report of the stand-in server: paging, zoom, continuous mode, text selection
 * and snapshot, used through the report view as the toolbar, the keys and the mouse use it.
 */
public class ScrollPaneTest {

    private static ReportServerStub server;

    private static JFrame frame;

    private static SwingReportView view;

    private static ReportScrollPane pane;

    /**
     * Vector, as the listener adds events on the event dispatch thread while the tests read and
     * clear the list from their own thread.
     */
    private static final List<PropertyChangeEvent> events = new Vector<>();

    @BeforeAll
    public static void openReport() throws Exception {
        Path report = Files.createTempDirectory( "scroll" ).resolve( "pages.txt" );
        Files.writeString( report, "title: Pages\nformats: csv\npage\nFirst page text\npage\nSecond page text\npage\n"
            + "Third page text\npage\nFourth page text\n" );
        server = ReportServerStub.start( 0, report );
        SwingReportViewer viewer = new SwingReportViewer();
        SwingUtilities.invokeAndWait( () -> {
            frame = new JFrame();
            frame.setContentPane( viewer );
            frame.setSize( 1000, 800 );
            frame.setVisible( true );
        } );
        view = (SwingReportView)viewer.addNewReportView( new URLRenderData( server.getUrl() ) );
        pane = view.getReportPane();
        // The listener is added after loading, so the events of the start are not recorded.
        waitFor( () -> pane.getLoadingStatus() == 2 );
        view.addPropertyChangeListener( e -> events.add( e ) );
    }

    @AfterAll
    public static void close() throws Exception {
        SwingUtilities.invokeAndWait( () -> frame.dispose() );
        server.stop();
    }

    /**
     * Single page mode, 100 %, first page, pan mode.
     */
    @BeforeEach
    public void reset() throws Exception {
        // The view mode is set and settled first, so zoom and page are set on the single page
        // layout.
        SwingUtilities.invokeAndWait( () -> view.setViewMode( 1 ) );
        settle();
        SwingUtilities.invokeAndWait( () -> {
            view.setMouseMode( 1 );
            pane.setZoomFactor( 1f );
            view.goToPage( 1 );
        } );
        settle();
        // Cleared last, so the events of this setup don't count in the tests.
        events.clear();
    }

    private static void waitFor( BooleanSupplier condition ) throws InterruptedException {
        // Polls every 50 ms, at most 200 times or about 10 seconds, then fails if the condition
        // still doesn't hold.
        for( int i = 0; i < 200 && !condition.getAsBoolean(); i++ ) {
            Thread.sleep( 50 );
        }
        assertTrue( condition.getAsBoolean() );
    }

    /**
     * Lets the layout and the painting that the last action queued run.
     */
    private static void settle() throws Exception {
        // The sleep lets timers and loading post their work. The empty call then waits until the
        // event queue has run all that was posted before it.
        Thread.sleep( 500 );
        SwingUtilities.invokeAndWait( () -> { } );
    }

    /**
     * @return the page view of a page, after it was painted
     */
    private static PageView pageView( int page ) throws Exception {
        waitFor( () -> pane.findPageView( page, pane.allPageViews() ) != null );
        PageView pv = pane.findPageView( page, pane.allPageViews() );
        // Being found is not enough; the page must be loaded before its text or size is used.
        pv.waitForPage();
        return pv;
    }

    /**
     * Drags the mouse over the pane from a to b, both relative to the page view, as the left button
     * does.
     */
    private static void drag( PageView pv, Point a, Point b ) throws Exception {
        SwingUtilities.invokeAndWait( () -> {
            JPanel panel = pane.getViewportPanel();
            Point from = SwingUtilities.convertPoint( pv, a, panel );
            Point to = SwingUtilities.convertPoint( pv, b, panel );
            long t = System.currentTimeMillis();
            int down = InputEvent.BUTTON1_DOWN_MASK;
            panel.dispatchEvent( new MouseEvent( panel, MouseEvent.MOUSE_PRESSED, t, down, from.x, from.y, 1, false, MouseEvent.BUTTON1 ) );
            // One drag event halfway and one at the end, all at the same time. The release carries
            // no button mask, as the button is up by then.
            panel.dispatchEvent( new MouseEvent( panel, MouseEvent.MOUSE_DRAGGED, t, down, ( from.x + to.x ) / 2, ( from.y + to.y ) / 2, 1, false, 0 ) );
            panel.dispatchEvent( new MouseEvent( panel, MouseEvent.MOUSE_DRAGGED, t, down, to.x, to.y, 1, false, 0 ) );
            panel.dispatchEvent( new MouseEvent( panel, MouseEvent.MOUSE_RELEASED, t, 0, to.x, to.y, 1, false, MouseEvent.BUTTON1 ) );
        } );
    }

    /**
     * Next, previous, last and a page number, as the toolbar and the page box do; each change is
     * told with the old and the new page, and paging loads no page twice nor the report again.
     */
    @Test
    public void pagingThroughTheReport() throws Exception {
        SwingUtilities.invokeAndWait( () -> view.nextPage() );
        SwingUtilities.invokeAndWait( () -> view.nextPage() );
        assertEquals( 3, view.getCurrentPage() );
        SwingUtilities.invokeAndWait( () -> view.prevPage() );
        assertEquals( 2, view.getCurrentPage() );
        SwingUtilities.invokeAndWait( () -> view.goToLastPage() );
        assertEquals( 4, view.getCurrentPage() );
        settle();
        SwingUtilities.invokeAndWait( () -> view.goToPage( 1 ) );
        settle();
        assertEquals( 1, view.getCurrentPage() );
        assertTrue( pane.getTimestamp() > 0 );

        int page = 1;
        for( PropertyChangeEvent e : events ) {
            // A loading status event here would mean paging loaded the report again.
            assertFalse( "LoadingStatus".equals( e.getPropertyName() ), "the report was loaded again" );
            // Each real page change must start where the one before ended: 1, 2, 3, 2, 4 and back
            // to 1. Events whose old and new page are equal are skipped.
            if( "CurrentPage".equals( e.getPropertyName() ) && !e.getOldValue().equals( e.getNewValue() ) ) {
                assertEquals( page, e.getOldValue() );
                page = (Integer)e.getNewValue();
            }
        }
        assertEquals( 1, page );
    }

    /**
     * Zoom in one step from 100 % and page width, as the zoom button and the zoom box do.
     */
    @Test
    public void zoomInAndPageWidth() throws Exception {
        SwingUtilities.invokeAndWait( () -> pane.stepZoom( true ) );
        assertEquals( 1.5f, view.getZoomFactor() );
        settle();
        SwingUtilities.invokeAndWait( () -> view.setAutomaticZoomType( 1 ) );
        settle();
        int cell = pane.getPageCellSize().width;
        int visible = pane.getViewport().getWidth();
        // Page width fills the viewport within 30 pixels: with a viewport 980 wide, the cell is
        // 951 to 980.
        assertTrue( cell <= visible && cell > visible - 30, cell + " / " + visible );
    }

    /**
     * In continuous mode the following pages are laid out below the current one and a page
     * number scrolls there; the current page follows the view when a zoom out shows all pages.
     */
    @Test
    public void continuousModeScrollsToThePage() throws Exception {
        SwingUtilities.invokeAndWait( () -> view.setViewMode( 4 ) );
        settle();
        SwingUtilities.invokeAndWait( () -> view.goToPage( 3 ) );
        settle();
        assertTrue( pane.getVerticalScrollBar().getValue() > 0 );
        assertTrue( pane.findPageView( 3, pane.allPageViews() ).isShowing() );
        SwingUtilities.invokeAndWait( () -> view.setZoomFactor( 0.1f ) );
        settle();
        // At zoom 0.1 all pages show from the top, so the current page goes back to 1, and the
        // last event must tell so.
        assertEquals( 1, view.getCurrentPage() );
        PropertyChangeEvent last = null;
        for( PropertyChangeEvent e : events ) {
            if( "CurrentPage".equals( e.getPropertyName() ) ) {
                last = e;
            }
        }
        assertEquals( 1, last.getNewValue() );
    }

    /**
     * Text selected with the mouse in text mode is copied to the clipboard; its highlight grows
     * with the zoom.
     */
    @Test
    public void selectedTextIsCopied() throws Exception {
        SwingUtilities.invokeAndWait( () -> {
            view.goToPage( 3 );
            view.setMouseMode( 2 );
        } );
        settle();
        PageView pv = pageView( 3 );
        MyTextLayout line = (MyTextLayout)pv.getLoader().storedText.get( 0 );
        int x = line.x / 15, y = line.y / 15;
        // The drag runs across the first stored line of the third page, so the copied text must be
        // that line.
        drag( pv, new Point( x - 2, y - 8 ), new Point( x + 200, y - 4 ) );
        SwingUtilities.invokeAndWait( () -> pane.copySelection() );
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        assertEquals( "Third page text", clipboard.getData( DataFlavor.stringFlavor ) );

        Rectangle before = pane.getHighlightArea( 3 ).getBounds();
        SwingUtilities.invokeAndWait( () -> pane.stepZoom( true ) );
        Rectangle after = pane.getHighlightArea( 3 ).getBounds();
        // The highlight follows the zoom. One step from 100 % to 150 % makes it 1.5 times as wide,
        // within 2 pixels.
        assertEquals( before.width * 1.5, after.width, 2 );
    }

    /**
     * A rectangle drawn in snapshot mode puts its picture on the clipboard.
     */
    @Test
    public void snapshotGoesToTheClipboard() throws Exception {
        SwingUtilities.invokeAndWait( () -> view.setMouseMode( 3 ) );
        // Replaces an image left on the clipboard, so the wait below passes only on the picture of
        // this drag.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents( new StringSelection( "" ), null );
        PageView pv = pageView( 1 );
        drag( pv, new Point( 50, 50 ), new Point( 250, 150 ) );
        waitFor( () -> Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable( DataFlavor.imageFlavor ) );
        Image image = (Image)Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.imageFlavor );
        // The 200 by 100 drag from (50, 50) to (250, 150) must yield a picture of 198 by 98
        // pixels.
        assertEquals( 198, image.getWidth( null ) );
        assertEquals( 98, image.getHeight( null ) );
    }
}
