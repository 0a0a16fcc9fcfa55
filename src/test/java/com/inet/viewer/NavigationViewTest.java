package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.viewer.i18n.Messages;
import com.inet.viewer.stub.ReportServerStub;

/**
 * The navigation view of a report of the stand-in server: the text search with its options and
 * the group tree, used as the user does through the search tab and the tree.
 */
public class NavigationViewTest {

    private static ReportServerStub server;

    private static JFrame frame;

    private static SwingReportView view;

    private static ReportScrollPane pane;

    @BeforeAll
    public static void openReport() throws Exception {
        Path report = Files.createTempDirectory( "navigation" ).resolve( "fruit.txt" );
        // The group "Apples", "apple pie", "Pineapple" and "Apple cake" are the four "apple" hits
        // when neither case nor whole word is set. The 50 repeated "pie" words push the "pie"
        // search past its 50-hit stop.
        Files.writeString( report, "title: Fruit\nformats: csv\npage\n# Apples\napple pie\nPineapple juice\n" + "pie ".repeat( 50 ) + "\npage\n# Cakes\n"
            + "## Sweet\nApple cake\npage\n# Other\nnothing here\n" );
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
        // Tests must not search or click before the pane reaches loading status 2.
        waitFor( () -> pane.getLoadingStatus() == 2 );
    }

    @AfterAll
    public static void close() throws Exception {
        SwingUtilities.invokeAndWait( () -> frame.dispose() );
        server.stop();
    }

    private static void waitFor( BooleanSupplier condition ) throws InterruptedException {
        // This waits at most 200 × 50 ms = 10 s, then the assertion fails.
        for( int i = 0; i < 200 && !condition.getAsBoolean(); i++ ) {
            Thread.sleep( 50 );
        }
        assertTrue( condition.getAsBoolean() );
    }

    /**
     * @return the first component of the type below the container whose text (if it has one) is
     *         the given text
     */
    private static <T extends Component> T find( Container container, Class<T> type, String text ) {
        for( Component c : container.getComponents() ) {
            // A text is compared only after a cast to AbstractButton. A non-null text with a type
            // that is not a button throws ClassCastException.
            if( type.isInstance( c ) && ( text == null || text.equals( ( (AbstractButton)c ).getText() ) ) ) {
                return type.cast( c );
            }
            if( c instanceof Container ) {
                T found = find( (Container)c, type, text );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Opens the search tab as the search action does, and searches with the given options.
     * @return the result list after the search ended
     */
    private static JList search( String phrase, boolean wholeWord, boolean caseSensitive ) throws Exception {
        SwingUtilities.invokeAndWait( () -> view.getSwingNavigationView().showSearchView() );
        SwingNavigationView navigation = view.getSwingNavigationView();
        SwingSearchView searchView = (SwingSearchView)navigation.getNavigationTab( navigation.getNavigationTabIndex( SearchView.TAB_SEARCH ) );
        JList list = find( searchView, JList.class, null );
        SwingUtilities.invokeAndWait( () -> {
            find( searchView, JCheckBox.class, Messages.getMsg( "search.whole_word" ) ).setSelected( wholeWord );
            find( searchView, JCheckBox.class, Messages.getMsg( "search.case_sensitive" ) ).setSelected( caseSensitive );
            find( searchView, JComboBox.class, null ).getEditor().setItem( phrase );
            // Clearing first means the wait below sees only hits of this search, not those of the
            // previous one.
            list.setListData( new Object[0] );
            find( searchView, AbstractButton.class, Messages.getMsg( "search.search" ) ).doClick();
        } );
        waitFor( () -> list.getModel().getSize() > 0 );
        // waitFor stops at the first hit, so the extra pause lets the later hits arrive before the
        // caller counts them.
        Thread.sleep( 300 );
        return list;
    }

    /**
     * A search lists the hits of both pages; selecting the hit on the second page goes there and
     * highlights it. A zoom afterwards still applies.
     */
    @Test
    public void selectedHitIsShownAndHighlighted() throws Exception {
        // Whole word without case gives "apple pie" on page 1 and "Apple cake" on page 2. "Apples"
        // and "Pineapple" are not whole-word hits.
        JList list = search( "apple", true, false );
        assertEquals( 2, list.getModel().getSize() );
        assertEquals( 1, ( (SearchResult)list.getModel().getElementAt( 0 ) ).page );
        assertEquals( 2, ( (SearchResult)list.getModel().getElementAt( 1 ) ).page );

        SwingUtilities.invokeAndWait( () -> list.setSelectedIndex( 1 ) );
        // Waiting for the highlight to be idle keeps its work from running into the zoom below.
        waitFor( () -> pane.getCurrentPage() == 2 && !pane.getHighlightArea( 2 ).isEmpty() && pane.isHighlightIdle() );
        assertTrue( pane.getHighlightArea( 1 ).isEmpty() );

        float zoom = pane.getZoomFactor();
        SwingUtilities.invokeAndWait( () -> pane.stepZoom( true ) );
        assertTrue( pane.getZoomFactor() > zoom );
        // The zoom is restored so that later tests see the same zoom.
        SwingUtilities.invokeAndWait( () -> pane.setZoomFactor( zoom ) );
    }

    /**
     * Whole word and case change the hits; an empty search field starts no search.
     */
    @Test
    public void searchOptionsChangeTheHits() throws Exception {
        assertEquals( 4, search( "apple", false, false ).getModel().getSize() );
        // Case-sensitive without whole word leaves "apple pie" and "Pineapple".
        assertEquals( 2, search( "apple", false, true ).getModel().getSize() );
        assertEquals( 1, search( "apple", true, true ).getModel().getSize() );

        SwingNavigationView navigation = view.getSwingNavigationView();
        SwingSearchView searchView = (SwingSearchView)navigation.getNavigationTab( navigation.getNavigationTabIndex( SearchView.TAB_SEARCH ) );
        JList list = find( searchView, JList.class, null );
        AbstractButton searchButton = find( searchView, AbstractButton.class, Messages.getMsg( "search.search" ) );
        SwingUtilities.invokeAndWait( () -> {
            ( (JTextComponent)find( searchView, JComboBox.class, null ).getEditor().getEditorComponent() ).setText( "" );
            searchButton.getAction().actionPerformed( null );
        } );
        // The list still holds the single hit of the previous search, which shows that the empty
        // field started no search.
        assertFalse( searchButton.isEnabled() );
        assertEquals( 1, list.getModel().getSize() );
    }

    /**
     * A search that stops at 50 hits offers to continue; a new search takes that offer away at
     * once, so its run is the only one.
     */
    @Test
    public void newSearchEndsTheContinueOfTheLastOne() throws Exception {
        search( "pie", false, false );
        SwingNavigationView navigation = view.getSwingNavigationView();
        SwingSearchView searchView = (SwingSearchView)navigation.getNavigationTab( navigation.getNavigationTabIndex( SearchView.TAB_SEARCH ) );
        AbstractButton continueButton = find( searchView, AbstractButton.class, Messages.getMsg( "search.continue" ) );
        // The continue button comes on only after the run stops at 50 hits.
        waitFor( () -> continueButton.isEnabled() );
        boolean[] enabled = new boolean[1];
        SwingUtilities.invokeAndWait( () -> {
            find( searchView, JComboBox.class, null ).getEditor().setItem( "apple" );
            find( searchView, AbstractButton.class, Messages.getMsg( "search.search" ) ).doClick();
            // This is read in the same event-thread task as the click, so it shows the state right
            // after the click, before the new search can end.
            enabled[0] = continueButton.isEnabled();
        } );
        assertFalse( enabled[0] );
        // The options are still off from the "pie" search, so "apple" gives the four hits seen
        // above.
        waitFor( () -> find( searchView, JList.class, null ).getModel().getSize() == 4 );
    }

    /**
     * The group tree shows the groups of the report; a click on a group goes to its page and marks
     * the group.
     */
    @Test
    public void clickOnGroupGoesToItsPage() throws Exception {
        waitFor( () -> find( view.getSwingNavigationView(), JTree.class, null ) != null );
        JTree tree = find( view.getSwingNavigationView(), JTree.class, null );
        waitFor( () -> tree.getRowCount() == 4 );
        assertEquals( "Cakes", tree.getPathForRow( 2 ).getLastPathComponent().toString() );

        SwingUtilities.invokeAndWait( () -> {
            Rectangle row = tree.getRowBounds( 2 );
            // A dispatched click inside the row bounds goes through the tree's own mouse handling,
            // as a user's click would.
            tree.dispatchEvent( new MouseEvent( tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, row.x + 5, row.y + 5, 1, false,
                                                MouseEvent.BUTTON1 ) );
        } );
        waitFor( () -> pane.getCurrentPage() == 2 );
        // The Cakes group starts on page 2 and the Other group starts on page 3, so the marking
        // runs from page 2 to page 3.
        assertEquals( 2, pane.getSelectionStartPage() );
        assertEquals( 3, pane.getSelectionEndPage() );
    }
}
