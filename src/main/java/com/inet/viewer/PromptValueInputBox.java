package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.Keymap;

/**
 * Represents the input box of a single value in the prompting dialog.<BR>
 * Contains a JComboBox or JTextField and a JPanel that is shown when the values are not showing correctly to the user.
 */
public class PromptValueInputBox extends JPanel
    implements FocusListener, ActionListener
{
    /**
     * Each popup shown stays up at most this long; the timer then calls actionPerformed, which
     * hides it.
     */
    private static final int POPUP_DELAY_IN_MS = 5000;
    // the background of the popup when values are okay
    private final static Color POPUP_BGCOLOR_NORMAL = new Color( 1.0f, 1.0f, 0.879f );
    // the background of the popup when values are not okay
    private final static Color POPUP_BGCOLOR_ERROR = new Color( 1.0f, 0.7f, 0.7f );

    public static final int TYPE_COMBOBOX = 0;
    public static final int TYPE_TEXTFIELD = 1;
    public static final int TYPE_PASSWORD = 2;

    private static final Color LAYOUT_ERROR_BACKGROUND = new Color( 1.0f, 0.7f, 0.7f );

    private JComponent inputBox;
    private JTextField txtTextEditor;

    private int type = TYPE_COMBOBOX;

    /**
     * Only promptType % 128 picks the validation format and the extra message in getExtraMsg,
     * e.g. 134 % 128 = 6 uses the number format.
     */
    private final int promptType;

    private Popup popup;

    private JLabel popupLabel;
    private JPanel popupPanel;

    private boolean isPopupVisible;
    private boolean isPopupError;
    private Point popupLocation;
    private Timer timer;

    /**
     * initialize the prompt box. Sets layout and key listeners
     *
     * @param has_available_values
     * @param is_password
     * @param promptType
     */
    public PromptValueInputBox( boolean has_available_values, boolean is_password, int promptType )
    {
        this.promptType = promptType;

        initGui( has_available_values, is_password );
    }

    private void initGui( boolean has_available_values, boolean is_password )
    {
        // layout of panel is a BorderLayout
        setLayout( new BorderLayout() );

        // generate some key strokes for later use
        KeyStroke enterKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0, false );
        KeyStroke upKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0, false );
        KeyStroke downKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0, false );

        // The password check comes first, so a password prompt is never a combo box even when
        // values are available. Its text is also never validated or shown in a popup.
        if( is_password )
        {
            txtTextEditor = new JPasswordField();
            inputBox = txtTextEditor;

            type = TYPE_PASSWORD;
        }
        else if( has_available_values )
        {
            JComboBox<SinglePromptValue> cmb = new JComboBox<SinglePromptValue>();

            inputBox = cmb;
            // For a combo box, txtTextEditor is the editor component. It always holds the typed
            // text, whichever of the three types is built.
            txtTextEditor = (JTextField)cmb.getEditor().getEditorComponent();

            cmb.getEditor().getEditorComponent().addKeyListener( new ActivateDefaultButtonListener( cmb ) );

            cmb.addPopupMenuListener( new PopupMenuListener()
            {
                public void popupMenuWillBecomeVisible( PopupMenuEvent e )
                {
                    // Hides the hint popup when the dropdown list opens, so the two are not shown
                    // at the same time.
                    hidePopup();
                }


                public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
                {
                }


                public void popupMenuCanceled( PopupMenuEvent e )
                {
                }
            } );

            type = TYPE_COMBOBOX;
        }
        else
        {
            txtTextEditor = new JTextField();
            inputBox = txtTextEditor;

            type = TYPE_TEXTFIELD;
        }

        // remove the enter key binding so that we can bind it to later
        Keymap keymap = txtTextEditor.getKeymap();
        keymap.removeKeyStrokeBinding( enterKeyStroke );
        // remove the key bindings on the textfield so that we can use the combo box if we have one
        keymap.removeKeyStrokeBinding( upKeyStroke );
        keymap.removeKeyStrokeBinding( downKeyStroke );

        // add document and focus listener
        txtTextEditor.getDocument().addDocumentListener( myDocumentListener );
        txtTextEditor.addFocusListener( this );

        // add the input box to the center
        add( inputBox, BorderLayout.CENTER );

        // create the JPanel used by the popup
        popupLabel = new JLabel();
        popupPanel = new JPanel();
        popupPanel.add( popupLabel );
        popupPanel.addMouseListener( popupMouseListener );
        popupPanel.setBorder( BorderFactory.createBevelBorder( BevelBorder.RAISED, Color.GRAY, Color.BLACK ) );

        // Uses this as the listener, so each firing calls actionPerformed. hidePopup stops the
        // timer, so it fires once per shown popup.
        timer = new Timer( POPUP_DELAY_IN_MS, this );

        txtTextEditor.setName( "promptDialog.inputBox" );
    }

    /**
     * set the number of columns the input box should have
     *
     * @param columns
     */
    public void setColumns( int columns )
    {
        if( type == TYPE_COMBOBOX )
        {
            // A text of columns characters is the prototype display value used for width. Any
            // exception is only printed, and the width stays at its default.
            try
            {
                // creates a prototype value for auto calculation of needed size
                ((JComboBox)inputBox).setPrototypeDisplayValue( "m".repeat( columns ) );
            }
            catch( Exception e )
            {
                ViewerUtils.printStackTrace( e );
            }
        }
        else
        {
            ((JTextField)inputBox).setColumns( columns );
        }
    }

    /**
     * add an item to the combo box
     *
     * @param item
     */
    public void addItem( SinglePromptValue item )
    {
        if( type == TYPE_COMBOBOX )
        {
            ((JComboBox<SinglePromptValue>)inputBox).addItem( item );
        }
    }

    /**
     * first try to set the item selected. if not possible then it sets the text
     *
     * @param item
     */
    public void setSelectedItem( SinglePromptValue item )
    {
        if( type == TYPE_COMBOBOX )
        {
            ((JComboBox<SinglePromptValue>)inputBox).setSelectedItem( item );
        }
        // Here item must be non-null, because toString is called on it. For a password box nothing
        // is set, and updateFormattedText returns at once.
        if( type == TYPE_TEXTFIELD )
        {
            ((JTextField)inputBox).setText( item.toString() );
        }

        // force text update
        updateFormattedText();
    }

    JTextField getTextField()
    {
        return txtTextEditor;
    }

    /**
     * Sets if the value can be changed by the user or not
     *
     * @param isEditable
     */
    public void setEditable( boolean isEditable )
    {
        if( type == TYPE_COMBOBOX )
        {
            ((JComboBox<SinglePromptValue>)inputBox).setEditable( isEditable );
        }
        else
        {
            txtTextEditor.setEditable( isEditable );
        }
    }

    /**
     * @return the current selected value.
     */
    public Object getValue()
    {
        if( type == TYPE_PASSWORD )
        {
            return new String( ((JPasswordField)inputBox).getPassword() );
        }
        else if( type == TYPE_COMBOBOX )
        {
            Object o = ((JComboBox<SinglePromptValue>)inputBox).getSelectedItem();
            // if combo box is editable and the edited text doesnt equal the selected item (a value, an earlier typed text or none) anymore, then return the text the field shows
            if( txtTextEditor != null && ((JComboBox<SinglePromptValue>)inputBox).isEditable() && !( o == null ? "" : o ).toString().equals( getText() ) )
            {
                return getText();
            }
            // No selection is reported as an empty string, never null.
            if( o == null )
            {
                o = "";
            }
            return o;
        }
        else
        {
            if( txtTextEditor != null )
            {
                return getText();
            }
            if( type == TYPE_TEXTFIELD )
            {
                return ((JTextField)inputBox).getText();
            }
        }

        return null;
    }

    /**
     * Add document listener to the textEditor
     */
    public void addDocumentListener( DocumentListener l )
    {
        txtTextEditor.getDocument().addDocumentListener( l );
    }

    /**
     * @return the current string that is in the text editor
     */
    public String getText()
    {
        return txtTextEditor.getText();
    }

    /**
     * updates the formatted text and sets the error text in the popin if the value is not correct
     */
    private void updateFormattedText()
    {
        if( type == TYPE_PASSWORD )
        {
            return;
        }

        // No validation while not showing, while empty, while the dropdown is open, or for a lone
        // "-" in a number prompt, which cannot parse yet. The field keeps the normal background
        // and no popup is shown.
        if( !isShowing() || getValue().toString().length() == 0 ||
            (isShowing() && getValue().toString().length() != 0 && type == TYPE_COMBOBOX && ((JComboBox<SinglePromptValue>)inputBox).isPopupVisible()) ||
            (promptType % 128 == 6 ||
            promptType % 128 == 7) && getValue().toString().equals( "-" ) )
        {
            txtTextEditor.setBackground( POPUP_BGCOLOR_NORMAL );
            hidePopup();
            return;
        }
        // getLocationOnScreen needs the component to be showing. The check above has already
        // returned when it is not.
        Point location = getLocationOnScreen();
        Point off = new Point( 0, 0 );
        if( off != null )
        {
            location.x += off.x;
            // The popup is placed directly below the text editor.
            location.y += txtTextEditor.getHeight();
        }
        try
        {
            Object value = getValue();
            String formatedValue = value.toString();
            if( value instanceof PromptValue )
            {
                // Description-only values are not validated at all.
                if( ((PromptValue)value).isOnlyDescription() ) // when we do not want to show the value then just hide the popup
                {
                    hidePopup();
                    return;
                }
                String descr = ((PromptValue)value).getDescription();
                // When a description is present, the value string is validated rather than the
                // text returned by toString.
                if( descr != null && descr.length() > 0 )
                {
                    formatedValue = ((PromptValue)value).getValueString();
                }
            }
            Format f;
            switch( promptType % 128 )
            {
                case 6:
                case 7:
                    f = PromptValue.NUMBERFORMAT;
                    break;
                case 9:
                    f = PromptValue.DATEFORMAT;
                    break;
                case 10:
                    f = PromptValue.TIMEFORMAT;
                    break;
                case 15:
                    f = PromptValue.DATETIMEFORMAT;
                    break;
                // Other prompt types are not validated. The popup and the background are left as
                // they are.
                default:
                    return;
            }

            // Parses, then formats back. Format.parseObject accepts a parsable prefix, so text
            // with trailing characters gives a different result. The hint then shows how the input
            // was interpreted. Unparsable text throws and takes the error branch.
            String reformatted = f.format( f.parseObject( formatedValue ) );

            // Must be set before showPopup, because encapsulateInHtml chooses the message form
            // from this flag.
            isPopupError = false;

            if( reformatted.equals( formatedValue ) )
            {
                hidePopup(); // value is correct so we remove the popin
            }
            else
            {
                showPopup( reformatted, POPUP_BGCOLOR_NORMAL, location ); // value is partially correct so the popin should be showed again
            }
            invalidate();
            txtTextEditor.setBackground( POPUP_BGCOLOR_NORMAL );
        }
        catch( ParseException parseException )
        {
            // Set before showPopup so that the message is wrapped as plain HTML and not as an
            // "interpreted as" text.
            isPopupError = true;

            showPopup( Msg.getMsg( "prompt.invalid_input" ) + getExtraMsg(), POPUP_BGCOLOR_ERROR, location ); // popin error

            txtTextEditor.setBackground( LAYOUT_ERROR_BACKGROUND );
            invalidate();
        }
    }

    /**
     * hide the popup
     */
    void hidePopup()
    {
        if( popup != null )
        {
            popup.hide();
        }
        isPopupVisible = false;
        if( timer.isRunning() )
        {
            timer.stop();
        }
    }

    /**
     * Changes the text and color of the popup.<BR>
     * Shows the popup if not already visible
     *
     * @param message       string that should be shown in the popup
     * @param color         the color of the popup
     * @param pointOnScreen location relative to the screen.
     */
    private void showPopup( String message, Color color, Point pointOnScreen )
    {
        // first change the text and color of the popup
        message = encapsulateInHtml( message );

        popupLabel.setText( message );
        popupPanel.setBackground( color );

        // save the location if not already set
        Point p;
        // While a popup is visible, the first location is kept, so the popup does not move while
        // the user types.
        if( !isPopupVisible )
        {
            popupLocation = pointOnScreen;
            p = pointOnScreen;
        }
        else
        {
            p = popupLocation;
        }

        // remove and create a new popup if one already exists
        if( popup != null )
        {
            // A hidden Popup is not shown again, so a new one is created each time. p has already
            // been chosen, because hidePopup clears isPopupVisible.
            hidePopup();
        }

        popup = PopupFactory.getSharedInstance().getPopup( this, popupPanel, p.x, p.y );
        popup.show();
        isPopupVisible = true;

        // reset the timer used to hide the popup delayed
        if( timer.isRunning() )
        {
            // Each new message restarts the full delay.
            timer.restart();
        }
        else
        {
            timer.start();
        }
    }

    /**
     * Encapsulates the HTML so that HTML can be used in the popin
     *
     * @param s message that should be put in html
     * @return htmlized message
     */
    private String encapsulateInHtml( String s )
    {
        // The error text is wrapped in html here. The normal text is inserted into the
        // "prompt.interpreted_as" message.
        if( isPopupError )
        {
            s = "<html>" + s + "</html>";
        }
        else
        {
            s = Msg.getMsg( "prompt.interpreted_as", s );
        }

        return s;
    }

    /**
     * If we get focus we need to update the popin
     */
    public void focusGained( FocusEvent e )
    {
        updateFormattedText();
    }

    /**
     * if we lose focus need to set the popin visibility to false
     */
    public void focusLost( FocusEvent e )
    {
        hidePopup();
    }

    /**
     * Clicking the popup hides it, and the click is consumed.
     */
    private MouseListener popupMouseListener = new MouseAdapter()
    {
        public void mouseClicked( MouseEvent e )
        {
            hidePopup();
            e.consume();
        }
    };

    /**
     * @return a string as extra message to the user. This is used to generate the error string in case that the input value was wrong.
     */
    private String getExtraMsg()
    {
        DateFormat f;
        // Date, time and date-time prompts add their localized pattern. Prompt types 6 and 7 add
        // the number message. All others add an empty string.
        switch( promptType % 128 )
        {
            case 9:
                f = PromptValue.DATEFORMAT;
                break;
            case 10:
                f = PromptValue.TIMEFORMAT;
                break;
            case 15:
                f = PromptValue.DATETIMEFORMAT;
                break;
            default:
                f = null;
        }
        if( f instanceof SimpleDateFormat )
        {
            return Msg.getMsg( "prompt.format_must_be", ((SimpleDateFormat)f).toLocalizedPattern() );
        }
        else if( promptType % 128 == 6 || promptType % 128 == 7 )
        {
            return Msg.getMsg( "prompt.expected_number" );
        }
        return "";
    }

    /**
     * hides the popup when the timer fires
     */
    public void actionPerformed( ActionEvent e )
    {
        hidePopup();
    }

    /**
     * Every insert or removal revalidates the text. Attribute changes are ignored.
     */
    private DocumentListener myDocumentListener = new DocumentListener()
    {
        public void changedUpdate( DocumentEvent e )
        {
        }


        public void insertUpdate( DocumentEvent e )
        {
            updateFormattedText();
        }


        public void removeUpdate( DocumentEvent e )
        {
            updateFormattedText();
        }
    };

}
