/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;

/**
 * Hands each event to the listeners whose class binds its class name (@BindToEvent / @BindToEvents), through
 * their @OnEvent methods that take it; @Async methods run on a pool.
 */
public class EventManager {

    private final Log log = LogFactory.getLog(getClass());
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    /** A snapshot of the listeners. */
    public List<Object> getListeners() {
        return new ArrayList<Object>(listeners);
    }

    public void fireEvent(final Object event) {
        for (final Object listener : listeners) {
            if (!binds(listener.getClass(), event.getClass().getName())) {
                continue;
            }
            for (final Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(OnEvent.class) && m.getParameterTypes().length == 1
                    && m.getParameterTypes()[0].isInstance(event)) {
                    if (m.isAnnotationPresent(Async.class)) {
                        executor.execute(new Runnable() {
                            public void run() {
                                invoke(listener, m, event);
                            }
                        });
                    } else {
                        invoke(listener, m, event);
                    }
                }
            }
        }
    }

    private boolean binds(Class<?> c, String eventName) {
        for (; c != null; c = c.getSuperclass()) {
            BindToEvent one = c.getAnnotation(BindToEvent.class);
            BindToEvents many = c.getAnnotation(BindToEvents.class);
            if ((one != null && one.value().equals(eventName))
                || (many != null && Arrays.asList(many.value()).contains(eventName))) {
                return true;
            }
        }
        return false;
    }

    private void invoke(Object listener, Method m, Object event) {
        try {
            m.invoke(listener, event);
        } catch (InvocationTargetException e) {
            log.error("Listener " + listener + " failed on " + event, e.getCause());
        } catch (IllegalAccessException e) {
            log.error("Listener " + listener + " failed on " + event, e);
        }
    }

    public void destroy() {
        executor.shutdownNow();
    }
}
