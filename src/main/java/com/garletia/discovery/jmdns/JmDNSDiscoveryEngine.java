/*
 * Discovers tcat agents by polling JmDNS on a daemon thread, turning each announced service into a
 * subclass-built identifier keyed "jmdns:" plus its instanceId TXT entry. initialize must run
 * first: it binds the JmDNS instance, then the thread waits discoveryDelay and, every
 * pollInterval, lists services while holding the engine's monitor. Once each time window has
 * elapsed, it replaces the JmDNS instance. addServices stamps a last-seen time per key and drops
 * older entries from both maps. clearCache and destroy act on the same shared JmDNS instance.
 */
package com.garletia.discovery.jmdns;

import com.garletia.discovery.DiscoveryEngine;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.springframework.beans.factory.DisposableBean;

/**
 * Browses the "_tcat._tcp.local." services over mDNS, bound to the address given (or to the one of the system
 * property "tcat.mdns.address", default 127.0.0.1), and keeps what the subclass makes of each for a time window.
 */
public abstract class JmDNSDiscoveryEngine<T> implements DiscoveryEngine<T>, DisposableBean {
    public static final String DISCOVERY_ENGINE_ID = "jmdns";

    /** The mDNS TXT entries an agent announces. */
    public enum Properties {
        INSTANCE_ID("instanceId"), TYPE("type"), AGENT_VERSION("agentVersion");

        private final String key;

        Properties(String key) {
            this.key = key;
        }

        public String toString() {
            return key;
        }
    }

    /**
     * Keyed "jmdns:<instanceId>"; synchronized because callers read it while the poll thread
     * writes it.
     */
    private Map<String, T> discovered = Collections.synchronizedMap(new HashMap<String, T>());
    private volatile long pollInterval = 10 * 1000;
    private volatile long lastCacheDump = 0;
    private JmDNS zeroconf;
    private volatile long timewindow = 60 * 1000;
    /**
     * Uses the same keys as discovered but is a plain map, written by the poll loop and clearCache
     * while they hold the engine's monitor.
     */
    private Map<String, Long> lastSeen = new HashMap<String, Long>();
    private volatile boolean running = true;
    private InetAddress address;
    /**
     * Stays 0 with the no-argument constructor, so the first poll then happens at once.
     */
    private long discoveryDelay;

    public JmDNSDiscoveryEngine() {
    }

    public JmDNSDiscoveryEngine(InetAddress address, long discoveryDelay, long timewindow) {
        this.address = address;
        this.discoveryDelay = discoveryDelay;
        this.timewindow = timewindow;
    }

    protected abstract T createServerIdentifier(ServiceInfo serviceInfo);

    @Override
    public List<T> getDiscovered() {
        return new ArrayList<T>(discovered.values());
    }

    public void initialize() throws Exception {
        if (address == null) {
            address = InetAddress.getByName(System.getProperty("tcat.mdns.address", "127.0.0.1"));
        }
        zeroconf = JmDNS.create(address, null);
        lastCacheDump = System.currentTimeMillis();

        // poll for services; the JmDNS instance is recreated once per time window to drop its cache
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // An interrupt during this initial wait ends the thread before any polling.
                    Thread.sleep(discoveryDelay);
                } catch (InterruptedException e) {
                    return;
                }
                while (running) {
                    long now = System.currentTimeMillis();
                    // Holding the monitor stops clearCache from closing or swapping zeroconf while
                    // a list call is using it.
                    synchronized (JmDNSDiscoveryEngine.this) {
                        // With the defaults (60000 ms window, 10000 ms poll), the instance is
                        // rebuilt about every sixth poll.
                        if (now - lastCacheDump >= timewindow) {
                            lastCacheDump = now;
                            recreateZeroConf();
                        }
                        addServices(zeroconf.list("_tcat._tcp.local."));
                    }
                    try {
                        Thread.sleep(pollInterval);
                    } catch (InterruptedException e) {
                        // The flag is restored but the loop goes on; only running ends it.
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
        try {
            // The old instance is closed before the new one is bound, and an IOException is
            // rethrown unchecked.
            zeroconf.close();
            this.zeroconf = JmDNS.create(address, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void destroy() throws Exception {
        // The loop sees this only after its current sleep, so one more poll may run.
        running = false;
        zeroconf.close();
    }

    protected void addServices(ServiceInfo[] services) {
        long now = System.currentTimeMillis();

        for (ServiceInfo si : services) {
            // Services sharing an instanceId overwrite each other, and the last one in the array
            // wins.
            String id = DISCOVERY_ENGINE_ID + ":" + si.getPropertyString(Properties.INSTANCE_ID.toString());
            discovered.put(id, createServerIdentifier(si));
            lastSeen.put(id, now);
        }

        // forget servers not seen within the time window
        Iterator<Map.Entry<String, Long>> itr = lastSeen.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, Long> entry = itr.next();
            // The comparison is strictly greater, so with a 60000 ms window an entry stamped at
            // t=0 survives a poll at exactly t=60000 and is removed at the next one.
            if (now - entry.getValue() > timewindow) {
                discovered.remove(entry.getKey());
                itr.remove();
            }
        }
    }

    @Override
    public T getDiscovered(String id) {
        // The id must include the "jmdns:" prefix.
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
