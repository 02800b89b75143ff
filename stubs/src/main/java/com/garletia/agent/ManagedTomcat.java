// Stands in for a Tomcat managed by the Tcat console, with the Tcat agent at /agent; not the real agent.
package com.garletia.agent;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.HostConfig;
import org.apache.catalina.startup.Embedded;

/**
 * An embedded Tomcat 6 on 127.0.0.1 with an HTTP, an AJP and an HTTPS connector, the agent's /agent context and its
 * mDNS announcement. Its files (key store, paired console certificate, environment variables, web apps) live in
 * its base folder. A negative port leaves that connector out (the HTTPS one is needed for the console's calls).
 * <p>
 * Run: {@code java <JVM flags> -cp <classpath> com.garletia.agent.ManagedTomcat} with the system properties
 * {@code tcat.agent.base} (base folder, default "managed-tomcat"), {@code tcat.agent.httpPort} (9003),
 * {@code tcat.agent.ajpPort} (9009), {@code tcat.agent.httpsPort} (51443) and {@code tcat.mdns.address}
 * (127.0.0.1). In a test: {@code new ManagedTomcat(baseDir, http, ajp, https, "127.0.0.1").start()}, then
 * {@code stop()}.
 */
public class ManagedTomcat {

    private static final String ADDRESS = "127.0.0.1";

    private static final AtomicInteger STARTS = new AtomicInteger();

    // held here so that the logger, and the handlers added to it, are not garbage collected
    private static final Logger CATALINA_LOGGER = Logger.getLogger("org.apache.catalina");

    private final File baseDir;

    private final int httpPort;

    private final int ajpPort;

    private final int httpsPort;

    private final String mdnsAddress;

    private Embedded embedded;

    private Agent agent;

    private FileHandler logHandler;

    public ManagedTomcat(File baseDir, int httpPort, int ajpPort, int httpsPort, String mdnsAddress) {
        this.baseDir = baseDir.getAbsoluteFile();
        this.httpPort = httpPort;
        this.ajpPort = ajpPort;
        this.httpsPort = httpsPort;
        this.mdnsAddress = mdnsAddress;
    }

    public void start() throws Exception {
        File appBase = new File(baseDir, "webapps");
        appBase.mkdirs();

        embedded = new Embedded();
        Engine engine = embedded.createEngine();
        // the engine name is the JMX domain: Tomcat 6 leaves MBeans behind on stop, so each start needs its own
        engine.setName("managed-tomcat-" + STARTS.incrementAndGet());
        Host host = embedded.createHost("localhost", appBase.getPath());
        // deploys the WARs the manager keeps in the appBase at start; the manager deploys the new ones
        ((StandardHost) host).addLifecycleListener(new HostConfig());
        ((StandardHost) host).setAutoDeploy(false);
        // the web apps' work folders (and the sessions they keep across restarts) are this Tomcat's own
        ((StandardHost) host).setWorkDir(new File(baseDir, "work").getPath());
        engine.addChild(host);
        engine.setDefaultHost("localhost");
        embedded.addEngine(engine);

        agent = new Agent(baseDir);
        agent.mount(embedded, host);
        // Tomcat 6 does not start again a stopped Embedded: a restart builds a new one
        agent.setRestart(new Runnable() {
            public void run() {
                try {
                    stop();
                    start();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        if (httpPort >= 0) {
            embedded.addConnector(embedded.createConnector(ADDRESS, httpPort, false));
        }
        if (ajpPort >= 0) {
            embedded.addConnector(embedded.createConnector(ADDRESS, ajpPort, "ajp"));
        }
        if (httpsPort >= 0) {
            embedded.addConnector(agent.createHttpsConnector(ADDRESS, httpsPort));
        }
        for (Connector connector : embedded.findConnectors()) {
            // no keep-alive: a stopped Tomcat 6 still answers on the connections it kept open
            connector.setProperty("maxKeepAliveRequests", "1");
        }
        // the Tomcat's log, in logs/catalina.log
        File logsDir = new File(baseDir, "logs");
        logsDir.mkdirs();
        logHandler = new FileHandler(new File(logsDir, "catalina.log").getPath(), true);
        logHandler.setFormatter(new SimpleFormatter());
        CATALINA_LOGGER.addHandler(logHandler);
        embedded.start();

        agent.announce(InetAddress.getByName(mdnsAddress));
    }

    public void stop() throws Exception {
        agent.stopAnnouncing();
        embedded.stop();
        CATALINA_LOGGER.removeHandler(logHandler);
        logHandler.close();
    }

    public Agent getAgent() {
        return agent;
    }

    public Embedded getEmbedded() {
        return embedded;
    }

    public static void main(String[] args) throws Exception {
        final ManagedTomcat tomcat = new ManagedTomcat(new File(System.getProperty("tcat.agent.base", "managed-tomcat")),
                Integer.getInteger("tcat.agent.httpPort", 9003), Integer.getInteger("tcat.agent.ajpPort", 9009),
                Integer.getInteger("tcat.agent.httpsPort", 51443), System.getProperty("tcat.mdns.address", ADDRESS));
        tomcat.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    tomcat.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Thread.sleep(Long.MAX_VALUE);
    }
}
