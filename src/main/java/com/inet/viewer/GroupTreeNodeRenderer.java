package com.inet.viewer;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer class for the GroupTree
 */
public class GroupTreeNodeRenderer extends DefaultTreeCellRenderer implements PropertyChangeListener {

    /**
     * All icons load in the static initializer through createImageIcon. A missing resource leaves
     * the icon null.
     */
    private static final ImageIcon ICON_GROUP = createImageIcon("images/groupnode.gif");
    private static final ImageIcon ICON_GROUP_EXPANDED = createImageIcon("images/groupnodeexp.gif");
    private static final ImageIcon ICON_MAGNIFIER = createImageIcon("images/groupnode_magnifier.gif");
    private static final ImageIcon ICON_ROOT = createImageIcon("images/rootnode.gif");

    static final ImageIcon drilldownButton = createImageIcon("images/drilldown_button.gif");

    // Row index of the node that is displayed with the dashed border,
    // set through property change events
    private int selectedNodeIndex = -1;

    // Copies of the original selected and non-selected colors, so that the
    // colors are never set to null.
    private Color origBSColor, origBNSColor, origTextSColor, origTextNSColor;

    // custom border to make the clicked dot-image appear as dashed
    private Border dashedBorder = new GroupTreeDashedBorder( ICON_GROUP.getIconWidth() );

    /**
     * This is the default constructor
     */
    public GroupTreeNodeRenderer() {
        super();
        // The defaults are copied once, right after super(). The renderer then only uses these
        // copies, so a null default becomes transparent rather than null.
        origBSColor = cloneColor( getBackgroundSelectionColor() );
        origBNSColor = cloneColor( getBackgroundNonSelectionColor() );
        origTextSColor = cloneColor( getTextSelectionColor() );
        origTextNSColor = cloneColor( getTextNonSelectionColor() );
    }

    /*
     * Clones the color.
     * @param col The color to clone.
     * @return A clone of col, or a fully transparent color if col is null.
     */
    private Color cloneColor( Color col ) {
        if( col == null ) {
            // A missing color becomes fully transparent black, so setBackground and setForeground
            // never receive null.
            return new Color( 0, 0, 0, 0 );
        } else {
            return new Color( col.getRed(), col.getGreen(), col.getBlue(), col.getAlpha() );
        }
    }

    /**
     * Returns the renderer and sets the icon depending on the parameters
     * supplied.
     * 
     * @param tree
     *            JTree
     * @param value
     *            Object
     * @param sel
     *            boolean
     * @param expanded
     *            boolean
     * @param leaf
     *            boolean
     * @param row
     *            int
     * @param hasFocus
     *            boolean
     * @return Component
     */
    public Component getTreeCellRendererComponent( final JTree tree, final Object value, final boolean sel,
            final boolean expanded, final boolean leaf, final int row, final boolean hasFocus ) {

        // The superclass sets the text, icon, border and colors; everything below overrides them
        // for this row.
        super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );

        // the dashed border is only shown if the node is not selected
        // (otherwise it wouldn't be visible)
        if( !sel && selectedNodeIndex == row ) {
            // The row matches the index from the last property change but is not selected. It
            // keeps the non-selection colors and only gains the dashed border.
            setBorder( dashedBorder );
            setBackground( origBNSColor );
            setForeground( origTextNSColor );
        } else {
            setBorder( null );
            setBackground( sel ? origBSColor : origBNSColor );
            setForeground( sel ? origTextSColor : origTextNSColor );
        }
        // Without opacity the label would not paint the background set above.
        setOpaque( true );

        // set the icon:
        if( row == 0 ) {// if it's the root node (index = 0), set the root-icon
            // This is chosen by row, not by node, so whatever node is shown at row 0 gets the root
            // icon.
            setIcon( ICON_ROOT );
        } else if( isMagnifier( value ) ) {// if it's the magnifier node, set the magnifier-icon
            setIcon( ICON_MAGNIFIER );
        } else if( expanded ) {// if it's a normal node and it's expanded, set
            // expanded-icon
            setIcon( ICON_GROUP_EXPANDED );
        } else { // set normal icon
            setIcon( ICON_GROUP );
        }
        return this;
    }

    /**
     * Checks if the given node is a magnifier node
     * @param value node
     * @return true if it is a magnifier node
     */
    private boolean isMagnifier( final Object value ) {
        // The value must be a DefaultMutableTreeNode holding a GroupTreeNode, otherwise this
        // throws ClassCastException. Request type 3 marks the magnifier node.
        int reqType = ( ( GroupTreeNode )( ( DefaultMutableTreeNode )value ).getUserObject() ).getRequestType();
        if( reqType == 3 ) {
            return true;
        }
        return false;
    }

    /**
     * Loads an image resource relative to the SwingGroupView class
     * @param path the relative path to a GIF or PNG image
     * @return an ImageIcon from the given path location, or null if it was not found
     */
    private static ImageIcon createImageIcon( String path ) {
        URL imgURL = SwingGroupView.class.getResource( path );
        if( imgURL != null ) {
            return new ImageIcon( imgURL );
        }
        // The error is reported and null is returned; setIcon(null) then shows no icon.
        ViewerUtils.error( Msg.getMsg( "grouptree.could_not_find_path" ) + ' ' + path );
        return null;
    }

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange( final PropertyChangeEvent evt ) {
        // The new value must be an Integer, or the cast throws. The initial -1 matches no row, so
        // no dashed border is drawn until an event arrives.
        selectedNodeIndex = ( ( Integer )evt.getNewValue() ).intValue();
    }
}
