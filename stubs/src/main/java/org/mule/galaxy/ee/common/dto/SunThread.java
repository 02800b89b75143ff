/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;

/**
 * A thread of a server's JVM.
 */
public class SunThread implements Serializable {

    private long blockedCount;
    private long id;
    private boolean deadlocked;
    private ThreadStackElement executionPoint;
    private boolean inNative;
    private String lockName;
    private String lockOwnerName;
    private String name;
    private String state;
    private boolean suspended;
    private long waitedCount;

    public long getBlockedCount() {
        return blockedCount;
    }

    public void setBlockedCount(long blockedCount) {
        this.blockedCount = blockedCount;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isDeadlocked() {
        return deadlocked;
    }

    public void setDeadlocked(boolean deadlocked) {
        this.deadlocked = deadlocked;
    }

    public ThreadStackElement getExecutionPoint() {
        return executionPoint;
    }

    public void setExecutionPoint(ThreadStackElement executionPoint) {
        this.executionPoint = executionPoint;
    }

    public boolean isInNative() {
        return inNative;
    }

    public void setInNative(boolean inNative) {
        this.inNative = inNative;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getLockOwnerName() {
        return lockOwnerName;
    }

    public void setLockOwnerName(String lockOwnerName) {
        this.lockOwnerName = lockOwnerName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public long getWaitedCount() {
        return waitedCount;
    }

    public void setWaitedCount(long waitedCount) {
        this.waitedCount = waitedCount;
    }
}
