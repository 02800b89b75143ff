package com.garletia.tcat;

import java.io.File;
import java.io.IOException;

/**
 * May change an expanded WAR before it goes to a server.
 */
public interface DeploymentInterceptor {

    /**
     * @return true if the WAR in expandedWarDirectory was changed and must be packaged again
     */
    boolean intercept(DeploymentVersion deploymentVersion, Server server, Application application,
                      File expandedWarDirectory) throws IOException;
}
