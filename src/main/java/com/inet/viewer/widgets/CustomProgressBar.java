package com.inet.viewer.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A small progress bar that draws a bar for value of total and a text like "12 of 40". While it is
 * indeterminate a block moves from left to right.
 */
public class CustomProgressBar extends JComponent {

    /**
     * Info string mode: no text.
     */
    public static final int INFO_NONE = 0;

    /**
     * Info string mode: value and total, for example "12M of 40M".
     */
    public static final int INFO_VALUE_OF_TOTAL = 1;

    /**
     * Info string mode: the percentage of value to total.
     */
    public static final int INFO_PERCENT = 2;

    /**
     * The timer of the bar: it moves the block of an indeterminate bar. Subclasses may use it for
     * their own updates.
     */
    protected Timer timer;

    private int total;

    private int value;

    private boolean indeterminate;

    private int infoStringMode = INFO_VALUE_OF_TOTAL;

    private Color background = Color.WHITE;

    private Color barColor = new Color( 140, 170, 220 );

    private String unit = "";

    private String divider = " / ";

    private int blockPosition;

    /**
     * Creates an empty bar.
     */
    public CustomProgressBar() {
        initGui();
    }

    /**
     * Sets up the look and the timer of the bar. Called by the constructor.
     */
    void initGui() {
        setPreferredSize( new Dimension( 60, 16 ) );
        timer = new Timer( 100, new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Steps of 5 run 0, 5, ... 95 and then wrap to 0. At 100 ms per tick, one sweep
                // takes 2 seconds.
                blockPosition = ( blockPosition + 5 ) % 100;
                repaint();
            }
        } );
    }

    /**
     * @param total the value at which the bar is full; 0 or less shows an empty bar
     */
    public void setTotal( int total ) {
        this.total = total;
        repaint();
    }

    /**
     * @return the value at which the bar is full
     */
    public int getTotal() {
        return total;
    }

    /**
     * @param value the current value
     */
    public void setValue( int value ) {
        this.value = value;
        repaint();
    }

    /**
     * @return the current value
     */
    public int getValue() {
        return value;
    }

    /**
     * Sets whether the bar shows a moving block instead of the value.
     * @param indeterminate true for a moving block
     */
    public void setIndeterminate( boolean indeterminate ) {
        this.indeterminate = indeterminate;
        if( indeterminate ) {
            // The timer runs only while the bar is indeterminate. blockPosition is kept across a
            // stop, so the block resumes where it was.
            timer.start();
        } else {
            timer.stop();
        }
        repaint();
    }

    /**
     * @param mode {@link #INFO_NONE}, {@link #INFO_VALUE_OF_TOTAL} or {@link #INFO_PERCENT}
     */
    public void setInfoStringMode( int mode ) {
        this.infoStringMode = mode;
        repaint();
    }

    /**
     * @param background the color of the empty part
     * @param bar the color of the bar
     */
    public void setBarColor( Color background, Color bar ) {
        this.background = background;
        this.barColor = bar;
        repaint();
    }

    /**
     * @param unit the unit written after value and total, for example "M"
     */
    public void setUnit( String unit ) {
        // There is no repaint here, so a new unit shows at the next paint.
        this.unit = unit;
    }

    /**
     * @param divider the text between value and total, for example " of "
     */
    public void setDivider( String divider ) {
        this.divider = divider;
    }

    /**
     * Stops the timer of the bar.
     */
    public void dispose() {
        if( timer != null ) {
            timer.stop();
        }
    }

    /**
     * Draws the bar and the info text.
     * @param g the graphics
     */
    @Override
    protected void paintComponent( Graphics g ) {
        Insets in = getInsets();
        int x = in.left;
        int y = in.top;
        int w = getWidth() - in.left - in.right;
        int h = getHeight() - in.top - in.bottom;
        g.setColor( isEnabled() ? background : UIManager.getColor( "Panel.background" ) );
        g.fillRect( x, y, w, h );
        // Returning here means a total of 0 is never divided by. A disabled bar shows only the
        // panel background.
        if( total <= 0 || !isEnabled() ) {
            return;
        }
        g.setColor( barColor );
        if( indeterminate ) {
            int block = w / 5;
            // The block is a fifth of the width and travels over the rest. For example, w 60 gives
            // a block of 12, and position 50 puts it at x + 24.
            g.fillRect( x + ( w - block ) * blockPosition / 100, y, block, h );
            return;
        }
        // The long product keeps w * value from overflowing int, and min makes a value above total
        // fill the bar. For example, w 60, value 12 and total 40 give 18 pixels.
        int barWidth = (int)( (long)w * Math.min( value, total ) / total );
        g.fillRect( x, y, barWidth, h );
        String text = null;
        if( infoStringMode == INFO_VALUE_OF_TOTAL ) {
            text = value + unit + divider + total + unit;
        } else if( infoStringMode == INFO_PERCENT ) {
            // For example, 12 of 40 gives "30%". The long keeps 100 * value from overflowing.
            text = ( 100L * value / total ) + "%";
        }
        if( text != null ) {
            FontMetrics fm = g.getFontMetrics();
            g.setColor( getForeground() != null ? getForeground() : Color.BLACK );
            // A baseline at (h + ascent - descent) / 2 centres the glyph box vertically in the
            // bar.
            g.drawString( text, x + ( w - fm.stringWidth( text ) ) / 2, y + ( h + fm.getAscent() - fm.getDescent() ) / 2 );
        }
    }
}
