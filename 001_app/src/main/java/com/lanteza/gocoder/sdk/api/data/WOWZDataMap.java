/*
 * A string-keyed map of data values kept in insertion order; the typed put overloads wrap the
 * value in a WOWZDataItem first.
 */
package com.lanteza.gocoder.sdk.api.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map value of a data event; its keys keep the order they were put in. */
public class WOWZDataMap extends WOWZData {
    private final Map<String, WOWZData> entries = new LinkedHashMap<>();

    @Override public WOWZDataType getDataType() { return WOWZDataType.DATA_MAP; }
    /**
     * Putting an existing key replaces its value but keeps the key's first position, as
     * LinkedHashMap does.
     */
    public void put(String key, WOWZData value) { entries.put(key, value); }
    public void put(String key, String value) { put(key, new WOWZDataItem(value)); }
    public void put(String key, boolean value) { put(key, new WOWZDataItem(value)); }
    public void put(String key, int value) { put(key, new WOWZDataItem(value)); }
    public void put(String key, long value) { put(key, new WOWZDataItem(value)); }
    public void put(String key, double value) { put(key, new WOWZDataItem(value)); }
    /**
     * A missing key and a key stored with a null value both return null.
     */
    public WOWZData get(String key) { return entries.get(key); }
    /**
     * keySet is a live view, so removing through it removes the entry; keys returns a separate
     * array snapshot in insertion order.
     */
    public Set<String> keySet() { return entries.keySet(); }
    public String[] keys() { return entries.keySet().toArray(new String[0]); }

    @Override public String toString() { return entries.toString(); }
}
