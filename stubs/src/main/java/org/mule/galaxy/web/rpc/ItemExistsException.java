/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.web.rpc;

/**
 * Reported to the client: an item of that name already exists.
 */
public class ItemExistsException extends Exception {

    public ItemExistsException() {
    }
}
