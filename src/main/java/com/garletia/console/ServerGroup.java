package com.garletia.console;

/**
 * The server groups a new console starts with.
 */
public enum ServerGroup {
    PRODUCTION("Production"),
    STAGING("Staging"),
    TEST("Test"),
    DEVELOPMENT("Development");

    private final String name;

    private ServerGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
