/*
 * The kinds a data value can report; NULL tags an item built from null.
 */
package com.lanteza.gocoder.sdk.api.data;

public enum WOWZDataType {
    NULL, STRING, BOOLEAN, SHORT, INTEGER, LONG, FLOAT, DOUBLE, DATE, DATA_LIST, DATA_MAP
}
