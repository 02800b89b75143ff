package com.garletia.common.agent.thread;

import java.io.Serializable;
import java.util.List;

/**
 * The stack of a thread.
 */
public class ThreadStackResult implements Serializable {

    private String threadName;
    private List<ThreadStackElement> threadStack;

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public List<ThreadStackElement> getThreadStack() {
        return threadStack;
    }

    public void setThreadStack(List<ThreadStackElement> threadStack) {
        this.threadStack = threadStack;
    }
}
