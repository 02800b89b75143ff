package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.tcat.Server;

import java.io.Serializable;

/**
 * A page of servers and the number of active sessions on the servers of the groups.
 */
public class TCatServerHealthPortletInfo implements Serializable {

    private PagingLoadResult<Server> servers;
    private long activeSessions;

    public PagingLoadResult<Server> getServers() {
        return servers;
    }

    public void setServers(PagingLoadResult<Server> servers) {
        this.servers = servers;
    }

    public long getActiveSessions() {
        return activeSessions;
    }

    public void setActiveSessions(long activeSessions) {
        this.activeSessions = activeSessions;
    }
}
