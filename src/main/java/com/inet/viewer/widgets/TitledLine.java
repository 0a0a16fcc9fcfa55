/*
 * Paints an optional caption followed by a horizontal etched line that runs to the right edge. The
 * preferred size is the minimum size: the caption's width by the font height, or 0 by 2 without a
 * caption.
 */
package com.inet.viewer.widgets;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Diese Komponente zeigt eine Beschreibung an, vor einer
 * Einfarbelinie.
 * 
 */
public final class TitledLine extends JComponent {

  private String text;

  /**
   * Konstruktor mit Beschreibung.
   * @param text string description.
   */
  public TitledLine(String text) {
    this.text = text;
  }

  public TitledLine() {
  }

/* (non-Javadoc)
 * @see java.awt.Component#getPreferredSize()
 */
public Dimension getPreferredSize()
{
	return getMinimumSize();
}

  public Dimension getMinimumSize() {
    if (this.text != null) {
      FontMetrics fm = this.getFontMetrics(this.getFont());
      return new Dimension(fm.stringWidth(this.text), fm.getHeight());
    }
    return new Dimension(0, 2);
  }

  public void paint(Graphics g) {
    int xpos = 0;
    int ypos = 0;
    if (this.text != null) {
      g.setFont(UIManager.getFont("TitledBorder.font"));
      // measured in the font the text is drawn in
      FontMetrics fm = g.getFontMetrics();
      g.setColor(UIManager.getColor("TitledBorder.titleColor"));
      g.drawString(this.text, 0, fm.getAscent());
      // The line starts 5 pixels after the caption.
      xpos = fm.stringWidth(this.text) + 5;
      // Puts the line near the middle of the caption; for a font height of 16 it is 16 / 2 + 1 =
      // 9.
      ypos = fm.getHeight() / 2 + 1;
    }
    // The highlight line lies one pixel below the shadow line, which together give the etched
    // look.
    g.setColor(SystemColor.controlLtHighlight);
    g.drawLine(xpos, ypos + 1, this.getSize().width, ypos+1);
    g.setColor(SystemColor.controlShadow);
    g.drawLine(xpos, ypos, this.getSize().width, ypos);
  }

}
