/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;

/**
 * A server group and, when asked for, its number of servers.
 */
public class ServerGroup implements Serializable {

    private String id;
    private String name;
    private long serverCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getServerCount() {
        return serverCount;
    }

    public void setServerCount(long serverCount) {
        this.serverCount = serverCount;
    }
}
