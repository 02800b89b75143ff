package com.garletia.tcat;

/**
 * A server can't be unregistered while a deployment uses it.
 */
public class AssociatedWithPackageException extends Exception {

    public AssociatedWithPackageException() {
        super("The server is used by a deployment.");
    }
}
