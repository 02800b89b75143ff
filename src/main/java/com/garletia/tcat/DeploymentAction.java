package com.garletia.tcat;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * One deploy, undeploy, redeploy or delete of a deployment version, with the status of each server.
 */
public class DeploymentAction {

    public enum Action {
        DEPLOY, UNDEPLOY, REDEPLOY, DELETE
    }

    private String id;
    private String deployment;
    private String deploymentVersion;
    private Action action;
    private Calendar started;
    private Set<ServerDeploy> statuses = new HashSet<ServerDeploy>();

    public DeploymentAction() {
    }

    public DeploymentAction(Action action) {
        this.action = action;
    }

    /**
     * Adds the status of a server and makes this action the status's one.
     */
    public void addServerStatus(ServerDeploy serverDeploy) {
        serverDeploy.setAction(this);
        statuses.add(serverDeploy);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeployment() {
        return deployment;
    }

    public void setDeployment(String deployment) {
        this.deployment = deployment;
    }

    public String getDeploymentVersion() {
        return deploymentVersion;
    }

    public void setDeploymentVersion(String deploymentVersion) {
        this.deploymentVersion = deploymentVersion;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public Calendar getStarted() {
        return started;
    }

    public void setStarted(Calendar started) {
        this.started = started;
    }

    public Set<ServerDeploy> getStatuses() {
        return statuses;
    }

    public void setStatuses(Set<ServerDeploy> statuses) {
        this.statuses = statuses;
    }
}
