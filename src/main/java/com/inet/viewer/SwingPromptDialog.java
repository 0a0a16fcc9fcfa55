package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * The dialog that asks the user for the values of the prompts (report parameters) of a report. It
 * shows one panel per prompt, chosen by the kind and type of the prompt: a list of values for a
 * prompt with several values, a range panel (a date range panel for dates) for a range prompt,
 * else a single value panel. OK checks every panel and stores the values in the prompts; the
 * values go to the report with {@link #setPromptValues(RenderData, PromptData[])}.
 */
public class SwingPromptDialog {

    /** Small insets between the parts of a prompt panel. */
    static final Insets INSETS_SMALL = new Insets( 2, 2, 2, 2 );

    /**
     * Starts true, so every way of closing except a checked OK counts as canceled.
     */
    private boolean canceled = true;

    private JDialog dialog;

    /**
     * Parallel to panelPrompts: index i of both is the same prompt. Skipped prompts are in
     * neither.
     */
    private final List<PromptPanel> panels = new ArrayList<PromptPanel>();

    private final List<PromptData> panelPrompts = new ArrayList<PromptData>();

    /**
     * Shows the dialog and waits until the user closes it. It can be called from any thread.
     * @param parent the component the dialog is centred on, can be null
     * @param viewer the viewer that asks, can be null
     * @param prompts the prompts; prompts marked to skip get no panel
     * @param renderData the report, its title is shown in the dialog title; can be null
     */
    public void execute( Component parent, ReportViewer viewer, final PromptData[] prompts, final RenderData renderData ) {
        // The owner is looked up on the caller's thread, before the switch to the event thread.
        final Window owner = SwingViewerUtils.getParentWindow( parent );
        try {
            // The dialog is modal, so setVisible returns only after OK, Cancel, Escape or the
            // close box disposed it.
            ViewerUtils.runOnEventThread( new Runnable() {
                public void run() {
                    createDialog( owner, prompts, renderData );
                    dialog.setVisible( true );
                }
            } );
        } catch( Exception e ) {
            ViewerUtils.printStackTrace( e );
            // A failure to show the dialog counts as canceled.
            canceled = true;
        }
    }

    /**
     * @return true if the dialog was closed without OK
     */
    public boolean wasCanceled() {
        return canceled;
    }

    /**
     * Builds the modal dialog: one titled panel per prompt above the OK and Cancel buttons.
     */
    private void createDialog( Window owner, PromptData[] prompts, RenderData renderData ) {
        String title = Msg.getMsg( "prompt.title" );
        String reportTitle = renderData == null ? null : renderData.getReportTitle();
        // Without a report or with an empty title the plain prompt title stays.
        if( reportTitle != null && reportTitle.length() > 0 ) {
            title += " - " + reportTitle;
        }
        dialog = new JDialog( owner, title, Dialog.ModalityType.APPLICATION_MODAL );
        dialog.setName( "promptDialog" );
        // Closing the window leaves canceled true, as Cancel does.
        dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

        JPanel promptsPanel = new JPanel( new GridBagLayout() );
        int row = 0;
        for( PromptData prompt : prompts ) {
            // Skipped before both lists are filled, so the indexes of panels and panelPrompts stay
            // equal.
            if( prompt.skipThisPrompt ) {
                continue;
            }
            PromptPanel panel = createPromptPanel( dialog, prompt );
            panels.add( panel );
            panelPrompts.add( prompt );
            JLabel label = new JLabel( prompt.getPromptText() );
            label.setFont( label.getFont().deriveFont( Font.BOLD ) );
            // Two grid rows per prompt: the label, then the panel, indented by 10.
            promptsPanel.add( label, new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 2, 0 ), 0, 0 ) );
            promptsPanel.add( panel.getComponent(), new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 10, 5, 0 ), 0, 0 ) );
        }
        // takes the space below the prompts, so that they stay at the top
        promptsPanel.add( new JPanel(), new GridBagConstraints( 0, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        promptsPanel.setBorder( BorderFactory.createEmptyBorder( 5, 10, 5, 10 ) );

        JButton ok = new JButton( Msg.getMsg( "ok" ) );
        ok.setName( "promptDialog.ok" );
        ok.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // OK closes only when every panel accepted its value.
                if( checkAndSaveAll() ) {
                    canceled = false;
                    dialog.dispose();
                }
            }
        } );
        JButton cancel = new JButton( Msg.getMsg( "cancel" ) );
        cancel.setName( "promptDialog.cancel" );
        ActionListener cancelListener = new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                canceled = true;
                dialog.dispose();
            }
        };
        cancel.addActionListener( cancelListener );
        JPanel buttons = new JPanel();
        buttons.add( ok );
        buttons.add( cancel );

        JScrollPane scroll = new JScrollPane( promptsPanel );
        scroll.setBorder( null );
        dialog.getContentPane().setLayout( new BorderLayout() );
        dialog.getContentPane().add( scroll, BorderLayout.CENTER );
        dialog.getContentPane().add( buttons, BorderLayout.SOUTH );
        // Enter triggers OK.
        dialog.getRootPane().setDefaultButton( ok );
        // Escape runs the same listener as Cancel.
        dialog.getRootPane().registerKeyboardAction( cancelListener, KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW );
        dialog.pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = dialog.getSize();
        // At least 400 wide, at most the screen less 40 by 80. A packed 350x300 on 1920x1080
        // becomes 400x310; 2000x1200 becomes 1880x1000.
        dialog.setSize( Math.min( Math.max( size.width + 20, 400 ), screen.width - 40 ), Math.min( size.height + 10, screen.height - 80 ) );
        dialog.setLocationRelativeTo( owner );
    }

    /**
     * Creates the panel of a prompt by its kind and type.
     * @param dialog the dialog the panel is shown in
     * @param prompt the prompt
     * @return the panel
     */
    static PromptPanel createPromptPanel( JDialog dialog, PromptData prompt ) {
        // Several values, or a discrete range, always get the list panel, before the range check
        // below.
        if( prompt.isMultipleAllowed() || (prompt.isDiscrete() && prompt.isRange()) ) {
            return new SwingMultiValuePromptPanel( dialog, prompt );
        }
        if( prompt.isRange() ) {
            // Only the remainder decides, so type 137 is handled like 9.
            int type = prompt.getType() % 128;
            // Types 9 and 15 get the date range panel.
            if( type == 9 || type == 15 ) {
                return new SwingDateRangeValuePromptPanel( dialog, prompt );
            }
            return new SwingRangeValuePromptPanel( dialog, prompt );
        }
        return SwingViewerUtils.createSinglePromptPanel( dialog, prompt );
    }

    /**
     * Checks and stores the values of all panels. At the first refused value an error message
     * names the prompt, and the dialog stays open.
     * @return true if all values are stored
     */
    boolean checkAndSaveAll() {
        // Panels before the first refused one have already stored their values.
        for( int i = 0; i < panels.size(); i++ ) {
            String error = panels.get( i ).checkAndSave();
            if( error != null ) {
                JOptionPane.showMessageDialog( dialog, panelPrompts.get( i ).getPromptText() + ":\n" + error, Msg.getMsg( "prompt.invalid_value" ), JOptionPane.ERROR_MESSAGE );
                panels.get( i ).getComponent().requestFocusInWindow();
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the values of the prompts into the report properties, as <code>prompt&lt;name&gt;</code>
     * (<code>prompt&lt;index&gt;</code> for a prompt without a name) with the value in its formula
     * form ({@link PromptValue#getStringRepresentation()}), for example <code>Date(2024,1,31)</code>,
     * <code>1.0 to 5.0</code> or <code>['a', 'b']</code>. Prompts without a value or marked to skip
     * are left out.
     * @param renderData the report
     * @param prompts the prompts with their values
     */
    public static void setPromptValues( RenderData renderData, PromptData[] prompts ) {
        for( int i = 0; i < prompts.length; i++ ) {
            PromptData prompt = prompts[i];
            PromptValue value = prompt.getPromptValueObject();
            if( prompt.skipThisPrompt || value == null ) {
                continue;
            }
            // The index counts skipped prompts too, so an unnamed third prompt becomes "prompt2".
            String key = "prompt" + (prompt.getName() != null ? prompt.getName() : String.valueOf( i ));
            renderData.setReportProperty( key, value.getStringRepresentation() );
        }
    }
}
