package com.inet.viewer;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.border.AbstractBorder;

/**
 * The border of the group tree row that was clicked last: a dashed frame around the icon of the
 * row. It takes no space.
 */
public class GroupTreeDashedBorder extends AbstractBorder {

    /**
     * One-pixel dashes with one-pixel gaps.
     */
    private static final BasicStroke DASHED = new BasicStroke( 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 1f, 1f }, 0f );

    private final int iconWidth;

    /**
     * @param iconWidth the width of the icon to frame
     */
    public GroupTreeDashedBorder( int iconWidth ) {
        this.iconWidth = iconWidth;
    }

    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
        // Draws on a copy so the stroke and colour do not carry over to the caller's graphics.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setColor( c.getForeground() );
        g2.setStroke( DASHED );
        // The frame is never wider than the component. The -1 keeps the right and bottom lines
        // inside the area.
        g2.drawRect( x, y, Math.min( iconWidth, width ) - 1, height - 1 );
        g2.dispose();
    }
}
