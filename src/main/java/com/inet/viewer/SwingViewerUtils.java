package com.inet.viewer;

import java.awt.Component;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Static helper methods for the Swing components of the viewer.
 */
public class SwingViewerUtils {

    /**
     * Returns the window that contains the component.
     * @param comp the component, can be null
     * @return the window, the component itself if it is a window, or null
     */
    public static Window getParentWindow( Component comp ) {
        if( comp == null || comp instanceof Window ) {
            return (Window)comp;
        }
        return SwingUtilities.getWindowAncestor( comp );
    }

    /**
     * Creates a small button for a tool bar that shows the icon of the action and its name as
     * tool tip.
     * @param action the action of the button
     * @return the button
     */
    public static JButton createToolBarButton( Action action ) {
        JButton button = new JButton( action );
        if( button.getIcon() != null ) {
            button.setText( null );
            button.setToolTipText( (String)action.getValue( Action.NAME ) );
        }
        button.setFocusable( false );
        button.setMargin( new java.awt.Insets( 1, 1, 1, 1 ) );
        return button;
    }
}
