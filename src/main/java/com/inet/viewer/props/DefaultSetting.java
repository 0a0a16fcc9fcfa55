package com.inet.viewer.props;

/**
 * The keys of the viewer's default settings and the values they can take.
 */
public enum DefaultSetting {
    /** key: the view mode a report opens with */
    DEFAULT_VIEW_MODE,
    /** key: the zoom a report opens with */
    DEFAULT_ZOOM,
    /** value of DEFAULT_VIEW_MODE: one page */
    VALUE_VIEW_MODE_SINGLE_PAGE,
    /** value of DEFAULT_VIEW_MODE: two pages side by side */
    VALUE_VIEW_MODE_DOUBLE_PAGE,
    /** value of DEFAULT_VIEW_MODE: all pages one below the other */
    VALUE_VIEW_MODE_SINGLE_PAGE_CONTINUOUS,
    /** value of DEFAULT_VIEW_MODE: all pages, two side by side */
    VALUE_VIEW_MODE_DOUBLE_PAGE_CONTINUOUS,
    /** value of DEFAULT_ZOOM: a fixed zoom factor */
    VALUE_ZOOM_FACTOR,
    /** value of DEFAULT_ZOOM: fit the page width */
    VALUE_ZOOM_PAGE_WIDTH,
    /** value of DEFAULT_ZOOM: fit the page height */
    VALUE_ZOOM_PAGE_HEIGHT,
    /** value of DEFAULT_ZOOM: fit the whole page */
    VALUE_ZOOM_WHOLE_PAGE
}
