package com.garletia.tcat.dto;

import java.io.Serializable;

/**
 * A thread pool of a server.
 */
public class ThreadPool implements Serializable {

    /**
     * Only the name is carried; null means it was never set.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
