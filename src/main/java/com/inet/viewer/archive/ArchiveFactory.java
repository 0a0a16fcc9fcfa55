package com.inet.viewer.archive;

import com.inet.viewer.Msg;
import com.inet.viewer.RenderData;
import com.inet.viewer.SwingReportViewer;
import com.inet.viewer.ViewerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes report archives and reads them back. An archive is a zip stream with one zip entry per
 * {@link ArchiveEntry}, named after it: "info", "pages", "fonts" and, if the report has a group
 * tree, "grouptree". An archive with viewer is a jar that holds the classes of the viewer as well.
 */
public class ArchiveFactory {

    /**
     * The version of the archive format that this class writes.
     */
    static final String ARCHIVE_VERSION = "1";

    /**
     * Only static methods.
     */
    private ArchiveFactory() {
    }

    /**
     * Reads a report archive. Zip entries that are no archive entries, for example the classes of
     * an archive with viewer, are skipped.
     * 
     * @param in the archive, left open
     * @return the report of the archive
     * @throws IOException if the stream can't be read or an entry is damaged
     * @throws ViewerException if the stream is no report archive
     */
    public static RenderData load( InputStream in ) throws IOException {
        InfoEntry info = null;
        PagesEntry pages = null;
        FontsEntry fonts = null;
        GroupTreeEntry groupTree = null;
        // Not closed at the end, so the caller's stream stays open.
        ZipInputStream zin = new ZipInputStream( in );
        ZipEntry zipEntry;
        while( ( zipEntry = zin.getNextEntry() ) != null ) {
            ArchiveEntry entry = ArchiveEntry.getEntry( zipEntry.getName() );
            if( entry == null ) {
                continue;
            }
            // The zip stream ends at the end of the zip entry, which the group tree entry needs.
            entry.read( new DataInputStream( zin ) );
            // Every entry that is none of the first three is cast to GroupTreeEntry, so a new
            // entry type needs its own branch. An entry name that comes twice replaces the earlier
            // one.
            if( entry instanceof InfoEntry ) {
                info = (InfoEntry)entry;
            } else if( entry instanceof PagesEntry ) {
                pages = (PagesEntry)entry;
            } else if( entry instanceof FontsEntry ) {
                fonts = (FontsEntry)entry;
            } else {
                groupTree = (GroupTreeEntry)entry;
            }
        }
        // Fonts and group tree may be missing, but info and pages must be present.
        if( info == null || pages == null ) {
            throw new ViewerException( Msg.getMsg( "archive.no_archive" ) );
        }
        return new ArchiveRenderData( pages, fonts, groupTree );
    }

    /**
     * Writes the report as archive.
     * 
     * @param out the target, left open
     * @param rd the report
     * @throws IOException if the target can't be written
     * @throws ViewerException if the report has an error or needs prompts
     */
    public static void store( OutputStream out, RenderData rd ) throws IOException {
        // finish() writes the zip directory without closing out, which stays the caller's to
        // close.
        ZipOutputStream zout = new ZipOutputStream( out );
        writeEntries( zout, rd );
        zout.finish();
    }

    /**
     * Writes the report as archive together with the classes and resources of the viewer, which
     * are taken from the jar or folder the viewer is loaded from.
     * 
     * @param out the target, left open
     * @param rd the report
     * @throws IOException if the target can't be written or the viewer can't be read
     * @throws ViewerException if the report has an error or needs prompts
     */
    public static void storeWithViewer( OutputStream out, RenderData rd ) throws IOException {
        ZipOutputStream zout = new ZipOutputStream( out );
        // The viewer's entries come first. A viewer file named like an archive entry would make
        // putNextEntry throw a ZipException for the duplicate name.
        copyViewer( zout );
        writeEntries( zout, rd );
        zout.finish();
    }

    /**
     * Writes the archive entries of the report. The fonts are counted on every page, because a
     * page can embed a font that the pages before it don't use.
     * 
     * @param zout the target
     * @param rd the report
     * @throws IOException if the target can't be written
     */
    private static void writeEntries( ZipOutputStream zout, RenderData rd ) throws IOException {
        PagesEntry pages = new PagesEntry( rd );
        // -1 is kept when no page uses an embedded font.
        int maxFontId = -1;
        // Page numbers are 1-based.
        for( int i = 1; i <= pages.getPageCount(); i++ ) {
            ArchiveLoader loader = new ArchiveLoader( pages.getPageData( i ) );
            loader.readTokens();
            if( loader.getError() != null ) {
                throw loader.getError();
            }
            if( loader.needsPrompts() ) {
                throw new ViewerException( Msg.getMsg( "archive.needs_prompts" ) );
            }
            maxFontId = Math.max( maxFontId, loader.getMaxFontID() );
        }
        List<ArchiveEntry> entries = new ArrayList<>();
        entries.add( new InfoEntry( SwingReportViewer.getVersion(), ARCHIVE_VERSION ) );
        entries.add( pages );
        entries.add( new FontsEntry( rd, maxFontId ) );
        GroupTreeEntry groupTree = new GroupTreeEntry( rd );
        // a report without group tree has no such entry
        if( groupTree.getGroupTree() != null ) {
            entries.add( groupTree );
        }
        for( ArchiveEntry entry : entries ) {
            zout.putNextEntry( new ZipEntry( entry.getName() ) );
            DataOutputStream dout = new DataOutputStream( zout );
            entry.write( dout );
            // closing dout would close the zip stream
            dout.flush();
            zout.closeEntry();
        }
    }

    /**
     * Copies the classes and resources of the viewer into the archive: every entry of the viewer's
     * jar, with its manifest, or every file of the folder the viewer's classes are loaded from.
     * 
     * @param zout the target
     * @throws IOException if the viewer can't be read
     */
    private static void copyViewer( ZipOutputStream zout ) throws IOException {
        URL url = ArchiveFactory.class.getResource( "ArchiveFactory.class" );
        if( "jar".equals( url.getProtocol() ) ) {
            // The whole jar file is copied, its manifest included.
            URL jarUrl = ( (JarURLConnection)url.openConnection() ).getJarFileURL();
            try( ZipInputStream zin = new ZipInputStream( jarUrl.openStream() ) ) {
                ZipEntry zipEntry;
                while( ( zipEntry = zin.getNextEntry() ) != null ) {
                    // Only the name is taken over, so the target computes the size, CRC and
                    // compression of the entry itself.
                    zout.putNextEntry( new ZipEntry( zipEntry.getName() ) );
                    // zin ends at the end of the current entry, so the pipe copies only that
                    // entry.
                    new StreamPipe( zin, zout ).pipe();
                    zout.closeEntry();
                }
            }
            return;
        }
        // The class lies in com/inet/viewer/archive, four folders below the root.
        Path root;
        try {
            root = new File( new URL( url, "../../../../" ).toURI() ).toPath();
        } catch( URISyntaxException e ) {
            throw new IOException( e );
        }
        List<Path> files;
        try( Stream<Path> walk = Files.walk( root ) ) {
            // Sorting gives the same entry order on every file system. Only files get entries;
            // folders follow from their names.
            files = walk.filter( Files::isRegularFile ).sorted().collect( Collectors.toList() );
        }
        for( Path file : files ) {
            // Zip entry names use '/' on every platform.
            String name = root.relativize( file ).toString().replace( File.separatorChar, '/' );
            zout.putNextEntry( new ZipEntry( name ) );
            Files.copy( file, zout );
            zout.closeEntry();
        }
    }
}
