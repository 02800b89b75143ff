package com.garletia.tcat.impl;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.codehaus.cargo.container.ContainerException;
import org.codehaus.cargo.container.RemoteContainer;
import org.codehaus.cargo.container.configuration.Configuration;
import org.codehaus.cargo.container.tomcat.Tomcat7xRemoteDeployer;
import org.codehaus.cargo.container.tomcat.internal.TomcatManager;

/**
 * Cargo deployer for Tomcat 7 that builds a SecureTomcatManager, so that manager calls to an https
 * URL go through the socket factory passed in here.
 */
public class SecureTomcat7xRemoteDeployer extends Tomcat7xRemoteDeployer {
    
    private final ProtocolSocketFactory protocol;

    public SecureTomcat7xRemoteDeployer(RemoteContainer container, ProtocolSocketFactory protocol) {
        super(container);
        this.protocol = protocol;
    }

    /**
     * Both credentials must be set. If either is missing, this fails with ContainerException
     * before any request is sent.
     */
    @Override
    protected TomcatManager createManager(Configuration configuration) {
        URL managerURL = getManagerURL(configuration);
        String username = configuration.getPropertyValue("cargo.remote.username");
        String password = configuration.getPropertyValue("cargo.remote.password");
        if (username != null && password != null) {
            SecureTomcatManager manager = new SecureTomcatManager(managerURL, username, password);
            manager.setLogger(getLogger());
            manager.setUserAgent("Cargo/1.0");
            // The factory is used only when the manager URL is https. For http URLs it is ignored.
            manager.setSocketFactory(protocol);
            return manager;
        } else {
            throw new ContainerException("The ["
                    + "cargo.remote.username"
                    + "] and ["
                    + "cargo.remote.password"
                    + "] properties are mandatory and "
                    + "need to be defined in your configuration.");
        }
    }
    
    /**
     * Create an URL pointing to the Tomcat manager application. The manager URL will be taken from
     * <tt>cargo.tomcat.manager.url</tt> if that property is set. If not, it will be
     * calculated from <tt>cargo.protocol</tt>, <tt>cargo.hostname</tt> and
     * <tt>cargo.servlet.port</tt>, appending <tt>/manager</tt> to the path.
     * 
     * @param configuration Configuration whose properties are used to derive the URL.
     * @return an URL pointing to (a possibly custom) location of the Tomcat manager application.
     */
    private URL getManagerURL(Configuration configuration) {
        String managerURL = configuration.getPropertyValue("cargo.tomcat.manager.url");
        if (managerURL == null) {
            managerURL = MessageFormat.format(
                    "{0}://{1}:{2}/manager",
                    configuration.getPropertyValue("cargo.protocol"),
                    configuration.getPropertyValue("cargo.hostname"),
                    configuration.getPropertyValue("cargo.servlet.port"));
        }
        // A malformed URL is rethrown as ContainerException, with the offending URL in the
        // message.
        try {
            return new URL(managerURL);
        } catch (MalformedURLException e) {
            throw new ContainerException("Invalid Tomcat Manager URL [" + managerURL + "]", e);
        }
    }

}
