package com.garletia.tcat;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The ids of the permissions that the Tcat plug-in creates.
 */
public final class TcatPermissions {

    public static final Collection<String> ALL = Collections.unmodifiableList(Arrays.asList(
        "MANAGE_SERVER_PROFILES",
        "SERVER_SESSION_VIEW",
        "SERVER_SESSION_EXPIRE",
        "SERVER_WEBAPP_START",
        "SERVER_WEBAPP_STOP",
        "SERVER_WEBAPP_RELOAD",
        "DEPLOYMENT_READ",
        "DEPLOYMENT_MODIFY",
        "DEPLOYMENT_DEPLOY",
        "DEPLOYMENT_DELETE"));

    private TcatPermissions() {
    }
}
