package com.garletia.tcat.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * A server profile; fileset is the registry path of its workspace.
 */
public class ServerProfile implements Serializable {

    private String id;
    private String name;
    private String description;
    private Map<String, String> environmentVariables;
    private String fileset;
    private Map<String, String> specifiedArtifactVersions;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public String getFileset() {
        return fileset;
    }

    public void setFileset(String fileset) {
        this.fileset = fileset;
    }

    public Map<String, String> getSpecifiedArtifactVersions() {
        return specifiedArtifactVersions;
    }

    public void setSpecifiedArtifactVersions(Map<String, String> specifiedArtifactVersions) {
        this.specifiedArtifactVersions = specifiedArtifactVersions;
    }
}
