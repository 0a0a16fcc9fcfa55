/*
 * Watches a text field, optionally inside a combo box, and after each edit, focus gain or combo
 * box action parses its text with a Format chosen from the prompt type. It then shows a small
 * popup under the component. If the input parses and formats to different text, the popup shows
 * how it was interpreted. If the parse fails, it shows an incomplete or invalid message, depending
 * on whether the text fits part of a date pattern, and tints the component. The panel, label and a
 * five-second Timer are reused across popups, and focus loss, a click on the popup, the timer and
 * the opening of the combo list all hide it. unregister detaches the listeners and restores the
 * original background.
 */
package com.inet.viewer;

import com.inet.annotations.InternalApi;
import com.inet.viewer.i18n.Messages;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

/**
 * Assist in the real time validation of an input or combo box component
 */
@InternalApi
public class RealtimeValidationPopup implements ActionListener, FocusListener, DocumentListener, PopupMenuListener
{

    /**
     * Component being validated; stays null when the constructor found no format, in which case no
     * listeners are attached.
     */
    private JComponent component;

    /**
     * Only the remainder of this value modulo 128 selects the format and the hint text.
     */
    private int promptType;

    /**
     * Set by the error and incomplete popups and cleared only when an input parses; buildMessage
     * uses it to choose the message form.
     */
    private boolean popupError;

    /**
     * Created stopped; once started it fires actionPerformed with itself as source, which hides
     * the popup.
     */
    private Timer timer;

    /**
     * Last popup obtained from PopupFactory; each showPopup hides it and obtains a new one.
     */
    private Popup popup;

    private JLabel messageLabel;

    private JPanel popupPanel;

    /**
     * True between showPopup and hidePopup; while set, further popups reuse popupLocation.
     */
    private boolean popupShown;

    /**
     * Screen position chosen when the popup first appeared, so consecutive updates stay in place.
     */
    private Point popupLocation;

    /**
     * Surrounding combo box whose selected item may stand in for the text, or null.
     */
    private JComboBox comboBox;

    /**
     * When true, US-locale number and date formats replace the shared PromptValue formats.
     */
    private boolean usFormatted;

    /**
     * Together with a non-null classType, makes a successful parse also require that classType can
     * be built from the input string.
     */
    private boolean checkClassType;

    private Class classType;

    /**
     * One-String constructor, looked up again from classType on every validation.
     */
    private Constructor checkConstructor;

    private Class[] constructorParamTypes = new Class[]{String.class};

    /**
     * Background captured at registration and put back by unregister.
     */
    private Color defaultBackground;

    public static final Color POPUP_BGCOLOR_NORMAL = new Color( 255, 255, 225 );

    public static final Color POPUP_BGCOLOR_ERROR = new Color( 1.0f, 0.7f, 0.7f );

    public static final Color POPUP_BGCOLOR_INCOMPLETE = new Color( 255, 227, 119 );

    public static final Color LAYOUT_ERROR_BACKGROUND = new Color( 1.0f, 0.7f, 0.7f );

    /**
     * Parser for the input; null means the prompt type has no validation.
     */
    private Format format;

    /**
     * Builds the reusable popup content; the mouse listener lets a click on the popup close it.
     */
    private RealtimeValidationPopup( int promptType )
    {
        this.promptType = promptType;
        messageLabel = new JLabel();
        popupPanel = new JPanel();
        popupPanel.setOpaque( true );
        popupPanel.add( messageLabel );
        popupPanel.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                hidePopup();
                e.consume();
            }
        } );
        popupPanel.setBorder( BorderFactory.createBevelBorder( BevelBorder.RAISED, Color.GRAY, Color.BLACK ) );
        timer = new Timer( 5000, this );
    }

    /**
     * Chooses the format first and attaches nothing when the type has none. Otherwise document
     * changes, combo actions, combo list opening and focus changes all route back into this
     * object. The background is captured before any tint is applied.
     */
    public RealtimeValidationPopup( JTextComponent textcomponent, JComboBox surroundingBox, int promptType, boolean isUSformatted )
    {
        this( promptType );
        this.usFormatted = isUSformatted;
        this.updateFormat();
        if( format == null )
        {
            return;
        }
        textcomponent.getDocument().addDocumentListener( this );
        if( surroundingBox != null )
        {
            surroundingBox.addActionListener( this );
            surroundingBox.addPopupMenuListener( this );
            this.comboBox = surroundingBox;
        }
        this.component = textcomponent;
        component.addFocusListener( this );
        this.defaultBackground = component.getBackground();
    }

    /**
     * Remainders 6 and 7 use a number format, 9 a short date, 10 a medium time and 15 a short date
     * with medium time, each either the US instance or the shared PromptValue one. Any other
     * remainder leaves format null; for example type 137 has remainder 9 and gets the date format.
     */
    private void updateFormat()
    {
        this.format = null;
        switch( this.promptType % 128 )
        {
            case 6 :
            case 7 :
                format = usFormatted ? NumberFormat.getInstance( Locale.US ) : PromptValue.NUMBERFORMAT;
                break;
            case 9 :
                format = usFormatted ? DateFormat.getDateInstance( SimpleDateFormat.SHORT, Locale.US ) : PromptValue.DATEFORMAT;
                break;
            case 10 :
                format = usFormatted ? DateFormat.getTimeInstance( SimpleDateFormat.MEDIUM, Locale.US ) : PromptValue.TIMEFORMAT;
                break;
            case 15 :
                format = usFormatted ? DateFormat.getDateTimeInstance( SimpleDateFormat.SHORT, DateFormat.MEDIUM, Locale.US ) : PromptValue.DATETIMEFORMAT;
                break;
        }
    }

    /**
     * Validate the text input into the component
     */
    private void validateInput()
    {
        // don't show popup for passwordfields
        if( component instanceof JPasswordField )
        {
            return;
        }

        // For a combo box this may be the selected item itself, possibly a PromptValue, so its
        // text is kept separately in s.
        Object inputValue = getInputValue();
        String s = inputValue.toString();

        // Keine Popups fuer disabled oder versteckten Komponenten...
        if( !component.isEnabled() || !component.isShowing() || inputValue.toString().length() == 0 || component instanceof JComboBox && ((JComboBox)component).isPopupVisible() || (promptType % 128 == 7 || promptType % 128 == 6) && s.equals( "-" ) )
        {
            // Reached for empty text, a lone minus sign in a number prompt, an open combo list, or
            // a disabled or hidden component: no popup is shown and the background is reset.
            if( !component.isEnabled() )
            {
                component.setBackground( UIManager.getDefaults().getColor( "TextField.disabledBackground" ) );
            }
            else
            {
                component.setBackground( POPUP_BGCOLOR_NORMAL );
            }
            hidePopup();
            return;
        }
        try
        {
            // A PromptValue with a non-empty description displays that description, so its value
            // string is parsed instead; a description-only value has nothing to check.
            if( inputValue instanceof PromptValue )
            {
                if( ((PromptValue)inputValue).isOnlyDescription() )
                {
                    hidePopup();
                    return;
                }
                String description = ((PromptValue)inputValue).getDescription();
                if( description != null && description.length() > 0 )
                {
                    s = ((PromptValue)inputValue).getValueString();
                }
            }

            // Format.parseObject throws ParseException for text it cannot parse, which lands in
            // the catch below.
            Object value = format.parseObject( s );

            String formatedText = getFormatedText( value );

            // Object is swapped for String so that a String constructor exists; any exception from
            // the lookup or the construction is handled like a parse failure.
            if( checkClassType && classType != null )
            {
                if( classType == Object.class)
                {
                    classType = String.class;
                }
                checkConstructor = classType.getConstructor( constructorParamTypes );
                checkConstructor.newInstance( s );
            }
            popupError = false;

            // Equal text means the input is already in canonical form. Otherwise the popup shows
            // the interpretation; for example the US number format parses 1.50 to 1.5 and formats
            // it as 1.5.
            if( formatedText.equals( s ) )
            {
                hidePopup();
            }
            else
            {
                Point location = component.getLocationOnScreen();
                location.y += component.getHeight();
                showPopup( formatedText, POPUP_BGCOLOR_NORMAL, location );
            }
            component.invalidate();
            component.setBackground( POPUP_BGCOLOR_NORMAL );
        }
        catch( Exception e )
        {
            // Input that matches part of a date pattern counts as incomplete, not invalid. Any
            // format that is not a SimpleDateFormat, directly or as a FallbackFormatter's primary
            // format, always gets the error popup.
            if( matchesFormat( format, s ) )
            {
                showIncompletePopup();
            }
            else
            {
                showErrorPopup();
            }
        }
    }

    /**
     * Formats a parsed value with the current format.
     * 
     * @param value the parsed value
     * @return the formatted text
     */
    public String getFormatedText( Object value )
    {
        // Uses the current format, including one set through setFormat.
        return format.format( value );
    }

    /**
     * Returns true if the value matches a part of the pattern.
     * 
     * @param formatter the format whose pattern is checked
     * @param s the input text
     * @return true if the value matches a part of the pattern
     */
    private boolean matchesFormat( Format formatter, String s )
    {
        // Each contiguous piece of the date pattern, shortest first, is tried as its own
        // SimpleDateFormat. The input matches when parsing and reformatting it with a piece
        // reproduces it, also after all zeros are removed from either side. For pattern
        // dd.MM.yyyy, input 05.03 parses with the piece d.M to 5.3, which equals the input without
        // zeros. The break leaves only the inner loop, but res stays true.
        boolean res = false;
        if( formatter instanceof FallbackFormatter )
        {
            formatter = ((FallbackFormatter)formatter).getPrimaryFormat();
        }
        if( formatter instanceof SimpleDateFormat )
        {
            String replaceValue = null;
            String pattern = ((SimpleDateFormat)formatter).toPattern();
            for( int length = 1; length <= pattern.length(); length++ )
            {
                for( int start = 0; start <= pattern.length() - length; start++ )
                {
                    String sub = pattern.substring( start, start + length );
                    try
                    {
                        // A piece that cuts a quoted text is no pattern and throws here.
                        SimpleDateFormat sdf = new SimpleDateFormat( sub );
                        String formatted = sdf.format( sdf.parse( s ) );
                        replaceValue = s.replaceAll( "0", "" );
                        String formatReplaced = formatted.replaceAll( "0", "" );

                        if( s.equals( formatted ) || replaceValue.equals( formatted ) || s.equals( formatReplaced ) || replaceValue.equals( formatReplaced ) )
                        {
                            res = true;
                            break;
                        }
                    }
                    catch( Exception e )
                    {
                        // OK - try next pattern
                    }
                }
            }
        }
        return res;
    }

    /**
     * Display the popup message
     */
    public void showErrorPopup()
    {
        // Places the popup just below the component in screen coordinates, so the component must
        // be showing. popupError is set before showPopup so that buildMessage picks the HTML error
        // form.
        Point location = component.getLocationOnScreen();
        location.y += component.getHeight();
        popupError = true;
        showPopup( Messages.getMsg( "prompt.invalid_input" ) + getHintMessage(), POPUP_BGCOLOR_ERROR, location );
        component.setBackground( RealtimeValidationPopup.LAYOUT_ERROR_BACKGROUND );
        component.invalidate();
    }

    /**
     * Display the popup message
     */
    public void showIncompletePopup()
    {
        // Works like showErrorPopup, but with the incomplete message and the amber tint on both
        // the popup and the component.
        Point location = component.getLocationOnScreen();
        location.y += component.getHeight();
        popupError = true;
        showPopup( Messages.getMsg( "prompt.incomplete_input" ) + getHintMessage(), POPUP_BGCOLOR_INCOMPLETE, location );
        component.setBackground( RealtimeValidationPopup.POPUP_BGCOLOR_INCOMPLETE );
        component.invalidate();
    }

    /**
     * The pattern shown comes from the shared PromptValue formats, not from the field's own
     * format. Number remainders get a fixed hint and others get none.
     */
    private String getHintMessage()
    {
        Format f;
        // Only the remainder modulo 128 selects the hint, as in updateFormat.
        switch( promptType % 128 )
        {
            case 9 :
                f = PromptValue.DATEFORMAT;
                break;
            case 10 :
                f = PromptValue.TIMEFORMAT;
                break;
            case 15 :
                f = PromptValue.DATETIMEFORMAT;
                break;
            default :
                f = null;
        }
        if( f instanceof SimpleDateFormat )
        {
            return Messages.getMsg( "prompt.format_must_be", ((SimpleDateFormat)f).toPattern() );
        }
        if( promptType % 128 == 7 || promptType % 128 == 6 )
        {
            return Messages.getMsg( "prompt.expected_number" );
        }
        return "";
    }

    /**
     * Create and display the popup message
     * 
     * @param errorText the error text to display
     * @param background the background color of the popup
     * @param location the location to show the popup
     */
    private void showPopup( String errorText, Color background, Point location )
    {
        // The text form depends on popupError, so callers set that flag first.
        String message = buildMessage( errorText );
        messageLabel.setText( message );

        popupPanel.setBackground( background );

        if( !popupShown )
        {
            // only remember location on the first switch
            this.popupLocation = location;
        }
        else
        {
            // switch popup always at the same location
            location = popupLocation;
        }

        // hidePopup also clears popupShown and stops the timer; both are set again below, and the
        // location has already been fixed above.
        if( popup != null )
        {
            hidePopup();
        }
        popup = PopupFactory.getSharedInstance().getPopup( component, popupPanel, location.x, location.y );
        popup.show();
        popupShown = true;
        // Restarting gives each update a fresh five seconds before the timer hides the popup.
        if( timer.isRunning() )
        {
            timer.restart();
        }
        else
        {
            timer.start();
        }
    }

    /**
     * Builds the text shown in the popup.
     * 
     * @param errorText the error text or the interpreted value
     * @return the popup text
     */
    private String buildMessage( String errorText )
    {
        // JLabel renders the error text as HTML; an interpreted value is passed as the argument of
        // the prompt.interpreted_as message instead.
        if( popupError )
        {
            return "<html>" + errorText + "</html>";
        }
        else
        {
            return Messages.getMsg( "prompt.interpreted_as", errorText );
        }
    }

    /**
     * Get the current desired value from the component
     * 
     * @return the entered text or the selected item
     */
    private Object getInputValue()
    {
        // Password fields yield their characters as a String. For a text field in an editable
        // combo box, typed text that differs from a non-null selected item is returned as the
        // value. Otherwise the selected item is returned as it is, which may be a PromptValue, or
        // an empty string when nothing is selected. Other component types yield null.
        if( component instanceof JPasswordField )
        {
            return new String( ((JPasswordField)component).getPassword() );
        }
        if( component instanceof JTextComponent )
        {
            String input = ((JTextComponent)component).getText();
            if( comboBox == null )
            {
                return input;
            }
            else
            {
                Object value = comboBox.getSelectedItem();
                if( component != null && comboBox.isEditable() && value != null && !value.toString().equals( input ) )
                {
                    return input;
                }
                else
                {
                    return value == null ? "" : value;
                }
            }
        }
        if( component instanceof JComboBox )
        {
            return ((JComboBox)component).getSelectedItem();
        }

        return null;
    }

    /**
     * Hide the popup
     */
    public void hidePopup()
    {
        // Can be called when nothing is shown; the popup reference is kept until showPopup
        // replaces it.
        if( popup != null )
        {
            popup.hide();
        }
        popupShown = false;
        if( timer.isRunning() )
        {
            timer.stop();
        }
    }

    /**
     * @param checkClassType true, if the type of the input data shall be checked by using instance
     * @param classType the type which will be instanced
     */
    public void setCheckClassType( boolean checkClassType, Class classType )
    {
        // The class is only checked during validateInput, after the format has parsed the text.
        this.checkClassType = checkClassType;
        this.classType = classType;
    }

    /**
     * Re-derives format from the new type, keeping the usFormatted choice made at construction.
     */
    public void setPromptType( int promptType )
    {
        this.promptType = promptType;
        this.updateFormat();
    }

    /**
     * The Realtime Prompt is no longer needed and must be removed as listener from comboBox and document
     */
    public void unregister()
    {
        // Returns at once when construction attached nothing. The combo box listeners are removed
        // through the comboBox field, because the constructor registers a text component.
        if( component == null )
        {
            return;
        }
        if( component instanceof JTextComponent )
        {
            ((JTextComponent)component).getDocument().removeDocumentListener( this );
        }
        else if( component instanceof JComboBox )
        {
            ((JComboBox)component).removeActionListener( this );
            ((JComboBox)component).removePopupMenuListener( this );
        }
        component.removeFocusListener( this );

        if( comboBox != null )
        {
            comboBox.removeActionListener( this );
            comboBox.removePopupMenuListener( this );
        }
        // Undoes the normal, error or incomplete tint.
        component.setBackground( defaultBackground );
    }

    public boolean isPopupError()
    {
        return this.popupError;
    }

    /**
     * Every document change, including attribute changes, revalidates the whole text.
     */
    @Override
    public void changedUpdate( DocumentEvent e )
    {
        validateInput();
    }

    @Override
    public void insertUpdate( DocumentEvent e )
    {
        validateInput();
    }

    @Override
    public void removeUpdate( DocumentEvent e )
    {
        validateInput();
    }

    /**
     * A combo box source revalidates; any other source, including the five-second timer, hides the
     * popup.
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        if( e.getSource() instanceof JComboBox )
        {
            validateInput();
        }
        else
        {
            hidePopup();
        }
    }

    @Override
    public void focusGained( FocusEvent e )
    {
        // Shows the current state again when the user returns to the field.
        validateInput();
    }

    @Override
    public void focusLost( FocusEvent e )
    {
        hidePopup();
    }

    @Override
    public void popupMenuCanceled( PopupMenuEvent e )
    {
    }

    @Override
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
    {
    }

    /**
     * Hides the hint while the combo list opens.
     */
    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
    {
        hidePopup();
    }

    /**
     * @param format the format to set
     */
    public void setFormat( Format format )
    {
        // Overrides the format chosen from the prompt type until the next setPromptType; it
        // attaches no listeners if construction found no format.
        this.format = format;
    }

}
