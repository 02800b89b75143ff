package com.garletia.tcat.dto;

import com.garletia.tcat.Server;

import java.io.Serializable;
import java.util.Map;

/**
 * How a deployment action went on a server; artifactErrors maps application ids to errors.
 */
public class ServerDeploySummary implements Serializable {

    private Server server;
    private String state;
    private Map<String, String> artifactErrors;

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Map<String, String> getArtifactErrors() {
        return artifactErrors;
    }

    public void setArtifactErrors(Map<String, String> artifactErrors) {
        this.artifactErrors = artifactErrors;
    }
}
