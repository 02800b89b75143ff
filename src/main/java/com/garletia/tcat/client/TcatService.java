package com.garletia.tcat.client;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.tcat.Server;
import com.garletia.tcat.WebappStatus;
import com.garletia.tcat.dto.DeploymentSummary;
import com.garletia.tcat.dto.FilterDetails;
import com.garletia.tcat.dto.FilterMapping;
import com.garletia.tcat.dto.FollowedFile;
import com.garletia.tcat.dto.LogDestination;
import com.garletia.tcat.dto.ServerProfile;
import com.garletia.tcat.dto.ServerProfileException;
import com.garletia.tcat.dto.ServletDetails;
import com.garletia.tcat.dto.ServletMapping;
import com.garletia.tcat.dto.TCatServerHealthPortletInfo;
import com.garletia.tcat.dto.ThreadPool;
import com.garletia.tcat.dto.WebApplication;
import com.garletia.tcat.dto.WebApplicationAttribute;
import com.garletia.tcat.dto.WebApplicationSession;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.AlreadyPairedException;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.dto.SunThread;
import org.mule.galaxy.ee.common.dto.ThreadStackResult;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.client.ui.BasePropertyMap;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * The console's service for its client: servers, groups, deployments, server profiles, and what runs on a server.
 */
public interface TcatService {

    PagingLoadResult<Server> getDiscoveredServers(int start, int count) throws RPCException;

    Map<String, Exception> register(Map<String, String> idAndName, List<String> groupIds)
        throws RPCException, ItemNotFoundException;

    String register(String name, String url, List<String> groupIds)
        throws RPCException, AlreadyPairedException, ItemNotFoundException;

    String saveDeployment(Deployment deployment, boolean deploy) throws RPCException, ItemExistsException;

    void deleteDeployments(List<String> ids) throws RPCException;

    void deleteDeployment(String id) throws RPCException;

    PagingLoadResult<Deployment> searchDeployments(String searchString, int offset, int count) throws RPCException;

    Map<String, Exception> unregisterServers(Collection<String> ids) throws RPCException;

    PagingLoadResult<Deployment> getDeployments(int start, int count) throws RPCException;

    Deployment getDeployment(String deploymentId, boolean retrieveAllVersions)
        throws RPCException, ItemNotFoundException;

    Deployment getDeploymentByName(String deploymentName, boolean retrieveAllVersions)
        throws RPCException, ItemNotFoundException;

    DeploymentSummary getDeploymentReport(String deploymentVersionId) throws RPCException, ItemNotFoundException;

    List<ServerGroup> getServerGroups(boolean calculateCounts) throws RPCException;

    List<ServerProfile> getServerProfiles() throws RPCException;

    ServerProfile getServerProfile(String id) throws RPCException, ItemNotFoundException;

    ServerProfile importServerProfile(String location, String workspace) throws RPCException, ServerProfileException;

    void deleteServerProfile(String id) throws RPCException;

    void deleteServerProfiles(List<String> ids) throws RPCException;

    boolean deleteServerGroup(String id) throws RPCException;

    ServerGroup getServerGroup(String id) throws RPCException, ItemNotFoundException;

    String saveServerGroup(ServerGroup group) throws ItemNotFoundException, RPCException;

    String saveServerProfile(ServerProfile dto, boolean publish) throws ItemNotFoundException, RPCException;

    void addToGroup(Collection<String> serverIds, String groupId, boolean updateDeployments)
        throws ItemNotFoundException, RPCException;

    void removeFromGroup(Collection<String> serverIds, String groupId, boolean updateDeployments)
        throws ItemNotFoundException, RPCException;

    PagingLoadResult<Server> getServers(int start, int count) throws RPCException;

    PagingLoadResult<Server> getServers(String serverGroupId, int start, int count) throws RPCException;

    PagingLoadResult<Server> getServers(List<String> groupIds, int start, int count) throws RPCException;

    int getServerCount(String serverGroupId) throws RPCException;

    Server getServer(String id) throws ItemNotFoundException, RPCException;

    void saveServer(Server server) throws RPCException;

    void deploy(List<String> deployments) throws RPCException;

    void undeploy(List<String> deployments) throws RPCException;

    void redeploy(List<String> deployments) throws RPCException;

    void deploy(String id) throws RPCException;

    void redeploy(String id) throws RPCException;

    void undeploy(String id) throws RPCException;

    String rollback(String rollbackToDeploymentId) throws RPCException;

    boolean isJvmRestartEnabled(String serverId) throws RPCException;

    boolean isJvmRestartEnabled(List<String> serverIdList) throws RPCException;

    List<ServletDetails> listServletDetails(String serverId, String context) throws RPCException;

    List<ServletMapping> listServletMappings(String serverId, String context) throws RPCException;

    List<FilterDetails> listFilterDetails(String serverId, String context) throws RPCException;

    List<FilterMapping> listFilterMappings(String serverId, String context) throws RPCException;

    List<BasePropertyMap> listSystemProperties(String serverId) throws RPCException;

    List<ThreadPool> getThreadPools(String serverId) throws RPCException;

    void restartServer(String serverId) throws RPCException;

    void restartServers(List<String> serverIds) throws RPCException;

    Map<String, String> getEnvironmentVariables(String serverId) throws RPCException;

    void saveEnvironmentVariables(String serverId, Map<String, String> environmentVariables, String environmentFile)
        throws RPCException;

    List<ServerTypeDestination> suggestServers(String text, int limit) throws RPCException;

    List<SunThread> listThreads(String serverId) throws RPCException;

    ThreadStackResult getThreadStackResult(String serverId, String threadId) throws RPCException;

    void killThread(String serverId, String threadId) throws RPCException;

    List<WebApplication> listWebApplications(String serverId, boolean calcSession) throws RPCException;

    WebApplication getWebApplication(String serverId, String context) throws RPCException;

    void reloadContext(String serverId, String context) throws RPCException;

    void reloadContext(String serverId, List<String> contextNames) throws RPCException;

    void startContext(String serverId, String context) throws RPCException;

    void startContext(String serverId, List<String> contextNames) throws RPCException;

    void stopContext(String serverId, String context) throws RPCException;

    void stopContext(String serverId, List<String> contextNames) throws RPCException;

    RuntimeInformation getRuntimeInformation(String serverId) throws RPCException;

    List<WebApplicationSession> listWebAppSessions(String serverId, String context, boolean calcSize)
        throws RPCException;

    List<WebApplicationAttribute> listWebAppContextAttributes(String serverId, String context) throws RPCException;

    TCatServerHealthPortletInfo getServerHealthPortlet(List<String> groupIds, int start, int count)
        throws RPCException;

    Server getServerOverviewPortlet(String serverId) throws RPCException;

    PagingLoadResult<WebappStatus> getWebappPortletInfo(List<String> serverGroupIds) throws RPCException;

    void startWebapps(String deploymentId, List<String> webapps) throws RPCException;

    void stopWebapps(String deploymentId, List<String> webapps) throws RPCException;

    void reloadWebapps(String deploymentId, List<String> webapps) throws RPCException;

    PagingLoadResult<Deployment> getDeploymentPortlet(List<String> groupIds, int start, int count)
        throws RPCException;

    PagingLoadResult<Deployment> getServerDeploymentPortlet(String serverId, int start, int count)
        throws RPCException;

    PagingLoadResult<Deployment> getClusterDeploymentPortlet(String clusterId) throws RPCException;

    void removeContextAttribute(String serverId, String context, String sessionId, String attrName)
        throws RPCException;

    List<LogDestination> getLogDestinations(String serverId) throws RPCException;

    FollowedFile followLog(String serverId, String file, long lastKnownLength) throws RPCException;

    List<? extends ServerTypeDestination> suggestServersAndNodes(String text, int limit) throws RPCException;

    Long getTotalServerCount() throws RPCException;
}
