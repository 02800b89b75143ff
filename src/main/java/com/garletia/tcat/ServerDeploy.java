package com.garletia.tcat;

import java.util.ArrayList;
import java.util.List;

/**
 * The status of one server within a deployment action.
 */
public class ServerDeploy {

    public enum State {
        IN_PROCESS, COMPLETE, FAILED
    }

    private String id;
    private String serverId;
    private State state;
    private List<DeployError> deployErrors = new ArrayList<DeployError>();
    private DeploymentAction action;

    public void addDeployError(DeployError error) {
        deployErrors.add(error);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public List<DeployError> getDeployErrors() {
        return deployErrors;
    }

    public void setDeployErrors(List<DeployError> deployErrors) {
        this.deployErrors = deployErrors;
    }

    public DeploymentAction getAction() {
        return action;
    }

    public void setAction(DeploymentAction action) {
        this.action = action;
    }
}
