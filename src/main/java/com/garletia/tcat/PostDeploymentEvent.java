package com.garletia.tcat;

/**
 * Fired when the work of a deployment action is over.
 */
public class PostDeploymentEvent {

    private final DeploymentVersion deploymentVersion;

    public PostDeploymentEvent(DeploymentVersion deploymentVersion) {
        this.deploymentVersion = deploymentVersion;
    }

    public DeploymentVersion getDeploymentVersion() {
        return deploymentVersion;
    }
}
