package com.inet.viewer;

import com.inet.viewer.archive.ArchiveFactory;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;

/**
 * loads a report archive file
 */
public class JraLoadProgress extends Progress {

	private ReportViewer viewer;
	private File archiveFile;

	/**
	 * @param viewer
	 *            the report viewer to add the loaded report to
	 * @param archiveFile
	 *            the archive file to load
	 */
	public JraLoadProgress(ReportViewer viewer, File archiveFile) {
		super( (Component)viewer, viewer.getViewerContext(), 0 );
		this.viewer = viewer;
		this.archiveFile = archiveFile;
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancel() {
		// Only marks the status. run checks it when the load aborts with an exception.
		setStatus( 3 );
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return "JRA load progress";
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		try {
			RenderData data;
			try( FileInputStream fin = new FileInputStream( archiveFile ) ) {
				data = ArchiveFactory.load( fin );
			}
			// The report view is added before status 2 is set, so listeners see completion only
			// after the view exists.
			viewer.addNewReportView( data, true );
			setStatus( 2 );
		} catch( ViewerException e ) {
			// A ViewerException is shown through the viewer context and ends the progress with
			// an error.
			viewer.getViewerContext().showError( e, viewer );
			setErrorMessage( e.getMessage() );
			setStatus( 4 );
		} catch( Throwable e ) {
			// status 3 is set by cancel()
			if( getStatus() == 3 ) {
				ViewerUtils.log( "JRA Load: Operation canceled by user" );
			} else {
				viewer.getViewerContext().showError( e, viewer );
				setErrorMessage( e.getMessage() );
				setStatus( 4 );
			}
		}
	}
}
