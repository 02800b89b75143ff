/*
 * Runs the shared server-registration flow against a Tomcat that already has a
 * client-authenticated HTTPS connector and an agent configured as secured. createConnectors first
 * adds the standard connectors through the Tomcat support object, then creates the key store and
 * adds the TLS connector on 51443. It finally overwrites the agent's properties with a pre-secured
 * copy, and the test method then calls doServerRegistration.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.agent.Tomcat6xSupport;

import java.io.File;

import org.apache.catalina.connector.Connector;
import org.apache.commons.io.FileUtils;

public class PreSecuredServerRegistrationTest extends AbstractServerRegistrationTest {

    public PreSecuredServerRegistrationTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }

    protected void createConnectors() throws Exception {
        // The standard connectors come first; the HTTPS connector below is added alongside them,
        // not in their place.
        super.tomcatSupport.createConnectors();

        createKeyStore();

        //register a SSL listener on a different port for secure TLS handshakes over HTTP
        Connector connector = new Connector();
        connector.setPort(51443);
        connector.setScheme("https");
        connector.setSecure(true);
        connector.setProperty("SSLEnabled", "true");
        // this file is associated with the embedded test Tomcat server
        connector.setProperty("truststoreFile", "../test-client.jks");
        connector.setProperty("truststorePass", "changeit");
        connector.setProperty("truststoreType", "JKS");
        connector.setProperty("keystoreFile", "./../../../webapp-agent/src/main/webapp/WEB-INF/keystore.jks");
        connector.setProperty("keystorePass", "galaxy");
        connector.setProperty("keystoreType", "JKS");
        connector.setProperty("sslProtocol", "TLS");
        // clientAuth true makes the TLS handshake require a client certificate, which is checked
        // against the truststore set above.
        connector.setProperty("clientAuth", "true");
        // After this connector, the agent properties under target/catalina-9003 are replaced; that
        // path follows the same per-port layout that startTomcat builds.
        embedded.addConnector(connector);

        //just copy some pre-existing secured configuration settings
        FileUtils.copyFile(new File("src/test/resources/presecured-agent.properties"), new File(
                "target/catalina-9003/webapps/agent/WEB-INF/agent.properties"));
    }

    public void testServerRegistrationWithPreSecuredConnector() throws Exception {
        doServerRegistration();
    }
}
