/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.query;

import java.util.ArrayList;
import java.util.List;

/** Items under a path (its direct children), or anywhere when no path is given, that meet every restriction. */
public class Query {

    private String fromPath;
    private final List<Restriction> restrictions = new ArrayList<Restriction>();
    private int start;
    private int maxResults = -1;

    public Query fromPath(String path) {
        this.fromPath = path;
        return this;
    }

    /** Adds a restriction; null adds none. */
    public Query add(Restriction restriction) {
        if (restriction != null) {
            restrictions.add(restriction);
        }
        return this;
    }

    public String getFromPath() {
        return fromPath;
    }

    public List<Restriction> getRestrictions() {
        return restrictions;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getMaxResults() {
        return maxResults;
    }

    /** A negative maximum means no limit. */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
}
