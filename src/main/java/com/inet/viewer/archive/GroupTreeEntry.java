package com.inet.viewer.archive;

import com.inet.viewer.RenderData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Entry containing all group tree data. These are the counted and raw (non parsed) bytes, which can later be fed back to a 
 * RenderDataImpl.
 */
public final class GroupTreeEntry extends ArchiveEntry {
 
    private byte[] groupTreeData;

    /**
     * Creates empty grouptree data.
     */
    public GroupTreeEntry() {
        super( ENTRY_GROUPTREE );
    }
    
    /**
     * Takes the group tree of the given render data into this entry.
     * 
     * @param rd render data used
     */
    public GroupTreeEntry( RenderData rd ) {
        super( ENTRY_GROUPTREE );
        groupTreeData = rd.getGroupTree();
    }
    
    /**
     * Get the allready saved group tree xml.
     * 
     * @return xml of the grouptree.
     */
    public byte[] getGroupTree() {
        return groupTreeData;
    }
    
    public void write( DataOutputStream os ) throws IOException {
        // No length prefix is written, and read consumes everything up to the end of the stream.
        // These bytes must therefore be the last data in that stream, and groupTreeData must be
        // non-null here.
        os.write( groupTreeData );
    }

    public void read( DataInputStream is ) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new StreamPipe( is, baos ).pipe();
        groupTreeData = baos.toByteArray();
    }
}
