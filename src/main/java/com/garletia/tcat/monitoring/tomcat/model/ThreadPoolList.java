package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;
import java.util.List;

/**
 * The thread pools of a server.
 */
public class ThreadPoolList implements Serializable {

    private List<ThreadPool> threadPools;

    public List<ThreadPool> getThreadPools() {
        return threadPools;
    }

    public void setThreadPools(List<ThreadPool> threadPools) {
        this.threadPools = threadPools;
    }
}
