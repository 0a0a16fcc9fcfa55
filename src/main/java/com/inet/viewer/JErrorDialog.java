package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A modal dialog that shows an error: its message, and on request the details, which for a
 * {@link ViewerException} from the server are the error code, the server's version, Java, system,
 * the format, the support address and the server's stack trace.
 */
public class JErrorDialog extends JDialog {

    private final JTextArea details = new JTextArea();

    private final JScrollPane detailsPane = new JScrollPane( details );

    /**
     * Creates the dialog for the error.
     * @param owner the window of the dialog, can be null
     * @param th the error
     */
    private JErrorDialog( Window owner, Throwable th ) {
        // APPLICATION_MODAL blocks the other windows of the application, so setVisible in
        // showError returns only after the dialog is disposed.
        super( owner, Msg.getMsg( "errordialog.title" ), Dialog.ModalityType.APPLICATION_MODAL );
        JPanel panel = new JPanel( new BorderLayout( 10, 10 ) );
        panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        JTextArea message = new JTextArea( ViewerException.getErrorMessage( th ) );
        message.setName( "VtaErrorMessage" );
        message.setEditable( false );
        message.setLineWrap( true );
        message.setWrapStyleWord( true );
        // A non-opaque text area looks like a label on the panel but wraps words.
        message.setOpaque( false );
        // 40 columns fixes the preferred width, so a long message grows in height instead of
        // width.
        message.setColumns( 40 );
        panel.add( new JLabel( UIManager.getIcon( "OptionPane.errorIcon" ) ), BorderLayout.WEST );
        panel.add( message, BorderLayout.CENTER );

        details.setName( "VtaErrorDetails" );
        details.setEditable( false );
        details.setText( getDetails( th ) );
        // setText leaves the caret at the end. Moving it to 0 makes the pane show the top of the
        // details.
        details.setCaretPosition( 0 );
        detailsPane.setPreferredSize( new Dimension( 500, 200 ) );
        // Hidden at first, so the pack below sizes the dialog without the details.
        detailsPane.setVisible( false );

        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        final JButton btnDetails = new JButton( Msg.getMsg( "errordialog.details" ) + " >>" );
        btnDetails.setName( "VbtnDetails" );
        btnDetails.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Each click toggles the details and repacks, so the dialog grows or shrinks by
                // the details pane. The arrow points the way the next click goes.
                detailsPane.setVisible( !detailsPane.isVisible() );
                btnDetails.setText( Msg.getMsg( "errordialog.details" ) + ( detailsPane.isVisible() ? " <<" : " >>" ) );
                pack();
            }
        } );
        JButton btnOk = new JButton( Msg.getMsg( "ok" ) );
        btnOk.setName( "VbtnOk" );
        btnOk.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                dispose();
            }
        } );
        buttons.add( btnDetails );
        buttons.add( btnOk );

        JPanel south = new JPanel( new BorderLayout() );
        south.add( detailsPane, BorderLayout.CENTER );
        south.add( buttons, BorderLayout.SOUTH );
        panel.add( south, BorderLayout.SOUTH );
        setContentPane( panel );
        // Enter closes the dialog.
        getRootPane().setDefaultButton( btnOk );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        pack();
        setLocationRelativeTo( owner );
    }

    /**
     * Shows the error in a modal dialog and returns when the user closed it.
     * @param parent a component in the window that owns the dialog, can be null
     * @param th the error
     */
    public static void showError( Component parent, Throwable th ) {
        Window w = SwingViewerUtils.getParentWindow( parent );
        // The dialog constructor accepts only a Frame or a Dialog as owner and throws
        // IllegalArgumentException for any other window, so other windows are replaced by null.
        new JErrorDialog( w instanceof Frame || w instanceof Dialog ? w : null, th ).setVisible( true );
    }

    /**
     * Returns the details of an error: the server's information of a {@link ViewerException},
     * then the stack trace, the server's if it sent one.
     * @param th the error
     * @return the text of the details
     */
    static String getDetails( Throwable th ) {
        StringBuilder sb = new StringBuilder();
        String stacktrace = null;
        if( th instanceof ViewerException ) {
            ViewerException ve = (ViewerException)th;
            // Code 0 is left out of the details.
            if( ve.getErrorCode() != 0 ) {
                appendLine( sb, "errordialog.error_code", String.valueOf( ve.getErrorCode() ) );
            }
            appendLine( sb, "VersionInfo.cc", ve.srvVersion );
            appendLine( sb, "errordialog.server_java", ve.srvJVM );
            appendLine( sb, "errordialog.server_os", ve.srvOS );
            appendLine( sb, "errordialog.format", ve.format );
            appendLine( sb, "errordialog.support", ve.getSupportEmail() );
            stacktrace = ve.stacktrace;
        }
        // Without a server stack trace, the local stack trace of th is shown.
        if( stacktrace == null ) {
            StringWriter sw = new StringWriter();
            th.printStackTrace( new PrintWriter( sw ) );
            stacktrace = sw.toString();
        }
        // Each label line already ends with a newline, so this adds a blank line before the stack
        // trace. Nothing is added when there are no label lines.
        if( sb.length() > 0 ) {
            sb.append( '\n' );
        }
        return sb.append( stacktrace ).toString();
    }

    /**
     * Appends a line "label value" if the value is known.
     * @param sb the text
     * @param key the message key of the label
     * @param value the value, can be null
     */
    private static void appendLine( StringBuilder sb, String key, String value ) {
        // An empty value is skipped like null, so no label stands without a value.
        if( value != null && value.length() > 0 ) {
            sb.append( Msg.getMsg( key ) ).append( ' ' ).append( value ).append( '\n' );
        }
    }
}
