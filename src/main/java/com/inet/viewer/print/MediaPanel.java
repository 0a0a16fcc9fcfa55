/*
 * Shows and edits the paper settings of a print dialog: a size combo box, a source (tray) combo
 * box and two read-only fields for the paper's width and height. updateInfo rebuilds both combo
 * boxes from the Media values the print service supports. It then picks a selection from the
 * dialog's attribute set or the service default and writes the chosen size and tray back into that
 * shared set. itemStateChanged writes later user choices into the same set and then tells an
 * optional margins panel to refresh. Index 0 of cbSource is always an auto-select entry, so tray i
 * in the sources list sits at combo index i + 1.
 */
package com.inet.viewer.print;

import com.inet.viewer.ViewerUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.print.attribute.EnumSyntax;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import sun.print.SunAlternateMedia;

/**
 * The Panel to show the paper dimensions.
 */
@SuppressWarnings("all")
class MediaPanel extends JPanel implements ItemListener {
    
    private final SwingPrintDialog printDialog;  /* external class reference */
    private final String strTitle;  /* the title for the panel */
    private JLabel lblSize;  /* labels for the fields */
    private JLabel lblSource;
    private JComboBox cbSize;  /* combo boxes for available sizes and sources */
    private JComboBox cbSource;
    private JTextField tfWidth;  /* to show width/height of paper */
    private JTextField tfHeight;
    /**
     * Parallel to cbSize: item i of the combo box shows sizes.get(i), and a custom size from the
     * attribute set is appended last.
     */
    private Vector sizes = new Vector();  /* paper size */
    /**
     * Parallel to cbSource shifted by one, because combo index 0 is auto-select and has no entry
     * here.
     */
    private Vector sources = new Vector();  /* paper source */
    private MarginsPanel pnlMargins = null;  /* the associated Margins Panel */
    
    /**
     * Shared by all instances and filled by the first classForName lookup, so later lookups reuse
     * the cached Class.
     */
    static Class<?> sunAlternateMediaClass = null;    // SunAlternateMedia initialized on demand.


        public MediaPanel(SwingPrintDialog printDialog) {
        super();

        this.strTitle = SwingPrintDialog.getMsg("border.media");

        this.printDialog = printDialog;
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        this.setLayout(gbl);
        this.setBorder(BorderFactory.createTitledBorder(strTitle));

        cbSize = new JComboBox();
        cbSize.setName("Vcobo_Size");
        cbSource = new JComboBox();
        cbSource.setName("Vcobo_Source");

        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = SwingPrintDialog.INSETS_COMPONENT;
        gbc.weighty = 1;
        gbc.weightx = 0.0;

        lblSize = new JLabel(SwingPrintDialog.getMsg("label.size"), JLabel.TRAILING);
        lblSize.setDisplayedMnemonic(SwingPrintDialog.getMnemonic("label.size.mnemonic"));
        lblSize.setLabelFor(cbSize);
        SwingPrintDialog.addToGB(lblSize, this, gbl, gbc);
        // Labels keep weight 0, so only the size combo and the two dimension fields share extra
        // horizontal space.
        gbc.weightx = 1.0;
        SwingPrintDialog.addToGB(cbSize, this, gbl, gbc);
        tfWidth = new JTextField();
        tfWidth.setEditable(false);
        SwingPrintDialog.addToGB(tfWidth, this, gbl, gbc);
        gbc.gridx = GridBagConstraints.RELATIVE;
        // Ends the first row after the height field, so the source label starts row two.
        gbc.gridwidth = GridBagConstraints.REMAINDER;  // End of the line
        tfHeight = new JTextField();
        tfHeight.setEditable(false);
        SwingPrintDialog.addToGB(tfHeight, this, gbl, gbc);
        gbc.weightx = 0.0;
        // Resets the width so the source label takes one cell instead of ending its row at once.
        gbc.gridwidth = 1;
        lblSource = new JLabel(SwingPrintDialog.getMsg("label.source"), JLabel.TRAILING);
        lblSource.setDisplayedMnemonic(SwingPrintDialog.
                                       getMnemonic("label.source.mnemonic"));
        lblSource.setLabelFor(cbSource);
        SwingPrintDialog.addToGB(lblSource, this, gbl, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;  // End of the line
        SwingPrintDialog.addToGB(cbSource, this, gbl, gbc);

    }

    /*
     * Returns a localized name for a media name.
     */
        private String getMediaName(String mediaName) {
        try {
            // replace spaces with dashes and '#' with 'n' to get unique RB tag
            String rbKey = mediaName.replace(' ', '-').replace('#', 'n');
            return SwingPrintDialog.messageRB.getString(rbKey);
        } catch (MissingResourceException e) {
            // With no translation the raw media name is shown unchanged.
            return mediaName;
        }
    }

    /*
     * Invoked when a source or size has been selected from the combo boxes.
     * Updates the printJob attributeSet for the selected size and source.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        int sSize, sSource;
        Object source = e.getSource();

        // Only SELECTED events act; the matching DESELECTED event fired for the old item is
        // ignored.
        if (e.getStateChange() == ItemEvent.SELECTED) {
                if (source == cbSize) {
                sSize = cbSize.getSelectedIndex();
                if ((sSize >= 0) && (sSize < sizes.size())) {
                    MediaSizeName newSize;

                    // IF there are some alternate trays...
                    if (cbSource.getItemCount() > 1) {
                        // Get the current tray (IF set)
                        sSource = cbSource.getSelectedIndex();
                        // A MediaTray and a MediaSizeName share the Media category, so adding the
                        // size below replaces any tray there; wrapping the tray in
                        // SunAlternateMedia keeps it in the set next to the size.
                        if (sSource >= 1) {
                            MediaTray newSource = null;

                            // Index 0 is 'auto-select', so the tray list is shifted by one
                            int curIndex = cbSource.getSelectedIndex() - 1;
                            // Example: combo index 2 picks sources.get(1).
                            newSource = (MediaTray)sources.get(curIndex);

                            printDialog.attributeSet.add(new SunAlternateMedia(newSource));
                        }
                    }
                    newSize = (MediaSizeName)sizes.get(sSize);
                    printDialog.attributeSet.add(newSize);
                    updateWidthAndHeight(newSize);
                }
            }
            else if (source == cbSource) {
                sSource = cbSource.getSelectedIndex();
                // Valid tray indices run from 1 to sources.size(); index 0 is handled below.
                if ((sSource >= 1) && (sSource < sources.size() + 1)) {
                    MediaTray selectedTray = null;
                    try {
                        // The chosen tray itself becomes the Media value, so any tray kept beside
                        // a size is dropped first; a SecurityException is only logged.
                        printDialog.attributeSet.remove(
                                        sunAlternateMediaClass == null
                                               ?
                        (sunAlternateMediaClass =
                         classForName("sun.print.SunAlternateMedia"))
                                               : sunAlternateMediaClass);
                    } catch (java.lang.SecurityException se) {
                        ViewerUtils.printStackTrace(se);
                    }
                    selectedTray = (MediaTray)sources.get(sSource - 1);
                    // Adding the tray replaces the selected size as the Media value.
                    printDialog.attributeSet.add(selectedTray);
                }
                else if (sSource == 0) {
                    try {
                        printDialog.attributeSet.remove(
                                        sunAlternateMediaClass == null
                                               ?
                        (sunAlternateMediaClass =
                         classForName("sun.print.SunAlternateMedia"))
                                               : sunAlternateMediaClass);
                    } catch (java.lang.SecurityException se) {
                        ViewerUtils.printStackTrace(se);
                    }

                    // restore the Media size setting with the 'auto-select' option.
                    if (cbSize.getItemCount() > 0) {
                        sSize = cbSize.getSelectedIndex();
                        // Auto-select stores no tray, so the selected size is put back as the
                        // Media value.
                        printDialog.attributeSet.add((MediaSizeName)sizes.get(sSize));
                    }
                }

            }
            // Runs after every SELECTED event, even when the index fell outside the handled
            // ranges.
            if (pnlMargins != null) {  // notify the Margin panel, if any.
                pnlMargins.updateInfo();
            }
        }
    }

    /*
     * Specifies the object to be notified when values change.
     */
    public void addMediaListener(MarginsPanel marginPanel) {
        // Holds one panel only, so a second call replaces the first.
        pnlMargins = marginPanel;
    }

    /** Properly updates the panel to reflect the supported services. */
    public void updateInfo() {

        int i;
        Class        mediaCategory;
        Object objs;
        boolean active = false;

        // The Media category covers both paper sizes and trays, so one query fills both combo
        // boxes.
        mediaCategory = Media.class;

        // detach the listeners and clear the combo boxes
        cbSize.removeItemListener(this);
        cbSize.removeAllItems();
        cbSource.removeItemListener(this);
        cbSource.removeAllItems();
        // Added before any tray so auto-select is always index 0.
        cbSource.addItem(getMediaName("auto-select"));
        sizes.clear();
        sources.clear();

        // get supported vector of MediaSizeName, MediaTray values
        if (SwingPrintDialog.printService.isAttributeCategorySupported(mediaCategory)) {
            active = true;
            // The result depends on the doc flavor and the current attribute set, so it can change
            // between calls.
            objs  = SwingPrintDialog.printService.getSupportedAttributeValues(mediaCategory,
                                                                  printDialog.docFlavor,
                                                                  printDialog.attributeSet);
            // Any other return type leaves both lists empty apart from auto-select.
            if (objs instanceof Media[]) {
                Media[] media       = (Media[])objs;
                for (i = 0; i < media.length; i++) {
                    // Media values that are neither a size nor a tray are skipped.
                    if (media[i] instanceof MediaSizeName) {
                        sizes.add(media[i]);
                        cbSize.addItem(
                                    getMediaName(media[i].toString()));

                    }
                    else if (media[i] instanceof MediaTray) {
                        sources.add(media[i]);
                        cbSource.addItem(
                                     getMediaName(media[i].toString()));

                    }
                }

             }
        }

        // if some data supported rebuild the ui
        if (active && (sizes.size() > 0)) {
            lblSize.setEnabled(true);
            cbSize.setEnabled(true);
        }
        else {
            lblSize.setEnabled(false);
            cbSize.setEnabled(false);
        }
        if (active) {
            cbSource.setEnabled(true);
        }
        else {
            cbSource.setEnabled(false);
        }

        if (active) {

            Media attributeSetMediaValue =
                (Media)printDialog.attributeSet.get(mediaCategory);

            Media attributeDefValue;

            // A custom size already in the set is appended with its own label and is not checked
            // against the service.
            if (attributeSetMediaValue instanceof CustomMediaSizeName) {
              sizes.add(attributeSetMediaValue);
              cbSize.addItem(getMediaName("Custom Format"));
            }

            else if ((attributeSetMediaValue == null)
                || !SwingPrintDialog.printService.isAttributeValueSupported(attributeSetMediaValue,
                                                    printDialog.docFlavor,
                                                    printDialog.attributeSet)) {

                // A missing or unsupported value falls back to the service default, and to the
                // first listed size when the service gives none.
                attributeDefValue = (Media)SwingPrintDialog.printService.getDefaultAttributeValue(mediaCategory);
                attributeSetMediaValue = attributeDefValue;

                if (((attributeDefValue == null) || (attributeSetMediaValue == null)) && (sizes.size() > 0)) {
                    attributeSetMediaValue = (Media)sizes.get(0);
                }

                if (attributeSetMediaValue != null) {
                    // Stores the fallback so the dialog's set matches what is shown.
                    printDialog.attributeSet.add(attributeSetMediaValue);
                }
            }

            if (attributeSetMediaValue != null) {

                if (attributeSetMediaValue instanceof MediaSizeName) {
                    MediaSizeName mediaSize = (MediaSizeName)attributeSetMediaValue;
                    // If the size is not listed, indexOf gives -1 and the combo shows no
                    // selection.
                    cbSize.setSelectedIndex(sizes.indexOf(mediaSize));
                    updateWidthAndHeight(mediaSize);
                } else if (attributeSetMediaValue instanceof MediaTray) {
                    MediaTray mtray = (MediaTray)attributeSetMediaValue;
                    // A tray that is not listed gives -1 + 1 = 0, which selects auto-select.
                    cbSource.setSelectedIndex(sources.indexOf(mtray) + 1);
                }

            } else {

                // With no value at all, the first size (if any) and auto-select are shown.
                cbSize.setSelectedIndex((sizes.size() > 0) ? 0 : -1);
                cbSource.setSelectedIndex(0);

            }  //end if attributeSetMediaValue != null

            try {
                Class altMedia =
                   sunAlternateMediaClass == null
                       ? (sunAlternateMediaClass =
                          classForName("sun.print.SunAlternateMedia"))
                       : sunAlternateMediaClass;

                // A tray kept beside a size by itemStateChanged overrides the tray selection made
                // above.
                SunAlternateMedia alternate =
                    (SunAlternateMedia)printDialog.attributeSet.get(altMedia);
                if (alternate != null) {
                    Media selMedia = alternate.getMedia();
                    if (selMedia instanceof MediaTray) {
                        MediaTray mtray = (MediaTray)selMedia;
                        cbSource.setSelectedIndex(sources.indexOf(mtray) + 1);
                    }

                }
            } catch (java.lang.SecurityException se) {
                // Only a SecurityException is caught; a NoClassDefFoundError from classForName
                // leaves this method.
                ViewerUtils.printStackTrace(se);
            }

            // Now update the job attribute set

            i = cbSize.getSelectedIndex();
            if ((i >= 0) && (i < sizes.size())) {
                // Writes the displayed size back into the set.
                printDialog.attributeSet.add(
                    (MediaSizeName)sizes.get(i));
            }

            i = cbSource.getSelectedIndex();
            if ((i >= 1) && (i < sources.size() + 1)) {
                // Added after the size, so when a tray is selected it replaces the size as the
                // Media value left in the set.
                printDialog.attributeSet.add((MediaTray)sources.get(i - 1));
            }

        }  //end if active
        // Listeners return only after every selection above is made, so none of those changes were
        // seen as user events.
        cbSize.addItemListener(this);
        cbSource.addItemListener(this);
    }

    private void updateWidthAndHeight(MediaSizeName newSize) {
        // The dimensions are read in the dialog's current units.
        MediaSize tempMediaSize = MediaSize.getMediaSizeForName(newSize);
        int printDialogUnits = SwingPrintDialog.getUnits();
        // getX returns a float, so with Size2DSyntax.MM units an A4 sheet shows 210.0 and 297.0.
        tfWidth.setText(String.valueOf(
                         tempMediaSize.getX(printDialogUnits)));
        tfHeight.setText(String.valueOf(
                          tempMediaSize.getY(printDialogUnits)));
    }


    static Class<?> classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an Error, so catch blocks for SecurityException do not stop
            // it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


}
