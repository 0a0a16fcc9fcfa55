/*
 * Saves the current report as a JRA or JAR archive by starting a JraSaveProgress for the current
 * report view, after a save dialog and an overwrite check. The filters offered follow the formats
 * that the report's render state allows. updateEnabledStatus applies the same format test to
 * decide whether the action can be used at all. The chosen folder is stored in the preference that
 * JRALoadAction.getPath reads.
 */
package com.inet.viewer;

import com.inet.viewer.archive.ArchiveRenderData;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * An action to handle saving JRA/JAR files
 */
public class JRASaveAction extends ViewerAction {

	private ReportViewer viewer;

	/**
	 * @param viewer
	 *            the report viewer
	 * @param text
	 *            text
	 * @param iconName
	 *            icon name
	 * @param type
	 *            type
	 * @param actionPool
	 *            action pool
	 */
	public JRASaveAction(ReportViewer viewer, String text, String iconName, int type, ActionPool actionPool) {
		super( viewer, text, iconName, type, 4, 18, actionPool );
		this.viewer = viewer;
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed( ActionEvent e) {
		JFileChooser fc = new JFileChooser();
		String path = JRALoadAction.getPath( viewer );
		if( path != null ) {
			File f = new File( path );
			if( f.isDirectory() ) {
				fc.setCurrentDirectory( f );
			} else {
				File parent = f.getParentFile();
				fc.setCurrentDirectory( parent );
				// For a stored file path, the name is proposed without its extension:
				// "/r/sales.jra" gives folder "/r" and name "sales". A name without a dot is kept
				// whole.
				String name = f.getName();
				int idx = name.lastIndexOf( '.' );
				if( idx != -1 ) {
					name = name.substring( 0, idx );
				}
				fc.setSelectedFile( new File( parent, name ) );
			}
		}
		SuffixFilter sf = new SuffixFilter( "jra", "java report archive (*.jra)" );
		SuffixFilter sfJar = new SuffixFilter( "jar", "java report archive with viewer (*.jar)" );
		fc.removeChoosableFileFilter( fc.getAcceptAllFileFilter() );
		ReportInfo info = ( (SwingReportView)currentReportView ).getReportPane().getRenderState();
		// JRA is preselected if supported, otherwise JAR
		SuffixFilter defaultFilter = sfJar;
		// An empty format list means no restriction, so both filters are offered with JRA
		// preselected; with formats ["jar"] only the JAR filter is offered and chosen.
		if( ( info.formats.size() == 0 ) || ( info.formats.contains( "jra" ) ) ) {
			fc.addChoosableFileFilter( sf );
			defaultFilter = sf;
		}
		if( ( info.formats.size() == 0 ) || ( info.formats.contains( "jar" ) ) ) {
			fc.addChoosableFileFilter( sfJar );
		}
		fc.setFileFilter( defaultFilter );
		fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
		int returnVal = fc.showSaveDialog( (Component)viewer );
		if( ( returnVal == JFileChooser.APPROVE_OPTION ) ) {
			File file = fc.getSelectedFile();
			if( fc.getFileFilter() instanceof SuffixFilter ) {
				file = ( (SuffixFilter)fc.getFileFilter() ).correctFile( file );
			}
			// Any answer other than Yes, including closing the confirm dialog, stops the save and
			// leaves the stored folder unchanged.
			if( file.exists() ) {
				int ret = JOptionPane.showConfirmDialog( (SwingReportViewer)viewer, Msg.getMsg( "export.File_exists_overwrite" ), Msg
					.getMsg( "export.File_exists_Title" ), JOptionPane.YES_NO_OPTION );
				if( ret != JOptionPane.YES_OPTION ) {
					return;
				}
			}
			ViewerUtils.setStringPref( "paths", "savePath", file.getParent() );
			Progress asaver = new JraSaveProgress( viewer.getCurrentReportView(), file );
			asaver.setIndeterminate( true );
			asaver.startProgress();
		}
	}

	/**
	 * Updates the enabled status of this action depending on the current report.
	 */
	void updateEnabledStatus() {
		if( currentReportView == null ) {
			setEnabled( false );
			return;
		}
		ReportInfo info = ( (SwingReportView)currentReportView ).getReportPane().getRenderState();
		if( info == null ) {
			setEnabled( false );
			return;
		}
		// A report whose data is an ArchiveRenderData disables the action.
		if( ( currentReportView == null ) || ( currentReportView.getReportData() instanceof ArchiveRenderData ) ) {
			setEnabled( false );
			return;
		}
		// For example, formats ["pdf","jra"] enable the action, while ["pdf"] alone disables it.
		if( ( info.formats.size() == 0 ) || ( info.formats.contains( "jar" ) ) || ( info.formats.contains( "jra" ) ) ) {
			// supports JRA or JAR export
			setEnabled( true );
			return;
		}
		setEnabled( false ); // not supported
	}

}
