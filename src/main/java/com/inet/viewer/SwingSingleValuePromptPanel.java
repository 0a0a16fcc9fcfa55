package com.inet.viewer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

/**
 * Swing implementation of the <code>SingleValuePromptPanel</code> interface: one input box for a
 * single value, a combo box of the default values if the prompt has some (editable if the prompt
 * is changeable), else a text or password field. The box sits in column 1 of a GridBagLayout;
 * subclasses put their buttons in column 0.
 */
public class SwingSingleValuePromptPanel extends JPanel implements SingleValuePromptPanel, PromptPanel {

    /** the dialog the panel is shown in */
    JDialog dialog;

    /** all data needed for the prompt */
    PromptData prompt;

    /** the input box of the value */
    PromptValueInputBox inputBox;

    /**
     * Creates the panel, fills the box with the default values and selects the current value of
     * the prompt.
     * @param dialog the dialog the panel is shown in
     * @param prompt the prompt
     */
    public SwingSingleValuePromptPanel( JDialog dialog, PromptData prompt ) {
        this.dialog = dialog;
        this.prompt = prompt;
        // a boolean prompt always gets a combo box, its subclass fills it with true and false
        boolean hasValues = prompt.type % 128 == 8;
        for( Object value : prompt.defaultValues ) {
            // Once one single default value is found, the result stays true. Range values never
            // make the box a combo box.
            hasValues |= value instanceof SinglePromptValue;
        }
        inputBox = new PromptValueInputBox( hasValues, prompt.password, prompt.type );
        inputBox.setColumns( 20 );
        setLayout( new GridBagLayout() );
        add( inputBox, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // Defaults are added before editability and selection are set, so the set value can be
        // picked from among them.
        setDefaultValues( prompt.defaultValues );
        inputBox.setEditable( prompt.changeable );
        if( prompt.setValues instanceof SinglePromptValue ) {
            inputBox.setSelectedItem( (SinglePromptValue)prompt.setValues );
        }
    }

    /**
     * Adds the single default values to the box; ranges are left out.
     * @param values the default values of the prompt
     */
    void setDefaultValues( Vector values ) {
        for( Object value : values ) {
            if( value instanceof SinglePromptValue ) {
                inputBox.addItem( (SinglePromptValue)value );
            }
        }
    }

    /**
     * @return the input box of the value
     */
    public PromptValueInputBox getInputBox() {
        return inputBox;
    }

    /**
     * Returns the value in the box: the chosen default value, or the typed text read in the format
     * of the prompt type.
     * @return the value
     * @throws Exception if the text does not fit the type, with the message for the user
     */
    public SinglePromptValue getChosenValue() throws Exception {
        Object value = inputBox.getValue();
        if( value instanceof SinglePromptValue ) {
            return (SinglePromptValue)value;
        }
        // The type is reduced the same way as in the constructor. Null text gives a value holding
        // null, which checkAndSave refuses for every base type except 11.
        return new SinglePromptValue( prompt.type % 128, value == null ? null : value.toString() );
    }

    /**
     * Checks the value and stores it in the prompt. An empty value is refused, except for text prompts.
     * @return null if the value is stored, else the message for the user
     */
    public String checkAndSave() {
        try {
            SinglePromptValue value = getChosenValue();
            if( value.getValue() == null && prompt.type % 128 != 11 ) {
                return Msg.getMsg( "prompt.invalid_value" );
            }
            if( !prompt.withinLimits( value ) ) {
                return Msg.getMsg( "prompt.isnt_within_limits" ) + prompt.getRangeExplanationMsg();
            }
            // The value is stored only after both checks pass. A refused value leaves the prompt
            // as it was.
            prompt.setValues( value );
            return null;
        } catch( Exception e ) {
            // The exception message reaches the user unchanged, so a parse error must carry a
            // readable message.
            return e.getMessage();
        }
    }

    /**
     * @return the text in the box
     */
    public String getText() {
        return inputBox.getText();
    }

    /**
     * Adds a listener to the text of the box.
     * @param listener the listener
     */
    public void addDocumentListener( DocumentListener listener ) {
        inputBox.addDocumentListener( listener );
    }

    /**
     * {@inheritDoc}
     */
    public JPanel getComponent() {
        return this;
    }
}
