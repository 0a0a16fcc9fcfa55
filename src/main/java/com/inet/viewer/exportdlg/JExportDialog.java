package com.inet.viewer.exportdlg;

import com.inet.viewer.Msg;
import com.inet.viewer.ReportInfo;
import com.inet.viewer.ReportView;
import com.inet.viewer.SuffixFilter;
import com.inet.viewer.SwingReportViewer;
import com.inet.viewer.SwingViewerContext;
import com.inet.viewer.ViewerContext;
import com.inet.viewer.ViewerUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * The modal dialog of the export. The user chooses one of the formats the report can be exported
 * to and the target file. The file field completes the paths of the files in the target folder
 * that have the suffix of the chosen format.
 */
public class JExportDialog extends JDialog implements ExportDialog {

    /**
     * The formats offered when the report doesn't name its formats.
     */
    private static final String[] ALL_FORMATS = {"pdf", "rtf", "xls", "csv", "txt", "html", "xml", "ps", "svg"};

    private final ViewerContext context;

    private final ReportView view;

    /**
     * The caller's own object: ok() writes the chosen format and file into it, and
     * getExportProperties() returns this same instance.
     */
    private final Properties exportProperties;

    /**
     * The formats, items of type {@link Format}.
     */
    final JComboBox formatBox;

    /**
     * The editable combo box of the target file; its items are the matching files of the folder.
     */
    final JComboBox fileBox;

    /**
     * The editor of {@link #fileBox}.
     */
    final JTextField fileField;

    /**
     * Its updating flag is set around every text change the dialog makes itself, so only the
     * user's typing drives completion.
     */
    private final AutoCompleteListener autoComplete;

    /**
     * The suffix of the format that the file field was last adapted to.
     */
    private String currentSuffix;

    /**
     * Starts as canceled, so closing the window, Escape and Cancel all report STATUS_CANCELED.
     * Only ok() sets STATUS_OK.
     */
    private int status = STATUS_CANCELED;

    /**
     * Creates the export dialog.
     * 
     * @param owner the frame that owns the dialog, can be null
     * @param context the context of the viewer, can be null
     * @param view the report view that is exported, null if there is none
     * @param info the report info with the formats the report can be exported to and its file
     *            name, null to offer all formats
     * @param exportProperties the properties to start with, "export_fmt" and "file" preselect the
     *            format and the file; the chosen options are added to them
     * @param pageCount the page count of the report, Integer.MAX_VALUE if unknown; the export takes
     *            all pages
     */
    public JExportDialog(Frame owner, ViewerContext context, ReportView view, ReportInfo info, Properties exportProperties, int pageCount) {
        super(owner, Msg.getMsg("export.title"), true);
        this.context = context;
        this.view = view;
        this.exportProperties = exportProperties;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        formatBox = new JComboBox(getFormats(info).toArray());
        String preset = exportProperties.getProperty("export_fmt");
        // There is no break, so the last match wins. A null preset matches nothing, and the combo
        // box keeps its first item selected.
        for (int i = 0; i < formatBox.getItemCount(); i++) {
            if (((Format)formatBox.getItemAt(i)).name.equalsIgnoreCase(preset)) {
                formatBox.setSelectedIndex(i);
            }
        }
        fileBox = new JComboBox();
        fileBox.setEditable(true);
        // Fixes the width at 360 and keeps the default height, so long paths don't widen the
        // dialog.
        fileBox.setPreferredSize(new Dimension(360, fileBox.getPreferredSize().height));
        fileField = (JTextField)fileBox.getEditor().getEditorComponent();
        // Must exist before setFileText below, which sets its flag.
        autoComplete = new AutoCompleteListener(this, fileField, fileBox);
        fileField.getDocument().addDocumentListener(autoComplete);
        String file = exportProperties.getProperty("file");
        if (file == null) {
            // Has no suffix yet; formatChanged adds the suffix of the selected format.
            file = new File(getStartFolder(), getBaseName(info)).getPath();
        }
        setFileText(file);
        // Added only after the preset selection above, because selecting an item fires action
        // events. Called once directly so the start file gets its suffix and the file list is
        // filled.
        formatBox.addActionListener(e -> formatChanged());
        formatChanged();

        JButton browse = new JButton("...");
        browse.addActionListener(e -> browse());
        JButton ok = new JButton(Msg.getMsg("ok"));
        ok.addActionListener(e -> ok());
        // The list is empty when the report names only archive formats; getFormat() is then null.
        ok.setEnabled(formatBox.getItemCount() > 0);
        JButton cancel = new JButton(Msg.getMsg("cancel"));
        cancel.addActionListener(e -> dispose());
        getRootPane().setDefaultButton(ok);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work from any field, including the combo box editor.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(Msg.getMsg("export.format")), c);
        c.gridx = 1;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(formatBox, c);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        panel.add(new JLabel(Msg.getMsg("export.file")), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(fileBox, c);
        c.gridx = 2;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        panel.add(browse, c);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Returns the formats to offer: those the report names, without the archive formats, which the
     * archive actions save, or all formats if the report names none.
     * 
     * @param info the report info, can be null
     * @return the formats
     */
    private static List<Format> getFormats(ReportInfo info) {
        List<Format> formats = new ArrayList<>();
        // A missing or empty list offers every format in ALL_FORMATS.
        if (info == null || info.formats == null || info.formats.isEmpty()) {
            for (String name : ALL_FORMATS) {
                formats.add(new Format(name));
            }
            return formats;
        }
        for (Object f : info.formats) {
            // Names are lower-cased here, so getSuffix and the preset check compare against lower
            // case.
            String name = String.valueOf(f).toLowerCase();
            if (!name.equals("java") && !name.equals("jra") && !name.equals("jar")) {
                formats.add(new Format(name));
            }
        }
        return formats;
    }

    /**
     * Returns the file name for the export without suffix: the file name of the report, else its
     * title, else "report".
     * 
     * @param info the report info, can be null
     * @return the name
     */
    private static String getBaseName(ReportInfo info) {
        String name = null;
        if (info != null) {
            // Only the last part of a report path is kept; a blank file name falls back to the
            // title.
            name = info.fileName != null && info.fileName.trim().length() > 0 ? new File(info.fileName).getName() : info.title;
        }
        if (name == null || name.trim().length() == 0) {
            return "report";
        }
        int idx = name.lastIndexOf('.');
        // idx > 0 keeps a name that starts with its only dot. "Sales.rpt" gives "Sales", but a
        // title "Q1 v1.2" also loses ".2" and gives "Q1 v1".
        if (idx > 0) {
            name = name.substring(0, idx);
        }
        // Replaces characters that Windows forbids in file names: "A/B: C" gives "A_B_ C".
        return name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Returns the folder the dialog starts in: the folder last used for saving, else the default
     * export directory of the viewer, else the home folder.
     * 
     * @return the folder
     */
    private File getStartFolder() {
        // ok() writes this preference only when the folder exists.
        String path = ViewerUtils.getStringPref("paths", "savePath", null);
        if (path == null) {
            SwingReportViewer viewer = null;
            // The viewer of the report view comes first; the viewer of the context is used only
            // when the view has none.
            if (view != null && view.getReportViewer() instanceof SwingReportViewer) {
                viewer = (SwingReportViewer)view.getReportViewer();
            } else if (context instanceof SwingViewerContext) {
                viewer = ((SwingViewerContext)context).getViewer();
            }
            if (viewer != null) {
                path = viewer.getDefaultExportDirectory();
            }
        }
        if (path == null) {
            path = System.getProperty("user.home");
        }
        return new File(path);
    }

    /**
     * @return the chosen format, null if there is none to choose
     */
    private Format getFormat() {
        return (Format)formatBox.getSelectedItem();
    }

    /**
     * Gives the file the suffix of the new format and lists the files of the folder that have it.
     */
    private void formatChanged() {
        Format format = getFormat();
        if (format == null) {
            return;
        }
        String text = fileField.getText().trim();
        // Swaps only a suffix this dialog added, compared case-insensitively. "report.PDF" with
        // pdf before and rtf now gives "report.rtf"; the dot is kept.
        if (currentSuffix != null && text.toLowerCase().endsWith("." + currentSuffix)) {
            text = text.substring(0, text.length() - currentSuffix.length()) + format.getSuffix();
        } else if (text.length() > 0) {
            // An empty field stays empty.
            text = new SuffixFilter(format.getSuffix(), "").correctFile(new File(text)).getPath();
        }
        // Must be set before fillFiles, which filters by it.
        currentSuffix = format.getSuffix();
        setFileText(text);
        fillFiles();
    }

    /**
     * Fills the items of the file box with the files of the target folder that have the suffix of
     * the chosen format; the auto completion picks from them.
     */
    private void fillFiles() {
        String text = fileField.getText();
        // The absolute form gives a relative name the working folder as its parent. A root path
        // has no parent, and the list then stays empty.
        File folder = new File(text).getAbsoluteFile().getParentFile();
        // listFiles returns null for a missing folder or an I/O error.
        File[] files = folder == null ? null : folder.listFiles(new SuffixFilter(currentSuffix, ""));
        // Keeps the item changes below from triggering completion.
        autoComplete.updating = true;
        fileBox.removeAllItems();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile()) {
                    fileBox.addItem(f.getPath());
                }
            }
        }
        // Rebuilding the items can change the editor text, so the typed text is put back.
        fileBox.setSelectedItem(text);
        fileField.setText(text);
        autoComplete.updating = false;
    }

    /**
     * Sets the text of the file field without auto completion.
     * 
     * @param text the path
     */
    private void setFileText(String text) {
        autoComplete.updating = true;
        fileField.setText(text);
        autoComplete.updating = false;
    }

    /**
     * Lets the user choose the target file with a file chooser.
     */
    private void browse() {
        Format format = getFormat();
        if (format == null) {
            return;
        }
        SuffixFilter filter = new SuffixFilter(format.getSuffix(), format.toString());
        JFileChooser fc = new JFileChooser();
        File file = new File(fileField.getText().trim()).getAbsoluteFile();
        fc.setCurrentDirectory(file.getParentFile());
        fc.setSelectedFile(file);
        fc.addChoosableFileFilter(filter);
        fc.setFileFilter(filter);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            // A name chosen without the suffix gets it here, the same as in ok().
            setFileText(filter.correctFile(fc.getSelectedFile()).getPath());
            // The folder may have changed, so the matching files are listed again.
            fillFiles();
        }
    }

    /**
     * Takes the chosen options and closes the dialog. The file gets the suffix of the format; an
     * existing file is replaced only if the user agrees.
     */
    void ok() {
        Format format = getFormat();
        String text = fileField.getText().trim();
        // Keeps the dialog open; an empty file name never reaches the properties.
        if (format == null || text.length() == 0) {
            fileField.requestFocusInWindow();
            return;
        }
        File file = new SuffixFilter(format.getSuffix(), "").correctFile(new File(text).getAbsoluteFile());
        if (file.exists()) {
            int ret = JOptionPane.showConfirmDialog(this, Msg.getMsg("export.File_exists_overwrite"), Msg.getMsg("export.File_exists_Title"), JOptionPane.YES_NO_OPTION);
            // NO and closing the question both leave the dialog open for another name.
            if (ret != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // Written only after the overwrite question, so a canceled dialog leaves the caller's
        // properties unchanged.
        exportProperties.setProperty("export_fmt", format.name);
        exportProperties.setProperty("file", file.getPath());
        // the same key as the archive actions, so all file dialogs open in the last folder used that exists
        if (file.getParentFile().isDirectory()) {
            ViewerUtils.setStringPref("paths", "savePath", file.getParent());
        }
        // Set before dispose(), because dispose ends the modal setVisible and the caller reads the
        // status next.
        status = STATUS_OK;
        dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStatus() {
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getExportProperties() {
        return exportProperties;
    }

    /**
     * A format of the format list. It shows its name and the suffix of its files.
     */
    static class Format {

        final String name;

        /**
         * @param name the name of the format as the server knows it, lower case
         */
        Format(String name) {
            this.name = name;
        }

        /**
         * @return the suffix of the exported file: "csv" for data, "ps" for all PostScript levels
         */
        String getSuffix() {
            if (name.equals("data")) {
                return "csv";
            }
            // "ps1", "ps2" and "ps3" all write ".ps" files.
            if (name.startsWith("ps")) {
                return "ps";
            }
            return name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // For example "PS2 (*.ps)". Used as the combo box text and as the file chooser's
            // description.
            return name.toUpperCase() + " (*." + getSuffix() + ")";
        }
    }
}
