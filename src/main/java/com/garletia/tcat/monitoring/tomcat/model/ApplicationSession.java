package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * A session of a web application.
 */
public class ApplicationSession implements Serializable {

    private String id;
    private String lastAccessedIP;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLastAccessedIP() {
        return lastAccessedIP;
    }

    public void setLastAccessedIP(String lastAccessedIP) {
        this.lastAccessedIP = lastAccessedIP;
    }
}
