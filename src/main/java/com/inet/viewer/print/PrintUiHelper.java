package com.inet.viewer.print;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JRadioButton;

import com.inet.viewer.i18n.Messages;

/**
 * The owner of the print dialog's panels under the names that {@link ChromaticityPanel} uses. It is
 * the base class of {@link SwingPrintDialog}, so both sets of names reach the same attribute set,
 * flavor and printer.
 */
abstract class PrintUiHelper extends JDialog {

    /**
     * The texts of the print dialog; the keys are in the message bundle of the viewer.
     */
    static final ResourceBundle messageRB = ResourceBundle.getBundle( "com.inet.viewer.i18n.messages" );

    /**
     * The chosen printer. It is static because the media panel reads it through the class name;
     * it keeps the last choice for the next dialog.
     */
    static PrintService printService;

    /**
     * The attributes of the print job that all panels read and write.
     */
    final PrintRequestAttributeSet attributes;

    /**
     * The kind of document that is printed.
     */
    final DocFlavor flavor;

    /**
     * Creates the modal dialog.
     * @param owner the window of the dialog, can be null
     * @param attributes the attributes of the print job, null for a new set
     * @param flavor the kind of document that is printed
     */
    PrintUiHelper( Window owner, PrintRequestAttributeSet attributes, DocFlavor flavor ) {
        // Application modal, so setVisible(true) returns only after dispose().
        super( owner, ModalityType.APPLICATION_MODAL );
        // A given set is shared, not copied; all panels change the caller's set.
        this.attributes = attributes != null ? attributes : new HashPrintRequestAttributeSet();
        this.flavor = flavor;
    }

    /**
     * Returns the text for the key.
     * @param key the key of the text
     * @return the text, or the key if the bundle has no such text
     */
    static String getMsg( String key ) {
        return Messages.getMsg( key );
    }

    /**
     * @param key the key of the text
     * @return the text
     * @see #getMsg(String)
     */
    String getMessage( String key ) {
        return getMsg( key );
    }

    /**
     * Returns the mnemonic for the key: the first character of its text.
     * @param key the key of the mnemonic, for example "label.size.mnemonic"
     * @return the mnemonic, 0 for none
     */
    static char getMnemonic( String key ) {
        String text = getMsg( key );
        // Only a text of exactly one character counts. A missing key returns the key itself, so it
        // gets no mnemonic.
        return text.length() == 1 ? text.charAt( 0 ) : 0;
    }

    /**
     * Creates a radio button.
     * @param name the name of the component
     * @param text the text
     * @param mnemonic the mnemonic, 0 for none
     * @param listener the listener for its action
     * @return the button
     */
    static JRadioButton createRadioButton( String name, String text, char mnemonic, ActionListener listener ) {
        return init( new JRadioButton( text ), name, mnemonic, listener );
    }

    /**
     * Creates a check box.
     * @param name the name of the component
     * @param text the text
     * @param mnemonic the mnemonic, 0 for none
     * @param listener the listener for its action
     * @return the check box
     */
    static JCheckBox createCheckBox( String name, String text, char mnemonic, ActionListener listener ) {
        return init( new JCheckBox( text ), name, mnemonic, listener );
    }

    private static <T extends AbstractButton> T init( T button, String name, char mnemonic, ActionListener listener ) {
        button.setName( name );
        // 0 means no mnemonic.
        button.setMnemonic( mnemonic );
        button.addActionListener( listener );
        return button;
    }

    /**
     * Adds the component to the container with the constraints.
     * @param comp the component
     * @param cont the container
     * @param gridbag the layout of the container
     * @param constraints the constraints for the component
     */
    static void addToGridBag( Component comp, Container cont, GridBagLayout gridbag, GridBagConstraints constraints ) {
        // GridBagLayout keeps a copy of the constraints, so callers may reuse and change one
        // object between adds.
        gridbag.setConstraints( comp, constraints );
        cont.add( comp );
    }
}
