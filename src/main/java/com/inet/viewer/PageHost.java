package com.inet.viewer;

import java.awt.Font;

/**
 * The view of one page as the {@link PageLoader} sees it: where the page data comes from, where it
 * is kept and who is told about report info, page info, prompts and errors. The loader also
 * notifies waiting threads on this object when it ends. Implemented by {@link PageView}.
 */
interface PageHost {

    /**
     * @return the data source of the report
     */
    RenderData getReportData();

    /**
     * @return the number of the page, starting at 1
     */
    int getPageNumber();

    /**
     * Called when the page data is loaded anew from the server; the fonts loaded for the old data
     * must be loaded again.
     */
    void clearFontCache();

    /**
     * @return the data of the page kept from an earlier load, or null
     */
    byte[] getPageData();

    /**
     * Keeps the loaded data of the page.
     * @param data the page data
     */
    void setPageData( byte[] data );

    /**
     * @return true if loading was canceled by the user
     */
    boolean isCanceled();

    /**
     * Shows an error that occurred while loading the page.
     * @param e the error
     */
    void showError( Throwable e );

    /**
     * @return true while the dialog that asks for the prompt values is open
     */
    boolean isPromptDialogOpen();

    /**
     * Asks the user for the values of the prompts. Returns immediately.
     * @param prompts the prompts the server needs
     */
    void requestPrompts( PromptData[] prompts );

    /**
     * Receives the report info of token 5.
     * @param info the report info
     * @return false to stop loading the page
     */
    boolean writeReportInfo( ReportInfo info );

    /**
     * Receives the page info of token 6, before anything of the page is drawn.
     * @param info the size, borders and timestamp of the page
     * @return false to stop loading the page
     */
    boolean writePageInfo( PageInfo info );

    /**
     * Returns a font embedded in the report.
     * @param fontID the id of the font data, starting at 1
     * @param kind the kind of the font data, greater than 0
     * @return the font
     */
    Font getEmbeddedFont( int fontID, int kind );
}
