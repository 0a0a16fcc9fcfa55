package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.Timer;

/**
 * The view of one report in a tab of the {@link SwingReportViewer}: the pages in a
 * {@link ReportScrollPane}, the navigation view (group tree and search) at its left and the status
 * bar below. The scroll pane fires the properties of the view on it.
 */
public class SwingReportView extends JPanel implements ReportView {

    private final SwingReportViewer viewer;

    private final RenderData renderData;

    private final StatusBar statusBar;

    private final SwingNavigationView navigationView;

    private final ReportScrollPane reportPane;

    private boolean exportEnabled = true;

    private boolean printEnabled = true;

    private Timer autoRefreshTimer;

    /**
     * Creates the view of a report and starts loading it.
     * @param viewer the viewer that shows the view
     * @param data the report
     */
    SwingReportView( SwingReportViewer viewer, RenderData data ) {
        super( new BorderLayout() );
        this.viewer = viewer;
        this.renderData = data;
        statusBar = new StatusBar( this );
        navigationView = new SwingNavigationView( this );
        // The pane is created before it joins the split pane, but it gets its data only at the end
        // of the constructor.
        reportPane = new ReportScrollPane( this, null, viewer.getViewerContext() );
        final JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, navigationView, reportPane );
        split.setBorder( null );
        split.setOneTouchExpandable( true );
        // the navigation view starts hidden; when it shows a tab it gets its preferred width and
        // the divider, which is hidden with it
        final int dividerSize = split.getDividerSize();
        split.setDividerSize( navigationView.isVisible() ? dividerSize : 0 );
        navigationView.addComponentListener( new ComponentAdapter() {
            @Override
            public void componentShown( ComponentEvent e ) {
                split.setDividerSize( dividerSize );
                // The navigation view gets its preferred width again each time it is shown, not
                // the divider position it had before it was hidden.
                split.resetToPreferredSizes();
            }

            @Override
            public void componentHidden( ComponentEvent e ) {
                split.setDividerSize( 0 );
            }
        } );
        add( split, BorderLayout.CENTER );
        add( statusBar, BorderLayout.SOUTH );
        // This call is last, so every part the pane reports to already exists and has been added
        // when loading starts.
        reportPane.setRenderData( data );
    }

    /**
     * Asks for the export options and exports the report, with the dialog placed on this view.
     * @return the running export, or null if the user canceled
     */
    @Override
    public ExportProgress export() {
        ViewerContext context = viewer.getViewerContext();
        // A context of another type gets a new SwingViewerContext just for this export. The export
        // dialog is then always the Swing one, even when the host has set its own context.
        SwingViewerContext swingContext = context instanceof SwingViewerContext ? (SwingViewerContext)context : new SwingViewerContext( viewer );
        return swingContext.export( this, getReportData() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Progress print( int fromPage, int toPage, boolean showDialog ) {
        // The page range is passed on as given. The caller tracks the printing through the
        // returned progress.
        PrintProgress p = new PrintProgress( this, fromPage, toPage, showDialog );
        p.startProgress();
        return p;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentPage() {
        return reportPane.getCurrentPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTotalPages() {
        return reportPane.getPageCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void goToPage( int page ) {
        reportPane.goToPage( page );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void nextPage() {
        reportPane.nextPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prevPage() {
        reportPane.previousPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void goToLastPage() {
        reportPane.goToLastPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportViewer getReportViewer() {
        return viewer;
    }

    /**
     * @return the viewer that shows this view
     */
    SwingReportViewer getViewer() {
        return viewer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderData getReportData() {
        return renderData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getZoomFactor() {
        return reportPane.getZoomFactor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setZoomFactor( float zoomFactor ) {
        reportPane.setZoomFactor( zoomFactor );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAutomaticZoomType( int type ) {
        reportPane.setAutoZoomType( type );
    }

    /**
     * Reloads the report every few seconds, without asking for prompts again.
     * @param seconds the interval in seconds, 0 or less to stop the automatic refresh
     */
    @Override
    public void setAutoRefresh( int seconds ) {
        // Any running timer is stopped first, so each call replaces the interval rather than
        // adding a second timer.
        if( autoRefreshTimer != null ) {
            autoRefreshTimer.stop();
            autoRefreshTimer = null;
        }
        if( seconds > 0 ) {
            // The interval is in milliseconds, so 30 seconds become 30000. Above 2147483 seconds
            // the product overflows int.
            autoRefreshTimer = new Timer( seconds * 1000, new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    // A Swing Timer fires on the event dispatch thread, so the reload is started
                    // from there.
                    reportPane.reloadWithoutPrompts();
                }
            } );
            autoRefreshTimer.start();
        }
    }

    /**
     * @return the scroll pane that shows the pages
     */
    ReportScrollPane getReportPane() {
        return reportPane;
    }

    /**
     * @return the navigation view with the group tree and the search
     */
    SwingNavigationView getNavigationView() {
        return navigationView;
    }

    /**
     * @return the navigation view with the group tree and the search
     */
    SwingNavigationView getSwingNavigationView() {
        return navigationView;
    }

    /**
     * @return -1 stopped or canceled, 0 not started, 1 loading, 2 done
     */
    int getLoadingStatus() {
        return reportPane.getLoadingStatus();
    }

    /**
     * Loads the report again; the prompts are asked again if the report says so.
     */
    void refresh() {
        reportPane.refresh();
    }

    /**
     * @param mode 1 hand, 2 text selection, 3 snapshot
     */
    void setMouseMode( int mode ) {
        reportPane.setMouseMode( mode );
        // The cursor is read back only after the mode is set, so it matches the new mode.
        reportPane.setCursor( reportPane.currentCursor() );
    }

    /**
     * @return 1 hand, 2 text selection, 3 snapshot
     */
    int getMouseMode() {
        return reportPane.getMouseMode();
    }

    /**
     * @param mode 1 single page, 2 double page, 4 continuous, 8 double continuous
     */
    void setViewMode( int mode ) {
        reportPane.setViewMode( mode );
    }

    /**
     * @return 1 single page, 2 double page, 4 continuous, 8 double continuous
     */
    int getViewMode() {
        return reportPane.getViewMode();
    }

    /**
     * @return true if the viewer has a group tree
     */
    boolean hasGroupTree() {
        return viewer.hasGroupTree();
    }

    /**
     * @return true if the group tree is shown
     */
    boolean isGroupTreeVisible() {
        return navigationView.isGroupTreeVisible();
    }

    /**
     * Shows or hides the group tree; it is never shown if the viewer has no group tree.
     * @param visible true to show it
     */
    void setGroupTreeVisible( boolean visible ) {
        // Passing true shows the tree only while the viewer has one. Passing false always hides
        // it.
        navigationView.setGroupTreeVisible( visible && hasGroupTree() );
    }

    /**
     * Loads the group tree of the report again.
     * @param data the report
     */
    void reloadGroupTree( RenderData data ) {
        navigationView.reloadGroupTree( data );
    }

    /**
     * @param enabled true if the report may be exported
     */
    void setExportEnabled( boolean enabled ) {
        boolean old = exportEnabled;
        exportEnabled = enabled;
        // Component.firePropertyChange sends no event when the old and new value are equal, so
        // setting the same value again notifies nobody.
        firePropertyChange( "ExportEnabled", old, enabled );
    }

    /**
     * @return true if the report may be exported; an archive can't be exported
     */
    boolean isExportEnabled() {
        // The stored flag may be true while export is still refused for an archive. Listeners of
        // "ExportEnabled" see only the stored flag.
        return exportEnabled && !( renderData instanceof com.inet.viewer.archive.ArchiveRenderData );
    }

    /**
     * @param enabled true if the report may be printed
     */
    void setPrintEnabled( boolean enabled ) {
        boolean old = printEnabled;
        printEnabled = enabled;
        firePropertyChange( "PrintEnabled", old, enabled );
    }

    /**
     * @return true if the report may be printed
     */
    boolean isPrintEnabled() {
        return printEnabled;
    }

    /**
     * Shows the title in the tab of the view.
     * @param title the title of the report
     */
    void setReportTitle( String title ) {
        viewer.setTabTitle( this, title );
    }

    /**
     * Tells the user that the server delivers only a part of the pages.
     * @param exceeded true if the report has more pages than the server delivers
     */
    void setPageLimitExceeded( boolean exceeded ) {
        // Passing false leaves the status message as it is. This method never clears it.
        if( exceeded ) {
            statusBar.setStatusMessage( Msg.getMsg( "statusbar.page_limit_exceeded" ), false );
        }
    }

    /**
     * Shows an error of this view to the user and keeps it as the viewer's last error.
     * @param th the error
     */
    void showError( Throwable th ) {
        // The error is stored before it is shown, so getLastError holds it from the moment the
        // context shows it.
        viewer.setLastError( th );
        viewer.getViewerContext().showError( th, this );
    }

    /**
     * Stops loading and the automatic refresh; called when the view is closed.
     */
    void close() {
        // The timer is stopped first, so no reload can start while loading is being stopped.
        setAutoRefresh( 0 );
        reportPane.setStopped( true );
        // The pane is marked stopped before the data is stopped, and the status bar is disposed
        // last.
        renderData.stop();
        statusBar.dispose();
    }
}
