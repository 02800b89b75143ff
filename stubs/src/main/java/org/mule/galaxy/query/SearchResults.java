/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.query;

import java.util.List;

import org.mule.galaxy.Item;

public class SearchResults {

    private final long total;
    private final List<Item> results;

    public SearchResults(long total, List<Item> results) {
        this.total = total;
        this.results = results;
    }

    /** All the items that matched, whatever the page. */
    public long getTotal() {
        return total;
    }

    public List<Item> getResults() {
        return results;
    }
}
