/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.ee.license;

/** The licence does not allow the console to work. */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
