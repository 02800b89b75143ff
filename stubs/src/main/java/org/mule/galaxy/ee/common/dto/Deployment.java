/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A deployment as the console's client sees it.
 */
public class Deployment implements Serializable {

    private String id;
    private String name;
    private Date lastModified;
    private DeploymentVersion latest;
    private List<DeploymentVersion> versions;
    private boolean reconciled;
    private String lastAction;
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

    public void setLatest(DeploymentVersion latest) {
        this.latest = latest;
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

    public String getLastAction() {
        return lastAction;
    }

    public void setLastAction(String lastAction) {
        this.lastAction = lastAction;
    }

    public DeploymentStatus getStatus() {
        return status;
    }

    public void setStatus(DeploymentStatus status) {
        this.status = status;
    }
}
