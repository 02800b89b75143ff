/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.ee.common.dto;

import com.garletia.tcat.dto.ApplicationRef;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A deployment version as the console's client sees it.
 */
public class DeploymentVersion implements Serializable {

    private String id;
    private List<ApplicationRef> applications;
    private Date date;
    private List<String> serverIds;
    private List<String> serverNames;
    private String lastAction;
    private DeploymentStatus status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ApplicationRef> getApplications() {
        return applications;
    }

    public void setApplications(List<ApplicationRef> applications) {
        this.applications = applications;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public List<String> getServerIds() {
        return serverIds;
    }

    public void setServerIds(List<String> serverIds) {
        this.serverIds = serverIds;
    }

    public List<String> getServerNames() {
        return serverNames;
    }

    public void setServerNames(List<String> serverNames) {
        this.serverNames = serverNames;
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
