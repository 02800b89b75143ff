/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.extension;

/** How the values of a property are kept: "mapExtension", "treeExtension" or "linkExtension". */
public class Extension {

    private final String id;

    public Extension(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
