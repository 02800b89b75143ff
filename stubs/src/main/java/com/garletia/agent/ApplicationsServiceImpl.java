// Stands in for the Tcat agent (the management web app at /agent of a managed Tomcat); not the real agent.
package com.garletia.agent;

import com.garletia.tcat.monitoring.api.ApplicationsService;
import com.garletia.tcat.monitoring.tomcat.model.Application;
import com.garletia.tcat.monitoring.tomcat.model.ApplicationParam;
import com.garletia.tcat.monitoring.tomcat.model.ApplicationResource;
import com.garletia.tcat.monitoring.tomcat.model.ApplicationSession;
import com.garletia.tcat.monitoring.tomcat.model.Attribute;
import com.garletia.tcat.monitoring.tomcat.model.FilterInfo;
import com.garletia.tcat.monitoring.tomcat.model.FilterMapping;
import com.garletia.tcat.monitoring.tomcat.model.ServletInfo;
import com.garletia.tcat.monitoring.tomcat.model.ServletMapping;
import com.garletia.tcat.monitoring.tomcat.model.SessionSearchInfo;
import com.garletia.tcat.monitoring.tomcat.model.SessionStatistics;
import com.garletia.tcat.monitoring.tomcat.model.jsp.SourceListing;
import com.garletia.tcat.monitoring.tomcat.model.jsp.Summary;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Container;
import org.apache.catalina.Manager;
import org.apache.catalina.Session;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardWrapper;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;

/**
 * The web applications of the embedded Tomcat, read from its contexts, their servlets, filters and sessions.
 * Applications are named by context path with a leading "/" ("/" for the root context).
 */
public class ApplicationsServiceImpl implements ApplicationsService {

    /** The dispatcher names of the values of FilterMap.getDispatcherMapping() (not a bit mask). */
    private static final String[] DISPATCHERS = {null, "ERROR", "FORWARD", "FORWARD,ERROR", "INCLUDE",
        "INCLUDE,ERROR", "INCLUDE,ERROR,FORWARD", "INCLUDE,FORWARD", "REQUEST", "REQUEST,ERROR",
        "REQUEST,ERROR,FORWARD", "REQUEST,ERROR,FORWARD,INCLUDE", "REQUEST,ERROR,INCLUDE", "REQUEST,FORWARD",
        "REQUEST,INCLUDE", "REQUEST,FORWARD,INCLUDE"};

    private final Agent agent;

    public ApplicationsServiceImpl(Agent agent) {
        this.agent = agent;
    }

    /**
     * The context of a name "/app", "app", "/" or "".
     */
    static StandardContext findContext(Agent agent, String name) {
        String path = name == null || name.equals("/") ? "" : name.startsWith("/") ? name : "/" + name;
        Container context = agent.getHost().findChild(path);
        if (!(context instanceof StandardContext)) {
            throw new IllegalArgumentException("No context " + name);
        }
        return (StandardContext) context;
    }

    private static String getName(StandardContext context) {
        return context.getPath().length() == 0 ? "/" : context.getPath();
    }

    public List<Application> findAll(boolean calcSessionSize) {
        List<Application> applications = new ArrayList<Application>();
        for (Container child : agent.getHost().findChildren()) {
            if (child instanceof StandardContext) {
                applications.add(toApplication((StandardContext) child));
            }
        }
        return applications;
    }

    public Application getApplication(String contextName, boolean extendedInfo, boolean calcSessionSize) {
        return toApplication(findContext(agent, contextName));
    }

    private Application toApplication(StandardContext context) {
        Application application = new Application();
        application.setName(getName(context));
        application.setDisplayName(context.getDisplayName());
        application.setServerAddress(context.getParent().getName());
        application.setEngine(context.getParent().getParent().getName());
        application.setAvailable(context.getAvailable());
        application.setDistributable(context.getDistributable());
        application.setDocBase(context.getDocBase());
        application.setSessionTimeout(context.getSessionTimeout());

        ServletContext servletContext = context.getServletContext();
        application.setServletVersion(servletContext.getMajorVersion() + "." + servletContext.getMinorVersion());
        application.setContextAttributeCount(Collections.list(servletContext.getAttributeNames()).size());

        boolean serializable = true;
        long sessionAttributeCount = 0;
        Manager manager = context.getManager();
        if (manager != null) {
            application.setSessionCount(manager.getActiveSessions());
            for (Session session : manager.findSessions()) {
                if (!session.isValid()) {
                    continue;
                }
                Enumeration<?> names = session.getSession().getAttributeNames();
                while (names.hasMoreElements()) {
                    Object value = session.getSession().getAttribute((String) names.nextElement());
                    serializable &= value == null || value instanceof Serializable;
                    sessionAttributeCount++;
                }
            }
        }
        application.setSerializable(serializable);
        application.setSessionAttributeCount(sessionAttributeCount);

        int servletCount = 0;
        int requestCount = 0;
        int errorCount = 0;
        long processingTime = 0;
        long maxTime = 0;
        long minTime = 0;
        for (Container child : context.findChildren()) {
            if (child instanceof StandardWrapper) {
                StandardWrapper wrapper = (StandardWrapper) child;
                servletCount++;
                errorCount += wrapper.getErrorCount();
                processingTime += wrapper.getProcessingTime();
                maxTime = Math.max(maxTime, wrapper.getMaxTime());
                if (wrapper.getRequestCount() > 0) {
                    // a wrapper without requests has Long.MAX_VALUE as its minimum
                    minTime = requestCount == 0 ? wrapper.getMinTime() : Math.min(minTime, wrapper.getMinTime());
                    requestCount += wrapper.getRequestCount();
                }
            }
        }
        application.setServletCount(servletCount);
        application.setRequestCount(requestCount);
        application.setErrorCount(errorCount);
        application.setProcessingTime(processingTime);
        application.setMaxTime(maxTime);
        application.setMinTime(minTime);
        application.setAvgTime(requestCount == 0 ? 0 : processingTime / requestCount);
        return application;
    }

    @SuppressWarnings("deprecation")
    public List<ServletInfo> listServlets(String contextName) {
        StandardContext context = findContext(agent, contextName);
        List<ServletInfo> servlets = new ArrayList<ServletInfo>();
        for (Container child : context.findChildren()) {
            StandardWrapper wrapper = (StandardWrapper) child;
            List<String> mappings = new ArrayList<String>();
            for (String pattern : context.findServletMappings()) {
                if (wrapper.getName().equals(context.findServletMapping(pattern))) {
                    mappings.add(pattern);
                }
            }
            ServletInfo servlet = new ServletInfo();
            servlet.setApplicationName(getName(context));
            servlet.setServletName(wrapper.getName());
            servlet.setServletClass(wrapper.getServletClass());
            servlet.setJspFile(wrapper.getJspFile());
            servlet.setLoadOnStartup(wrapper.getLoadOnStartup());
            servlet.setRunAs(wrapper.getRunAs());
            servlet.setAvailable(!wrapper.isUnavailable());
            // not isSingleThreadModel(): it loads the servlet
            servlet.setSingleThreaded(wrapper.getServlet() instanceof javax.servlet.SingleThreadModel);
            servlet.setAllocationCount(wrapper.getCountAllocated());
            servlet.setMaxInstances(wrapper.getMaxInstances());
            servlet.setLoadTime(wrapper.getLoadTime());
            servlet.setRequestCount(wrapper.getRequestCount());
            servlet.setErrorCount(wrapper.getErrorCount());
            servlet.setProcessingTime(wrapper.getProcessingTime());
            servlet.setMaxTime(wrapper.getMaxTime());
            servlet.setMinTime(wrapper.getRequestCount() == 0 ? 0 : wrapper.getMinTime());
            servlet.setMappings(mappings);
            servlets.add(servlet);
        }
        return servlets;
    }

    public List<ServletMapping> listServletMappings(String contextName) {
        StandardContext context = findContext(agent, contextName);
        List<ServletMapping> mappings = new ArrayList<ServletMapping>();
        for (String pattern : context.findServletMappings()) {
            String servletName = context.findServletMapping(pattern);
            ServletMapping mapping = new ServletMapping();
            mapping.setApplicationName(getName(context));
            mapping.setUrl(pattern);
            mapping.setServletName(servletName);
            Container child = context.findChild(servletName);
            if (child instanceof StandardWrapper) {
                mapping.setServletClass(((StandardWrapper) child).getServletClass());
                mapping.setAvailable(!((StandardWrapper) child).isUnavailable());
            }
            mappings.add(mapping);
        }
        return mappings;
    }

    public List<FilterInfo> listFilters(String contextName) {
        List<FilterInfo> filters = new ArrayList<FilterInfo>();
        for (FilterDef def : findContext(agent, contextName).findFilterDefs()) {
            FilterInfo filter = new FilterInfo();
            filter.setFilterName(def.getFilterName());
            filter.setFilterClass(def.getFilterClass());
            filter.setFilterDesc(def.getDescription());
            filters.add(filter);
        }
        return filters;
    }

    /**
     * One mapping per URL pattern and per servlet name of each filter map.
     */
    public List<FilterMapping> listFilterMappings(String contextName) {
        StandardContext context = findContext(agent, contextName);
        List<FilterMapping> mappings = new ArrayList<FilterMapping>();
        for (FilterMap map : context.findFilterMaps()) {
            FilterDef def = context.findFilterDef(map.getFilterName());
            for (String url : map.getURLPatterns()) {
                mappings.add(toFilterMapping(map, def, url, null));
            }
            for (String servletName : map.getServletNames()) {
                mappings.add(toFilterMapping(map, def, null, servletName));
            }
        }
        return mappings;
    }

    private FilterMapping toFilterMapping(FilterMap map, FilterDef def, String url, String servletName) {
        FilterMapping mapping = new FilterMapping();
        mapping.setFilterName(map.getFilterName());
        mapping.setFilterClass(def == null ? null : def.getFilterClass());
        mapping.setUrl(url);
        mapping.setServletName(servletName);
        mapping.setDispatcherMap(DISPATCHERS[map.getDispatcherMapping()]);
        return mapping;
    }

    /**
     * All the sessions of the context. Tomcat 6 does not keep the client address of a session: lastAccessedIP is
     * left null.
     */
    public List<ApplicationSession> findSessions(SessionSearchInfo searchInfo, String contextName,
            boolean calcSessionSize) {
        StandardContext context = findContext(agent, contextName);
        List<ApplicationSession> sessions = new ArrayList<ApplicationSession>();
        if (context.getManager() != null) {
            for (Session session : context.getManager().findSessions()) {
                ApplicationSession applicationSession = new ApplicationSession();
                applicationSession.setId(session.getId());
                sessions.add(applicationSession);
            }
        }
        return sessions;
    }

    public List<Attribute> getApplicationAttributes(String contextName) {
        ServletContext servletContext = findContext(agent, contextName).getServletContext();
        List<Attribute> attributes = new ArrayList<Attribute>();
        Enumeration<?> names = servletContext.getAttributeNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Object value = servletContext.getAttribute(name);
            Attribute attribute = new Attribute();
            attribute.setName(name);
            attribute.setType(value.getClass().getName());
            long size = serializedSize(value);
            attribute.setSerializable(size >= 0);
            attribute.setSize(Math.max(size, 0));
            attribute.setValue(size >= 0 ? value : value.toString());
            attributes.add(attribute);
        }
        return attributes;
    }

    /**
     * The size of the Java serialization of an object, -1 if it can't be serialized.
     */
    private static long serializedSize(Object value) {
        if (!(value instanceof Serializable)) {
            return -1;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return bytes.size();
        } catch (Exception e) {
            return -1;
        }
    }

    public void removeApplicationAttribute(String contextName, String attrName) {
        findContext(agent, contextName).getServletContext().removeAttribute(attrName);
    }

    /**
     * Removes the attribute from the session, or from the servlet context when there is no session id.
     */
    public void removeSessionAttribute(String contextName, String sessionId, String attrName) throws Exception {
        StandardContext context = findContext(agent, contextName);
        if (sessionId == null || sessionId.length() == 0) {
            context.getServletContext().removeAttribute(attrName);
            return;
        }
        Session session = context.getManager().findSession(sessionId);
        if (session == null) {
            throw new IllegalArgumentException("No session " + sessionId + " in " + contextName);
        }
        HttpSession httpSession = session.getSession();
        httpSession.removeAttribute(attrName);
    }

    /**
     * Sums over the managers of all contexts; the maximum alive time is the largest one, the average alive time is
     * weighted by the expired sessions.
     */
    public SessionStatistics getStatistics() {
        long active = 0;
        long maxActive = 0;
        long expired = 0;
        long maxAliveTime = 0;
        long totalAliveTime = 0;
        for (Container child : agent.getHost().findChildren()) {
            Manager manager = child.getManager();
            if (manager != null) {
                active += manager.getActiveSessions();
                maxActive += manager.getMaxActive();
                expired += manager.getExpiredSessions();
                maxAliveTime = Math.max(maxAliveTime, manager.getSessionMaxAliveTime());
                totalAliveTime += (long) manager.getSessionAverageAliveTime() * manager.getExpiredSessions();
            }
        }
        SessionStatistics statistics = new SessionStatistics();
        statistics.setActiveSessions(active);
        statistics.setMaxActiveSessions(maxActive);
        statistics.setExpiredSessions(expired);
        statistics.setMaxAliveTime(maxAliveTime);
        statistics.setAverageAliveTime(expired == 0 ? 0 : totalAliveTime / expired);
        return statistics;
    }

    public void discardWorkDir(String contextName) {
        throw new UnsupportedOperationException("Not served by this agent");
    }

    public void expireSession(String contextName, String sessionID) {
        throw new UnsupportedOperationException("Not served by this agent");
    }

    public void expireSessions(Map<String, String> sessionToContextMap) {
        throw new UnsupportedOperationException("Not served by this agent");
    }

    public List<ApplicationParam> getApplicationInitParams(String contextName) {
        throw new UnsupportedOperationException("Not served by this agent");
    }

    public List<ApplicationResource> getApplicationResources(String contextName) {
        throw new UnsupportedOperationException("Not served by this agent");
    }

    public SourceListing getContextXmlContent(String contextName) {
        throw new UnsupportedOperationException("Not served by this agent");
    }

    public SourceListing getGeneratedServlet(String contextName, String jspName) {
        throw new UnsupportedOperationException("Not served by this agent");
    }

    public SourceListing getJspSource(String contextName, String jspName) {
        throw new UnsupportedOperationException("Not served by this agent");
    }

    public ApplicationSession getSession(String contextName, String sid, boolean calcSize) {
        throw new UnsupportedOperationException("Not served by this agent");
    }

    public SourceListing getWebXmlContent(String contextName) {
        throw new UnsupportedOperationException("Not served by this agent");
    }

    public Summary listContextJsps(String contextName, Summary summary, boolean compile) {
        throw new UnsupportedOperationException("Not served by this agent");
    }

    public Summary recompileJsps(String contextName, Summary summary, List<String> jspNames) {
        throw new UnsupportedOperationException("Not served by this agent");
    }
}
