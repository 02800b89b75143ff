package com.garletia.tcat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Tcat agent seen on the network and not registered yet.
 */
public class DiscoveredServer {

    private String id;
    private String type;
    private String name;
    private String host;
    private int port;
    private String agentVersion;
    private List<ConnectorInfo> connectors;
    private Map<String, String> configuration;

    /**
     * The URLs ("scheme://host:port", "ajp" for AJP connectors) of the server's connectors, in their order;
     * without connectors, the announced port over http.
     */
    public List<String> getHosts() {
        List<String> hosts = new ArrayList<String>();
        if (connectors != null && connectors.size() > 0) {
            for (ConnectorInfo c : connectors) {
                String scheme = c.getScheme();
                if (c.getProtocol() != null && c.getProtocol().startsWith("AJP")) {
                    scheme = "ajp";
                }
                hosts.add(scheme + "://" + host + ":" + c.getPort());
            }
        } else if (port > 0) {
            hosts.add("http://" + host + ":" + port);
        }
        return hosts;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public List<ConnectorInfo> getConnectors() {
        return connectors;
    }

    public void setConnectors(List<ConnectorInfo> connectors) {
        this.connectors = connectors;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }
}
