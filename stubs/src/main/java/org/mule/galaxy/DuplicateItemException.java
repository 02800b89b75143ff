/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy;

/** A name that is already taken; {@link #getKey()} is that name. */
public class DuplicateItemException extends GalaxyException {

    private final String key;

    public DuplicateItemException(String key) {
        super(key + " already exists");
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
