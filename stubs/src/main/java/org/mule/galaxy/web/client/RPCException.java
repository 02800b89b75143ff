/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.web.client;

/**
 * A failure reported to the client, with a message to show.
 */
public class RPCException extends Exception {

    private String displayMessage;

    public RPCException(String message) {
        super(message);
        this.displayMessage = message;
    }

    public RPCException(String message, Throwable cause, String displayMessage) {
        super(message, cause);
        this.displayMessage = displayMessage;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
