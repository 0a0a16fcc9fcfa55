package com.inet.viewer.exportdlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.viewer.ExportProgress;
import com.inet.viewer.Progress;
import com.inet.viewer.RenderData;
import com.inet.viewer.ReportView;
import com.inet.viewer.ReportInfo;
import com.inet.viewer.SwingReportViewer;
import com.inet.viewer.SwingViewerContext;
import com.inet.viewer.URLRenderData;
import com.inet.viewer.ViewerUtils;
import com.inet.viewer.stub.ReportServerStub;

/**
 * Export of a report of the stand-in server: the export dialog, then the file that ExportProgress
 * writes from the export chunks.
 */
public class ExportTest {

    private static ReportServerStub server;

    private static Path folder;

    /**
     * The folder the user last saved to; the dialog's OK stores the export folder there.
     */
    private static final Preferences PATHS = Preferences.userNodeForPackage( ViewerUtils.class ).node( "paths" );

    /**
     * The user's savePath before the tests; stopServer puts it back, because the dialog's OK
     * writes the export folder into the user's real preferences.
     */
    private static String savePath;

    @BeforeAll
    public static void startServer() throws Exception {
        // Read before any test opens an export dialog, since each OK overwrites it.
        savePath = PATHS.get( "savePath", null );
        folder = Files.createTempDirectory( "export" );
        Path report = folder.resolve( "report.txt" );
        // Two "page" lines give two pages. The last test waits for that count, and the first
        // checks the text of both pages. jra is listed so that the dialog can be seen to drop it.
        Files.writeString( report, "title: Export test\nformats: csv, txt, jra\npage\n# North\nAlpha sales rose\npage\nBeta sales fell\n" );
        // Port 0 takes any free port; getUrl gives the one that was bound.
        server = ReportServerStub.start( 0, report );
    }

    @AfterAll
    public static void stopServer() {
        server.stop();
        // With no earlier value the key is removed, so the temporary export folder does not stay
        // behind as the user's save folder.
        if( savePath == null ) {
            PATHS.remove( "savePath" );
        } else {
            PATHS.put( "savePath", savePath );
        }
    }

    /**
     * Runs a progress to its end.
     * @return the status it ended with
     */
    private static int waitFor( Progress progress ) throws InterruptedException {
        // Polls for at most 600 × 50 ms = 30 s. After that it returns whatever status the progress
        // has then, so the caller's assert fails instead of hanging. The tests expect 2 after a
        // written file and 4 after a failure.
        for( int i = 0; i < 600 && !progress.isFinished(); i++ ) {
            Thread.sleep( 50 );
        }
        return progress.getStatus();
    }

    /**
     * Opens the export dialog of the context in a thread of its own and confirms it with the
     * given format and file, or cancels it if the file is null.
     * @return the export the context started, null if none
     */
    private static ExportProgress export( SwingViewerContext context, RenderData data, String format, String file ) throws Exception {
        // Runs in a pool thread so that this thread can find the dialog and press its buttons
        // while the export call waits for it.
        CompletableFuture<ExportProgress> result = CompletableFuture.supplyAsync( () -> context.export( null, data ) );
        JExportDialog dialog = null;
        // Looks for the dialog for up to 200 × 50 ms = 10 s. If none shows, dialog stays null and
        // the event-thread block below throws.
        for( int i = 0; i < 200 && dialog == null; i++ ) {
            Thread.sleep( 50 );
            dialog = (JExportDialog)Arrays.stream( Window.getWindows() )
                .filter( w -> w instanceof JExportDialog && w.isShowing() ).findFirst().orElse( null );
        }
        JExportDialog shown = dialog;
        // The dialog's fields are read and set on the event thread only.
        SwingUtilities.invokeAndWait( () -> {
            if( file == null ) {
                // Closing without ok() leaves the dialog's status at canceled, so the context
                // starts no export and returns null.
                shown.dispose();
                return;
            }
            // Matched by Format.name, which is lowercase (for example "csv"). If no name matches,
            // the preselected format stays.
            for( int i = 0; i < shown.formatBox.getItemCount(); i++ ) {
                if( ( (JExportDialog.Format)shown.formatBox.getItemAt( i ) ).name.equals( format ) ) {
                    shown.formatBox.setSelectedIndex( i );
                }
            }
            // Given without a suffix; the dialog adds the format's suffix, so "sales" is written
            // as sales.csv.
            shown.fileField.setText( file );
            shown.ok();
        } );
        return result.get();
    }

    /**
     * The export as the viewer runs it: the dialog, OK, and the file holds the report's text in
     * the chosen format, with the format's suffix added. Cancel starts no export and writes nothing.
     */
    @Test
    public void exportThroughTheDialogWritesTheFile() throws Exception {
        SwingViewerContext context = new SwingViewerContext( (java.awt.Component)null );
        URLRenderData data = new URLRenderData( server.getUrl() );
        String target = folder.resolve( "sales" ).toString();
        ExportProgress progress = export( context, data, "csv", target );
        assertEquals( 2, waitFor( progress ) );
        String csv = Files.readString( Path.of( target + ".csv" ), StandardCharsets.UTF_8 );
        assertTrue( csv.contains( "Alpha sales rose" ) && csv.contains( "Beta sales fell" ), csv );

        // After the cancel there must still be only sales.csv: one name starting with "sales".
        assertNull( export( context, data, null, null ) );
        assertEquals( 1, folder.toFile().list( ( d, n ) -> n.startsWith( "sales" ) ).length );

        // an export into a missing folder fails and leaves the last good folder for the next dialogs
        assertEquals( 4, waitFor( export( context, data, "csv", folder.resolve( "missing/stock" ).toString() ) ) );
        assertEquals( folder.toString(), PATHS.get( "savePath", null ) );
    }

    /**
     * The dialog offers the formats of the report info without the archive formats, or all its
     * formats if the report names none; "data" and PostScript levels get the files' suffixes.
     */
    @Test
    public void dialogOffersTheReportsFormats() throws Exception {
        ReportInfo info = new ReportInfo();
        // "PDF" is offered as "pdf". jra, jar and java are archive formats and are left out, so
        // pdf, data and ps2 remain.
        info.formats = new ArrayList<>( List.of( "PDF", "jra", "data", "ps2", "jar", "java" ) );
        info.fileName = "sales.rpt";
        SwingUtilities.invokeAndWait( () -> {
            JExportDialog dialog = new JExportDialog( null, null, null, info, new Properties(), 3 );
            List<String> names = new ArrayList<>();
            for( int i = 0; i < dialog.formatBox.getItemCount(); i++ ) {
                names.add( ( (JExportDialog.Format)dialog.formatBox.getItemAt( i ) ).name );
            }
            assertEquals( List.of( "pdf", "data", "ps2" ), names );
            // Before OK the status is canceled.
            assertEquals( ExportDialog.STATUS_CANCELED, dialog.getStatus() );
            // Index 1 is "data" in the list checked above.
            dialog.formatBox.setSelectedIndex( 1 );
            dialog.fileField.setText( new File( folder.toFile(), "figures" ).getPath() );
            dialog.ok();
            assertEquals( ExportDialog.STATUS_OK, dialog.getStatus() );
            assertEquals( "data", dialog.getExportProperties().getProperty( "export_fmt" ) );
            // The "data" format writes a file with the .csv suffix.
            assertTrue( dialog.getExportProperties().getProperty( "file" ).endsWith( "figures.csv" ) );

            // The dialog below reads the emptied list, so it must fall back to offering all of its
            // formats.
            info.formats.clear();
            assertTrue( new JExportDialog( null, null, null, info, new Properties(), 3 ).formatBox.getItemCount() > 2 );
        } );
    }

    /**
     * An export that can't open its file, or that the server refuses, ends with the error status
     * and its message, and leaves no file behind.
     */
    @Test
    public void failedExportEndsWithErrorAndLeavesNoFile() throws Exception {
        URLRenderData data = new URLRenderData( server.getUrl() );
        Properties props = new Properties();
        props.setProperty( "export_fmt", "txt" );
        // The folder does not exist, so the file can't be opened.
        props.setProperty( "file", folder.resolve( "missing/out.txt" ).toString() );
        ExportProgress progress = new ExportProgress( null, null, data, props );
        progress.startProgress();
        assertEquals( 4, waitFor( progress ) );
        assertTrue( progress.getErrorMessage() != null );

        // The report lists only csv, txt and jra, so the server refuses pdf.
        props.setProperty( "export_fmt", "pdf" );
        props.setProperty( "file", folder.resolve( "out.pdf" ).toString() );
        progress = new ExportProgress( null, null, data, props );
        progress.startProgress();
        assertEquals( 4, waitFor( progress ) );
        // The refused export must not leave an empty or partial file.
        assertFalse( folder.resolve( "out.pdf" ).toFile().exists() );
    }

    /**
     * The export of a report view offers the formats that the report's info lists.
     */
    @Test
    public void exportOfAViewOffersTheReportsFormats() throws Exception {
        // A one-element array lets the event-thread lambda hand the viewer back.
        SwingReportViewer[] viewer = new SwingReportViewer[1];
        SwingUtilities.invokeAndWait( () -> viewer[0] = new SwingReportViewer() );
        ReportView view = viewer[0].addNewReportView( new URLRenderData( server.getUrl() ) );
        // Waits up to 10 s until the view knows both pages, so that its report info, with the
        // formats, has been read.
        for( int i = 0; i < 200 && view.getTotalPages() != 2; i++ ) {
            Thread.sleep( 50 );
        }
        CompletableFuture<ExportProgress> result = CompletableFuture.supplyAsync( view::export );
        JExportDialog dialog = null;
        for( int i = 0; i < 200 && dialog == null; i++ ) {
            Thread.sleep( 50 );
            dialog = (JExportDialog)Arrays.stream( Window.getWindows() )
                .filter( w -> w instanceof JExportDialog && w.isShowing() ).findFirst().orElse( null );
        }
        JExportDialog shown = dialog;
        List<String> names = new ArrayList<>();
        SwingUtilities.invokeAndWait( () -> {
            for( int i = 0; i < shown.formatBox.getItemCount(); i++ ) {
                names.add( ( (JExportDialog.Format)shown.formatBox.getItemAt( i ) ).name );
            }
            shown.dispose();
        } );
        // Disposing the dialog cancels it, so the view starts no export.
        assertNull( result.get() );
        // jra is left out as an archive format.
        assertEquals( List.of( "csv", "txt" ), names );
        viewer[0].closeAllReportViews();
    }
}
