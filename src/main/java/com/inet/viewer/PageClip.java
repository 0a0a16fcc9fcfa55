/*
 * Describes a rectangular area of a page with a tooltip and, optionally, a link. The link can be a
 * URL or a subreport URL with a tab name. Each link constructor sets the tooltip itself: the URL's
 * external form, or the tab name.
 */
package com.inet.viewer;

import java.net.URL;

/**
 * Hypertext link or drill-down link on some image part
 *
 */
class PageClip {

    // Type of link
    static final int LINKTYPE_SUBREPORT_ON_DEMAND = 0;
    static final int LINKTYPE_HYPERLINK = 1;
    static final int LINKTYPE_DRILLDOWN = 2;

    // Bounds
    int x, y, width, height;

    // Hyperlink
    URL url;
    String subReportURL, tabName;

    // Tooltip text
    String toolTip;

    // Link presentation
    String text;

    int gtn_index = -1;
    int gtn_kennungID = -1;

    // Link status
    static final int NEW = 0;
    static final int WAITING = 1;
    static final int WAS_SHOWN = 2;

    // Link type
    int linkType;

    PageClip(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    PageClip(int x, int y, int width, int height, int linkType, URL url) {
        this(x, y, width, height);
        this.linkType = linkType;
        this.url = url;
        // url must be non-null here, because toExternalForm is called on it.
        toolTip = url.toExternalForm();
    }

    PageClip(int x, int y, int width, int height, int linkType, String subReportURL,
                    String tabName) {
        this(x, y, width, height);
        this.linkType = linkType;
        this.subReportURL = subReportURL;
        this.tabName = tabName;
        toolTip = tabName;
    }

    PageClip(int x, int y, int width, int height, String toolTip) {
        this(x, y, width, height);
        this.toolTip = toolTip;
    }

    boolean contains(int x, int y) {
        // Bounds are half-open: a clip at x 10 with width 5 contains 10 to 14, but not 15.
        return x >= this.x && x - this.x < this.width && y >= this.y && y - this.y < this.height;
    }

    public String toString() {
        return "com.inet.viewer.PageClip [x=" + x + ", y=" + y + ", width=" + width + ", height="
               + height + ", url=" + url + ", linkType=" + linkType + ", toolTip=" + toolTip
               + ", text=" + text + ", subReport=" + subReportURL + "]";
    }

    public PageClip zoomByFactor( float zF ) {
        // The compound assignment truncates the float product back to int, so x 7 with factor 1.5
        // becomes 10. The object is changed in place and returned, so repeated calls compound the
        // scaling and the rounding.
        x *= zF;
        y *= zF;
        width *= zF;
        height *= zF;
        return this;
    }

}
