package com.inet.viewer.widgets;

import com.inet.viewer.ReportView;
import com.inet.viewer.ViewerUtils;
import com.inet.viewer.i18n.Messages;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JComboBox;

/**
 * This combo box allows user to select different zoom levels for report display. It can work alone since it implements
 * ItemListener interface, and can therefore react to changes made by user.
 *
 */
public class ZoomBox extends JComboBox implements ItemListener, PropertyChangeListener {

    /**
     * Zoom levels are defined in percents. There is also 3 different zoom modes additional to zoom levels.
     */
    public static final int[] ZOOM_LEVELS = {400, 200, 150, 100, 75, 50, 25, 10};

    /**
     * Underlying report view object
     */
    private ReportView reportView;

    /**
     * Flags if change events from combo box should be ignored
     */
    private boolean suppressEvents;

    /**
     * Flag needed to avoid recursive calling
     */
    private boolean applyingZoom;

    /**
     * Create combo box and initialize it with zoom levels
     */
    public ZoomBox() {
        populate();
    }

    /**
     * Initialize zoom levels for combo box
     */
    void populate() {
        for (int i = 0; i < ZOOM_LEVELS.length; i++) {
            addItem(new ZoomItem(ZOOM_LEVELS[i]));
        }
        setEditable(true);
		addItem(new ZoomItem(Messages.getMsg("zoomBox.pageWidth"), 1));
        addItem(new ZoomItem(Messages.getMsg("zoomBox.pageHeight"), 2));
        addItem(new ZoomItem(Messages.getMsg("zoomBox.wholePage"), 3));
        // Index 3 selects 100%.
        setSelectedIndex(3);
        addItemListener(this);
        // Eleven rows show all eight levels and three named modes without scrolling.
        setMaximumRowCount(11);
        setToolTipText(Messages.getMsg("zoomBox.zoomLevel"));
    }

    /**
     * Sets a new zoom level for report view when user selects an item in list. If other action occurred (e.g. editing of
     * combo box), the entered zoom level is applied to the report view.
     *
     * @param e
     *            item event given by combo box
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (!suppressEvents) {
                NumberFormat format = NumberFormat.getNumberInstance();
                if (getSelectedItem() instanceof ZoomItem) {
                    ZoomItem item = (ZoomItem)getSelectedItem();
                    // While the zoom is applied, propertyChange ignores the resulting ZoomFactor
                    // event, so the box is not reset halfway through a user selection.
                    applyingZoom = true;
                    try {
                        if (item.isNamed()) {
                            // For named items the percent field holds a mode code rather than a
                            // percentage: 1 page width, 2 page height, 3 whole page.
                            reportView.setAutomaticZoomType(item.getPercent());
                        } else {
                            // Mode 0 is passed before a fixed factor is set.
                            reportView.setAutomaticZoomType(0);

                            // Converts a percentage to a factor, e.g. 150 becomes 1.5f.
                            reportView.setZoomFactor((float)((double)item.getPercent() / 100));
                        }
                    } finally {
                        applyingZoom = false;
                    }
                } else {
                    String value = getSelectedItem().toString();

                    try {
                        // The locale number format parses the leading number and ignores trailing
                        // text, so "150%" yields 150; empty or non-numeric text throws
                        // ParseException and is ignored.
                        Number number = format.parse(value);

                        reportView.setAutomaticZoomType(0);

                        reportView.setZoomFactor((float)(number.floatValue() / (double)100));

                        // reset combo box, because auto complete feature might have
                        // changed value
                        setReportView(reportView);
                    } catch (ParseException pe) {
                        // value was invalid, do nothing
                    } catch (Exception e1) {
                        ViewerUtils.printStackTrace(e1);
                    }
                }
            }
        }
    }

    /**
     * Updates displayed zoom levels according zoom factor of associated report view.
     *
     * @param reportView
     *            report view object
     */
    public synchronized void setReportView(ReportView reportView) {
        this.reportView = reportView;
        // A null view is only stored; the displayed value stays unchanged.
        if (reportView != null) {
            NumberFormat format = NumberFormat.getPercentInstance();
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(2);
            // The listener is detached while the formatted factor is selected, so showing the
            // current zoom does not fire itemStateChanged and apply it again.
            removeItemListener(this);
            float factor = this.reportView.getZoomFactor();
            // The percent format turns the factor back into text with up to two decimals, e.g.
            // 1.5f becomes "150%".
            setSelectedItem(format.format(factor));
            addItemListener(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setFocusable(false);
        // Selection changes made while enabling or disabling must not be applied as a user zoom.
        suppressEvents = true;
        try {
            if (enabled) {
                setReportView(reportView);
            } else {
                removeItemListener(this);
                // A disabled box shows an empty entry instead of a zoom level.
                setSelectedItem("");
                addItemListener(this);
            }
        } finally {
            suppressEvents = false;
        }
        setFocusable(true);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("ZoomFactor") && !applyingZoom) {
            setReportView(reportView);
        }
    }

    /**
     * Combo box entry that is either a fixed percentage or a named mode carrying its mode code in
     * percent.
     */
    class ZoomItem {

        private int percent;
        private boolean named = false;
        String label;

        public ZoomItem(int percent) {
            setPercent(percent);
            setNamed(false);
        }

        public ZoomItem(String label, int mode) {
            this.label = label;
            setPercent(mode);
            setNamed(true);
        }

        @Override
        public String toString() {
            if (!isNamed()) {
                return getPercent() + "%";
            } else {
                return label;
            }
        }

        /**
         * @param percent
         *            the percent to set
         */
        void setPercent(int percent) {
            this.percent = percent;
        }

        /**
         * @return the percent
         */
        int getPercent() {
            return percent;
        }

        /**
         * @param named
         *            the named to set
         */
        void setNamed(boolean named) {
            this.named = named;
        }

        /**
         * @return the named
         */
        boolean isNamed() {
            return named;
        }
    }

}
