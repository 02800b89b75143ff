// Stands in for the Tcat agent (the management web app at /agent of a managed Tomcat); not the real agent.
package com.garletia.agent;

import com.garletia.tcat.monitoring.api.StatusService;
import com.garletia.tcat.monitoring.tomcat.model.ThreadPool;
import com.garletia.tcat.monitoring.tomcat.model.ThreadPoolList;

import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.connector.Connector;
import org.apache.jk.server.JkCoyoteHandler;
import org.apache.tomcat.util.IntrospectionUtils;

/**
 * The thread pools of the connectors of the agent's Tomcat.
 */
public class StatusServiceImpl implements StatusService {

    private final Agent agent;

    public StatusServiceImpl(Agent agent) {
        this.agent = agent;
    }

    /**
     * One pool per connector, named as Tomcat names it ("http-127.0.0.1-9003", "jk-127.0.0.1-9009"). The model only
     * holds the name, so calcThreadCounts changes nothing.
     */
    public ThreadPoolList getThreadPools(boolean calcThreadCounts) {
        List<ThreadPool> pools = new ArrayList<ThreadPool>();
        for (Connector connector : agent.getEmbedded().findConnectors()) {
            Object handler = connector.getProtocolHandler();
            String name;
            if (handler instanceof JkCoyoteHandler) {
                // the AJP connector's pool is named after its socket channel
                Object address = connector.getProperty("address");
                name = "jk-" + (address == null ? "" : address + "-") + connector.getPort();
            } else {
                name = (String) IntrospectionUtils.getProperty(handler, "name");
            }
            ThreadPool pool = new ThreadPool();
            pool.setName(name);
            pools.add(pool);
        }
        ThreadPoolList list = new ThreadPoolList();
        list.setThreadPools(pools);
        return list;
    }
}
