package com.garletia.common.server;

/**
 * A server was registered.
 */
public class ServerRegisteredEvent {

    private final String serverId;

    public ServerRegisteredEvent(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }
}
