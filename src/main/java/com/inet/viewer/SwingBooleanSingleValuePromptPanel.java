/*
 * Shows a boolean prompt as a non-editable combo box that holds at most one true entry and one
 * false entry, taken from the given values. For a range value, its start value is used. When the
 * prompt is changeable, any missing true or false entry is added afterwards.
 */
package com.inet.viewer;

import java.util.Vector;

import javax.swing.JDialog;

public class SwingBooleanSingleValuePromptPanel extends SwingSingleValuePromptPanel {

    public SwingBooleanSingleValuePromptPanel(JDialog dialog, PromptData prompt) {
        super(dialog, prompt);

        getInputBox().setEditable(false);
    }

    /**
     * Entries whose value is null are skipped, and every non-null value is cast to Boolean. Later
     * duplicates of a truth value are ignored.
     */
    void setDefaultValues(Vector values) {

        boolean foundFalseValue = false;
        boolean foundTrueValue = false;

        // fill box with values
        // look if a value is selectable, if not then add one
        for (int i = 0; i < values.size(); i++) {
            SinglePromptValue spv;
            if (values.get(i) instanceof RangePromptValue) {
                spv = ((RangePromptValue)values.get(i)).getStartValue();
            } else {
                spv = (SinglePromptValue)values.get(i);
            }
            if (spv.getValue() != null) {
                if (((Boolean)spv.getValue()).booleanValue() && (!foundTrueValue)) {
                    foundTrueValue = true;
                    inputBox.addItem(spv);
                }
                if (!((Boolean)spv.getValue()).booleanValue() && (!foundFalseValue)) {
                    foundFalseValue = true;
                    inputBox.addItem(spv);
                }
            }

            // default values
            if (values.size() > 0) {
                SinglePromptValue firstValue;
                if (values.get(0) instanceof RangePromptValue) {
                    firstValue = ((RangePromptValue)values.get(0)).getStartValue();
                } else {
                    firstValue = ((SinglePromptValue)values.get(0));
                }
                inputBox.setSelectedItem(firstValue);
            }

        }

        // 8 is the boolean prompt type
        if ((!foundFalseValue) && this.prompt.changeable) {
            inputBox.addItem(new SinglePromptValue(Boolean.FALSE, "", 8));
        }

        if ((!foundTrueValue) && this.prompt.changeable) {
            inputBox.addItem(new SinglePromptValue(Boolean.TRUE, "", 8));
        }
    }

}
