package com.inet.viewer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Presses the default button of the window (for example OK of the prompt dialog) when Enter is
 * typed in the editor of a combo box, whose own Enter binding is removed. While the list of the
 * combo box is open, Enter only closes the list.
 */
public class ActivateDefaultButtonListener extends KeyAdapter {

    private final JComboBox comboBox;

    /**
     * Creates the listener.
     * @param comboBox the combo box whose editor the listener is added to
     */
    public ActivateDefaultButtonListener( JComboBox comboBox ) {
        this.comboBox = comboBox;
    }

    /**
     * On Enter: closes the open list of the combo box, else presses the default button.
     */
    @Override
    public void keyPressed( KeyEvent e ) {
        // Only a plain Enter is handled; with any modifier held, the event passes on untouched.
        if( e.getKeyCode() != KeyEvent.VK_ENTER || e.getModifiersEx() != 0 ) {
            return;
        }
        // With the list open, Enter is consumed after closing the list, so the same key press does
        // not also press the default button.
        if( comboBox.isPopupVisible() ) {
            comboBox.setPopupVisible( false );
            e.consume();
            return;
        }
        JRootPane rootPane = SwingUtilities.getRootPane( comboBox );
        JButton button = rootPane == null ? null : rootPane.getDefaultButton();
        // Without a root pane, a default button, or an enabled default button, the event is not
        // consumed and goes on to other listeners.
        if( button != null && button.isEnabled() ) {
            e.consume();
            button.doClick();
        }
    }
}
