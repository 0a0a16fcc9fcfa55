package com.inet.viewer;

import java.beans.PropertyChangeListener;

/**
 * Report View.
 * Contains the paging,
 * Zooming, and text searching.
 *
 */
public interface ReportScrollView
{
    /**
     * Property if the zoom factor of the view is changed
     */
    public final static String ZOOM_FACTOR = "ZoomFactor";

    /**
     * Property if the current page of the view is changed
     */
    public final static String CURRENT_PAGE = "CurrentPage";

    /**
     * Property if the total page count is changed
     */
    public final static String TOTAL_PAGE_COUNT = "TotalPageCount";

    /**
     * Property if the view mode is changed
     */
    public final static String VIEW_MODE = "ViewMode";

    /**
     * Property if the view is at end of the report or not. This is important if no total page count is set.
     */
    public final static String VIEW_IS_AT_END_OF_REPORT = "ViewIsAtEndOfReport";

    /**
     * Reports an error
     *
     * @param t error
     */
    public void handleError( Throwable t );

    /**
     * Returns the Report Data
     *
     * @return report data
     */
    public RenderData getRenderData();

    /**
     * Reloads the data from the report
     */
    public void refresh();

    /**
     * recalculate the layout and fire repaint
     */
    public void refreshView();

    /**
     * sets the info text
     *
     * @param text text
     */
    public void setStatusMessage( String text );

    /**
     * go to next page
     */
    public void nextPage();

    /**
     * go to prev page
     */
    public void previousPage();

    /**
     * go to given page
     */
    public void goToPage( int number );

    /**
     * sets view mode.
     *
     * @param mode mode
     */
    public void setViewMode( int mode );

    /**
     * @return the current view mode
     */
    public int getViewMode();

    /**
     * add an property change listener to this view
     *
     * @param listener listener
     */
    public void addPropertyChangeListener( PropertyChangeListener listener );

    /**
     * remove an property change listener from this view
     *
     * @param listener listener
     */
    public void removePropertyChangeListener( PropertyChangeListener listener );
}
