package com.inet.viewer.archive;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Wrapper Object for an archive entry. An archive contains multiple archive entries, which can be read and written independently.
 */
public abstract class ArchiveEntry {
    
    /**
     * Name of the entry with version info 
     */
    public static final String ENTRY_INFO = "info";

    /**
     * Name of the entry containing the viewer group tree. 
     */
    public static final String ENTRY_GROUPTREE = "grouptree";

    /**
     * Name of the entry containing all pages this archive has 
     */
    public static final String ENTRY_PAGES = "pages";

    /**
     * Name of the entry which contains all embedded fonts.
     */
    public static final String ENTRY_FONTS = "fonts";

    private final String name;

    /**
     * The no-argument constructor is private, so every subclass has to pass an entry name to the
     * protected constructor.
     */
    @SuppressWarnings("unused")
    private ArchiveEntry() {
        name = null;
    }
    
    /**
     * Creates a new ArchiveEntry with the specified name. For example the
     * {@link #ENTRY_PAGES} is used by the {@link PagesEntry}. 
     * 
     * @param name name of the entry
     */
    protected ArchiveEntry( String name ) {
        this.name = name;
    }
    
    /**
     * Name of this particular entry, these names are defined by the {@link #ENTRY_GROUPTREE} like constants 
     */
    public String getName() {
        return name;
    }
    
    /**
     * Write this archive entry to the specified output.
     * 
     * @param dos the output
     * @throws IOException for any error on the output stream
     */
    public abstract void write( DataOutputStream dos ) throws IOException;

    /**
     * Read this archive entry from the specified input.
     * 
     * @param dis the input
     * @throws IOException for any error on the input stream
     */
    public abstract void read( DataInputStream dis ) throws IOException;
    
    /**
     * Return a new archive entry object for the specified name. 
     * 
     * @param entryName name of the entry
     * @return an {@link ArchiveEntry} or <code>null</code> if the name is unknown.
     */
    public static ArchiveEntry getEntry( String entryName ) {
        // Comparing on the constant means a null entryName never throws; it falls through to the
        // null result.
        if( ENTRY_INFO.equals( entryName ) ) {
            return new InfoEntry();
        }
        if( ENTRY_GROUPTREE.equals( entryName ) ) {
            return new GroupTreeEntry();
        }
        if( ENTRY_PAGES.equals( entryName ) ) {
            return new PagesEntry();
        }
        if( ENTRY_FONTS.equals( entryName ) ) {
            return new FontsEntry();
        }
        // Unknown names give null, so callers must check the result before calling read or write
        // on it.
        return null;
    }

}
