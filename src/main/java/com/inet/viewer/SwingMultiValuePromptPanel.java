/*
 * Lets the user build a list of values for a multi-value prompt, adding single values, ranges or
 * both as the prompt allows, and removing selected entries. The constructor lays out the entry
 * panels with their add buttons above a scrolling list and seeds the list from the prompt's
 * current value. The add actions check an entry against the prompt limits and append it by
 * building a new list model. checkAndSave checks every listed value again and only then stores
 * them all in the prompt as one MultiPromptValue.
 */
package com.inet.viewer;

import com.inet.viewer.widgets.TitledLine;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SwingMultiValuePromptPanel extends JPanel  implements MultiValuePromptPanel, PromptPanel {

    // list to hold entered values
    private JList valueList = new JList();
    private JScrollPane valueListScrollPane = new JScrollPane(valueList);
    private PromptData prompt;
    private JButton removeButton;
    private JButton addSingleValueButton;
    private JButton addRangeValueButton;

    /**
     * singlePanel is created only for a discrete prompt and rangePanel only for a range prompt;
     * otherwise they stay null, and the matching add button is never placed in the layout.
     */
    private SingleValuePromptPanel singlePanel;
    private RangeValuePromptPanel rangePanel;

    private JPanel entryPanel = new JPanel();

    /**
     * Starts disabled, and the list selection listener enables it only while an entry is selected.
     */
    private ViewerAction removeAction = new ViewerAction("prompt.remove_value", "delete.gif") {
        public void actionPerformed(ActionEvent evt) {
            removeCurrentSelection();
        }
    };


    public SwingMultiValuePromptPanel(final JDialog dialog, PromptData prompt) {
        // A long prototype fixes the cell size, so the list has a usable width even while it is
        // empty.
        valueList.setPrototypeCellValue("Blablablabalbalbalbalbalbalbalbalbla");
        this.prompt = prompt;

        setLayout(new GridBagLayout());

        final ViewerAction addSingleValueAction = new ViewerAction("prompt.add_single_value", "next.gif") {
            public void actionPerformed(ActionEvent evt) {
                addCurrentSingleSelection();
            }
        };

        final ViewerAction addRangeValueAction = new ViewerAction("prompt.add_range_value", "next.gif") {
            public void actionPerformed(ActionEvent evt) {
                addCurrentRangeSelection();
            }
        };

        // Both add buttons are created for every prompt, but each is added only in its matching
        // branch below.
        removeButton = SwingViewerUtils.createToolBarButton(removeAction);
        addSingleValueButton = SwingViewerUtils.createToolBarButton(addSingleValueAction);
        addRangeValueButton = SwingViewerUtils.createToolBarButton(addRangeValueAction);

        entryPanel.setLayout(new GridBagLayout());
        if (prompt.isDiscrete()) {

            singlePanel = SwingViewerUtils.createSinglePromptPanel(dialog, prompt);
            entryPanel.add((SwingSingleValuePromptPanel)singlePanel,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));

            entryPanel.add(addSingleValueButton,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            // if discrete and range then add seperating line
            if (prompt.isRange()) {
                entryPanel.add(new TitledLine(),
                        new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
        }

        // The range row uses grid row 2, so it stays below the separator in row 1 whether or not
        // the single-value row exists.
        if (prompt.isRange()) {

            rangePanel = new SwingRangeValuePromptPanel(dialog, prompt);
            entryPanel.add((SwingRangeValuePromptPanel)rangePanel,
                    new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));

            entryPanel.add(addRangeValueButton,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH,
                            GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
        }
        removeAction.setEnabled(false);
        valueList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                removeAction.setEnabled(valueList.getSelectedIndex() >= 0);
            }
        });

        JPanel valuesPanel = new JPanel(new GridBagLayout());
        valuesPanel.add(new JLabel("Values:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // An empty filler panel takes all extra width, pushing the remove button to the right
        // edge.
        valuesPanel.add(new JPanel(),
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        valuesPanel.add(removeButton,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST,
                        GridBagConstraints.NONE, SwingPromptDialog.INSETS_SMALL, 0, 0));

        add(entryPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));

        add(valuesPanel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, SwingPromptDialog.INSETS_SMALL, 0, 0));

        // Only the list has vertical weight, so it receives all extra height of the panel.
        add(valueListScrollPane,
                new GridBagConstraints(0, 2, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // A MultiPromptValue adds each of its values as a separate entry, any other non-null value
        // becomes one entry, and null leaves the list empty.
        DefaultListModel listModel = new DefaultListModel();
        PromptValue promptVal = prompt.getPromptValueObject();
        if (promptVal instanceof MultiPromptValue) {
            for (Iterator it = ((MultiPromptValue)promptVal).getValues().iterator(); it.hasNext();) {
                listModel.addElement(it.next());
            }
        } else if (promptVal != null) {
            listModel.addElement(promptVal);
        }
        valueList.setModel(listModel);
        repaint();
    }

    /**
     * Returns a new Vector in list order, built fresh on each call from the current model.
     */
    public Vector getValues() {
        Vector values = new Vector();
        for (int i = 0, count = valueList.getModel().getSize(); i < count; i++) {
            values.add(valueList.getModel().getElementAt(i));
        }
        return values;
    }

    /**
     * Returns null on success, or otherwise an error message. At the first value outside the
     * prompt limits it returns before setValues, so nothing is stored. An empty list passes the
     * check and stores an empty MultiPromptValue.
     */
    public String checkAndSave()
    {
        Vector values = getValues();
        for (Iterator it = values.iterator(); it.hasNext();) {
            PromptValue promptValue = (PromptValue)it.next();
            if (!prompt.withinLimits(promptValue)) {
                return Msg.getMsg("prompt.isnt_within_limits") + prompt.getRangeExplanationMsg();
            }
        }
        prompt.setValues(new MultiPromptValue(getValues(), "", prompt.getType()));
        return null;
    }

    public JPanel getComponent() {
        return this;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    //---- support functions ---------------------------------
    ///////////////////////////////////////////////////////////////////////////

    final void removeCurrentSelection()
    {
        // Builds a new model without the selected entry and keeps the selection at the same index,
        // or at the one before it when the last entry was removed. Example: removing index 2 of 3
        // entries leaves 2, so the selection moves to index 1; removing the only entry leaves no
        // selection.
        int selectionPos = valueList.getSelectedIndex();
        if (selectionPos == -1) {
            return;
        }
        // copy all but the selected entry to a new model
        DefaultListModel newModel = new DefaultListModel();
        int size = valueList.getModel().getSize();

        for (int i = 0; i < size; i++) {
            if (i != selectionPos) {
                newModel.addElement(valueList.getModel().getElementAt(i));
            }
        }

        int newSelectionPos = selectionPos;
        if (newModel.getSize() <= selectionPos) {
            newSelectionPos -= 1;
        }

        // removeAll removes child components of the JList, not list entries; the entries change
        // only through the new model, which also clears the old selection before it is set again.
        valueList.removeAll();
        valueList.setModel(newModel);
        if (newSelectionPos >= 0) {
            valueList.setSelectedIndex(newSelectionPos);
        }
        valueList.repaint();
    }

    final void addCurrentRangeSelection()
    {

        try
        {
            // Any exception here, from reading the range, a failed order check or a value outside
            // the limits, ends in the same error dialog, and nothing is added.
            RangePromptValue range = rangePanel.getChosenRange();

            // checkRange returns an error text or null; a non-null text is thrown so that the
            // catch below shows it.
            String error = ViewerUtils.checkRange( range.getStartValue().getValue(), range.getEndValue().getValue(), range.getType() );
            if( error != null )
            {
                throw new Exception( error );
            }

            if (!prompt.withinLimits(range)) {
                throw new Exception(Msg.getMsg("prompt.isnt_within_limits") + "\n"
                        + Msg.getMsg("min") + ": " + PromptValue.getValueString(prompt.minValue)
                        + "  " + Msg.getMsg("max") + ": " + PromptValue.getValueString(prompt.maxValue));
            }
            addObjectToList(range);
        } catch (Exception ee) {
            JOptionPane.showMessageDialog(this, ee.getMessage(), Msg.getMsg("prompt.invalid_value"), JOptionPane.ERROR_MESSAGE);
        }
    }
    final void addCurrentSingleSelection()
    {
        try
        {
            // A single value gets no order check, only the check against the prompt limits.
            SinglePromptValue value = singlePanel.getChosenValue();
            if (!prompt.withinLimits(value)) {
                throw new Exception(Msg.getMsg("prompt.isnt_within_limits") + "\n"  + Msg.getMsg("min") + ": "
                        + PromptValue.getValueString(prompt.minValue) + "  "
                        + Msg.getMsg("max") + ": " + PromptValue.getValueString(prompt.maxValue));
            }
            addObjectToList(value);
        } catch (Exception ee) {
            JOptionPane.showMessageDialog(this, ee.getMessage(), Msg.getMsg("prompt.invalid_value"), JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Setting the new model clears the list selection, which also disables the remove action
     * through the selection listener.
     */
    private void addObjectToList(Object obToAdd) {

        // copy the current entries to a new model
        // DO NOT CHECK IF ALREADY IN LIST
        DefaultListModel newModel = new DefaultListModel();
        int size = valueList.getModel().getSize();
        for (int i = 0; i < size; i++) {
            newModel.addElement(valueList.getModel().getElementAt(i));
        }

        // add new value to list
        newModel.addElement(obToAdd);

        valueList.removeAll();
        valueList.setModel(newModel);

        valueList.repaint();
    }

}
