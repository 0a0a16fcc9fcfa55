package com.inet.viewer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Swing implementation of the <code>RangeValuePromptPanel</code> interface
 */
public class SwingRangeValuePromptPanel extends JPanel implements
    RangeValuePromptPanel, PromptPanel {

  /** all data needed for the prompt */
  private PromptData prompt;

  private SwingSingleValuePromptPanel lower;
  private SwingSingleValuePromptPanel upper;

  //check boxes to include the limits; the current range is shown in defaultBox
  private JComboBox defaultBox;
  private JCheckBox includeLower = new JCheckBox(Msg.getMsg("prompt.include_value"));
  private JCheckBox includeHigher = new JCheckBox(Msg.getMsg("prompt.include_value"));
  private ItemListener defaultBoxListener;

  public SwingRangeValuePromptPanel( final JDialog parent, PromptData prompt ) {

    //init form values or use a default range value
    this.prompt = prompt;
    // defaultBox must exist before anything below selects an item in it, so the default values are
    // loaded first.
    setDefaultValues( prompt.defaultValues );
    lower = SwingViewerUtils.createSinglePromptPanel( parent, prompt );
    upper = SwingViewerUtils.createSinglePromptPanel( parent, prompt );
    lower.getInputBox().setToolTipText( Msg.getMsg( "prompt.enter_lower_limit" ) );
    upper.getInputBox().setToolTipText( Msg.getMsg( "prompt.enter_upper_limit" ) );
    includeLower.setToolTipText( Msg.getMsg( "prompt.include_limit" ) );
    includeHigher.setToolTipText( Msg.getMsg( "prompt.include_limit" ) );
    includeLower.setSelected( true );
    includeHigher.setSelected( true );
    
    // Check if prompt.setValues or prompt.defaultValues
    // contains a range value and then set the GUI 
    // components accordingly
    RangePromptValue rangePromptVal = null;
    // A range held in setValues takes precedence over ranges in the default values.
    if( prompt.setValues != null && prompt.setValues instanceof RangePromptValue ) {
      RangePromptValue val = (RangePromptValue)prompt.setValues;
      includeLower.setSelected( val.isIncludeLow() );
      includeHigher.setSelected( val.isIncludeHigh() );
      lower.getInputBox().setSelectedItem( val.getStartValue() );
      upper.getInputBox().setSelectedItem( val.getEndValue() );
      
      //set the value for the defaultBox       
      defaultBox.setEditable( true );
      defaultBox.setSelectedItem( val );      
      defaultBox.setEditable( false );
      
    } else if( prompt.defaultValues != null && prompt.defaultValues.size() > 0 ) {
      //no setValues for the prompt, now try to find a rangeValPrompt
      //in the defaultValues to show in the gui
      for( Iterator it = prompt.defaultValues.iterator(); it.hasNext(); ) {
        Object o = it.next();
        if( o instanceof RangePromptValue ) {
          rangePromptVal = (RangePromptValue)o;
          // The first range among the defaults is selected. The box's listener is added later in
          // initGui, so the input fields and check boxes are filled from it here.
          includeLower.setSelected( rangePromptVal.isIncludeLow() );
          includeHigher.setSelected( rangePromptVal.isIncludeHigh() );
          lower.getInputBox().setSelectedItem( rangePromptVal.getStartValue() );
          upper.getInputBox().setSelectedItem( rangePromptVal.getEndValue() );
          defaultBox.setSelectedItem( rangePromptVal );
          defaultBox.setEditable( false );
          break;
        }
      }
    } 
    
    // updateDefaultBox then replaces whatever the box shows with a summary of the current fields.
    initGui();
    // update the defaultBox to show the current range in the GUI
    updateDefaultBox();
    
  }

  // Retrieve all range values from the default values and set them in 
  // defaultBox (Combo box)
  void setDefaultValues( Vector defaultValues ) {
    Vector v = new Vector();
    boolean isEmpty = true;

    // Requires a non-null vector; an empty vector or one with no range values leaves the box
    // hidden.
    if( !defaultValues.isEmpty() ) {
      for( Iterator iterator = defaultValues.iterator(); iterator.hasNext(); ) {
        Object o = iterator.next();
        if( o instanceof RangePromptValue ) {
          v.add( o );
          isEmpty = false;
        }
      }
    }

    // Only RangePromptValue entries are offered, so every item the listener receives can be cast
    // to that type.
    if( !isEmpty ) {
      //add default values to defaultBox
      defaultBox = new JComboBox( v );
    } else {
      //there aren't any range values to show, hide the box 
      defaultBox = new JComboBox();
      defaultBox.setVisible( false );
    }
  }

  void initGui() {
    //when a default range is chosen in defaultBox, copy it into the
    //input fields and check boxes
    defaultBoxListener = new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          if (event.getStateChange() == ItemEvent.SELECTED) {
            // Selection of a default range fills both input fields and both check boxes from it.
            RangePromptValue rVal = (RangePromptValue)event.getItem();
            lower.getInputBox().setSelectedItem( rVal.getStartValue() );
            upper.getInputBox().setSelectedItem( rVal.getEndValue() );
            includeLower.setSelected(rVal.isIncludeLow());
            includeHigher.setSelected(rVal.isIncludeHigh());
          }
        }
      };
    
    defaultBox.addItemListener(defaultBoxListener);
      
    setLayout( new GridBagLayout() );
    
    //add label for from 
    JLabel fromLabel = new JLabel( Msg.getMsg( "prompt.from" ) + ": " );
    this.add( fromLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0,
            0, 5, 0 ), 0, 0 ) );

    this.add( lower, new GridBagConstraints( 1, 0, 1, 1, 1, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0,
            5, 5, 5 ), 0, 0 ) );
    
    //add check boxes to set inclusive
    this.add( includeLower, new GridBagConstraints( 2, 0, 1, 1, 0, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,0,5,0), 0, 0 ) );

    JLabel toLabel = new JLabel( Msg.getMsg( "prompt.to" ) + ": " );
    this.add( toLabel, new GridBagConstraints( 0, 1, 1, 1, 0, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0,
            0, 5, 0 ), 0, 0 ) );

    this.add( upper, new GridBagConstraints( 1, 1, 1, 1, 1, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0,
            5, 5, 5 ), 0, 0 ) );

    this.add( includeHigher, new GridBagConstraints( 2, 1, 1, 1, 0, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,0,5,0), 0, 0 ) );
    
    
    lower.addDocumentListener( new DocumentListener() {
        // Only inserts and removals change the text; attribute changes do not affect the summary.
        public void changedUpdate( DocumentEvent e ) {}
        public void insertUpdate( DocumentEvent e ) {
          updateDefaultBox();
        }
        public void removeUpdate( DocumentEvent e ) {
          updateDefaultBox();
        }
      } );
    upper.addDocumentListener( new DocumentListener() {
        public void changedUpdate( DocumentEvent e ) {}
        public void insertUpdate( DocumentEvent e ) {
          updateDefaultBox();
        }
        public void removeUpdate( DocumentEvent e ) {
          updateDefaultBox();
        }
      } );
    // Toggling either limit box also refreshes the summary.
    includeHigher.addActionListener( new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateDefaultBox();
        }
      });
    includeLower.addActionListener( new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateDefaultBox();
        }        
      });

      // defaultBox is always set by setDefaultValues, so it is always added here, even when
      // hidden.
      if( this.defaultBox != null ) {
        this.add( defaultBox, new GridBagConstraints( 0, 2, 3, 1, 1, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0,
                                                                                       0, 0, 0 ), 0, 0 ) );
      }
  }

  /**
   * This method gets the chosen RangePromptValue out of the dialog
   *  
   * @return chosen range
   * @throws Exception if the entered value is not valid, the message has
   *         to explain what the error is 
   */
  public RangePromptValue getChosenRange() throws Exception {
    SinglePromptValue startVal = lower.getChosenValue();
    SinglePromptValue endVal = upper.getChosenValue();
    // The range takes its type from the start value.
    return new RangePromptValue( startVal, endVal, includeLower.isSelected(), includeHigher.isSelected(), startVal.getType() );
    
  }

  /**
   * This method validates if the entered value is valid
   * 
   * @return returns 
   *         <code>null</code> if the value is valid, or 
   *         the message to "explain" what the error is if the value is invalid.
   *         The message is delivered from ViewerUtils.checkRange(...)
   */
  public String isRangeValid() {
    try {
      SinglePromptValue startVal = lower.getChosenValue();
      SinglePromptValue endVal = upper.getChosenValue();
      // Only the type value modulo 128 is passed to checkRange; for example a type of 130 is
      // checked as 2.
      int type = prompt.getType() % 128;
      return  ViewerUtils.checkRange(startVal.getValue(), endVal.getValue(), type);
    } catch( Exception e ) {
      // An entry that cannot be read returns its exception message, just as checkRange returns a
      // message for an invalid range.
      return e.getMessage();
    }
  }

  public String checkAndSave() {
    try {
      // getChosenRange runs first so that an invalid entry throws and its message is returned
      // before any limit or range check.
      RangePromptValue range = getChosenRange();

      // check if the range is valid    
      String msgString = isRangeValid();

      // check, if the current value is within the limits of this parameter
      if( !prompt.withinLimits( lower.getChosenValue() ) ) {
        return Msg.getMsg( "prompt.isnt_within_limits" )
            + prompt.getRangeExplanationMsg();
      } else if( !prompt.withinLimits( upper.getChosenValue() ) ) {
        return Msg.getMsg( "prompt.isnt_within_limits" )
            + prompt.getRangeExplanationMsg();
      }

      // End if isValid is wrong
      if( null != msgString ) {
        return msgString;
      }

      // The range is stored only when every check has passed; any earlier return or exception
      // leaves the prompt's set values as they were.
      prompt.setValues( range );
    } catch( Exception e ) {
      return e.getMessage();
    }
    // null means the range was accepted and saved.
    return null;
  }
  
  //Method to save form state and re-put it into the defaultBox in
  //proper format
  void updateDefaultBox(){
    // Summary format: lower text, "to", upper text; an excluded lower limit gives "_to" and an
    // excluded upper limit appends "_". For example 1, 5 with only the upper limit excluded gives
    // "1 to_ 5".
    String chosenLower = lower.getText() + " ";
    String chosenMiddle = includeLower.isSelected() ? "to" : "_to";
    String chosenHigher = includeHigher.isSelected() ? chosenMiddle + " " : chosenMiddle + "_ ";
    String rangeString = chosenLower + chosenHigher + upper.getText();
    
    // The item listener is detached while the summary text is written, so the listener never
    // copies it back into the input fields; the text is a String, and the listener's cast to
    // RangePromptValue would fail on it.
    defaultBox.removeItemListener( defaultBoxListener );
    // A non-editable JComboBox only selects items in its list, so the box is made editable just
    // long enough to show the summary string, then locked again.
    defaultBox.setEditable( true );
    defaultBox.setSelectedItem( rangeString );
    defaultBox.setEditable( false );
    defaultBox.addItemListener( defaultBoxListener );
  }

  public JPanel getComponent() {
    return this;
  }
}
