package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Play services' data buffers: the entries a load gave. b() is the count,
 * b(i) an entry and c() releases the buffer (it is empty afterwards), under the callers' names.
 */
public class DataBuffer<T> implements Iterable<T> {

    private List<T> items;

    public DataBuffer(List<T> items) {
        this.items = new ArrayList<T>(items);
    }

    public int b() {
        return items.size();
    }

    public T b(int index) {
        return items.get(index);
    }

    public void c() {
        items = new ArrayList<T>();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
