// Stands in for the Tcat agent (the management web app at /agent of a managed Tomcat); not the real agent.
package com.garletia.agent;

import com.garletia.tcat.monitoring.api.ContextService;

import java.util.List;

/**
 * Starts, stops and reloads the contexts of the embedded Tomcat, named "/app" or "app".
 */
public class ContextServiceImpl implements ContextService {

    private final Agent agent;

    public ContextServiceImpl(Agent agent) {
        this.agent = agent;
    }

    public void reload(String contextName) {
        ApplicationsServiceImpl.findContext(agent, contextName).reload();
    }

    public void reload(List<String> contextNames) {
        for (String contextName : contextNames) {
            reload(contextName);
        }
    }

    public void start(String contextName) throws Exception {
        ApplicationsServiceImpl.findContext(agent, contextName).start();
    }

    public void start(List<String> contextNames) throws Exception {
        for (String contextName : contextNames) {
            start(contextName);
        }
    }

    public void stop(String contextName) throws Exception {
        ApplicationsServiceImpl.findContext(agent, contextName).stop();
    }

    public void stop(List<String> contextNames) throws Exception {
        for (String contextName : contextNames) {
            stop(contextName);
        }
    }
}
