package com.inet.viewer.archive.search;

import java.util.Arrays;

/**
 * A growable byte buffer that writes the binary token stream. It is the encoder twin of
 * {@link MemoryInput} and {@link com.inet.viewer.Loader}: every write method produces the bytes
 * that the read method of the same name decodes. A stream is written as the signature, a reserved
 * 4-byte file size, the tokens (each a varint id, a varint size and the payload) and at the end
 * the file size and the Adler32 checksum.
 */
public class MemoryStream {

    private byte[] buf = new byte[1024];

    private int count;

    /**
     * Makes sure that the buffer has room for <code>more</code> additional bytes.
     * @param more the count of bytes to add
     */
    private void ensureCapacity( int more ) {
        if( count + more > buf.length ) {
            // Grows at least to double the size. Example: 1024 bytes, count 1000, 100 more gives
            // 2048; 5000 more gives 6000.
            buf = Arrays.copyOf( buf, Math.max( buf.length * 2, count + more ) );
        }
    }

    /**
     * Appends the bytes unchanged.
     * @param b the bytes to write
     */
    public void write( byte[] b ) {
        ensureCapacity( b.length );
        System.arraycopy( b, 0, buf, count, b.length );
        count += b.length;
    }

    /**
     * Appends one byte.
     * @param b the byte to write
     */
    private void writeByte( int b ) {
        ensureCapacity( 1 );
        // Only the low 8 bits are kept, so callers pass shifted ints without masking.
        buf[count++] = (byte)b;
    }

    /**
     * Appends 4 placeholder bytes for the file size that follows the signature. They are
     * overwritten by {@link #writeFileSize(int, int)} when the stream is complete.
     */
    public void reserveHeader() {
        // Four zero bytes for now; writeFileSize overwrites them when the stream is complete.
        writeRawInt( 0 );
    }

    /**
     * Encodes a value as the variable-length int that {@link MemoryInput#readUTF8Int()} reads: the
     * position of the first set bit in the lead byte gives the byte count. 0 to 127 take one byte
     * (<code>1xxxxxxx</code>), up to 14, 21 and 28 bits take 2, 3 and 4 bytes (<code>01</code>,
     * <code>001</code>, <code>0001</code> lead bits). Negative values from -8, -1024, -131072 and
     * -16777216 take 1, 2, 3 and 4 bytes (<code>00001</code>, <code>000001</code>,
     * <code>0000001</code>, <code>00000001</code> lead bits). Example: 5 gives 85, 258 gives 41 02,
     * -1 gives 0F.
     * @param value the value, from -16777216 to 268435455
     * @throws IllegalArgumentException if the value is out of this range
     */
    public void writeInt( int value ) {
        if( value >= 0 ) {
            if( value < 0x80 ) {
                writeByte( 0x80 | value );
            } else if( value < 0x4000 ) {
                // Below 0x4000 the value needs at most 14 bits, so value >> 8 fits in 6 bits and
                // leaves the 01 lead bits alone. Example: 258 gives 41 02.
                writeByte( 0x40 | ( value >> 8 ) );
                writeByte( value );
            } else if( value < 0x200000 ) {
                writeByte( 0x20 | ( value >> 16 ) );
                writeByte( value >> 8 );
                writeByte( value );
            } else if( value < 0x10000000 ) {
                writeByte( 0x10 | ( value >> 24 ) );
                writeByte( value >> 16 );
                writeByte( value >> 8 );
                writeByte( value );
            } else {
                throw new IllegalArgumentException( "Value too large for the stream: " + value );
            }
        } else {
            // The lead bits of a negative value hold the marker bit plus the sign-extended top bits.
            if( value >= -8 ) {
                // Example: -1 & 7 is 7, giving 0F; -8 gives 08.
                writeByte( 0x08 | ( value & 0x07 ) );
            } else if( value >= -1024 ) {
                // Example: -1000 gives 04 18.
                writeByte( 0x04 | ( ( value >> 8 ) & 0x03 ) );
                writeByte( value );
            } else if( value >= -131072 ) {
                writeByte( 0x02 | ( ( value >> 16 ) & 0x01 ) );
                writeByte( value >> 8 );
                writeByte( value );
            } else if( value >= -16777216 ) {
                // The lead byte carries no value bits here; the three bytes that follow hold 24
                // bits, so the floor is -16777216.
                writeByte( 0x01 );
                writeByte( value >> 16 );
                writeByte( value >> 8 );
                writeByte( value );
            } else {
                throw new IllegalArgumentException( "Value too small for the stream: " + value );
            }
        }
    }

    /**
     * Inserts the size of a token at <code>pos</code>, as a variable-length int (see
     * {@link #writeInt(int)}). The payload is already written after <code>pos</code> and moves
     * behind the size.
     * @param pos the position right after the token id
     * @param len the length of the payload
     */
    public void writeSize( int pos, int len ) {
        int end = count;
        writeInt( len );
        int sizeLen = count - end;
        // The size bytes are copied out first, because moving the payload overwrites the place
        // they were written to.
        byte[] size = Arrays.copyOfRange( buf, end, count );
        // System.arraycopy copies overlapping ranges correctly. writeInt already advanced count,
        // so there is room. Example: a payload of 200 bytes gets the size 40 C8 and moves 2 bytes
        // further.
        System.arraycopy( buf, pos, buf, pos + sizeLen, end - pos );
        System.arraycopy( size, 0, buf, pos, sizeLen );
    }

    /**
     * Writes a string as its char count (variable-length int) followed by every char as two bytes
     * big-endian. <code>null</code> is written as the single byte 00.
     * @param str the string or <code>null</code>
     */
    public void writeString( String str ) {
        if( str == null ) {
            // 00 has no marker bit, so it differs from the empty string, which writes the length 0
            // as 80.
            writeByte( 0 );
            return;
        }
        int len = str.length();
        writeInt( len );
        // One capacity check for all chars lets the loop write into buf directly.
        ensureCapacity( 2 * len );
        for( int i = 0; i < len; i++ ) {
            char c = str.charAt( i );
            // Each UTF-16 unit is written on its own; a char outside the BMP takes two units and
            // counts as 2 in len.
            buf[count++] = (byte)( c >> 8 );
            buf[count++] = (byte)c;
        }
    }

    /**
     * Writes the content of the buffer like {@link #writeString(String)}.
     * @param str the buffer or <code>null</code>
     */
    public void writeStringBuffer( StringBuffer str ) {
        writeString( str == null ? null : str.toString() );
    }

    /**
     * Writes 4 bytes big-endian; read as <code>read4ByteInt</code> (for example an ARGB colour).
     * @param value the value
     */
    public void writeRawInt( int value ) {
        writeByte( value >> 24 );
        writeByte( value >> 16 );
        writeByte( value >> 8 );
        writeByte( value );
    }

    /**
     * Writes 8 bytes big-endian; read as <code>read8ByteLong</code>.
     * @param value the value
     */
    public void writeLong( long value ) {
        writeRawInt( (int)( value >> 32 ) );
        writeRawInt( (int)value );
    }

    /**
     * Writes one byte, 1 for true and 0 for false; read as <code>readBoolean</code>.
     * @param value the value
     */
    public void writeBoolean( boolean value ) {
        writeByte( value ? 1 : 0 );
    }

    /**
     * Writes the length (variable-length int) followed by the bytes; <code>null</code> is written
     * as the single byte 00. Read as <code>readByteArray</code>.
     * @param b the bytes or <code>null</code>
     */
    public void writeByteArray( byte[] b ) {
        if( b == null ) {
            // As with strings, 00 differs from an empty array, whose length 0 is written as 80.
            writeByte( 0 );
            return;
        }
        writeInt( b.length );
        write( b );
    }

    /**
     * Overwrites 4 bytes big-endian at <code>pos</code> with the size of the whole stream.
     * @param value the file size, including the 4-byte checksum that follows
     * @param pos the position of the reserved header bytes, 4
     */
    public void writeFileSize( int value, int pos ) {
        // No capacity check: pos + 3 must lie below size(), which holds for the reserved header.
        buf[pos] = (byte)( value >> 24 );
        buf[pos + 1] = (byte)( value >> 16 );
        buf[pos + 2] = (byte)( value >> 8 );
        buf[pos + 3] = (byte)value;
    }

    /**
     * @return the count of bytes written
     */
    public int size() {
        return count;
    }

    /**
     * @return the backing array; only the first {@link #size()} bytes are valid
     */
    public byte[] getBuffer() {
        // No copy; a later write can replace the array, so get it again after writing.
        return buf;
    }

    /**
     * @return a copy of the bytes written
     */
    public byte[] toByteArray() {
        return Arrays.copyOf( buf, count );
    }
}
