package com.inet.viewer;

import java.awt.Component;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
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
        // A null component gives null, and a window is returned as itself, so a window is never
        // asked for its ancestor.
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
        // Only a button with an icon loses its text. An action without a SMALL_ICON keeps its name
        // as the label.
        if( button.getIcon() != null ) {
            button.setText( null );
            button.setToolTipText( (String)action.getValue( Action.SHORT_DESCRIPTION ) );
        }
        // So that a click on the button does not take the keyboard focus.
        button.setFocusable( false );
        button.setMargin( new java.awt.Insets( 1, 1, 1, 1 ) );
        return button;
    }

    /**
     * Creates the input panel of a single prompt value by the prompt type: a boolean panel for
     * type 8, a date panel with a calendar button for date (9), time (10) and datetime (15), else
     * a panel with a text field or a combo box of the default values.
     * @param dialog the dialog the panel is shown in
     * @param prompt the prompt
     * @return the panel
     */
    public static SwingSingleValuePromptPanel createSinglePromptPanel( JDialog dialog, PromptData prompt ) {
        // Only the remainder by 128 selects the panel, so type 136 gives 8 and the boolean panel.
        switch( prompt.getType() % 128 ) {
            case 8:
                return new SwingBooleanSingleValuePromptPanel( dialog, prompt );
            case 9:
            case 10:
            case 15:
                return new SwingDateSingleValuePromptPanel( dialog, prompt );
            default:
                return new SwingSingleValuePromptPanel( dialog, prompt );
        }
    }
}
