package com.garletia.tcat;

import java.util.Map;

/**
 * The profile.xml of an exported server profile.
 */
public class ServerProfileDefinition {

    private String name;
    private String description;
    private Map<String, String> environmentVariables;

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
}
