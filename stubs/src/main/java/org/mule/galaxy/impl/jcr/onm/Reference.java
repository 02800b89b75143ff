/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.impl.jcr.onm;

/** A property value that refers to a stored object by its id; kept as a JCR reference. */
public class Reference {

    private final String id;

    public Reference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
