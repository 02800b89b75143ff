/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** A message by key, from the bundle when it has the key, else the key itself. */
public class Message {

    private final String key;
    private final ResourceBundle bundle;
    private final Object[] args;

    public Message(String key, ResourceBundle bundle, Object[] args) {
        this.key = key;
        this.bundle = bundle;
        this.args = args;
    }

    public String toString() {
        try {
            return MessageFormat.format(bundle.getString(key), args);
        } catch (MissingResourceException e) {
            return key;
        } catch (NullPointerException e) {
            return key;
        }
    }
}
