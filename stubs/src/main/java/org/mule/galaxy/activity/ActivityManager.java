/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.activity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.security.User;

/** The activity log: written to the log "org.mule.galaxy.activity". */
public class ActivityManager {

    public enum EventType { INFO, WARNING, ERROR }

    private final Log log = LogFactory.getLog(getClass());

    public void logActivity(String activity, EventType eventType) {
        logActivity(activity, eventType, null, null);
    }

    public void logActivity(String activity, EventType eventType, User user, String itemId) {
        String text = (user == null ? "" : user.getUsername() + ": ") + activity;
        if (eventType == EventType.ERROR) {
            log.error(text);
        } else {
            log.info(text);
        }
    }
}
