package com.garletia.tcat.monitoring.api;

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

/**
 * The web applications of a server, their sessions, attributes, servlets, filters and JSPs.
 * Web applications are named by context path ("/app").
 */
public interface ApplicationsService {

    Application getApplication(String contextName, boolean extendedInfo, boolean calcSessionSize) throws Exception;

    void discardWorkDir(String contextName) throws Exception;

    void expireSession(String contextName, String sessionID) throws Exception;

    /**
     * @param sessionToContextMap session id to context path
     */
    void expireSessions(Map<String, String> sessionToContextMap) throws Exception;

    List<Application> findAll(boolean calcSessionSize) throws Exception;

    List<ApplicationSession> findSessions(SessionSearchInfo searchInfo, String contextName, boolean calcSessionSize)
        throws Exception;

    List<Attribute> getApplicationAttributes(String contextName) throws Exception;

    List<ApplicationParam> getApplicationInitParams(String contextName) throws Exception;

    List<ApplicationResource> getApplicationResources(String contextName) throws Exception;

    SourceListing getContextXmlContent(String contextName) throws Exception;

    SourceListing getGeneratedServlet(String contextName, String jspName) throws Exception;

    SourceListing getJspSource(String contextName, String jspName) throws Exception;

    ApplicationSession getSession(String contextName, String sid, boolean calcSize) throws Exception;

    SessionStatistics getStatistics();

    SourceListing getWebXmlContent(String contextName) throws Exception;

    Summary listContextJsps(String contextName, Summary summary, boolean compile) throws Exception;

    List<FilterMapping> listFilterMappings(String contextName) throws Exception;

    List<FilterInfo> listFilters(String contextName) throws Exception;

    List<ServletMapping> listServletMappings(String contextName) throws Exception;

    List<ServletInfo> listServlets(String contextName) throws Exception;

    Summary recompileJsps(String contextName, Summary summary, List<String> jspNames);

    void removeApplicationAttribute(String contextName, String attrName) throws Exception;

    void removeSessionAttribute(String contextName, String sessionId, String attrName) throws Exception;
}
