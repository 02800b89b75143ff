package com.garletia.common.agent.system;

import java.io.Serializable;
import java.util.Map;

/**
 * A snapshot of the agent's JVM and Tomcat: memory, CPUs, folders, system properties.
 */
public class SystemInformation implements Serializable {

    private long maxMemory;

    private long freeMemory;

    private long totalMemory;

    private int cpuCount;

    private RuntimeInformation runtimeInformation;

    private String workingDir;

    private String appBase;

    private String configBase;

    private String serverInfo;

    private Map<String, String> systemProperties;

    public long getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(long maxMemory) {
        this.maxMemory = maxMemory;
    }

    public long getFreeMemory() {
        return freeMemory;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    public void setCpuCount(int cpuCount) {
        this.cpuCount = cpuCount;
    }

    public RuntimeInformation getRuntimeInformation() {
        return runtimeInformation;
    }

    public void setRuntimeInformation(RuntimeInformation runtimeInformation) {
        this.runtimeInformation = runtimeInformation;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public String getAppBase() {
        return appBase;
    }

    public void setAppBase(String appBase) {
        this.appBase = appBase;
    }

    public String getConfigBase() {
        return configBase;
    }

    public void setConfigBase(String configBase) {
        this.configBase = configBase;
    }

    public String getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(String serverInfo) {
        this.serverInfo = serverInfo;
    }

    public Map<String, String> getSystemProperties() {
        return systemProperties;
    }

    public void setSystemProperties(Map<String, String> systemProperties) {
        this.systemProperties = systemProperties;
    }
}
