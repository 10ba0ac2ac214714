/*
 * An ordered, growable list of data values; the typed add overloads wrap a primitive or String in
 * a WOWZDataItem before storing it.
 */
package com.lanteza.gocoder.sdk.api.data;

import java.util.ArrayList;
import java.util.List;

/** A list value of a data event. */
public class WOWZDataList extends WOWZData {
    private final List<WOWZData> items = new ArrayList<>();

    @Override public WOWZDataType getDataType() { return WOWZDataType.DATA_LIST; }
    public void add(WOWZData item) { items.add(item); }
    /**
     * A null String becomes an item of type NULL, not a null element.
     */
    public void add(String value) { add(new WOWZDataItem(value)); }
    public void add(boolean value) { add(new WOWZDataItem(value)); }
    public void add(int value) { add(new WOWZDataItem(value)); }
    public void add(double value) { add(new WOWZDataItem(value)); }
    /**
     * An index outside 0 to size()-1 throws IndexOutOfBoundsException from the backing list.
     */
    public WOWZData get(int index) { return items.get(index); }
    public int size() { return items.size(); }

    @Override public String toString() { return items.toString(); }
}
