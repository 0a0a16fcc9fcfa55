package com.inet.viewer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

/**
 * Date helpers of the date prompts: four digit year patterns, the items of the calendar week,
 * year and predefined range boxes, and the creation of date ranges.
 */
public class DateUtils {

    /** The message keys of the predefined ranges, in the order of {@link #getPredefinedItems(int)}. */
    private static final String[] PREDEFINED_KEYS = { "prompt.today", "prompt.yesterday", "prompt.this_week", "prompt.this_month",
                    "prompt.last_month", "prompt.this_quarter", "prompt.last_quarter", "prompt.this_year", "prompt.last_year" };

    /**
     * No instances.
     */
    private DateUtils() {
    }

    /**
     * Changes the year of the pattern of a {@link SimpleDateFormat} to four digits, for example
     * M/d/yy to M/d/yyyy. Other formats stay as they are.
     * @param format the format to change
     */
    public static void ensureFourDigitYearPattern( DateFormat format ) {
        if( format instanceof SimpleDateFormat ) {
            SimpleDateFormat simple = (SimpleDateFormat)format;
            String pattern = simple.toPattern();
            // Every run of y becomes yyyy, so both y and yy turn into a four digit year.
            String fourDigits = pattern.replaceAll( "y+", "yyyy" );
            if( !fourDigits.equals( pattern ) ) {
                simple.applyPattern( fourDigits );
            }
        }
    }

    /**
     * Sets the time of day of the calendar to midnight.
     * @param cal the calendar to change
     */
    public static void resetTime( Calendar cal ) {
        cal.set( Calendar.HOUR_OF_DAY, 0 );
        cal.set( Calendar.MINUTE, 0 );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0 );
    }

    /**
     * Returns the items of the calendar week box of a year, one per week: the week number and its
     * first and last day. The item of week n has the index n - 1.
     * @param year the year
     * @return the texts of the weeks
     */
    public static Vector getCalWeekItems( int year ) {
        Calendar cal = Calendar.getInstance();
        resetTime( cal );
        // The time is reset before the fields are set, so each week starts at midnight.
        cal.set( Calendar.YEAR, year );
        cal.set( Calendar.DAY_OF_YEAR, 1 );
        // The number of weeks (52 or 53) depends on the first day of week and the minimal days of
        // the default locale.
        int weeks = cal.getActualMaximum( Calendar.WEEK_OF_YEAR );
        DateFormat format = DateFormat.getDateInstance( DateFormat.MEDIUM );
        Vector items = new Vector();
        for( int week = 1; week <= weeks; week++ ) {
            // The year is set again each round, because adding 6 days in the previous round can
            // move the calendar into the next year.
            cal.set( Calendar.YEAR, year );
            cal.set( Calendar.WEEK_OF_YEAR, week );
            // Week 1 can start in the previous year, so the first item's start date may lie before
            // the year.
            cal.set( Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() );
            String from = format.format( cal.getTime() );
            cal.add( Calendar.DAY_OF_YEAR, 6 );
            items.add( week + " (" + from + " - " + format.format( cal.getTime() ) + ")" );
        }
        return items;
    }

    /**
     * Returns the years of the year box: the given number of years up to the next year.
     * @param count the number of years
     * @return the years as Integer, ascending
     */
    public static Vector getYearItems( int count ) {
        int nextYear = Calendar.getInstance().get( Calendar.YEAR ) + 1;
        Vector items = new Vector();
        // With count 3 the years run from this year minus one up to next year. A count of 0 or
        // less gives an empty list.
        for( int year = nextYear - count + 1; year <= nextYear; year++ ) {
            items.add( Integer.valueOf( year ) );
        }
        return items;
    }

    /**
     * Returns the predefined ranges relative to today: today, yesterday, this week, this month,
     * last month, this quarter, last quarter, this year, last year. Both limits are included; their
     * values are Calendar objects. For datetime prompts the end is the last second of its day.
     * @param promptType the prompt type, 9 date or 15 datetime
     * @return the ranges, shown by their description
     */
    public static Collection getPredefinedItems( int promptType ) {
        Collection items = new ArrayList();
        Calendar today = Calendar.getInstance();
        resetTime( today );
        for( int i = 0; i < PREDEFINED_KEYS.length; i++ ) {
            // Every range gets its own clones, so the shared today value is never changed.
            Calendar from = (Calendar)today.clone();
            Calendar to = (Calendar)today.clone();
            switch( i ) {
                case 1 : // yesterday
                    from.add( Calendar.DAY_OF_YEAR, -1 );
                    to.add( Calendar.DAY_OF_YEAR, -1 );
                    break;
                case 2 : // this week
                    from.set( Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek() );
                    // If the first day of the week resolves to a date after today, it steps back
                    // one week so the range holds today.
                    if( from.after( today ) ) {
                        from.add( Calendar.DAY_OF_YEAR, -7 );
                    }
                    to.setTime( from.getTime() );
                    to.add( Calendar.DAY_OF_YEAR, 6 );
                    break;
                case 3 : // this month
                case 4 : // last month
                    from.set( Calendar.DAY_OF_MONTH, 1 );
                    // Day 1 is set before a month is subtracted, so the range always starts on the
                    // first of a month.
                    from.add( Calendar.MONTH, i == 4 ? -1 : 0 );
                    to.setTime( from.getTime() );
                    to.set( Calendar.DAY_OF_MONTH, to.getActualMaximum( Calendar.DAY_OF_MONTH ) );
                    break;
                case 5 : // this quarter
                case 6 : // last quarter
                    from.set( Calendar.DAY_OF_MONTH, 1 );
                    // Rounds down to the first month of the quarter: May (month 4) gives 3, which
                    // is April.
                    from.set( Calendar.MONTH, from.get( Calendar.MONTH ) / 3 * 3 );
                    from.add( Calendar.MONTH, i == 6 ? -3 : 0 );
                    to.setTime( from.getTime() );
                    to.add( Calendar.MONTH, 2 );
                    // Adding 2 months, then taking the last day, ends the quarter; April gives
                    // June 30.
                    to.set( Calendar.DAY_OF_MONTH, to.getActualMaximum( Calendar.DAY_OF_MONTH ) );
                    break;
                case 7 : // this year
                case 8 : // last year
                    from.set( Calendar.DAY_OF_YEAR, 1 );
                    from.add( Calendar.YEAR, i == 8 ? -1 : 0 );
                    to.setTime( from.getTime() );
                    to.set( Calendar.DAY_OF_YEAR, to.getActualMaximum( Calendar.DAY_OF_YEAR ) );
                    break;
                default : // today
            }
            // Only the low 7 bits give the type, so higher flag bits are ignored; for example 143
            // counts as 15, datetime. Date ranges end at midnight of their last day.
            if( promptType % 128 == 15 ) {
                to.set( Calendar.HOUR_OF_DAY, 23 );
                to.set( Calendar.MINUTE, 59 );
                to.set( Calendar.SECOND, 59 );
            }
            RangePromptValue range = new RangePromptValue( new SinglePromptValue( from, "", promptType ), new SinglePromptValue( to, "", promptType ), true, true, Msg.getMsg( PREDEFINED_KEYS[i] ), promptType );
            // The range is shown by its description only, not by its limits.
            range.setOnlyDescription( true );
            items.add( range );
        }
        return items;
    }

    /**
     * Creates a date range that includes both limits.
     * @param description the text shown for the range
     * @param from the start
     * @param to the end
     * @param type the prompt type
     * @return the range with Calendar values
     * @throws IllegalArgumentException if a limit is missing
     */
    public static RangePromptValue createRangePromptValue( String description, Date from, Date to, int type ) {
        // Both limits are required; a missing one throws, with the invalid value message as text.
        if( from == null || to == null ) {
            throw new IllegalArgumentException( Msg.getMsg( "prompt.invalid_value" ) );
        }
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime( from );
        Calendar toCal = Calendar.getInstance();
        toCal.setTime( to );
        return new RangePromptValue( new SinglePromptValue( fromCal, "", type ), new SinglePromptValue( toCal, "", type ), true, true, description, type );
    }
}
