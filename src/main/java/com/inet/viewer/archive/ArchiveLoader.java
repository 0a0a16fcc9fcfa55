package com.inet.viewer.archive;

import com.inet.viewer.Loader;
import com.inet.viewer.ViewerException;

/**
 * This loader loads only a few Tokens
 */
class ArchiveLoader extends Loader {

    private int maxFontID = -1;

    private String version;

    private boolean hasLoaded;

    private ViewerException error;

    private boolean needsPrompts;

    ArchiveLoader( byte[] dataBuffer ) {
        data = dataBuffer;
    }

    /**
     * hasLoaded is set before parsing starts, so the getters stop throwing even if
     * super.readTokens fails part way through.
     */
    protected void readTokens() {
        hasLoaded = true;
        super.readTokens();
    }

    protected boolean load( int token ) {
        switch( token ) {
        // Token 1 stores the error and returns false, which stops further token reading; every
        // other token returns true.
        case 1:
            error = readError();
            return false;
        case 10:
            // here all fonts are listed with informations
            // get the max id to identify the ID for the fontdata
            int count = 0;
            // Each font record carries its own block size, counted from just after that size
            // field. Jumping to startBlock + blockSize skips any fields not read here. Example:
            // blockSize 40 read at offset 100 puts the next record at 140.
            while( offset < oldOffset + tokenSize ) {
                readInt(); // 0:fontType
                int blockSize = readInt(); // 1:blockSize
                int startBlock = offset;
                readString(); // 2:font name
                readInt(); // 3:flags
                readInt(); // 4:standard encoding
                int id = readInt(); // 5:encoding id
                int datatype = readInt(); // 6:datatype
                // Only records with positive id and datatype count, so maxFontID stays -1 when no
                // record qualifies.
                if( id > 0 && datatype > 0 ) {
                    maxFontID = Math.max( maxFontID, id );
                }
                offset = startBlock + blockSize;
                count++;
            }
            break;
        case 80:
            needsPrompts = readPrompts() != null;
            break;
        case 0:
            version = readString();
            break;
        default:
        }
        return true;
    }

    /**
     * Gets the highest used font id
     * @return the highest used font id
     */
    int getMaxFontID() {
        // Every getter needs readTokens to have run first, because the fields are filled only
        // while tokens are read.
        if( !hasLoaded ) {
            throw new IllegalStateException( "must first call readTokens()" );
        }
        return maxFontID;
    }

    /**
     * Gets the error of the archive. This is only the error found on the head of the archive not the error in the pages.
     * @return the error or <code>null</code>.
     */
    ViewerException getError() {
        if( !hasLoaded ) {
            throw new IllegalStateException( "must first call readTokens()" );
        }
        return error;
    }

    /**
     * Gets the CrystalClear version.
     * @return the CrystalClear version or <code>null</code>.
     */
    String getCCVersion() {
        if( !hasLoaded ) {
            throw new IllegalStateException( "must first call readTokens()" );
        }
        return version;
    }

    /**
     * Check if this archive uses prompts
     * @return true if the prompts are used
     */
    boolean needsPrompts() {
        if( !hasLoaded ) {
            throw new IllegalStateException( "must first call readTokens()" );
        }
        return needsPrompts;
    }
}
