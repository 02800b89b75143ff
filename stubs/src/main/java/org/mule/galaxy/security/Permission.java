/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.security;

public class Permission {

    private final String id;
    private final String name;
    private final boolean objectPermission;

    public Permission(String id, String name, boolean objectPermission) {
        this.id = id;
        this.name = name;
        this.objectPermission = objectPermission;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isObjectPermission() {
        return objectPermission;
    }
}
