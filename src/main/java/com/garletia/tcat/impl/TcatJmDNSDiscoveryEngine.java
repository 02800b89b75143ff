/*
 * Turns services found by JmDNS into DiscoveredServer records. createServerIdentifier copies
 * identity fields from the service properties and builds a default display name. It also splits
 * the connectors property into ConnectorInfo entries, while every other property is kept as plain
 * configuration.
 */
package com.garletia.tcat.impl;

import com.garletia.discovery.jmdns.JmDNSDiscoveryEngine;
import com.garletia.tcat.ConnectorInfo;
import com.garletia.tcat.DiscoveredServer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.ServiceInfo;

public class TcatJmDNSDiscoveryEngine extends JmDNSDiscoveryEngine<DiscoveredServer> {

    public static final String APPBASE = "appbase";

    public static final String CONNECTORS = "connectors";
    public static final String TYPE = "type";

    public TcatJmDNSDiscoveryEngine() {
        super();
    }

    public TcatJmDNSDiscoveryEngine(long discoveryDelay) {
        super(null, discoveryDelay, 60000);
    }
    
    protected String createDefaultServerName(ServiceInfo serviceInfo) {
        return serviceInfo.getPropertyString(TYPE).replaceAll("/", " ") + "-" + serviceInfo.getHostAddress() + "-" + serviceInfo.getPort();
    }

    @Override
    protected DiscoveredServer createServerIdentifier(ServiceInfo serviceInfo) {
        DiscoveredServer serverIdentifier = new DiscoveredServer();
        // The id is "jmdns:" followed by the instance id property.
        serverIdentifier.setId("jmdns:" + 
                serviceInfo.getPropertyString(Properties.INSTANCE_ID.toString()));
        serverIdentifier.setType(serviceInfo.getPropertyString(Properties.TYPE.toString()));
        serverIdentifier.setAgentVersion(serviceInfo.getPropertyString(Properties.AGENT_VERSION.toString()));
        serverIdentifier.setHost(serviceInfo.getHostAddress());
        serverIdentifier.setPort(serviceInfo.getPort());
        serverIdentifier.setName(createDefaultServerName(serviceInfo));
        
        Map<String, String> config = new HashMap<String, String>();
        for (Enumeration<String> e = serviceInfo.getPropertyNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            if (CONNECTORS.equals(name)) {
                // Connectors arrive as a comma-separated list of port-scheme-protocol triples
                // split on '-'. For example, "8080-http-HTTP/1.1,8443-https-HTTP/1.1" yields two
                // entries, the first with port 8080, scheme http and protocol HTTP/1.1.
                String[] connectorStrs = serviceInfo.getPropertyString(name).split(",");
                List<ConnectorInfo> connectors = new ArrayList<ConnectorInfo>();
                
                for (String connectorStr : connectorStrs) {
                    String[] split = connectorStr.split("\\-");
                    ConnectorInfo connector = new ConnectorInfo();
                    connector.setPort(Integer.valueOf(split[0]));
                    connector.setScheme(split[1]);
                    connector.setProtocol(split[2]);
                    connectors.add(connector);
                }
                serverIdentifier.setConnectors(connectors);
            } else {
                // Every property other than connectors is copied into the configuration map as a
                // string.
                config.put(name, serviceInfo.getPropertyString(name));
            }
        }
       
        serverIdentifier.setConfiguration(config);
        
        return serverIdentifier;
    }
}
