package com.garletia.common.server;

/**
 * A registered server went up or down.
 */
public class ServerHealthEvent {

    private final String serverId;
    private final boolean up;

    public ServerHealthEvent(String serverId, boolean up) {
        this.serverId = serverId;
        this.up = up;
    }

    public String getServerId() {
        return serverId;
    }

    public boolean isUp() {
        return up;
    }
}
