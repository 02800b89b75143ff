package com.garletia.tcat.dto;

import java.io.Serializable;

/**
 * A log file of a server.
 */
public class LogDestination implements Serializable {

    private String application;
    private String conversionPattern;
    private String longFileName;
    private String shortFileName;
    private long lastModified;
    private String logClass;
    private String name;
    private long size;
    private String type;

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getConversionPattern() {
        return conversionPattern;
    }

    public void setConversionPattern(String conversionPattern) {
        this.conversionPattern = conversionPattern;
    }

    public String getLongFileName() {
        return longFileName;
    }

    public void setLongFileName(String longFileName) {
        this.longFileName = longFileName;
    }

    public String getShortFileName() {
        return shortFileName;
    }

    public void setShortFileName(String shortFileName) {
        this.shortFileName = shortFileName;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getLogClass() {
        return logClass;
    }

    public void setLogClass(String logClass) {
        this.logClass = logClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
