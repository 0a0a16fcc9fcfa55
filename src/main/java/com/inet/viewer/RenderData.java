package com.inet.viewer;

import java.util.Properties;

/**
 * The source of a report: it delivers the pages, fonts, group tree and search results of one
 * report, from the report server or from an archive.
 */
public interface RenderData {

    /**
     * Returns the data of a page as token stream.
     * @param page the 1-based page number
     * @return the page data
     * @throws ViewerException if the report needs prompts or fails
     */
    byte[] getPageData( int page );

    /**
     * Renders the report again and returns the data of a page.
     * @param page the 1-based page number
     * @return the page data
     */
    byte[] refreshPageData( int page );

    /**
     * Returns the number of pages. It waits until the report is rendered.
     * @return the page count, less than 1 if unknown
     */
    int getPageCount();

    /**
     * @return true if the report has more pages than the server delivers
     */
    boolean isPageLimitExceeded();

    /**
     * Returns the data of an embedded font.
     * @param fontId the 1-based id of the font
     * @return the font data or null if there is no such font
     */
    byte[] getFontData( int fontId );

    /**
     * @return the group tree of the report as token stream
     */
    byte[] getGroupTree();

    /**
     * Searches a text in the report.
     * @param phrase the text to search
     * @param startPage the page to start at
     * @param flags 1 whole word, 2 case sensitive, 4 regular expression
     * @return the search results as token stream
     */
    byte[] search( String phrase, int startPage, int flags );

    /**
     * Returns one chunk of the report exported to a format. The chunks are asked for in order,
     * starting at 1, until null is returned.
     * @param exportProps the export properties, "export_fmt" the format and "file" the target file
     * @param chunk the 1-based number of the chunk
     * @return the bytes of the chunk, null after the last chunk
     * @throws ViewerException if the report can't be exported to the format
     */
    byte[] getExportChunk( Properties exportProps, int chunk );

    /**
     * Tells the server that the report is still in use so it stays in the server's cache.
     * @throws ViewerException if the report is no longer in the cache
     */
    void resetServerCacheTimeout();

    /**
     * @return the properties of the report that are sent with each request
     */
    Properties getProperties();

    /**
     * @param key the key
     * @return the value of the report property
     */
    String getReportProperty( String key );

    /**
     * @param key the key
     * @param value the value of the report property
     */
    void setReportProperty( String key, String value );

    /**
     * @return the title of the report
     */
    String getReportTitle();

    /**
     * @param title the title of the report
     */
    void setReportTitle( String title );

    /**
     * @return true if the prompts are asked again on refresh
     */
    boolean isPromptOnRefresh();

    /**
     * @param promptOnRefresh true if the prompts are asked again on refresh
     */
    void setPromptOnRefresh( boolean promptOnRefresh );

    /**
     * @return a copy with the same location and properties, or null if the data can't be copied
     */
    RenderData getCopy();

    /**
     * Stops all running requests.
     */
    void stop();
}
