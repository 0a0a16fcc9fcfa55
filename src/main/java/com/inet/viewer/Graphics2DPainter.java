/*
 * Renders report pages onto an AWT Graphics2D by turning each PagePainter call into Java2D
 * drawing. While init is true, the first pass over a page records fonts, adornments, tooltips and
 * links into lists; later calls pick them by list index through setFont and setAdornment and draw
 * with the current stroke and fill paints. finishPage stops the recording and clearElements
 * empties the lists and starts it again, so one recorded page can be painted many times.
 * setGraphics installs the base Graphics2D under ID 0 and scales it by zoom/15; create,
 * changeCurrentGraphics and dispose switch between derived graphics kept in a table by ID. scale
 * captures the base transform, clip and stroke, which later calls use to reset state and to map
 * coordinates. drawString and getTextLayout share fontSizeChange, so getTextLayout must come right
 * after the drawString of the same text.
 */
package com.inet.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.ByteArrayInputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Draw a page into a java.awt.Graphics2D object
 *
 */
class Graphics2DPainter implements PagePainter {

    /**
     * Graphics2D object used to draw the report.
     */
    private Graphics2D graphics;

    /**
     * ID of the current Graphics2D object. 0 is always the base component.
     */
    private Integer graphicsID;

    /**
     * Create or restore data structures used in the creation of one page.
     */
    private boolean init = true;

    /**
     * The current original state of the AffineTransform.
     */
    private AffineTransform originalTransform;

    /**
     * The current original state of the Stroke.
     */
    private Stroke originalStroke;

    /**
     * The current original state of the Clip.
     */
    private Shape originalClip;

    /**
     * Render paints with transparency.
     */
    private boolean transparency = true;

    /**
     * All used Graphics2D objects. Key: graphicsID, value: Graphics2D (Integer, Graphics2D)
     */
    private final Hashtable allGraphics = new Hashtable();

    /**
     * Fonts used on the current page.
     */
    private ArrayList fonts = new ArrayList( 8 );

    /**
     * Colors used on the current page.
     */
    private ArrayList colors = new ArrayList( 8 );

    /**
     * Adornments used on the current page.
     */
    private ArrayList adorns = new ArrayList( 8 );

    /**
     * Tooltips used on the current page.
     */
    private ArrayList toolTips = new ArrayList( 8 );

    /**
     * Links used on the current page.
     */
    private ArrayList links = new ArrayList( 8 );

    /**
     * Last zoom factor.
     */
    private float zoom = 1f;

    /**
     * Current filling color.
     */
    private Paint currFillColor;

    /**
     * Current drawing color.
     */
    private Paint currColor;

    /**
     * Current adornment.
     */
    private Adornment currAdornment;

    /**
     * Current font.
     */
    private int currFontID = 0;

    /**
     * Current Page.
     */
    private int pageNr = 0;

    /**
     * Line style codes used by drawLine, setLineStyle and drawFillRect. Style 1 and any code above
     * 4 fall to the default case in setLineStyle and draw solid; drawLine draws nothing for codes
     * at or below NO_LINE.
     */
    private static final int NO_LINE = 0;

    private static final int LINE_STYLE_DOUBLE = 2;

    private static final int LINE_STYLE_DASHED = 3;

    private static final int LINE_STYLE_DOTTED = 4;

    /**
     * Font size is divided by these factors to get the offset and thickness of hand-drawn
     * underlines and strikethroughs; a size of 160 gives an underline 160 / 16.437788 ≈ 9.7 units
     * below the baseline. The negative strikethrough factor places that line above the baseline.
     */
    private static final float FACTOR_UNDERLINE_OFFSET = 16.437788f;

    private static final float FACTOR_UNDERLINE_THICKNESS_BOLD = 9.653340f;

    private static final float FACTOR_UNDERLINE_THICKNESS_PLAIN = 12.525581f;

    private static final float FACTOR_STRIKETHROUGH_OFFSET = -3.564151f;

    private static final float FACTOR_STRIKETHROUGH_THICKNESS = 20.078432f;

    /**
     * Set the zoom factors.
     *
     * @see PagePainter#setZoomFactor(float)
     */
    public void setZoomFactor( float zoom )
    {
        // Scales by the ratio of new to old zoom, so going from 1 to 2 scales the current
        // transform by 2 without resetting it. The ratio must be taken before this.zoom is
        // overwritten, and scale also recaptures the original transform, clip and stroke.
        scale( zoom / this.zoom );
        this.zoom = zoom;
    }

    /**
     * {@code true} to enable automatic font scaling, {@code false} to disable it.
     */
    private boolean fontAutoScaling = true;

    /**
     * Holds the change of the font's size.
     */
    private float fontSizeChange = 1f;

    /**
     * @see PagePainter#addFont(Font, int, int)
     */
    public void addFont( Font font, int style, int size )
    {
        // Fonts are recorded only in the first pass; later paints of the same page reuse the list,
        // so font IDs keep their positions.
        if( !init )
        {
            return;
        }
        // The position in fonts becomes the ID that setFont later selects.
        fonts.add( new AttributedFont( font, getFontAttributes( style, size ) ) );
    }

    /**
     * @see PagePainter#addFont(String, int, int)
     */
    public void addFont( String name, int style, int size )
    {
        if( !init )
        {
            return;
        }
        Hashtable attr = getFontAttributes( style, size );
        attr.put( TextAttribute.FAMILY, name );
        fonts.add( new AttributedFont( attr ) );
    }

    /**
     * Builds the TextAttribute map from style bit flags: 1 bold, 2 oblique, 4 underline, 8
     * strikethrough. Style 5 gives bold plus underline; flags for underline and strikethrough are
     * read back in drawString.
     */
    private static final Hashtable getFontAttributes( int style, int size )
    {
        Hashtable attr = new Hashtable();
        attr.put( TextAttribute.SIZE, new Float( size ) );

        if( ( style & 0x1 ) > 0 )
        {
            attr.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        }
        if( ( style & 0x2 ) > 0 )
        {
            attr.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );
        }
        if( ( style & 0x4 ) > 0 )
        {
            attr.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
        }
        if( ( style & 0x8 ) > 0 )
        {
            attr.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
        }
        return attr;
    }

    /**
     * @see PagePainter#addAdornment(Adornment)
     */
    public void addAdornment( Adornment adornment )
    {
        // The adornment's position in adorns is the ID setAdornment uses.
        if( init )
        {
            adorns.add( adornment );
        }
    }

    /**
     * @see PagePainter#writeReportInfo(ReportInfo)
     */
    public void writeReportInfo( ReportInfo info )
    {
    }

    /**
     * @see PagePainter#writePageInfo(PageInfo)
     */
    public void writePageInfo( PageInfo info )
    {
        // The page number is copied into every MyTextLayout built by getTextLayout.
        pageNr = info.getPageNr();
    }

    /**
     * @see PagePainter#addToolTip(PageClip)
     */
    public void addToolTip( PageClip toolTip )
    {
        if( init )
        {
            toolTips.add( toolTip );
        }
    }

    /**
     * @see PagePainter#setClip(int, int, int, int)
     */
    public void setClip( int x, int y, int width, int height )
    {
        // clip intersects with the existing clip, so repeated calls only narrow the area;
        // resetClip goes back to the clip captured by the last scale.
        graphics.clip( new Rectangle( x, y, width, height ) );
    }

    /**
     * @see PagePainter#resetClip()
     */
    public void resetClip()
    {
        // Restores the clip captured at the last scale call, dropping every narrowing made since.
        graphics.setClip( originalClip );
    }

    /**
     * @see PagePainter#setAdornment(int)
     */
    public void setAdornment( int id )
    {
        // checkIndex throws ViewerException if id is past the end of the list.
        checkIndex( adorns, id, "Adornment" );
        currAdornment = (Adornment)adorns.get( id );
    }

    /**
     * @see PagePainter#setPaint(java.awt.Paint)
     */
    public void setPaint( Paint newColor )
    {
        // With transparency off, translucent colors are flattened against white here, once, rather
        // than on every draw.
        currColor = getOpaquePaint( newColor );
    }

    /**
     * @see PagePainter#setFillPaint(Paint)
     */
    public void setFillPaint( Paint newColor )
    {
        currFillColor = getOpaquePaint( newColor );
    }

    /**
     * @see PagePainter#setFont(int)
     */
    public void setFont( int newFontID )
    {
        checkIndex( fonts, newFontID, "Font" );
        this.currFontID = newFontID;
    }

    /**
     * Returns the text layout.
     *
     * @param str string to be drawn
     * @param x
     * @param y
     * @param angle
     * @param align
     * @return MyTextLayout
     */
    public MyTextLayout getTextLayout( String str, int x, int y, int angle, int align )
    {
        // Takes the current font's base size; the fitted size from the last drawString is
        // reapplied below through fontSizeChange.
        Font font = ( (AttributedFont)fonts.get( currFontID ) ).getFont();

        if( fontAutoScaling )
        {// if enabled
            // fontSizeChange is the ratio found by the last drawString width fit, so this call
            // must follow the drawString of the same text. It is used once and then reset to 1.
            font = font.deriveFont( fontSizeChange * font.getSize2D() );
            fontSizeChange = 1;
        }

        // The transform is saved so the 1/zoom scale used only for measuring can be undone.
        AffineTransform transform = graphics.getTransform();
        // Cancelling the zoom makes the TextLayout measure the font at its report size whatever
        // the current zoom.
        graphics.scale( 1 / zoom, 1 / zoom ); // the font size does not depends on
        // the scaling
        AffineTransform newTransform = graphics.getTransform();
        double[] array = new double[6];
        newTransform.getMatrix( array );
        // The matrix is rebuilt with its translation zeroed, so newTransform keeps only the scale,
        // rotation and shear to hand to MyTextLayout; getTransform returns a copy, so graphics is
        // not touched.
        newTransform.setTransform( array[0], array[1], array[2], array[3], 0, 0 );

        ArrayList layouts = new ArrayList();
        // Align 3 gets one TextLayout per character, matching the per-character placement of
        // drawVerticalText; every other align gets one layout for the whole string.
        if( align != 3 )
        {
            layouts.add( new TextLayout( str, font, graphics.getFontRenderContext() ) );
        }
        else
        {
            for( int i = 0; i < str.length(); i++ )
            {
                layouts.add( new TextLayout( str.substring( i, i + 1 ), font, graphics
                    .getFontRenderContext() ) );
            }
        }
        // Undoes the measuring scale before any further drawing.
        graphics.setTransform( transform );
        Point2D startPoint = new Point2D.Double( x, y );
        // The start point goes to device space through the current transform and back through the
        // inverse of the base transform, so it is expressed relative to the page base even inside
        // derived or transformed graphics.
        transform.transform( startPoint, startPoint );
        try
        {
            originalTransform.createInverse().transform( startPoint, startPoint );
        }
        catch( NoninvertibleTransformException e )
        {
            // If the base transform cannot be inverted, the point stays in device space and is
            // still used.
            ViewerUtils.printStackTrace( e );
        }

        if( align != 3 )
        {
            // Adding 0.5 before the int cast rounds: 12.6 becomes 13, while -2.7 becomes -2
            // because the cast truncates toward zero.
            return new MyTextLayout( (TextLayout)layouts.get( 0 ), newTransform,
                (int)( startPoint.getX() + 0.5 ), (int)( startPoint.getY() + 0.5 ), pageNr, str,
                angle, align );
        }
        return new MyTextLayout( layouts, newTransform, (int)( startPoint.getX() + 0.5 ),
            (int)( startPoint.getY() + 0.5 ), pageNr, str, angle, align );
    }

    /**
     * Draws str at the start point rotated by angle degrees, fitting the font so the text is about
     * width units wide when auto scaling is on, and leaves the fitted ratio in fontSizeChange for
     * the next getTextLayout call.
     */
    public void drawString( String str, int startX, int startY, int angle, int rotation, int align,
                            int width, int lineHeight )
    {
        AttributedFont attrFont = (AttributedFont)fonts.get( currFontID );
        Font font = attrFont.getFont();

        // Only on the base graphics is text skipped when its zoomed height (ascent plus descent
        // times zoom) is under 10.
        if( graphicsID.intValue() == 0 )
        {
            TextLayout layout = new TextLayout( str, font, graphics.getFontRenderContext() );
            if( ( layout.getAscent() + layout.getDescent() ) * zoom < 10 )
            {
                // too small fonts; the following getTextLayout uses the unfitted size
                fontSizeChange = 1f;
                // Returning here leaves the graphics unrotated, since the rotation below has not
                // been applied yet.
                return;
            }
        }

        graphics.setPaint( currColor );
        int startX1 = startX;
        int startY1 = startY;

        // Rotates counter-clockwise around the start point; the original start (startX1, startY1)
        // is kept so the same rotation can be undone after startX is moved.
        graphics.rotate( -(float)angle / 180 * Math.PI, startX, startY );
        if( angle == 180 )
        {
            // In the half-turned space, starting width units to the left makes the upside-down
            // text cover the same span, startX to startX + width, as unrotated text.
            startX -= width;
        }

        try
        {
            Font fittedFont = font;
            // A context with no transform and fractional metrics measures in report units, so the
            // fit does not depend on zoom.
            FontRenderContext frc = new FontRenderContext( null, false, true );
            // The fit runs only when lineHeight is positive. The first step scales proportionally,
            // then steps of 1% follow until the width is within 10 units or 100 steps pass; with
            // width 1000, measured 1250 and size 100, the first step gives size 80, and a measured
            // 985 then moves it to 80.8.
            if( fontAutoScaling && lineHeight > 0 )
            {
                float widthFont = (float)getStringBounds( str, fittedFont, frc, align ).getWidth();
                boolean proportionallyScaled = false;
                for( int i = 0; ( Math.abs( widthFont - width ) > 10 ) && i < 100; i++ )
                {
                    float size = fittedFont.getSize2D();

                    if( !proportionallyScaled )
                    {
                        fittedFont = fittedFont.deriveFont( size * width / widthFont );
                        proportionallyScaled = true;
                    }
                    else
                    {
                        fittedFont = fittedFont.deriveFont( size * ( widthFont > width ? 0.99f : 1.01f ) );
                    }
                    widthFont = (float)getStringBounds( str, fittedFont, frc, align ).getWidth();
                }
            }

            // The ratio of fitted to base size, 0.8 in the example above, is what the next
            // getTextLayout multiplies the font by.
            fontSizeChange = fittedFont.getSize2D() / font.getSize2D();

            AttributedString attStr = new AttributedString( str );
            Map attr = attrFont.getAttributes();
            attStr.addAttribute( TextAttribute.FONT, fittedFont );
            // On Java 1.6 and later, horizontal text gets underline and strikethrough as string
            // attributes; every other case draws them as rectangles in the current paint.
            if( ViewerUtils.getJavaVersion() >= 1.6 && align == 0 )
            {
                attStr.addAttribute( TextAttribute.STRIKETHROUGH, attr.get( TextAttribute.STRIKETHROUGH ) );
                attStr.addAttribute( TextAttribute.UNDERLINE, attr.get( TextAttribute.UNDERLINE ) );
            }
            else
            {
                if( attr.get( TextAttribute.UNDERLINE ) != null )
                {
                    int offset = 0;
                    // For angle 270 with align 2, the underline is raised by the text block's
                    // height.
                    if( angle == 270 && align == 2 )
                    {
                        offset = -(int)getStringBounds( str, fittedFont, frc, align ).getHeight();
                    }
                    drawUnderline( str, fittedFont, frc, startX, startY + offset, align );
                }
                if( attr.get( TextAttribute.STRIKETHROUGH ) != null )
                {
                    drawStrikeThrough( str, fittedFont, frc, startX, startY, align );
                }
            }

            // Aligns other than 0 draw through drawVerticalText with the fitted font only, which
            // is why their decorations were drawn by hand above.
            if( align != 0 )
            {
                drawVerticalText( str, fittedFont, startX, startY, align );
            }
            else
            {
                graphics.drawString( attStr.getIterator(), startX, startY );
            }
        }
        catch( Exception e )
        {
            // Failures are only logged, and the rotation below still runs, so the graphics is not
            // left rotated.
            ViewerUtils.printStackTrace( e );
        }

        // Undoes the rotation around the original start point, not the possibly shifted startX.
        graphics.rotate( (float)angle / 180 * Math.PI, startX1, startY1 );
    }

    /**
     * Calculates the text's bounds.
     *
     * @param str the string to be drawn.
     * @param font the font to be used to render the string.
     * @param renderContext contains information about the graphics to be used to render the text.
     * @param alignment the text's align.
     * @return the bounds of the text
     */
    private Rectangle2D getStringBounds( String str, Font font, FontRenderContext renderContext,
                                         int alignment )
    {
        // The three cases match how the text is drawn, so the fitting and the decorations measure
        // the same extent that is painted.
        Rectangle2D rect;

        if( alignment == 0 )
        {// if align angle is horizontal
            rect = font.getStringBounds( str, renderContext );
        }
        else if( alignment == 3 )
        {
            // Align 3 sums per-character widths, matching drawVerticalText advancing x by each
            // character's width; the height is that of the whole string.
            double width = 0;
            for( int i = 0; i < str.length(); i++ )
            {
                Rectangle2D r = font.getStringBounds( str.substring( i, i + 1 ), renderContext );
                width += r.getWidth();
            }
            rect = new Rectangle2D.Double( 0, 0, width, font.getStringBounds( str, renderContext )
                .getHeight() );
        }
        else
        {// if the string appears vertically
            TextLayout textLayout = new TextLayout( str, font, renderContext );
            double lineHeight = textLayout.getAscent() + textLayout.getDescent()
                + textLayout.getLeading();
            // Vertical aligns are one character per line, so 3 characters with ascent 80 and
            // descent 20 give width 300; the height includes leading.
            rect = new Rectangle2D.Double( 0, 0, str.length()
                * ( textLayout.getAscent() + textLayout.getDescent() ), lineHeight );
        }

        return rect;
    }

    /**
     * Rotation angles in radians for the per-character turns in drawVerticalText.
     */
    static final double NINETY_DEGREES = Math.toRadians( 90 );

    static final double ONE_EIGHTY_DEGREES = Math.toRadians( 180 );

    /**
     * Draw the string (vertical letters) with the given align.
     *
     * @param str
     * @param font
     * @param x
     * @param y
     * @param align
     */
    private void drawVerticalText( String str, Font font, int x, int y, int align )
    {
        // Lays characters along x from the start point, turning each around its own origin: align
        // 1 by +90°, align 2 by -90°, align 3 by 180°.
        char[] chars = str.toCharArray();
        graphics.setFont( font );
        FontRenderContext context = graphics.getFontRenderContext();

        // Ascent and descent are truncated to ints, and their sum is the advance per character for
        // aligns 1 and 2.
        int ascent = (int) ( font.getLineMetrics( str, context ).getAscent() );
        int descent = (int) ( font.getLineMetrics( str, context ).getDescent() );

        int lineHeight = ascent + descent;

        // a) Draw each char separately
        for( int i = 0; i < chars.length; i++ )
        {
            int charWidth = (int) ( font.getStringBounds( str.substring( i, i + 1 ), context )
                .getWidth() );

            // Each character gets its own copy of the graphics, so the rotation does not build up
            // on the shared graphics; the copy is disposed right after drawing.
            Graphics2D cloneG2 = (Graphics2D)graphics.create();

            switch( align )
            {
                case 1:
                    cloneG2.rotate( NINETY_DEGREES, x, y );
                    // Integer offsets centre the turned glyph across its line; charWidth 50 and
                    // ascent 80 give a shift of (50 - 80) / 2 - 50 = -65.
                    cloneG2.translate( (charWidth - ascent) / 2 - charWidth, -descent );
                    break;
                case 2:
                    cloneG2.rotate( -NINETY_DEGREES, x, y );
                    cloneG2.translate( (ascent - charWidth) / 2, ascent );
                    break;
                case 3:
                    cloneG2.rotate( ONE_EIGHTY_DEGREES, x, y );
                    cloneG2.translate( -charWidth, ascent / 2 );
                    break;
                default:// should not be
                    break;
            }
            cloneG2.drawChars( chars, i, 1, x, y );
            cloneG2.dispose();

            if( align != 3 )
            {
                // The rotation point for the next character moves with x, so each glyph turns
                // around its own position.
                x += lineHeight; // distance between lines
            }
            else
            {
                x += charWidth; // distance between chars
            }
        }
    }

    /**
     * Draw the underline.
     * Visible only if the font contains <code>underline</code> in the attributes.
     *
     * @param str
     * @param font
     * @param frc
     * @param startX
     * @param startY
     * @param align
     */
    private void drawUnderline( String str, Font font, FontRenderContext frc, int startX,
                                int startY, int align )
    {
        // Draws a filled bar below the baseline with a thinner factor for bold; as ints, size 10
        // gives 10 / 12.525581 ≈ 0.8 thickness, which truncates to 0 and fills nothing.
        float lineOffset = font.getSize2D() / FACTOR_UNDERLINE_OFFSET;
        float lineThickness;
        if( font.isBold() )
        {
            lineThickness = font.getSize2D() / FACTOR_UNDERLINE_THICKNESS_BOLD;
        }
        else
        {
            lineThickness = font.getSize2D() / FACTOR_UNDERLINE_THICKNESS_PLAIN;
        }
        // The bar spans the width getStringBounds reports for the same align, so it matches the
        // drawn text.
        graphics.fillRect( startX, (int)( startY + lineOffset ), (int)getStringBounds( str, font,
            frc, align ).getWidth(), (int)lineThickness );
    }

    /**
     * Draw strike through.
     * Visible only if the font contains <code>strikethrough</code> in the attributes.
     *
     * @param str
     * @param font
     * @param frc
     * @param startX
     * @param startY
     * @param align
     */
    private void drawStrikeThrough( String str, Font font, FontRenderContext frc, int startX,
                                    int startY, int align )
    {
        double lineOffset;
        // Horizontal text uses the size factor; other aligns place the line half the ascent above
        // the start point.
        if( align == 0 )
        {
            lineOffset = font.getSize2D() / FACTOR_STRIKETHROUGH_OFFSET;
        }
        else
        {
            lineOffset = -font.getLineMetrics( str, frc ).getAscent() / 2;
        }
        float lineThickness = font.getSize2D() / FACTOR_STRIKETHROUGH_THICKNESS;
        graphics.fillRect( startX, (int)( startY + lineOffset ), (int)getStringBounds( str, font,
            frc, align ).getWidth(), (int)lineThickness );
    }

    /**
     * @see PagePainter#drawLine(int, int, int, int)
     */
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        // The bounds are widened by one unit, so a horizontal or vertical line, whose bounds would
        // be empty, still meets the clip test.
        Line2D.Double line = new Line2D.Double( x1, y1, x2 + 1, y2 + 1 );
        // Drawing is skipped when the line lies fully outside the clip; the current stroke is used
        // unchanged.
        if( !graphics.getClip().intersects( line.getBounds2D() ) )
        {
            return;
        }

        graphics.setPaint( currColor );
        graphics.drawLine( x1, y1, x2, y2 );
    }

    /**
     * @see PagePainter#drawLine(int, int, int, int, int, int)
     */
    public void drawLine( int x1, int y1, int x2, int y2, int style, int lineWidth )
    {
        Line2D.Double line = new Line2D.Double( x1, y1, x2 + 1, y2 + 1 );
        if( !graphics.getClip().intersects( line.getBounds2D() ) )
        {
            return;
        }

        // Style 0 or below means no line at all.
        if( style <= NO_LINE )
        {
            return;
        }

        // The stroke set here is reset to the base stroke at the end of the method.
        setLineStyle( style, lineWidth, false );

        graphics.setPaint( currColor );
        graphics.drawLine( x1, y1, x2, y2 );
        if( style == LINE_STYLE_DOUBLE )
        {
            if( y1 == y2 )
            {
                graphics.drawLine( x1, y1 + 2 * lineWidth, x2, y2 + 2 * lineWidth );
            }
            else
            {
                graphics.drawLine( x1 + 2 * lineWidth, y1, x2 + 2 * lineWidth, y2 );
            }
        }
        graphics.setStroke( originalStroke );
    }

    /**
     * Set the line style for the current graphics.
     *
     * @param style
     * @param lineWidth
     * @param squareCaps <code>true</code> to use square line caps instead of butt caps
     */
    private void setLineStyle( int style, int lineWidth, boolean squareCaps )
    {
        // Builds the stroke for a style. Dashed uses dash = max(15, width) × 4 with on = dash -
        // width and off = dash + width; square caps add width/2 at each end, so width 15 draws
        // 45/75, which shows as 60/60. Dotted forces butt caps so dot and gap both equal max(15,
        // width).
        float[] pattern;
        switch( style )
        {
            case NO_LINE:
            case LINE_STYLE_DOUBLE:
                pattern = null;
                break;
            case LINE_STYLE_DASHED:
                // dashes
                float dash = Math.max( 15, lineWidth ) * 4;
                pattern = new float[] { dash - lineWidth, dash + lineWidth };
                break;
            case LINE_STYLE_DOTTED:
                // dots
                int dot = Math.max( 15, lineWidth );
                pattern = new float[] { dot, dot };
                squareCaps = false;
                break;
            default:
                // solid
                pattern = null;
        }
        // A non-positive width becomes 1 only after the pattern is built, so width 0 still gets
        // dashes of 60/60.
        if( lineWidth <= 0 )
        {
            lineWidth = 1;
        }
        // A null pattern gives a solid line.
        graphics.setStroke( new BasicStroke( lineWidth, squareCaps ? BasicStroke.CAP_SQUARE
            : BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, pattern, 0f ) );
    }

    /**
     * @see PagePainter#drawRect(int, int, int, int)
     */
    public void drawRect( int x, int y, int width, int height )
    {
        // The box is widened by one unit, so outlines on the clip edge still count as visible.
        if( !graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) )
        {
            return;
        }
        graphics.setPaint( currColor );
        graphics.drawRect( x, y, width, height );
    }

    /**
     * @see PagePainter#drawRoundRect(int, int, int, int, int, int)
     */
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        if( !graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) )
        {
            return;
        }
        graphics.setPaint( currColor );
        // The bitwise OR is positive only when neither arc is negative and at least one is
        // positive: 0 | 20 draws rounded, 0 | 0 draws square, and -1 | 20 = -1 draws square.
        if( ( arcWidth | arcHeight ) > 0 )
        {
            graphics.drawRoundRect( x, y, width, height, arcWidth, arcHeight );
        }
        else
        {
            graphics.drawRect( x, y, width, height );
        }
    }

    /**
     * @see PagePainter#fillRoundRect(int, int, int, int, int, int)
     */
    public void fillRoundRect( int x, int y, int width, int height, int arcwidth, int archeight )
    {
        if( !graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) )
        {
            return;
        }

        // Unlike the other fills, this one runs even for a fully transparent fill colour.
        graphics.setPaint( currFillColor );
        graphics.fillRoundRect( x, y, width, height, arcwidth, archeight );
    }

    private void drawShadow( RoundRectangle2D r, int lineWidth )
    {
        // currColor must be a Color here; its channels are reused at alpha 128 and flattened when
        // transparency is off.
        Color col = (Color)currColor;
        graphics.setPaint( getOpaquePaint( new Color( col.getRed(), col.getGreen(), col.getBlue(),
            128 ) ) );
        // Grows r by lineWidth and shifts it 75 units right and down (5 pixels at zoom 1 under the
        // 1/15 base scale); r is then cut out, so only the part sticking out is filled.
        RoundRectangle2D.Double back = new RoundRectangle2D.Double(
            r.getX() - lineWidth / 2 + 75, r.getY() - lineWidth / 2 + 75,
            r.getWidth() + lineWidth, r.getHeight() + lineWidth, r.getArcWidth(), r.getArcHeight() );
        Area backA = new Area( back );
        backA.subtract( new Area( r ) );
        graphics.fill( backA );
    }

    /**
     * @see PagePainter#drawFillRect(int, int, int, int)
     */
    public void drawFillRect( int x, int y, int width, int height )
    {
        // Fills with the fill paint and frames with the stroke paint using the current adornment's
        // arcs, width, per-side styles and shadow; nothing is drawn without an adornment.
        if( !graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) )
        {
            return;
        }
        if( currAdornment == null )
        {
            return;
        }

        int arcwidth = currAdornment.ellipseWidth;
        int archeight = currAdornment.ellipseHeight;
        int lineWidth = currAdornment.lineWidth;
        RoundRectangle2D.Float r2d = new RoundRectangle2D.Float( x, y, width, height, arcwidth,
            archeight );

        // A fill colour with alpha 0 is skipped, so only the border may appear.
        if( isVisible( currFillColor ) )
        {
            graphics.setPaint( currFillColor );
            graphics.fill( r2d );
        }

        // With an invisible stroke colour, the border and the shadow are both skipped.
        if( !isVisible( currColor ) )
        {
            return;
        }

        // Rounded corners draw the whole outline in the top style only; a double style adds a
        // second rounded rect 2 × lineWidth outside each side with arcs enlarged by 4 × lineWidth.
        if( ( arcwidth | archeight ) != 0 )
        {
            if( currAdornment.topStyle != NO_LINE )
            {
                graphics.setPaint( currColor );
                setLineStyle( currAdornment.topStyle, lineWidth, true );
                graphics.draw( r2d );
                if( currAdornment.topStyle == LINE_STYLE_DOUBLE )
                {
                    r2d = new RoundRectangle2D.Float( x - 2 * lineWidth, y - 2 * lineWidth,
                        width + 4 * lineWidth, height + 4 * lineWidth, arcwidth + 4 * lineWidth,
                        archeight + 4 * lineWidth );
                    // double lines
                    graphics.draw( r2d );
                }
            }
            if( currAdornment.shadow != 0 )
            {
                // After a double line, r2d is the outer rectangle, so the shadow follows the outer
                // edge.
                drawShadow( r2d, lineWidth );
            }
            return;
        }

        // outer bounds, widened for double lines
        int x0 = x, x2 = x + width;
        // x0, y1, x2 and y2 start as the plain edges and move 2 × lineWidth outward for each
        // double-styled side, giving the outer frame for second lines and shadow.
        int y1 = y, y2 = y + height;

        // fix for a double frame
        if( currAdornment.topStyle == LINE_STYLE_DOUBLE )
        {
            // double lines
            y1 -= 2 * lineWidth;
        }
        // A double right side pushes the outer right edge out; the checks for the other sides work
        // the same way.
        if( currAdornment.rightStyle == LINE_STYLE_DOUBLE )
        {
            x2 += 2 * lineWidth;
        }
        if( currAdornment.bottomStyle == LINE_STYLE_DOUBLE )
        {
            y2 += 2 * lineWidth;
        }
        if( currAdornment.leftStyle == LINE_STYLE_DOUBLE )
        {
            x0 -= 2 * lineWidth;
        }

        // a) Shadow
        if( currAdornment.shadow != 0 )
        {
            // The shadow is drawn before the border so the border paints over it.
            drawShadow( new RoundRectangle2D.Float( x0, y1, x2 - x0, y2 - y1, 0, 0 ), lineWidth );
        }

        graphics.setPaint( currColor );

        // b) Check, if there is only one style
        if( currAdornment.topStyle != NO_LINE && currAdornment.topStyle == currAdornment.rightStyle
            && currAdornment.topStyle == currAdornment.leftStyle
            && currAdornment.topStyle == currAdornment.bottomStyle )
        {
            setLineStyle( currAdornment.topStyle, lineWidth, true );
            graphics.drawRect( x, y, width, height );
            if( y != y1 )
            {
                // double line
                graphics.drawRect( x0, y1, x2 - x0, y2 - y1 );
            }
        }
        else
        {
            // c) There are different styles - draw line by line
            if( currAdornment.topStyle != NO_LINE )
            {
                // Each side sets its own stroke; a double side adds a second line joining the
                // outer corners, so mixed sides still meet.
                setLineStyle( currAdornment.topStyle, lineWidth, true );
                graphics.drawLine( x, y, x + width, y );
                if( y != y1 )
                {
                    graphics.drawLine( x0, y1, x2, y1 );
                }
            }

            if( currAdornment.rightStyle != NO_LINE )
            {
                setLineStyle( currAdornment.rightStyle, lineWidth, true );
                graphics.drawLine( x + width, y, x + width, y + height );
                if( x + width != x2 )
                {
                    graphics.drawLine( x2, y1, x2, y2 );
                }
            }

            if( currAdornment.bottomStyle != NO_LINE )
            {
                setLineStyle( currAdornment.bottomStyle, lineWidth, true );
                graphics.drawLine( x, y + height, x + width, y + height );
                if( y + height != y2 )
                {
                    graphics.drawLine( x0, y2, x2, y2 );
                }
            }

            if( currAdornment.leftStyle != NO_LINE )
            {
                setLineStyle( currAdornment.leftStyle, lineWidth, true );
                graphics.drawLine( x, y, x, y + height );
                if( x != x0 )
                {
                    graphics.drawLine( x0, y1, x0, y2 );
                }
            }
        }

        // Restores the base stroke that setLineStyle replaced.
        graphics.setStroke( originalStroke );
    }

    /**
     * Check the index and throw an exception if it is too big.
     *
     * @param elements List of the elements
     * @param index Index of the element.
     * @param type Type of the elements. e.g. "Adornment"
     * @throws ViewerException
     */
    private void checkIndex( ArrayList elements, int index, String type ) throws ViewerException
    {
        // Only the upper bound is checked; the message joins the localized text, the index, the
        // list size and the type name.
        if( index >= elements.size() )
        {
            throw new ViewerException( Msg.getMsg( "error.index_out_of_bounds" ) + " " + index
                + " >= " + elements.size() + " (" + type + ")" );
        }
    }

    /**
     * @see PagePainter#fillRect(int, int, int, int)
     */
    public void fillRect( int x, int y, int width, int height )
    {
        // The plain form turns antialiasing off for the fill.
        fillRect( x, y, width, height, false );
    }

    /**
     * Fill the rectangle with the given color. Turns off antialiasing if <code>false</code> is given.
     */
    public void fillRect( int x, int y, int width, int height, boolean antialiasing )
    {
        if( !graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) )
        {
            return;
        }
        if( isVisible( currFillColor ) )
        {
            // The current hint is saved so it can be put back after the non-antialiased fill.
            Object antialias = graphics.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
            if( !antialiasing )
            {
                graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF );
            }
            graphics.setPaint( currFillColor );
            graphics.fillRect( x, y, width, height );

            if( !antialiasing )
            {
                graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, antialias );
            }
        }
    }

    /**
     * @see PagePainter#drawImage(byte[], int, int, int, int, int, int)
     */
    public void drawImage( byte[] imageData, int x, int y, int width, int height,
                           int direction, int rotation )
    {
        // Skips images outside the clip; the bytes are decoded on every call.
        if( !graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) )
        {
            return;
        }
        Image image = readImage( imageData );
        try
        {
            // Any failure while drawing is caught, so one broken image does not stop the rest of
            // the page.
            graphics.drawImage( image, x, y, width, height, ViewerUtils.getFrame() );
        }
        catch( Throwable e )
        {
            //prevent stop of rendering because of a broken image
            e.printStackTrace();
        }
    }

    /**
     * Get image object from byte[] data.
     *
     * @param data image source data.
     *
     * @return Image object created from data byte[]
     */
    private Image readImage( byte[] data )
    {
        try
        {
            // ImageIO.read returns null for data in a format no reader accepts; other failures are
            // logged and also return null.
            return ImageIO.read( new ByteArrayInputStream( data ) );
        }
        catch( final Throwable t )
        {
            ViewerUtils.printStackTrace( t );
        }
        return null;
    }

    /**
     * @see PagePainter#drawPolygon(Polygon)
     */
    public void drawPolygon( Polygon poly )
    {
        // The polygon's bounding box is tested against the clip before drawing.
        if( !graphics.getClip().intersects( poly.getBounds2D() ) )
        {
            return;
        }
        graphics.setPaint( currColor );
        graphics.drawPolygon( poly );
    }

    /**
     * @see PagePainter#fillPolygon(Polygon)
     */
    public void fillPolygon( Polygon poly )
    {
        if( !graphics.getClip().intersects( poly.getBounds2D() ) )
        {
            return;
        }
        // Fully transparent fill colours are skipped, as in the other fill methods.
        if( isVisible( currFillColor ) )
        {
            graphics.setPaint( currFillColor );
            graphics.fillPolygon( poly );
        }
    }

    /**
     * @see PagePainter#drawOval(int, int, int, int)
     */
    public void drawOval( int x, int y, int width, int height )
    {
        if( !graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) )
        {
            return;
        }
        graphics.setPaint( currColor );
        graphics.drawOval( x, y, width, height );
    }

    /**
     * @see PagePainter#fillOval(int, int, int, int)
     */
    public void fillOval( int x, int y, int width, int height )
    {
        if( !graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) )
        {
            return;
        }
        if( isVisible( currFillColor ) )
        {
            graphics.setPaint( currFillColor );
            graphics.fillOval( x, y, width, height );
        }
    }

    /**
     * @see PagePainter#drawArc(int, int, int, int, int, int)
     */
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        if( !graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) )
        {
            return;
        }
        graphics.setPaint( currColor );
        graphics.drawArc( x, y, width, height, startAngle, arcAngle );
    }

    /**
     * @see PagePainter#fillArc(int, int, int, int, int, int)
     */
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        if( !graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) )
        {
            return;
        }
        if( isVisible( currFillColor ) )
        {
            graphics.setPaint( currFillColor );
            graphics.fillArc( x, y, width, height, startAngle, arcAngle );
        }
    }

    /**
     * @see PagePainter#addSubreportOnDemand(PageClip)
     */
    public void addSubreportOnDemand( PageClip clip )
    {
        if( init )
        {
            // Links are recorded only in the first pass, stored as the clip returned by
            // zoomByFactor with the current zoom.
            links.add( clip.zoomByFactor( zoom ) );
        }
    }

    /**
     * @see PagePainter#addHyperlink(PageClip)
     */
    public void addHyperlink( PageClip clip )
    {
        if( init )
        {
            // Hyperlinks go into the same list as on-demand subreports, under the same rules.
            links.add( clip.zoomByFactor( zoom ) );
        }
    }

    /**
     * @see PagePainter#finishPage()
     */
    public void finishPage()
    {
        // Ends the recording pass, so repainting the page adds no duplicate fonts, adornments,
        // tooltips or links.
        init = false;
    }

    /**
     * @see PagePainter#setGraphics(Graphics)
     */
    public void setGraphics( Graphics g )
    {
        // Installing a graphics drops every derived graphics from the table and makes this one ID
        // 0; with null the table stays empty.
        this.graphics = (Graphics2D)g;
        this.graphicsID = new Integer( 0 );
        allGraphics.clear();

        if( this.graphics != null )
        {
            allGraphics.put( graphicsID, this.graphics );
            // Fractional metrics, antialiasing and quality alpha interpolation are set once on the
            // base graphics; create copies inherit them.
            this.graphics.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            this.graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON );
            this.graphics.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );

            // Report units are 1/15 of a pixel at zoom 1: zoom 2 scales by 2/15, so 15 units cover
            // 2 pixels.
            scale( 1.0 / 15 * zoom );
        }
    }

    /**
     * Multiplies the current transform and recaptures the base transform, clip and stroke that
     * resets and setTransform/setClip rely on; a stroke 15 units wide is one pixel at zoom 1.
     */
    private void scale( double sx )
    {
        if( graphics != null )
        {
            graphics.scale( sx, sx );
            originalTransform = graphics.getTransform();
            originalClip = graphics.getClip();
            originalStroke = new BasicStroke( 15, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
            graphics.setStroke( originalStroke );
        }
    }

    /**
     * @see PagePainter#setTransparency(boolean)
     */
    public void setTransparency( boolean transparency )
    {
        this.transparency = transparency;
    }

    /**
     * @see PagePainter#clearElements()
     */
    public void clearElements()
    {
        // Empties every per-page list and re-enables recording for the next page.
        colors.clear();
        fonts.clear();
        // links and toolTips are locked on the list objects themselves, which getLinks and
        // getToolTips hand out.
        synchronized( links )
        {
            links.clear();
        }
        synchronized( toolTips )
        {
            toolTips.clear();
        }
        adorns.clear();
        // The selections index the cleared lists, so they start anew on every page.
        currFontID = 0;
        currAdornment = null;
        init = true;
    }

    /**
     * @see PagePainter#create(int)
     */
    public void create( int id )
    {
        // The copy is derived from the current graphics and becomes current itself; its stroke is
        // reset to the default width of 1 unit, and an ID already in the table is replaced.
        graphics = (Graphics2D)graphics.create();
        graphics.setStroke( new BasicStroke() );
        graphicsID = new Integer( id );
        allGraphics.put( graphicsID, graphics );
    }

    /**
     * @see PagePainter#dispose()
     */
    public void dispose()
    {
        // After disposing, the base graphics becomes current again; if the current one was ID 0,
        // it is removed too and graphics becomes null.
        graphics.dispose();
        allGraphics.remove( graphicsID );
        changeCurrentGraphics( 0 );
    }

    /**
     * @see PagePainter#changeCurrentGraphics(int)
     */
    public void changeCurrentGraphics( int id )
    {
        graphicsID = new Integer( id );
        // An ID not in the table makes graphics null.
        graphics = (Graphics2D)allGraphics.get( graphicsID );
    }

    /**
     * @see PagePainter#transform(AffineTransform)
     */
    public void transform( AffineTransform at )
    {
        graphics.transform( at );
    }

    public void setTransform( AffineTransform at )
    {
        // The given transform is taken relative to the page base and is modified in place to base
        // × at.
        at.preConcatenate( originalTransform );
        graphics.setTransform( at );
    }

    public void setClip( Shape s )
    {
        try
        {
            // The base clip is mapped to device space and back into the current user space, then
            // intersected with s, so the new clip never reaches past the page clip; unlike setClip
            // with ints, it replaces the current clip.
            Shape deviceClip = originalTransform.createTransformedShape( originalClip );
            Shape userClip = graphics.getTransform().createInverse()
                .createTransformedShape( deviceClip );

            Area clipArea = new Area( userClip );
            clipArea.intersect( new Area( s ) );
            s = clipArea;
        }
        catch( Exception e )
        {
            // If any step throws, for example on a current transform that cannot be inverted, s is
            // applied unchanged.
            ViewerUtils.printStackTrace( e );
        }
        graphics.setClip( s );
    }

    public void draw( Shape s )
    {
        // Outlines use the current stroke, which may have come from setStroke.
        graphics.setPaint( currColor );
        graphics.draw( s );
    }

    public void fill( Shape s )
    {
        graphics.setPaint( currFillColor );
        graphics.fill( s );
    }

    public void setStroke( Stroke stroke )
    {
        graphics.setStroke( stroke );
    }

    public void setComposite( Composite comp )
    {
        graphics.setComposite( comp );
    }

    /**
     * Only a Color with alpha 0 counts as invisible; any other kind of paint is always drawn.
     */
    private boolean isVisible( Paint color )
    {
        if( color instanceof Color )
        {
            return 0 != ( (Color)color ).getAlpha();
        }
        return true;
    }

    /**
     * Return an opaque paint.
     *
     * @param paint The paint
     * @return The opaque paint or the original one based on {@link #transparency}
     */
    private Paint getOpaquePaint( Paint paint )
    {
        // With transparency on, every paint is returned as is.
        if( transparency )
        {
            return paint;
        }

        // Fully opaque colours and those of alpha 0 (which Color reports as BITMASK) pass
        // unchanged, so invisible colours stay invisible.
        switch( paint.getTransparency() )
        {
            case Transparency.OPAQUE:
            case Transparency.BITMASK:
                return paint;
        }

        if( paint instanceof Color )
        {
            Color c = (Color)paint;
            final float alpha = c.getAlpha() / 255f;
            int a = (int)( 255f * ( 1 - alpha ) );
            // Blends with white: each channel is 255 × (1 - alpha) + channel × alpha, so pure red
            // at alpha 128 becomes about (255, 127, 127), fully opaque.
            return new Color( a + (int)( c.getRed() * alpha ), a + (int)( c.getGreen() * alpha ), a
                + (int)( c.getBlue() * alpha ) );
        }
        else if( paint instanceof GradientPaint )
        {
            GradientPaint g = (GradientPaint)paint;
            Color c1 = (Color)getOpaquePaint( g.getColor1() );
            // Colours still at alpha 0 after flattening are replaced by white, so the gradient
            // ends are opaque.
            if( !isVisible( c1 ) )
            {
                c1 = Color.WHITE;
            }

            Color c2 = (Color)getOpaquePaint( g.getColor2() );
            if( !isVisible( c2 ) )
            {
                c2 = Color.WHITE;
            }

            return new GradientPaint( g.getPoint1(), c1, g.getPoint2(), c2 );
        }
        else
        {
            return paint;
        }
    }

    /**
     * Returns the Graphics2D object.
     *
     * @return Graphics2D
     */
    Graphics2D getGraphics()
    {
        // Returns the current graphics, which may be a derived one made by create.
        return graphics;
    }

    /**
     * Returns all stored ToolTips.
     *
     * @return an ArrayList containing all the ToolTips
     */
    ArrayList getToolTips()
    {
        // The live list is returned, so clearElements empties what callers hold.
        return toolTips;
    }

    /**
     * Returns all stored Links.
     *
     * @return an ArrayList containing all the Links
     */
    ArrayList getLinks()
    {
        // Live list of hyperlinks and on-demand subreport clips, emptied by clearElements.
        return links;
    }

    /**
     * Resets the Graphics Object, so it could be deleted by the gc.
     */
    void clearGraphics()
    {
        graphics = null;
    }

    final void setFontAutoScaling( boolean fontAutoScaling )
    {
        // Turning this off skips the width fit in drawString and the size scaling in
        // getTextLayout.
        this.fontAutoScaling = fontAutoScaling;
    }
}
