/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * When a server was last seen and checked; lastStatus "ok" means up.
 */
public class ServerHealth implements Serializable {

    private Date lastSeen;
    private String lastSeenPrettyString;
    private Date lastChecked;
    private String lastCheckedPrettyString;
    private String lastStatus;

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getLastSeenPrettyString() {
        return lastSeenPrettyString;
    }

    public void setLastSeenPrettyString(String lastSeenPrettyString) {
        this.lastSeenPrettyString = lastSeenPrettyString;
    }

    public Date getLastChecked() {
        return lastChecked;
    }

    public void setLastChecked(Date lastChecked) {
        this.lastChecked = lastChecked;
    }

    public String getLastCheckedPrettyString() {
        return lastCheckedPrettyString;
    }

    public void setLastCheckedPrettyString(String lastCheckedPrettyString) {
        this.lastCheckedPrettyString = lastCheckedPrettyString;
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(String lastStatus) {
        this.lastStatus = lastStatus;
    }
}
