package com.garletia.tcat;

import org.mule.galaxy.Item;

/**
 * A WAR of a deployment version: an artifact version item of the registry and the
 * context path it is deployed under (null: the one the WAR file name gives).
 */
public class Application {

    private Item item;
    private String id;
    private String name;
    private String path;
    private String parentName;
    private String contextPath;

    public Application(Item artifactVersion, String contextPath) {
        this.item = artifactVersion;
        this.id = artifactVersion.getId();
        this.name = artifactVersion.getName();
        this.path = artifactVersion.getPath();
        // the artifact's name, which is the WAR's file name
        this.parentName = artifactVersion.getParent().getName();
        this.contextPath = contextPath;
    }

    public Item getItem() {
        return item;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getParentName() {
        return parentName;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }
}
