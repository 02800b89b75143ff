package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * A web application of a server; its name is the context path ("/app").
 */
public class Application implements Serializable {

    private String name;
    private String displayName;
    private String serverAddress;
    private boolean available;
    private int sessionCount;
    private String engine;
    private boolean distributable;
    private String docBase;
    private int servletCount;
    private String servletVersion;
    private int sessionTimeout;
    private boolean serializable;
    private long sessionAttributeCount;
    private int contextAttributeCount;
    private int requestCount;
    private int errorCount;
    private long processingTime;
    private long maxTime;
    private long minTime;
    private long avgTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public boolean isDistributable() {
        return distributable;
    }

    public void setDistributable(boolean distributable) {
        this.distributable = distributable;
    }

    public String getDocBase() {
        return docBase;
    }

    public void setDocBase(String docBase) {
        this.docBase = docBase;
    }

    public int getServletCount() {
        return servletCount;
    }

    public void setServletCount(int servletCount) {
        this.servletCount = servletCount;
    }

    public String getServletVersion() {
        return servletVersion;
    }

    public void setServletVersion(String servletVersion) {
        this.servletVersion = servletVersion;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public boolean isSerializable() {
        return serializable;
    }

    public void setSerializable(boolean serializable) {
        this.serializable = serializable;
    }

    public long getSessionAttributeCount() {
        return sessionAttributeCount;
    }

    public void setSessionAttributeCount(long sessionAttributeCount) {
        this.sessionAttributeCount = sessionAttributeCount;
    }

    public int getContextAttributeCount() {
        return contextAttributeCount;
    }

    public void setContextAttributeCount(int contextAttributeCount) {
        this.contextAttributeCount = contextAttributeCount;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(long processingTime) {
        this.processingTime = processingTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public long getMinTime() {
        return minTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public long getAvgTime() {
        return avgTime;
    }

    public void setAvgTime(long avgTime) {
        this.avgTime = avgTime;
    }
}
