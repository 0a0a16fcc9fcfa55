package com.inet.viewer;

/**
 * Server side information about one report page object
 *
 */
class PageInfo {

    //
    // Attributes
    //
    private int pageNr;

    //
    // Position attributes
    //
    private int pageWidth;
    /**
     * Page size in the server's units; this class does not convert them.
     */
    private int pageHeight;
    /**
     * The four border values are stored as given, with no check against the page size.
     */
    private int westBorder;
    private int northBorder;
    private int eastBorder;
    private int southBorder;
    /**
     * The value is stored as given; this class does not interpret it.
     */
    private int pageAlign;

    /**
     * The timestamp of when it was last changed (timestamp ms), 0 if it was not changed.
     */
    private long timestamp;

    //
    // Setter/Getter
    //

    /**
     * Set the valid to pageNr
     */
    void setPageNr(int pageNr) {
        this.pageNr = pageNr;
    }

    /**
     * Get the pageNr to valid for
     */
    int getPageNr() {
        return pageNr;
    }

    /**
     * Set the valid to pageWidth
     */
    void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    /**
     * Get the pageWidth to valid for
     */
    int getPageWidth() {
        return pageWidth;
    }

    /**
     * Set the valid to pageHeight
     */
    void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    /**
     * Get the pageHeight to valid for
     */
    int getPageHeight() {
        return pageHeight;
    }

    /**
     * Set the valid to westBorder
     */
    void setWestBorder(int westBorder) {
        this.westBorder = westBorder;
    }

    /**
     * Get the westBorder to valid for
     */
    int getWestBorder() {
        return westBorder;
    }

    /**
     * Set the valid to northBorder
     */
    void setNorthBorder(int northBorder) {
        this.northBorder = northBorder;
    }

    /**
     * Get the northBorder to valid for
     */
    int getNorthBorder() {
        return northBorder;
    }

    /**
     * Set the valid to eastBorder
     */
    void setEastBorder(int eastBorder) {
        this.eastBorder = eastBorder;
    }

    /**
     * Get the eastBorder to valid for
     */
    int getEastBorder() {
        return eastBorder;
    }

    /**
     * Set the valid to southBorder
     */
    void setSouthBorder(int southBorder) {
        this.southBorder = southBorder;
    }

    /**
     * Get the southBorder to valid for
     */
    int getSouthBorder() {
        return southBorder;
    }

    void setPageAlign(int pageAlign) {
        this.pageAlign = pageAlign;
    }

    int getPageAlign() {
        return pageAlign;
    }
    
    /**
     * Get the last time the page was modified. 0 if the page was not modified.
     */
    long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the last time the page was modified. Use 0 if the page was not changed.
     */
    void setTimestamp( long timestamp ) {
        this.timestamp = timestamp;
    }

}
