package com.inet.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * The icon of a closable tab: an optional icon followed by a small X that closes the tab. The
 * {@link JTabbedPaneWithCloseIcons} sets its status from the mouse and asks for the bounds of the X.
 */
class CloseTabIcon implements Icon {

    private static final int X_SIZE = 8;

    private static final int GAP = 4;

    private final Icon icon;

    /**
     * The state of the X: 1 normal, 2 pressed, 3 rollover.
     */
    int status = 1;

    /**
     * True if the X is shown and closes the tab.
     */
    boolean showX;

    /**
     * Updated on every paint; before the first paint it is empty.
     */
    private final Rectangle bounds = new Rectangle();

    /**
     * Creates the icon of a tab.
     * @param icon the icon shown before the X, can be null
     * @param closable true if the X is shown
     */
    CloseTabIcon( Icon icon, boolean closable ) {
        this.icon = icon;
        this.showX = closable;
    }

    /**
     * Paints the icon and the X, and remembers where the X is.
     * @param c the tabbed pane
     * @param g the graphics
     * @param x the left position in the tabbed pane
     * @param y the top position in the tabbed pane
     */
    @Override
    public void paintIcon( Component c, Graphics g, int x, int y ) {
        int xPos = x;
        if( icon != null ) {
            // The inner icon is centred on the icon height. A 16 pixel icon gets offset 0 and the
            // X starts at y + (16 - 8) / 2 = y + 4.
            icon.paintIcon( c, g, x, y + ( getIconHeight() - icon.getIconHeight() ) / 2 );
            xPos += icon.getIconWidth() + GAP;
        }
        int yPos = y + ( getIconHeight() - X_SIZE ) / 2;
        // The hit area reaches 2 pixels beyond the X on each side, 12 by 12 for the 8 pixel X. It
        // is set even when the X is hidden.
        bounds.setBounds( xPos - 2, yPos - 2, X_SIZE + 4, X_SIZE + 4 );
        if( !showX ) {
            return;
        }
        // Works on a copy so the colour and stroke do not leak into the caller's graphics; it is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D)g.create();
        // Pressed gets a gray background and rollover a light gray one; the normal state has none.
        if( status == 3 || status == 2 ) {
            g2.setColor( status == 2 ? Color.GRAY : Color.LIGHT_GRAY );
            g2.fillRect( bounds.x, bounds.y, bounds.width, bounds.height );
        }
        g2.setColor( status == 1 ? Color.DARK_GRAY : Color.BLACK );
        g2.setStroke( new BasicStroke( 1.5f ) );
        g2.drawLine( xPos, yPos, xPos + X_SIZE, yPos + X_SIZE );
        g2.drawLine( xPos + X_SIZE, yPos, xPos, yPos + X_SIZE );
        g2.dispose();
    }

    /**
     * @return the bounds of the X in the tabbed pane, as last painted
     */
    Rectangle getBounds() {
        return bounds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIconWidth() {
        // For example, a 16 pixel icon with the X is 16 + 4 + 8 + 4 = 32 wide.
        return ( icon != null ? icon.getIconWidth() + GAP : 0 ) + ( showX ? X_SIZE + GAP : 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIconHeight() {
        // At least 12 high, so the hit area of the X fits.
        return Math.max( icon != null ? icon.getIconHeight() : 0, X_SIZE + 4 );
    }
}
