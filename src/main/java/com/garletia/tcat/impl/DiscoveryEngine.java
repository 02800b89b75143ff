package com.garletia.tcat.impl;

import com.garletia.tcat.DiscoveredServer;

import java.util.List;

public interface DiscoveryEngine {
    List<DiscoveredServer> getDiscoveredServers();

    DiscoveredServer getDiscoveredServer(String id);

    String getId();

    void clearCache();
}
