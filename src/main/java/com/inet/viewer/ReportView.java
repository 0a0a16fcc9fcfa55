package com.inet.viewer;

import java.beans.PropertyChangeListener;

/**
 * The view of one report in the viewer, shown in its own tab. Its properties "ZoomFactor",
 * "CurrentPage", "TotalPageCount", "LoadingStatus", "ViewMode", "ViewIsAtEndOfReport" and
 * "Timestamp" are sent to the property change listeners.
 */
public interface ReportView {

    /**
     * Asks for the export options and exports the report.
     * @return the running export, or null if the user canceled
     */
    ExportProgress export();

    /**
     * Prints pages of the report.
     * @param fromPage the first page, 1-based
     * @param toPage the last page, -1 for the last page of the report
     * @param showDialog true to let the user choose printer and options
     * @return the running print, or null if the user canceled
     */
    Progress print( int fromPage, int toPage, boolean showDialog );

    /**
     * @return the status bar of the view
     */
    StatusBar getStatusBar();

    /**
     * @return the current page, 1-based
     */
    int getCurrentPage();

    /**
     * @return the number of pages, Integer.MAX_VALUE while unknown
     */
    int getTotalPages();

    /**
     * @param page the page to show, 1-based
     */
    void goToPage( int page );

    /**
     * Shows the next page.
     */
    void nextPage();

    /**
     * Shows the previous page.
     */
    void prevPage();

    /**
     * Shows the last page.
     */
    void goToLastPage();

    /**
     * @return the viewer of this view
     */
    ReportViewer getReportViewer();

    /**
     * @return the report of this view
     */
    RenderData getReportData();

    /**
     * @return the zoom factor, 1.0 is 100 %
     */
    float getZoomFactor();

    /**
     * @param zoomFactor the zoom factor, 1.0 is 100 %
     */
    void setZoomFactor( float zoomFactor );

    /**
     * @param type 0 fixed zoom factor, 1 page width, 2 page height, 3 whole page
     */
    void setAutomaticZoomType( int type );

    /**
     * @param seconds the interval of the automatic refresh in seconds, 0 for none
     */
    void setAutoRefresh( int seconds );

    /**
     * @param listener a listener for the properties of the view
     */
    void addPropertyChangeListener( PropertyChangeListener listener );

    /**
     * @param listener the listener to remove
     */
    void removePropertyChangeListener( PropertyChangeListener listener );
}
