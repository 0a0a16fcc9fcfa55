package com.inet.viewer;

import java.awt.BorderLayout;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Swing report viewer: the tool bar above and one {@link SwingReportView} per report, each in
 * its own tab. The actions of the tool bar act on the view of the selected tab.
 * <p>
 * A host creates it, adds it to a window and opens a report with
 * {@link #addNewReportView(RenderData)}, which may be called from any thread.
 */
public class SwingReportViewer extends JPanel implements ReportViewer {

    private ViewerContext viewerContext;

    private final ActionPool actionPool;

    private final ToolBar toolBar;

    private final JTabbedPaneWithCloseIcons tabs;

    private boolean hasStatusBar = true;

    private boolean hasGroupTree = true;

    private final Map promptValues = new HashMap();

    private Throwable lastError;

    private String defaultExportDirectory;

    /**
     * Creates a viewer without a report, with a {@link SwingViewerContext}.
     */
    public SwingReportViewer() {
        super( new BorderLayout() );
        viewerContext = new SwingViewerContext( this );
        actionPool = new ActionPool( this );
        toolBar = new ToolBar( this, actionPool );
        tabs = new JTabbedPaneWithCloseIcons( this );
        // This keeps the actions and the tool bar pointed at the selected tab. Once the last tab
        // is closed, they receive null.
        tabs.addChangeListener( new ChangeListener() {
            @Override
            public void stateChanged( ChangeEvent e ) {
                ReportView view = getCurrentReportView();
                actionPool.setReportView( view );
                toolBar.setReportView( view );
            }
        } );
        add( toolBar, BorderLayout.NORTH );
        add( tabs, BorderLayout.CENTER );
    }

    /**
     * @return the version of the viewer, from the manifest of its jar; "unknown" if it has none
     */
    public static String getVersion() {
        // The value is null when the manifest has no Implementation-Version entry or the class has
        // no package information.
        String version = SwingReportViewer.class.getPackage().getImplementationVersion();
        return version != null ? version : "unknown";
    }

    /**
     * Sets the stream for the log of the viewer.
     * @param stream the stream, null to turn logging off
     */
    public static void setLoggingStream( PrintStream stream ) {
        ViewerUtils.logStream = stream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setViewerContext( ViewerContext context ) {
        this.viewerContext = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewerContext getViewerContext() {
        return viewerContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeAllReportViews() {
        // Tabs are closed from the end, so the indexes of the remaining tabs never shift during
        // the loop.
        while( tabs.getTabCount() > 0 ) {
            closeReportView( tabs.getTabCount() - 1 );
        }
    }

    /**
     * Closes the view in a tab and stops loading its report.
     * @param tabIndex the index of the tab
     */
    public void closeReportView( int tabIndex ) {
        // The view is fetched before its tab is removed, because afterwards the index no longer
        // refers to it. An index outside 0 to count minus 1 throws IndexOutOfBoundsException.
        SwingReportView view = (SwingReportView)tabs.getComponentAt( tabIndex );
        tabs.removeTabAt( tabIndex );
        view.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ToolBar getToolBar() {
        return toolBar;
    }

    /**
     * @return the actions of the viewer
     */
    public ActionPool getActionPool() {
        return actionPool;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHasStatusBar( boolean hasStatusBar ) {
        this.hasStatusBar = hasStatusBar;
        // The flag is stored for views added later, and it is also applied to every open view.
        for( int i = 0; i < tabs.getTabCount(); i++ ) {
            ( (SwingReportView)tabs.getComponentAt( i ) ).getStatusBar().setVisible( hasStatusBar );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHasGroupTree( boolean hasGroupTree ) {
        this.hasGroupTree = hasGroupTree;
        // Only turning the tree off reaches the open views. Turning it on changes no open view by
        // itself.
        if( !hasGroupTree ) {
            for( int i = 0; i < tabs.getTabCount(); i++ ) {
                ( (SwingReportView)tabs.getComponentAt( i ) ).setGroupTreeVisible( false );
            }
        }
    }

    /**
     * @return true if the views show the group tree of their report
     */
    boolean hasGroupTree() {
        return hasGroupTree;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportView addNewReportView( RenderData data ) {
        return addNewReportView( data, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportView addNewReportView( final RenderData data, final boolean closable ) {
        // Off the event thread, the call is run on it and waited for. The nested call then takes
        // the direct path below.
        if( !SwingUtilities.isEventDispatchThread() ) {
            final ReportView[] view = new ReportView[1];
            try {
                SwingUtilities.invokeAndWait( new Runnable() {
                    @Override
                    public void run() {
                        view[0] = addNewReportView( data, closable );
                    }
                } );
            } catch( InterruptedException e ) {
                // The interrupt flag is set again so that callers further up still see it.
                Thread.currentThread().interrupt();
                throw ViewerException.createViewerException( e );
            } catch( InvocationTargetException e ) {
                // The cause is thrown rather than the wrapper, so the caller sees the error from
                // creating the view.
                throw ViewerException.createViewerException( e.getCause() );
            }
            return view[0];
        }
        SwingReportView view = new SwingReportView( this, data );
        view.getStatusBar().setVisible( hasStatusBar );
        // The tab is added before it is selected. Selecting it fires the change listener, which
        // hands the view to the actions and the tool bar.
        tabs.addTab( data.getReportTitle(), view, closable );
        tabs.setSelectedComponent( view );
        // the page area, not the first box of the tool bar, gets the keys such as Page Down
        view.getReportPane().requestFocusInWindow();
        return view;
    }

    /**
     * Shows the title in the tab of the view; called from any thread.
     * @param view the view
     * @param title the title
     */
    void setTabTitle( final SwingReportView view, final String title ) {
        // The update is always queued, even on the event thread, so callers on any thread can use
        // it.
        SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
                int index = tabs.indexOfComponent( view );
                // The index is negative when the tab was closed before the queued task ran. Such a
                // title is dropped.
                if( index >= 0 ) {
                    tabs.setTitleAt( index, title );
                    tabs.setToolTipTextAt( index, title );
                }
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportView getCurrentReportView() {
        // This is null when no tab is open.
        return (ReportView)tabs.getSelectedComponent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleAreaClick( ScrollTarget target, RenderData data ) {
        // the part of the report opens in a new tab, at the place of the group
        RenderData copy = data.getCopy();
        // A null copy means the part cannot be opened. The message given for it names the offline
        // case.
        if( copy == null ) {
            viewerContext.showError( new ViewerException( Msg.getMsg( "error.link_not_available_in_offline" ) ), this );
            return;
        }
        if( target instanceof GroupTreeNode ) {
            copy.setReportTitle( ( (GroupTreeNode)target ).getName() );
        }
        // The cast holds because both paths of addNewReportView return a SwingReportView.
        SwingReportView view = (SwingReportView)addNewReportView( copy );
        // The target is set after the view is created, and the view's constructor has already
        // started loading.
        view.getReportPane().setScrollTarget( target );
    }

    /**
     * @return the folder the file dialogs of the viewer start in when the user chose none yet,
     *         null for the home folder
     */
    public String getDefaultExportDirectory() {
        return defaultExportDirectory;
    }

    /**
     * @param directory the folder the file dialogs of the viewer start in when the user chose none
     *            yet, null for the home folder
     */
    public void setDefaultExportDirectory( String directory ) {
        this.defaultExportDirectory = directory;
    }

    /**
     * @return the prompt values entered in this viewer, by prompt name in lower case; the views
     *         offer them when a report asks for the same prompts
     */
    Map getPromptValues() {
        return promptValues;
    }

    /**
     * Keeps the values of the prompts for the next report that asks for them.
     * @param prompts the prompts with their values
     */
    void setPrompts( PromptData[] prompts ) {
        // The lock is the map itself, so code reading it through getPromptValues must lock the
        // same map to see a consistent state.
        synchronized( promptValues ) {
            for( int i = 0; i < prompts.length; i++ ) {
                String name = prompts[i].getName();
                if( name != null && prompts[i].getPromptValueObject() != null ) {
                    // Keys are lower case, so names that differ only in case share one value. A
                    // later prompt with the same name overwrites the earlier one, and null values
                    // are never stored.
                    promptValues.put( name.toLowerCase(), prompts[i].getPromptValueObject() );
                }
            }
        }
    }

    /**
     * @return the last error shown by a view, null if none
     */
    Throwable getLastError() {
        return lastError;
    }

    /**
     * @param th the error a view has shown
     */
    void setLastError( Throwable th ) {
        this.lastError = th;
    }
}
