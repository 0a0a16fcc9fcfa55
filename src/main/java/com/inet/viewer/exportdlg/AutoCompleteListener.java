package com.inet.viewer.exportdlg;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * AutoCompleteListener for JComboBox.
 */
class AutoCompleteListener implements DocumentListener {

    /**
     * Guards against reacting to the document changes this listener makes itself while completing.
     */
    boolean updating;
    final JTextField textField;
    final JComboBox comboBox;

    /**
     * Creates an auto complete listener for a {@link JComboBox}
     * 
     * @param dialog the owning export dialog
     * @param textField the editor text field of the combo box
     * @param comboBox the combo box
     */
    AutoCompleteListener(ExportDialog dialog, JTextField textField, JComboBox comboBox) {
        this.textField = textField;
        this.comboBox = comboBox;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changedUpdate(DocumentEvent event) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertUpdate(DocumentEvent event) {
        if (updating) {
            return;
        }
        updating = true;

        // the document must not be changed during its own notification

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                String text = textField.getText().toLowerCase();

                for (int i = 0; i < comboBox.getItemCount(); i++) {
                    Object item = comboBox.getItemAt(i);
                    String itemText = String.valueOf(item);

                    // The first item whose text starts with the typed prefix, ignoring case, wins;
                    // the added tail stays selected so further typing replaces it.
                    if (itemText.toLowerCase().startsWith(text)) {
                        comboBox.setSelectedItem(item);
                        textField.setText(itemText);
                        textField.select(text.length(), itemText.length());
                        break;
                    }
                }
                // This flag is reset only after the deferred edit, so inserts made by setText are
                // ignored.
                updating = false;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeUpdate(DocumentEvent event) {
    }
}
