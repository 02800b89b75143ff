package com.garletia.tcat.monitoring.api;

import com.garletia.tcat.monitoring.tomcat.model.ThreadPoolList;

/**
 * The connectors' thread pools of a server.
 */
public interface StatusService {

    /**
     * Throws Exception, so any failure in reaching the server reaches the caller.
     */
    ThreadPoolList getThreadPools(boolean calcThreadCounts) throws Exception;
}
