package com.inet.viewer.archive;

import com.inet.viewer.RenderData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.Adler32;

/**
 * Entry containing all embedded fonts. These are the counted and raw (non parsed) bytes, which can later be fed back to a 
 * RenderDataImpl.
 */
public final class FontsEntry extends ArchiveEntry {
 
    private ArrayList fonts;

    public FontsEntry() {
        super( ENTRY_FONTS );
    }
    
    public FontsEntry( RenderData rd, int fontCount ) {
        super( ENTRY_FONTS );
        fonts = new ArrayList();
        readFonts( rd, fontCount );
    }

    private void readFonts( RenderData rd, int fontCount ) {
        // On -1 the list stays empty, so getFontCount returns 0.
        if( fontCount == -1 ) {
            return; // if this is -1, something is wrong. Just return.
        }
        long lastFontCRC = -1;
        int idx = 1;
        // Font ids run from 1 to fontCount. The first null stops collection, and all later ids are
        // dropped.
        while( idx <= fontCount ) {
            byte[] fontData = rd.getFontData( idx++ );
            if( fontData == null ) {
                return;
            }
            
            // checksum of the font data
            Adler32 adler32 = new Adler32();
            adler32.update( fontData );
            long fontCRC = adler32.getValue();
            
            // if last font crc match the current crc, we have an double registered font
            if( lastFontCRC != -1 && lastFontCRC == fontCRC ) {
                return;
            }
            fonts.add( fontData );
            lastFontCRC = fontCRC;
        }
    }
    
    /**
     * Get the count of all fonts in this entry.
     * 
     * @return number of fonts
     */
    public int getFontCount() {
        return fonts.size();
    }
    
    /**
     * Get font data for one font as number of bytes (which can be read by a font loader). The returned array is unique for every
     * font.
     * 
     * @param fontNumber number of the wanted font from 1 to {@link #getFontCount()}, inclusive. Note that the given number is not
     * the number the font has in the original non archived render data object.
     * @return raw font data which the given number has. 
     */
    public byte[] getFontData( int fontNumber ) {
        // fontNumber is 1-based; 0 or a value above the count throws IndexOutOfBoundsException.
        return ((byte[])fonts.get( fontNumber - 1 ));
    }
    
    /**
     * Layout is an int count, then each font as an int length followed by its bytes; read expects
     * exactly this order.
     */
    public void write( DataOutputStream os ) throws IOException {
        os.writeInt( fonts.size() );
        for( int i = 0; i < fonts.size(); i++ ) {
            byte[] font = ((byte[])fonts.get( i ));
            os.writeInt( font.length );
            os.write( font );
        }
        os.flush();
    }

    public void read( DataInputStream is ) throws IOException {
        fonts = new ArrayList();
        int fontCount = is.readInt();
        for( int i = 0; i < fontCount ; i++ ) {
            int size = is.readInt();
            // Negative sizes are rejected because pipe treats -1 as "until end of stream".
            if( size < 0 ) {
                throw new IOException( "Invalid font data size: " + size );
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Fewer bytes than size end quietly when the stream ends early, giving a shorter
            // array.
            new StreamPipe( is, baos ).pipe( size );
            byte[] font = baos.toByteArray();
            fonts.add( font );
        }
    }
}
