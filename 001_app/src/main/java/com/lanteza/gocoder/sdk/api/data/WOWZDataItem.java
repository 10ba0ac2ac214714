/*
 * Wraps one plain value with a type tag chosen by whichever constructor ran. The accessors convert
 * the value on read rather than checking the tag.
 */
package com.lanteza.gocoder.sdk.api.data;

import java.util.Date;

/** One plain value of a data event. */
public class WOWZDataItem extends WOWZData {
    private final Object value;
    private final WOWZDataType type;

    public WOWZDataItem(String value) { this(value, WOWZDataType.STRING); }
    public WOWZDataItem(boolean value) { this(value, WOWZDataType.BOOLEAN); }
    public WOWZDataItem(short value) { this(value, WOWZDataType.SHORT); }
    public WOWZDataItem(int value) { this(value, WOWZDataType.INTEGER); }
    public WOWZDataItem(long value) { this(value, WOWZDataType.LONG); }
    public WOWZDataItem(float value) { this(value, WOWZDataType.FLOAT); }
    public WOWZDataItem(double value) { this(value, WOWZDataType.DOUBLE); }
    public WOWZDataItem(Date value) { this(value, WOWZDataType.DATE); }

    private WOWZDataItem(Object value, WOWZDataType type) {
        this.value = value;
        // Only the String and Date constructors can pass null; primitives arrive boxed, so their
        // items never get NULL.
        this.type = value == null ? WOWZDataType.NULL : type;
    }

    @Override public WOWZDataType getDataType() { return type; }
    public String stringValue() { return value == null ? null : value.toString(); }
    /**
     * A non-Boolean value is parsed from its text: "TRUE" in any case gives true, and anything
     * else, null included, gives false.
     */
    public boolean booleanValue() { return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(stringValue()); }
    /**
     * The numeric accessors cast to Number, so a String, Boolean or Date item throws
     * ClassCastException and a null one throws NullPointerException; a double 3.9 read by intValue
     * gives 3.
     */
    public short shortValue() { return ((Number) value).shortValue(); }
    public int intValue() { return ((Number) value).intValue(); }
    public long longValue() { return ((Number) value).longValue(); }
    public float floatValue() { return ((Number) value).floatValue(); }
    public double doubleValue() { return ((Number) value).doubleValue(); }
    /**
     * A non-Date value throws ClassCastException here.
     */
    public Date dateValue() { return (Date) value; }

    @Override public String toString() { return stringValue(); }
}
