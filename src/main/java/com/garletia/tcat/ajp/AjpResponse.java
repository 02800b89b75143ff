package com.garletia.tcat.ajp;

import java.util.HashMap;
import java.util.Map;

/**
 * What {@link SimpleAjpClient} reads back from an AJP13 connector, with how long it waits for it.
 */
public class AjpResponse {

    private int status;
    private String statusMessage;
    private final Map<String,String> headers = new HashMap<String,String>();
    private byte[] body;
    private boolean completed;
    private boolean cpongReceived;
    private boolean responseTimedOut;
    private boolean reuseConnection;
    /** Milliseconds to wait for the whole response. */
    private long maxWait = 30000;
    /** Milliseconds to sleep while no data is available. */
    private long waitBetweenReads = 10;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public Map<String,String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCpongReceived() {
        return cpongReceived;
    }

    public void setCpongReceived(boolean cpongReceived) {
        this.cpongReceived = cpongReceived;
    }

    public boolean isResponseTimedOut() {
        return responseTimedOut;
    }

    public void setResponseTimedOut(boolean responseTimedOut) {
        this.responseTimedOut = responseTimedOut;
    }

    public boolean isReuseConnection() {
        return reuseConnection;
    }

    public void setReuseConnection(boolean reuseConnection) {
        this.reuseConnection = reuseConnection;
    }

    public long getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(long maxWait) {
        this.maxWait = maxWait;
    }

    public long getWaitBetweenReads() {
        return waitBetweenReads;
    }

    public void setWaitBetweenReads(long waitBetweenReads) {
        this.waitBetweenReads = waitBetweenReads;
    }
}
