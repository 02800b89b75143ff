package com.garletia.tcat.deploy;

import com.garletia.tcat.DeploymentVersion;

/**
 * Chooses the deployment strategy of a deployment version.
 */
public class DeploymentStrategyFactory {

    private DeploymentStrategy defaultDeploymentStrategy;

    public DeploymentStrategy getDeploymentStrategy(DeploymentVersion deploymentVersion) {
        return defaultDeploymentStrategy;
    }

    public void setDefaultDeploymentStrategy(DeploymentStrategy defaultDeploymentStrategy) {
        this.defaultDeploymentStrategy = defaultDeploymentStrategy;
    }
}
