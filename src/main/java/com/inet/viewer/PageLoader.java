/*
 * Downloads one page of report data and renders it by decoding a token stream into drawing calls
 * on a PagePainter. run gets the page bytes through the PageHost, either refreshed or already
 * loaded, retries once after prompts are requested, and stores the bytes back on the host.
 * paintPage later clears the painter, renders the given bytes and finishes the page. load handles
 * one token at a time for the inherited token reader; each case reads its fields in a fixed order,
 * so that order must match the stream layout exactly.
 */
package com.inet.viewer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Vector;

class PageLoader extends Loader implements Runnable {
  final PagePainter painter;

  /**
   * Provides the report data, page number and page bytes, and receives report info, page info,
   * errors and prompt requests.
   */
  final PageHost view;

  /**
   * When true, run reloads the page from the report data and clears the host's font cache instead
   * of reusing bytes the host already holds.
   */
  final boolean refresh;

  /**
   * When true, text layouts are not collected in storedText after strings are drawn.
   */
  final boolean isPrinting;

  public PageLoader( ReportView reportView, PagePainter painter, PageHost view, boolean refresh, boolean isPrinting ) {
    this.painter = painter;
    this.view = view;
    this.refresh = refresh;
    this.isPrinting = isPrinting;
  }

  /**
   * A null array leaves the painter cleared and finishPage is not called; otherwise the bytes
   * become the buffer that render reads tokens from.
   */
  void paintPage( byte[] data ) {
    painter.clearElements();
    if( data != null ) {
      this.data = data;
      render();
      painter.finishPage();
    }
  }

  /**
   * Success and failure both end in the finally block, which wakes every thread waiting on the
   * view's monitor, so a caller can wait on the view until loading ends.
   */
  public void run() {
    RenderData reportData = view.getReportData();
    int page = view.getPageNumber();
    try {
      try {
        /*
         * Download a page.
         */
        if( refresh ) {
          /*
           * Reload the page data and clear the font cache.
           */
          data = reportData.refreshPageData( page );
          view.clearFontCache();
        } else {
          // Bytes the host already holds are reused, so a non-refresh load downloads only when the
          // host has none.
          data = view.getPageData();
          if( data == null ) {
            data = reportData.getPageData( page );
          }
        }
        if( data != null ) {
          view.setPageData( data );
        }
      } catch( ViewerException e ) {
        /*
         * If any prompts are missing, request them from the user and then
         * retry.
         */
        if( !e.isNeedPrompts() ) {
          throw e;
        }
        // Waits for an open prompt dialog to close, or asks the host for the prompts listed in the
        // exception, before the single retry below.
        checkPrompts( e );
        /*
         * Disable promptOnRefresh temporarily so that the prompts are not
         * requested again.
         */
        boolean promptOnRefresh = reportData.isPromptOnRefresh();
        // Both the flag and the raw property are saved so the retry does not prompt again; the
        // finally block restores them even if the retry throws.
        String promptonrefresh = reportData.getProperties().getProperty( "promptonrefresh" );
        if( promptonrefresh != null ) {
          reportData.getProperties().remove( "promptonrefresh" );
        }
        reportData.setPromptOnRefresh( false );
        try {
          data = reportData.getPageData( page );
          // On retry the font cache is cleared after the download, as in the refresh branch above.
          if( refresh ) {
            view.clearFontCache();
          }
          if( data != null ) {
            view.setPageData( data );
          }
        } finally {
          /*
           * Restore old promptOnRefresh settings
           */
          reportData.setPromptOnRefresh( promptOnRefresh );
          if( promptonrefresh != null ) {
            reportData.getProperties().put( "promptonrefresh", promptonrefresh );
          }
        }
      }
    } catch( Exception e ) {
      // A null message counts as stopped. Nothing is shown if the thread was interrupted, or if
      // the message indicates stopping and the view was canceled; && binds before ||, so a stop
      // message without cancellation still shows an error.
      boolean interrupted = Thread.currentThread().isInterrupted();
      boolean stopped = e.getMessage() == null || e.getMessage().indexOf( "interrupted" ) != -1
          || e.getMessage().indexOf( "Rendering was stopped" ) != -1;
      if( interrupted || stopped && view.isCanceled() ) {
        /*
         * Nothing to do because the loading was interrupted or canceled.
         */
      } else if( reportData.getReportProperty( "subreport_ondemand" ) == null ) {
        view.showError( e );
      } else {
        /*
         * Use a more detailed message
         */
        view.showError( new ViewerException( Msg.getMsg( "error.subreport" ), e ) );
      }
    } finally {
      synchronized( view ) {
        view.notifyAll();
      }
    }
  }

  /**
   * While a dialog is open this spins with Thread.yield until the host reports it closed, and
   * requests nothing itself; prompts are requested only when no dialog is open.
   */
  private void checkPrompts( ViewerException e ) {
    if( e.isNeedPrompts() ) {
      if( view.isPromptDialogOpen() ) {
        while( view.isPromptDialogOpen() ) {
          /*
           * Wait until this current prompt dialog has finished.
           */
          Thread.yield();
        }
      } else {
        view.requestPrompts( e.getPrompts() );
      }
    }
  }

  private void render() {
    // With hasAlpha true the alpha comes from the high byte, which is zero here, so the default
    // fill is fully transparent while the default line paint is opaque black.
    painter.setFillPaint( new Color( 0xFFFFFF, true ) );
    painter.setPaint( Color.BLACK );
    readTokens();
  }

  /**
   * Returns false only when the host rejects report or page info; tokens not handled here go to
   * the superclass. Tokens 16 to 21 change painter state that later drawing tokens use.
   */
  protected boolean load( int token ) {
    switch( token ) {

      case 5: { // report info
        ReportInfo info = new ReportInfo();
        // Each bit enables one option; for example flags 0x05 sets isFormPrint and
        // isClipboardEnabled and leaves the rest false.
        int flags = readInt();
        info.isFormPrint = (flags & 1) > 0;
        info.isPrintingEnabled = (flags & 2) > 0;
        info.isClipboardEnabled = (flags & 4) > 0;
        info.isExportEnabled = (flags & 8) > 0;
        info.isGroupTreeVisible = (flags & 0x10) > 0;
        info.isFontScaling = (flags & 0x20) > 0;
        info.isUserPageFormat = (flags & 0x40) > 0;
        int n = readInt();
        info.formats = new ArrayList<String>( n );
        for( int i = 0; i < n; i++ ) {
          info.formats.add( readString() );
        }
        info.title = readString();
        info.fileName = readString();
        // The painter receives the info only after the host has accepted it.
        if( !view.writeReportInfo( info ) ) {
          return false;
        }
        painter.writeReportInfo( info );
        break;
      }

      case 6: { // page info
        PageInfo info = new PageInfo();
        info.setPageNr( readInt() );
        info.setPageWidth( readInt() );
        info.setPageHeight( readInt() );
        info.setWestBorder( readInt() );
        info.setEastBorder( readInt() );
        info.setNorthBorder( readInt() );
        info.setSouthBorder( readInt() );
        info.setPageAlign( readInt() );
        // The timestamp is read as an 8-byte long; every other page field is an int.
        info.setTimestamp( read8ByteLong() );
        if( !view.writePageInfo( info ) ) {
          return false;
        }
        painter.writePageInfo( info );
        break;
      }

      case 10: { // font descriptors
        // Records are read until the offset reaches the end of this token. Each starts with an
        // ignored int and its length; afterwards offset jumps to the record start plus that
        // length, so trailing fields not read here are skipped.
        while( offset < oldOffset + tokenSize ) {
          readInt();
          int len = readInt();
          int now = offset;
          String fontName = readString();
          int fontStyle = readInt();
          int fontSize = readInt();
          int fontOffset = readInt();
          int fontLen = readInt();
          // A positive offset and length select a font embedded in the host's data; otherwise the
          // font is looked up by name.
          if( fontOffset > 0 && fontLen > 0 ) {
            painter.addFont( view.getEmbeddedFont( fontOffset, fontLen ), fontStyle, fontSize );
          } else {
            painter.addFont( fontName, fontStyle, fontSize );
          }

          offset = now + len;
        }
        break;
      }

      case 12: { // adornments
        // Same record framing as the font descriptors: eight ints build one Adornment and any
        // further bytes of the record are skipped.
        while( offset < oldOffset + tokenSize ) {
          readInt();
          int len = readInt();
          int now = offset;
          painter.addAdornment( new Adornment( readInt(), readInt(), readInt(), readInt(), readInt(), readInt(),
              readInt(), readInt() ) );
          offset = now + len;
        }
        break;
      }

      case 17: {
        painter.setPaint( new Color( read4ByteInt(), true ) );
        break;
      }

      case 18: {
        painter.setFillPaint( new Color( read4ByteInt(), true ) );
        break;
      }

      case 20: {
        painter.setPaint( readGradientPaint() );
        break;
      }

      case 21: {
        painter.setFillPaint( readGradientPaint() );
        break;
      }

      case 16: {
        painter.setFont( readInt() );
        break;
      }

      case 19: {
        painter.setAdornment( readInt() );
        break;
      }

      case 28: {
        painter.resetClip();
        break;
      }

      case 30: { // clip with optional tool tip
        int x = readTwip();
        int y = readTwip();
        int width = readTwip();
        int height = readTwip();
        String text = readString();
        // The tool tip is registered only when text is present, but the clip is set in every case.
        if( text != null ) {
          painter.addToolTip( new PageClip( x, y, width, height, text ) );
        }
        painter.setClip( x, y, width, height );
        break;
      }

      case 31: { // string
        int x = readTwip();
        int y = readTwip();
        int rotation = readInt();
        int orientationAndAngle = readInt();
        // One int carries the rotation in degrees (orientationAndAngle % 512, passed as "angle") and
        // the glyph orientation (orientationAndAngle / 512, see PagePainter.GLYPH_*). For example,
        // 1114 gives orientation 2 and 90 degrees. The font is chosen by token 16.
        int glyphOrientation = orientationAndAngle / 512;
        int angle = orientationAndAngle % 512;
        int width = readTwip();
        int lineHeight = readTwip();
        String str = readString();
        if( str != null && str.length() != 0 ) {
          painter.drawString( str, x, y, angle, rotation, glyphOrientation, width, lineHeight );

          if( !isPrinting ) {
            // Stored layouts are kept for later lookup of the drawn text; storeTextLayout drops
            // duplicates.
            storeTextLayout( painter.getTextLayout( str, x, y, angle, glyphOrientation ) );
          }
        }
        break;
      }

      case 32: {
        int left = readTwip();
        int top = readTwip();
        int x1 = readTwip();
        int y1 = readTwip();
        painter.drawLine( left, top, x1, y1 );
        break;
      }

      case 33: {
        int left = readTwip();
        int top = readTwip();
        int width = readTwip();
        int height = readTwip();
        painter.drawRect( left, top, width, height );
        break;
      }

      case 34: {
        int left = readTwip();
        int top = readTwip();
        int width = readTwip();
        int height = readTwip();
        painter.drawFillRect( left, top, width, height );
        break;
      }

      case 35: {
        int left = readTwip();
        int top = readTwip();
        int width = readTwip();
        int height = readTwip();
        painter.fillRect( left, top, width, height );
        break;
      }

      case 38: {
        painter.drawPolygon( readPolygon() );
        break;
      }

      case 39: {
        painter.fillPolygon( readPolygon() );
        break;
      }

      case 40: {
        painter.drawPolygon( readPolygon() );
        // Two polygons follow in the stream: the first is outlined and the second filled.
        painter.fillPolygon( readPolygon() );
        break;
      }

      case 41: {
        int left = readTwip();
        int top = readTwip();
        int width = readTwip();
        int height = readTwip();
        painter.drawOval( left, top, width, height );
        break;
      }

      case 42: {
        int left = readTwip();
        int top = readTwip();
        int width = readTwip();
        int height = readTwip();
        painter.fillOval( left, top, width, height );
        break;
      }

      case 43: {
        int left = readTwip();
        int top = readTwip();
        int width = readTwip();
        int height = readTwip();
        int start = readInt();
        int arcAngle = readInt();
        painter.drawArc( left, top, width, height, start, arcAngle );
        break;
      }

      case 44: {
        int left = readTwip();
        int top = readTwip();
        int width = readTwip();
        int height = readTwip();
        int start = readInt();
        int arcAngle = readInt();
        painter.fillArc( left, top, width, height, start, arcAngle );
        break;
      }

      case 36: { // image
        int left = readTwip();
        int top = readTwip();
        int width = readTwip();
        int height = readTwip();
        int leftBorder = readTwip();
        int topBorder = readTwip();
        int bottomBorder = readTwip();
        int rightBorder = readTwip();
        int rotation = readTwip();
        byte[] imageData = readByteArray();
        // The image is placed inside its borders: for left 100, width 200, leftBorder 10 and
        // rightBorder 20 it is drawn at x 110 with width 170. The direction argument is always 0
        // here.
        if( imageData != null ) {
          painter.drawImage(
              imageData,
              left + leftBorder,
              top + topBorder,
              width - leftBorder - rightBorder,
              height - topBorder - bottomBorder,
              0,
              rotation );
        }
        break;
      }

      case 45: {
        int left = readTwip();
        int top = readTwip();
        int x1 = readTwip();
        int y1 = readTwip();
        int style = readInt();
        int width = readTwip();
        painter.drawLine( left, top, x1, y1, style, width );
        break;
      }

      case 46: {
        int left = readTwip();
        int top = readTwip();
        int width = readTwip();
        int height = readTwip();
        int arcX = readTwip();
        int arcY = readTwip();
        painter.drawRoundRect( left, top, width, height, arcX, arcY );
        break;
      }

      case 47: {
        int left = readTwip();
        int top = readTwip();
        int width = readTwip();
        int height = readTwip();
        int arcX = readTwip();
        int arcY = readTwip();
        painter.fillRoundRect( left, top, width, height, arcX, arcY );
        break;
      }

      case 48: {
        int left = readTwip();
        int top = readTwip();
        int width = readTwip();
        int height = readTwip();
        painter.fillRect( left, top, width, height, true );
        break;
      }

      /*
       * Hyperlink and Subreport OnDemand
       */
      case 29: {
        // These coordinates are read with readInt, unlike the readTwip calls of the other shape
        // tokens.
        int x = readInt();
        int y = readInt();
        int width = readInt();
        int height = readInt();
        int type = readInt();
        String target = readString();
        try {
          // The target arrives URL-encoded; if UTF-8 is unsupported the error is logged and the
          // encoded string is kept.
          target = URLDecoder.decode( target, "UTF-8" );
        } catch( UnsupportedEncodingException e ) {
          ViewerUtils.error( e.toString() );
        }
        String tooltip = readString();
        // Link types other than these two are read and then ignored.
        if( type == PageClip.LINKTYPE_SUBREPORT_ON_DEMAND ) {
          painter.addSubreportOnDemand( new PageClip( x, y, width, height, type, target, tooltip ) );
        } else if( type == PageClip.LINKTYPE_HYPERLINK ) {
          URL link = null;
          try {
            link = new URL( target );
          } catch( MalformedURLException e ) {
            // An unparsable URL leaves the switch, so neither the link nor its tool tip is added,
            // and load still returns true.
            break;
          }
          painter.addHyperlink( new PageClip( x, y, width, height, type, link ) );
          if( tooltip != null ) {
            painter.addToolTip( new PageClip( x, y, width, height, tooltip ) );
          }
        }
        break;
      }

      // Tokens 100 to 102 create a graphics object under an integer key, dispose one, and switch
      // the current one by key.
      case 100: {
        painter.create( readInt() );
        break;
      }

      case 101: {
        painter.dispose();
        break;
      }

      case 102: {
        painter.changeCurrentGraphics( readInt() );
        break;
      }

      case 103: {
        painter.transform( readTransform() );
        break;
      }

      case 104: {
        painter.setTransform( readTransform() );
        break;
      }

      case 105: {
        painter.setClip( readShape() );
        break;
      }

      case 106: {
        painter.draw( readShape() );
        break;
      }

      case 107: {
        painter.fill( readShape() );
        break;
      }

      case 108: {
        float width2D = readFloat();
        int endCap = readInt();
        int lineJoin = readInt();
        float miterLimit = readFloat();
        float[] dash = readFloatArray();
        float dashPhase = readFloat();
        // BasicStroke throws IllegalArgumentException for a negative width or a miter limit below
        // 1.
        painter.setStroke( new BasicStroke( width2D, endCap, lineJoin, miterLimit, dash, dashPhase ) );
        break;
      }

      case 109: {
        int rule = readInt();
        float alpha = readFloat();
        // AlphaComposite.getInstance throws IllegalArgumentException when alpha is outside 0 to 1
        // or the rule is not a known compositing rule.
        painter.setComposite( AlphaComposite.getInstance( rule, alpha ) );
        break;
      }

      default:
        return super.load( token );
    }
    return true;
  }

  /**
   * Text layouts gathered while painting for display; printing leaves it unchanged.
   */
  final Vector storedText = new Vector();

  private void storeTextLayout( MyTextLayout layout ) {
    // contains compares with equals, so a layout equal to one already stored is not added again.
    if( !storedText.contains( layout ) ) {
      storedText.add( layout );
    }
  }

}
