package com.garletia.tcat.osutil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves references to variables (${VAR}, $VAR and %VAR%) in a value.
 */
public final class ReferenceProcessor {

    private static final Pattern REF = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)|%(\\w+)%");

    private ReferenceProcessor() {
    }

    /**
     * Replaces each reference to a variable of vars by its value.
     *
     * @param removeUnresolved whether references to other variables are removed (else they are kept as they are)
     * @param ignoreCase whether names match whatever their case (always so on Windows, whose names ignore case)
     * @param osName the operating system the value is for
     */
    public static String resolveRefs(String value, Map<String, String> vars, boolean removeUnresolved,
                                     boolean ignoreCase, String osName) {
        if (value == null) {
            return null;
        }
        ignoreCase = ignoreCase || PathUtil.isWindows(osName);

        Matcher m = REF.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            String resolved = lookup(vars, name, ignoreCase);
            if (resolved == null) {
                resolved = removeUnresolved ? "" : m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(resolved));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String lookup(Map<String, String> vars, String name, boolean ignoreCase) {
        if (vars.containsKey(name) || !ignoreCase) {
            return vars.get(name);
        }
        for (Map.Entry<String, String> e : vars.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }
}
