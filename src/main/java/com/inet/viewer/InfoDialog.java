package com.inet.viewer;

import com.inet.viewer.widgets.TitledLine;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Shows a dialog with version information about the server, the viewer, the
 * protocol and the VM.
 */
public class InfoDialog extends JDialog {

	private JButton btnOk = new JButton( Msg.getMsg( "ok" ) );
	private JLabel lblCCVersion = new JLabel( Msg.getMsg( "VersionInfo.cc" ) );
	/**
	 * Filled once here; setVisible overwrites this text on every call and shows "unknown" when the
	 * version is null.
	 */
	private JLabel lblCCVersionValue = new JLabel( ViewerUtils.getCCVersion() );
	private JLabel lblViewerVersion = new JLabel( Msg.getMsg( "VersionInfo.viewer" ) );
	private JLabel lblViewerVersionValue = new JLabel( SwingReportViewer.getVersion() );
	private JLabel lblJavaVersion = new JLabel( Msg.getMsg( "VersionInfo.java" ) );
	/**
	 * Built from two system properties when the dialog is created and never refreshed, unlike the
	 * two version values that setVisible rewrites.
	 */
	private JLabel lblJavaVersionValue = new JLabel( System.getProperty( "java.vm.version" ) + " (" + System.getProperty( "java.vendor" )
		+ ")" );
	private JLabel lblprotocolVersion = new JLabel( Msg.getMsg( "VersionInfo.protocol" ) );
	private JLabel lblprotocolVersionValue = new JLabel( ViewerUtils.getProtocolVersion() );

	private JLabel lblCopyright = new JLabel( "Copyright 2002-2008 Example Software, Example City" );

	/**
	 * Both constructors make the dialog modal, so showing it blocks input to the parent until it
	 * is hidden.
	 */
	public InfoDialog(Dialog parent) throws HeadlessException {
		super(parent, true);
		initGui();
	}

	public InfoDialog(Frame parent) throws HeadlessException {
		super(parent, true);
		initGui();
	}

	/**
	 * Initializes the GUI.
	 */
	private void initGui() {
		setTitle( Msg.getMsg( "info" ) );
		// creates the panels.
		JPanel panel = new JPanel();
		panel.setLayout( new GridBagLayout() );
		JPanel panelInfo = new JPanel();
		panelInfo.setLayout( new GridBagLayout() );
		// Create insets.
		Insets insets = new Insets( 5, 10, 0, 10 );
		// component names
		lblCCVersion.setName( "VlblCCVersion" );
		lblViewerVersion.setName( "VlblViewerVersion" );
		lblJavaVersion.setName( "VlblJavaVersion" );
		lblprotocolVersion.setName( "VlblprotocolVersion" );
		lblCopyright.setName( "VlblCopyright" );
		// add the components to the panel for info.
		panelInfo.add( lblCCVersion, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0 ) );
		// Each row puts a caption in column 0 and its value in column 1, for rows 1 to 4. Both
		// columns get equal horizontal weight and no fill, so extra width is shared and each text
		// stays at the top-left of its cell.
		panelInfo.add( lblCCVersionValue, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0 ) );
		panelInfo.add( lblViewerVersion, new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0 ) );
		panelInfo.add( lblViewerVersionValue, new GridBagConstraints( 1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0,
			0 ) );
		// The protocol row is added value first; GridBagLayout places cells by gridx and gridy, so
		// the order of the add calls does not change the layout.
		panelInfo.add( lblprotocolVersionValue, new GridBagConstraints( 1, 3, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0,
			0 ) );
		panelInfo.add( lblprotocolVersion, new GridBagConstraints( 0, 3, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0 ) );
		panelInfo.add( lblJavaVersion, new GridBagConstraints( 0, 4, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0 ) );
		panelInfo.add( lblJavaVersionValue, new GridBagConstraints( 1, 4, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0 ) );
		// add the panels to main panel.
		panel.add( panelInfo, new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 5, 0, 0,
			0 ), 0, 0 ) );
		panel.add( lblCopyright, new GridBagConstraints( 0, 3, 1, 1, 1, 1, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
			new Insets( 20, 10, 3, 10 ), 0, 0 ) );
		// The separator stretches across the full width between 10-pixel side insets.
		panel.add( new TitledLine(), new GridBagConstraints( 0, 4, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
			0, 10, 0, 10 ), 0, 0 ) );
		panel.add( btnOk, new GridBagConstraints( 0, 5, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 10, 10, 10 ),
			0, 0 ) );
		btnOk.setDefaultCapable( true );
		btnOk.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e) {
				setVisible( false );
			}
		} );
		// Escape is bound with WHEN_IN_FOCUSED_WINDOW so it fires whichever component in the
		// dialog has focus; the key "escape" must match the action map entry put below.
		KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		panel.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( escape, "escape" );
		// closeDialog is already set here although it is declared after this method, because field
		// initializers run before the constructor body that calls initGui.
		panel.getActionMap().put( "escape", closeDialog );
		// add the these panels to the dialog's content pane
		getContentPane().add( panel );
		// Set the Ok button to default button for this dialog.
		btnOk.getRootPane().setDefaultButton( btnOk );
		// The default button could only be set after the panel was added, since a button has no
		// root pane until it sits in a window. pack then sizes the dialog to its laid-out
		// components.
		pack();
		setLocationRelativeTo( getParent() );
	}

	/**
	 * Hides the dialog through the same setVisible(false) path as the OK button, so the dialog is
	 * kept for reuse.
	 */
	private Action closeDialog = new CloseDialogAction( this );

	/**
	 * {@inheritDoc}
	 */
	public void setVisible( boolean b) {
		// Re-read on every call, for hiding as well as showing; for example, a null version shows
		// as "unknown" and a later non-null value replaces it on the next call.
		if( ViewerUtils.getCCVersion() != null ) {
			lblCCVersionValue.setText( ViewerUtils.getCCVersion() );
		} else {
			lblCCVersionValue.setText( "unknown" );
		}
		if( ViewerUtils.getProtocolVersion() != null ) {
			lblprotocolVersionValue.setText( ViewerUtils.getProtocolVersion() );
		} else {
			lblprotocolVersionValue.setText( "unknown" );
		}
		// Centered again before each show in case the parent window has moved since the dialog was
		// packed.
		setLocationRelativeTo( getParent() );
		super.setVisible( b );
	}
}
