package com.garletia.tcat;

import org.mule.galaxy.DuplicateItemException;

/**
 * A server profile of that name already exists.
 */
public class DuplicateServerProfileException extends DuplicateItemException {

    public DuplicateServerProfileException(String key) {
        super(key);
    }
}
