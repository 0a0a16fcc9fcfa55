/*
 * Reads numbers and strings in order from an in-memory byte array, moving a single offset cursor
 * that reset and setPosition can reposition. The size value is kept apart from the array length
 * and is used only by size() and available().
 */
package com.inet.viewer.archive.search;

/**
 * Internal fast implementation for search
 */
public final class MemoryInput {
    
    private byte[] buf;
    private int offset;
    private int size;
    
    public MemoryInput( byte[] buf, int size ) {
        this.buf = buf;
        this.size = size;
    }
    
    public final void reset() {
        offset = 0;
    }
    
    public final byte[] getBuffer() {
        return buf;
    }
    
    public final void setPosition( int pos ) {
        offset = pos;
    }
    
    public final int getPosition() {
        return offset;
    }
    
    public final int size() {
        return size;
    }
    
    public final int available() {
        return size - offset;
    }
    
    public byte readByte()  {
        return buf[offset++];
    }
    
    /**
     * The first byte's leading zero bits plus one give the total byte count, and its marker bit is
     * stripped. For 0x41 0x02 the marker is 0x40, so length is 2 and the value is (1<<8)|2 = 258.
     * A zero first byte returns -1.
     */
    public final int readUTF8Int() {
        int first = buf[offset++] & 0xff;
        if( first == 0 ) {
            return -1;
        }
        int mask = 0x80; int length = 1;
        while( length<8 && (first & mask) != mask ) {
            mask >>= 1;
            ++length;
        }
        // Markers at 0x08 or lower give negatives: 0x08 yields length 1 and (0-8) = -8.
        if( length>4 ) {
            length -= 4;
            first = (first ^ mask) - mask;
        } else {
            first = first ^ mask;
        }
        for( int b=1; b<length; b++ ) {
            first = (first << 8) | buf[offset++] & 0xff;
        }
        return first;
    }

    final int read4ByteInt() {
        return ( buf[offset++]<<24 ) |
               ( ( buf[offset++] & 0xff ) << 16 ) |
               ( ( buf[offset++] & 0xff ) << 8 ) |
                 ( buf[offset++] & 0xff );
     }

    
    final long read8ByteLong() {
        int high, low;
        high = read4ByteInt();
        low = read4ByteInt();
        long value = high;
        // Masking keeps low's sign bit from overwriting high's bits.
        value = (value<<32) | (low & 0xffffffffL);
        return value;
     }
    
    /**
     * A length of -1 returns null; each char takes two big-endian bytes.
     */
    public final String readStringJava2() {
        int len = readUTF8Int();
        if( len < 0) {
            return null;
        }
        char[] chars = new char[len];
        for( int k = 0; k < len; k++)  {
            chars[k] = (char) ( ( ( buf[offset++] & 0xff ) << 8 ) | ( buf[offset++] & 0xff ) );
        }
        return new String( chars );
    }

}
