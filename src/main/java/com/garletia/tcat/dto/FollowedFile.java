package com.garletia.tcat.dto;

import java.io.Serializable;
import java.util.List;

/**
 * The lines of a log file written since lastKnownLength.
 */
public class FollowedFile implements Serializable {

    private String fileName;
    private long lastKnownLength;
    private long lastModified;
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

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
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
