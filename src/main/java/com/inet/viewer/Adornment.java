package com.inet.viewer;

/**
 * The frame of a box (token 12): line style of each side, line width, rounding of the corners and
 * shadow. Line styles are 0 none, 2 double, 3 dashed, 4 dotted, any other value solid. Sizes are in
 * twips.
 */
class Adornment {

    /**
     * Side styles use the codes of the class comment. Any value other than 0, 2, 3 or 4 is drawn
     * solid.
     */
    final int topStyle;

    final int rightStyle;

    final int bottomStyle;

    final int leftStyle;

    /**
     * In twips, like the sizes of the corner rounding.
     */
    final int lineWidth;

    final int ellipseWidth;

    final int ellipseHeight;

    /**
     * Not 0 if the box casts a shadow.
     */
    final int shadow;

    /**
     * Creates an adornment with the values in the order of the stream.
     * @param topStyle line style of the top side
     * @param rightStyle line style of the right side
     * @param bottomStyle line style of the bottom side
     * @param leftStyle line style of the left side
     * @param lineWidth width of the lines
     * @param ellipseWidth width of the corner rounding
     * @param ellipseHeight height of the corner rounding
     * @param shadow not 0 for a shadow
     */
    Adornment( int topStyle, int rightStyle, int bottomStyle, int leftStyle, int lineWidth, int ellipseWidth, int ellipseHeight, int shadow ) {
        // Values are stored as read, with no range check, so an unknown style code keeps its
        // value.
        this.topStyle = topStyle;
        this.rightStyle = rightStyle;
        this.bottomStyle = bottomStyle;
        this.leftStyle = leftStyle;
        this.lineWidth = lineWidth;
        this.ellipseWidth = ellipseWidth;
        this.ellipseHeight = ellipseHeight;
        this.shadow = shadow;
    }
}
