/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.ee.common.dto;

/**
 * A server could not be paired with the console.
 */
public class PairingException extends Exception {

    public PairingException(String message) {
        super(message);
    }
}
