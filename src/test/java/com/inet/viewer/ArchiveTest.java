package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.viewer.archive.ArchiveFactory;
import com.inet.viewer.archive.ArchiveRenderData;
import com.inet.viewer.stub.ReportServerStub;

/**
 * Report archives: a report of the stand-in server saved as .jra and .jar and opened again, as the
 * archive actions of the viewer do it, and a search in an opened archive.
 */
public class ArchiveTest {

    private static ReportServerStub server;

    private static SwingReportViewer viewer;

    private static ReportView view;

    private static Path folder;

    @BeforeAll
    public static void openReport() throws Exception {
        folder = Files.createTempDirectory( "archive" );
        Path report = folder.resolve( "report.txt" );
        // The three "page" sections give the three pages the tests check. Page 3 holds "delta
        // sales" twice with a tab between the words, plus "banana" and "Mississippi" for the
        // searches on parts of words.
        Files.writeString( report, "title: Archive test\nformats: csv, txt, jra, jar\npage\n# North\nAlpha sales rose\npage\n"
            + "# South\n## Coast\nBeta sales fell\npage\nGamma and beta\nDelta\tsales up delta\tsales\nbanana split in Mississippi\n" );
        server = ReportServerStub.start( 0, report );
        viewer = new SwingReportViewer();
        view = viewer.addNewReportView( new URLRenderData( server.getUrl() ) );
    }

    @AfterAll
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs a progress to its end.
     * @return the status it ended with
     */
    private static int run( Progress progress ) throws InterruptedException {
        progress.startProgress();
        // This waits at most 600 × 50 ms = 30 s and then returns whatever status there is. A stuck
        // progress therefore fails at the status assertion instead of hanging the test.
        for( int i = 0; i < 600 && !progress.isFinished(); i++ ) {
            Thread.sleep( 50 );
        }
        return progress.getStatus();
    }

    /**
     * Save as .jra, then open it: the new tab shows an archive with the pages and the group tree
     * of the server's report, and no page after the last. A .jar archive (with the viewer's
     * classes) opens the same way.
     */
    @Test
    public void savedArchiveOpensWithPagesAndGroupTree() throws Exception {
        RenderData original = view.getReportData();
        File jra = folder.resolve( "report.jra" ).toFile();
        // Status 2 is how a successful save or load ends here. Status 4 is an error end, as in the
        // last test.
        assertEquals( 2, run( new JraSaveProgress( view, jra ) ) );
        assertEquals( 2, run( new JraLoadProgress( viewer, jra ) ) );

        // A successful load opens a new tab, and that tab becomes the current report view.
        ReportView opened = viewer.getCurrentReportView();
        assertTrue( opened != view && opened.getReportData() instanceof ArchiveRenderData );
        RenderData archive = opened.getReportData();
        assertEquals( 3, archive.getPageCount() );
        for( int i = 1; i <= 3; i++ ) {
            assertArrayEquals( original.getPageData( i ), archive.getPageData( i ) );
        }
        // A page after the last gives null, not an exception.
        assertNull( archive.getPageData( 4 ) );
        assertNotNull( original.getGroupTree() );
        assertArrayEquals( original.getGroupTree(), archive.getGroupTree() );

        // Saving with the .jar name gives the form with the viewer's classes. The same
        // ArchiveFactory.load reads it back.
        File jar = folder.resolve( "report.jar" ).toFile();
        assertEquals( 2, run( new JraSaveProgress( view, jar ) ) );
        try( FileInputStream in = new FileInputStream( jar ) ) {
            RenderData fromJar = ArchiveFactory.load( in );
            assertArrayEquals( original.getPageData( 3 ), fromJar.getPageData( 3 ) );
        }
    }

    /**
     * A search in an archive, read as the search view reads it: every page with the word gives a
     * hit, and the search ends at the last page. A phrase over several cells is found once per
     * place, and a word that ends or holds the phrase's part more than once is found.
     */
    @Test
    public void searchInArchiveFindsItsHits() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This is an in-memory round trip through store and load, with no file and no progress.
        ArchiveFactory.store( out, view.getReportData() );
        RenderData archive = ArchiveFactory.load( new ByteArrayInputStream( out.toByteArray() ) );

        List<String> results = new ArrayList<>();
        int[] lastPage = { 0 };
        SearchView searchView = new SearchView() {
            public RenderData getReportData() {
                return archive;
            }

            public void addSearchResult( String pre, String result, String post, SearchChunk[] chunks ) {
                results.add( chunks[0].page + ":" + result );
            }

            public void endSearch( int page, long timestamp ) {
                lastPage[0] = page;
            }

            public void showError( Throwable t ) {
                throw new AssertionError( t );
            }

            public void cancelSearch() {
            }
        };
        // Matching ignores case here: "Beta" on page 2 and "beta" on page 3 are both hits.
        new SearchLoader( searchView, "beta", 1, 0 ).run();
        assertEquals( List.of( "2:Beta", "3:beta" ), results );
        // An end page of -1 is what the search reports after passing the last page.
        assertEquals( -1, lastPage[0] );

        results.clear();
        new SearchLoader( searchView, "delta sales", 1, 0 ).run();
        // Each of the two places on page 3 gives exactly one hit.
        assertEquals( List.of( "3:Delta sales", "3:delta sales" ), results );
        results.clear();
        new SearchLoader( searchView, "ana split", 1, 0 ).run();
        // The list is not cleared between these two searches, so both hits collect in one list.
        // "ana" occurs twice in "banana" and "iss" twice in "Mississippi".
        new SearchLoader( searchView, "issip", 1, 0 ).run();
        assertEquals( List.of( "3:banana split", "3:Mississippi" ), results );
    }

    /**
     * Opening a file that is no archive ends the load with an error and opens no tab; an archive
     * can't be exported and has no copy for drill-down links.
     */
    @Test
    public void noArchiveFailsAndArchiveCantExport() throws Exception {
        File text = folder.resolve( "report.txt" ).toFile();
        ReportView current = viewer.getCurrentReportView();
        JraLoadProgress load = new JraLoadProgress( viewer, text );
        // A plain text file fails with status 4, and the current tab stays the same.
        assertEquals( 4, run( load ) );
        assertEquals( Msg.getMsg( "archive.no_archive" ), load.getErrorMessage() );
        assertSame( current, viewer.getCurrentReportView() );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArchiveFactory.store( out, view.getReportData() );
        RenderData archive = ArchiveFactory.load( new ByteArrayInputStream( out.toByteArray() ) );
        // An archive has no copy, so drill-down links have nothing to load from.
        assertNull( archive.getCopy() );
        Properties props = new Properties();
        props.setProperty( "export_fmt", "txt" );
        props.setProperty( "file", folder.resolve( "archive.txt" ).toString() );
        ExportProgress export = new ExportProgress( null, null, archive, props );
        assertEquals( 4, run( export ) );
        assertEquals( Msg.getMsg( "archive.no_export" ), export.getErrorMessage() );
        // The export fails before any output file is written.
        assertFalse( folder.resolve( "archive.txt" ).toFile().exists() );
    }
}
