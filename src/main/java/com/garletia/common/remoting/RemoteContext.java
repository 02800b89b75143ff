package com.garletia.common.remoting;

/**
 * Names the server that the next remote service call of the current thread goes to.
 */
public class RemoteContext {

    private static final ThreadLocal<String> SERVER_ID = new ThreadLocal<String>();

    public static void setServerId(String serverId) {
        SERVER_ID.set(serverId);
    }

    public static String getServerId() {
        return SERVER_ID.get();
    }
}
