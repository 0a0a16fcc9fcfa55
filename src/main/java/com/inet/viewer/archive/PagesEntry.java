package com.inet.viewer.archive;

import com.inet.viewer.RenderData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Entry containing all pages of the archived render data.  These are the counted and raw (non parsed) bytes, which can later be fed back to a 
 * RenderDataImpl.
 */
public final class PagesEntry extends ArchiveEntry {

    private ArrayList pages;

    
    /**
     * Creates empty page data.
     */
    public PagesEntry() {
        super( ENTRY_PAGES );
    }
    
    /**
     * Takes all pages of the given render data into this entry.
     * 
     * @param rd render data used
     */
    public PagesEntry( RenderData rd ) {
        super( ENTRY_PAGES );
        pages = new ArrayList();
        // RenderData pages are numbered from 1; list index i - 1 holds page i.
        for( int i = 1; i <= rd.getPageCount(); i++ ) {
            pages.add( rd.getPageData( i ) );
        }
    }

    /**
     * Get the count of all pages in this archive.
     * 
     * @return number of pages
     */
    public int getPageCount() {
        return pages.size();
    }

    /**
     * Get page data for one page as number of bytes. The returned array is unique for every page.
     * 
     * @param pageNumber number of the wanted page from 1 to {@link #getPageCount()}, inclusive
     * @return raw page data which the given number has
     */
    public byte[] getPageData( int pageNumber ) {
        return ((byte[])pages.get( pageNumber - 1 ));
    }
            
    /**
     * Same layout as FontsEntry: an int page count, then each page as an int length followed by
     * its bytes.
     */
    public void write( DataOutputStream os ) throws IOException {
        os.writeInt( pages.size() );
        for( int i = 0; i < pages.size(); i++ ) {
            byte[] page = (byte[])pages.get( i );
            os.writeInt( page.length );
            os.write( page );
        }
        os.flush();
    }

    public void read( DataInputStream is ) throws IOException {
        pages = new ArrayList();
        pages.clear();
        int pageCount = is.readInt();
        for( int i = 0; i < pageCount; i++ ) {
            int size = is.readInt();
            // -1 would make pipe read to the end of the stream. Other negatives would fail when
            // pipe allocates its buffer.
            if( size < 0 ) {
                throw new IOException( "Invalid page data size: " + size );
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new StreamPipe( is, baos ).pipe( size );
            byte[] page = baos.toByteArray();
            pages.add( page );
        }
    }

}
