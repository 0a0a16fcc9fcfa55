/*
 * Writes the report data of the view's report to the given archive file when run as a Progress. A
 * name ending in ".jar" selects the form stored together with the viewer; any other name selects
 * the plain archive. Success sets status 2. A failure shows an error and sets status 4, unless
 * cancel() has already set status 3.
 */
package com.inet.viewer;

import com.inet.viewer.archive.ArchiveFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * An autonomous controller for the JRA file saving process.
 */
public class JraSaveProgress extends Progress {
   
    /** The archive file written by the progress */
    private File archiveFile;

    private ReportViewer viewer;

    public JraSaveProgress( ReportView reportView, File archiveFile ) {
        super(reportView, 2);
        this.archiveFile = archiveFile;
        viewer = reportView.getReportViewer();
    }

    /**
     * Cancels the save process.
     */
    public void cancel() {
        setStatus(3);
    }

    /**
     * @return the title of the controller
     */
    public String getName() {
        return "JRA save progress";
    }

    public void run() {
        try {
            try( FileOutputStream out = new FileOutputStream( archiveFile ) ) {
                // The check is case-insensitive, so a name such as "Report.JAR" also gets the
                // viewer-bundled form.
                if( archiveFile.getName().toLowerCase().endsWith( ".jar" ) ) {
                    ViewerUtils.debug( "JRA save with viewer" );
                    ArchiveFactory.storeWithViewer( out, getReportView().getReportData() );
                } else {
                    ViewerUtils.debug( "JRA save without viewer" );
                    ArchiveFactory.store( out, getReportView().getReportData() );
                }
            }
            // This runs only after try-with-resources has closed the stream, so a failure while
            // closing also ends in the catch block.
            super.setStatus( 2 );
        } catch( Throwable th ) {
            // After cancel(), a failure is only logged: no dialog is shown and the status stays 3.
            if( getStatus() == 3 ) {
                ViewerUtils.log( "JRA Save: Operation canceled by user" );
            } else {
                viewer.getViewerContext().showError( th, viewer );
                super.setErrorMessage( th.getMessage() );
                super.setStatus( 4 );
            }
        }
    }
}
