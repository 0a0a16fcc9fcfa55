package com.inet.viewer;

import com.inet.annotations.PublicApi;

import java.io.Serializable;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A prompt (report parameter) that the server asks for: its name, the text shown to the user, its
 * type (see {@link PromptValue}), which kinds of values it takes (single values, ranges, several
 * values), its default values, limits and the value chosen so far. The prompt dialog shows one
 * panel per prompt; the panels store the chosen value with {@link #setValues(PromptValue)}.
 */
@PublicApi
public class PromptData implements Serializable {

    /**
     * Stored prompt data only deserializes while this number stays the same, so change it only
     * when the serialized form is no longer compatible.
     */
    private static final long serialVersionUID = 3377906113628475L;

    /** The operator between the limits of a range in the formula text: to, _to, to_ or _to_. */
    private static final Pattern RANGE_OPERATOR = Pattern.compile( "\\s(_?)to(_?)\\s" );

    /** The formula form of date, time and datetime values, for example Date(2005,10,12). */
    private static final Pattern DATE_FUNCTION = Pattern.compile( "(?i)(Date|Time|DateTime)\\s*\\(([-\\d\\s,]*)\\)" );

    String name;

    String promptText;

    int type;

    /**
     * discrete and changeable start true, so the three-argument constructor gives a changeable
     * prompt for one single value; range, multipleAllowed and password start false.
     */
    boolean discrete = true;

    boolean range;

    boolean multipleAllowed;

    boolean changeable = true;

    boolean password;

    /** The default values, {@link SinglePromptValue} or {@link RangePromptValue}; never null. */
    Vector defaultValues = new Vector();

    /** The lowest allowed value, null for none. */
    PromptValue minValue;

    /** The highest allowed value, null for none. */
    PromptValue maxValue;

    /** The current value of the prompt, null if none is chosen yet. */
    PromptValue setValues;

    /** True if the prompt is not asked and not filled with remembered values. */
    boolean skipThisPrompt;

    /**
     * Creates a prompt that takes one single value, is changeable and has no defaults or limits.
     * @param name the name of the prompt, the key of its value in the report properties is "prompt" + name
     * @param promptText the text shown to the user, null to show the name
     * @param type the prompt type, see {@link PromptValue}
     */
    public PromptData( String name, String promptText, int type ) {
        this.name = name;
        this.promptText = promptText;
        this.type = type;
    }

    /**
     * Creates a prompt without defaults or limits.
     * @param name the name of the prompt, the key of its value in the report properties is "prompt" + name
     * @param promptText the text shown to the user, null to show the name
     * @param type the prompt type, see {@link PromptValue}
     * @param discrete true if the prompt takes single values
     * @param range true if the prompt takes ranges
     * @param multipleAllowed true if the prompt takes a list of several values
     * @param changeable true if the user may enter other values than the defaults
     * @param password true if the input is hidden like a password
     */
    public PromptData( String name, String promptText, int type, boolean discrete, boolean range, boolean multipleAllowed, boolean changeable, boolean password ) {
        this( name, promptText, type );
        this.discrete = discrete;
        this.range = range;
        this.multipleAllowed = multipleAllowed;
        this.changeable = changeable;
        this.password = password;
    }

    /**
     * @return the name of the prompt, can be null
     */
    public String getName() {
        return name;
    }

    /**
     * @return the text shown to the user; the name if there is no text
     */
    public String getPromptText() {
        // An empty text counts as missing, so the label falls back to the name in that case too.
        return promptText == null || promptText.length() == 0 ? name : promptText;
    }

    /**
     * @return the prompt type, see {@link PromptValue}
     */
    public int getType() {
        return type;
    }

    /**
     * @return true if the prompt takes single values
     */
    public boolean isDiscrete() {
        return discrete;
    }

    /**
     * @return true if the prompt takes ranges
     */
    public boolean isRange() {
        return range;
    }

    /**
     * @return true if the prompt takes a list of several values
     */
    public boolean isMultipleAllowed() {
        return multipleAllowed;
    }

    /**
     * @return true if the user may enter other values than the defaults
     */
    public boolean isChangeable() {
        return changeable;
    }

    /**
     * @return the default values, {@link SinglePromptValue} or {@link RangePromptValue}; never null
     */
    public Vector getDefaultValuesField() {
        return defaultValues;
    }

    /**
     * @param defaultValues the default values, {@link SinglePromptValue} or {@link RangePromptValue}; null for none
     */
    public void setDefaultValues( Vector defaultValues ) {
        // Null is replaced so that getDefaultValuesField keeps its promise of never returning
        // null. The vector passed in is kept as it is, not copied.
        this.defaultValues = defaultValues == null ? new Vector() : defaultValues;
    }

    /**
     * Sets the limits of the values.
     * @param minValue the lowest allowed value, null for none
     * @param maxValue the highest allowed value, null for none
     */
    public void setLimits( PromptValue minValue, PromptValue maxValue ) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * @return the current value of the prompt, null if none is chosen
     */
    public PromptValue getPromptValueObject() {
        return setValues;
    }

    /**
     * @param value the current value of the prompt
     */
    public void setValues( PromptValue value ) {
        this.setValues = value;
    }

    /**
     * @param skipThisPrompt true if the prompt is not asked
     */
    public void setSkipThisPrompt( boolean skipThisPrompt ) {
        this.skipThisPrompt = skipThisPrompt;
    }

    /**
     * Checks a value against the limits of the prompt. A range is within the limits if both of its
     * limits are, a list if all of its elements are. Without limits every value is within.
     * @param value the value, a single value, a range or a list
     * @return true if the value is within the limits
     */
    public boolean withinLimits( PromptValue value ) {
        // A list is within if each element is, so an empty list is always within. Elements may
        // themselves be ranges.
        if( value instanceof MultiPromptValue ) {
            for( Object element : ((MultiPromptValue)value).getValues() ) {
                if( !withinLimits( (PromptValue)element ) ) {
                    return false;
                }
            }
            return true;
        }
        // A range with a null limit passes on that side, because null counts as within below.
        if( value instanceof RangePromptValue ) {
            return withinLimits( ((RangePromptValue)value).getStartValue() ) && withinLimits( ((RangePromptValue)value).getEndValue() );
        }
        // A missing value or an empty single value counts as within, so a prompt with no chosen
        // value passes the check.
        if( value == null || value.getValue() == null ) {
            return true;
        }
        // A limit whose own value is null compares as equal in compare, so it restricts nothing.
        return (minValue == null || compare( value.getValue(), minValue.getValue() ) >= 0)
            && (maxValue == null || compare( value.getValue(), maxValue.getValue() ) <= 0);
    }

    /**
     * Compares two values of the same kind; values that can not be compared count as equal.
     */
    private static int compare( Object value, Object limit ) {
        // Numbers compare by their double value, so an Integer 5 equals a Double 5.0.
        // Double.compare puts NaN above every number.
        if( value instanceof Number && limit instanceof Number ) {
            return Double.compare( ((Number)value).doubleValue(), ((Number)limit).doubleValue() );
        }
        // Calendars are turned into Dates so that a Calendar value can be compared with a Date or
        // java.sql.Time limit.
        if( value instanceof Calendar ) {
            value = ((Calendar)value).getTime();
        }
        if( limit instanceof Calendar ) {
            limit = ((Calendar)limit).getTime();
        }
        if( value instanceof Date && limit instanceof Date ) {
            return Long.compare( ((Date)value).getTime(), ((Date)limit).getTime() );
        }
        // Other Comparables compare only with an object of exactly the same class. Anything else
        // returns 0, which passes both the minimum and the maximum check.
        if( value instanceof Comparable && limit != null && value.getClass() == limit.getClass() ) {
            return ((Comparable)value).compareTo( limit );
        }
        return 0;
    }

    /**
     * Returns the text that tells the limits of the prompt, to be shown after the message that a
     * value is not within the limits.
     * @return the text with the minimum and maximum, empty if the prompt has no limits
     */
    public String getRangeExplanationMsg() {
        if( minValue == null && maxValue == null ) {
            return "";
        }
        // The leading line break puts the limits on a line of their own below the message, and two
        // spaces separate them. For example "\nmin: 1  max: 10", with the labels that Msg returns.
        StringBuilder msg = new StringBuilder( "\n" );
        if( minValue != null ) {
            msg.append( Msg.getMsg( "min" ) ).append( ": " ).append( PromptValue.getValueString( minValue ) );
        }
        if( maxValue != null ) {
            if( minValue != null ) {
                msg.append( "  " );
            }
            msg.append( Msg.getMsg( "max" ) ).append( ": " ).append( PromptValue.getValueString( maxValue ) );
        }
        return msg.toString();
    }

    /**
     * Reads a value of this prompt from the text of a report property, in the form that
     * {@link PromptValue#getStringRepresentation()} writes: a single value (<code>1.5</code>,
     * <code>true</code>, <code>'text'</code> or unquoted text, <code>Date(2005,10,12)</code>,
     * <code>Time(14,35,0)</code>, <code>DateTime(2005,10,12,14,35,0)</code>), a range
     * (<code>1.0 to 5.0</code>, with <code>_to</code> / <code>to_</code> for an excluded limit) or a
     * list of these in brackets.
     * @param text the text of the property
     * @return the value, or null if the text does not fit the type of the prompt
     */
    public PromptValue createFromURLPropertyValue( String text ) {
        if( text == null ) {
            return null;
        }
        // The 128 that marks a multi-value prompt is removed, so the elements are read with the
        // base type: 134 gives 6. The list itself keeps the full type.
        int valueType = type % 128;
        try {
            String trimmed = text.trim();
            String masked = maskNested( trimmed );
            // The closing bracket is checked on the masked text, so a bracket inside quotes does
            // not count: ['x] is not read as a list.
            if( trimmed.startsWith( "[" ) && masked.endsWith( "]" ) ) {
                String inner = trimmed.substring( 1, trimmed.length() - 1 );
                Vector values = new Vector();
                // [] and [ ] give an empty list. An empty element between two commas becomes an
                // empty value of the type.
                if( inner.trim().length() > 0 ) {
                    for( String element : splitList( inner ) ) {
                        values.add( parseElement( element, valueType ) );
                    }
                }
                return new MultiPromptValue( values, "", type );
            }
            return parseElement( trimmed, valueType );
        } catch( Exception e ) {
            ViewerUtils.debug( "prompt " + name + ": cannot read the value " + text + ": " + e );
            return null;
        }
    }

    /**
     * Reads a single value or a range.
     */
    private static PromptValue parseElement( String text, int valueType ) throws Exception {
        text = text.trim();
        // The operator is searched in the masked text, so " to " inside quotes or brackets does
        // not split the value. Masking keeps the length, so the match positions fit the original
        // text. The first operator found wins, and whitespace is needed on both sides of it.
        Matcher matcher = RANGE_OPERATOR.matcher( maskNested( text ) );
        if( matcher.find() ) {
            SinglePromptValue start = parseSingle( text.substring( 0, matcher.start() ), valueType );
            SinglePromptValue end = parseSingle( text.substring( matcher.end() ), valueType );
            // An underscore before "to" excludes the start, and one after it excludes the end: "1
            // _to 5" includes 5 but not 1.
            return new RangePromptValue( start, end, matcher.group( 1 ).length() == 0, matcher.group( 2 ).length() == 0, valueType );
        }
        return parseSingle( text, valueType );
    }

    /**
     * Reads a single value in the formula form of its type.
     */
    private static SinglePromptValue parseSingle( String text, int valueType ) throws Exception {
        text = text.trim();
        // Empty text gives an empty value of the type, except for strings, where it is the empty
        // string.
        if( text.length() == 0 && valueType != 11 ) {
            return new SinglePromptValue( valueType );
        }
        switch( valueType ) {
            case 6 :
            case 7 :
                if( text.equals( "'<'" ) ) {
                    return new SinglePromptValue( Double.valueOf( Double.POSITIVE_INFINITY ), "", valueType );
                }
                if( text.equals( "'>'" ) ) {
                    return new SinglePromptValue( Double.valueOf( Double.NEGATIVE_INFINITY ), "", valueType );
                }
                // Double.valueOf reads the formula form with a dot, not the locale format: "1.5"
                // works and "1,5" throws.
                return new SinglePromptValue( Double.valueOf( text ), "", valueType );
            case 8 :
                // Boolean.valueOf would turn any other word into false, so other text is rejected
                // first.
                if( !text.equalsIgnoreCase( "true" ) && !text.equalsIgnoreCase( "false" ) ) {
                    throw new IllegalArgumentException( text );
                }
                return new SinglePromptValue( Boolean.valueOf( text ), "", valueType );
            case 9 :
            case 10 :
            case 15 :
                int[] fields = parseDateFunction( text );
                Calendar cal = Calendar.getInstance();
                // clear() zeroes every field not set below, so a date is at midnight with no
                // milliseconds.
                cal.clear();
                if( fields.length == 3 && valueType == 10 ) {
                    // A time is placed on 1 January 1970 in the default time zone.
                    cal.set( 1970, Calendar.JANUARY, 1, fields[0], fields[1], fields[2] );
                    return new SinglePromptValue( new Time( cal.getTimeInMillis() ), "", valueType );
                }
                if( fields.length == 3 ) {
                    // The month in the text is 1-based and Calendar's is 0-based, so
                    // Date(2005,10,12) is 12 October 2005. Calendar is lenient by default, so
                    // Date(2005,13,1) rolls over into January 2006.
                    cal.set( fields[0], fields[1] - 1, fields[2] );
                } else if( fields.length == 6 && valueType != 10 ) {
                    cal.set( fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5] );
                } else {
                    throw new IllegalArgumentException( text );
                }
                return new SinglePromptValue( cal, "", valueType );
            case 11 :
                // Quotes are removed only when both ends have one, and doubled quotes inside
                // become one: 'it''s' gives it's. The length check keeps a lone quote as the text
                // itself.
                if( text.length() >= 2 && text.startsWith( "'" ) && text.endsWith( "'" ) ) {
                    text = text.substring( 1, text.length() - 1 ).replace( "''", "'" );
                }
                return new SinglePromptValue( text, "", valueType );
            default :
                // Other types, such as binary, keep the text exactly as written.
                return new SinglePromptValue( text, "", valueType );
        }
    }

    /**
     * Reads the numbers of Date(y,m,d), Time(h,m,s) or DateTime(y,m,d,h,m,s).
     */
    private static int[] parseDateFunction( String text ) {
        Matcher matcher = DATE_FUNCTION.matcher( text );
        if( !matcher.matches() ) {
            throw new IllegalArgumentException( text );
        }
        // String.split drops trailing empty parts, so Date(2005,10,) gives two fields and is
        // rejected by the caller. An empty part in the middle makes parseInt throw.
        String[] parts = matcher.group( 2 ).split( "," );
        int[] fields = new int[parts.length];
        for( int i = 0; i < parts.length; i++ ) {
            fields[i] = Integer.parseInt( parts[i].trim() );
        }
        return fields;
    }

    /**
     * Splits a list at the commas that are not inside quotes or brackets.
     */
    private static List<String> splitList( String text ) {
        String masked = maskNested( text );
        List<String> parts = new ArrayList<String>();
        int start = 0;
        // Commas are found in the masked text but the parts are cut from the original, which works
        // because masking keeps every position. 'a,b', Date(2005,1,1) gives two parts, and a
        // trailing comma adds an empty last part.
        for( int i = masked.indexOf( ',' ); i >= 0; i = masked.indexOf( ',', i + 1 ) ) {
            parts.add( text.substring( start, i ) );
            start = i + 1;
        }
        parts.add( text.substring( start ) );
        return parts;
    }

    /**
     * Returns the text with every character inside quotes or brackets replaced by '#', so that
     * separators are only found at the top level. The brackets themselves stay.
     */
    private static String maskNested( String text ) {
        StringBuilder masked = new StringBuilder( text );
        boolean quoted = false;
        int depth = 0;
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            // This is computed before the depth changes, so an outermost opening bracket is not
            // masked.
            boolean inside = quoted || depth > 0;
            if( c == '\'' ) {
                // The quote marks themselves are masked. A doubled quote toggles twice, so 'it''s'
                // stays masked throughout. A quote that is never closed masks the rest of the
                // text.
                quoted = !quoted;
                inside = true;
            } else if( !quoted && (c == '(' || c == '[') ) {
                depth++;
            } else if( !quoted && (c == ')' || c == ']') ) {
                depth--;
                // The closing bracket that brings the depth back to 0 is kept: Date(2005,1,1)
                // becomes Date(########).
                inside = depth > 0;
            }
            if( inside ) {
                masked.setCharAt( i, '#' );
            }
        }
        return masked.toString();
    }
}
