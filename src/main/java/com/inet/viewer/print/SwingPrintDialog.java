package com.inet.viewer.print;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PageRanges;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import com.inet.viewer.ViewerUtils;

/**
 * The print dialog of the viewer: printer, page range and copies, paper and margins, color and
 * pages per sheet. All choices go into one attribute set, which the print job reads after the user
 * pressed "Print".
 */
public class SwingPrintDialog extends PrintUiHelper implements ActionListener {

    /**
     * The insets around the components of the panels.
     */
    static final Insets INSETS_COMPONENT = new Insets( 3, 6, 3, 6 );

    /**
     * The attributes of the print job, the same set as {@link PrintUiHelper#attributes}.
     */
    final PrintRequestAttributeSet attributeSet = attributes;

    /**
     * The kind of document that is printed, the same as {@link PrintUiHelper#flavor}.
     */
    final DocFlavor docFlavor = flavor;

    /**
     * Same order as the items of cbPrinter; actionPerformed maps the selected index to this array.
     */
    private final PrintService[] services;

    private final int pageCount;

    private final JComboBox<String> cbPrinter = new JComboBox<String>();

    private final JRadioButton rbAll;

    private final JRadioButton rbPages;

    private final JSpinner spFrom;

    private final JSpinner spTo;

    private final JSpinner spCopies;

    private final JButton btnPrint = new JButton( getMsg( "button.print" ) );

    private final JButton btnCancel = new JButton( getMsg( "cancel" ) );

    private final MediaPanel pnlMedia;

    private final MarginsPanel pnlMargins;

    private final ChromaticityPanel pnlColor;

    private final MultipagePanel pnlMultipage;

    private boolean approved;

    /**
     * Creates the dialog.
     * @param parent a component in the window that owns the dialog, can be null
     * @param services the printers to choose from, at least one
     * @param defaultService the printer chosen first unless the user chose one before, can be null
     * @param flavor the kind of document that is printed
     * @param attributes the attributes of the print job, with the media and page range to show
     * @param pageCount the number of pages of the report
     * @param pageFormatEditable false if the report does not let the user change paper and margins
     */
    public SwingPrintDialog( Component parent, PrintService[] services, PrintService defaultService, DocFlavor flavor,
                             PrintRequestAttributeSet attributes, int pageCount, boolean pageFormatEditable ) {
        // Null when the parent is not in a window.
        super( parent == null ? null : SwingUtilities.getWindowAncestor( parent ), attributes, flavor );
        this.services = services;
        this.pageCount = pageCount;
        setTitle( getMsg( "print.title" ) );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );

        // Keeps the printer chosen in an earlier dialog if it is still offered. Otherwise it takes
        // the default, then the first printer; an empty array fails at services[0].
        if( !Arrays.asList( services ).contains( printService ) ) {
            printService = Arrays.asList( services ).contains( defaultService ) ? defaultService : services[0];
        }

        // General: printer, page range and copies
        JPanel general = new JPanel();
        general.setLayout( new BoxLayout( general, BoxLayout.Y_AXIS ) );

        JPanel printer = createPanel( "border.printservice" );
        for( PrintService service : services ) {
            cbPrinter.addItem( service.getName() );
        }
        cbPrinter.setName( "Vcobo_Printer" );
        // The printer is always in services here, so the index is never -1. The listener is added
        // only afterwards, because actionPerformed reads spFrom, which does not exist yet.
        cbPrinter.setSelectedIndex( Arrays.asList( services ).indexOf( printService ) );
        cbPrinter.addActionListener( this );
        addRow( printer, createLabel( "label.psname", cbPrinter ), cbPrinter );
        general.add( printer );

        JPanel range = createPanel( "border.printrange" );
        PageRanges ranges = (PageRanges)attributeSet.get( PageRanges.class );
        // Only the first range is shown: "3-5,8" shows 3 to 5. With no range set, all pages are
        // shown.
        int[] first = ranges == null ? new int[] { 1, pageCount } : ranges.getMembers()[0];
        // The start page must lie within 1..pageCount; SpinnerNumberModel refuses a value outside
        // its bounds.
        spFrom = new JSpinner( new SpinnerNumberModel( first[0], 1, pageCount, 1 ) );
        // An open end such as Integer.MAX_VALUE is cut to the last page.
        spTo = new JSpinner( new SpinnerNumberModel( Math.min( first[1], pageCount ), 1, pageCount, 1 ) );
        spFrom.setName( "Vspin_From" );
        spTo.setName( "Vspin_To" );
        ButtonGroup group = new ButtonGroup();
        rbAll = createRadioButton( "Vrb_All", getMsg( "radiobutton.rangeall" ), getMnemonic( "radiobutton.rangeall.mnemonic" ), this );
        rbPages = createRadioButton( "Vrb_Pages", getMsg( "radiobutton.rangepages" ), getMnemonic( "radiobutton.rangepages.mnemonic" ), this );
        group.add( rbAll );
        group.add( rbPages );
        // A range 1-10 of an 8-page report counts as all pages.
        boolean all = first[0] == 1 && first[1] >= pageCount;
        rbAll.setSelected( all );
        rbPages.setSelected( !all );
        addRow( range, rbAll );
        addRow( range, rbPages, spFrom, new JLabel( getMsg( "label.rangeto" ) ), spTo );
        general.add( range );

        JPanel copies = createPanel( "border.copies" );
        Copies copiesValue = (Copies)attributeSet.get( Copies.class );
        // A preset above 999 copies is outside the model's bounds and is refused.
        spCopies = new JSpinner( new SpinnerNumberModel( copiesValue == null ? 1 : copiesValue.getValue(), 1, 999, 1 ) );
        spCopies.setName( "Vspin_Copies" );
        addRow( copies, createLabel( "label.numcopies", spCopies ), spCopies );
        general.add( copies );

        // Page setup: paper and margins
        JPanel pageSetup = new JPanel();
        pageSetup.setLayout( new BoxLayout( pageSetup, BoxLayout.Y_AXIS ) );
        pnlMedia = new MediaPanel( this );
        pnlMargins = new MarginsPanel( this );
        pnlMedia.addMediaListener( pnlMargins );
        pageSetup.add( pnlMedia );
        pageSetup.add( pnlMargins );

        // Appearance: color and pages per sheet
        JPanel appearance = new JPanel();
        appearance.setLayout( new BoxLayout( appearance, BoxLayout.Y_AXIS ) );
        pnlColor = new ChromaticityPanel( this );
        pnlMultipage = new MultipagePanel( this );
        appearance.add( pnlColor );
        appearance.add( pnlMultipage );

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab( getMsg( "tab.general" ), general );
        tabs.addTab( getMsg( "tab.pagesetup" ), pageSetup );
        tabs.addTab( getMsg( "tab.appearance" ), appearance );
        // Tab 1 is page setup. When disabled, the paper and margins already in the set are kept
        // unchanged.
        tabs.setEnabledAt( 1, pageFormatEditable );

        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.TRAILING ) );
        btnPrint.setName( "Vbtn_Print" );
        btnPrint.addActionListener( this );
        btnCancel.setName( "Vbtn_Cancel" );
        btnCancel.addActionListener( this );
        buttons.add( btnPrint );
        buttons.add( btnCancel );
        getRootPane().setDefaultButton( btnPrint );

        getContentPane().add( tabs, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
        // Needs every panel and spinner, so it runs last.
        updatePanels();
    }

    /**
     * Shows the modal dialog and waits until the user closes it.
     * @return true if the user pressed "Print", false if the dialog was canceled
     */
    public boolean showDialog() {
        pack();
        setLocationRelativeTo( getOwner() );
        // Blocks until the dialog is disposed.
        setVisible( true );
        return approved;
    }

    /**
     * @return the chosen printer
     */
    public PrintService getPrintService() {
        return printService;
    }

    /**
     * Handles the printer choice, the page range and the buttons.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        if( source == cbPrinter ) {
            // The panels refresh for the new printer; the shown margins are kept and fitted to its
            // paper.
            printService = services[cbPrinter.getSelectedIndex()];
            updatePanels();
        } else if( source == btnPrint ) {
            if( rbAll.isSelected() ) {
                attributeSet.add( new PageRanges( 1, pageCount ) );
            } else {
                int from = ( (Number)spFrom.getValue() ).intValue();
                // An end before the start prints only the start page: 5 to 3 gives 5-5.
                attributeSet.add( new PageRanges( from, Math.max( from, ( (Number)spTo.getValue() ).intValue() ) ) );
            }
            attributeSet.add( new Copies( ( (Number)spCopies.getValue() ).intValue() ) );
            pnlColor.ensureChromaticity();
            // Set before dispose(), which ends the modal setVisible in showDialog.
            approved = true;
            dispose();
        } else if( source == btnCancel ) {
            dispose();
        }
        // Runs for every source, including the two radio buttons; the spinners are enabled only
        // for a page range.
        spFrom.setEnabled( rbPages.isSelected() );
        spTo.setEnabled( rbPages.isSelected() );
    }

    /**
     * Shows the choices that the chosen printer supports.
     */
    private void updatePanels() {
        // Media comes before margins, so the margins are fitted to the paper the media panel now
        // shows.
        pnlMedia.updateInfo();
        pnlMargins.updateInfo();
        pnlColor.updateFromAttributes();
        pnlMultipage.updateInfo();
        spFrom.setEnabled( rbPages.isSelected() );
        spTo.setEnabled( rbPages.isSelected() );
    }

    private static JPanel createPanel( String titleKey ) {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createTitledBorder( getMsg( titleKey ) ) );
        return panel;
    }

    private static JLabel createLabel( String key, Component comp ) {
        JLabel label = new JLabel( getMsg( key ), JLabel.TRAILING );
        label.setDisplayedMnemonic( getMnemonic( key + ".mnemonic" ) );
        label.setLabelFor( comp );
        return label;
    }

    /**
     * Adds the components as one row to the panel, at their preferred sizes from the left.
     */
    private static void addRow( JPanel panel, Component... comps ) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = INSETS_COMPONENT;
        gbc.anchor = GridBagConstraints.LINE_START;
        for( int i = 0; i < comps.length; i++ ) {
            // The last component ends the row and takes the extra width, so the earlier ones keep
            // their preferred sizes.
            gbc.gridwidth = i == comps.length - 1 ? GridBagConstraints.REMAINDER : 1;
            gbc.weightx = i == comps.length - 1 ? 1 : 0;
            addToGB( comps[i], panel, (GridBagLayout)panel.getLayout(), gbc );
        }
    }

    /**
     * Adds the component to the container with the constraints.
     * @param comp the component
     * @param cont the container
     * @param gridbag the layout of the container
     * @param constraints the constraints for the component
     */
    static void addToGB( Component comp, Container cont, GridBagLayout gridbag, GridBagConstraints constraints ) {
        addToGridBag( comp, cont, gridbag, constraints );
    }

    /**
     * Returns the units for sizes and margins: inches in the United States and Canada, else
     * millimetres.
     * @return Size2DSyntax.INCH or Size2DSyntax.MM
     */
    static int getUnits() {
        String country = Locale.getDefault().getCountry();
        return "US".equals( country ) || "CA".equals( country ) ? Size2DSyntax.INCH : Size2DSyntax.MM;
    }

    /**
     * Returns an image of the viewer.
     * @param name the file name of the image
     * @return the URL of the image, null if there is no such image
     */
    URL getImageResource( String name ) {
        // Resolved relative to the package of ViewerUtils, under com/inet/viewer/images.
        return ViewerUtils.class.getResource( "images/" + name );
    }
}
