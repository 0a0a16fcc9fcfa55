package com.inet.viewer.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Internal class which pipes an InputStream into an OutputStream
 */
public class StreamPipe {

    private InputStream in = null;

    private OutputStream out = null;

    /**
     * Constructor for the pipe.
     * @param i IntputStream to read from.
     * @param o OutputStream to write into.
     */
    public StreamPipe( InputStream i, OutputStream o ) {
        in = i;
        out = o;
        if( in == null || out == null ) {
            throw new IllegalArgumentException( "The passed InputStream/OutputStream was null" );
        }
    }

    /**
     * Starts the pipe. This method will block until the pipe is finished.
     */
    public void pipe() throws IOException {
        pipe( -1 );
    }

    /**
     * Starts the pipe. This method call will block until the pipe received the specified amount of bytes.
     * @param size amount of bytes to pipe.
     */
    public void pipe( long size ) throws IOException {
        int length;
        long toread = size;
        // -1 means "until end of stream"; Long.MAX_VALUE only keeps toread from reaching 0 first.
        if( size == -1 ) {
            toread = Long.MAX_VALUE; // most likely the data block is not larger
        }
        // At most ten reads returning 0 are tolerated across the whole pipe, with 10 ms pauses
        // between them. The counter is never reset, and the pipe then returns without error.
        int checkClosing = 10;
        byte[] buffer = new byte[3072];
        do {
            // The buffer shrinks to the remaining count so a read never takes bytes past size,
            // which belong to the next data in the stream. With size 0 every read returns 0.
            if( toread < 3072 ) {
                buffer = new byte[(int)toread];
            }
            length = in.read( buffer );
            switch( length ) {
                // End of stream returns quietly even if fewer than size bytes arrived.
                case -1:
                    return;
                case 0:
                    if( checkClosing == 0 ) {
                        return;
                    }
                    try {
                        Thread.sleep( 10 );
                    } catch( InterruptedException e ) {
                        // nothing to do
                    }
                    checkClosing--;
                    continue;
                default:
                    out.write( buffer, 0, length );
                    toread -= length;
            }
        } while( toread != 0 );
    }

}
