/*
 * Renders a page from a binary token stream onto a Canvas. run() gets the page bytes from the
 * host's RenderData, using a refresh, the host's cache or a fresh fetch, and hands them to the
 * host. When the fetch throws a ViewerException asking for prompts, run() obtains the prompts,
 * retries once with prompt-on-refresh turned off, and then restores that setting. In every case,
 * run() finally wakes all threads waiting on the host. onDataLoaded resets the canvas, stores the
 * bytes and starts the inherited token reader, which passes each token to load(). load() reads
 * that token's fields in a fixed order, forwards them to the matching canvas call, and collects
 * text fragments in pendingItems unless overlays are suppressed.
 */
package com.inet.viewer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.inet.viewer.i18n.Messages;

/**
 * Thread to render a page.
 */
class RenderLoader extends Loader implements Runnable {

  /**
   * The Canvas to paint to.
   */
  private final Canvas canvas;

  /**
   * When true, run() asks RenderData to refresh the page instead of consulting the host's cache,
   * and calls host.refreshDone() afterwards.
   */
  private final boolean refresh;

  /**
   * When true, text tokens 31 and 110 are drawn but no TextFragment is queued for them.
   */
  private final boolean suppressOverlay;

  private final PageHost host;

  /**
   * Creates a loader which renders the page of the given host onto the given canvas.
   */
  public RenderLoader( Canvas canvas, PageHost host, boolean refresh, boolean suppressOverlay ) {
    this.canvas = canvas;
    this.host = host;
    this.refresh = refresh;
    this.suppressOverlay = suppressOverlay;
  }

  /**
   * Resets the canvas and renders the given page data, if any.
   */
  void onDataLoaded( byte[] data ) {
    // The reset happens before the null check, so null data leaves an empty, cleared canvas.
    canvas.reset();
    if( data == null ) {
      return;
    }
    // Stored in the inherited data field before the token reader starts, since initRendering reads
    // tokens from it.
    this.data = data;
    initRendering();
    canvas.finishPage();
  }

  @Override
  public void run() {
    // This local RenderData shadows the inherited byte-array field; this.data below always means
    // the page bytes.
    RenderData data = host.getRenderData();
    int page = host.getPage();
    try {
      try {
        if( refresh ) {
          this.data = data.refreshPageData( page );
          host.refreshDone();
        } else {
          // The cached bytes take precedence; RenderData is only asked when the host has none.
          this.data = host.getCachedPageData();
          if( this.data == null ) {
            this.data = data.getPageData( page );
          }
        }
        // Null page data is never passed on to the host.
        if( this.data != null ) {
          host.setPageData( this.data );
        }
      } catch( ViewerException ve ) {
        // Any other ViewerException is rethrown to the outer handler, which reports it.
        if( !ve.isNeedPrompts() ) {
          throw ve;
        }
        showPrompts( ve );
        // The flag and the "promptonrefresh" property are saved, turned off for the retry, and
        // restored in the finally block even if the retry throws.
        boolean promptOnRefresh = data.isPromptOnRefresh();
        String promptOnRefreshProperty = data.getProperties().getProperty( "promptonrefresh" );
        if( promptOnRefreshProperty != null ) {
          data.getProperties().remove( "promptonrefresh" );
        }
        data.setPromptOnRefresh( false );
        try {
          this.data = data.getPageData( page );
          // In refresh mode, the first attempt threw before reaching refreshDone, so it is called
          // here after the retry.
          if( refresh ) {
            host.refreshDone();
          }
          if( this.data != null ) {
            host.setPageData( this.data );
          }
        } finally {
          data.setPromptOnRefresh( promptOnRefresh );
          if( promptOnRefreshProperty != null ) {
            data.getProperties().put( "promptonrefresh", promptOnRefreshProperty );
          }
        }
      }
    } catch( Exception ex ) {
      boolean interrupted = Thread.currentThread().isInterrupted();
      // A null message counts as cancelled, so such exceptions are never shown. Errors are
      // reported only when the thread is not interrupted and the message has neither marker
      // phrase.
      boolean cancelled = ex.getMessage() == null
          || ex.getMessage().indexOf( "interrupted" ) != -1 || ex.getMessage().indexOf( "Rendering was stopped" ) != -1;
      if( !interrupted && !cancelled ) {
        // When the report has a subreport_ondemand property, the error is wrapped with the
        // subreport error message.
        if( data.getReportProperty( "subreport_ondemand" ) == null ) {
          host.showError( ex );
        } else {
          host.showError( new ViewerException( Messages.getMsg( "error.subreport" ), ex ) );
        }
      }
    } finally {
      // Runs on success and on failure alike; threads waiting for this page must wait on the
      // host's monitor.
      synchronized( host ) {
        host.notifyAll();
      }
    }
  }

  /**
   * Requests the prompts from the host, or yields while the host is still prompting.
   * 
   * @param ve the exception
   */
  private void showPrompts( ViewerException ve ) {
    if( ve.isNeedPrompts() ) {
      // When the host is already prompting, this spins with Thread.yield() until it stops and
      // requests nothing itself; otherwise it passes the exception's prompts to the host.
      if( host.isPrompting() ) {
        while( host.isPrompting() ) {
          Thread.yield();
        }
      } else {
        host.requestPrompts( ve.getPrompts() );
      }
    }
  }

  /**
   * Initializes the rendering process :
   * - the background color is set to transparent white
   * - the foreground color is set to black
   * - all tokens are read
   */
  private void initRendering() {
    // Alpha is taken from the top byte of 0xffffff, which is 0, so the color is fully transparent.
    canvas.setBackgroundColor( new Color( 0xffffff, true ) );
    canvas.setForegroundColor( Color.BLACK );
    readTokens();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean load( int token ) {
    // Each case must read its fields in exactly the stream order, since the offset advances with
    // every read. Cases 5 and 6 return false when the host rejects the decoded object.
    switch( token ) {
      case 5: {
        ReportInfo info = new ReportInfo();
        // Bits 0 to 9 of flags map one-to-one to bit0 to bit9; for example, flags 5 sets bit0 and
        // bit2 only.
        int flags = readInt();
        info.bit0 = ( flags & 1 ) > 0;
        info.bit1 = ( flags & 2 ) > 0;
        info.bit2 = ( flags & 4 ) > 0;
        info.bit3 = ( flags & 8 ) > 0;
        info.bit4 = ( flags & 0x10 ) > 0;
        info.bit5 = ( flags & 0x20 ) > 0;
        info.bit6 = ( flags & 0x40 ) > 0;
        info.bit7 = ( flags & 0x80 ) > 0;
        info.bit8 = ( flags & 0x100 ) > 0;
        info.bit9 = ( flags & 0x200 ) > 0;
        int entryCount = readInt();
        // Only the list's initial capacity is bounded by the bytes left in this token and floored
        // at 0; the loop still reads entryCount strings.
        int remaining = ( oldOffset + tokenSize ) - offset;
        info.entries = new ArrayList<>( Math.max( 0, Math.min( entryCount, remaining ) ) );
        for( int i = 0; i < entryCount; i++ ) {
          info.entries.add( readString() );
        }
        info.primaryText = readString();
        info.secondaryText = readString();
        if( !host.acceptReportInfo( info ) ) {
          return false;
        }
        canvas.setReportInfo( info );
        break;
      }
      case 6: {
        PageLayout layout = new PageLayout();
        layout.setWidth( readInt() );
        layout.setHeight( readInt() );
        layout.setLeftMargin( readInt() );
        layout.setRightMargin( readInt() );
        layout.setTopMargin( readInt() );
        layout.setBottomMargin( readInt() );
        layout.setHorizontalOffset( readInt() );
        layout.setVerticalOffset( readInt() );
        layout.setTimestamp( read8ByteLong() );
        if( !host.acceptPageLayout( layout ) ) {
          return false;
        }
        canvas.setPageLayout( layout );
        break;
      }
      case 10: {
        // The token holds repeated entries up to its end, each framed as an unread int, a byte
        // length, then the fields. Jumping to entryStart + entryLength skips any trailing entry
        // bytes not read here.
        while( offset < ( oldOffset + tokenSize ) ) {
          readInt();
          int entryLength = readInt();
          int entryStart = offset;
          String fontName = readString();
          int style = readInt();
          int size = readInt();
          int fontOffset = readInt();
          int fontLength = readInt();
          // The font is loaded from the host by offset and length only when both are positive;
          // otherwise it is looked up by name.
          if( fontOffset > 0 && fontLength > 0 ) {
            Font textFont = host.loadFont( fontOffset, fontLength );
            canvas.addFont( textFont, style, size );
          } else {
            canvas.addFont( fontName, style, size );
          }
          offset = entryStart + entryLength;
        }
        break;
      }
      case 12: {
        // Uses the same entry framing as token 10, with eight ints per view rectangle.
        while( offset < ( oldOffset + tokenSize ) ) {
          readInt();
          int entryLength = readInt();
          int entryStart = offset;
          canvas.addViewRect( new ViewRect( readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt() ) );
          offset = entryStart + entryLength;
        }
        break;
      }
      case 16: {
        canvas.setCurrentPage( readInt() );
        break;
      }
      case 17:
        // hasAlpha is true, so the top byte of the 4-byte value is used as alpha.
        canvas.setForegroundColor( new Color( read4ByteInt(), true ) );
        break;
      case 18:
        canvas.setBackgroundColor( new Color( read4ByteInt(), true ) );
        break;
      case 19: {
        canvas.setFontSize( readInt() );
        break;
      }
      case 20:
        canvas.setForegroundGradient( readGradientPaint() );
        break;
      case 21:
        canvas.setBackgroundGradient( readGradientPaint() );
        break;
      case 22:
        canvas.setForegroundTexture( readTexturePaint() );
        break;
      case 23:
        canvas.setBackgroundTexture( readTexturePaint() );
        break;

        // PAGE ELEMENT
      case 28:
        canvas.initPage();
        break;

        // HLINK
      case 29: {
        int x = readInt();
        int y = readInt();
        int width = readInt();
        int height = readInt();
        int linkType = readInt();
        String linkTarget = readString();
        String tooltip = readString();

        Hyperlink link = null;
        // Type 0 falls through to the report-link handling with the target unchanged. Type 1
        // becomes a URL link. Type 2 is normalized to a "reorder=" target. Any other type is
        // consumed and ignored.
        switch( linkType ) {
          case 0:
            break;
          case 1:
            // url
            URL url = null;
            try {
              url = new URL( linkTarget );
            } catch( MalformedURLException e ) {
              // A malformed URL drops the link; all its fields are already read, so the stream
              // stays in step.
              return true;
            }
            link = new Hyperlink( x, y, width, height, linkType, url );
            canvas.addUrlLink( link );
            // The tooltip area is only added when a tooltip string is present.
            if( tooltip != null ) {
              canvas.addLinkArea( new Hyperlink( x, y, width, height, tooltip ) );
            }
            return true;
          case 2:
            // reference link
            if( !linkTarget.startsWith( "reorder=" ) ) {
              // For example, "x&reorder=5" becomes "reorder=5"; without "&reorder=", the optional
              // lookup returns the whole target, giving "reorder=" plus the original text.
              linkTarget = "reorder=" + getUrlParam( linkTarget, "reorder", true );
            }
            break;
          default:
            return true;
        }
        // tabname is null when absent, while the subreport name falls back to the whole target.
        String tabname = getUrlParam( linkTarget, "tabname", false );
        // subreport names are sent URL encoded
        String subreportName = getUrlParam( linkTarget, "subreport_ondemand", true );
        try {
          subreportName = URLDecoder.decode( subreportName, "UTF-8" );
        } catch( UnsupportedEncodingException ex ) {
          ViewerUtils.error( ex.toString() );
        }
        link = new Hyperlink( x, y, width, height, linkType, subreportName, tooltip, tabname );
        canvas.addReportLink( link );
        break;
      }
      case 30: {
        int outlineX = readTwip();
        int outlineY = readTwip();
        int outlineW = readTwip();
        int outlineH = readTwip();
        String outline = readString();

        // The link area is added only when outline text is present; the outline area is added in
        // every case.
        if( outline != null ) {
          Hyperlink outlineShape = new Hyperlink( outlineX, outlineY, outlineW, outlineH, outline );
          canvas.addLinkArea( outlineShape );
        }
        canvas.addOutlineArea( outlineX, outlineY, outlineW, outlineH );
        break;
      }
      case 31: {
        int textX = readTwip();
        int textY = readTwip();
        int textFlags = readInt();
        // two values packed into one int, split at 512
        int packed = readInt();
        // For example, packed 1030 gives packedHigh 2 and packedLow 6; drawText receives the low
        // part before the high part.
        int packedHigh = packed / 512;
        int packedLow = packed % 512;
        int textWidth = readTwip();
        int textHeight = readTwip();
        String text = readString();
        // Null or empty text is skipped entirely, including its overlay fragment.
        if( text != null && text.length() != 0 ) {
          canvas.drawText( text, textX, textY, packedLow, textFlags, packedHigh, textWidth, textHeight );
          if( !suppressOverlay ) {
            TextFragment overlay = canvas.createTextFragment( text, textX, textY, packedLow, packedHigh );
            addPendingItem( overlay );
          }
        }
        break;
      }

        // GRAPHIC ELEMENT
      case 32: {
        int x = readTwip();
        int y = readTwip();
        int w = readTwip();
        int h = readTwip();
        canvas.drawBox( x, y, w, h );
        break;
      }
      case 33: {
        int x = readTwip();
        int y = readTwip();
        int w = readTwip();
        int h = readTwip();
        canvas.drawEllipse( x, y, w, h );
        break;
      }
      case 34: {
        int x = readTwip();
        int y = readTwip();
        int w = readTwip();
        int h = readTwip();
        canvas.drawArc( x, y, w, h );
        break;
      }
      case 35: {
        int x = readTwip();
        int y = readTwip();
        int w = readTwip();
        int h = readTwip();
        canvas.drawChord( x, y, w, h );
        break;
      }
      case 36: {
        int gx = readTwip();
        int gy = readTwip();
        int gwidth = readTwip();
        int gheight = readTwip();
        int gcontentleft = readTwip();
        int gcontenttop = readTwip();
        int gcontentbottom = readTwip();
        int gcontentright = readTwip();
        int transparency = readTwip();
        byte[] imageData = readByteArray();
        if( imageData != null ) {
          // The image is drawn inside the content insets: gx 100, gwidth 500, left 10 and right 20
          // give x 110 and width 470.
          canvas.drawImage( imageData, gx + gcontentleft, gy + gcontenttop, gwidth - gcontentleft - gcontentright,
                            gheight - gcontenttop - gcontentbottom, 0, transparency );
        }
        break;
      }

      case 38:
        canvas.drawPolyline( readPolygon() );
        break;

      case 39:
        canvas.drawPolygon( readPolygon() );
        break;

      case 40:
        // Token 40 carries two polygons in sequence: the first is drawn as a polyline, the second
        // as a polygon.
        canvas.drawPolyline( readPolygon() );
        canvas.drawPolygon( readPolygon() );
        break;

      case 41: {
        int x = readTwip();
        int y = readTwip();
        int w = readTwip();
        int h = readTwip();
        canvas.drawLine( x, y, w, h );
        break;
      }
      case 42: {
        int x = readTwip();
        int y = readTwip();
        int w = readTwip();
        int h = readTwip();
        canvas.drawRoundBox( x, y, w, h );
        break;
      }
      case 43: {
        int strokeX = readTwip();
        int strokeY = readTwip();
        int strokeW = readTwip();
        int strokeH = readTwip();
        int strokeAngleStart = readInt();
        int strokeSweep = readInt();
        canvas.drawArcSegment( strokeX, strokeY, strokeW, strokeH, strokeAngleStart, strokeSweep );
        break;
      }
      case 44: {
        int filledX = readTwip();
        int filledY = readTwip();
        int filledW = readTwip();
        int filledH = readTwip();
        int filledAngleStart = readInt();
        int filledSweep = readInt();
        canvas.drawPie( filledX, filledY, filledW, filledH, filledAngleStart, filledSweep );
        break;
      }
      case 45:
        // Java evaluates arguments left to right, so the reads consume the stream in the order the
        // parameters are listed.
        canvas.drawStyledLine( readTwip(), readTwip(), readTwip(), readTwip(), readInt(), readTwip() );
        break;
      case 46:
        canvas.fillRoundRect( readTwip(), readTwip(), readTwip(), readTwip(), readTwip(), readTwip() );
        break;
      case 47:
        canvas.drawRoundRect( readTwip(), readTwip(), readTwip(), readTwip(), readTwip(), readTwip() );
        break;
      case 48: {
        int rx = readTwip();
        int ry = readTwip();
        int rw = readTwip();
        int rh = readTwip();
        canvas.drawFrame( rx, ry, rw, rh, true );
        break;
      }
      case 100:
        canvas.saveState( readInt() );
        break;
      case 101:
        canvas.restoreState();
        break;
      case 102:
        canvas.restoreStateTo( readInt() );
        break;
      case 103:
        canvas.addTransform( readTransform() );
        break;
      case 104:
        canvas.setTransform( readTransform() );
        break;
      case 105:
        canvas.setClip( readShape() );
        break;
      case 106:
        canvas.fillShape( readShape() );
        break;
      case 107:
        canvas.drawShape( readShape() );
        break;
      case 108: {
        float width = readFloat();
        int endCap = readInt();
        int lineJoin = readInt();
        float miterLimit = readFloat();
        float[] dashes = readFloatArray();
        float dashPhase = readFloat();
        // BasicStroke throws IllegalArgumentException for a negative width, a miter limit below 1
        // or invalid cap/join values, and the exception leaves load().
        canvas.setStroke( new BasicStroke( width, endCap, lineJoin, miterLimit, dashes, dashPhase ) );
        break;
      }
      case 109:
        // AlphaComposite.getInstance throws IllegalArgumentException for an unknown rule or an
        // alpha outside 0 to 1.
        canvas.setComposite( AlphaComposite.getInstance( readInt(), readFloat() ) );
        break;
      case 110: {
        float drawStrokedTextX = readFloat();
        float drawStrokedTextY = readFloat();
        float factor = readFloat();
        String text = readString();
        canvas.drawStrokedText( text, drawStrokedTextX, drawStrokedTextY, factor );
        // The stroked text is drawn even when null or blank, but only non-blank text gets an
        // overlay fragment.
        if( !suppressOverlay ) {
          if( text != null && text.trim().length() > 0 ) {
            TextFragment overlay = canvas.createTextFragment( text, drawStrokedTextX, drawStrokedTextY, 0, 0 );
            addPendingItem( overlay );
          }
        }
        break;
      }
      default:
        // Tokens not handled here are passed to the Loader superclass.
        return super.load( token );
    }
    return true;
  }

  /**
   * This returns the value of "&param=" up to the next '&' or the end of the link. A parameter at
   * the very start has no '&' before it, so it is never found. If the parameter is missing, the
   * method returns the whole link when optional, otherwise null. For example, "a=1&tabname=T2&b"
   * with "tabname" gives "T2".
   */
  private static String getUrlParam( String link, String param, boolean optional ) {
    String startToken = param + '=';
    // A match at index 0, meaning a link that starts with "&param=", is also treated as missing
    // because of the > 0 test. The +1 skips the '&' itself.
    int paramIdx = link.indexOf( '&' + startToken );
    if( paramIdx > 0 ) {
      paramIdx += ( startToken.length() + 1 );
    } else {
      if( optional ) {
        return link;
      } else {
        return null;
      }
    }
    int stopIdx = link.indexOf( '&', paramIdx );
    if( stopIdx < 0 ) {
      stopIdx = link.length();
    }
    return link.substring( paramIdx, stopIdx );
  }

  /**
   * Text fragments gathered while rendering, package-visible; addPendingItem keeps entries unique
   * by equals.
   */
  final Vector pendingItems = new Vector();

  /**
   * Uses a linear contains() check, so each addition scans the whole vector.
   */
  private void addPendingItem( TextFragment item ) {
    if( !pendingItems.contains( item ) ) {
      pendingItems.add( item );
    }
  }

  private TexturePaint readTexturePaint() {
    float x, y, width, height;
    // The anchor rectangle's four floats come before the image bytes in the stream.
    x = readFloat();
    y = readFloat();
    width = readFloat();
    height = readFloat();
    Rectangle2D.Double rect = new Rectangle2D.Double( x, y, width, height );

    byte[] imageBytes = readByteArray();
    BufferedImage bufferedImage;
    try {
      bufferedImage = ImageIO.read( new ByteArrayInputStream( imageBytes ) );
    } catch( IOException e ) {
      ViewerUtils.printStackTrace( e );
      return null;
    }
    // ImageIO.read returns null when no reader recognizes the bytes; then, as after an
    // IOException, no texture is returned.
    return bufferedImage == null ? null : new TexturePaint( bufferedImage, rect );
  }
}
