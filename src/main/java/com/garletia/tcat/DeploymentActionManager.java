package com.garletia.tcat;

import org.mule.galaxy.NotFoundException;

/**
 * Records a deployment action and carries it out.
 */
public interface DeploymentActionManager {

    void doAction(DeploymentAction.Action action, String deploymentId) throws NotFoundException;
}
