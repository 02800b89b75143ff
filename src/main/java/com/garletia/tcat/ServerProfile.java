package com.garletia.tcat;

import java.util.Map;

import org.mule.galaxy.Item;

/**
 * A set of files (a registry workspace) and environment variables given to servers.
 */
public class ServerProfile {

    private String id;
    private String name;
    private String description;
    private Map<String, String> environmentVariables;
    private Item fileset;
    private Map<String, String> specifiedArtifactVersions;

    public ServerProfile() {
    }

    public ServerProfile(ServerProfileDefinition definition) {
        this.name = definition.getName();
        this.description = definition.getDescription();
        this.environmentVariables = definition.getEnvironmentVariables();
    }

    /**
     * The part of the profile that an exported profile carries as XML.
     */
    public ServerProfileDefinition getServerProfileDefinition() {
        ServerProfileDefinition definition = new ServerProfileDefinition();
        definition.setName(name);
        definition.setDescription(description);
        definition.setEnvironmentVariables(environmentVariables);
        return definition;
    }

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

    public Item getFileset() {
        return fileset;
    }

    public void setFileset(Item fileset) {
        this.fileset = fileset;
    }

    /**
     * @return artifact id to the id of the version to use
     */
    public Map<String, String> getSpecifiedArtifactVersions() {
        return specifiedArtifactVersions;
    }

    public void setSpecifiedArtifactVersions(Map<String, String> specifiedArtifactVersions) {
        this.specifiedArtifactVersions = specifiedArtifactVersions;
    }
}
