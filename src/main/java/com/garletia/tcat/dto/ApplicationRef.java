package com.garletia.tcat.dto;

import java.io.Serializable;

/**
 * A WAR of a deployment version (an artifact version id) and its context path.
 */
public class ApplicationRef implements Serializable {

    private String id;
    private String parentName;
    private String name;
    private String path;
    private String contextPath;

    public ApplicationRef() {
    }

    public ApplicationRef(String id, String parentName, String name, String path, String contextPath) {
        this.id = id;
        this.parentName = parentName;
        this.name = name;
        this.path = path;
        this.contextPath = contextPath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }
}
