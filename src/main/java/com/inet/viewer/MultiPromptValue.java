package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.util.Vector;

/**
 * The value of a prompt that takes several values: a list of single values and ranges. Its text
 * is the list of the texts of its elements in brackets, for example <code>[1.0, 3.0 to 5.0]</code>.
 */
@JsonData
@PublicApi
public class MultiPromptValue extends PromptValue {

    private static final long serialVersionUID = 4419081631723054L;

    private Vector values;

    /**
     * Creates the value.
     * @param values the elements, {@link SinglePromptValue} or {@link RangePromptValue}; null for none
     * @param description the text shown for the value, can be null or empty
     * @param type the prompt type
     */
    public MultiPromptValue( Vector values, String description, int type ) {
        super( description, type );
        // Null becomes an empty Vector, so the loops below need no null check; an empty value has
        // the text "[]" and an empty display text.
        this.values = values == null ? new Vector() : values;
    }

    /**
     * @return the elements, {@link SinglePromptValue} or {@link RangePromptValue}
     */
    public Vector getValues() {
        // This is the vector the value holds, so changes made to it change this value.
        return values;
    }

    /**
     * @return the elements
     */
    @Override
    public Object getValue() {
        return values;
    }

    /**
     * @return the display texts of the elements, joined by "; "
     */
    @Override
    public String getValueString() {
        StringBuilder builder = new StringBuilder();
        for( int i = 0; i < values.size(); i++ ) {
            if( i > 0 ) {
                builder.append( "; " );
            }
            // Every element must be a PromptValue; any other object throws a ClassCastException
            // here and in the other loops.
            builder.append( ((PromptValue)values.get( i )).getValueString() );
        }
        return builder.toString();
    }

    /**
     * @return the formula texts of the elements in brackets, joined by ", "
     */
    @Override
    public String getStringRepresentation() {
        StringBuilder builder = new StringBuilder( "[" );
        for( int i = 0; i < values.size(); i++ ) {
            if( i > 0 ) {
                builder.append( ", " );
            }
            builder.append( ((PromptValue)values.get( i )).getStringRepresentation() );
        }
        return builder.append( ']' ).toString();
    }

    /**
     * @return the SQL values of the elements
     */
    @Override
    public Object getSQLTypedValue() {
        // One entry per element, in the same order; an empty value gives an empty array, never
        // null.
        Object[] sqlValues = new Object[values.size()];
        for( int i = 0; i < sqlValues.length; i++ ) {
            sqlValues[i] = ((PromptValue)values.get( i )).getSQLTypedValue();
        }
        return sqlValues;
    }

    /**
     * Sets every element to the start value of its type.
     */
    @Override
    void initValue() {
        for( Object value : values ) {
            ((PromptValue)value).initValue();
        }
    }
}
