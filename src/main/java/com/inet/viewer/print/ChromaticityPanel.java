/*
 * Titled Swing panel with a monochrome/colour radio pair and a transparency check box, which write
 * their choices into the attribute set of the owning PrintUiHelper. actionPerformed records each
 * click right away. updateFromAttributes reads back from the owner's print service and attributes
 * to enable the buttons and set their selection. ensureChromaticity guarantees that the attribute
 * set holds a chromaticity, taken from the current button state, when none is present.
 */
package com.inet.viewer.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.print.attribute.standard.Chromaticity;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class ChromaticityPanel extends JPanel implements ActionListener {

    private final PrintUiHelper owner;
    private final String borderTitle;

    private JRadioButton monochromeButton;
    private JRadioButton colorButton;
    private JCheckBox transparencyBox;

    /**
     * Monochrome starts selected. The ButtonGroup keeps the two radio buttons mutually exclusive,
     * and all three controls report to this panel as listener.
     */
    public ChromaticityPanel(PrintUiHelper helper) {
        owner = helper;
        borderTitle = owner.getMessage("border.chromaticity");

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridbag);
        setBorder(BorderFactory.createTitledBorder(borderTitle));

        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        c.weighty = 1;

        ButtonGroup group = new ButtonGroup();
        monochromeButton = PrintUiHelper.createRadioButton("radiobutton.monochrome", owner.getMessage("radiobutton.monochrome"),
                owner.getMnemonic("radiobutton.monochrome.mnemonic"), this);
        monochromeButton.setSelected(true);
        group.add(monochromeButton);
        PrintUiHelper.addToGridBag(monochromeButton, this, gridbag, c);

        colorButton = PrintUiHelper.createRadioButton("radiobutton.color", owner.getMessage("radiobutton.color"),
                owner.getMnemonic("radiobutton.color.mnemonic"), this);
        group.add(colorButton);
        PrintUiHelper.addToGridBag(colorButton, this, gridbag, c);

        transparencyBox = PrintUiHelper.createCheckBox("checkbox.transparency", owner.getMessage("checkbox.transparency"),
                owner.getMnemonic("checkbox.transparency.mnemonic"), this);
        PrintUiHelper.addToGridBag(transparencyBox, this, gridbag, c);
    }

    /**
     * Adding a Chromaticity to the attribute set replaces the value of the same category.
     * Transparency is added when the box is checked and removed by its class when it is unchecked.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == monochromeButton) {
            owner.attributes.add(Chromaticity.MONOCHROME);
        } else if (source == colorButton) {
            owner.attributes.add(Chromaticity.COLOR);
        } else if (source == transparencyBox) {
            if (transparencyBox.isSelected()) {
                owner.attributes.add(new Transparency());
            } else {
                owner.attributes.remove(Transparency.class);
            }
        }
    }

    /**
     * Each radio button is enabled only if the service lists that exact value among its supported
     * Chromaticity values for the current flavor and attributes. If the category is unsupported,
     * or the result is not a Chromaticity array, both buttons are disabled.
     */
    public void updateFromAttributes() {
        boolean monoSupported = false;
        boolean colorSupported = false;
        Class catClass = Chromaticity.class;
        if (owner.printService.isAttributeCategorySupported(catClass)) {
            Object vals = owner.printService.getSupportedAttributeValues(catClass, owner.flavor, owner.attributes);
            if (vals instanceof Chromaticity[]) {
                Chromaticity[] chromaticityArray = (Chromaticity[])vals;
                for (int i = 0; i < chromaticityArray.length; i++) {
                    Chromaticity chromaticity = chromaticityArray[i];
                    if (chromaticity == Chromaticity.MONOCHROME) {
                        monoSupported = true;
                    } else if (chromaticity == Chromaticity.COLOR) {
                        colorSupported = true;
                    }
                }
            }
        }
        monochromeButton.setEnabled(monoSupported);
        colorButton.setEnabled(colorSupported);

        // The selection falls back from the attribute set to the service default and then to
        // monochrome. A value other than MONOCHROME selects colour.
        Chromaticity currentChrom = (Chromaticity)owner.attributes.get(catClass);
        if (currentChrom == null) {
            currentChrom = (Chromaticity)owner.printService.getDefaultAttributeValue(catClass);
            if(currentChrom == null) {
                currentChrom = Chromaticity.MONOCHROME;
            }
        }
        if (currentChrom == Chromaticity.MONOCHROME) {
            monochromeButton.setSelected(true);
        } else {
            colorButton.setSelected(true);
        }

        // The check box only mirrors whether a Transparency attribute is present; this method
        // never adds or removes one.
        transparencyBox.setSelected(owner.attributes.get(Transparency.class) != null);

    }

    /**
     * Adds nothing when a chromaticity is already set, so an explicit earlier choice is kept even
     * if the buttons show another value.
     */
    public void ensureChromaticity() {
        Chromaticity chrom = (Chromaticity)owner.attributes.get(Chromaticity.class);
        if (chrom == null) {
            if (monochromeButton.isSelected()) {
                owner.attributes.add(Chromaticity.MONOCHROME);
            } else {
                owner.attributes.add(Chromaticity.COLOR);
            }
        }
    }

}
