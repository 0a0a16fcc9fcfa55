/*
 * Holds one positioned piece of text (page, x, y, string, rotation) plus a TextLayout, or a list
 * of per-character layouts. It answers advance, highlight and hit-test queries according to
 * glyphOrientation. Orientations 1 and 2 give every character an advance of ascent plus descent.
 * Orientation 3 sums the advances of the per-character layouts, and other values delegate to the
 * TextLayout. Highlight shapes are mapped through the stored transform.
 */
package com.inet.viewer;

import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

class MyTextLayout{
private TextLayout layout;
private ArrayList layoutList;//only used for vertical glyph orientation
private AffineTransform transform;

int x,y,pageNr,rotGrad;
String str;
private int glyphOrientation;

MyTextLayout(TextLayout layout, AffineTransform transform, int x, int y, int pageNr, String str, int rotGrad, int glyphOrientation){
  this.layout=layout;
  this.x=x;
  this.y=y;
  this.transform=transform;
  this.pageNr=pageNr;
  this.str=str;
  this.rotGrad=rotGrad;
  this.glyphOrientation = glyphOrientation;
}

/**
 * The list must not be empty, because get(0) would throw. For orientation 3 it needs one layout
 * per character of str, since advances and hit tests index it by character.
 */
MyTextLayout(ArrayList layoutList, AffineTransform transform, int x, int y, int pageNr, String str, int rotGrad, int glyphOrientation){
  this.layoutList=layoutList;
  this.layout=(TextLayout) this.layoutList.get(0);//first layout, used for ascent, descent and leading
  this.x=x;
  this.y=y;
  this.transform=transform;
  this.pageNr=pageNr;
  this.str=str;
  this.rotGrad=rotGrad;
  this.glyphOrientation = glyphOrientation;
}

public boolean equals(Object other){
  if(other instanceof MyTextLayout){
    MyTextLayout otherLayout=(MyTextLayout) other;
    // Only position, page and string take part; transform, rotation and orientation are ignored.
    return (this.x==otherLayout.x&&this.y==otherLayout.y&&this.pageNr==otherLayout.pageNr&&this.str.equals(otherLayout.str));
  }
  return false;
}

int getGlyphOrientation() {
  return glyphOrientation;
}

/**
 * This marker has a null layout and string and coordinates of -1, so the advance, shape and
 * hit-test methods cannot run on it.
 */
static final MyTextLayout NEWPAGE=new MyTextLayout((TextLayout)null, null, -1, -1, -1, null, 0, 0);

float getAdvance(){
  return getAdvanceUpTo(str.length());
}

private float getAdvanceUpTo(int max) {
  // Sideways example: with ascent 10, descent 4 and max 3, the advance is 14 * 3 = 42.
  if(glyphOrientation==2||glyphOrientation==1) return getSidewaysAdvance(max);
  if(glyphOrientation==3) return getAdvanceVert(max);
  return (float) layout.getLogicalHighlightShape(0, max).getBounds2D().getWidth();
}

private float getAdvanceVert(int max) {
    float currentY = 0;
    for(int i = 0; i < max; i++)
      currentY += ((TextLayout)layoutList.get(i)).getAdvance();
    return currentY;
}

float getAscent(){
  return layout.getAscent();
}

float getDescent(){
  return layout.getDescent();
}

Shape getLogicalHighlightShape(int start, int end){
  if(start != end && (glyphOrientation==2||glyphOrientation==1)){
    double height = getAscent() + getDescent() + layout.getLeading();
    // The box starts at the advance of start, is as wide as the advance of end - start, and
    // reaches from half the descent below the baseline up through the full line height.
    Shape result = new Rectangle2D.Double(getSidewaysAdvance(start), -height + (getDescent()/2.0f),
                                          getSidewaysAdvance(end - start), height);
    return transform.createTransformedShape(result);
  }
  
  if(glyphOrientation==3){
    double height = getAscent() + getDescent() + layout.getLeading();
    // With start 2, the box begins at the advance of one character instead of two.
    if(start > 0) start--;
    float startY = getAdvanceUpTo(start), endY = getAdvanceUpTo(end);
    Shape result = new Rectangle2D.Double(startY, -height + (getAscent()/2.0f) - layout.getLeading(),
                                          endY - startY, height);
    return transform.createTransformedShape(result);
  }
  
  Shape shape = layout.getLogicalHighlightShape(start, end);
  if(glyphOrientation==3) shape = AffineTransform.getTranslateInstance(0, getAscent()/2.0f - getDescent()).createTransformedShape(shape);
  
  return transform.createTransformedShape(shape);
}

TextLayout getTextLayout(){
  return layout;
}

public int getInsertionIndex(float x, float y){
  if(glyphOrientation==2||glyphOrientation==1){
    // The position is divided by the per-character advance and rounded to the nearest index, then
    // clamped to [0, length]; with ascent 10, descent 4 and x 20, 20/14 + 0.5 = 1.93 gives index
    // 1.
    int index=(int) (x/(this.getAscent()+this.getDescent())+0.5f);
    index=Math.max(index,0);
    index=Math.min(index,str.length());
    return index;
  }
  if(glyphOrientation==3){
    //for vertical glyph orientation (Asian fonts), just test if it's in the middle of a character's height
    //Y is ignored
    float currentY=0f;
    int i = 0;
    for (; i < str.length(); i++) {
      // This is the midpoint of character i. The loop returns the first character whose midpoint
      // lies past x, or the string length if none does.
      currentY = getAdvanceUpTo(i) + (((TextLayout) layoutList.get(i)).getAdvance() / 2.0f);
      if (currentY > x) {
        break;
      }
    } 
    return i;
    
  }
  // Any other orientation uses the standard TextLayout hit test.
  return layout.hitTestChar(x, y).getInsertionIndex();
}

private float getSidewaysAdvance(int max){
  return (layout.getAscent()+layout.getDescent())*max;
}

AffineTransform getTransform() {
  return transform;
}

}
