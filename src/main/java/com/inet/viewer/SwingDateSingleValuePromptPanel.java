package com.inet.viewer;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Panel for Date Entry via TextBox and Calendar
 *
 */
public class SwingDateSingleValuePromptPanel extends SwingSingleValuePromptPanel {

    JButton btnDateChooser;
    DateWindow dateChooser;

    public SwingDateSingleValuePromptPanel(JDialog dialog, PromptData prompt) {
        super(dialog, prompt);

        // Prompt type 10 holds a java.sql.Time, while other types hold a Calendar. The flag 128 of
        // a multi-value prompt is left out.
        final  int type = prompt.type % 128;

        // prompt types: 9 is date only, 10 is time only
        btnDateChooser = SwingViewerUtils.createToolBarButton(new ViewerAction("prompt.open_calendar", "date.gif") {

            public void actionPerformed(ActionEvent evt) {

                Calendar preselect = Calendar.getInstance();
                SinglePromptValue fromValueFromTextbox = new SinglePromptValue(preselect, "", type);

                try {

                    // A parse failure keeps the default value holding the current time.
                    fromValueFromTextbox = getChosenValue();

                } catch (Exception e) {
                    // keep the current date as preselection
                }

                if (fromValueFromTextbox == null) {
                    // handling a missing value as a null date
                    fromValueFromTextbox = new SinglePromptValue(15);
                }

                // pre-select today if no value is set
                if (fromValueFromTextbox.getValue() == null) {
                    if (type != 10) {
                        fromValueFromTextbox.setValue(preselect);
                    } else {
                        fromValueFromTextbox.setValue(preselect.getTime());
                    }
                }

                // adjust preselection to have value from textbox if any
                if (type != 10) {
                    preselect.setTime(((Calendar)fromValueFromTextbox.getValue()).getTime());
                } else {
                    preselect.setTime((Date)fromValueFromTextbox.getValue());
                }

                // The chooser opens just below the button. Date selection is shown unless the type
                // is 10, and time selection unless the type is 9.
                dateChooser = new DateWindow(dialog, btnDateChooser.getLocationOnScreen().x, btnDateChooser.getLocationOnScreen().y + btnDateChooser.getHeight(),
                                             preselect.getTime(), type != 10, type != 9);

                // A null result means the user chose nothing, and the current value stays.
                Date date = dateChooser.getSelected();

                if (date != null) {
                    SinglePromptValue retValue;

                    if (type != 10) {
                        preselect.setTime(date);
                        retValue = new SinglePromptValue(preselect, "", type);
                        // The same Calendar is set again after construction, so the value holds
                        // the chosen time.
                        retValue.setValue(preselect);
                    } else {
                        retValue = new SinglePromptValue(new java.sql.Time(date.getTime()), "", type);
                    }

                    getInputBox().setSelectedItem(retValue);

                    checkAndSave();
                }
            }
        });
        btnDateChooser.setName("prompt.btnDateChooser");
        add(btnDateChooser,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

    }
}
