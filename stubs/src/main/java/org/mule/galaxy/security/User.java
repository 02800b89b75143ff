/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.security;

import java.util.Arrays;
import java.util.List;

/** A user and the names of its groups (the stand-in keeps no user store and has no sign-in). */
public class User {

    private final String username;
    private final List<String> groups;

    public User(String username, String... groups) {
        this.username = username;
        this.groups = Arrays.asList(groups);
    }

    public String getUsername() {
        return username;
    }

    public List<String> getGroups() {
        return groups;
    }
}
