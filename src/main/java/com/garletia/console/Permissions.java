package com.garletia.console;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The ids of the console-wide permissions (servers and alerts).
 */
public final class Permissions {

    public static final Collection<String> ALL = Collections.unmodifiableList(Arrays.asList(
        "SERVER_VIEW",
        "SERVER_MODIFY",
        "SERVER_REGISTER",
        "SERVER_FILES_VIEW",
        "SERVER_THREADS_VIEW",
        "VIEW_ALERTS"));

    private Permissions() {
    }
}
