/*
 * Starts an embedded Tomcat that serves the agent webapp on one port, with no extra configuration.
 * main reads the port and a fresh-start flag from system properties and passes them to
 * startTomcat. startTomcat builds a per-port Catalina home under target and optionally wipes its
 * webapps directory. It then copies the agent webapp in, attaches an engine, host and connector to
 * the embedded service, and starts it. If tcat.port is unset, Integer.valueOf throws a
 * NumberFormatException before anything is created.
 */
package com.garletia.tcat.provision;

import java.io.File;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.startup.Embedded;
import org.apache.catalina.startup.HostConfig;
import org.apache.commons.io.FileUtils;
import org.mule.galaxy.test.AbstractGalaxyTest;

/**
 * This test just loads a mock / embedded tomcat instance with the agent webapp deployed.
 * It does not apply any special tcat configuration.
 */
public class MockTomcatServers extends AbstractGalaxyTest {

    public static void main(String[] args) throws Exception {
        MockTomcatServers servers = new MockTomcatServers();
        String port = System.getProperty("tcat.port");
        // Only the exact lowercase value "true" turns erasing on; an unset property or "TRUE"
        // leaves files from earlier runs in place.
        boolean erase = Boolean.TRUE.toString().equals(System.getProperty("tcat.fresh.start"));

        servers.startTomcat(Integer.valueOf(port), erase);
    }

    public void startTomcat(int port, boolean erasePrevious) throws Exception {
        Embedded embedded = new Embedded();
        // Each port gets its own home, so port 9003 uses target/catalina-9003, relative to the
        // working directory.
        File home = new File("target/catalina-" + port);
        home.mkdirs();
        embedded.setCatalinaHome(home.getAbsolutePath());
        embedded.setName("Embedded");
        new File(home, "webapps").mkdirs();

        File webapps = new File(home, "webapps");
        // Erasing happens before the copy, so a fresh start leaves only the agent webapp; without
        // it the copy is laid over the old tree and older files stay.
        if (erasePrevious) {
            FileUtils.deleteDirectory(webapps);
        }
        webapps.mkdirs();

        File webapp = new File(webapps, "agent");
        FileUtils.copyDirectory(new File("../agent/src/main/webapp"), webapp);

        Engine engine = embedded.createEngine();
        engine.setDefaultHost("localhost");
        engine.setName("Embedded");
        new File("target/webapps").mkdirs();
        Host host = embedded.createHost("localhost", webapps.getAbsolutePath());
        ((StandardHost) host).addLifecycleListener(new HostConfig());
        engine.addChild(host);
        engine.setService(embedded);
        embedded.addEngine(engine);

        Connector connector = embedded.createConnector((String) null, port, false);
        embedded.addConnector(connector);

        StandardServer server = (StandardServer) embedded.getServer();
        if (server == null) {
            server = new StandardServer();
        }
        server.addService(embedded);
        // Start comes last so that the engine, host and connector are already attached to the
        // service when Tomcat starts it.
        embedded.start();
    }
}
