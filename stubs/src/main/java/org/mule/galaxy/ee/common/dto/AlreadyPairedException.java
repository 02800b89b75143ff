/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.ee.common.dto;

/**
 * The server is already paired with a console.
 */
public class AlreadyPairedException extends PairingException {

    public AlreadyPairedException() {
        super("The server is already paired.");
    }
}
