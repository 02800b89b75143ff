package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The lines of a log file written since lastKnownLength.
 */
public class FollowedFile implements Serializable {

    private String fileName;
    private long lastKnownLength;
    private Date lastModified;
    private List<String> lines;
    private long size;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getLastKnownLength() {
        return lastKnownLength;
    }

    public void setLastKnownLength(long lastKnownLength) {
        this.lastKnownLength = lastKnownLength;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
