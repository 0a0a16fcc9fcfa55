package com.inet.viewer.archive;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Entry containing all info about the archive upon creation. Most value type entries are available here, which can later be used 
 * to check client compatibility to read an archive.
 */
public final class InfoEntry extends ArchiveEntry {
 
    /**
     * The three ASCII letters encode to three bytes, which is the length read checks against.
     */
    private static final byte[] MAGIC = "JRA".getBytes();

    private String viewerVersion;
    
    private String archiveVersion;

    public InfoEntry() {
        super( ENTRY_INFO );
    }

    public InfoEntry( String viewerVersion, String archiveVersion ) {
        super( ENTRY_INFO );
        this.viewerVersion = viewerVersion;
        this.archiveVersion = archiveVersion;
    }

    /**
     * Returns the viewer version that was used in the creation of the archive. 
     */
    public String getViewerVersion() {
        return viewerVersion;
    }
    
    /**
     * Returns the archive format version that was used in the creation of the archive. 
     */
    public String getArchiveVersion() {
        return archiveVersion;
    }

    public void write( DataOutputStream os ) throws IOException {
        // Layout is an int magic length, the magic bytes, then the viewer and archive version via
        // writeUTF. writeUTF rejects null, so both versions must be set.
        os.writeInt( MAGIC.length );
        os.write( MAGIC );
        os.writeUTF( viewerVersion );
        os.writeUTF( archiveVersion );
        os.flush();
    }

    public void read( DataInputStream is ) throws IOException {
        int magicLength = is.readInt();
        // The length is checked before the array is allocated, so a corrupt header fails without a
        // large allocation.
        if( magicLength != MAGIC.length ) {
            throw new IOException( "Invalid magic ID" );
        }
        byte[] magic = new byte[magicLength];
        is.readFully( magic );
        // Comparing three bytes covers the whole magic, since the length already matched.
        if(     magic[0] != MAGIC[0]
            ||  magic[1] != MAGIC[1]
            ||  magic[2] != MAGIC[2] ) {
            
            throw new IOException( "Invalid magic ID" );
            
        }
        viewerVersion = is.readUTF();
        archiveVersion = is.readUTF();
    }

}
