package com.garletia.tcat;

import java.util.Date;
import java.util.List;

/**
 * A named deployment and its versions.
 */
public class Deployment {

    private String id;
    private String name;
    private Date lastModified;
    private DeploymentVersion latest;
    private List<DeploymentVersion> versions;
    private boolean reconciled;
    private DeploymentAction lastAction;
    private DeploymentStatus status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public DeploymentVersion getLatest() {
        return latest;
    }

    /**
     * Also makes this deployment the one of the version.
     */
    public void setLatest(DeploymentVersion latest) {
        this.latest = latest;
        if (latest != null) {
            latest.setDeployment(this);
        }
    }

    public List<DeploymentVersion> getVersions() {
        return versions;
    }

    public void setVersions(List<DeploymentVersion> versions) {
        this.versions = versions;
    }

    public boolean isReconciled() {
        return reconciled;
    }

    public void setReconciled(boolean reconciled) {
        this.reconciled = reconciled;
    }

    public DeploymentAction getLastAction() {
        return lastAction;
    }

    public void setLastAction(DeploymentAction lastAction) {
        this.lastAction = lastAction;
    }

    public DeploymentStatus getStatus() {
        return status;
    }

    public void setStatus(DeploymentStatus status) {
        this.status = status;
    }
}
