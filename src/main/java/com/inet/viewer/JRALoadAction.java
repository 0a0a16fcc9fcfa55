/*
 * Offers a file chooser limited to report archives and loads the chosen file in the background
 * through a JraLoadProgress. The chooser's start folder comes from getPath, which JRASaveAction
 * also uses. Each successful pick stores the file's folder under that same preference, so loading
 * and saving share one remembered folder.
 */
package com.inet.viewer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * An Action to handle loading JRA/JAR files
 */
public class JRALoadAction extends ViewerAction {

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
	public JRALoadAction(ReportViewer viewer, String text, String iconName, int type, ActionPool actionPool) {
		// The type argument is passed as the action id, with fixed group 4 and order 18.
		super( viewer, text, iconName, type, 4, 18, actionPool );
		this.viewer = viewer;
		// The empty updateEnabledStatus below leaves this state untouched.
		setActive( true ); // permanently enabled
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed( ActionEvent e) {
		JFileChooser fc = new JFileChooser();
		String path = getPath( viewer );
		if( path != null ) {
			File f = new File( path );
			if( f.isDirectory() ) {
				fc.setCurrentDirectory( f );
			} else {
				// A stored path that is not a directory opens the chooser in its parent folder.
				fc.setCurrentDirectory( f.getParentFile() );
			}
		}
		SuffixFilter sf = new SuffixFilter( new String[] {"jra", "jar"}, " java report archive (*.jra,*.jar)" );
		// With the accept-all filter removed, the archive filter is the only choice.
		fc.removeChoosableFileFilter( fc.getAcceptAllFileFilter() );
		fc.addChoosableFileFilter( sf );
		fc.setFileFilter( sf );
		fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
		int returnVal = fc.showOpenDialog( (Component)viewer );
		if( ( returnVal == JFileChooser.APPROVE_OPTION ) ) {
			File file = fc.getSelectedFile();
			if( fc.getFileFilter() instanceof SuffixFilter ) {
				file = ( (SuffixFilter)fc.getFileFilter() ).locateFile( file );
			}
			// A selection that does not exist after locateFile ends the action silently, with no
			// folder stored.
			if( !file.exists() ) {
				return;
			}
			ViewerUtils.setStringPref( "paths", "savePath", file.getParent() );
			Progress aloader = new JraLoadProgress( viewer, file );
			aloader.setIndeterminate( true );
			aloader.startProgress();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	void updateEnabledStatus() {
		// never changes
	}

	/**
	 * gets Path information from preferences or creates a new one
	 * 
	 * @param viewer
	 *            current report viewer
	 */
	static String getPath(ReportViewer viewer) {
		// Lookup order is the stored savePath, then the viewer's default export directory, then
		// user.home, then the canonical working directory. The result is null only if that last
		// step throws an IOException. A stored path is returned without any check here.
		String path = ViewerUtils.getStringPref( "paths", "savePath", null );
		if( path == null ) {
			// This cast requires the viewer to be a SwingReportViewer.
			path = ( (SwingReportViewer)viewer ).getDefaultExportDirectory();
			if( path != null ) {
				return path;
			}
			try {
				path = System.getProperty( "user.home" );
			} catch( Throwable t ) {
				try {
					path = new File( "." ).getCanonicalPath();
				} catch( IOException e ) {
					return null;
				}
			}
		}
		return path;
	}

}
