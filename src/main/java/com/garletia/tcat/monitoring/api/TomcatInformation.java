package com.garletia.tcat.monitoring.api;

import com.garletia.tcat.ConnectorInfo;

import java.io.Serializable;
import java.util.List;

/**
 * The server's Tomcat: its type ("Apache Tomcat/6.0.53") and connectors.
 */
public class TomcatInformation implements Serializable {

    /**
     * The server string as reported, for example "Apache Tomcat/6.0.53"; it is not parsed here.
     */
    private String serverType;

    /**
     * Stored by reference, not copied; null until set.
     */
    private List<ConnectorInfo> connectors;

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public List<ConnectorInfo> getConnectors() {
        return connectors;
    }

    public void setConnectors(List<ConnectorInfo> connectors) {
        this.connectors = connectors;
    }
}
