package com.garletia.tcat.dto;

import java.io.Serializable;

/**
 * A session of a web application.
 */
public class WebApplicationSession implements Serializable {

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
