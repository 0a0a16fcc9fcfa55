package com.inet.viewer;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Exports a report into a file: it asks the report for the chunks of the export, one after the
 * other, and writes them into the file named by the export property "file".
 */
public class ExportProgress extends Progress {

    private final RenderData renderData;

    private final Properties exportProperties;

    /**
     * Creates the export of a report.
     * 
     * @param parent the component for dialogs, can be null
     * @param context the context that shows errors, can be null
     * @param renderData the report
     * @param exportProperties the export properties: "export_fmt" the format and "file" the path of
     *            the target file
     */
    public ExportProgress( Component parent, ViewerContext context, RenderData renderData, Properties exportProperties ) {
        super( parent, context, 1 );
        this.renderData = renderData;
        this.exportProperties = exportProperties;
        // the count of the chunks is not known before the last one
        setIndeterminate( true );
    }

    /**
     * Cancels the export; the export stops before the next chunk and deletes the file.
     */
    @Override
    public void cancel() {
        // Only sets the mark; run checks it before asking for each chunk, so a chunk already being
        // fetched is still written.
        setStatus( 3 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Export progress";
    }

    /**
     * Writes the chunks into the file. A canceled or failed export leaves no file behind; a failed
     * one shows its error.
     */
    @Override
    public void run() {
        File file = new File( exportProperties.getProperty( "file" ) );
        FileOutputStream out = null;
        try {
            out = new FileOutputStream( file );
            int chunk = 1;
            byte[] data;
            // The cancel mark is checked before the next chunk is requested, so a cancel stops
            // further requests; a null chunk ends the export.
            while( getStatus() != 3 && ( data = renderData.getExportChunk( exportProperties, chunk ) ) != null ) {
                out.write( data );
                // Reports how many chunks have been written, counting from 1.
                setProgress( chunk++ );
            }
            // Closed before the delete below, which some platforms refuse for a file that is still
            // open.
            out.close();
            if( getStatus() == 3 ) {
                file.delete();
                ViewerUtils.log( "Export: Operation canceled by user" );
                return;
            }
            // Status 2 is set only when every chunk was written and no cancel came.
            setStatus( 2 );
        } catch( Throwable th ) {
            // only a file this export opened is removed, never one it could not write
            if( out != null ) {
                try {
                    out.close();
                } catch( Throwable e ) {
                    // the error of the export is the one to show
                }
                file.delete();
            }
            // A failure that follows a cancel is only logged and not shown as an error.
            if( getStatus() == 3 ) {
                ViewerUtils.log( "Export: Operation canceled by user" );
            } else {
                if( context != null ) {
                    context.showError( th, parent );
                }
                setErrorMessage( th.getMessage() );
                setStatus( 4 );
            }
        }
    }
}
