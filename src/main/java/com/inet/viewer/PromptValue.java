package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * The value of a report prompt (a report parameter): a single value, a range or a list of values.
 * Every value has a prompt type (6 number, 7 currency, 8 boolean, 9 date, 10 time, 11 string,
 * 14 binary, 15 datetime; 128 is added for a prompt that takes several values) and an optional
 * description that is shown instead of the value.
 */
@JsonData
@PublicApi
public abstract class PromptValue implements Serializable {

    /**
     * Stored values only deserialize while this number stays the same.
     */
    private static final long serialVersionUID = 2087316254418113L;

    /**
     * The format of number values, in the default locale.
     */
    public static final NumberFormat NUMBERFORMAT = NumberFormat.getInstance();

    /**
     * The format of date values: the short date of the default locale with a four digit year.
     */
    public static final DateFormat DATEFORMAT = DateFormat.getDateInstance( DateFormat.SHORT );

    /**
     * The format of time values, in the default locale.
     */
    public static final DateFormat TIMEFORMAT = DateFormat.getTimeInstance( DateFormat.MEDIUM );

    /**
     * The datetime format with a four digit year and without seconds.
     */
    public static final DateFormat DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );

    /**
     * The datetime format with a four digit year and with seconds.
     */
    public static final DateFormat DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM );

    static {
        // This block has to stay above DATETIMEFORMAT. Static fields are set in textual order, so
        // the fallback formatter gets the formats only after their year pattern has been set to
        // four digits.
        DateUtils.ensureFourDigitYearPattern( DATEFORMAT );
        DateUtils.ensureFourDigitYearPattern( DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS );
        DateUtils.ensureFourDigitYearPattern( DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS );
    }

    /**
     * The format of datetime values, a {@link FallbackFormatter}: it reads a datetime with or without
     * seconds, or a date alone; which of the two datetime forms it writes is set with
     * {@link FallbackFormatter#setOutputFormat(DateFormat)}.
     */
    public static final DateFormat DATETIMEFORMAT = new FallbackFormatter( (SimpleDateFormat)DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS, DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS, DATEFORMAT );

    /**
     * The type is fixed at construction. When PromptData reads a list, the list gets the full type
     * with 128 added and its elements get the base type.
     */
    private final int type;

    private String description;

    private boolean onlyDescription;

    /**
     * Creates a value of the given prompt type without a description.
     * @param type the prompt type
     */
    public PromptValue( int type ) {
        this( null, type );
    }

    /**
     * Creates a value of the given prompt type.
     * @param description the text shown for the value, can be null or empty
     * @param type the prompt type
     */
    public PromptValue( String description, int type ) {
        this.description = description;
        this.type = type;
    }

    /**
     * Returns the display text of a value, or an empty string for null.
     * @param value the value, can be null
     * @return the text of {@link #getValueString()}
     */
    public static String getValueString( PromptValue value ) {
        // Null gives an empty string, so a missing limit can still be appended to a message.
        return value == null ? "" : value.getValueString();
    }

    /**
     * @return the prompt type of the value
     */
    public int getType() {
        return type;
    }

    /**
     * @return the description of the value, can be null
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of the value.
     * @param description the text shown for the value
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * @return true if only the description is shown to the user, not the value
     */
    public boolean isOnlyDescription() {
        return onlyDescription;
    }

    /**
     * Sets whether only the description is shown to the user.
     * @param onlyDescription true to hide the value behind its description
     */
    public void setOnlyDescription( boolean onlyDescription ) {
        this.onlyDescription = onlyDescription;
    }

    /**
     * @return the value object
     */
    public abstract Object getValue();

    /**
     * @return the value as display text in the formats of the default locale
     */
    public abstract String getValueString();

    /**
     * @return the value in the formula form that is sent to the server, for example Date(2005,10,12)
     */
    public abstract String getStringRepresentation();

    /**
     * @return the value as the Java type of the SQL column type
     */
    public abstract Object getSQLTypedValue();

    /**
     * Sets the start value of the type.
     */
    abstract void initValue();

    /**
     * Returns the text shown in lists and boxes: the description if the value has one and is shown
     * only by its description, "description (value)" if it has one, else the display text of the value.
     * @return the text of the value
     */
    @Override
    public String toString() {
        // An empty description counts as none, so onlyDescription has no effect in that case.
        if( description == null || description.length() == 0 ) {
            return getValueString();
        }
        if( onlyDescription ) {
            return description;
        }
        // For example, the description Germany with the value DE gives "Germany (DE)".
        return description + " (" + getValueString() + ")";
    }
}
