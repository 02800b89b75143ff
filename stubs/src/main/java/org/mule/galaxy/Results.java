/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy;

import java.util.ArrayList;
import java.util.List;

/** One page of results and the total count. */
public class Results<T> {

    private final List<T> data;
    private final long total;

    public Results() {
        this(new ArrayList<T>(), 0);
    }

    public Results(List<T> data, long total) {
        this.data = data;
        this.total = total;
    }

    public List<T> getData() {
        return data;
    }

    public long getTotal() {
        return total;
    }
}
