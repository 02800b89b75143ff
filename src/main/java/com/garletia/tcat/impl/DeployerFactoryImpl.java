package com.garletia.tcat.impl;

import com.garletia.common.security.TlsConfiguration;
import com.garletia.tcat.DeployerFactory;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.Server;

import java.io.IOException;

import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.codehaus.cargo.container.deployer.Deployer;
import org.codehaus.cargo.container.tomcat.Tomcat5xRemoteContainer;
import org.codehaus.cargo.container.tomcat.Tomcat6xRemoteContainer;
import org.codehaus.cargo.container.tomcat.Tomcat7xRemoteContainer;
import org.codehaus.cargo.container.tomcat.TomcatRuntimeConfiguration;

/**
 * Gives the Cargo deployer of a server's Tomcat version (its type, such as "Apache Tomcat/6.0.53"), pointed at the
 * agent's Tomcat manager and calling it over HTTPS with the console's key.
 */
public class DeployerFactoryImpl implements DeployerFactory {

    private TlsConfiguration tlsConfiguration;

    public Deployer getDeployer(DeploymentVersion deploymentVersion, Server server) {
        TomcatRuntimeConfiguration configuration = new TomcatRuntimeConfiguration();
        configuration.setProperty("cargo.tomcat.manager.url", ServerManagerImpl.getManagerUrl(server));
        // the agent knows the console by its certificate
        configuration.setProperty("cargo.remote.username", "");
        configuration.setProperty("cargo.remote.password", "");

        ProtocolSocketFactory socketFactory;
        try {
            socketFactory = tlsConfiguration.getSocketFactory();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        String type = server.getType() == null ? "" : server.getType();
        if (type.contains("/5.")) {
            return new SecureTomcat5xRemoteDeployer(new Tomcat5xRemoteContainer(configuration), socketFactory);
        } else if (type.contains("/7.")) {
            return new SecureTomcat7xRemoteDeployer(new Tomcat7xRemoteContainer(configuration), socketFactory);
        }
        return new SecureTomcat6xRemoteDeployer(new Tomcat6xRemoteContainer(configuration), socketFactory);
    }

    public void setTlsConfiguration(TlsConfiguration tlsConfiguration) {
        this.tlsConfiguration = tlsConfiguration;
    }
}
