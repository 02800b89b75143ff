/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy;

public class NotFoundException extends GalaxyException {

    public NotFoundException() {
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }
}
