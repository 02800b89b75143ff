package com.garletia.tcat;

/**
 * Fired after a deployment version was deployed to or undeployed from a server.
 */
public class PostServerDeploymentEvent {

    private final Server server;
    private final DeploymentVersion deploymentVersion;

    public PostServerDeploymentEvent(Server server, DeploymentVersion deploymentVersion) {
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
