package com.inet.viewer.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The panel to edit the margins of the printed page. The margins are the distances of the printable
 * area (MediaPrintableArea in the print dialog's attribute set) from the edges of the paper, shown
 * for the page as it is printed, that is after the orientation turned it.
 */
public class MarginsPanel extends JPanel implements ActionListener {

    /**
     * Keys of the labels, in the order left, top, right, bottom.
     */
    private static final String[] LABELS = { "label.leftmargin", "label.topmargin", "label.rightmargin", "label.bottommargin" };

    private final SwingPrintDialog printDialog;

    /**
     * The fields for the left, top, right and bottom margin.
     */
    private final JTextField[] fields = new JTextField[4];

    /**
     * Creates the panel.
     * @param printDialog the dialog whose attribute set the panel edits
     */
    MarginsPanel( SwingPrintDialog printDialog ) {
        this.printDialog = printDialog;
        String units = SwingPrintDialog.getMsg( SwingPrintDialog.getUnits() == Size2DSyntax.MM ? "label.millimetres" : "label.inches" );
        setBorder( BorderFactory.createTitledBorder( SwingPrintDialog.getMsg( "border.margins" ) + " (" + units + ")" ) );
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout( gbl );
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = SwingPrintDialog.INSETS_COMPONENT;
        gbc.weighty = 1;
        // Two rows: left and right, then top and bottom.
        int[] order = { 0, 2, 1, 3 };
        // Fields are stored by side, not by layout order, so fields[i] always matches margins[i]
        // (left, top, right, bottom).
        for( int i = 0; i < order.length; i++ ) {
            int side = order[i];
            fields[side] = new JTextField( 6 );
            fields[side].setName( "Vtf_" + LABELS[side] );
            fields[side].addActionListener( this );
            // Leaving a field applies it too, so a value typed without Enter is not lost.
            fields[side].addFocusListener( new FocusAdapter() {
                @Override
                public void focusLost( FocusEvent e ) {
                    applyMargins();
                }
            } );
            JLabel label = new JLabel( SwingPrintDialog.getMsg( LABELS[side] ), JLabel.TRAILING );
            label.setLabelFor( fields[side] );
            gbc.weightx = 0;
            gbc.gridwidth = 1;
            SwingPrintDialog.addToGB( label, this, gbl, gbc );
            gbc.weightx = 1;
            // The second field of each pair ends the row, giving left|right, then top|bottom.
            gbc.gridwidth = i % 2 == 1 ? GridBagConstraints.REMAINDER : 1;
            SwingPrintDialog.addToGB( fields[side], this, gbl, gbc );
        }
    }

    /**
     * Writes the edited margins to the attribute set when the user presses enter in a field.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        applyMargins();
    }

    /**
     * Updates the panel after the paper or the printer changed. The first call shows the margins of
     * the printable area in the attribute set; later calls keep the shown margins and fit the
     * printable area to the new paper.
     */
    public void updateInfo() {
        // Empty fields mean nothing was shown yet. If the set has no printable area they stay
        // empty, and the next call tries again.
        if( fields[0].getText().length() == 0 ) {
            showMargins();
        } else {
            applyMargins();
        }
    }

    /**
     * Writes the shown margins to the attribute set. Input that is no number or leaves no printable
     * area is replaced by the margins of the attribute set.
     */
    private void applyMargins() {
        try {
            float[] margins = new float[4];
            for( int i = 0; i < 4; i++ ) {
                // Any field that fails aborts all four, so no partial margins are written. "12,5"
                // is read as 12.5.
                margins[i] = Float.parseFloat( fields[i].getText().trim().replace( ',', '.' ) );
            }
            setMargins( printDialog.attributeSet, margins, SwingPrintDialog.getUnits() );
        } catch( IllegalArgumentException e ) {
            // NumberFormatException, or MediaPrintableArea refused a negative position or size
        }
        // Always runs, so rejected input is replaced by the stored margins and accepted input is
        // shown rounded.
        showMargins();
    }

    /**
     * Shows the margins of the printable area in the attribute set; empty fields if it has none.
     */
    private void showMargins() {
        float[] margins = getMargins( printDialog.attributeSet, SwingPrintDialog.getUnits() );
        for( int i = 0; i < 4; i++ ) {
            // Rounds to two decimals: 25.4001 shows as "25.4", 12.345 as "12.35".
            fields[i].setText( margins == null ? "" : String.valueOf( Math.round( margins[i] * 100 ) / 100f ) );
        }
    }

    /**
     * Sets the printable area of the attributes from the margins of the printed page. The paper is
     * the media of the attributes, else the default media of the printer.
     * @param attributes the attributes of the print job, with its media and orientation
     * @param margins the left, top, right and bottom margin of the page as printed
     * @param units the units of the margins, Size2DSyntax.MM or INCH
     * @throws IllegalArgumentException if a margin is negative or the margins leave no printable area
     */
    public static void setMargins( PrintRequestAttributeSet attributes, float[] margins, int units ) {
        MediaSize size = getMediaSize( attributes );
        if( size == null ) {
            // Unknown paper leaves the attributes unchanged.
            return;
        }
        int turn = getTurn( attributes );
        float[] paper = new float[4];
        for( int i = 0; i < 4; i++ ) {
            // Page sides to paper sides. With landscape (turn 1), paper left = page top, paper top
            // = page right, paper right = page bottom and paper bottom = page left.
            paper[i] = margins[( i + turn ) % 4];
        }
        // Replaces any earlier printable area of the set. A4 portrait is 210 mm wide, so left 20
        // and right 15 give a width of 175.
        attributes.add( new MediaPrintableArea( paper[0], paper[1], size.getX( units ) - paper[0] - paper[2], size.getY( units ) - paper[1] - paper[3], units ) );
    }

    /**
     * Returns the margins of the printed page that the printable area of the attributes leaves.
     * @param attributes the attributes of the print job
     * @param units the units of the margins, Size2DSyntax.MM or INCH
     * @return the left, top, right and bottom margin, null if the attributes have no printable area
     *         or the paper is unknown
     */
    static float[] getMargins( PrintRequestAttributeSet attributes, int units ) {
        MediaPrintableArea area = (MediaPrintableArea)attributes.get( MediaPrintableArea.class );
        MediaSize size = getMediaSize( attributes );
        if( area == null || size == null ) {
            return null;
        }
        float[] paper = { area.getX( units ), area.getY( units ), size.getX( units ) - area.getX( units ) - area.getWidth( units ),
                        size.getY( units ) - area.getY( units ) - area.getHeight( units ) };
        int turn = getTurn( attributes );
        float[] margins = new float[4];
        for( int i = 0; i < 4; i++ ) {
            // The inverse of setMargins, so setMargins followed by getMargins gives the same
            // margins back.
            margins[( i + turn ) % 4] = paper[i];
        }
        return margins;
    }

    /**
     * Returns by how many quarter turns the printed page lies on the paper: landscape brings the
     * top of the page to the left edge of the paper, so the paper's left margin is the page's top
     * margin.
     */
    private static int getTurn( PrintRequestAttributeSet attributes ) {
        Object orientation = attributes.get( OrientationRequested.class );
        // No orientation in the set counts as portrait.
        return orientation == OrientationRequested.LANDSCAPE ? 1
                        : orientation == OrientationRequested.REVERSE_PORTRAIT ? 2 : orientation == OrientationRequested.REVERSE_LANDSCAPE ? 3 : 0;
    }

    /**
     * Returns the size of the paper: the media of the attributes, else the default media of the
     * printer.
     */
    private static MediaSize getMediaSize( PrintRequestAttributeSet attributes ) {
        Media media = (Media)attributes.get( Media.class );
        // The media can be a tray or another name without a size; the printer's default paper is
        // then used.
        if( !( media instanceof MediaSizeName ) && SwingPrintDialog.printService != null ) {
            media = (Media)SwingPrintDialog.printService.getDefaultAttributeValue( Media.class );
        }
        // Also null when the name has no known size.
        return media instanceof MediaSizeName ? MediaSize.getMediaSizeForName( (MediaSizeName)media ) : null;
    }
}
