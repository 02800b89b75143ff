package com.garletia.tcat.monitoring.api;

import java.util.List;

/**
 * Starts, stops and reloads web applications of a server, by context path ("/app").
 */
public interface ContextService {

    /**
     * Each operation has a single-name and a list form. Names are context paths such as "/app".
     */
    void reload(String contextName) throws Exception;

    void reload(List<String> contextNames) throws Exception;

    void start(String contextName) throws Exception;

    void start(List<String> contextNames) throws Exception;

    void stop(String contextName) throws Exception;

    void stop(List<String> contextNames) throws Exception;
}
