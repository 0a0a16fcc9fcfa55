package com.inet.viewer;

/**
 * A place in the report that the scroll pane can go to and mark: it starts at a y position on one
 * page and ends at a y position on the same or a later page. The group tree nodes are scroll
 * targets, see {@link ReportScrollPane#setScrollTarget(ScrollTarget)}.
 */
public class ScrollTarget {

    /**
     * The top of the report; going there shows the first page and marks nothing.
     */
    public static final ScrollTarget TOP = new ScrollTarget( 1, 0, 1, 0 );

    private final int startPage;

    /**
     * Twips are 1/1440 inch, so 720 is half an inch below the top edge of the page.
     */
    private final int startY;

    private final int endPage;

    private final int endY;

    /**
     * Creates a scroll target.
     * @param startPage the first page, 1-based
     * @param startY the start on the first page, in twips from the top edge of the page
     * @param endPage the last page, 1-based
     * @param endY the end on the last page, in twips from the top edge of the page
     */
    public ScrollTarget( int startPage, int startY, int endPage, int endY ) {
        // All four fields are final and set only here, so one instance such as TOP can be shared.
        this.startPage = startPage;
        this.startY = startY;
        this.endPage = endPage;
        this.endY = endY;
    }

    /**
     * @return the first page, 1-based
     */
    public int getStartPage() {
        return startPage;
    }

    /**
     * @return the start on the first page, in twips from the top edge of the page
     */
    public int getStartY() {
        return startY;
    }

    /**
     * @return the last page, 1-based
     */
    public int getEndPage() {
        return endPage;
    }

    /**
     * @return the end on the last page, in twips from the top edge of the page
     */
    public int getEndY() {
        return endY;
    }
}
