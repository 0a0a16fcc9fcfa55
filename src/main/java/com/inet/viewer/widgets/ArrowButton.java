package com.inet.viewer.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A small button that shows a filled triangle pointing in one direction, for example the
 * selection part of a {@link DropDownButton}. The triangle can be moved sideways with
 * {@link #setDeltaX(int)}.
 */
public class ArrowButton extends JButton {

    /** The length of the triangle's sides in pixels. */
    private static final int ARROW_SIZE = 7;

    private final int direction;

    private int deltaX;

    /**
     * Creates the button.
     * @param direction the direction of the arrow: SwingConstants.NORTH, SOUTH, EAST or WEST
     */
    public ArrowButton( int direction ) {
        this.direction = direction;
        setFocusPainted( false );
    }

    /**
     * Moves the arrow sideways from the centre of the button.
     * @param deltaX the shift in pixels, positive to the right
     */
    public void setDeltaX( int deltaX ) {
        this.deltaX = deltaX;
        repaint();
    }

    /**
     * The button is as wide as the arrow with a small margin, plus the insets of its border.
     */
    @Override
    public Dimension getPreferredSize() {
        java.awt.Insets insets = getInsets();
        // The width adds |deltaX| so that a shifted arrow still fits. For example, ARROW_SIZE 7
        // plus a margin of 4 with deltaX -3 gives 14 plus the left and right insets. The height
        // ignores deltaX because the shift is only sideways.
        return new Dimension( ARROW_SIZE + 4 + Math.abs( deltaX ) + insets.left + insets.right, ARROW_SIZE + 4 + insets.top + insets.bottom );
    }

    /**
     * Paints the button and the arrow over it, grey when the button is disabled.
     */
    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        // Integer division gives half = 3 and half / 2 = 1. The +1 on the far side makes the base
        // 7 pixels long, from cx - 3 to cx + 4.
        int half = ARROW_SIZE / 2;
        int cx = getWidth() / 2 + deltaX;
        int cy = getHeight() / 2;
        Polygon arrow = new Polygon();
        switch( direction ) {
            case SwingConstants.NORTH:
                arrow.addPoint( cx - half, cy + half / 2 + 1 );
                arrow.addPoint( cx + half + 1, cy + half / 2 + 1 );
                arrow.addPoint( cx, cy - half / 2 - 1 );
                break;
            case SwingConstants.SOUTH:
                arrow.addPoint( cx - half, cy - half / 2 );
                arrow.addPoint( cx + half + 1, cy - half / 2 );
                arrow.addPoint( cx, cy + half / 2 + 1 );
                break;
            case SwingConstants.WEST:
                arrow.addPoint( cx + half / 2 + 1, cy - half );
                arrow.addPoint( cx + half / 2 + 1, cy + half + 1 );
                arrow.addPoint( cx - half / 2 - 1, cy );
                break;
            // Any direction other than NORTH, SOUTH or WEST draws this east arrow.
            default: // EAST
                arrow.addPoint( cx - half / 2, cy - half );
                arrow.addPoint( cx - half / 2, cy + half + 1 );
                arrow.addPoint( cx + half / 2 + 1, cy );
        }
        // UIManager gives null for a key the look and feel has no color for, so black is the
        // fallback.
        Color color = isEnabled() ? UIManager.getColor( "controlText" ) : UIManager.getColor( "controlShadow" );
        g.setColor( color != null ? color : Color.BLACK );
        g.fillPolygon( arrow );
    }
}
