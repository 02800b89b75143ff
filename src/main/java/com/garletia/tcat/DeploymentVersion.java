package com.garletia.tcat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mule.galaxy.Item;

/**
 * One version of a deployment: its WARs and the servers and server groups they go to.
 * Server ids contain a "$"; the other ids are server group ids.
 */
public class DeploymentVersion {

    private String id;
    private Deployment deployment;
    private List<String> serverIds = new ArrayList<String>();
    private List<String> serverNames = new ArrayList<String>();
    private List<Application> applications = new ArrayList<Application>();
    private Date date;
    private DeploymentAction lastAction;
    private DeploymentStatus status;

    public void addServer(String serverId, String serverName) {
        serverIds.add(serverId);
        serverNames.add(serverName);
    }

    public void addServerId(String serverId) {
        serverIds.add(serverId);
    }

    public void addApplication(Application application) {
        applications.add(application);
    }

    public void addApplication(Item artifactVersion) {
        addApplication(new Application(artifactVersion, null));
    }

    /**
     * Whether one of the applications is deployed under the given context path ("/app" and "app" are alike;
     * an application without a context path has the one of its WAR file name).
     */
    public boolean hasContextPath(String contextPath) {
        String wanted = stripSlash(contextPath);
        for (Application a : applications) {
            String ctx = a.getContextPath();
            if (ctx == null) {
                ctx = a.getParentName();
                if (ctx.endsWith(".war")) {
                    ctx = ctx.substring(0, ctx.length() - ".war".length());
                }
            }
            if (stripSlash(ctx).equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    private static String stripSlash(String path) {
        return path != null && path.startsWith("/") ? path.substring(1) : path;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Deployment getDeployment() {
        return deployment;
    }

    public void setDeployment(Deployment deployment) {
        this.deployment = deployment;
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

    public List<Application> getApplications() {
        return applications;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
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
