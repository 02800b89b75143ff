package com.garletia.tcat.dto;

/**
 * A server profile could not be imported.
 */
public class ServerProfileException extends Exception {

    public ServerProfileException(String message) {
        super(message);
    }

    public ServerProfileException(String message, Throwable cause) {
        super(message, cause);
    }
}
