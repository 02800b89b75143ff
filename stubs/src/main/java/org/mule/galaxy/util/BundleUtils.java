/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BundleUtils {

    /** The "messages" bundle beside the class, or null when there is none. */
    public static ResourceBundle getBundle(Class<?> c) {
        try {
            return ResourceBundle.getBundle(c.getPackage().getName() + ".messages");
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
