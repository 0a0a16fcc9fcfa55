package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * A range of prompt values: a start and an end value, each of which may be included in the range
 * or not. Its text is "start to end", with "_to" when the start is excluded and "to_" when the end
 * is excluded, for example <code>1.0 _to_ 5.0</code>.
 */
@JsonData
@PublicApi
public class RangePromptValue extends PromptValue {

    /**
     * Stored ranges only deserialize while this number stays the same.
     */
    private static final long serialVersionUID = 7302115694417826L;

    private SinglePromptValue startValue;

    private SinglePromptValue endValue;

    /**
     * The two inclusion flags also decide the operator text, and through it the hash code.
     */
    private boolean includeLow;

    private boolean includeHigh;

    /**
     * Creates a range without a description.
     * @param startValue the lower limit
     * @param endValue the upper limit
     * @param includeLow true if the lower limit belongs to the range
     * @param includeHigh true if the upper limit belongs to the range
     * @param type the prompt type
     */
    public RangePromptValue( SinglePromptValue startValue, SinglePromptValue endValue, boolean includeLow, boolean includeHigh, int type ) {
        this( startValue, endValue, includeLow, includeHigh, "", type );
    }

    /**
     * Creates a range.
     * @param startValue the lower limit
     * @param endValue the upper limit
     * @param includeLow true if the lower limit belongs to the range
     * @param includeHigh true if the upper limit belongs to the range
     * @param description the text shown for the range, can be null or empty
     * @param type the prompt type
     */
    public RangePromptValue( SinglePromptValue startValue, SinglePromptValue endValue, boolean includeLow, boolean includeHigh, String description, int type ) {
        super( description, type );
        this.startValue = startValue;
        this.endValue = endValue;
        this.includeLow = includeLow;
        this.includeHigh = includeHigh;
    }

    /**
     * @return the lower limit
     */
    public SinglePromptValue getStartValue() {
        return startValue;
    }

    /**
     * @return the upper limit
     */
    public SinglePromptValue getEndValue() {
        return endValue;
    }

    /**
     * @return true if the lower limit belongs to the range
     */
    public boolean isIncludeLow() {
        return includeLow;
    }

    /**
     * @param includeLow true if the lower limit belongs to the range
     */
    public void setIncludeLow( boolean includeLow ) {
        // Changing this changes hashCode, so a range must not be changed while it is in a
        // hash-based set or used as a map key. The same holds for setIncludeHigh.
        this.includeLow = includeLow;
    }

    /**
     * @return true if the upper limit belongs to the range
     */
    public boolean isIncludeHigh() {
        return includeHigh;
    }

    /**
     * @param includeHigh true if the upper limit belongs to the range
     */
    public void setIncludeHigh( boolean includeHigh ) {
        this.includeHigh = includeHigh;
    }

    /**
     * @return the values of the two limits, start first
     */
    @Override
    public Object getValue() {
        // A new array is built on each call, start first, so changing it does not change the
        // range.
        return new Object[] { startValue.getValue(), endValue.getValue() };
    }

    /**
     * @return the display texts of the limits joined by the range operator
     */
    @Override
    public String getValueString() {
        return startValue.getValueString() + getOperator() + endValue.getValueString();
    }

    /**
     * @return the formula texts of the limits joined by the range operator, for example
     *         <code>Date(2005,1,1) to_ Date(2006,1,1)</code>
     */
    @Override
    public String getStringRepresentation() {
        return startValue.getStringRepresentation() + getOperator() + endValue.getStringRepresentation();
    }

    /**
     * @return the SQL values of the two limits, start first
     */
    @Override
    public Object getSQLTypedValue() {
        return new Object[] { startValue.getSQLTypedValue(), endValue.getSQLTypedValue() };
    }

    /**
     * Sets both limits to the start value of their type.
     */
    @Override
    void initValue() {
        startValue.initValue();
        endValue.initValue();
    }

    /**
     * Returns the operator between the limits with its spaces: " to ", " _to ", " to_ " or " _to_ ".
     * @return the operator text
     */
    String getOperator() {
        // The spaces belong to the operator, because PromptData reads a range only with whitespace
        // on both sides of it. A start that is excluded and an end that is included give " _to ".
        return (includeLow ? " to" : " _to") + (includeHigh ? " " : "_ ");
    }

    /**
     * Two ranges are equal if their limits, the inclusion of the limits and the descriptions are equal.
     */
    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof RangePromptValue) ) {
            return false;
        }
        RangePromptValue other = (RangePromptValue)o;
        // A null description and an empty one count as equal.
        String description = getDescription() == null ? "" : getDescription();
        String otherDescription = other.getDescription() == null ? "" : other.getDescription();
        return includeLow == other.includeLow && includeHigh == other.includeHigh && description.equals( otherDescription )
            && startValue.equals( other.startValue ) && endValue.equals( other.endValue );
    }

    /**
     * Only the operator is hashed. Ranges that are equal have the same inclusion flags and so the
     * same hash, but all ranges share just four hash codes.
     */
    @Override
    public int hashCode() {
        return getOperator().hashCode();
    }
}
