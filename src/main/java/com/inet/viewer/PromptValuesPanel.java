/*
 * Builds and runs a Swing panel that collects a list of prompt values for one PromptData. The
 * constructor adds a single-value editor (when discrete), a range editor (when range) or both,
 * each with its own add button. Below them sit a label with a remove button and a scrolling list,
 * which is prefilled from the prompt's current value object. Adding reads a value from an editor,
 * checks it against the prompt's limits, and appends it to the list model or shows an error
 * dialog. Removing works through the button or the Delete key. validateValues rechecks every entry
 * and, on success, writes the whole list back into promptData as a MultiPromptValue.
 */
package com.inet.viewer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.inet.viewer.i18n.Messages;

/**
 * The panel inside the dialog used for prompting. It cantains a list and a component to add elements to it.
 */
public class PromptValuesPanel extends JPanel implements PromptComponent {

  /**
   * The prompt setting this panel edits: it decides which editors are built, supplies the limits
   * checks, and receives the final values in validateValues.
   */
  private PromptData promptData;

  /**
   * Its model is replaced by a DefaultListModel at the end of the constructor; removeSelected and
   * addValueToList rely on that when they cast the model.
   */
  private JList valueList = new JList();

  private JScrollPane scrollPane = new JScrollPane( valueList );

  private JButton removeButton, addSingleButton, addRangeButton;

  /**
   * Set only when promptData.isDiscrete(); otherwise it stays null, and the add-single button is
   * never placed in the panel.
   */
  private SinglePromptEditor singlePanel;

  /**
   * Set only when promptData.isRange(); otherwise it stays null, and the add-range button is never
   * placed in the panel.
   */
  private RangePromptEditor rangePanel;

  /**
   * The Panel containing the SinglePromptPanel and/or RangePromptPanel and the buttons to add elements.
   */
  private JPanel inputPanel = new JPanel();

  /**
   * The action used for actions provided by this panel.
   */
  private ViewerAction removeAction = new ViewerAction( "prompt.remove_value", "delete.gif" ) { //$NON-NLS-1$
    @Override
    public void actionPerformed( ActionEvent ae ) {
      // Shares removeSelected with the Delete key binding on the list, so both paths behave the
      // same.
      removeSelected();
    }
  };

  /**
   * Constructs the panel to prompt for values.
   * The panel is created based on the provided prompt setting.
   * Thus it depends on whether discrete and/or range values were set.
   * 
   * @param dialog owner of this panel.
   * @param promptData prompt setting to use.
   */
  public PromptValuesPanel( JDialog dialog, PromptData promptData ) {
    // A prototype cell value makes JList size every cell from this one string instead of measuring
    // each entry, so the list's preferred width does not change as values are added.
    valueList.setPrototypeCellValue( "Blablablabalbalbalbalbalbalbalbalbla" ); //$NON-NLS-1$
    this.promptData = promptData;
    setLayout( new GridBagLayout() );

    ViewerAction addSingleAction = new ViewerAction( "prompt.add_single_value", "next.gif" ) { //$NON-NLS-1$ //$NON-NLS-2$
      @Override
      public void actionPerformed( ActionEvent ae ) {
        addSingleValue();
      }
    };

    ViewerAction addRangeAction = new ViewerAction( "prompt.add_range_value", "next.gif" ) { //$NON-NLS-1$ //$NON-NLS-2$
      @Override
      public void actionPerformed( ActionEvent ae ) {
        addRangeValue();
      }
    };

    removeButton = SwingViewerUtils.createToolBarButton( removeAction );
    addSingleButton = SwingViewerUtils.createToolBarButton( addSingleAction );
    addSingleButton.setName( "btnAddSingleValue" ); //$NON-NLS-1$
    addRangeButton = SwingViewerUtils.createToolBarButton( addRangeAction );
    addRangeButton.setName( "btnAddRangeValue" ); //$NON-NLS-1$
    inputPanel.setLayout( new GridBagLayout() );

    // add single value panel if discrete prompts returned
    int row = 0;
    // Row 0 holds the single editor and its button; row is then advanced so that a range editor,
    // if any, lands below it.
    if( promptData.isDiscrete() ) {

      // The last argument tells the factory whether the prompt has any default values. The cast on
      // the next line assumes the factory returns a SinglePromptPanel.
      singlePanel = SwingViewerUtils.createSinglePromptPanel( dialog, promptData, promptData.getDefaultValuesField().size() > 0 );
      SinglePromptPanel singlePrompt = ( (SinglePromptPanel)singlePanel );
      inputPanel.add(
          singlePrompt,
          new GridBagConstraints( 0, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 10, 5 ), 0, 0 ) );
      inputPanel.add( addSingleButton,
                      new GridBagConstraints( 1, row++, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

      if( singlePrompt.getInput().isEditable() ) {
        // Enter with no modifier keys adds the value, unless the input has a popup and its input
        // component is visible. The handler assumes the key source's direct parent is the
        // PromptInput.
        singlePrompt.getInput().getInputComponent().addKeyListener( new KeyAdapter() {
          @Override
          public void keyReleased( KeyEvent ke ) {
            if( ke.getKeyCode() == KeyEvent.VK_ENTER && ke.getModifiers() == 0 ) {
              PromptInput prompt = (PromptInput)ke.getComponent().getParent();
              if( !prompt.hasPopup() || !prompt.getInputComponent().isVisible() ) {
                addSingleValue();
              }
            }
          }
        } );
      }
      // When both editors are present, a Filler spanning both columns takes row 1, so the range
      // editor goes to row 2.
      if( promptData.isRange() ) {
        inputPanel.add( new com.inet.viewer.widgets.Filler(),
                        new GridBagConstraints( 0, row++, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                new Insets( 0, 0, 10, 0 ), 0, 0 ) );
      }
    }

    // add range panel if ranging prompts returned
    if( promptData.isRange() ) {
      // Uses the current row: 0 when there is no discrete editor, 2 when there is one.
      rangePanel = new RangePromptPanel( dialog, promptData );
      inputPanel.add( (RangePromptPanel)rangePanel,
                      new GridBagConstraints( 0, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
      inputPanel.add( addRangeButton, new GridBagConstraints( 1, row, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                              new Insets( 0, 0, 5, 0 ), 0, 0 ) );
    }

    // Starts disabled; the selection listener enables it whenever at least one list entry is
    // selected.
    removeAction.setEnabled( false );
    valueList.addListSelectionListener( new ListSelectionListener() {
      @Override
      public void valueChanged( ListSelectionEvent lse ) {
        removeAction.setEnabled( valueList.getSelectedIndex() >= 0 );
      }
    } );
    JLabel label1 = new JLabel( Messages.getMsg( "prompt.values" ) ); //$NON-NLS-1$
    JPanel topPanel = new JPanel( new GridBagLayout() );
    topPanel.add( label1, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    // The empty panel with horizontal weight pushes the remove button to the right edge, opposite
    // the label.
    topPanel.add( new JPanel(),
                  new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    topPanel.add( removeButton,
                  new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

    add( inputPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 10, 0 ), 0, 0 ) );
    add( topPanel, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    // Only the list row has vertical weight, so the scroll pane takes all extra height when the
    // dialog grows.
    add( scrollPane, new GridBagConstraints( 0, 2, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
    DefaultListModel model = new DefaultListModel();
    // Prefill: each entry of a MultiPromptValue is added, with SinglePromptValue entries first
    // passed through resolveDefaultValue using the default values field and the changeable flag.
    // Any other non-null value is added as one entry, and null leaves the list empty.
    final PromptValue pv = promptData.getPromptValueObject();
    if( pv instanceof MultiPromptValue ) {
      for( Object v : ( (MultiPromptValue)pv ).getValues() ) {
        if( v instanceof SinglePromptValue ) {
          v = SinglePromptPanel.resolveDefaultValue( promptData.getDefaultValuesField(), (SinglePromptValue)v, this.promptData.isChangeable() );
        }
        model.addElement( v );
      }
    } else if( pv != null ) {
      model.addElement( pv );
    }
    valueList.setModel( model );

    // Binds Delete in the list's focused input map to the same removal as the remove button.
    valueList.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "delete" ); //$NON-NLS-1$
    valueList.getActionMap().put( "delete", new AbstractAction() { //$NON-NLS-1$
          @Override
          public void actionPerformed( ActionEvent ae ) {
            removeSelected();
          }
        } );

    repaint();
  }

  /**
   * Copies the current list entries, in list order, into a new raw Vector each time it is called.
   */
  public Vector getValues2() {
    Vector vec = new Vector();

    int count = valueList.getModel().getSize();
    for( int i = 0; i < count; i++ ) {
      vec.add( valueList.getModel().getElementAt( i ) );
    }
    return vec;
  }

  /**
   * Validates the values input by the user.
   * A value is invalid when at least one value is invalid.
   * 
   * @return an error message when the value is invalid otherwise null.
   */
  @Override
  public String validateValues() {
    // Stops at the first entry outside the limits and returns the message without touching
    // promptData. Entries are cast to PromptValue. An empty list passes the check and stores an
    // empty MultiPromptValue.
    for( PromptValue value : (Vector<PromptValue>)getValues2() ) {
      if( !promptData.withinLimits( value ) ) {
        return Messages.getMsg( "prompt.isnt_within_limits" ) + promptData.getRangeExplanationMsg(); //$NON-NLS-1$
      }
    }
    promptData.setValues( new MultiPromptValue( getValues2(), "", promptData.getType() ) ); //$NON-NLS-1$
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JPanel getComponent() {
    return this;
  }

  /**
   * Removes the current selected entries from the list.
   */
  private void removeSelected() {
    // Does nothing when nothing is selected.
    DefaultListModel model = (DefaultListModel)valueList.getModel();
    int[] indexes = valueList.getSelectedIndices();
    if( indexes.length == 0 ) {
      return;
    }
    // Removes from the highest index down so earlier removals don't shift indices still to be
    // removed; with [1, 3] selected, removing 1 first would move the old element 3 to index 2.
    for( int i = indexes.length - 1; i >= 0; i-- ) {
      model.removeElementAt( indexes[i] );
    }
    // Reselects at the first removed position, clamped to the new last index: with 5 entries and
    // [3, 4] removed, 3 remain and min(2, 3) selects index 2.
    int listIndex = Math.min( model.getSize() - 1, indexes[0] );
    valueList.setSelectedIndex( listIndex );
    scrollPane.repaint();
  }

  /**
   * Adds a new value based on the range settings.
   */
  private void addRangeValue() {
    RangePromptValue pv = null;
    try {
      // Any exception from reading the editor, the range check or the limits check ends in the
      // error dialog below, and nothing is added to the list.
      pv = rangePanel.getValue();
      // checkRange returns an error message for an invalid start/end pair of the given type, or
      // null when the pair is acceptable.
      String check = ViewerUtils.checkRange( pv.getStartValue().getValue(), pv.getEndValue().getValue(), pv.getType() );
      if( check != null ) {
        throw new Exception( check );
      }
      if( !promptData.withinLimits( pv ) ) {
        String msg = Messages.getMsg( "prompt.isnt_within_limits" ); //$NON-NLS-1$
        throw new Exception( msg + "\n" + Messages.getMsg( "min" ) + ": " + PromptValue.getValueString( promptData.minValue ) + //$NON-NLS-1$ //$NON-NLS-2$
            "  " + Messages.getMsg( "max" ) + ": " + PromptValue.getValueString( promptData.maxValue ) ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      addValueToList( pv );
    } catch( Exception ex ) {
      JOptionPane.showMessageDialog( this, ex.getMessage(), Messages.getMsg( "prompt.invalid_value" ), JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$                
    }
  }

  /**
   * Adds a new value based on the discrete settings.
   */
  private void addSingleValue() {
    PromptValue pv = null;
    try {
      // The editor may return a single value or a MultiPromptValue; both go through the limits
      // check as one value before being added.
      pv = singlePanel.getValue();
      if( !promptData.withinLimits( pv ) ) {
        String msg = Messages.getMsg( "prompt.isnt_within_limits" ); //$NON-NLS-1$
        throw new Exception( msg + "\n" + Messages.getMsg( "min" ) + ": " + PromptValue.getValueString( promptData.minValue ) + //$NON-NLS-1$ //$NON-NLS-2$
            "  " + Messages.getMsg( "max" ) + ": " + PromptValue.getValueString( promptData.maxValue ) ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // A multi value is split so that each of its entries becomes its own list row; a value of
      // any other type passes the check but is not added.
      if( pv instanceof SinglePromptValue ) {
        addValueToList( pv );
      } else if( pv instanceof MultiPromptValue ) {
        addMultiValues( (MultiPromptValue)pv );
      }
    } catch( Exception ex ) {
      JOptionPane.showMessageDialog( this, ex.getMessage(), Messages.getMsg( "prompt.invalid_value" ), JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$
    }
  }

  /**
   * Adds a new value object to the list.
   * 
   * @param object to add.
   */
  private void addValueToList( Object object ) {
    DefaultListModel model = (DefaultListModel)valueList.getModel();
    // Appends without checking for duplicates, so the same value can appear more than once.
    model.addElement( object );
  }

  /**
   * Adds multiple values to the list.
   * 
   * @param mpv list with values to add.
   */
  private void addMultiValues( MultiPromptValue mpv ) {
    for( Object o : mpv.getValues() ) {
      addValueToList( o );
    }
  }
}
