package com.inet.viewer;

import com.inet.viewer.widgets.ArrowButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

/**
 * A small modal calendar window to pick a date and/or a time of day. It shows a month with its
 * days (arrows change the month) and a time spinner; OK or a double click on a day takes the value,
 * Cancel or Escape takes none. The constructor returns when the window is closed; the choice is
 * then read with {@link #getSelected()}.
 */
public class DateWindow extends JDialog {

    /**
     * Always the first day of the shown month. Chosen holds the picked day together with the time
     * of day.
     */
    private final Calendar month = Calendar.getInstance();

    private final Calendar chosen = Calendar.getInstance();

    private final boolean showDate;

    private final JLabel monthLabel = new JLabel( "", SwingConstants.CENTER );

    private final JPanel dayPanel = new JPanel( new GridLayout( 0, 7, 1, 1 ) );

    private JSpinner timeSpinner;

    private Date selected;

    /**
     * Creates the window at the given place on the screen and shows it until the user closes it.
     * @param owner the dialog the window belongs to
     * @param screenX the left edge on the screen
     * @param screenY the top edge on the screen
     * @param preselect the date and time shown first, null for now
     * @param showDate true to pick a day
     * @param showTime true to pick a time of day
     */
    public DateWindow( JDialog owner, int screenX, int screenY, Date preselect, boolean showDate, boolean showTime ) {
        // Modal, so setVisible at the end of the constructor blocks until the window is closed.
        super( owner, Msg.getMsg( "prompt.open_calendar" ), true );
        this.showDate = showDate;
        if( preselect != null ) {
            chosen.setTime( preselect );
        }
        month.setTime( chosen.getTime() );
        month.set( Calendar.DAY_OF_MONTH, 1 );

        JPanel content = new JPanel( new BorderLayout( 5, 5 ) );
        content.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        if( showDate ) {
            JPanel monthPanel = new JPanel( new BorderLayout() );
            ArrowButton previous = new ArrowButton( SwingConstants.WEST );
            previous.setName( "dateWindow.previousMonth" );
            previous.addActionListener( e -> changeMonth( -1 ) );
            ArrowButton next = new ArrowButton( SwingConstants.EAST );
            next.setName( "dateWindow.nextMonth" );
            next.addActionListener( e -> changeMonth( 1 ) );
            monthPanel.add( previous, BorderLayout.WEST );
            monthPanel.add( monthLabel, BorderLayout.CENTER );
            monthPanel.add( next, BorderLayout.EAST );
            content.add( monthPanel, BorderLayout.NORTH );
            content.add( dayPanel, BorderLayout.CENTER );
            fillDays();
        }
        // The time spinner is also shown when no date is picked, so the window always has
        // something to choose.
        if( showTime || !showDate ) {
            // The spinner holds a whole date, but close reads only its hours, minutes and seconds.
            timeSpinner = new JSpinner( new SpinnerDateModel( chosen.getTime(), null, null, Calendar.MINUTE ) );
            timeSpinner.setEditor( new JSpinner.DateEditor( timeSpinner, "HH:mm:ss" ) );
            timeSpinner.setName( "dateWindow.time" );
            content.add( timeSpinner, BorderLayout.SOUTH );
        }

        JButton ok = new JButton( Msg.getMsg( "ok" ) );
        ok.setName( "dateWindow.ok" );
        ok.addActionListener( e -> close( true ) );
        JButton cancel = new JButton( Msg.getMsg( "cancel" ) );
        cancel.setName( "dateWindow.cancel" );
        cancel.addActionListener( e -> close( false ) );
        JPanel buttons = new JPanel();
        buttons.add( ok );
        buttons.add( cancel );

        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( content, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
        getRootPane().setDefaultButton( ok );
        // Escape anywhere in the window cancels, like the Cancel button.
        getRootPane().registerKeyboardAction( e -> close( false ), KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW );
        // Closing with the window frame leaves selected null, the same as Cancel.
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        pack();
        setLocation( screenX, screenY );
        // Runs after pack and setLocation, because it needs the final size and position.
        keepOnScreen();
        setVisible( true );
    }

    /**
     * @return the chosen date and time, or null if the window was closed without a choice
     */
    public Date getSelected() {
        return selected;
    }

    /**
     * Moves the window into the bounds of its screen if it reaches over an edge.
     */
    private void keepOnScreen() {
        GraphicsConfiguration config = getGraphicsConfiguration();
        if( config == null ) {
            return;
        }
        Rectangle screen = config.getBounds();
        Rectangle bounds = getBounds();
        // Clamps into the screen. A window larger than the screen is aligned to the left and top
        // edges, because max is applied last.
        int x = Math.max( screen.x, Math.min( bounds.x, screen.x + screen.width - bounds.width ) );
        int y = Math.max( screen.y, Math.min( bounds.y, screen.y + screen.height - bounds.height ) );
        setLocation( x, y );
    }

    /**
     * Shows the previous or next month.
     * @param delta -1 for the previous month, 1 for the next
     */
    private void changeMonth( int delta ) {
        month.add( Calendar.MONTH, delta );
        fillDays();
        dayPanel.revalidate();
        dayPanel.repaint();
    }

    /**
     * Fills the day grid of the shown month: the names of the weekdays, then one button per day,
     * starting in the column of its weekday. The chosen day is selected.
     */
    private void fillDays() {
        dayPanel.removeAll();
        monthLabel.setText( new SimpleDateFormat( "MMMM yyyy" ).format( month.getTime() ) );
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        int first = month.getFirstDayOfWeek();
        for( int i = 0; i < 7; i++ ) {
            // The weekday names are indexed 1 to 7. With Monday first (2), i = 6 gives (1 + 6) % 7
            // + 1 = 1, Sunday.
            dayPanel.add( new JLabel( weekdays[(first - 1 + i) % 7 + 1], SwingConstants.CENTER ) );
        }
        // The blank cells before day 1. A month starting on Wednesday (4) with Monday first (2)
        // gets 2 blanks.
        int offset = (month.get( Calendar.DAY_OF_WEEK ) - first + 7) % 7;
        for( int i = 0; i < offset; i++ ) {
            dayPanel.add( new JLabel() );
        }
        ButtonGroup group = new ButtonGroup();
        int days = month.getActualMaximum( Calendar.DAY_OF_MONTH );
        // A day is marked only when the shown month is the month of the chosen date.
        boolean chosenMonth = month.get( Calendar.YEAR ) == chosen.get( Calendar.YEAR ) && month.get( Calendar.MONTH ) == chosen.get( Calendar.MONTH );
        for( int day = 1; day <= days; day++ ) {
            final int dayOfMonth = day;
            JToggleButton button = new JToggleButton( new AbstractAction( String.valueOf( day ) ) {
                public void actionPerformed( ActionEvent e ) {
                    // Sets only the date; the time fields of chosen stay as they are.
                    chosen.set( month.get( Calendar.YEAR ), month.get( Calendar.MONTH ), dayOfMonth );
                }
            } );
            button.setName( "dateWindow.day" + day );
            button.setMargin( new Insets( 1, 1, 1, 1 ) );
            button.setPreferredSize( new Dimension( 32, 22 ) );
            button.addMouseListener( new MouseAdapter() {
                @Override
                public void mouseClicked( MouseEvent e ) {
                    // The first click has already set the day through the action, so a double
                    // click takes it at once.
                    if( e.getClickCount() == 2 ) {
                        close( true );
                    }
                }
            } );
            group.add( button );
            button.setSelected( chosenMonth && day == chosen.get( Calendar.DAY_OF_MONTH ) );
            dayPanel.add( button );
        }
    }

    /**
     * Closes the window.
     * @param take true to take the chosen day and time as the selection
     */
    private void close( boolean take ) {
        if( take ) {
            Calendar result = Calendar.getInstance();
            result.setTime( chosen.getTime() );
            if( timeSpinner != null ) {
                Calendar time = Calendar.getInstance();
                time.setTime( (Date)timeSpinner.getValue() );
                result.set( Calendar.HOUR_OF_DAY, time.get( Calendar.HOUR_OF_DAY ) );
                result.set( Calendar.MINUTE, time.get( Calendar.MINUTE ) );
                result.set( Calendar.SECOND, time.get( Calendar.SECOND ) );
                result.set( Calendar.MILLISECOND, 0 );
            } else if( showDate ) {
                DateUtils.resetTime( result );
            }
            // Only OK and the double click set selected; otherwise it stays null.
            selected = result.getTime();
        }
        dispose();
    }
}
