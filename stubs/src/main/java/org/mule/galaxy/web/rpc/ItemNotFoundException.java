/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.web.rpc;

/**
 * Reported to the client: the item does not exist.
 */
public class ItemNotFoundException extends Exception {

    public ItemNotFoundException() {
    }
}
