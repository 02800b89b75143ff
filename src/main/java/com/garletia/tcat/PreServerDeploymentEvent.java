package com.garletia.tcat;

/**
 * Fired before a deployment version is deployed to or undeployed from a server.
 */
public class PreServerDeploymentEvent {

    private final Server server;
    private final DeploymentVersion deploymentVersion;

    public PreServerDeploymentEvent(Server server, DeploymentVersion deploymentVersion) {
        this.server = server;
        this.deploymentVersion = deploymentVersion;
    }

    public Server getServer() {
        return server;
    }

    public DeploymentVersion getDeploymentVersion() {
        return deploymentVersion;
    }
}
