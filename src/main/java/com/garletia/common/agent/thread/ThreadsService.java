package com.garletia.common.agent.thread;

import java.util.List;

/**
 * The threads of the agent's JVM.
 */
public interface ThreadsService {

    List<SunThread> getThreads() throws Exception;

    ThreadStackResult getThreadStack(long threadId, String threadName, int depth) throws Exception;

    void killThread(String threadId) throws Exception;
}
