package com.inet.viewer;

/**
 * The view that starts a text search and shows its results. {@link SearchProgress} and
 * {@link SearchLoader} report the results and the end of a search to it.
 */
interface SearchView {

    /**
     * The name of the search tab in the navigation view.
     */
    String TAB_SEARCH = "search";

    /**
     * @return the report to search
     */
    RenderData getReportData();

    /**
     * Adds one hit of the running search.
     * @param pre the text before the hit
     * @param result the text of the hit
     * @param post the text after the hit
     * @param chunks the places of the hit in the report
     */
    void addSearchResult( String pre, String result, String post, SearchChunk[] chunks );

    /**
     * Called when a run of the search ends.
     * @param lastPage the page where the run stopped, -1 if the whole report was searched
     * @param timestamp the timestamp of the searched report
     */
    void endSearch( int lastPage, long timestamp );

    /**
     * Shows an error of the search.
     * @param t the error
     */
    void showError( Throwable t );

    /**
     * Called when the search was canceled or failed.
     */
    void cancelSearch();
}
