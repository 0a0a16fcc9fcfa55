package com.inet.viewer;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date format that reads text with its primary format and, if that does not read the whole
 * text, with the fallback formats in their order. It writes with the output format, which is the
 * primary format until {@link #setOutputFormat(DateFormat)} changes it. Its own pattern is the
 * pattern of the primary format.
 */
public class FallbackFormatter extends SimpleDateFormat {

    private static final long serialVersionUID = 6331420587715328L;

    private final SimpleDateFormat primary;

    private final DateFormat[] fallbacks;

    private DateFormat output;

    /**
     * Creates the formatter.
     * @param primary the format tried first; its pattern is the pattern of this formatter
     * @param fallbacks the formats tried in this order when the primary format fails
     */
    public FallbackFormatter( SimpleDateFormat primary, DateFormat... fallbacks ) {
        // The superclass takes the primary pattern so that toPattern reports it. Reading and
        // writing go through the delegates below.
        super( primary.toPattern() );
        this.primary = primary;
        this.fallbacks = fallbacks;
        this.output = primary;
    }

    /**
     * @return the format tried first when reading
     */
    public Format getPrimaryFormat() {
        return primary;
    }

    /**
     * Sets the format used for writing.
     * @param format the output format, null for the primary format
     */
    public void setOutputFormat( DateFormat format ) {
        output = format == null ? primary : format;
    }

    /**
     * Writes the date with the output format.
     */
    @Override
    public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition pos ) {
        return output.format( date, toAppendTo, pos );
    }

    /**
     * Reads the date with the first format that reads the text up to its end; if none does, the
     * result of the first format that reads a part of it, else null with the error index set.
     */
    @Override
    public Date parse( String text, ParsePosition pos ) {
        int start = pos.getIndex();
        Date partial = null;
        int partialEnd = start;
        // Index -1 stands for the primary format, so it is tried before the fallbacks. Each try
        // starts at the same index with its own ParsePosition, so a failed try leaves pos
        // unchanged.
        for( int i = -1; i < fallbacks.length; i++ ) {
            DateFormat format = i < 0 ? primary : fallbacks[i];
            ParsePosition p = new ParsePosition( start );
            Date date = format.parse( text, p );
            if( date == null ) {
                continue;
            }
            // Only a read that reaches the end of the whole text wins at once. A format that reads
            // "12.5" of "12.5 x" stops at index 4 and is kept only as a partial result.
            if( p.getIndex() == text.length() ) {
                pos.setIndex( p.getIndex() );
                return date;
            }
            // The first partial read is kept, even if a later format reads further.
            if( partial == null ) {
                partial = date;
                partialEnd = p.getIndex();
            }
        }
        if( partial == null ) {
            // Every format failed. The error index is the start, not the place where some format
            // stopped.
            pos.setErrorIndex( start );
            return null;
        }
        pos.setIndex( partialEnd );
        return partial;
    }
}
