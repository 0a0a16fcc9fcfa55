package com.inet.viewer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.Vector;
import java.util.zip.Adler32;

/**
 * Decoder of the binary token stream that the report server sends for pages, search results and
 * pings; <code>archive.search.MemoryStream</code> is its encoder. A stream is the magic bytes
 * <code>1A 58 4D 4C</code>, the length of the whole stream as 4 bytes big-endian, the tokens and an
 * Adler32 checksum of all bytes before it (4 bytes big-endian). Each token is a variable-length id,
 * a variable-length size (counting the payload bytes after the size) and the payload. A byte 00 in
 * place of an id ends the tokens.
 * <p>
 * Subclasses handle their tokens in {@link #load(int)} with the read methods and pass the others
 * to this class, which handles the tokens every stream may carry: 0 server version, 1 error and 80
 * missing prompts. Used directly, it checks a stream and throws its error.
 */
public class Loader {

    /**
     * The whole stream, including header and checksum.
     */
    protected byte[] data;

    /**
     * The read position in {@link #data}.
     */
    protected int offset;

    /**
     * The position of the payload of the current token, right after its size field.
     */
    protected int oldOffset;

    /**
     * The payload length of the current token.
     */
    protected int tokenSize;

    /**
     * Checks magic, length and checksum of {@link #data} and passes every token to
     * {@link #load(int)} until it returns false or the tokens end. After each token the read
     * position moves to the end of the token, whatever load has read.
     * @throws ViewerException if the data is no token stream or is damaged, or if a token reports an
     *             error
     */
    protected void readTokens() {
        // 12 bytes is the least a stream can have: magic, length and checksum, with no tokens.
        if( data == null || data.length < 12 || data[0] != 0x1A || data[1] != 0x58 || data[2] != 0x4D || data[3] != 0x4C ) {
            throw new ViewerException( "The data received is not a report data stream." );
        }
        offset = 4;
        int length = read4ByteInt();
        // A cut or padded stream fails here before any token is read.
        if( length != data.length ) {
            throw new ViewerException( "The length of the data differs from the received data. Header length: " + length
                + "\nPacket length: " + data.length );
        }
        // The checksum is the last 4 bytes and covers all bytes before it, header included.
        offset = length - 4;
        int serverChecksum = read4ByteInt();
        Adler32 checksum = new Adler32();
        checksum.update( data, 0, length - 4 );
        // Adler32 holds its value in the low 32 bits of a long. The cast lets it compare with the
        // signed int that was read.
        if( serverChecksum != (int)checksum.getValue() ) {
            throw new ViewerException( "There was an error in the data transmission: checksums differ." );
        }
        offset = 8;
        // The tokens end at the checksum at the latest.
        while( offset < length - 4 ) {
            int token = readInt();
            if( token < 0 ) {
                break;
            }
            tokenSize = readInt();
            // oldOffset marks the payload start; load may read all of the payload, a part of it or
            // none of it.
            oldOffset = offset;
            if( !load( token ) ) {
                break;
            }
            // The next token starts right after the payload, so a token that load reads only
            // partly, or not at all, is skipped whole.
            offset = oldOffset + tokenSize;
        }
    }

    /**
     * Handles one token. This base handles token 0 (string: server version), 1 (error, see
     * {@link #readError()}) and 80 (missing prompts, see {@link #readPrompts()}); it skips every
     * other token without reading it.
     * @param token the token id
     * @return true to read on, false to stop reading
     * @throws ViewerException for token 1 with the error of the server, for token 80 with the
     *             prompts (see {@link ViewerException#isNeedPrompts()})
     */
    protected boolean load( int token ) {
        switch( token ) {
            case 0:
                ViewerUtils.setVersionInfo( null, readString() );
                break;
            case 1:
                // The exception stops readTokens, so no tokens after an error are read.
                throw readError();
            case 80:
                throw new ViewerException( readPrompts() );
            default:
        }
        return true;
    }

    /**
     * Reads a variable-length int: the position of the first set bit in the lead byte gives the
     * byte count (1 to 4 bytes for values from 0 to 268435455; lead bytes 08 to 0F, 04 to 07, 02
     * to 03 and 01 give negative values). A lead byte 00 gives -1, the mark for null and for the
     * end of the tokens.
     * @return the value
     */
    protected int readInt() {
        int first = data[offset++] & 0xff;
        if( first == 0 ) {
            return -1;
        }
        int mask = 0x80;
        int length = 1;
        // The count of zero bits before the first set bit, plus one. Lead bytes 80-FF give 1,
        // 40-7F 2, 20-3F 3, 10-1F 4, and 08-0F, 04-07, 02-03 and 01 give 5 to 8.
        while( length < 8 && ( first & mask ) == 0 ) {
            mask >>= 1;
            length++;
        }
        // Lengths 5 to 8 are the negative forms of 1 to 4 bytes.
        if( length > 4 ) {
            // the marker bit is subtracted, which sign-extends the value
            length -= 4;
            // For example, lead byte 0C gives 04 - 08 = -4, and 04 00 gives -4 << 8 = -1024.
            first = ( first ^ mask ) - mask;
        } else {
            // For example, 85 gives 5, and 41 23 gives 0x123 = 291.
            first = first ^ mask;
        }
        for( int i = 1; i < length; i++ ) {
            // Each further byte is shifted in below. 1F FF FF FF gives the largest value,
            // 268435455.
            first = ( first << 8 ) | ( data[offset++] & 0xff );
        }
        return first;
    }

    /**
     * Reads a coordinate or size in twips (1/1440 inch), encoded like {@link #readInt()}.
     * @return the value in twips
     */
    protected int readTwip() {
        return readInt();
    }

    /**
     * Reads 4 bytes big-endian, for example an ARGB colour.
     * @return the value
     */
    protected int read4ByteInt() {
        // Java evaluates the operands left to right, so the bytes are read in stream order. The
        // first byte needs no mask, because the shift by 24 drops its sign bits: FF 00 00 01 gives
        // -16777215.
        return ( data[offset++] << 24 ) | ( ( data[offset++] & 0xff ) << 16 ) | ( ( data[offset++] & 0xff ) << 8 )
            | ( data[offset++] & 0xff );
    }

    /**
     * Reads 8 bytes big-endian, for example a timestamp in milliseconds.
     * @return the value
     */
    protected long read8ByteLong() {
        long high = read4ByteInt();
        // The low half is masked, or its sign would fill the high 32 bits.
        return ( high << 32 ) | ( read4ByteInt() & 0xffffffffL );
    }

    /**
     * Reads a string: the char count ({@link #readInt()}; 00 for null) followed by each char as 2
     * bytes big-endian.
     * @return the string or null
     */
    protected String readString() {
        int len = readInt();
        if( len < 0 ) {
            return null;
        }
        char[] chars = new char[len];
        for( int i = 0; i < len; i++ ) {
            // The left operand is read first, so the first byte of each pair is the high byte.
            chars[i] = (char)( ( ( data[offset++] & 0xff ) << 8 ) | ( data[offset++] & 0xff ) );
        }
        return new String( chars );
    }

    /**
     * Reads a float as its IEEE-754 bits, 4 bytes big-endian.
     * @return the value
     */
    protected float readFloat() {
        return Float.intBitsToFloat( read4ByteInt() );
    }

    /**
     * Reads the count ({@link #readInt()}; 00 or 0 for null) followed by the floats
     * ({@link #readFloat()}).
     * @return the floats or null, never an empty array
     */
    protected float[] readFloatArray() {
        int n = readInt();
        // A count of 0 also gives null, so callers never get an empty array.
        if( n <= 0 ) {
            return null;
        }
        float[] values = new float[n];
        for( int i = 0; i < n; i++ ) {
            values[i] = readFloat();
        }
        return values;
    }

    /**
     * Reads one byte; any value other than 0 is true.
     * @return the value
     */
    protected boolean readBoolean() {
        return data[offset++] != 0;
    }

    /**
     * Reads the length ({@link #readInt()}; 00 for null) followed by the bytes.
     * @return the bytes or null
     */
    protected byte[] readByteArray() {
        int len = readInt();
        if( len < 0 ) {
            return null;
        }
        byte[] bytes = new byte[len];
        System.arraycopy( data, offset, bytes, 0, len );
        offset += len;
        return bytes;
    }

    /**
     * Reads a polygon: the point count ({@link #readInt()}) followed by x and y of each point
     * ({@link #readTwip()}).
     * @return the polygon
     */
    protected Polygon readPolygon() {
        // A null count (-1) runs no loop and gives an empty polygon, as 0 does.
        int n = readInt();
        Polygon poly = new Polygon();
        for( int i = 0; i < n; i++ ) {
            int x = readTwip();
            poly.addPoint( x, readTwip() );
        }
        return poly;
    }

    /**
     * Reads a shape: the winding rule ({@link #readInt()}, 0 even-odd, 1 non-zero), the segment
     * count ({@link #readInt()}) and per segment its PathIterator type ({@link #readInt()}: 0 move,
     * 1 line, 2 quad, 3 cubic, 4 close) followed by 2, 2, 4, 6 or 0 coordinates
     * ({@link #readFloat()}, twips).
     * @return the shape
     */
    protected Shape readShape() {
        // The winding rule comes first in the payload. A value other than 0 or 1 makes Path2D
        // throw IllegalArgumentException.
        Path2D.Float path = new Path2D.Float( readInt() );
        int n = readInt();
        for( int i = 0; i < n; i++ ) {
            switch( readInt() ) {
                case 0:
                    path.moveTo( readFloat(), readFloat() );
                    break;
                case 1:
                    path.lineTo( readFloat(), readFloat() );
                    break;
                case 2:
                    path.quadTo( readFloat(), readFloat(), readFloat(), readFloat() );
                    break;
                case 3:
                    path.curveTo( readFloat(), readFloat(), readFloat(), readFloat(), readFloat(), readFloat() );
                    break;
                // Every type other than 0 to 3, not only 4, closes the path.
                default:
                    path.closePath();
            }
        }
        return path;
    }

    /**
     * Reads a transform: six floats ({@link #readFloat()}) in the order m00, m10, m01, m11, m02,
     * m12; the translation is in twips.
     * @return a new transform
     */
    protected AffineTransform readTransform() {
        // The six reads depend on Java's left-to-right evaluation of arguments to match the stream
        // order.
        return new AffineTransform( readFloat(), readFloat(), readFloat(), readFloat(), readFloat(), readFloat() );
    }

    /**
     * Reads a gradient: x1, y1 ({@link #readFloat()}, twips), colour 1 (ARGB,
     * {@link #read4ByteInt()}), x2, y2, colour 2 and the cyclic flag ({@link #readBoolean()}).
     * @return the gradient
     */
    protected GradientPaint readGradientPaint() {
        float x1 = readFloat();
        float y1 = readFloat();
        Color color1 = new Color( read4ByteInt(), true );
        float x2 = readFloat();
        float y2 = readFloat();
        Color color2 = new Color( read4ByteInt(), true );
        return new GradientPaint( x1, y1, color1, x2, y2, color2, readBoolean() );
    }

    /**
     * Reads the payload of the error token 1: error code ({@link #readInt()}), then the strings
     * ({@link #readString()}) message, format, server version, server JVM, server OS, then the
     * server cache flag ({@link #readInt()}), then the strings stack trace, protocol version and
     * support email.
     * @return the error
     */
    protected ViewerException readError() {
        int errorCode = readInt();
        String message = readString();
        String format = readString();
        String srvVersion = readString();
        String srvJVM = readString();
        String srvOS = readString();
        // The cache flag lies between the OS and the stack trace; leaving this read out would
        // shift every later string.
        int srvCache = readInt();
        String stacktrace = readString();
        String protocol = readString();
        String supportEmail = readString();
        ViewerException error = new ViewerException( errorCode, message, format, srvVersion, srvJVM, srvOS, srvCache, protocol, null, supportEmail );
        // The stack trace is not a constructor argument, so it is set on the field.
        error.stacktrace = stacktrace;
        return error;
    }

    /**
     * Reads the payload of the prompts token 80: the prompt count ({@link #readInt()}; 00 for
     * null), then for each prompt:
     * <ul>
     * <li>the strings ({@link #readString()}) name and prompt text,</li>
     * <li>the value type ({@link #readInt()}: 6 number, 7 currency, 8 boolean, 9 date, 10 time, 11
     * string, 14 binary, 15 date-time; +128 for several values),</li>
     * <li>the flags ({@link #readInt()}): 1 discrete values, 2 range values, 4 several values, 8
     * changeable, 16 password,</li>
     * <li>the default value count ({@link #readInt()}) and per default value its value and its
     * description ({@link #readString()}) and whether only the description is shown
     * ({@link #readBoolean()}),</li>
     * <li>the minimum, the maximum and the current value ({@link #readString()}, null if none).</li>
     * </ul>
     * Values are written in the form of the prompt URL properties, for example
     * <code>Date(2024,1,31)</code>, <code>'text'</code>, <code>12.5</code>, <code>true</code> or
     * <code>1.0 to 5.0</code> (see {@link PromptData#createFromURLPropertyValue(String)}).
     * @return the prompts or null
     */
    protected PromptData[] readPrompts() {
        int n = readInt();
        if( n < 0 ) {
            return null;
        }
        PromptData[] prompts = new PromptData[n];
        for( int i = 0; i < n; i++ ) {
            String name = readString();
            String promptText = readString();
            int type = readInt();
            int flags = readInt();
            // Each flag is its own bit, so any combination can be set.
            PromptData prompt = new PromptData( name, promptText, type, ( flags & 1 ) != 0, ( flags & 2 ) != 0, ( flags & 4 ) != 0,
                                                ( flags & 8 ) != 0, ( flags & 16 ) != 0 );
            int defaults = readInt();
            Vector defaultValues = new Vector();
            for( int k = 0; k < defaults; k++ ) {
                // Value, description and flag are read even when no value can be made from the
                // text, so the reads stay in step with the stream. Such a default is dropped.
                PromptValue value = prompt.createFromURLPropertyValue( readString() );
                String description = readString();
                boolean onlyDescription = readBoolean();
                if( value != null ) {
                    value.setDescription( description );
                    value.setOnlyDescription( onlyDescription );
                    defaultValues.add( value );
                }
            }
            prompt.setDefaultValues( defaultValues );
            // The minimum is read into a local so the reads keep the stream order: minimum,
            // maximum, then current value.
            PromptValue minValue = readPromptValue( prompt );
            prompt.setLimits( minValue, readPromptValue( prompt ) );
            prompt.setValues( readPromptValue( prompt ) );
            prompts[i] = prompt;
        }
        return prompts;
    }

    /**
     * Reads one value of a prompt in the form of the prompt URL properties.
     * @param prompt the prompt the value belongs to
     * @return the value or null
     */
    private PromptValue readPromptValue( PromptData prompt ) {
        String value = readString();
        return value == null ? null : prompt.createFromURLPropertyValue( value );
    }
}
