package com.garletia.tcat.monitoring.api;

import com.garletia.common.agent.system.SystemInformation;

import java.io.File;
import java.util.Map;

/**
 * The JVM and Tomcat of a server: environment variables, system properties, connectors, restart.
 */
public interface SystemService {

    boolean isJvmRestartEnabled() throws Exception;

    Map<String, String> getEnvironmentVariables() throws Exception;

    /**
     * Saves the environment variables the server's Tomcat starts with, in the given file or, if null, its own.
     */
    void saveEnvironmentVariables(Map<String, String> environmentVariables, File environmentFile) throws Exception;

    SystemInformation getSysInfo() throws Exception;

    String getSystemProperty(String name) throws Exception;

    TomcatInformation getTomcatInfo();

    void restartJvm(String options) throws Exception;
}
