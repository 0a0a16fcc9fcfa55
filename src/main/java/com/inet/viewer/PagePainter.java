package com.inet.viewer;

import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Defines necessary operations on a page-based display. The page loader
 * provides this painter with the information to lay out the page contents.
 * Coordinates are given in twips.
 */
interface PagePainter {

  /**
   * Arguments come in the order x, y, width, height, as read from the stream.
   */
  void setClip( int x, int y, int width, int height );

  void resetClip();

  void drawString( String str, int x, int y, int angle, int rotation, int glyphOrientation, int width, int lineHeight );

  void drawLine( int left, int top, int x1, int y1 );

  void drawRect( int left, int top, int width, int height );

  void drawPolygon( Polygon poly );

  void fillPolygon( Polygon poly );

  void drawOval( int left, int top, int width, int height );

  void fillOval( int left, int top, int width, int height );

  void drawArc( int left, int top, int width, int height, int start, int degrees );

  void fillArc( int left, int top, int width, int height, int start, int degrees );

  /**
   * The page loader always passes 0 for direction.
   */
  void drawImage( byte[] imageData, int left, int top, int width, int height, int direction, int rotation );

  void setPaint( Paint paint );

  void setFillPaint( Paint paint );

  void addFont( String fontName, int style, int size );

  void addAdornment( Adornment adornment );

  void writeReportInfo( ReportInfo info );

  void writePageInfo( PageInfo info );

  /**
   * Adds a tool tip for a specific clip area.
   *
   * @param c
   *          The tool tip clip.
   */
  void addToolTip( PageClip c );

  /**
   * Draws a line with the given style and width.
   *
   * @param left
   *          The left pixel of the line - in TWIPS unit.
   * @param top
   *          The top pixel of the line - in TWIPS unit.
   * @param x1
   *          The right pixel of the line - in TWIPS unit.
   * @param y1
   *          The bottom pixel of the line - in TWIPS unit.
   * @param style
   *          The style of the line.
   * @param width
   *          The width of the line - in TWIPS unit.
   */
  void drawLine( int left, int top, int x1, int y1, int style, int width );

  void drawRoundRect( int left, int top, int width, int height, int arcX, int arcY );

  void fillRoundRect( int left, int top, int width, int height, int arcX, int arcY );

  void fillRect( int left, int top, int width, int height );

  /**
   * The loader passes true for token 48 and uses the four-argument form for token 35.
   */
  void fillRect( int left, int top, int width, int height, boolean antialiasing );

  void drawFillRect( int left, int top, int width, int height );

  void addSubreportOnDemand( PageClip c );

  void addHyperlink( PageClip c );

  /**
   * Called once after all tokens of a page are rendered, and not when the page data is null.
   */
  void finishPage();

  /**
   * Defines the standard glyph directions.
   */
  public static int GLYPH_UP = 0, GLYPH_RIGHT = 1, GLYPH_LEFT = 2, GLYPH_DOWN = 3;

  void setFont( int fontpos );

  void setAdornment( int id );

  void setGraphics( Graphics g );

  /**
   * Called before each page is painted, even when there is no data.
   */
  void clearElements();

  /**
   * Used only when not printing; the loader stores the results.
   */
  MyTextLayout getTextLayout( String str, int x, int y, int angle, int glyphOrientation );

  /**
   * Creates a new graphics object with the key id.
   *
   * @param id
   *          The key of the new graphics object.
   */
  void create( int id );

  void dispose();

  /**
   * Takes an id passed earlier to create.
   */
  void changeCurrentGraphics( int id );

  void setClip( Shape shape );

  void draw( Shape shape );

  void fill( Shape shape );

  void transform( AffineTransform transform );

  void setTransform( AffineTransform transform );

  void setTransparency( boolean transparency );

  void setStroke( Stroke stroke );

  /**
   * Used for embedded fonts; the name-based addFont is used otherwise.
   */
  void addFont( Font f, int style, int size );

  void setComposite( Composite composite );

}
