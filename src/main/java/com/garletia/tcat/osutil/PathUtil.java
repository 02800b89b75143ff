package com.garletia.tcat.osutil;

/**
 * Adapts path lists to the path style of an operating system.
 */
public final class PathUtil {

    private PathUtil() {
    }

    /**
     * On Windows, '/' becomes '\' and ':' between paths becomes ';' (a drive letter's colon stays);
     * elsewhere '\' becomes '/' and ';' becomes ':'.
     */
    public static String convertPaths(String value, String osName) {
        if (value == null) {
            return null;
        }
        if (!isWindows(osName)) {
            // No drive check on this side: "C:\dir" becomes "C:/dir" and keeps its colon.
            return value.replace('\\', '/').replace(';', ':');
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '/') {
                sb.append('\\');
            } else if (c == ':' && !isDriveColon(value, i)) {
                sb.append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static boolean isWindows(String osName) {
        // A null osName counts as not Windows.
        return osName != null && osName.toLowerCase().startsWith("windows");
    }

    /** A colon after a single letter that starts a path, as in "C:\dir" or "-Dx=C:/dir". */
    private static boolean isDriveColon(String value, int i) {
        if (i == 0 || !Character.isLetter(value.charAt(i - 1))) {
            return false;
        }
        // The letter must start the value or follow a space, ';', ':', '=' or a quote. For
        // example, in "abc:/x" the colon follows "bc", so it becomes ';'.
        if (i > 1 && " ;:=\"'".indexOf(value.charAt(i - 2)) < 0) {
            return false;
        }
        // "C:" at the end, "C:\dir" and "C:/dir" keep the colon; "a:b" becomes "a;b".
        return i + 1 == value.length() || value.charAt(i + 1) == '\\' || value.charAt(i + 1) == '/';
    }
}
