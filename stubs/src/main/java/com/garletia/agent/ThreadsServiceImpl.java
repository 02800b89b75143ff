// Stands in for the Tcat agent (the management web app at /agent of a managed Tomcat); not the real agent.
package com.garletia.agent;

import com.garletia.common.agent.thread.SunThread;
import com.garletia.common.agent.thread.ThreadStackElement;
import com.garletia.common.agent.thread.ThreadStackResult;
import com.garletia.common.agent.thread.ThreadsService;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The threads of the agent's JVM.
 */
public class ThreadsServiceImpl implements ThreadsService {

    private final Log log = LogFactory.getLog(getClass());

    private final Agent agent;

    public ThreadsServiceImpl(Agent agent) {
        this.agent = agent;
    }

    public List<SunThread> getThreads() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        Set<Long> deadlocked = new HashSet<Long>();
        long[] deadlockedIds = threads.findDeadlockedThreads();
        if (deadlockedIds != null) {
            for (long id : deadlockedIds) {
                deadlocked.add(id);
            }
        }
        List<SunThread> result = new ArrayList<SunThread>();
        for (ThreadInfo info : threads.getThreadInfo(threads.getAllThreadIds(), true, true)) {
            if (info == null) {
                // ended meanwhile
                continue;
            }
            SunThread thread = new SunThread();
            thread.setId(info.getThreadId());
            thread.setName(info.getThreadName());
            thread.setState(info.getThreadState().name());
            thread.setBlockedCount(info.getBlockedCount());
            thread.setWaitedCount(info.getWaitedCount());
            thread.setLockName(info.getLockName());
            thread.setLockOwnerName(info.getLockOwnerName());
            thread.setInNative(info.isInNative());
            thread.setSuspended(info.isSuspended());
            thread.setDeadlocked(deadlocked.contains(info.getThreadId()));
            StackTraceElement[] stack = info.getStackTrace();
            thread.setExecutionPoint(stack.length > 0 ? toElement(stack[0]) : null);
            result.add(thread);
        }
        return result;
    }

    public ThreadStackResult getThreadStack(long threadId, String threadName, int depth) {
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(threadId, depth);
        if (info == null) {
            throw new IllegalArgumentException("No live thread with id " + threadId);
        }
        List<ThreadStackElement> stack = new ArrayList<ThreadStackElement>();
        for (StackTraceElement element : info.getStackTrace()) {
            stack.add(toElement(element));
        }
        ThreadStackResult result = new ThreadStackResult();
        result.setThreadName(info.getThreadName());
        result.setThreadStack(stack);
        return result;
    }

    @SuppressWarnings("deprecation")
    public void killThread(String threadId) {
        long id = Long.parseLong(threadId);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getId() == id) {
                log.info("Stopping thread " + id + " (" + thread.getName() + ")");
                try {
                    thread.stop();
                } catch (UnsupportedOperationException e) {
                    // Thread.stop() no longer works from JDK 20 on
                    thread.interrupt();
                }
                return;
            }
        }
        throw new IllegalArgumentException("No live thread with id " + threadId);
    }

    private static ThreadStackElement toElement(StackTraceElement frame) {
        ThreadStackElement element = new ThreadStackElement();
        element.setClassName(frame.getClassName());
        element.setMethodName(frame.getMethodName());
        element.setFileName(frame.getFileName());
        element.setLineNumber(frame.getLineNumber());
        element.setNativeMethod(frame.isNativeMethod());
        return element;
    }
}
