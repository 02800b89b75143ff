package com.garletia.tcat;

public enum DeploymentStatus {
    DELETING, DEPLOYED, FAILED, IN_PROGRESS, SUCCESSFUL, UNDEPLOYED
}
