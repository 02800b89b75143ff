/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.ee.common.dto;

public enum DeploymentStatus {
    DELETING, DEPLOYED, FAILED, IN_PROGRESS, SUCCESSFUL, UNDEPLOYED
}
