/*
 * Declares queries over monitored server data: system information and session statistics for one
 * server or aggregated across server groups, the status of webapps across groups, and start, stop
 * and reload of an application on the servers of a deployment.
 */
package com.garletia.tcat.server;

import com.garletia.common.agent.system.SystemInformation;
import com.garletia.tcat.Server;
import com.garletia.tcat.WebappStatus;
import com.garletia.tcat.monitoring.tomcat.model.SessionStatistics;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;

public interface ServerDataCache
{
    public SystemInformation getSystemInformation(String serverId) throws NotFoundException;
    /**
     * The no-argument form takes no group filter, while the overload below aggregates over the
     * given group ids.
     */
    public SessionStatistics getAggregatedSessionStatistics();
    public SessionStatistics getSessionStatistics(String serverId) throws NotFoundException;
    public SessionStatistics getAggregatedSessionStatistics(List<String> groupIds) throws QueryException,
        RegistryException, NotFoundException;
    public Collection<WebappStatus> getAggregatedWebapps(List<String> serverGroupIds)
        throws QueryException, AccessException, RegistryException, NotFoundException;
    /**
     * The result maps servers to exceptions, so one call can report a separate failure for each
     * server; start and reload return the same shape.
     */
    public Map<Server, Exception> stopApplications(String deploymentId, String contextPath)
        throws AccessException, NotFoundException, RegistryException;
    public Map<Server, Exception> startApplications(String deploymentId, String contextPath)
        throws AccessException, NotFoundException, RegistryException;
    public Map<Server, Exception> reloadApplications(String deploymentId, String contextPath)
        throws AccessException, NotFoundException, RegistryException;
}
