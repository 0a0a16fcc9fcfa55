/*
 * Holds one prompt value whose Java type follows the prompt type: a Double for 6 and 7, a Boolean
 * for 8, a Calendar for 9 and 15, a java.sql.Time for 10 and a String for 11. parseValue turns
 * user text into that object using the shared PromptValue formats, and initValue supplies a
 * default. getValueString, getStringRepresentation and getSQLTypedValue turn it back into display
 * text, a literal such as Date(y,m,d), and a JDBC-ready object. Equality compares the value and
 * the description only.
 */
package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.viewer.i18n.Messages;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.Format;
import java.util.Calendar;
import java.util.Date;

@JsonData
@PublicApi
class SinglePromptValue extends PromptValue
{

    private static final long serialVersionUID = 514213561173096L;

    /**
     * Null means no value; each getter checks for null before casting.
     */
    private Object value;

    /**
     * Create a prompt value with the supplied type. The value field will be null.
     * 
     * @param type The value to set for the type parameter
     */
    public SinglePromptValue( int type )
    {
        super( type );
    }

    /**
     * Create a prompt value with the supplied fields
     * 
     * @param value The value to set for the value parameter
     * @param description The value to set for the description parameter
     * @param type The value to set for the type parameter
     */
    public SinglePromptValue( Object value, String description, int type )
    {
        super( description, type );
        this.value = value;
    }

    /**
     * Create a prompt value with the supplied fields
     * 
     * @param type The value to set for the type parameter
     * @param value The value as String
     */
    SinglePromptValue( int type, String value ) throws Exception
    {
        // Starts with an empty description; a parse failure surfaces as a ViewerException from
        // parseValue.
        super( "", type );
        parseValue( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue()
    {
        return value;
    }

    /**
     * Sets the value.
     * 
     * @param value the new value
     */
    public void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void initValue()
    {
        // Numbers default to zero and booleans to false. Types 9 and 15 get the current moment,
        // and 10 gets the current time of day with the date moved to the epoch day and
        // milliseconds cleared. Other types keep their value.
        Calendar c = Calendar.getInstance();
        switch( getType() )
        {
            case 7 :
            case 6 :
                value = new Double( 0 );
                break;
            case 8 :
                value = Boolean.FALSE;
                break;
            case 9 :
            case 15 :
                value = c;
                break;
            case 10 :
                c.set( Calendar.YEAR, 1970 );
                c.set( Calendar.MONTH, 0 );
                c.set( Calendar.DATE, 1 );
                c.set( Calendar.MILLISECOND, 0 );
                value = new Time( c.getTime().getTime() );
                break;
            case 11 :
                value = "";
        }
    }

    @SuppressWarnings("deprecation")
    void parseValue( String value ) throws Exception
    {
        // Null or empty text clears the value for every type except 11, which stores the text as
        // it is.
        if( getType() != 11 && (value == null || value.length() == 0) )
        {
            this.value = null;
            return;
        }
        // Assigned before each parse so the error message names the expected type; it stays empty
        // for types not listed.
        String datatypeName = "";
        try
        {
            switch( getType() )
            {
                case 6 :
                case 7 :
                    datatypeName = Messages.getMsg( "prompt.type_number" );
                    // Widened to a Double whatever Number subclass the parse returns.
                    this.value = new Double( PromptValue.NUMBERFORMAT.parse( value ).doubleValue() );
                    break;
                case 8 :
                    datatypeName = Messages.getMsg( "prompt.type_boolean" );
                    // Boolean.valueOf is true only for "true" in any case; any other text becomes
                    // false and never fails.
                    this.value = Boolean.valueOf( value );
                    break;
                case 9 :
                    datatypeName = Messages.getMsg( "prompt.type_date" );
                    Calendar c = Calendar.getInstance();
                    // A failed parse throws here and is rewrapped by the catch below.
                    c.setTime( (Date)PromptValue.DATEFORMAT.parseObject( value ) );
                    setValue( c );
                    break;
                case 10 :
                    datatypeName = Messages.getMsg( "prompt.type_time" );
                    Date date = ((Date)PromptValue.TIMEFORMAT.parseObject( value ));
                    setValue( new Time( date.getTime() ) );
                    break;
                case 15 :
                    datatypeName = Messages.getMsg( "prompt.type_datetime" );
                    Calendar cal = Calendar.getInstance();
                    cal.setTime( (Date)PromptValue.DATETIMEFORMAT.parseObject( value ) );
                    setValue( cal );
                    break;
                case 11 :
                    datatypeName = Messages.getMsg( "prompt.type_string" );
                    this.value = value;
                    break;
                case 14 :
                    // Only the type name is set; the stored value is left unchanged.
                    datatypeName = Messages.getMsg( "prompt.type_binary" );
                    break;
                default :
                    break;
            }
        }
        catch( Exception e )
        {
            // Every failure, including a bad cast, becomes a ViewerException with the cause
            // attached.
            throw new ViewerException( Messages.getMsg( "prompt.invalid_value" ) + ". " + Messages.getMsg( "prompt.expected_type", datatypeName ), e );
        }
    }

    /**
     * Retrieves the string representation of the real data type
     * 
     * @return a string representing the value depending on the datatype
     */
    @Override
    public String getValueString()
    {
        // Uses the type modulo 128, while the other switches here use the full type, and formats
        // with the shared PromptValue formats.
        if( getValue() == null )
        {
            return "";
        }
        switch( getType() % 128 )
        {
            case 6 :
            case 7 :
                return PromptValue.NUMBERFORMAT.format( getValue() );
            case 8 :
                if( value instanceof Boolean )
                {
                    return ((Boolean)value).booleanValue() ? Messages.getMsg( "prompt.true" ) : Messages.getMsg( "prompt.false" );
                }
                return Messages.getMsg( "prompt.false" );
            case 9 :
                Format f = PromptValue.DATEFORMAT;
                return f.format( ((Calendar)getValue()).getTime() );

            case 10 :
                f = PromptValue.TIMEFORMAT;
                return f.format( getValue() );

            case 15 :
                f = PromptValue.DATETIMEFORMAT;
                // The shared formatter's output pattern is chosen from the seconds field, leaving
                // out seconds for whole minutes. The setting stays on the shared formatter after
                // this call.
                if( ((Calendar)getValue()).get( Calendar.SECOND ) == 0 )
                {
                    ((FallbackFormatter)PromptValue.DATETIMEFORMAT).setOutputFormat( PromptValue.DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS );
                }
                else
                {
                    ((FallbackFormatter)PromptValue.DATETIMEFORMAT).setOutputFormat( PromptValue.DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS );
                }
                return f.format( ((Calendar)getValue()).getTime() );
            default :
                // Other types are printed through toString.
                return value.toString();
        }
    }

    /**
     * Returns the string representation of the value, for example Date(year,month,day) for a date
     */
    @Override
    @SuppressWarnings("deprecation")
    public String getStringRepresentation()
    {
        // A missing value becomes an empty quoted string for type 11 and an empty string
        // otherwise.
        if( getValue() == null )
        {
            if( getType() == 11 )
            {
                return "''";
            }
            else
            {
                return "";
            }
        }
        String s = "";

        switch( getType() )
        {
            case 6 :
            case 7 :
                Double d = (Double)getValue();
                // Infinities become quoted comparison signs, positive as '<' and negative as '>'.
                // Finite values use Double.toString, so 3 gives 3.0.
                if( d.doubleValue() == Double.POSITIVE_INFINITY )
                {
                    s = "'<'";
                }
                else if( d.doubleValue() == Double.NEGATIVE_INFINITY )
                {
                    s = "'>'";
                }
                else
                {
                    s = d.toString();
                }
                break;
            case 8 :
                s = ((Boolean)getValue()).toString();
                break;
            case 9 :
                Date date = ((Calendar)getValue()).getTime();
                // The deprecated Date getters count years from 1900 and months from 0, so both are
                // corrected.
                s = "Date(" + (date.getYear() + 1900) + "," + (date.getMonth() + 1) + "," + date.getDate() + ")";
                break;
            case 10 :
                Time time = (Time)getValue();
                s = "Time(" + time.getHours() + "," + time.getMinutes() + "," + time.getSeconds() + ")";
                break;
            case 15 :
                date = ((Calendar)getValue()).getTime();
                s = "DateTime(" + (date.getYear() + 1900) + "," + (date.getMonth() + 1) + "," + date.getDate() + "," + date.getHours() + "," + date.getMinutes() + "," + date.getSeconds() + ")";
                break;
            case 11 :
                // Embedded single quotes are doubled, so it's becomes 'it''s'.
                s = "'" + getValueString().replaceAll( "'", "''" ) + "'";
                break;
            case 14 :
            {
                // Binary values return their string form directly, with no quoting.
                return String.valueOf( value );
            }
        }
        return s;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getSQLTypedValue()
    {
        // Calendars become a java.util.Date for type 9 and a Timestamp for 15; all other values
        // pass through unchanged.
        if( value == null )
        {
            return value;
        }
        switch( getType() )
        {
            case 9 :
                return ((Calendar)value).getTime();
            case 15 :
                return new Timestamp( ((Calendar)value).getTime().getTime() );
            default :
                return this.value;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        // Null matches only null for both the value and the description; the prompt type is not
        // compared.
        if( o instanceof SinglePromptValue )
        {
            SinglePromptValue other = (SinglePromptValue)o;
            boolean sameValue = false;
            if( other.value == null )
            {
                sameValue = this.value == null;
            }
            else
            {
                sameValue = other.value.equals( this.value );
            }
            String description = other.getDescription();
            boolean sameDescription;
            if( description == null )
            {
                sameDescription = getDescription() == null;
            }
            else
            {
                sameDescription = description.equals( getDescription() );

            }
            return sameValue && sameDescription;
        }
        return false;
    }

}
