/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.util;

import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.User;

/**
 * The user of the current thread and its privileged blocks. The stand-in has no sign-in: a thread that has not
 * been given a user works as the built-in administrator.
 */
public class SecurityUtils {

    public static final User SYSTEM_ADMIN = new User("admin", AccessControlManager.ADMINISTRATORS);

    private static final ThreadLocal<User> USER = new ThreadLocal<User>();
    private static final ThreadLocal<int[]> PRIVILEGED = new ThreadLocal<int[]>() {
        protected int[] initialValue() {
            return new int[1];
        }
    };

    public static User getLoggedInUser() {
        User user = USER.get();
        return user == null ? SYSTEM_ADMIN : user;
    }

    public static void setLoggedInUser(User user) {
        USER.set(user);
    }

    public static void startDoPrivileged() {
        PRIVILEGED.get()[0]++;
    }

    public static void endDoPrivileged() {
        PRIVILEGED.get()[0]--;
    }

    public static boolean isPrivileged() {
        return PRIVILEGED.get()[0] > 0;
    }

    public static void doPrivileged(Runnable runnable) {
        startDoPrivileged();
        try {
            runnable.run();
        } finally {
            endDoPrivileged();
        }
    }
}
