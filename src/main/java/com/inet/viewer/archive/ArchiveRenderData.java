package com.inet.viewer.archive;

import com.inet.viewer.Msg;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.archive.search.SearchHandler;

import java.util.Properties;

/**
 * The report of a loaded report archive. It serves the stored pages, fonts and group tree, and
 * searches in the stored pages. It needs no server: refresh gives the same pages, and what needs
 * a server, exporting and following drill-down or subreport links, is not available.
 */
public class ArchiveRenderData implements RenderData {

    private final PagesEntry pages;

    private final FontsEntry fonts;

    private final GroupTreeEntry groupTree;

    /**
     * Starts empty and is held only in memory; nothing here reads properties from the archive.
     */
    private final Properties properties = new Properties();

    private String title;

    private boolean promptOnRefresh;

    /**
     * Creates the report of an archive.
     * 
     * @param pages the pages
     * @param fonts the embedded fonts, null if the archive has none
     * @param groupTree the group tree, null if the archive has none
     */
    ArchiveRenderData( PagesEntry pages, FontsEntry fonts, GroupTreeEntry groupTree ) {
        this.pages = pages;
        this.fonts = fonts;
        this.groupTree = groupTree;
    }

    /**
     * {@inheritDoc} Past the last page there is no data, which tells the search the end of the
     * report.
     */
    @Override
    public byte[] getPageData( int page ) {
        // Out-of-range pages give null instead of an exception.
        if( page < 1 || page > pages.getPageCount() ) {
            return null;
        }
        return pages.getPageData( page );
    }

    /**
     * {@inheritDoc} The pages of an archive don't change.
     */
    @Override
    public byte[] refreshPageData( int page ) {
        return getPageData( page );
    }

    @Override
    public int getPageCount() {
        return pages.getPageCount();
    }

    @Override
    public boolean isPageLimitExceeded() {
        // The archive stores every page, so no page limit applies.
        return false;
    }

    @Override
    public byte[] getFontData( int fontId ) {
        // Font ids are 1-based. Id 0, an id above the count, and an archive without fonts all give
        // null.
        if( fonts == null || fontId < 1 || fontId > fonts.getFontCount() ) {
            return null;
        }
        return fonts.getFontData( fontId );
    }

    @Override
    public byte[] getGroupTree() {
        // Null when the archive has no group tree.
        return groupTree == null ? null : groupTree.getGroupTree();
    }

    @Override
    public byte[] search( String phrase, int startPage, int flags ) {
        // The handler reads the pages through this object, so the search sees only the stored
        // pages.
        return new SearchHandler( this ).search( phrase, startPage, flags );
    }

    /**
     * An archive can't be exported, it has only the pages of the report.
     * 
     * @throws ViewerException always
     */
    @Override
    public byte[] getExportChunk( Properties exportProps, int chunk ) {
        throw new ViewerException( Msg.getMsg( "archive.no_export" ) );
    }

    /**
     * Does nothing, an archive has no server.
     */
    @Override
    public void resetServerCacheTimeout() {
        // no server
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String getReportProperty( String key ) {
        return properties.getProperty( key );
    }

    /**
     * {@inheritDoc} A null value removes the property.
     */
    @Override
    public void setReportProperty( String key, String value ) {
        if( value == null ) {
            properties.remove( key );
        } else {
            properties.setProperty( key, value );
        }
    }

    @Override
    public String getReportTitle() {
        return title;
    }

    @Override
    public void setReportTitle( String title ) {
        this.title = title;
    }

    @Override
    public boolean isPromptOnRefresh() {
        return promptOnRefresh;
    }

    @Override
    public void setPromptOnRefresh( boolean promptOnRefresh ) {
        this.promptOnRefresh = promptOnRefresh;
    }

    /**
     * An archive has no server that could render drill-down reports or subreports, so there is no
     * copy; the link shows that it is not available offline.
     * 
     * @return null
     */
    @Override
    public RenderData getCopy() {
        return null;
    }

    /**
     * Does nothing, an archive runs no requests.
     */
    @Override
    public void stop() {
        // no requests
    }
}
