package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * A thread pool of a connector.
 */
public class ThreadPool implements Serializable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
