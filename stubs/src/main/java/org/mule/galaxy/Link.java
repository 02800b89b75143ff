/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy;

/** A link from one item to another, the value of a link property. */
public class Link {

    private final Item item;
    private final Item linkedTo;
    private final String linkedToPath;
    private final boolean autoDetected;

    public Link(Item item, Item linkedTo, String linkedToPath, boolean autoDetected) {
        this.item = item;
        this.linkedTo = linkedTo;
        this.linkedToPath = linkedToPath;
        this.autoDetected = autoDetected;
    }

    public Item getItem() {
        return item;
    }

    /** The linked item, or null when it is gone. */
    public Item getLinkedTo() {
        return linkedTo;
    }

    public String getLinkedToPath() {
        return linkedToPath;
    }

    public boolean isAutoDetected() {
        return autoDetected;
    }
}
