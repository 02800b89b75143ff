package com.garletia.tcat.impl;

import com.garletia.tcat.ConnectorInfo;
import com.garletia.tcat.DiscoveredServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.springframework.beans.factory.DisposableBean;

public class JmDNSDiscoveryEngine implements DiscoveryEngine, DisposableBean {
    public static final String DISCOVERY_ENGINE_ID = "jmdns";
    public static final String URL = "url";
    public static final String PAIRABLE = "pairable";
    public static final String APPBASE = "appbase";
    public static final String CONNECTORS = "connectors";
    public static final String INSTANCE_ID = "instanceId";
    public static final String TYPE = "type";

    private Map<String, DiscoveredServer> discovered = Collections.synchronizedMap(new HashMap<String, DiscoveredServer>());
    private volatile long pollInterval = 10 * 1000;
    private volatile long lastCacheDump = 0;
    private JmDNS zeroconf;
    private volatile long timewindow = 60 * 1000;
    private Map<String, Long> lastSeen = new HashMap<String, Long>();
    private volatile boolean running = true;

    @Override
    public List<DiscoveredServer> getDiscoveredServers() {
        return new ArrayList<DiscoveredServer>(discovered.values());
    }

    public void initialize() throws Exception {
        zeroconf = JmDNS.create();
        lastCacheDump = System.currentTimeMillis();

        // poll for services; the JmDNS instance is recreated once per time window to drop its cache
        Runnable runnable = new Runnable() {
            public void run() {
                while (running) {
                    long now = System.currentTimeMillis();
                    if (now - lastCacheDump >= timewindow) {
                        lastCacheDump = now;
                        recreateZeroConf();
                    }
                    addServices(zeroconf.list("_tcat._tcp.local."));
                    try {
                        Thread.sleep(pollInterval);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        Thread discoveryThread = new Thread(runnable);
        discoveryThread.setDaemon(true);
        discoveryThread.start();
    }

    @Override
    public synchronized void clearCache() {
        recreateZeroConf();
        this.discovered.clear();
        this.lastSeen.clear();
    }

    protected void recreateZeroConf() {
        zeroconf.close();
        try {
            this.zeroconf = JmDNS.create();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void destroy() {
        running = false;
        zeroconf.close();
    }

    protected void addServices(ServiceInfo[] services) {
        long now = System.currentTimeMillis();

        for (ServiceInfo si : services) {
            DiscoveredServer server = new DiscoveredServer();
            String type = si.getPropertyString(TYPE);
            server.setType(type);
            server.setHost(si.getHostAddress());
            server.setId(DISCOVERY_ENGINE_ID + ":" + si.getPropertyString(INSTANCE_ID));
            server.setName(getDefaultServerName(si, type));

            Map<String, String> config = new HashMap<String, String>();
            for (Enumeration e = si.getPropertyNames(); e.hasMoreElements(); ) {
                String name = (String) e.nextElement();
                if (CONNECTORS.equals(name)) {
                    // comma-separated list of "port-scheme-protocol" entries
                    String connectorsValue = si.getPropertyString(name);
                    String[] connectorStrs = connectorsValue != null ? connectorsValue.split(",") : new String[0];
                    List<ConnectorInfo> connectors = new ArrayList<ConnectorInfo>();
                    for (String connectorStr : connectorStrs) {
                        String[] split = connectorStr.split("-");
                        if (split.length < 3) {
                            continue;
                        }
                        Integer port;
                        try {
                            port = Integer.valueOf(split[0]);
                        } catch (NumberFormatException nfe) {
                            continue;
                        }
                        ConnectorInfo connector = new ConnectorInfo();
                        connector.setPort(port);
                        connector.setScheme(split[1]);
                        connector.setProtocol(split[2]);
                        connectors.add(connector);
                    }
                    server.setConnectors(connectors);
                } else {
                    config.put(name, si.getPropertyString(name));
                }
            }
            server.setConfiguration(config);

            discovered.put(server.getId(), server);
            lastSeen.put(server.getId(), now);
        }

        // forget servers not seen within the time window
        Iterator<Map.Entry<String, Long>> itr = lastSeen.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, Long> entry = itr.next();
            if (now - entry.getValue() > timewindow) {
                discovered.remove(entry.getKey());
                itr.remove();
            }
        }
    }

    protected String getDefaultServerName(ServiceInfo si, String type) {
        String typeName = type != null ? type.replaceAll("/", " ") : "";
        return typeName + "-" + si.getHostAddress() + "-" + si.getPort();
    }

    @Override
    public DiscoveredServer getDiscoveredServer(String id) {
        return discovered.get(id);
    }

    @Override
    public String getId() {
        return DISCOVERY_ENGINE_ID;
    }

    public void setPollInterval(long pollInterval) {
        this.pollInterval = pollInterval;
    }

    public void setTimewindow(long timewindow) {
        this.timewindow = timewindow;
    }
}
