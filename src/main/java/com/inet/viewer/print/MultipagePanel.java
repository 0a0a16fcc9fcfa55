package com.inet.viewer.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.print.attribute.IntegerSyntax;
import javax.print.attribute.standard.NumberUp;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Panel to set the multipage print.
 */
@SuppressWarnings("all")
class MultipagePanel extends JPanel implements ActionListener {
    
    private final SwingPrintDialog printDialog;  /* the external reference */
    private final JComboBox multipage;    /* for the combo box and the image */
    private final JLabel preview;

    /*
     * Constructor.
     */

    public MultipagePanel(SwingPrintDialog printDialog) {
        super();
        this.printDialog = printDialog;

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        this.setLayout(gbl);
        this.setBorder(
            BorderFactory.createTitledBorder(SwingPrintDialog.getMsg("border.multipage")));

        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = SwingPrintDialog.INSETS_COMPONENT;
        gbc.weighty = 1;

        // Every entry must parse as an int and have a matching "multipage<N>.gif" image.
        multipage = new JComboBox(new String[] { "1", "2", "4", "8", "9", "16" });
        multipage.setName("Vcobo_multipage");
        multipage.setSelectedItem("1");
        // Added after the initial selection, so construction does not write a NumberUp into the
        // attribute set.
        multipage.addActionListener(this);
        SwingPrintDialog.addToGB(multipage, this, gbl, gbc);

        preview = new JLabel();
        SwingPrintDialog.addToGB(preview, this, gbl, gbc);
    }

    /*
     * Invoked when a multipage option has been selected from the combo box.
     * Resets the number-up attribute value and updates the preview image.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        int number = Integer.parseInt((String)multipage.getSelectedItem());
        printDialog.attributeSet.add(new NumberUp(number));
        updateInfo();
    }

    /*
     * Updates the panel to reflect the number-up attribute of the job.
     */
    public void updateInfo() {
        // updates the combo box to show the value set for number-up job attribute
        // and shows a preview image for the current selection
        NumberUp nup = (NumberUp)printDialog.attributeSet.get(NumberUp.class);
        // A job without NumberUp is shown as one page per sheet.
        int n = (nup == null) ? 1 : nup.getValue();
        String strN = String.valueOf(n);
        // Skipped when already shown, because setSelectedItem fires actionPerformed, which calls
        // back into updateInfo.
        if (!strN.equals(multipage.getSelectedItem())) {
            multipage.setSelectedItem(strN);
        }
        // For example, n = 4 loads "multipage4.gif".
        preview.setIcon(new ImageIcon(printDialog.getImageResource("multipage" + strN + ".gif")));
    }
}
