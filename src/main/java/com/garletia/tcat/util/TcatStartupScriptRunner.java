/*
 * Picks the base directory from the catalina.base system property, then catalina.home, then the
 * parent class's default, using the first one that is set.
 */
package com.garletia.tcat.util;

import com.garletia.common.util.StartupScriptRunner;

public class TcatStartupScriptRunner extends StartupScriptRunner {

    @Override
    protected String getBaseDirectory() {
        String base = System.getProperty("catalina.base");
        if (base == null) {
            base = System.getProperty("catalina.home");
        }
        if (base == null) {
            base = super.getBaseDirectory();
        }  
        return base;
    }
}
