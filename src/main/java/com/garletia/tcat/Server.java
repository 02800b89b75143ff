package com.garletia.tcat;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerHealth;

/**
 * A registered server. Two servers are equal when their ids are.
 */
public class Server implements Serializable {

    private String id;
    private String type;
    private String agentUrl;
    private String name;
    private List<String> hosts;
    private List<ServerGroup> groups;
    private ServerHealth health;
    private RuntimeInformation runtimeInfo;
    private Map<String, String> environmentVariables;
    private Map<String, String> deployments;
    private String profileId;
    private String profileName;

    public Server() {
    }

    public Server(String id, String type, String agentUrl, String name) {
        this.id = id;
        this.type = type;
        this.agentUrl = agentUrl;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Server)) {
            return false;
        }
        Server other = (Server) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAgentUrl() {
        return agentUrl;
    }

    public void setAgentUrl(String agentUrl) {
        this.agentUrl = agentUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public List<ServerGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ServerGroup> groups) {
        this.groups = groups;
    }

    public ServerHealth getHealth() {
        return health;
    }

    public void setHealth(ServerHealth health) {
        this.health = health;
    }

    public RuntimeInformation getRuntimeInfo() {
        return runtimeInfo;
    }

    public void setRuntimeInfo(RuntimeInformation runtimeInfo) {
        this.runtimeInfo = runtimeInfo;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    /**
     * @return deployment id to deployment name
     */
    public Map<String, String> getDeployments() {
        return deployments;
    }

    public void setDeployments(Map<String, String> deployments) {
        this.deployments = deployments;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
}
