/*
 * Builds binary page streams by hand and checks how the viewer reads them back. The helpers lay
 * out a stream as a signature, a reserved length, then tokens of id, size and payload, and finally
 * the total length and an Adler-32 checksum over all bytes before it. Each startToken must be
 * matched by an endToken, and a nested record must be closed before the token that holds it. The
 * first test renders a page into a 200 by 200 image and samples pixels. The second expects
 * exceptions from error, prompt and corrupted streams, and the third round-trips integers and a
 * string through a Loader subclass.
 */
package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.inet.viewer.archive.search.MemoryStream;

/**
 * A page stream written with MemoryStream is decoded by PageLoader and drawn by Graphics2DPainter;
 * damaged streams and the error and prompt tokens end in a ViewerException.
 */
public class PageRenderingTest {

    /**
     * Starts a stream: signature and the reserved length.
     */
    private static MemoryStream startStream() {
        MemoryStream out = new MemoryStream();
        out.write( new byte[] { 0x1A, 'X', 'M', 'L' } );
        // Leaves room for the length that finish writes once the stream is complete.
        out.reserveHeader();
        return out;
    }

    /**
     * Writes the token id and returns the position where its size goes.
     */
    private static int startToken( MemoryStream out, int id ) {
        out.writeInt( id );
        return out.size();
    }

    private static void endToken( MemoryStream out, int pos ) {
        // The size counts the payload bytes from just after the id up to the current end.
        out.writeSize( pos, out.size() - pos );
    }

    /**
     * Writes length and checksum, like the report server does.
     */
    private static byte[] finish( MemoryStream out ) {
        // The length adds 4 for the checksum that is appended next, so it covers the finished
        // stream.
        out.writeFileSize( out.size() + 4, 4 );
        Adler32 checksum = new Adler32();
        // The checksum covers the signature and the length just written, so the length must be in
        // place before this sum is taken.
        checksum.update( out.getBuffer(), 0, out.size() );
        out.writeRawInt( (int)checksum.getValue() );
        return out.toByteArray();
    }

    private static void rect( MemoryStream out, int id, int x, int y, int w, int h ) {
        int pos = startToken( out, id );
        out.writeInt( x );
        out.writeInt( y );
        out.writeInt( w );
        out.writeInt( h );
        endToken( out, pos );
    }

    private static void color( MemoryStream out, int id, Color c ) {
        int pos = startToken( out, id );
        // getRGB carries alpha 0xFF in the top byte, so an opaque color is a negative int; it goes
        // through writeRawInt, not writeInt.
        out.writeRawInt( c.getRGB() );
        endToken( out, pos );
    }

    /**
     * The page view as far as the loader needs it; the page image is made by the test.
     */
    private static class TestHost implements PageHost {
        PageInfo pageInfo;

        public RenderData getReportData() {
            return null;
        }

        public int getPageNumber() {
            return 1;
        }

        public void clearFontCache() {
        }

        public byte[] getPageData() {
            return null;
        }

        public void setPageData( byte[] data ) {
        }

        public boolean isCanceled() {
            return false;
        }

        public void showError( Throwable e ) {
            throw new AssertionError( e );
        }

        public boolean isPromptDialogOpen() {
            return false;
        }

        public void requestPrompts( PromptData[] prompts ) {
        }

        public boolean writeReportInfo( ReportInfo info ) {
            return true;
        }

        public boolean writePageInfo( PageInfo info ) {
            pageInfo = info;
            return true;
        }

        public Font getEmbeddedFont( int fontID, int kind ) {
            return null;
        }
    }

    @Test
    public void pageIsDrawnFromTheTokenStream() throws IOException {
        BufferedImage png = new BufferedImage( 4, 4, BufferedImage.TYPE_INT_RGB );
        for( int x = 0; x < 4; x++ ) {
            for( int y = 0; y < 4; y++ ) {
                png.setRGB( x, y, 0x00FF00 );
            }
        }
        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        ImageIO.write( png, "png", pngBytes );

        MemoryStream out = startStream();
        int pos = startToken( out, 6 ); // page 1, 200 x 200 px, no borders
        // 3000 units map to 200 px, so one pixel is 15 units; every coordinate below follows this
        // scale.
        for( int v : new int[] { 1, 3000, 3000, 0, 0, 0, 0, 0 } ) {
            out.writeInt( v );
        }
        out.writeLong( 0 );
        endToken( out, pos );
        pos = startToken( out, 10 ); // one font: Dialog, plain, 30 pt
        out.writeInt( 0 );
        int record = out.size();
        out.writeString( "Dialog" );
        out.writeInt( 0 );
        // 600 units give the 30 pt of the comment above, 20 units per point.
        out.writeInt( 600 );
        out.writeInt( 0 );
        out.writeInt( 0 );
        // The font record is closed before the font token, so the token's size is measured after
        // the record's size is in place.
        endToken( out, record );
        endToken( out, pos );
        pos = startToken( out, 16 );
        out.writeInt( 0 );
        endToken( out, pos );
        pos = startToken( out, 31 ); // black text, baseline at 150 px
        // 150 / 15 puts the text at x 10 px, and 2250 / 15 puts the baseline at 150 px.
        for( int v : new int[] { 150, 2250, 0, 0, 0, 0 } ) {
            out.writeInt( v );
        }
        out.writeString( "MMMM" );
        endToken( out, pos );
        color( out, 17, Color.RED );
        // 150, 300 and 2850 units are 10, 20 and 190 px: a 190 px wide line starting 10 px from
        // the left, 20 px down.
        rect( out, 32, 150, 300, 2850, 300 ); // line at 20 px
        color( out, 18, Color.BLUE );
        rect( out, 35, 1500, 2400, 1200, 450 ); // box 100..180 x 160..190 px
        pos = startToken( out, 36 ); // image 40 x 30 px at 10, 160 px; borders left, top 10 px, bottom, right 20 px
        for( int v : new int[] { 150, 2400, 600, 450, 0, 150, 0, 300, 0 } ) {
            out.writeInt( v );
        }
        // The image payload is the PNG encoded above, a solid green 4 by 4 picture scaled to its
        // box.
        out.writeByteArray( pngBytes.toByteArray() );
        endToken( out, pos );
        byte[] data = finish( out );

        BufferedImage page = new BufferedImage( 200, 200, BufferedImage.TYPE_INT_RGB );
        java.awt.Graphics2D g = page.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, 200, 200 );
        g.setClip( 0, 0, 200, 200 ); // as PageView prepares its page buffer
        Graphics2DPainter painter = new Graphics2DPainter();
        painter.setGraphics( g );
        TestHost host = new TestHost();
        PageLoader loader = new PageLoader( null, painter, host, false, false );
        loader.paintPage( data );

        // The page width comes back in stream units, not in pixels.
        assertEquals( 3000, host.pageInfo.getPageWidth() );
        Color line = new Color( page.getRGB( 100, 20 ) );
        // The bounds accept a red pixel whose value is not exact instead of demanding pure red.
        assertTrue( line.getRed() > 200 && line.getGreen() < 180, "line " + line );
        assertEquals( Color.BLUE.getRGB(), page.getRGB( 140, 175 ) );
        Color image = new Color( page.getRGB( 20, 185 ) );
        assertTrue( image.getGreen() > 200 && image.getRed() < 50, "image " + image );
        assertEquals( Color.WHITE.getRGB(), page.getRGB( 35, 175 ) ); // right of the image's 20 px
        // The page centre lies between the text rows and the line, so nothing draws there.
        assertEquals( Color.WHITE.getRGB(), page.getRGB( 100, 100 ) );
        int dark = 0;
        for( int x = 10; x < 190; x++ ) {
            for( int y = 120; y < 150; y++ ) {
                // Only the blue byte is tested. Red has no blue, but the line at 20 px and the box
                // and image from 160 px lie outside rows 120 to 149, so only glyph pixels count.
                if( ( page.getRGB( x, y ) & 0xFF ) < 80 ) {
                    dark++;
                }
            }
        }
        assertTrue( dark > 100, "text pixels " + dark );
        // storedText keeps the text layouts the loader decoded, with their strings.
        assertEquals( "MMMM", ( (MyTextLayout)loader.storedText.get( 0 ) ).str );
    }

    @Test
    public void damagedStreamsAndErrorTokensThrow() {
        MemoryStream out = startStream();
        int pos = startToken( out, 1 );
        out.writeInt( 42 );
        out.writeString( "Report not found" );
        for( int i = 0; i < 4; i++ ) {
            // Null strings fill the fields of the error token that this test does not check.
            out.writeString( null );
        }
        out.writeInt( 0 );
        for( int i = 0; i < 3; i++ ) {
            out.writeString( null );
        }
        endToken( out, pos );
        byte[] error = finish( out );

        Loader loader = new Loader();
        loader.data = error;
        ViewerException e = assertThrows( ViewerException.class, loader::readTokens );
        assertEquals( 42, e.getErrorCode() );
        assertEquals( "Report not found", e.getMessage() );

        // The array is the one the loader still holds, so one flipped bit inside the checksummed
        // area makes the next read fail. The failure reports the checksum rather than the error
        // token.
        error[10] ^= 1;
        e = assertThrows( ViewerException.class, loader::readTokens );
        assertTrue( e.getMessage().contains( "checksums differ" ), e.getMessage() );

        out = startStream();
        pos = startToken( out, 80 );
        out.writeInt( 1 );
        out.writeString( "from" );
        out.writeString( "Start date" );
        out.writeInt( 9 );
        // As asserted below, this flag word yields a prompt that is discrete and changeable but
        // not a range.
        out.writeInt( 1 | 8 );
        out.writeInt( 1 );
        out.writeString( "Date(2024,1,31)" );
        out.writeString( "end of January" );
        out.writeBoolean( false );
        out.writeString( null );
        out.writeString( null );
        out.writeString( null );
        endToken( out, pos );
        loader.data = finish( out );
        e = assertThrows( ViewerException.class, loader::readTokens );
        assertTrue( e.isNeedPrompts() );
        PromptData prompt = e.getPrompts()[0];
        assertEquals( "from", prompt.getName() );
        assertEquals( 9, prompt.getType() );
        assertTrue( prompt.isDiscrete() && prompt.isChangeable() && !prompt.isRange() );
        assertEquals( "end of January", ( (PromptValue)prompt.getDefaultValuesField().get( 0 ) ).getDescription() );
    }

    @Test
    public void varintsAndLongTokensRoundTrip() {
        // Positives straddle 2^7, 2^14, 2^21 and 2^28 and negatives straddle 2^3, 2^10, 2^17 and
        // 2^24, so each width step of the integer encoding is crossed both ways.
        int[] values = { 0, 127, 128, 16383, 16384, 2097151, 2097152, 268435455, -1, -8, -9, -1024, -1025, -131072, -131073, -16777216 };
        MemoryStream out = startStream();
        int pos = startToken( out, 200 );
        for( int v : values ) {
            out.writeInt( v );
        }
        String text = "x".repeat( 100 ); // the token size takes 2 bytes
        out.writeString( text );
        endToken( out, pos );
        // A one-element array serves as a counter the anonymous class can change.
        int[] read = new int[1];
        Loader loader = new Loader() {
            protected boolean load( int token ) {
                assertEquals( 200, token );
                for( int v : values ) {
                    assertEquals( v, readInt() );
                }
                assertEquals( text, readString() );
                // After reading, the offset must sit exactly at the token end, so no byte is left
                // unread and none is read past the token.
                assertEquals( oldOffset + tokenSize, offset );
                read[0]++;
                return true;
            }
        };
        loader.data = finish( out );
        loader.readTokens();
        // Exactly one call shows the stream held one token and readTokens reached it.
        assertEquals( 1, read[0] );
    }
}
