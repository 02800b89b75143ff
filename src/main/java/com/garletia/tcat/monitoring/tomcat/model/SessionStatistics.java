package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * Session figures of a server.
 */
public class SessionStatistics implements Serializable {

    private long activeSessions;
    private long averageAliveTime;
    private long expiredSessions;
    private long maxActiveSessions;
    private long maxAliveTime;

    public long getActiveSessions() {
        return activeSessions;
    }

    public void setActiveSessions(long activeSessions) {
        this.activeSessions = activeSessions;
    }

    public long getAverageAliveTime() {
        return averageAliveTime;
    }

    public void setAverageAliveTime(long averageAliveTime) {
        this.averageAliveTime = averageAliveTime;
    }

    public long getExpiredSessions() {
        return expiredSessions;
    }

    public void setExpiredSessions(long expiredSessions) {
        this.expiredSessions = expiredSessions;
    }

    public long getMaxActiveSessions() {
        return maxActiveSessions;
    }

    public void setMaxActiveSessions(long maxActiveSessions) {
        this.maxActiveSessions = maxActiveSessions;
    }

    public long getMaxAliveTime() {
        return maxAliveTime;
    }

    public void setMaxAliveTime(long maxAliveTime) {
        this.maxAliveTime = maxAliveTime;
    }
}
