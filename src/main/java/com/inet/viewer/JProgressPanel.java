package com.inet.viewer;

import com.inet.viewer.widgets.CustomProgressBar;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel used to represent progresses in GUI
 */
public class JProgressPanel extends JPanel implements PropertyChangeListener {
	// visual components of progress status
	private JLabel lblIcon = new JLabel();
	/**
	 * Icon-only cancel button; it is enabled only while a progress with a positive total is shown.
	 */
	private JButton btnCancel = new JButton();
	private CustomProgressBar cpbProgressBar = new CustomProgressBar();

	/**
	 * Only progresses whose type and report view both match these two fields are tracked.
	 */
	private int type; // type of all observed progresses
	private ReportView view; // report view of all observed progresses
	// inner observer that observes status of progresses
	private ProgressStatusListener progressStatusListener = new ProgressStatusListener();

	// holds all active progresses
	ArrayList progresses = new ArrayList();

	/**
	 * constructs new progress panel. It is used to show progresses in status
	 * bar. Panel will show only progresses of the given view and type
	 * 
	 * @param view
	 *            view which progresses should be shown
	 * @param type
	 *            type of progresses that should be shown
	 * @param icon
	 *            icon to be shown next to progress
	 */
	public JProgressPanel(ReportView view, int type, ImageIcon icon) {
		lblIcon.setIcon( icon );
		this.view = view;
		this.type = type;
		initGui();
	}

	/**
	 * initializes gui of progress panel
	 */
	private void initGui() {
		// setting sizes and borders, introducing components
		setPreferredSize( new Dimension( 100, 25 ) );
		// Fixed at 100x25 so the status bar does not resize as progresses come and go.
		setMinimumSize( new Dimension( 100, 25 ) );
		setMaximumSize( new Dimension( 100, 25 ) );
		setBorder( BorderFactory.createEtchedBorder() );
		btnCancel.setAction( CANCEL );
		btnCancel.setRolloverEnabled( true );
		btnCancel.setFocusable( false );
		// Clears the text that setAction copied from the action, leaving only the icon.
		btnCancel.setText( "" );
		btnCancel.setPreferredSize( new Dimension( 16, 16 ) );
		btnCancel.setMinimumSize( new Dimension( 16, 16 ) );
		btnCancel.setMaximumSize( new Dimension( 16, 16 ) );
		btnCancel.setBorder( BorderFactory.createEmptyBorder() );

		setLayout( new GridBagLayout() );

		lblIcon.setEnabled( false );
		btnCancel.setEnabled( false );

		add( lblIcon, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		// The only cell with weight, so the progress bar takes all the space between the icon and
		// the button.
		add( cpbProgressBar, new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ),
			0, 0 ) );
		add( btnCancel, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
	}

	/**
	 * sets total pages of observed progress
	 * 
	 * @param totalPages
	 *            total pages of operation
	 */
	private void setTotalPages(final int totalPages) {
		// Component updates are posted to the event dispatch thread.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				cpbProgressBar.setTotal( totalPages );
				// A total of 0 or less leaves the icon and the cancel button disabled.
				lblIcon.setEnabled( totalPages > 0 );
				btnCancel.setEnabled( totalPages > 0 );
			}
		} );
	}

	/**
	 * sets current progress status pages count
	 * 
	 * @param page
	 *            current progress
	 */
	private void setCurrentPage(int page) {
		cpbProgressBar.setValue( page );
	}

	/**
	 * sets progress information string mode
	 * 
	 * @param mode
	 *            mode of the progress bar's info string
	 */
	public void setInfoStringMode(int mode) {
		cpbProgressBar.setInfoStringMode( mode );
	}

	/**
	 * A single shared instance resets the bar to an empty, disabled state once no tracked progress
	 * remains.
	 */
	Runnable finishRunnable = new Runnable() {

		public void run() {
			cpbProgressBar.setTotal( 0 );
			lblIcon.setEnabled( false );
			btnCancel.setEnabled( false );
			repaint();
		}

	};

	/**
	 * sets progress finished. Resets progress bar, making it ready to work with
	 * other progress
	 */
	private void setProgressFinished() {
		SwingUtilities.invokeLater( finishRunnable );
	}

	/**
	 * disposes progress panel
	 */
	void dispose() {
		removeAll();
		// removeAll runs before the bar is disposed, so the panel no longer shows it.
		cpbProgressBar.dispose();
	}

	/**
	 * {@inheritDoc}
	 */
	public void propertyChange( PropertyChangeEvent event) {
		// Only "LastRunning" events are handled. A null new value is ignored.
		if( event.getPropertyName().equals( "LastRunning" ) ) {
			Progress progress = (Progress)event.getNewValue();
			if( progress == null ) {
				return;
			}
			// discards all progresses not matching report view or type
			if( ( progress.getType() != type ) || ( progress.getReportView() != view ) ) {
				return;
			}
			// add progress to queue and register to progress status
			// changes
			synchronized( progresses ) {
				// The contains check keeps a progress from being queued or subscribed twice when
				// it is announced again.
				if( !progresses.contains( progress ) ) {
					progresses.add( progress );
					progress.addPropertyChangeListener( progressStatusListener );
				}
			}
		}
	}

	/**
	 * changes GUI status according to latest progress status changes
	 */
	class ProgressStatusListener implements PropertyChangeListener {

		/**
		 * {@inheritDoc}
		 */
		public void propertyChange( PropertyChangeEvent event) {
			Progress progress = (Progress)event.getSource();
			// removes finished progress (or progress with status 5) from queue
			synchronized( progresses ) {
				// Finished progresses, and those with status 5, are unsubscribed and dropped, so
				// the list holds only active ones.
				if( ( progress.isFinished() ) || ( progress.getStatus() == 5 ) ) {
					progress.removePropertyChangeListener( this );
					progresses.remove( progress );
				}

				// the list is read under the same lock, as another progress may end meanwhile
				if( progresses.size() > 0 ) {
					// gets last pushed progress.
					Progress prog = (Progress)progresses.get( progresses.size() - 1 );
					// Only the most recently added progress drives the bar. Events from older queued
					// progresses do not change the display.
					if( prog == event.getSource() ) {
						// sets current progress values
						setTotalPages( prog.getTotalProgress() );
						cpbProgressBar.setIndeterminate( prog.isIndeterminate() );
						setCurrentPage( prog.getProgress() );
					}
				} else {
					// sets progress finished
					setProgressFinished();
				}
			}
		}
	}
	// cancel action for progress buttons
	final ViewerAction CANCEL = new CancelAction( this, null, "cancel", "stop.gif", 0, 0, 0, null );
}
