/*
 * Builds a Swing panel where the user picks a date or date-time range for a prompt in one of three
 * ways: as a quarter, month or calendar week of a chosen year; as one of the predefined ranges; or
 * as explicit from and to values, typed in or picked from a calendar window. Radio and combo
 * choices and typed text pass through updateChosenRange, which turns the widget state into
 * currentFromDate and currentToDate, while the calendar buttons set one bound directly.
 * updateFromToDisplay then writes those two dates back into the from/to inputs and the preview
 * label. The inner LocalBehavior listener drives this loop, and its isChanging flag mutes item
 * events while the code itself changes the combos. checkAndSave recomputes the range, validates it
 * against the prompt's limits and stores it in the PromptData.
 */
package com.inet.viewer;

import com.inet.viewer.widgets.TitledLine;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Implements both prompt panel interfaces: callers get the Swing component through getComponent
 * and commit the user's choice through checkAndSave, which returns null on success or an error
 * text.
 */
public class SwingDateRangeValuePromptPanel extends JPanel implements RangeValuePromptPanel, PromptPanel {

    /**
     * Items of the quarter combo. The displayed numbers run 1 to 4, but the range code uses the
     * selected index 0 to 3, so quarter index q starts at month q*3.
     */
    private static final Integer[] QUARTER_NUMBERS = {new Integer(1), new Integer(2), new Integer(3), new Integer(4)};
    /**
     * Localized month names in calendar order, so a combo index equals the zero-based
     * Calendar.MONTH value used by updateFields and updateChosenRange.
     */
    private static final String[] MONTH_NAMES = {Msg.getMsg("January"), Msg.getMsg("February"), Msg.getMsg("March"), Msg.getMsg("April"), Msg.getMsg("May"), Msg.getMsg("June"), Msg.getMsg("July"), Msg.getMsg("August"), Msg.getMsg("September"), Msg.getMsg("October"), Msg.getMsg("November"), Msg.getMsg("December")};

    /**
     * Count passed to DateUtils.getYearItems to fill the editable year combo.
     */
    private static final int NUMBER_OF_YEARS_FOR_COMBO_BOX = 8;
    /**
     * Predefined entry preselected only when the prompt supplies no range defaults; with such
     * defaults the model keeps its first default selected instead.
     */
    private static final int BEGINNING_SELECTED_INDEX = 4;
    /**
     * Codes returned by getSelectedRadioButton; SELECTION_UNKNOWN stands for no selected radio
     * button.
     */
    private static final int SELECTION_QUARTER = 0;
    private static final int SELECTION_MONTH = 1;
    private static final int SELECTION_CALENDAR_WEEK = 2;
    private static final int SELECTION_PREDEFINED = 3;
    private static final int SELECTION_FROM_TO = 4;
    private static final int SELECTION_UNKNOWN = 5;

    /**
     * One action shared by both calendar buttons; LocalBehavior tells them apart by the event
     * source.
     */
    private static final ViewerAction ACTION_SHOW_CALENDAR = new ViewerAction("prompt.open_calendar", "date.gif");

    /**
     * Owner passed to the DateWindow that the calendar buttons open.
     */
    private JDialog parent;
    private PromptData promptData;
    /**
     * Prompt type reduced modulo 128. The value 9 selects date-only formatting and whole-day steps
     * in includify, 15 selects millisecond steps, and the values 10 and 15 set the options passed
     * to DateWindow.
     */
    private int promptType;
    private JComboBox cmbQuarter = new JComboBox();
    private JComboBox cmbMonth = new JComboBox();
    private JComboBox cmbCalWeek = new JComboBox();
    private JComboBox cmbYear = new JComboBox();
    private JComboBox cmbPredefined = new JComboBox();
    private JRadioButton radioQuarter = new JRadioButton();
    private JRadioButton radioMonth = new JRadioButton();
    private JRadioButton radioCalWeek = new JRadioButton();
    private JRadioButton radioPredefined = new JRadioButton();
    private JRadioButton radioFromTo = new JRadioButton();
    private JLabel lblFrom = new JLabel();
    private JLabel lblTo = new JLabel();
    private JLabel lblYear = new JLabel();
    private JButton btnCalFrom = new JButton();
    private JButton btnCalTo = new JButton();
    private JTextField txtFrom = new JTextField();
    private JComboBox cmbFrom = new JComboBox();
    private JTextField txtTo = new JTextField();
    private JComboBox cmbTo = new JComboBox();
    private JLabel resultDisplay = new JLabel();
    private JPanel yearPanel = new JPanel();
    private JPanel fromToLabelPanel = new JPanel();
    /**
     * Scratch calendar for date arithmetic shared by most methods; those that use it for
     * intermediate values save its time in milliseconds first and restore it afterwards, so other
     * callers see no change.
     */
    private Calendar workingCalendar = Calendar.getInstance();
    /**
     * Stays true until parseDate first succeeds with the medium formatter; after that, parsing and
     * display use the medium/long formatters for the rest of the panel's life.
     */
    private boolean isShortDateFormat = true;
    /**
     * Formatter for the from/to inputs and first choice for parsing. It starts as shortFormatter
     * and is switched to mediumFormatter when a chosen value has seconds or typed text parses only
     * with the medium formatter; nothing switches it back.
     */
    private DateFormat dateFormatter;
    /**
     * Formatter for the preview label; it is switched to longPreviewFormatter together with
     * dateFormatter.
     */
    private DateFormat previewFormatter;
    private final DateFormat longPreviewFormatter;
    private final DateFormat mediumFormatter;
    private final DateFormat shortFormatter;
    /**
     * The range currently chosen. It is written by initWithRange, initFromTo, updateChosenRange
     * and the calendar buttons, and read by the display, validation and save code.
     */
    private Date currentFromDate;
    private Date currentToDate;
    /**
     * True when the prompt has single-value defaults. In that case, editable combos listing those
     * defaults replace the from/to text fields in layout, display and parsing.
     */
    private boolean hasSingleDefaultValues = false;

    /**
     * Single listener instance registered on all widgets; its isChanging flag is shared by the
     * methods that change widgets programmatically.
     */
    private LocalBehavior localBehavior = new LocalBehavior();

    /**
     * Order matters: initGUI must build the combos before initWithRange selects in them, and
     * initFromTo sets the from/to range. Only then can updateFields read currentFromDate to sync
     * the year, quarter, month and week combos.
     */
    public SwingDateRangeValuePromptPanel(JDialog parent, PromptData promptData) {
        super();
        this.parent = parent;
        this.promptData = promptData;
        this.promptType = promptData.getType() % 128;
        if (promptType == 9) {    // date only
            shortFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
            DateUtils.ensureFourDigitYearPattern(shortFormatter);
            mediumFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
            DateUtils.ensureFourDigitYearPattern(mediumFormatter);
            previewFormatter = DateFormat.getDateInstance(DateFormat.LONG);
            longPreviewFormatter = DateFormat.getDateInstance(DateFormat.LONG);
            dateFormatter = shortFormatter;
        }else {
            // Non-date-only types get date-time formatters whose short and medium variants share
            // the short date style and differ only in the time style.
            shortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            DateUtils.ensureFourDigitYearPattern(shortFormatter);
            mediumFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
            DateUtils.ensureFourDigitYearPattern(mediumFormatter);
            previewFormatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            longPreviewFormatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
            dateFormatter = shortFormatter;
        }
        initGUI();
        // Only a RangePromptValue current value can seed the widgets; any other value is passed as
        // null, which initWithRange ignores.
        initWithRange(promptData.getPromptValueObject() instanceof RangePromptValue ? (RangePromptValue)promptData.getPromptValueObject() : null);
        initFromTo();
        updateFields();
        updateEnabledStates();
    }

    /**
     * Creates the models, groups the radio buttons, lays everything out on one GridBagLayout and
     * registers the listeners; the predefined radio starts selected.
     */
    private void initGUI() {
        // Initialize Components
        int currentYear = workingCalendar.get(Calendar.YEAR);
        // The week items are built for the current year here and rebuilt by resetCalWeekItems
        // whenever a year-based range is computed, so the list follows the selected year.
        cmbCalWeek.setModel(new DefaultComboBoxModel(DateUtils.getCalWeekItems(currentYear)));
        cmbCalWeek.setEditable(false);
        cmbMonth.setModel(new DefaultComboBoxModel(MONTH_NAMES));
        cmbMonth.setEditable(false);
        cmbQuarter.setModel(new DefaultComboBoxModel(QUARTER_NUMBERS));
        cmbQuarter.setEditable(false);
        // The year combo is editable, so its editor can hold an Integer or typed text;
        // getSelectedYear handles both.
        cmbYear.setModel(new DefaultComboBoxModel(DateUtils.getYearItems(NUMBER_OF_YEARS_FOR_COMBO_BOX)));
        cmbYear.setEditable(true);
        // Predefined list: the range defaults first (plus the current value if it is a range),
        // then the DateUtils items for this prompt type.
        Vector predefinedVector = new Vector();
        addDefaultValues(predefinedVector, false);
        final int defaultOffset = predefinedVector.size() > 0 ? 1 : 0;
        predefinedVector.addAll(DateUtils.getPredefinedItems(promptType));
        cmbPredefined.setModel(new DefaultComboBoxModel(predefinedVector));
        cmbPredefined.setEditable(false);
        // Without defaults, index 4 of the DateUtils items is preselected. With defaults, the
        // model keeps its first default selected, which initFromTo reads as index 0.
        if (defaultOffset == 0) {
            cmbPredefined.setSelectedIndex(BEGINNING_SELECTED_INDEX);
        }
        // The single-value defaults decide whether the from/to inputs are text fields or editable
        // combos; both combos get the same list of SinglePromptValue items.
        Vector singleDefaults = new Vector();
        addDefaultValues(singleDefaults, true);
        hasSingleDefaultValues = singleDefaults.size() > 0;
        if (hasSingleDefaultValues) {
            cmbFrom.setModel(new DefaultComboBoxModel(singleDefaults));
            cmbFrom.setEditable(true);
            cmbTo.setModel(new DefaultComboBoxModel(singleDefaults));
            cmbTo.setEditable(true);
        }
        radioCalWeek.setText(Msg.getMsg("prompt.calweek"));
        radioMonth.setText(Msg.getMsg("prompt.month"));
        radioQuarter.setText(Msg.getMsg("prompt.quarter"));
        radioPredefined.setText(Msg.getMsg("prompt.predefined"));
        ButtonGroup group = new ButtonGroup();
        group.add(radioCalWeek);
        group.add(radioMonth);
        group.add(radioQuarter);
        group.add(radioPredefined);
        group.add(radioFromTo);
        radioPredefined.setSelected(true);
        lblYear.setText(Msg.getMsg("prompt.year"));
        lblFrom.setText(Msg.getMsg("prompt.from"));
        lblTo.setText(Msg.getMsg("prompt.to"));
        // The calendar buttons created at field initialization are replaced here by toolbar-style
        // buttons built from the shared action before anything is added.
        btnCalFrom = SwingViewerUtils.createToolBarButton(ACTION_SHOW_CALENDAR);
        btnCalTo = SwingViewerUtils.createToolBarButton(ACTION_SHOW_CALENDAR);
        // One constraints object is reused and changed for every add. GridBagLayout keeps its own
        // copy per component, so later changes don't affect components already added.
        GridBagConstraints gridBagConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0);
        yearPanel.setLayout(new GridBagLayout());
        yearPanel.add(lblYear, gridBagConstraints);
        ++gridBagConstraints.gridx;
        yearPanel.add(cmbYear, gridBagConstraints);
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        resultDisplay.setText(" ");
        resultDisplay.setHorizontalAlignment(SwingConstants.CENTER);
        resultDisplay.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // radioFromTo has no text. Its caption is the From/To labels in fromToLabelPanel beside
        // it, whose mouse events LocalBehavior forwards to the radio.
        JPanel fromToRadioPanel = new JPanel(new GridBagLayout());
        gridBagConstraints.gridx = 0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        fromToRadioPanel.add(radioFromTo, gridBagConstraints);
        fromToLabelPanel.setLayout(new GridBagLayout());
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        fromToLabelPanel.add(lblFrom, gridBagConstraints);
        ++gridBagConstraints.gridy;
        fromToLabelPanel.add(lblTo, gridBagConstraints);
        // Main grid. Column 0 holds the radios: quarter, month and week in rows 0 to 2 spanning
        // three columns, predefined in row 4, and the from/to radio in rows 6 and 7. Column 1
        // holds the From/To labels, column 2 the calendar buttons, column 3 the value combos and
        // from/to inputs, and column 4 the year panel. Rows 3, 5 and 8 are separator lines, and
        // row 9 is the preview label.
        this.setLayout(new GridBagLayout());
        // Add Components
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        this.add(radioQuarter, gridBagConstraints);
        ++gridBagConstraints.gridy;
        this.add(radioMonth, gridBagConstraints);
        ++gridBagConstraints.gridy;
        this.add(radioCalWeek, gridBagConstraints);
        ++gridBagConstraints.gridy;
        gridBagConstraints.gridwidth = 5;
        this.add(new TitledLine(), gridBagConstraints);
        ++gridBagConstraints.gridy;
        gridBagConstraints.gridwidth = 3;
        this.add(radioPredefined, gridBagConstraints);
        ++gridBagConstraints.gridy;
        gridBagConstraints.gridwidth = 5;
        this.add(new TitledLine(), gridBagConstraints);
        // (gridBagConstraints.gridx remains 0.)
        ++gridBagConstraints.gridy;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 0);
        this.add(fromToRadioPanel, gridBagConstraints);
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.gridy += 2;
        gridBagConstraints.gridwidth = 5;
        this.add(new TitledLine(), gridBagConstraints);
        ++gridBagConstraints.gridy;
        this.add(resultDisplay, gridBagConstraints);
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridx++;
        // Back to row 6, the first from/to row, since gridy had moved on to the separator and
        // preview rows.
        gridBagConstraints.gridy = 6;
        // (gridBagConstraints.gridwidth remains 1.)
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        gridBagConstraints.weightx = 1.0;
        this.add(fromToLabelPanel, gridBagConstraints);
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints.gridx++;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        this.add(btnCalFrom, gridBagConstraints);
        ++gridBagConstraints.gridy;
        this.add(btnCalTo, gridBagConstraints);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx++;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        this.add(cmbQuarter, gridBagConstraints);
        ++gridBagConstraints.gridy;
        this.add(cmbMonth, gridBagConstraints);
        ++gridBagConstraints.gridy;
        this.add(cmbCalWeek, gridBagConstraints);
        gridBagConstraints.gridy += 2;
        gridBagConstraints.gridwidth = 2;
        this.add(cmbPredefined, gridBagConstraints);
        gridBagConstraints.gridy += 2;
        // Text field or editable combo, matching the choice made from the single-value defaults;
        // the other component is never added to the panel.
        if (!hasSingleDefaultValues) {
            this.add(txtFrom, gridBagConstraints);
        } else {
            this.add(cmbFrom, gridBagConstraints);
        }
        ++gridBagConstraints.gridy;
        if (!hasSingleDefaultValues) {
            this.add(txtTo, gridBagConstraints);
        } else {
            this.add(cmbTo, gridBagConstraints);
        }
        gridBagConstraints.gridx++;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 1;
        // The year panel starts beside the month row; updateYearPosition moves it next to
        // whichever year-based radio is selected.
        this.add(yearPanel, gridBagConstraints);
        // register listeners
        cmbCalWeek.addItemListener(localBehavior);
        cmbMonth.addItemListener(localBehavior);
        cmbQuarter.addItemListener(localBehavior);
        cmbPredefined.addItemListener(localBehavior);
        cmbYear.addItemListener(localBehavior);
        // The editors of the editable combos get focus listeners so that typed text is applied
        // when focus leaves, not only on item selection.
        cmbYear.getEditor().getEditorComponent().addFocusListener(localBehavior);
        cmbFrom.addItemListener(localBehavior);
        cmbFrom.getEditor().getEditorComponent().addFocusListener(localBehavior);
        cmbTo.addItemListener(localBehavior);
        cmbTo.getEditor().getEditorComponent().addFocusListener(localBehavior);
        txtFrom.addFocusListener(localBehavior);
        txtTo.addFocusListener(localBehavior);
        radioCalWeek.addActionListener(localBehavior);
        radioMonth.addActionListener(localBehavior);
        radioQuarter.addActionListener(localBehavior);
        radioPredefined.addActionListener(localBehavior);
        radioFromTo.addActionListener(localBehavior);
        // Mouse events on the label panel are forwarded so that clicking the From/To captions acts
        // on radioFromTo.
        fromToLabelPanel.addMouseListener(localBehavior);
        btnCalFrom.addActionListener(localBehavior);
        btnCalTo.addActionListener(localBehavior);
        // Enables only the widgets of the initially selected predefined option.
        updateEnabledStates();
    }

    /**
     * Collects either RangePromptValue defaults (singleValues false) or SinglePromptValue defaults
     * (true) after includify has made the range bounds inclusive; other objects are skipped. For
     * ranges, the current prompt value is appended last if it is itself a range, so it also
     * appears in the predefined list.
     */
    private void addDefaultValues(Vector vector, boolean singleValues) {
        Vector defaults = includify(promptData.defaultValues);
        Iterator iter = defaults.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if ((o instanceof RangePromptValue) && !singleValues) {
                vector.add(o);
            } else if ((o instanceof SinglePromptValue) && singleValues) {
                vector.add(o);
            }
        }
        if (!singleValues) {
            if (promptData.getPromptValueObject() != null) {
                if (promptData.getPromptValueObject() instanceof RangePromptValue) {
                    vector.add(promptData.getPromptValueObject());
                }
            }
        }
    }

    /**
     * Rewrites every exclusive bound of the RangePromptValues in place so all ranges become
     * inclusive, then returns the same vector. Because the include flags are set, the second call
     * made by initGUI leaves already converted values alone.
     */
    private Vector includify(Vector vector) {
        long savedTime = workingCalendar.getTimeInMillis();
        Iterator iter = vector.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (o instanceof RangePromptValue) {
                RangePromptValue value = (RangePromptValue)o;
                if (!value.isIncludeLow()) {
                    SinglePromptValue low = value.getStartValue();
                    Date lowDate = ((Calendar)low.getValue()).getTime();
                    workingCalendar.setTime(lowDate);
                    // For type 9 an exclusive low bound moves one day up, e.g. day 10 becomes day
                    // 11, and an exclusive high bound moves one day down. Type 15 moves by one
                    // millisecond instead, and other types only get their flag set.
                    if (promptType == 9) {
                        workingCalendar.add(Calendar.DAY_OF_YEAR, 1);
                    } else if (promptType == 15) {
                        workingCalendar.add(Calendar.MILLISECOND, 1);
                    }
                    // A clone is stored because workingCalendar is reused for the high bound and
                    // restored at the end.
                    low.setValue(workingCalendar.clone());
                    value.setIncludeLow(true);
                }
                if (!value.isIncludeHigh()) {
                    SinglePromptValue high = value.getEndValue();
                    Date highDate = ((Calendar)high.getValue()).getTime();
                    workingCalendar.setTime(highDate);
                    if (promptType == 9) {
                        workingCalendar.add(Calendar.DAY_OF_YEAR, -1);
                    } else if (promptType == 15) {
                        workingCalendar.add(Calendar.MILLISECOND, -1);
                    }
                    high.setValue(workingCalendar.clone());
                    value.setIncludeHigh(true);
                }
            }
        }
        // Undoes the scratch changes so callers keep the calendar's previous time.
        workingCalendar.setTimeInMillis(savedTime);
        return vector;
    }

    /**
     * Sets the starting range. With a predefined entry beyond the first selected (only when there
     * are no range defaults), the range is the whole previous month with the time reset. Otherwise
     * updateChosenRange derives it from the current radio and combos.
     */
    private void initFromTo() {
        DateUtils.resetTime(workingCalendar);
        if (cmbPredefined.getSelectedIndex() > 0) {
            long savedTime = workingCalendar.getTimeInMillis();
            // Setting day 1 before stepping back a month keeps the step from skipping a short
            // month. For example, from day 31 of month 2 (March) the start becomes day 1 of month
            // 1 (February), and the end is then that month's last day, 28 or 29.
            workingCalendar.set(Calendar.DAY_OF_MONTH, 1);
            workingCalendar.add(Calendar.MONTH, -1);
            currentFromDate = workingCalendar.getTime();
            workingCalendar.set(Calendar.DAY_OF_MONTH, workingCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            currentToDate = workingCalendar.getTime();
            workingCalendar.setTimeInMillis(savedTime);
        } else {
            updateChosenRange();
        }
    }

    /**
     * Updates the GUI elements so that they represent the stored range (currentFromDate AND currentToDate).
     */
    private void updateFields() {
        // isChanging mutes the item listener, so each programmatic selection below doesn't
        // recompute the range from half-updated combos; the finally block re-enables it even if a
        // selection throws.
        localBehavior.isChanging = true;
        try {
            workingCalendar.setTime(currentFromDate);
            int year = workingCalendar.get(Calendar.YEAR);
            int month = workingCalendar.get(Calendar.MONTH);
            // Converts the zero-based month to the zero-based quarter index, e.g. month 7 (August)
            // / 3 = quarter index 2, shown as quarter 3.
            int quarter = month / 3;
            // Week combo index 0 is week 1, the counterpart of the +1 in updateChosenRange.
            int weekOfYear = workingCalendar.get(Calendar.WEEK_OF_YEAR) - 1;
            cmbYear.setSelectedItem(new Integer(year));
            cmbQuarter.setSelectedIndex(quarter);
            cmbMonth.setSelectedIndex(month);
            cmbCalWeek.setSelectedIndex(weekOfYear);
            updateFromToDisplay();
        } finally {
            localBehavior.isChanging = false;
        }
    }

    /**
     * Writes the current dates into the from/to inputs with dateFormatter and into the preview
     * label with previewFormatter; a null date passes null to its input.
     */
    private void updateFromToDisplay() {
        // The combo writes below must not trigger the item listener, which would parse the
        // just-written text back into the range.
        localBehavior.isChanging = true;
        try {
            long savedTime = workingCalendar.getTimeInMillis();
            String previewAddendFrom = null;
            String addendFrom = null;
            if (currentFromDate != null) {
                addendFrom = dateFormatter.format(currentFromDate);
                previewAddendFrom = previewFormatter.format(currentFromDate);
            }
            if (!hasSingleDefaultValues) {
                txtFrom.setText(addendFrom);
            } else {
                Calendar.getInstance().setTime(currentFromDate);
                // The editable combo shows the formatted text even though that text is not one of
                // its SinglePromptValue items.
                cmbFrom.setSelectedItem(addendFrom);
            }

            String previewAddendTo = null;
            String addendTo = null;
            if (currentToDate != null) {
                addendTo = dateFormatter.format(currentToDate);
                previewAddendTo = previewFormatter.format(currentToDate);
            }
            if (!hasSingleDefaultValues) {
                txtTo.setText(addendTo);
            } else {
                Calendar.getInstance().setTime(currentToDate);
                cmbTo.setSelectedItem(addendTo);
            }
            resultDisplay.setText(previewAddendFrom + " - " + previewAddendTo);
            workingCalendar.setTimeInMillis(savedTime);
        } finally {
            localBehavior.isChanging = false;
        }
    }

    /**
     * Enables only the inputs that belong to the selected radio button, with the year combo
     * serving the quarter, month and week options. Both from/to variants are toggled even though
     * only one of each is on screen.
     */
    private void updateEnabledStates() {
        final int selected = getSelectedRadioButton();
        cmbCalWeek.setEnabled(selected == SELECTION_CALENDAR_WEEK);
        cmbYear.setEnabled(
            selected == SELECTION_QUARTER
                || selected == SELECTION_MONTH
                || selected == SELECTION_CALENDAR_WEEK);
        cmbQuarter.setEnabled(selected == SELECTION_QUARTER);
        cmbMonth.setEnabled(selected == SELECTION_MONTH);
        cmbPredefined.setEnabled(selected == SELECTION_PREDEFINED);
        txtFrom.setEnabled(selected == SELECTION_FROM_TO);
        cmbFrom.setEnabled(selected == SELECTION_FROM_TO);
        txtTo.setEnabled(selected == SELECTION_FROM_TO);
        cmbTo.setEnabled(selected == SELECTION_FROM_TO);
        btnCalFrom.setEnabled(selected == SELECTION_FROM_TO);
        btnCalTo.setEnabled(selected == SELECTION_FROM_TO);
    }

    /**
     * Maps the radio group's selection to a SELECTION_* code. With no radio selected it returns
     * SELECTION_UNKNOWN, for which no input is enabled and updateChosenRange changes no date.
     */
    private int getSelectedRadioButton() {
        if (radioCalWeek.isSelected()) {
            return SELECTION_CALENDAR_WEEK;
        }
        if (radioFromTo.isSelected()) {
            return SELECTION_FROM_TO;
        }
        if (radioMonth.isSelected()) {
            return SELECTION_MONTH;
        }
        if (radioPredefined.isSelected()) {
            return SELECTION_PREDEFINED;
        }
        if (radioQuarter.isSelected()) {
            return SELECTION_QUARTER;
        }
        return SELECTION_UNKNOWN;
    }

    /**
     * Moves the year panel to column 4 in the row of the selected year-based radio: row 0 for
     * quarter, 1 for month, 2 for week; any other selection leaves it in row 0. Removing and
     * re-adding is how its constraints change, and revalidate makes the layout apply them.
     */
    private void updateYearPosition() {
        int selected = getSelectedRadioButton();
        this.remove(yearPanel);
        GridBagConstraints gridBagConstraints = new GridBagConstraints(4, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
        if (selected == SELECTION_QUARTER) {
            gridBagConstraints.gridy = 0;
        } else if (selected == SELECTION_MONTH ) {
            gridBagConstraints.gridy = 1;
        } else if (selected == SELECTION_CALENDAR_WEEK) {
            gridBagConstraints.gridy = 2;
        }
        this.add(yearPanel, gridBagConstraints);
        this.revalidate();
    }

    /**
     * Derives currentFromDate and currentToDate from the selected option and its widgets; this is
     * the one place where widget state becomes the range. Year-based options also rebuild the week
     * list for the chosen year.
     */
    private void updateChosenRange() {
        int selected = getSelectedRadioButton();
        long savedTime = workingCalendar.getTimeInMillis();
        if (selected != SELECTION_FROM_TO) {    // Remove the time only if no values from the fields are taken.
            DateUtils.resetTime(workingCalendar);
        }
        switch (selected) {
            case SELECTION_QUARTER :
                int year = getSelectedYear();
                workingCalendar.set(Calendar.YEAR, year);
                resetCalWeekItems(year);
                int itemNumber = cmbQuarter.getSelectedIndex();
                // Setting day 1 together with the month keeps a current day such as 31 from
                // spilling into the next month. For example, quarter index 2 gives day 1 of month
                // 6 (July); adding 2 months gives September, whose last day, 30, ends the range.
                workingCalendar.set(Calendar.DAY_OF_MONTH, 1);
                workingCalendar.set(Calendar.MONTH, itemNumber * 3);
                currentFromDate = workingCalendar.getTime();
                workingCalendar.add(Calendar.MONTH, 2);
                workingCalendar.set(Calendar.DAY_OF_MONTH, workingCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                currentToDate = workingCalendar.getTime();
                break;
            case SELECTION_MONTH :
                year = getSelectedYear();
                workingCalendar.set(Calendar.YEAR, year);
                resetCalWeekItems(year);
                itemNumber = cmbMonth.getSelectedIndex();
                workingCalendar.set(Calendar.DAY_OF_MONTH, 1);
                workingCalendar.set(Calendar.MONTH, itemNumber);
                currentFromDate = workingCalendar.getTime();
                workingCalendar.set(Calendar.DAY_OF_MONTH, workingCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                currentToDate = workingCalendar.getTime();
                break;
            case SELECTION_CALENDAR_WEEK :
                year = getSelectedYear();
                workingCalendar.set(Calendar.YEAR, year);
                resetCalWeekItems(year);
                // Index 0 is week 1, matching updateFields.
                itemNumber = cmbCalWeek.getSelectedIndex() + 1;
                // Moves to the locale's first weekday and then to the chosen week number of the
                // chosen year; the end is six days later, so the range covers seven days.
                workingCalendar.set(Calendar.DAY_OF_WEEK, workingCalendar.getFirstDayOfWeek());
                workingCalendar.set(Calendar.WEEK_OF_YEAR, itemNumber);
                currentFromDate = workingCalendar.getTime();
                workingCalendar.add(Calendar.DAY_OF_YEAR, 6);
                currentToDate = workingCalendar.getTime();
                break;
            case SELECTION_PREDEFINED :
                // Each predefined item is a RangePromptValue holding Calendars. A bound with a
                // nonzero seconds field switches display and parsing to the medium formatters so
                // the seconds stay visible.
                RangePromptValue predefined = (RangePromptValue)cmbPredefined.getSelectedItem();
                Calendar workingCal = (Calendar)predefined.getStartValue().getValue();
                if (workingCal.get(Calendar.SECOND) > 0) {
                    dateFormatter = mediumFormatter;
                    previewFormatter = longPreviewFormatter;
                }
                currentFromDate = workingCal.getTime();
                workingCal = (Calendar)predefined.getEndValue().getValue();
                if (workingCal.get(Calendar.SECOND) > 0) {
                    dateFormatter = mediumFormatter;
                    previewFormatter = longPreviewFormatter;
                }
                currentToDate = workingCal.getTime();
                break;
            // Each typed bound is parsed on its own, and a bound that does not parse keeps its
            // previous date.
            case SELECTION_FROM_TO :
                if (!hasSingleDefaultValues) {
                    Date parsed = parseDate(txtFrom.getText());
                    if (parsed != null) {
                        currentFromDate = parsed;
                    }
                    parsed = parseDate(txtTo.getText());
                    if (parsed != null) {
                        currentToDate = parsed;
                    }
                } else {
                    // The editor of the editable combo yields a String when text was typed and a
                    // SinglePromptValue when a default was chosen from the list. The latter is
                    // taken as is, with the same seconds rule as for predefined items.
                    Object o = cmbFrom.getEditor().getItem();
                    if (o instanceof String) {
                        Date parsed = parseDate((String)o);
                        if (parsed != null) {
                            currentFromDate = parsed;
                        }
                    } else {
                        SinglePromptValue from = (SinglePromptValue)o;
                        workingCal = (Calendar)from.getValue();
                        currentFromDate = workingCal.getTime();
                        if (workingCal.get(Calendar.SECOND) > 0) {
                            dateFormatter = mediumFormatter;
                            previewFormatter = longPreviewFormatter;
                        }
                    }
                    o = cmbTo.getEditor().getItem();
                    if (o instanceof String) {
                        Date parsed = parseDate((String)o);
                        if (parsed != null) {
                            currentToDate = parsed;
                        }
                    } else {
                        SinglePromptValue to = (SinglePromptValue)o;
                        workingCal = (Calendar)to.getValue();
                        currentToDate = workingCal.getTime();
                        if (workingCal.get(Calendar.SECOND) > 0) {
                            dateFormatter = mediumFormatter;
                            previewFormatter = longPreviewFormatter;
                        }
                    }
                }
                break;
        }
        // Restores the scratch calendar, so the time reset and the year and month changes above
        // don't reach other callers.
        workingCalendar.setTimeInMillis(savedTime);
    }

    /**
     * local method to abstract Date is short|medium logic
     * @param stringRepresentation String representation to parse as date
     * @return Date which represents the <code>stringRepresentation</code>
     */
    private Date parseDate(String stringRepresentation) {
        // Tries the current formatter first. On failure, while still in short mode it tries the
        // medium formatter and, if that works, switches to medium display and parsing for good.
        // Once in medium mode it falls back to the short formatter instead. Returns null when no
        // attempt parses.
        try {
            return dateFormatter.parse(stringRepresentation);
        } catch (ParseException pe) {
            try {
                if (isShortDateFormat) {
                    Date result = mediumFormatter.parse(stringRepresentation);
                    isShortDateFormat = false;
                    dateFormatter = mediumFormatter;
                    previewFormatter = longPreviewFormatter;
                    return result;
                }
                return shortFormatter.parse(stringRepresentation);
            } catch (ParseException pe_) {
                return null;
            }
        }
    }

    /**
     * Replaces the week list with the one for the given year while keeping the selected index
     * where possible and the popup's open state, with the item listener muted.
     */
    private void resetCalWeekItems(int year) {
        localBehavior.isChanging = true;
        try {
            int index = cmbCalWeek.getSelectedIndex();
            boolean open = cmbCalWeek.isPopupVisible();
            cmbCalWeek.setModel(new DefaultComboBoxModel(DateUtils.getCalWeekItems(year)));
            // Clamps the old index to the new list, e.g. index 52 in a list of 52 items becomes
            // 51.
            cmbCalWeek.setSelectedIndex(Math.min(index, cmbCalWeek.getItemCount() - 1));
            cmbCalWeek.setPopupVisible(open);
            cmbCalWeek.repaint();
        } finally {
            localBehavior.isChanging = false;
        }
    }

    /**
     * Reads the year from the combo's editor, accepting an Integer item or text that parses to an
     * int of at least 1. Anything else, e.g. "abc" or "0", falls back to the year of
     * currentFromDate, which is also written back into the combo.
     */
    private int getSelectedYear() {
        Object o = cmbYear.getEditor().getItem();
        if (o instanceof Integer) {
            int year = ((Integer)o).intValue();
            if (year >= 1) {
                return year;
            }
        } else if (o instanceof String) {
            try {
                int year = Integer.valueOf((String)o).intValue();
                if (year >= 1) {
                    return year;
                }
            } catch (NumberFormatException nfe) {
            }
        }
        long savedTime = workingCalendar.getTimeInMillis();
        workingCalendar.setTime(currentFromDate);
        int year = workingCalendar.get(Calendar.YEAR);
        cmbYear.setSelectedItem(new Integer(year));
        workingCalendar.setTimeInMillis(savedTime);
        return year;
    }

    /**
     * Opens a DateWindow just below the clicked button, seeded with the fallback value's time, and
     * returns its selection; the caller keeps its current date when this returns null.
     */
    private Date getDateWithCalendar(SinglePromptValue fallbackValue, JButton source) {
        long savedTime = workingCalendar.getTimeInMillis();
        Calendar workingCal = (Calendar)fallbackValue.getValue();
        workingCalendar.setTime(workingCal.getTime());
        // the calendar window opens below the button that was clicked
        DateWindow dateWindow =
            new DateWindow(
                parent,
                source.getLocationOnScreen().x,
                source.getLocationOnScreen().y + source.getHeight(),
                workingCalendar.getTime(),
                promptType != 10,
                promptType == 15);
        Date date = dateWindow.getSelected();
        workingCalendar.setTimeInMillis(savedTime);
        return date;
    }

    /**
     * Preselects the radio and combos when the given range is exactly one month, one quarter or
     * one calendar week, tested in that order; any other range leaves the predefined option
     * selected. The dates are stored first, but each doClick and combo selection fires the
     * listeners, which recompute the range from the widgets, so the last selection made decides
     * the result.
     */
    void initWithRange(RangePromptValue range) {
        if (range == null) {
            return;
        }
        Calendar fromCal = Calendar.getInstance();
        Calendar toCal = Calendar.getInstance();
        fromCal.setTime(((Calendar)range.getStartValue().getValue()).getTime());
        toCal.setTime(((Calendar)range.getEndValue().getValue()).getTime());
        this.currentFromDate = fromCal.getTime();
        this.currentToDate = toCal.getTime();
        int fromDay = fromCal.get(Calendar.DAY_OF_MONTH);
        int fromDayOfWeek = fromCal.get(Calendar.DAY_OF_WEEK);
        int fromWeek = fromCal.get(Calendar.WEEK_OF_YEAR);
        int fromMonth = fromCal.get(Calendar.MONTH);
        int fromYear = fromCal.get(Calendar.YEAR);
        int toWeek = toCal.get(Calendar.WEEK_OF_YEAR);
        int toMonth = toCal.get(Calendar.MONTH);
        int toYear = toCal.get(Calendar.YEAR);
        // check monthly range
        if (fromDay == 1) {
            // Month test: the day after the end must be day 1 while the end lies in the start's
            // month and year, e.g. day 1 to day 30 of month 3 (April). The added day is taken back
            // before the next test.
            toCal.add(Calendar.DAY_OF_MONTH, 1);
            if (toCal.get(Calendar.DAY_OF_MONTH) == 1 && fromMonth == toMonth && fromYear == toYear) {
                // initialize with monthly range
                radioMonth.doClick();
                cmbMonth.setSelectedIndex(fromMonth);
                cmbYear.setSelectedItem(new Integer(fromYear));
                return;
            }
            toCal.add(Calendar.DAY_OF_MONTH, -1);
        }
        // check quarterly range
        if (fromDay == 1 && fromMonth % 3 == 0) {
            // Quarter test: the range must start on day 1 of month 0, 3, 6 or 9 and end on the
            // last day of the month two later in the same year. For example, day 1 of month 3 to
            // day 30 of month 5 is quarter index 1.
            toCal.add(Calendar.DAY_OF_MONTH, 1);
            if (toCal.get(Calendar.DAY_OF_MONTH) == 1 && fromMonth + 2 == toMonth && fromYear == toYear) {
                // initialize with quarterly range
                int quarter = fromMonth / 3;
                radioQuarter.doClick();
                cmbQuarter.setSelectedIndex(quarter);
                cmbYear.setSelectedItem(new Integer(fromYear));
                return;
            }
            toCal.add(Calendar.DAY_OF_MONTH, -1);
        }
        // check week wise range
        if (fromDayOfWeek == fromCal.getFirstDayOfWeek()) {
            // Week test: the start is the locale's first weekday, the end shares its week number,
            // and the day after the end is again a first weekday, so the end is the last day of
            // that week.
            toCal.add(Calendar.DAY_OF_MONTH, 1);
            if (toCal.get(Calendar.DAY_OF_WEEK) == fromCal.getFirstDayOfWeek() && fromWeek == toWeek) {
                // Stepping back 7 days from the day after the end lands on the start of the end's
                // week. Requiring the start's year there rejects a range that ends in the
                // same-numbered week of a later year.
                toCal.add(Calendar.DAY_OF_MONTH, -7);
                if (toCal.get(Calendar.YEAR) == fromYear) {
                    toCal.add(Calendar.DAY_OF_MONTH, 3);
                    // initialize with calendar week range
                    radioCalWeek.doClick();
                    cmbCalWeek.setSelectedIndex(fromWeek - 1);
                    cmbYear.setSelectedItem(new Integer(fromYear));
                    return;
                }
            }
            // Takes back the added day.
            toCal.add(Calendar.DAY_OF_MONTH, -1);
        }
    }

    /**
     * Wraps the current dates in a RangePromptValue for this prompt type with an empty name; the
     * declared Exception is handled by the callers.
     */
    public RangePromptValue getChosenRange() throws Exception {
        return DateUtils.createRangePromptValue("", currentFromDate, currentToDate, promptType);
    }

    /**
     * Returns null when the range is valid, otherwise a localized message. The start must be
     * strictly before the end, so equal dates get the upper-must-be-higher message; both bounds
     * must also pass the prompt's limits.
     */
    public String isRangeValid() {
        if (currentFromDate.before(currentToDate)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentFromDate);
            if (promptData.withinLimits(new SinglePromptValue(cal, "", promptType))) {
                cal = Calendar.getInstance();
                cal.setTime(currentToDate);
                if (promptData.withinLimits(new SinglePromptValue(cal, "", promptType))) {
                    return null;
                }
            }
            return Msg.getMsg("prompt.isnt_within_limits") + promptData.getRangeExplanationMsg();
        }
        return Msg.getMsg("prompt.upperMustBeHigher");
    }

    public String checkAndSave() {
        // Recomputes the range from the widgets first, so text typed without leaving the field is
        // included.
        updateChosenRange();
        String errorMsg = isRangeValid();
        if (errorMsg == null) {    // The range is valid.
            try {
                // Stored only after validation; on any failure promptData.setValues keeps its
                // earlier value.
                promptData.setValues = getChosenRange();
            } catch (Exception ex) {
                // An exception while building the value is reported as its text instead of the
                // validation result.
                return ex.toString();
            }
        }
        return errorMsg;
    }

    public JPanel getComponent() {
        return this;
    }

    /**
     * Single listener for all widgets. Selections, radio clicks, calendar buttons and focus loss
     * recompute or redisplay the range, and mouse events on the From/To captions are mirrored onto
     * radioFromTo.
     */
    private class LocalBehavior implements ItemListener, ActionListener, MouseListener, FocusListener {

        /**
         * Set by methods that change widgets programmatically. Only itemStateChanged checks it, so
         * action and focus events are never muted.
         */
        private boolean isChanging = false;

        /**
         * Recomputes and redisplays the range for user selections; the display update runs muted,
         * so its own combo writes don't re-enter here.
         */
        public void itemStateChanged(ItemEvent event) {
            if (!isChanging) {
                updateChosenRange();
                updateFromToDisplay();
            }
        }

        /**
         * Radio clicks update the enabled inputs, move the year panel for year-based options and
         * recompute the range. Calendar buttons set one bound from the DateWindow. Every path ends
         * by refreshing the display.
         */
        public void actionPerformed(ActionEvent event) {
            Object src = event.getSource();
            if (src == radioCalWeek || src == radioFromTo || src == radioMonth || src == radioPredefined || src == radioQuarter) {
                updateEnabledStates();
                if (src == radioCalWeek || src == radioMonth || src == radioQuarter) {
                    updateYearPosition();
                }
                updateChosenRange();
            } else if (src == btnCalFrom) {
                // The calendar opens at the current start; if building the range throws, the
                // current time is used instead.
                SinglePromptValue fallbackValue = null;
                try {
                    fallbackValue = getChosenRange().getStartValue();
                } catch (Exception ex) {
                    fallbackValue = new SinglePromptValue(Calendar.getInstance(), "", promptType);
                }
                Date chosen = getDateWithCalendar(fallbackValue, btnCalFrom);
                if (chosen != null) {
                    currentFromDate = chosen;
                }
            } else if (src == btnCalTo) {
                // Same as for the start, using the current end as the calendar's initial date.
                SinglePromptValue fallbackValue = null;
                try {
                    fallbackValue = getChosenRange().getEndValue();
                } catch (Exception ex) {
                    fallbackValue = new SinglePromptValue(Calendar.getInstance(), "", promptType);
                }
                Date chosen = getDateWithCalendar(fallbackValue, btnCalTo);
                if (chosen != null) {
                    currentToDate = chosen;
                }
            }
            updateFromToDisplay();
        }

        /**
         * Each mouse handler re-dispatches the event to radioFromTo with the same id, time,
         * modifiers, click count and popup flag at point 0,0. Hovering and clicking the captions
         * then look and act as on the radio, and repaint shows the state change.
         */
        public void mouseEntered(MouseEvent event) {
            radioFromTo.dispatchEvent(
                new MouseEvent(
                    radioFromTo,
                    event.getID(),
                    event.getWhen(),
                    event.getModifiers(),
                    0,
                    0,
                    event.getClickCount(),
                    event.isPopupTrigger()));
            radioFromTo.repaint();
        }

        public void mouseExited(MouseEvent event) {
            radioFromTo.dispatchEvent(
                new MouseEvent(
                    radioFromTo,
                    event.getID(),
                    event.getWhen(),
                    event.getModifiers(),
                    0,
                    0,
                    event.getClickCount(),
                    event.isPopupTrigger()));
            radioFromTo.repaint();
        }

        public void mouseClicked(MouseEvent event) {
            radioFromTo.dispatchEvent(
                new MouseEvent(
                    radioFromTo,
                    event.getID(),
                    event.getWhen(),
                    event.getModifiers(),
                    0,
                    0,
                    event.getClickCount(),
                    event.isPopupTrigger()));
            radioFromTo.repaint();
        }

        public void mousePressed(MouseEvent event) {
            radioFromTo.dispatchEvent(
                new MouseEvent(
                    radioFromTo,
                    event.getID(),
                    event.getWhen(),
                    event.getModifiers(),
                    0,
                    0,
                    event.getClickCount(),
                    event.isPopupTrigger()));
            radioFromTo.repaint();
        }

        public void mouseReleased(MouseEvent event) {
            radioFromTo.dispatchEvent(
                new MouseEvent(
                    radioFromTo,
                    event.getID(),
                    event.getWhen(),
                    event.getModifiers(),
                    0,
                    0,
                    event.getClickCount(),
                    event.isPopupTrigger()));
            radioFromTo.repaint();
        }

        /**
         * Nothing happens on focus gain; typed values are only read when focus leaves.
         */
        public void focusGained(FocusEvent event) {};

        /**
         * Leaving a from/to text field or the editor of a from/to or year combo applies what was
         * typed and refreshes the display.
         */
        public void focusLost(FocusEvent event) {
            updateChosenRange();
            updateFromToDisplay();
        }
    }
}
