package com.garletia.tcat.dto;

import java.io.Serializable;
import java.util.List;

import org.mule.galaxy.ee.common.dto.DeploymentVersion;

/**
 * A deployment version and how its latest action went on each server.
 */
public class DeploymentSummary implements Serializable {

    private DeploymentVersion deploymentVersion;
    private List<ServerDeploySummary> statuses;

    public DeploymentVersion getDeploymentVersion() {
        return deploymentVersion;
    }

    public void setDeploymentVersion(DeploymentVersion deploymentVersion) {
        this.deploymentVersion = deploymentVersion;
    }

    public List<ServerDeploySummary> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<ServerDeploySummary> statuses) {
        this.statuses = statuses;
    }
}
