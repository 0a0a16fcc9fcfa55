package com.inet.viewer;

/**
 * The report viewer: a tool bar and one {@link ReportView} per report, each in its own tab.
 */
public interface ReportViewer {

    /**
     * @param context the context that shows dialogs and errors for the viewer
     */
    void setViewerContext( ViewerContext context );

    /**
     * @return the context that shows dialogs and errors for the viewer
     */
    ViewerContext getViewerContext();

    /**
     * Closes all report views.
     */
    void closeAllReportViews();

    /**
     * @return the tool bar
     */
    ToolBar getToolBar();

    /**
     * @param hasStatusBar true if the report views show a status bar
     */
    void setHasStatusBar( boolean hasStatusBar );

    /**
     * @param hasGroupTree true if the report views show the group tree
     */
    void setHasGroupTree( boolean hasGroupTree );

    /**
     * Opens a report in a new closable tab and makes it the current view.
     * @param data the report
     * @return the new view
     */
    ReportView addNewReportView( RenderData data );

    /**
     * Opens a report in a new tab and makes it the current view.
     * @param data the report
     * @param closable true if the user can close the tab
     * @return the new view
     */
    ReportView addNewReportView( RenderData data, boolean closable );

    /**
     * @return the view in the selected tab, null if there is none
     */
    ReportView getCurrentReportView();

    /**
     * Opens the part of the report that a click on a group area leads to.
     * @param target the place in the report
     * @param data the report that was clicked
     */
    void handleAreaClick( ScrollTarget target, RenderData data );
}
