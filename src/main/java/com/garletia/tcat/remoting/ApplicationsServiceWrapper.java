/*
 * Forwards every ApplicationsService call to a delegate, and for getApplication also stamps the
 * returned application with an address of the calling server. The server is found by the id held
 * in RemoteContext and looked up in the registry inside a privileged section. Its first
 * 'server.hosts' entry becomes the address. Both delegate and registry are injected through
 * setters and must be set before calls.
 */
package com.garletia.tcat.remoting;

import com.garletia.common.remoting.RemoteContext;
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

import java.util.List;
import java.util.Map;

import org.mule.galaxy.Item;
import org.mule.galaxy.Registry;
import org.mule.galaxy.util.SecurityUtils;

public class ApplicationsServiceWrapper implements ApplicationsService {

    /**
     * Receives all calls; the wrapper adds behavior to no method but getApplication.
     */
    private ApplicationsService delegate;
    /**
     * Used only by getApplication, to turn the server id into a server item.
     */
    private Registry registry;

    public Application getApplication(String contextName, boolean extendedInfo, boolean calcSessionSize)
        throws Exception {

        // Checked before calling the delegate, so a missing id fails without any delegate work.
        String serverId = RemoteContext.getServerId();
        if (serverId == null) {
            throw new IllegalStateException("Remote invocation is missing a mandatory serverId");
        }

        // Fetched outside the privileged section; only the registry lookup below runs privileged.
        Application application = delegate.getApplication(contextName, extendedInfo, calcSessionSize);

        try {
            // The privileged section opened here is closed in the finally block on every path,
            // including when the lookup or the property read throws.
            SecurityUtils.startDoPrivileged();
            Item server = registry.getItemById(serverId);
            // The property is read as a list of host strings; for hosts ["a", "b"] the application
            // gets address "a".
            List<String> hosts = (List<String>) server.getProperty("server.hosts");
            application.setServerAddress(hosts.get(0));
            return application;
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public void discardWorkDir(String contextName) throws Exception {
        this.delegate.discardWorkDir(contextName);
    }

    public void expireSession(String contextName, String sessionID) throws Exception {
        this.delegate.expireSession(contextName, sessionID);
    }

    /**
     * The map is passed through unchanged; its keys and values are interpreted only by the
     * delegate.
     */
    public void expireSessions(Map<String, String> sessionToContextMap) throws Exception {
        this.delegate.expireSessions(sessionToContextMap);
    }

    public List<Application> findAll(boolean calcSessionSize) throws Exception {
        return this.delegate.findAll(calcSessionSize);
    }

    public List<ApplicationSession> findSessions(SessionSearchInfo searchInfo, String contextName,
                                                 boolean calcSessionSize) throws Exception {
        return this.delegate.findSessions(searchInfo, contextName, calcSessionSize);
    }

    public List<Attribute> getApplicationAttributes(String contextName) throws Exception {
        return this.delegate.getApplicationAttributes(contextName);
    }

    public List<ApplicationParam> getApplicationInitParams(String contextName) throws Exception {
        return this.delegate.getApplicationInitParams(contextName);
    }

    public List<ApplicationResource> getApplicationResources(String contextName) throws Exception {
        return this.delegate.getApplicationResources(contextName);
    }

    public SourceListing getContextXmlContent(String contextName) throws Exception {
        return this.delegate.getContextXmlContent(contextName);
    }

    public SourceListing getGeneratedServlet(String contextName, String jspName) throws Exception {
        return this.delegate.getGeneratedServlet(contextName, jspName);
    }

    public SourceListing getJspSource(String contextName, String jspName) throws Exception {
        return this.delegate.getJspSource(contextName, jspName);
    }

    public ApplicationSession getSession(String contextName, String sid, boolean calcSize) throws Exception {
        return this.delegate.getSession(contextName, sid, calcSize);
    }

    /**
     * Unlike most methods here, this one and recompileJsps declare no checked exception.
     */
    public SessionStatistics getStatistics() {
        return this.delegate.getStatistics();
    }

    public SourceListing getWebXmlContent(String contextName) throws Exception {
        return this.delegate.getWebXmlContent(contextName);
    }

    public Summary listContextJsps(String contextName, Summary summary, boolean compile) throws Exception {
        return this.delegate.listContextJsps(contextName, summary, compile);
    }

    public List<FilterMapping> listFilterMappings(String contextName) throws Exception {
        return this.delegate.listFilterMappings(contextName);
    }

    public List<FilterInfo> listFilters(String contextName) throws Exception {
        return this.delegate.listFilters(contextName);
    }

    public List<ServletMapping> listServletMappings(String contextName) throws Exception {
        return this.delegate.listServletMappings(contextName);
    }

    public List<ServletInfo> listServlets(String contextName) throws Exception {
        return this.delegate.listServlets(contextName);
    }

    public Summary recompileJsps(String contextName, Summary summary, List<String> jspNames) {
        return this.delegate.recompileJsps(contextName, summary, jspNames);
    }

    public void removeApplicationAttribute(String contextName, String attrName) throws Exception {
        this.delegate.removeApplicationAttribute(contextName, attrName);
    }

    public void removeSessionAttribute(String contextName, String sessionId, String attrName) throws Exception {
        this.delegate.removeSessionAttribute(contextName, sessionId, attrName);
    }

    public ApplicationsService getDelegate() {
        return delegate;
    }

    /**
     * Must be set before any service method is called, since each one dereferences the delegate.
     */
    public void setDelegate(ApplicationsService delegate) {
        this.delegate = delegate;
    }

    public Registry getRegistry() {
        return registry;
    }

    /**
     * Needed only by getApplication; the other methods never touch the registry.
     */
    public void setRegistry(Registry registry) {
        this.registry = registry;
    }
}
