/*
 * Swing panel that searches the report text shown by the enclosing navigation view's report view
 * and highlights the hit the user picks. The search action reads the editable combo box, whose
 * model is a history shared by every instance, copies the checkbox options into fields and starts
 * a SearchProgress task from the page after currentPage. The SearchView callback addSearchResult
 * buffers matches in pendingResults, and endSearch moves them into results, updates the status bar
 * and, if the run stopped at a page, enables the continue button to resume after that page.
 * Selecting or re-clicking a row passes that row's chunks to the report pane's highlighter. A
 * listener on the report view's Timestamp property discards the results once the report is newer
 * than the search.
 */
package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import com.inet.viewer.i18n.Messages;
import com.inet.viewer.widgets.TitledLine;

/**
 * A panel displaying the search view. Shows results and a Search textfield and
 * allows to select a search result to navigate to the selected text.
 */
public class SwingSearchView extends JPanel implements SearchView {

    /**
     * Search history shared by all search views.
     */
    private static final DefaultComboBoxModel searchHistory = new DefaultComboBoxModel();

    /**
     * results backs the visible list and grows across continued runs; pendingResults buffers one
     * run's matches until endSearch appends them, so rows do not appear one by one while a run is
     * going.
     */
    private Vector results, pendingResults;

    private SwingNavigationView navigationView;

    private JPanel inputPanel;

    private JComboBox searchInput;

    private JPanel optionsPanel;

    private JCheckBox wholeWordBox, regExBox, caseSensitiveBox;

    private JButton searchButton;

    private JScrollPane resultScroll;

    private JList resultList;

    private JPanel buttonPanel;

    private JButton continueButton, closeButton;

    /**
     * Report timestamp passed in by the last endSearch; the TimestampListener compares each new
     * Timestamp value against it to decide whether the results are stale.
     */
    private long timestamp;
    /**
     * Prevents the search view from being reloaded when triggering a reload
     * while search is in progress.
     */
    private boolean endingSearch;

    /**
     * Result under the mouse pointer, tracked by mouseMoved; it is null when the pointer is over
     * no row or over a row whose page is not positive.
     */
    private SearchResult hoverResult;

    /* search options */
    private String searchText = "";

    /**
     * Options of the current search, copied from the checkboxes when a search starts, so ticking a
     * box later does not change a run that continues.
     */
    private boolean wholeWord = false, caseSensitive = false, regEx = false;

    /**
     * Page the last run stopped at, or 0 for a fresh search; startSearch begins at currentPage +
     * 1.
     */
    private int currentPage;

    /**
     * Render data handed in through init and returned by getReportData; nothing else in this panel
     * reads it.
     */
    private RenderData reportData;

    /**
     * Task of the latest run; it is replaced on every start, and a new search or closing the view
     * cancels it.
     */
    private SearchProgress searchTask;

    /**
     * Held in a field so closeAction can remove exactly the same instance from the report view
     * that buildLayout registered.
     */
    private final PropertyChangeListener timestampListener = new TimestampListener();

    /**
     * Starts a brand-new search: it clears both result buffers, cancels an unfinished task,
     * records the text in the shared history and resets currentPage to 0, so startSearch begins at
     * page 1.
     */
    private final Action searchAction = new AbstractAction(Messages.getMsg("search.search")){
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed( ActionEvent e ) {
            String search = (String)searchInput.getEditor().getItem();
            // An empty or null editor value does nothing, which leaves the current results and any
            // running task untouched.
            if( search == null || search.length() == 0 )
                return;
            boolean wholeWord = wholeWordBox.isSelected();
            // Both buffers are cleared, unlike a continue, because results of a different query
            // must not be merged.
            results.clear();
            pendingResults.clear();
            // The new run starts at page 1; only its own end may offer to continue.
            continueButton.setEnabled( false );
            repaint();
            // Only a task that has not finished is cancelled; a finished task is simply replaced
            // by startSearch.
            if( searchTask != null && !searchTask.isFinished() ) {
                searchTask.cancel();
            }
            // add to list model if necessary
            if( searchHistory.getIndexOf( search ) < 0 ) {
                searchHistory.addElement( search );
                // The history is capped at 50 entries by dropping the oldest at index 0; adding a
                // 51st distinct text removes the first one ever entered.
                if( searchHistory.getSize() > 50 ) {
                    searchHistory.removeElementAt( 0 );
                }
                // A text already in the history is neither added again nor reselected, so repeated
                // searches keep the history free of duplicates.
                searchHistory.setSelectedItem( search );
            }

            /* store in the variables */
            searchText = search;
            currentPage = 0;
            SwingSearchView.this.wholeWord = wholeWord;
            caseSensitive = caseSensitiveBox.isSelected();
            regEx = regExBox.isSelected();
            // This info message stays until endSearch clears it and shows the final status.
            navigationView.getReportView().getStatusBar().setInfoMessage( Messages.getMsg( "search.searching" ) );
            // Clearing the selection passes null to highlightSearchResults through the selection
            // listener, so the previous hit's highlight is not left standing for the new query.
            resultList.clearSelection();
            // startSearch must run after the fields above are set, because it builds the task from
            // searchText, currentPage and the option flags.
            startSearch();
        }
    };

    /**
     * Resumes the last stopped run from the page after currentPage with the stored text and
     * options; results is kept, so new matches are appended to the old ones.
     */
    private final Action continueAction = new AbstractAction(Messages.getMsg("search.continue")){

        public void actionPerformed( ActionEvent e ) {
            // Disabled at once so the run cannot be started twice; endSearch enables it again only
            // if this run stops before the end as well.
            continueButton.setEnabled( false );
            continueButton.repaint(); // make sure there is no delay in drawing
                                      // the change of state
            pendingResults.clear();
            // pendingResults is emptied just before this, so endSearch appends only the matches of
            // this continued run.
            navigationView.getReportView().getStatusBar().setInfoMessage( Messages.getMsg( "search.searching" ) );
            startSearch();
        }
    };

    /**
     * Installed on the result list; it swallows the page and arrow keys while the report pane is
     * still highlighting, because each selection change would start another highlight.
     */
    private final KeyListener keyListener = new KeyAdapter(){
        /**
         * By default (BasicListUI.FocusHandler) any supported keystroke will
         * change the selection. Since this can be very slow, we ignore keys to
         * change the selection if the report is not ready.
         * 
         * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
         * @see KeyEvent#VK_PAGE_DOWN
         * @see KeyEvent#VK_PAGE_UP
         * @see KeyEvent#VK_UP
         * @see KeyEvent#VK_DOWN
         */
        public void keyPressed( KeyEvent e ) {
            // Other keys, and these keys once the highlight is idle, go on to the default
            // handling.
            if( (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN || e.getKeyCode() == KeyEvent.VK_PAGE_UP || e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP)
                    && !navigationView.getReportView().getReportPane().isHighlightIdle() ) {
                e.consume();
                return;
            }
            super.keyPressed( e );
        }
    };

    /**
     * Highlights the selected result in the report pane once the selection has settled;
     * intermediate events while the value is adjusting are ignored.
     */
    private final ListSelectionListener selectionListener = new ListSelectionListener(){

        public void valueChanged( ListSelectionEvent e ) {
            if( !e.getValueIsAdjusting() ) {
                int index = ((JList)e.getSource()).getMinSelectionIndex();
                // A selection index at or beyond the model size has no matching element in results
                // and is skipped.
                if( index >= ( (JList)e.getSource() ).getModel().getSize() ) {
                    // index lies beyond the current model, ignore it
                    return;
                }

                /* get the selected result and start the cursor there */
                SearchResult result = index == -1 ? null : (SearchResult)results.get( index );
                // An empty selection (index -1) passes null instead of a chunk array.
                navigationView.getReportView().getReportPane().highlightSearchResults( result == null? null : result.chunks );
            }
        }
    };

    /**
     * Handles clicks on the row that is already selected, which change no selection and so never
     * reach the selection listener.
     */
    private final MouseListener mouseListener = new MouseAdapter(){

        /**
         * Selects the clicked search result again if it is already the
         * selected one.
         * 
         * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
         * @param e The MouseEvent
         */
        public void mouseClicked( MouseEvent e ) {
            // A point outside all rows gives -1 and is ignored.
            int loc = resultList.locationToIndex( e.getPoint() );
            if( loc == -1 ) {
                return;
            }
            // Only a click on the row that is already selected is handled here; a click on another
            // row changes the selection and is handled by the selection listener.
            if( loc == resultList.getSelectedIndex() ) {
                Object o = resultList.getModel().getElementAt( loc );
                if( o != null && o instanceof SearchResult ) {
                    /* Select the selected search result. */
                    navigationView.getReportView().getReportPane().highlightSearchResults( ( (SearchResult)o ).chunks );
                }
                // The adapter's mouseClicked does nothing, so this call adds no behaviour.
                super.mouseClicked( e );
            }

        }

        // Dropping the cached tooltip location makes getToolTipLocation compute a new one when the
        // pointer comes back.
        public void mouseExited( MouseEvent e ) {
            resultList.putClientProperty( "TOOLTIP_PROPS_KEY", null );
        }

    };

    /**
     * Sets the list tooltip to the page number of the hovered result, or removes it over empty
     * space and over results without a positive page.
     */
    private final MouseMotionListener mouseMotionListener = new MouseMotionAdapter(){

        /**
         * @see java.awt.event.MouseMotionAdapter#mouseMoved(java.awt.event.MouseEvent)
         */
        public void mouseMoved( MouseEvent e ) {
            int loc = resultList.locationToIndex( e.getPoint() );
            if( loc > -1 ) {
                SearchResult result = (SearchResult)resultList.getModel().getElementAt( loc );
                // The cast assumes the model holds only SearchResult objects, which is true as the
                // list is only filled from results.
                if( result.page > 0 ) {
                    resultList.setToolTipText( Messages.getMsg( "search.page" ) + " " + result.page );
                    if( result != hoverResult ) {
                        hoverResult = result;
                    }
                    return;
                }
            }
            // Reached over empty space or a result whose page is 0 or less; the null text removes
            // the tooltip.
            hoverResult = null;
            resultList.setToolTipText( null );
        }

    };

    /**
     * Tears the view down: it removes its own tab, hides the navigation view when no tabs are
     * left, stops the task and removes its listeners from longer-living objects.
     */
    private final Action closeAction = new AbstractAction(Messages.getMsg("search.close")){
        public void actionPerformed( ActionEvent e ) {
            // The tab is found by this panel's component name, so the name must match the one the
            // tab was added under.
            navigationView.removeNavigationTab( navigationView.getNavigationTabIndex( getName() ) );
            if( navigationView.getNavigationTabsCount() == 0 ) {
                navigationView.setVisible( false );
            }
            if( searchTask != null ) {
                searchTask.cancel();
            }
            navigationView.getReportView().removePropertyChangeListener( timestampListener );
            // JComboBox registers itself as a listener on its model; because the history model is
            // static, removing it lets the closed combo box go without being kept by the shared
            // model.
            searchHistory.removeListDataListener( searchInput );
            // Emptying the panel after all listeners are gone; the view is not meant to be used
            // again afterwards.
            removeAll();
        }
    };

    /**
     * The font for the result list. Used as the font for the
     * {@link #resultList}
     */
    private final static Font resultFont = new Font( "Dialog", Font.PLAIN, 12 );

    /**
     * Shared renderer for every row, set up once in the initializer block with the fixed result
     * font, an opaque background and text at the top of the cell.
     */
    private final ListCellRenderer cellRenderer = new DefaultListCellRenderer(){
        {
            setFont( resultFont );
            setOpaque( true );
            setVerticalAlignment( SwingConstants.TOP );
        }

        /**
         * Saves time with the rendering of words: checks for the "text"
         * property making it the only string property to fire
         * 
         * @see java.awt.Component#firePropertyChange(java.lang.String,
         * java.lang.Object, java.lang.Object)
         */
        protected void firePropertyChange( String propertyName, Object oldValue, Object newValue ) {
            // Every property change other than "text" is dropped, and "text" is passed on with a
            // null old value, which keeps the event from being skipped as a no-change event.
            if( "text".equals( propertyName ) )
                super.firePropertyChange( propertyName, null, newValue );
        }
    };

    /**
     * Create the search view
     * 
     * @param parentView the parent view
     */
    public SwingSearchView( SwingNavigationView parentView ) {
        super();
        // navigationView must be set before buildLayout, which registers the timestamp listener on
        // navigationView.getReportView().
        this.navigationView = parentView;
        buildLayout();
    }

    /**
     * Creates and starts a task from the stored fields rather than the widgets, so continue reuses
     * the original query; after a stop at page 7 currentPage is 7 and the next run starts at page
     * 8.
     */
    private void startSearch(){
        // option flags: 1 = whole word, 2 = case sensitive, 4 = regular expression
        searchTask = new SearchProgress( navigationView.getReportView(), this, searchText, currentPage + 1, ( wholeWord ? SearchLoader.WHOLE_WORD : 0 ) | ( caseSensitive ? SearchLoader.CASE_SENSITIVE : 0 ) | ( regEx ? SearchLoader.REGULAR_EXPRESSION : 0 ) );
        // The previous task reference is overwritten first, so cancel and isFinished always refer
        // to the latest run.
        searchTask.startProgress();
    }

    /**
     * Builds the whole panel in three GridBag rows (input area, result list, buttons), wires all
     * listeners and registers for report timestamp changes at the end.
     */
    private void buildLayout() {

        setRequestFocusEnabled( true );
        setFocusable( true );
        repaint();

        // Both buffers are created here, before any listener that reads them is installed.
        results = new Vector();
        pendingResults = new Vector();

        /* Init Input Panel including input field and search button */

        /* inputPanel */

        inputPanel = new JPanel();
        inputPanel.setRequestFocusEnabled( true );
        inputPanel.setFocusable( true );
        inputPanel.setLayout( new GridBagLayout() );
        // One constraints object is reused for every add; GridBagLayout copies the constraints
        // when a component is added, so changing gridy or insets later does not move earlier
        // components.
        GridBagConstraints constraints = new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 10, 0 ), 0, 0 );

        /* Label */
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout( new BoxLayout( labelPanel, BoxLayout.LINE_AXIS ) );
        labelPanel.add( new JLabel( Messages.getMsg( "search.word_or_phrase" ) ) );
        labelPanel.add( Box.createHorizontalGlue() );

        inputPanel.add( labelPanel, constraints );

        /* Editfield */
        searchInput = new JComboBox( searchHistory );
        // Editable, so the user can type a new text while the drop-down lists the shared history.
        searchInput.setEditable( true );
        searchInput.setName( "Vtf_SearchInput" );
        searchInput.setRequestFocusEnabled( true );
        searchInput.setFocusable( true );

        // The editor is a text component under the default combo box editor; listeners are
        // attached to it because typing does not go through the combo box model.
        final JTextComponent editor = (JTextComponent)searchInput.getEditor().getEditorComponent();

        /* handle RETURN from within the JTextField of the combobox */
        editor.addKeyListener( new KeyAdapter(){
            /**
             * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
             */
            public void keyPressed( KeyEvent e ) {
                // Enter in the editor runs the search directly; the ActionEvent built here is not
                // read by searchAction.
                if( e.getKeyCode() == KeyEvent.VK_ENTER ) {
                    searchAction.actionPerformed( new ActionEvent( e.getSource(), 0, "enter" ) );
                }
            }
        } );
        // Keeps the search button enabled only while the editor holds at least one character,
        // matching the empty-text check in searchAction.
        editor.getDocument().addDocumentListener( new DocumentListener(){
            public void removeUpdate( DocumentEvent e ) {
                String text = editor.getText();
                searchButton.setEnabled( text != null && text.length() > 0 );
            }

            public void insertUpdate( DocumentEvent e ) {
                String text = editor.getText();
                searchButton.setEnabled( text != null && text.length() > 0 );
            }

            // changedUpdate reports attribute changes only, which do not alter the text length.
            public void changedUpdate( DocumentEvent e ) {
            }
        } );

        // Focus is requested later on the event thread so that the combo box is already in a shown
        // window when it asks for focus.
        javax.swing.SwingUtilities.invokeLater( new Runnable(){
            public void run() {
                setVisible( true );
                searchInput.requestFocusInWindow();
            }
        } );

        /* handle RETURN from within the action map */
        KeyStroke enterKey = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        // Binds Enter while any child of this panel has the focus, so Enter in the option
        // checkboxes also starts a search.
        getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( enterKey, "enter" );
        getActionMap().put( "enter", searchAction );

        // Row 1 of the input panel, below the label in row 0; the options panel goes in row 2.
        constraints.gridy = 1;
        inputPanel.add( searchInput, constraints );

        /* Options Panel */

        optionsPanel = new JPanel();
        optionsPanel.setLayout( new BoxLayout( optionsPanel, BoxLayout.PAGE_AXIS ) );

        wholeWordBox = new JCheckBox();
        wholeWordBox.setName( "Vcb_WholeWord" );
        wholeWordBox.setIconTextGap( 10 );
        wholeWordBox.setText( Messages.getMsg( "search.whole_word" ) );

        regExBox = new JCheckBox();
        regExBox.setName( "Vcb_RegEx" );
        regExBox.setIconTextGap( 10 );
        regExBox.setText( Messages.getMsg( "search.regular_expression" ) );

        caseSensitiveBox = new JCheckBox();
        caseSensitiveBox.setName( "Vcb_CaseSensitive" );
        caseSensitiveBox.setIconTextGap( 10 );
        caseSensitiveBox.setText( Messages.getMsg( "search.case_sensitive" ) );

        /* search button */

        searchButton = new JButton();
        searchButton.setHorizontalTextPosition( SwingConstants.LEFT );
        searchButton.setAction( searchAction );
        searchButton.setIcon( ViewerUtils.getImageIcon( "search.gif" ) );
        // The start state matches the document listener's rule: enabled only for non-empty text.
        searchButton.setEnabled( editor.getText() != null && editor.getText().length() > 0 );

        JPanel wholeWordPanel = new JPanel();
        wholeWordPanel.setLayout( new BoxLayout( wholeWordPanel, BoxLayout.LINE_AXIS ) );
        wholeWordPanel.add( wholeWordBox );
        wholeWordPanel.add( Box.createHorizontalGlue() );

        JPanel regExPanel = new JPanel();
        regExPanel.setLayout( new BoxLayout( regExPanel, BoxLayout.LINE_AXIS ) );
        regExPanel.add( regExBox );
        regExPanel.add( Box.createHorizontalGlue() );

        JPanel caseSensitivePanel = new JPanel();
        caseSensitivePanel.setLayout( new BoxLayout( caseSensitivePanel, BoxLayout.LINE_AXIS ) );
        caseSensitivePanel.add( caseSensitiveBox );
        caseSensitivePanel.add( Box.createHorizontalGlue() );

        JPanel searchButtonPanel = new JPanel();
        searchButtonPanel.setLayout( new BoxLayout( searchButtonPanel, BoxLayout.LINE_AXIS ) );
        // Glue placed before the button pushes it to the right edge of its row.
        searchButtonPanel.add( Box.createHorizontalGlue() );
        searchButtonPanel.add( searchButton );

        optionsPanel.add( wholeWordPanel );
        optionsPanel.add( regExPanel );
        optionsPanel.add( caseSensitivePanel );
        optionsPanel.add( Box.createRigidArea( new Dimension( 1, 5 ) ) );
        optionsPanel.add( searchButtonPanel );
        optionsPanel.add( Box.createRigidArea( new Dimension( 1, 10 ) ) );
        // Line separating the search inputs from the result list below.
        optionsPanel.add( new TitledLine() );

        constraints.gridy = 2;
        inputPanel.add( optionsPanel, constraints );

        /* Init result table */

        resultList = new JList(){
            // Places the tooltip at the top of the hovered row, to the right of the pointer or,
            // near the right edge, to its left; the position is cached per row in a client
            // property so it stays put while the pointer moves inside the same row.
            public Point getToolTipLocation( MouseEvent event ) {
                Point point = event.getPoint();
                // resultList and this anonymous list are the same object, so getWidth below is the
                // list's own width.
                int cell = resultList.locationToIndex( point );
                if( cell == -1 ) {
                    resultList.putClientProperty( "TOOLTIP_PROPS_KEY", null );
                    return null;
                }
                int[] cached = (int[])resultList.getClientProperty( "TOOLTIP_PROPS_KEY" );
                // The cache holds {row, x, y}; a hit for the same row returns the stored point
                // unchanged.
                if( cached != null && cached[0] == cell ) {
                    return new Point( cached[1], cached[2] );
                }

                // A new tooltip is measured only to learn its preferred width; it is never shown.
                final Rectangle cellBounds = resultList.getCellBounds( cell, cell );

                final String toolTip = resultList.getToolTipText();

                // use a new one to not mix up tooltips
                final JToolTip tip = new JToolTip();
                tip.setTipText( toolTip );
                final Dimension preferredSize = tip.getPreferredSize();

                // align with the top of the cell
                point.y = cellBounds.y;
                // With a list 200 wide and a tooltip 80 wide, a pointer at x 150 exceeds 200 - 80
                // - 3 = 117, so the tip goes to 150 - 80 - 3 = 67; a pointer at x 100 puts it at
                // 103.
                if( point.x > getWidth() - preferredSize.width - 3 ) {
                    point.x -= preferredSize.width;
                    point.x -= 3;
                } else {
                    point.x += 3;
                }
                // cache the location for this cell
                resultList.putClientProperty( "TOOLTIP_PROPS_KEY", new int[]{cell, point.x, point.y} );
                // The row index in the cached array is what lets a later call for the same row
                // skip this computation.
                return point;
            }
        };
        resultList.setFont( resultList.getFont().deriveFont( Font.PLAIN ) );
        resultList.setName( "Vli_resultList" );
        // Single selection matches the listeners, which read only the minimum or the one selected
        // index.
        resultList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        resultList.addListSelectionListener( selectionListener );
        resultList.addKeyListener( keyListener );
        resultList.addMouseListener( mouseListener );
        resultList.addMouseMotionListener( mouseMotionListener );
        resultList.setCellRenderer( cellRenderer );
        // With a prototype value every cell gets the size of this string, so the list does not
        // measure each result for layout.
        resultList.setPrototypeCellValue( "123-45-6789" );
        resultScroll = new JScrollPane( resultList );
        // Wide results scroll sideways instead of being cut off.
        resultScroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );

        /* button panel */

        buttonPanel = new JPanel();
        continueButton = new JButton();
        continueButton.setHorizontalTextPosition( SwingConstants.LEFT );
        continueButton.setAction( continueAction );
        continueButton.setIcon( ViewerUtils.getImageIcon( "next.gif" ) );
        // Continue is only offered by endSearch after a run stops before the last page.
        continueButton.setEnabled( false );

        closeButton = new JButton();
        closeButton.setAction( closeAction );
        closeButton.setIcon( ViewerUtils.getImageIcon( "delete.gif" ) );

        buttonPanel.add( continueButton, BorderLayout.WEST );
        buttonPanel.add( closeButton, BorderLayout.EAST );

        setLayout( new GridBagLayout() );
        constraints.gridy = 0;
        // Outer margins of 10 on the sides; the input panel's rows add their own 10 below each.
        constraints.insets = new Insets( 10, 10, 0, 10 );
        add( inputPanel, constraints );
        constraints.gridy++;
        // Only the result list gets vertical weight and fills both ways, so it takes all extra
        // height while the input and button rows keep their preferred height.
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets( 0, 10, 0, 10 );
        add( resultScroll, constraints );
        constraints.gridy++;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets( 0, 10, 10, 10 );
        add( buttonPanel, constraints );

        /* register for changes in timestamp */
        navigationView.getReportView().addPropertyChangeListener( timestampListener );

    }

    /**
     * Reacts to the report view's Timestamp property: when the report becomes newer than the
     * stored timestamp and results exist, they are cleared and the user is told they are out of
     * date.
     */
    class TimestampListener implements PropertyChangeListener {

        public void propertyChange( PropertyChangeEvent evt ) {
            // Every other property of the report view is ignored.
            if( evt.getPropertyName().equals( "Timestamp" ) ) {
                long newTimestamp = (Long)evt.getNewValue();
                // If results is empty nothing happens, and the stored timestamp is not advanced
                // either.
                if( newTimestamp > timestamp ) {
                    /* inform the user that the search results are out of date */
                    if( results.size() > 0 ) {
                        // searchText is reset with the list, so the stale query cannot be
                        // continued.
                        results.clear();
                        refreshResults();
                        searchText = "";
                        // Storing the new timestamp makes a repeated event with the same value a
                        // no-op.
                        timestamp = newTimestamp;
                        navigationView.getReportView().getStatusBar().setInfoMessage( Messages.getMsg( "search.search_results_out_of_date" ) );
                    }
                }
            }
        }

    }

    /**
     * Buffers one match; it becomes visible only when endSearch appends pendingResults to results.
     */
    public void addSearchResult( String pre, String result, String post, SearchChunk[] chunks ) {
        pendingResults.add( new SearchResult( pre, result, post, chunks ) );
    }

    /**
     * Finishes a run: it stores the report timestamp, lets the report pane reload if it is newer,
     * appends the buffered matches and schedules the status and list update on the event thread. A
     * lastPage of -1 means the whole report was searched; any other value is the page the run
     * stopped at.
     */
    public void endSearch( final int lastPage, long timestamp ) {
        // While this flag is set, reload() leaves the results alone, so a reload triggered during
        // reloadIfNewer does not wipe the run that is ending; the finally block resets it even if
        // the call throws.
        endingSearch = true;
        try {
            this.timestamp = timestamp;
            // When the report was reloaded, results from earlier continued runs are dropped so the
            // list holds only matches of this run.
            if(  navigationView.getReportView().getReportPane().reloadIfNewer( timestamp ) )
                results.clear();
        } finally {
            endingSearch = false;
        }
        results.addAll( pendingResults );
        // The widget updates below run on the event thread, and currentPage is also set there,
        // before continue can be clicked.
        javax.swing.SwingUtilities.invokeLater( new Runnable(){
            public void run() {
                String statusMessage;
                // For example a run stopped at page 12 sets currentPage to 12, shows "stopped at
                // page 12" and enables continue; -1 disables continue and reports the search as
                // finished.
                if( lastPage == -1 ) {
                    /* search finished */
                    continueButton.setEnabled( false );
                    // The search text is HTML-escaped because the status message is rendered as
                    // HTML.
                    statusMessage = "<html><nobr>" + Messages.getMsg( "search.search_finished_for" ) + " '<b>" + ViewerUtils.escapeHtml( searchText ) + "</b>'. "
                            + Messages.getMsg( "search.found" ) + " <b>" + results.size() + "</b> " + Messages.getMsg( "search.results" ) + ".</nobr></html>";
                } else {
                    /* search stopped */
                    currentPage = lastPage;
                    statusMessage = "<html><nobr>" + Messages.getMsg( "search.search_for" ) + " '<b>" + ViewerUtils.escapeHtml( searchText ) + "</b>' " + Messages.getMsg( "search.stopped_at_page" ) + " <b>"
                            + currentPage + "</b>. " + Messages.getMsg( "search.found" ) + " <b>" + results.size() + "</b> " + Messages.getMsg( "search.results" ) + ".</nobr></html>";
                    continueButton.setEnabled( true );
                }
                SwingReportView reportView = navigationView.getReportView();
                // The "searching" info message set by the actions is replaced by the final status
                // message.
                reportView.getStatusBar().clearInfoMessage();
                reportView.getReportViewer().getViewerContext().showStatusMessage( reportView, statusMessage, false );
                // refreshResults posts another event-thread task, so the list is updated after
                // this status update.
                refreshResults();
            }
        } );
    }

    /**
     * Pushes results into the list on the event thread and, when there are rows, leaves the
     * selection empty with lead and anchor at row 0, so keyboard navigation starts at the first
     * result.
     */
    private void refreshResults() {
        javax.swing.SwingUtilities.invokeLater( new Runnable(){
            public void run() {
                // setListData wraps the Vector itself, so the list shows results as it is when it
                // paints.
                resultList.setListData( results );
                if( results.size() > 0 ) {
                    ( (DefaultListSelectionModel)resultList.getSelectionModel() ).setValueIsAdjusting( true );
                    ( (DefaultListSelectionModel)resultList.getSelectionModel() ).setLeadAnchorNotificationEnabled( false );
                    ( (DefaultListSelectionModel)resultList.getSelectionModel() ).setAnchorSelectionIndex( 0 );
                    ( (DefaultListSelectionModel)resultList.getSelectionModel() ).setLeadSelectionIndex( 0 );
                    ( (DefaultListSelectionModel)resultList.getSelectionModel() ).clearSelection();
                    ( (DefaultListSelectionModel)resultList.getSelectionModel() ).setLeadAnchorNotificationEnabled( true );
                    ( (DefaultListSelectionModel)resultList.getSelectionModel() ).setValueIsAdjusting( false );
                }
                // Repaints the whole panel, not only the list.
                repaint();
            }
        } );
    }

    /**
     * Errors are shown by the navigation view, not by this panel.
     */
    public void showError( Throwable t ) {
        navigationView.showError( t );
    }

    public RenderData getReportData() {
        return reportData;
    }

    public void init( RenderData data ) {
        this.reportData = data;
    }

    /**
     * Resets the panel for a reloaded report unless endSearch is running, in which case only the
     * endingSearch flag is cleared; the checkboxes keep their state, only the stored options are
     * reset.
     */
    public void reload() {
        if( !endingSearch ) {
            // Both buffers and the continue button are reset, so neither the old list nor a resume
            // survives the reload.
            results.clear();
            pendingResults.clear();
            refreshResults();
            continueButton.setEnabled( false );
            searchText = "";
            caseSensitive = false;
            regEx = false;
            wholeWord = false;
        } else
            endingSearch = false;
    }

    /**
     * Resets the search text and options to default and clears the info
     * message of the status bar.
     */
    public void cancelSearch() {
        // results, the list and the task are not touched here; only the stored query and options
        // and the info message are reset.
        searchText = "";
        caseSensitive = false;
        regEx = false;
        wholeWord = false;
        navigationView.getReportView().getStatusBar().clearInfoMessage();
    }

    /**
     * Returns the component of this view.
     * 
     * @return this panel
     */
    public Component getComponent() {
        return this;
    }

    /**
     * Returns the text chunks of the selected search result.
     * 
     * @return The chunks, or null if no result is selected.
     */
    SearchChunk[] getSelectedChunks() {
        // Reads the list's selection, so the result is null when the selection is empty.
        final SearchResult searchResult = (SearchResult)resultList.getSelectedValue();
        return searchResult == null ? null : searchResult.chunks;
    }

}
