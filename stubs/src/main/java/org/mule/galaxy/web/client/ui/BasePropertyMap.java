/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.web.client.ui;

import java.io.Serializable;

/**
 * A key and its value, for the client's tables.
 */
public class BasePropertyMap implements Serializable {

    private String key;
    private String value;

    public BasePropertyMap(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
