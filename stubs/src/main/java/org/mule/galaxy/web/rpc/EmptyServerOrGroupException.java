/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.web.rpc;

/**
 * A deployment has no server to go to.
 */
public class EmptyServerOrGroupException extends RuntimeException {

    public EmptyServerOrGroupException(String message) {
        super(message);
    }
}
