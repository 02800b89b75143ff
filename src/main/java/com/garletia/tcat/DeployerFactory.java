package com.garletia.tcat;

import org.codehaus.cargo.container.deployer.Deployer;

/**
 * Gives the deployer that talks to the Tomcat manager of a server.
 */
public interface DeployerFactory {

    /**
     * Returns a Cargo deployer for the given server and deployment version.
     */
    Deployer getDeployer(DeploymentVersion deploymentVersion, Server server);
}
