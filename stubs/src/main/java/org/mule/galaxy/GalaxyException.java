/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy;

public class GalaxyException extends Exception {

    public GalaxyException() {
    }

    public GalaxyException(String message) {
        super(message);
    }

    public GalaxyException(String message, Throwable cause) {
        super(message, cause);
    }

    public GalaxyException(Throwable cause) {
        super(cause);
    }
}
