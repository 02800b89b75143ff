/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy;

public class NewItemResult {

    private final Item item;

    public NewItemResult(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }
}
