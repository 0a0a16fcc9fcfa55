/*
 * Tests that drive SwingReportViewer against a report server started by ReportServerStub, which
 * serves a text file each test writes into its temporary folder. Each test calls start before open
 * or perform: start writes the file, starts the server and shows an empty viewer in a frame, and
 * open adds a report view and blocks until its loading status is 2. The helpers waitFor and onEdt
 * poll Swing state on the event thread, and findAll and showingWindow locate components and
 * dialogs. After every test, close disposes all windows, stops the server and resets the default
 * cookie handler and the log stream, so nothing carries over into the next test.
 */
package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.viewer.client.InetCookieHandler;
import com.inet.viewer.stub.ReportServerStub;
import com.inet.viewer.widgets.DropDownButton;
import com.inet.viewer.widgets.MemoryBar;
import com.inet.viewer.widgets.PageInputBox;

/**
 * The viewer shell on reports of the stand-in server: the applet and its parameters, paging with
 * the tool bar actions, tabs, refresh, the info, error and help actions, the progress panel and
 * cookies.
 */
public class ViewerShellTest {

    /**
     * JUnit gives each test a fresh folder, so report.txt is new for every test, and rewriting it
     * changes what the server returns on the next load.
     */
    @TempDir
    Path dir;

    /**
     * Stays null in tests that never call start, and is set back to null by the test that stops it
     * early, so close stops each server only once.
     */
    private ReportServerStub server;

    private JFrame frame;

    private SwingReportViewer viewer;

    @AfterEach
    public void close() throws Exception {
        // Disposes every window, including the frame and any error or info dialog an action
        // opened, so showingWindow in a later test can't find a window left over from this one.
        SwingUtilities.invokeAndWait( () -> {
            for( Window w : Window.getWindows() ) {
                w.dispose();
            }
        } );
        // Null when the test needed no server, or when the test already stopped it.
        if( server != null ) {
            server.stop();
        }
        // Keeps a cookie handler installed during a test from reaching the requests of later
        // tests.
        CookieHandler.setDefault( null );
        // The applet test turns logging off, which leaves logStream null, so the stream is put
        // back here.
        ViewerUtils.logStream = System.out;
    }

    /**
     * Starts the stand-in on a report with the lines as pages and shows an empty viewer.
     */
    private void start( String report ) throws Exception {
        // The file name is fixed, so a test can rewrite the same path later to change the report
        // on the server.
        Path file = dir.resolve( "report.txt" );
        Files.writeString( file, report );
        // The tests never use a fixed port; getUrl gives the address that each render data is
        // built from.
        server = ReportServerStub.start( 0, file );
        // The frame and the viewer are built on the event thread; the viewer field can be read
        // once invokeAndWait returns.
        SwingUtilities.invokeAndWait( () -> {
            viewer = new SwingReportViewer();
            frame = new JFrame();
            frame.setContentPane( viewer );
            frame.setSize( 1000, 700 );
            frame.setVisible( true );
        } );
    }

    private SwingReportView open() throws Exception {
        // Each call adds another view for the same URL, so three calls give three tabs.
        SwingReportView view = (SwingReportView)viewer.addNewReportView( new URLRenderData( server.getUrl() ) );
        // Waits up to 200 polls of 50 ms, about 10 s, for loading status 2 before the assertion in
        // waitFor fails the test.
        waitFor( () -> view.getLoadingStatus() == 2 );
        return view;
    }

    private static void waitFor( BooleanSupplier condition ) throws Exception {
        // The condition reads Swing state, so each check runs on the event thread; the loop stops
        // as soon as it holds, and the final check fails the test after about 10 s.
        for( int i = 0; i < 200 && !onEdt( condition ); i++ ) {
            Thread.sleep( 50 );
        }
        assertTrue( onEdt( condition ) );
    }

    private static boolean onEdt( BooleanSupplier condition ) throws Exception {
        // A one-element array, because the lambda can't assign a local variable of the calling
        // method.
        boolean[] result = new boolean[1];
        SwingUtilities.invokeAndWait( () -> result[0] = condition.getAsBoolean() );
        return result[0];
    }

    private void perform( int actionId ) throws Exception {
        // Runs the action with a null event, so the viewer actions used here have to accept a null
        // event.
        SwingUtilities.invokeAndWait( () -> viewer.getActionPool().getViewerAction( actionId ).actionPerformed( null ) );
    }

    private boolean enabled( int actionId ) {
        // Called from the test thread and also inside waitFor conditions, where it runs on the
        // event thread.
        return viewer.getActionPool().getViewerAction( actionId ).isEnabled();
    }

    /**
     * @return the components of the type below the container
     */
    private static <T extends Component> List<T> findAll( Container container, Class<T> type ) {
        // Depth first: a match is added before its own children, and the container itself is never
        // included; if nothing matches, the list is empty and the callers' get(0) throws.
        List<T> found = new ArrayList<>();
        for( Component c : container.getComponents() ) {
            if( type.isInstance( c ) ) {
                found.add( type.cast( c ) );
            }
            if( c instanceof Container ) {
                found.addAll( findAll( (Container)c, type ) );
            }
        }
        return found;
    }

    private static <T extends Window> T showingWindow( Class<T> type ) {
        // Returns the first showing window of the type in the order Window.getWindows gives, or
        // null; disposed windows don't count because they aren't showing.
        for( Window w : Window.getWindows() ) {
            if( type.isInstance( w ) && w.isShowing() ) {
                return type.cast( w );
            }
        }
        return null;
    }

    @Test
    public void appletParametersConfigureTheViewer() throws Exception {
        // Two pages, each opened by a page line; the cookie line and the Cookie parameter below
        // carry the same value, so the report loads.
        start( "title: Params\ncookie: session=abc\npage\n# North\none\npage\n# South\ntwo\n" );
        Map<String, String> params = new HashMap<>();
        params.put( "ReportName", server.getUrl() );
        // Each of these switches is set to false; the assertions below check the tool bar, status
        // bar, button groups, actions, group tree and logging that follow from them.
        for( String name : new String[] { "HasToolBar", "HasStatusBar", "HasRefreshButton", "HasPrintButton", "HasTextSearchControls",
                        "HasZoomControl", "HasExportButton", "HasGroupTree", "HasLoggingEnabled" } ) {
            params.put( name, "false" );
        }
        params.put( "PromptOnRefresh", "1" );
        params.put( "DefaultZoom", "50" );
        params.put( "Cookie", "session=abc" );
        params.put( "AutoRefresh", "1" );
        // A holder, so the applet built inside the lambda can be used after invokeAndWait.
        ViewerApplet[] applet = new ViewerApplet[1];
        SwingUtilities.invokeAndWait( () -> {
            try {
                // Any failure is rethrown inside the Runnable, so invokeAndWait reports it to the
                // test as an InvocationTargetException.
                applet[0] = new ViewerApplet();
            } catch( Exception e ) {
                throw new IllegalStateException( e );
            }
            // The stub has to be set before init, since init reads its parameters through
            // getParameter.
            applet[0].setStub( new ParamStub( params ) );
            frame.setContentPane( applet[0] );
            frame.validate();
        } );
        applet[0].init();
        // The applet builds its own viewer, which is found among its components rather than
        // through the viewer field.
        SwingReportViewer srv = findAll( applet[0], SwingReportViewer.class ).get( 0 );
        SwingReportView view = (SwingReportView)srv.getCurrentReportView();
        // DefaultZoom 50 must appear as a zoom factor of 0.5 once loading is done.
        waitFor( () -> view.getLoadingStatus() == 2 && view.getZoomFactor() == 0.5f );

        assertFalse( srv.getToolBar().isVisible() );
        assertFalse( view.getStatusBar().isVisible() );
        for( int index : new int[] { 3, 5, 6, 7, 8 } ) {
            assertFalse( srv.getToolBar().isButtonsVisible( index ), "group " + index );
        }
        assertTrue( srv.getToolBar().isButtonsVisible( 0 ) );
        for( int id : new int[] { 7, 8, 13, 14, 15, 16 } ) {
            assertFalse( srv.getActionPool().getViewerAction( id ).isEnabled(), "action " + id );
        }
        // Unlike the disabled actions above, action 5 stays enabled.
        assertTrue( srv.getActionPool().getViewerAction( 5 ).isEnabled() );
        assertFalse( view.isGroupTreeVisible() );
        assertTrue( view.getReportData().isPromptOnRefresh() );
        assertNull( ViewerUtils.logStream );
        assertEquals( 2, view.getTotalPages() );
        // the report gets a page; the automatic refresh shows it
        Files.writeString( dir.resolve( "report.txt" ), "title: Params\ncookie: session=abc\npage\none\npage\ntwo\npage\nthree\n" );
        // The third page appears only through a reload the viewer starts by itself after
        // AutoRefresh is set, within the roughly 10 s waitFor allows.
        waitFor( () -> view.getTotalPages() == 3 );
        SwingUtilities.invokeAndWait( () -> applet[0].destroy() );
        // After destroy the view reports status -1, the same value the tab test sees for a closed
        // view.
        assertEquals( -1, view.getLoadingStatus() );
    }

    @Test
    public void navigationActionsPageThroughTheReport() throws Exception {
        start( "title: Pages\npage\none\npage\ntwo\npage\nthree\n" );
        SwingReportView view = open();
        // The first page input box of the tool bar; its component 1 shows the total, its component
        // 0 the current page.
        PageInputBox pageBox = findAll( viewer.getToolBar(), PageInputBox.class ).get( 0 );
        JTextField total = (JTextField)pageBox.getComponent( 1 );
        waitFor( () -> "/ 3".equals( total.getText() ) );
        // On page 1 of 3, actions 3 and 4 are off and 5 and 6 are on.
        assertFalse( enabled( 3 ) || enabled( 4 ) );
        assertTrue( enabled( 5 ) && enabled( 6 ) );

        // Action 5 moves one page forward, from 1 to 2, and the status bar text follows; on the
        // middle page actions 3, 4 and 5 are all on.
        perform( 5 );
        waitFor( () -> view.getCurrentPage() == 2 && "Page 2 of 3".equals( view.getStatusBar().getPageText() ) );
        assertTrue( enabled( 3 ) && enabled( 4 ) && enabled( 5 ) );

        // Action 6 jumps from 2 to 3, the last page, where 5 and 6 turn off; action 3 then jumps
        // back to page 1, where 4 turns off again.
        perform( 6 );
        waitFor( () -> view.getCurrentPage() == 3 && !enabled( 5 ) && !enabled( 6 ) );
        assertEquals( "3", ( (JTextField)pageBox.getComponent( 0 ) ).getText() );

        perform( 3 );
        waitFor( () -> view.getCurrentPage() == 1 && !enabled( 4 ) );
    }

    /**
     * Page Down right after a report opens goes to the page area, which pages, and not to the
     * zoom box of the tool bar.
     */
    @Test
    public void pageDownAtTheStartPagesTheReport() throws Exception {
        start( "title: Keys\npage\none\npage\ntwo\n" );
        SwingReportView view = open();
        float zoom = view.getZoomFactor();
        // The key event is sent to whatever component owns the focus, so the test waits until some
        // component has it.
        waitFor( () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null );
        // at the bottom of a page the next press turns it
        for( int i = 0; i < 3 && view.getCurrentPage() == 1; i++ ) {
            // A press may only scroll within a tall page, so up to three presses are sent,
            // stopping as soon as the page changes.
            SwingUtilities.invokeAndWait( () -> {
                Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                owner.dispatchEvent( new KeyEvent( owner, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED ) );
            } );
        }
        assertEquals( 2, view.getCurrentPage() );
        // An unchanged zoom shows that the key did not reach the zoom box.
        assertEquals( zoom, view.getZoomFactor() );
    }

    @Test
    public void pageBoxShowsUnknownTotalWithoutNumber() throws Exception {
        PageInputBox[] box = new PageInputBox[1];
        SwingUtilities.invokeAndWait( () -> {
            box[0] = new PageInputBox( null );
            // Integer.MAX_VALUE as the total makes the box show "/ " with no number.
            box[0].setTotalPageCount( Integer.MAX_VALUE );
            box[0].setEnabled( true );
        } );
        assertEquals( "/ ", ( (JTextField)box[0].getComponent( 1 ) ).getText() );
    }

    /**
     * The drop-down button of the view modes keeps its size when its actions are set again, shows
     * the text again when icon-only mode is switched off, and takes an empty list of actions.
     */
    @Test
    public void dropDownButtonFollowsItsActions() throws Exception {
        // All widget calls and checks run on the event thread.
        SwingUtilities.invokeAndWait( () -> {
            Action single = new AbstractAction( "Single page" ) {
                @Override
                public void actionPerformed( ActionEvent e ) {
                }
            };
            DropDownButton button = new DropDownButton( List.of( single ), null );
            // Component 0 is the button that carries the current action.
            AbstractButton invocation = (AbstractButton)button.getComponent( 0 );
            Dimension size = invocation.getPreferredSize();
            // Setting the same action again must leave the preferred size as it was.
            button.setActions( new Action[] { single }, null );
            assertEquals( size, invocation.getPreferredSize() );
            button.setOnlyIcons( true );
            assertNull( invocation.getText() );
            button.setOnlyIcons( false );
            assertEquals( "Single page", invocation.getText() );
            assertEquals( size, invocation.getPreferredSize() );
            // An empty array leaves the button with no action rather than failing.
            button.setActions( new Action[0], null );
            assertNull( invocation.getAction() );
        } );
    }

    @Test
    public void tabsOpenAndCloseReports() throws Exception {
        start( "title: Tabs\npage\none\n" );
        SwingReportView first = open();
        SwingReportView second = open();
        SwingReportView third = open();
        JTabbedPaneWithCloseIcons tabs = findAll( viewer, JTabbedPaneWithCloseIcons.class ).get( 0 );
        assertEquals( 3, tabs.getTabCount() );
        assertEquals( third, viewer.getCurrentReportView() );
        // The pooled actions point at the view of the selected tab, here the one opened last.
        assertEquals( third, viewer.getActionPool().getViewerAction( 16 ).currentReportView );

        // a middle click on the close icon of a tab closes that tab only
        waitFor( () -> ( (CloseTabIcon)tabs.getIconAt( 1 ) ).getBounds().width > 0 );
        // The icon bounds are known only after the tabs are painted, which is why the line before
        // waits for a non-zero width; index 1 is the second tab.
        Rectangle x = ( (CloseTabIcon)tabs.getIconAt( 1 ) ).getBounds();
        SwingUtilities.invokeAndWait( () -> {
            for( int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED } ) {
                // A press and a release with the middle button, 2 pixels inside the icon.
                tabs.dispatchEvent( new MouseEvent( tabs, id, 0, MouseEvent.BUTTON2_DOWN_MASK, x.x + 2, x.y + 2, 1, false, MouseEvent.BUTTON2 ) );
            }
        } );
        assertEquals( 2, tabs.getTabCount() );
        // Only the second view is closed, with status -1; the third is still loaded with status 2.
        assertEquals( -1, second.getLoadingStatus() );
        assertEquals( 2, third.getLoadingStatus() );

        // After the second tab is gone, index 1 holds the third view; closing it leaves the first
        // view current, and the actions follow it.
        SwingUtilities.invokeAndWait( () -> viewer.closeReportView( 1 ) );
        assertEquals( first, viewer.getCurrentReportView() );
        assertEquals( first, viewer.getActionPool().getViewerAction( 5 ).currentReportView );
        assertEquals( -1, third.getLoadingStatus() );
    }

    @Test
    public void refreshLoadsTheReportAgain() throws Exception {
        start( "title: Refresh\npage\none\n" );
        SwingReportView view = open();
        assertEquals( 1, view.getTotalPages() );
        // The file on the server now has two pages, and action 16 has to fetch them again.
        Files.writeString( dir.resolve( "report.txt" ), "title: Refresh\npage\none\npage\ntwo\n" );
        perform( 16 );
        waitFor( () -> view.getTotalPages() == 2 && view.getLoadingStatus() == 2 );
    }

    @Test
    public void infoActionShowsTheServerVersion() throws Exception {
        start( "title: Info\npage\none\n" );
        open();
        perform( 17 );
        // The dialog is looked up after it shows; its labels must hold both the server version and
        // the viewer version.
        waitFor( () -> showingWindow( InfoDialog.class ) != null );
        List<String> texts = new ArrayList<>();
        for( JLabel label : findAll( showingWindow( InfoDialog.class ), JLabel.class ) ) {
            texts.add( label.getText() );
        }
        // Without this check, a null version could be matched by a label whose text is null.
        assertNotNull( ViewerUtils.getCCVersion() );
        assertTrue( texts.contains( ViewerUtils.getCCVersion() ), texts.toString() );
        assertTrue( texts.contains( SwingReportViewer.getVersion() ), texts.toString() );
    }

    @Test
    public void stoppedServerShowsErrorDialogAndStatus() throws Exception {
        start( "title: Error\npage\none\n" );
        SwingReportView view = open();
        // The server is stopped while the view is still open, so the next load fails; the field is
        // cleared so close doesn't stop it a second time.
        server.stop();
        server = null;
        perform( 16 );
        // Both the dialog and a status bar message must appear before the error and the status are
        // checked.
        waitFor( () -> showingWindow( JErrorDialog.class ) != null && view.getStatusBar().getMessage() != null );
        assertNotNull( viewer.getLastError() );
        assertEquals( -1, view.getLoadingStatus() );
        // refresh stays possible to try again
        assertTrue( enabled( 16 ) );
    }

    @Test
    public void firstPageWithoutDataShowsErrorDialog() throws Exception {
        start( "title: Empty\npage\none\n" );
        // The first page comes back as null data, which must end in an error dialog and status -1.
        SwingReportView view = (SwingReportView)viewer.addNewReportView( new URLRenderData( server.getUrl() ) {
            @Override
            public byte[] getPageData( int page ) {
                return null;
            }
        } );
        waitFor( () -> showingWindow( JErrorDialog.class ) != null );
        assertEquals( -1, view.getLoadingStatus() );
    }

    @Test
    public void unknownPageCountAfterThePrompts() throws Exception {
        start( "title: Count\nparameter: Region | string | Region | 'North'\npage\n{Region}\n" );
        URLRenderData data = new URLRenderData( server.getUrl() ) {
            // The first call makes one real count request, so the server asks for the prompts;
            // every later call returns 0.
            boolean asked;

            @Override
            public int getPageCount() {
                if( !asked ) {
                    asked = true;
                    new URLRenderData( server.getUrl() ).getPageCount(); // the count asks for the prompts
                }
                return 0; // and then the server doesn't know it yet
            }
        };
        // The prompt value is set in the properties under promptRegion, beside the context below
        // that answers the prompt dialog with OK.
        data.getProperties().put( "promptRegion", "'North'" );
        viewer.setViewerContext( new SwingViewerContext( viewer ) {
            @Override
            public boolean showPrompts( PromptData[] prompts, RenderData renderData ) {
                return true; // OK in the prompt dialog
            }
        } );
        SwingReportView view = (SwingReportView)viewer.addNewReportView( data );
        waitFor( () -> view.getLoadingStatus() == 2 );
        // A count of 0 after the prompts leaves the total as Integer.MAX_VALUE, the same value the
        // page box shows as "/ ".
        assertEquals( Integer.MAX_VALUE, view.getTotalPages() );
    }

    @Test
    public void errorDetailsShowTheServerInformation() {
        ViewerException ve = new ViewerException( 42, "Report not found", "pdf", "Server 9", "Java 17", "Linux", 0, "at server.Render(…)" );
        // The details must list the error code and the server, Java and system values passed to
        // the constructor, and end with the server stack text.
        String details = JErrorDialog.getDetails( ve );
        assertTrue( details.contains( "42" ) && details.contains( "Server 9" ) && details.contains( "Java 17" ) && details.contains( "Linux" ) );
        assertTrue( details.endsWith( "at server.Render(…)" ), details );
        // An exception of another type gets the local stack trace in its details, which names this
        // test class.
        assertTrue( JErrorDialog.getDetails( new IllegalStateException( "x" ) ).contains( "ViewerShellTest" ) );
    }

    @Test
    public void progressPanelShowsAndCancelsARunningProgress() throws Exception {
        start( "title: Progress\npage\none\n" );
        SwingReportView view = open();
        CountDownLatch canceled = new CountDownLatch( 1 );
        // run reports 4 of 10 and then blocks on the latch until cancel counts it down; after that
        // it sets status 3.
        Progress search = new Progress( view, 3 ) {
            @Override
            public void run() {
                setTotalProgress( 10 );
                setProgress( 4 );
                try {
                    canceled.await();
                } catch( InterruptedException e ) {
                    // ends
                }
                setStatus( 3 );
            }

            @Override
            public void cancel() {
                canceled.countDown();
            }

            @Override
            public String getName() {
                return "search";
            }
        };
        search.startProgress();
        JProgressPanel panel = null;
        // More than one progress panel may be in the status bar; the one that lists this progress
        // is kept.
        for( JProgressPanel p : findAll( view.getStatusBar(), JProgressPanel.class ) ) {
            if( p.progresses.contains( search ) ) {
                panel = p;
            }
        }
        assertNotNull( panel );
        JProgressPanel shown = panel;
        // Both the CANCEL action and the first button must be enabled before the click; the click
        // has to reach cancel, which releases run, which sets status 3, after which the panel
        // drops the progress.
        waitFor( () -> shown.CANCEL.isEnabled() && findAll( shown, javax.swing.JButton.class ).get( 0 ).isEnabled() );
        SwingUtilities.invokeAndWait( () -> findAll( shown, javax.swing.JButton.class ).get( 0 ).doClick() );
        waitFor( () -> search.getStatus() == 3 && shown.progresses.isEmpty() );

        MemoryBar memory = findAll( view.getStatusBar(), MemoryBar.class ).get( 0 );
        // The memory bar in the same status bar must report a non-zero total and value.
        waitFor( () -> memory.getTotal() > 0 && memory.getValue() > 0 );
    }

    @Test
    public void helpActionOpensTheHelpPage() throws Exception {
        start( "title: Help\npage\none\n" );
        List<String> urls = new ArrayList<>();
        // The context records the URL instead of opening it, so the test sees each showUrl call.
        viewer.setViewerContext( new SwingViewerContext( viewer ) {
            @Override
            public void showUrl( String url, Properties props ) {
                urls.add( url );
            }
        } );
        perform( 20 );
        // The action calls showUrl exactly once, with a URL ending in the help path.
        assertEquals( 1, urls.size() );
        assertTrue( urls.get( 0 ).endsWith( "/help/#/" ), urls.get( 0 ) );
    }

    /**
     * A page that can't be read, such as a missing help page, shows the HTML viewer's error page
     * and not an empty pane.
     */
    @Test
    public void htmlViewerShowsTheErrorPageOfAMissingPage() throws Exception {
        // The file is never written, so loading the URL fails.
        URL missing = dir.resolve( "help/index.html" ).toUri().toURL();
        HTMLViewer[] html = new HTMLViewer[1];
        SwingUtilities.invokeAndWait( () -> {
            html[0] = new HTMLViewer();
            html[0].showURL( missing );
        } );
        JEditorPane pane = findAll( html[0].getContentPane(), JEditorPane.class ).get( 0 );
        // Loading isn't finished when showURL returns, so the test polls until the text contains
        // ERROR.
        waitFor( () -> pane.getText().contains( "ERROR" ) );
    }

    /**
     * The HTML viewer's history goes forward in the order it went back, also when a page is in it
     * twice; a link into a frame changes the frame of the page now shown, not of the first one.
     */
    @Test
    public void htmlViewerHistoryAndFrameLinks() throws Exception {
        // Files.writeString returns the path it wrote, which is turned into a file URL.
        URL a = Files.writeString( dir.resolve( "a.html" ), "<html><body>A</body></html>" ).toUri().toURL();
        URL b = Files.writeString( dir.resolve( "b.html" ), "<html><body>B</body></html>" ).toUri().toURL();
        URL frames = Files.writeString( dir.resolve( "frames.html" ),
            "<html><frameset cols=\"100%\"><frame id=\"main\" name=\"main\" src=\"a.html\"></frameset></html>" ).toUri().toURL();
        HTMLViewer[] html = new HTMLViewer[1];
        SwingUtilities.invokeAndWait( () -> {
            html[0] = new HTMLViewer();
            // The history is a, b, a, b at positions 0 to 3; three back steps reach position 0 and
            // two next steps reach position 2, which is a, so the address field must read a.
            for( URL url : new URL[] { a, b, a, b } ) {
                html[0].showURL( url );
            }
            html[0].back();
            html[0].back();
            html[0].back();
            html[0].next();
            html[0].next();
        } );
        JTextField address = findAll( html[0].getContentPane(), JTextField.class ).get( 0 );
        assertEquals( a.toExternalForm(), address.getText() );

        // a new viewer, as the pages above may still be loading and the last one done is shown
        SwingUtilities.invokeAndWait( () -> ( html[0] = new HTMLViewer() ).showURL( frames ) );
        JEditorPane pane = findAll( html[0].getContentPane(), JEditorPane.class ).get( 0 );
        Element[] frame = new Element[1];
        // Polls until the frame element with id main is in the document; the assignment inside the
        // condition keeps it for the check below.
        waitFor( () -> ( frame[0] = ( (HTMLDocument)pane.getDocument() ).getElement( "main" ) ) != null );
        // A frame link targeting main with URL b has to change the SRC attribute of that element
        // in the page now shown.
        SwingUtilities.invokeAndWait( () -> pane.fireHyperlinkUpdate( new HTMLFrameHyperlinkEvent( pane,
            HyperlinkEvent.EventType.ACTIVATED, b, "main" ) ) );
        assertEquals( b.toString(), frame[0].getAttributes().getAttribute( HTML.Attribute.SRC ) );
    }

    /**
     * A URL whose only parameter is the stack trace gets it as its query; the URL below can't be
     * opened, so its error shows the URL built.
     */
    @Test
    public void showUrlWithOnlyTheStackTrace() throws Exception {
        Properties props = new Properties();
        props.setProperty( "stacktrace", "x" );
        // The relative path has no protocol, so building the URL throws, and the message shows the
        // URL with stacktrace as its only query parameter.
        Exception e = assertThrows( MalformedURLException.class,
            () -> new SwingViewerContext( (Component)null ).showUrl( "help/index page.html", props ) );
        assertTrue( e.getMessage().endsWith( "help/index page.html?stacktrace=x" ), e.getMessage() );
        // Set again before the second call, so both calls get the same properties whatever the
        // first call did with them.
        props.setProperty( "stacktrace", "x" );
        e = assertThrows( MalformedURLException.class,
            () -> new SwingBrowser().showUrl( "help/index.html", props ) );
        assertTrue( e.getMessage().endsWith( "help/index.html?stacktrace=x" ), e.getMessage() );
    }

    /**
     * The expiry date of a cookie the server sets is a date in GMT, also on a machine in another
     * time zone.
     */
    @Test
    public void cookieExpiryIsReadInGmt() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With the default zone at GMT+05:00, reading the expiry as local time would put it 5
        // hours earlier: now plus 2 h would become now minus 3 h, the cookie would count as
        // expired, and get would return no Cookie header.
        TimeZone.setDefault( TimeZone.getTimeZone( "GMT+05:00" ) );
        try {
            // Locale.US keeps the day and month names in English, as a cookie date is written.
            SimpleDateFormat gmt = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
            gmt.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
            String inTwoHours = gmt.format( new Date( System.currentTimeMillis() + 2 * 3600000L ) );
            URI uri = new URI( "http://127.0.0.1/report" );
            CookieHandler handler = InetCookieHandler.create( uri.toURL(), null );
            handler.put( uri, Map.of( "Set-Cookie", List.of( "session=abc; expires=" + inTwoHours ) ) );
            // The cookie must still be sent, as the one value of the Cookie header.
            assertEquals( List.of( "session=abc" ), handler.get( uri, Map.of() ).get( "Cookie" ) );
        } finally {
            TimeZone.setDefault( zone );
        }
    }

    @Test
    public void cookieParameterIsSentToTheServer() throws Exception {
        // The report's cookie line requires session=abc, so the view with no cookie fails with
        // status -1 and the one with it loads.
        start( "title: Cookie\ncookie: session=abc\npage\none\n" );
        URLRenderData without = new URLRenderData( server.getUrl() );
        without.setCookie( null );
        SwingReportView failed = (SwingReportView)viewer.addNewReportView( without );
        waitFor( () -> failed.getLoadingStatus() == -1 );
        // An error dialog the failed load may have opened is closed before the second view is
        // added.
        SwingUtilities.invokeAndWait( () -> {
            JErrorDialog dialog = showingWindow( JErrorDialog.class );
            if( dialog != null ) {
                dialog.dispose();
            }
        } );

        URLRenderData with = new URLRenderData( server.getUrl() );
        with.setCookie( "session=abc" );
        SwingReportView view = (SwingReportView)viewer.addNewReportView( with );
        waitFor( () -> view.getLoadingStatus() == 2 );
        assertEquals( 1, view.getTotalPages() );
    }

    /**
     * The applet's parameters as a host gives them.
     */
    private static class ParamStub implements AppletStub {

        /**
         * getParameter reads from this map; names that are not in it give null.
         */
        private final Map<String, String> params;

        ParamStub( Map<String, String> params ) {
            this.params = params;
        }

        @Override
        public boolean isActive() {
            // Always reports the applet as active.
            return true;
        }

        @Override
        public URL getDocumentBase() {
            // No document or code base is given; the test passes the report URL as the ReportName
            // parameter instead.
            return null;
        }

        @Override
        public URL getCodeBase() {
            return null;
        }

        @Override
        public String getParameter( String name ) {
            return params.get( name );
        }

        @Override
        public AppletContext getAppletContext() {
            return null;
        }

        @Override
        public void appletResize( int width, int height ) {
            // the frame sizes the applet
        }
    }
}
