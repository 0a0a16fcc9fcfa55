/*
 * Places each tab's icon and title centered in the tab rectangle, with the title on the leading
 * side of the icon, then shifts both by the tab's label offset.
 */
package com.inet.viewer;

import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.View;

public class InetTabbedPaneUI extends BasicTabbedPaneUI {

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicTabbedPaneUI#layoutLabel(int, java.awt.FontMetrics, int, java.lang.String, javax.swing.Icon, java.awt.Rectangle, java.awt.Rectangle, java.awt.Rectangle, boolean)
     */
    protected void layoutLabel( int tabPlacement, FontMetrics metrics, int tabIndex, String title, Icon icon, Rectangle tabRect, Rectangle iconRect, Rectangle textRect, boolean isSelected ) {
        // Both rectangles are reset first because layoutCompoundLabel writes its results into
        // them.
        textRect.x = textRect.y = iconRect.x = iconRect.y = 0;

        View v = getTextViewForTab(tabIndex);
        if (v != null) {
            // While set, the "html" client property lets the layout measure an HTML title through
            // its View; it is cleared right after.
            tabPane.putClientProperty("html", v);
        }

        SwingUtilities.layoutCompoundLabel(
            tabPane, metrics, title, icon,
            SwingUtilities.CENTER, SwingUtilities.CENTER,
            SwingUtilities.CENTER, SwingUtilities.LEADING,
            tabRect, iconRect, textRect,
            textIconGap);

        tabPane.putClientProperty("html", null);

        // The shift is added after layout so icon and text move together, e.g. a shift of 1 moves
        // both rectangles one pixel.
        int xNudge = getTabLabelShiftX(tabPlacement, tabIndex, isSelected);
        int yNudge = getTabLabelShiftY(tabPlacement, tabIndex, isSelected);
        iconRect.x += xNudge;
        iconRect.y += yNudge;
        textRect.x += xNudge;
        textRect.y += yNudge;
    }
}
