package com.garletia.tcat;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;

/**
 * Registered servers, their groups, health and restarts, and the servers discovered on the network.
 * A null or empty list of group ids means all servers.
 */
public interface ServerManager {

    List<DiscoveredServer> getDiscoveredServers(int start, int max) throws AccessException;

    /**
     * Registers discovered servers (discovered id to name).
     * @return discovered id to the error that kept the server from being registered
     */
    Map<String, Exception> register(Map<String, String> id2Name, List<String> groupIds)
        throws NotFoundException, RegistryException, AccessException;

    /**
     * Pairs with the agent at the URL and registers its server.
     */
    Server register(String name, String url, List<String> groupIds)
        throws DuplicateItemException, RegistryException, PolicyException, PairingException, MalformedURLException,
        AccessException;

    Server getServer(String id) throws NotFoundException, RegistryException, AccessException;

    Server getServerByName(String name, boolean retrieveDeployments)
        throws NotFoundException, RegistryException, AccessException;

    Server saveServer(Server server)
        throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException,
        MalformedURLException;

    Results<Server> getServersForGroup(String serverGroupId, int start, int count, String name)
        throws RegistryException, NotFoundException, AccessException;

    Results<Server> getServersForGroups(List<String> serverGroupIds, int start, int count, String name)
        throws RegistryException, NotFoundException, AccessException;

    List<Server> getServersForProfile(String profileId) throws NotFoundException, RegistryException, AccessException;

    /**
     * The servers of the version: its servers and those of its server groups.
     */
    List<Server> getServersForDeployment(DeploymentVersion version)
        throws NotFoundException, RegistryException, AccessException;

    long getServerCount(String serverGroupId);

    long getTotalServerCount();

    long getServerCountInGroup(String serverGroupId) throws NotFoundException, RegistryException;

    boolean isServerUp(String serverId) throws NotFoundException;

    List<ServerGroup> getServerGroups(boolean calculateCounts) throws NotFoundException, RegistryException;

    ServerGroup getServerGroup(String id) throws NotFoundException, RegistryException;

    ServerGroup getServerGroupByName(String name) throws NotFoundException, RegistryException;

    /**
     * @return the id of the group
     */
    String saveServerGroup(ServerGroup group) throws NotFoundException, DuplicateItemException, RegistryException;

    void deleteServerGroup(String id);

    void addServersToGroup(Collection<String> serverIds, String groupId, boolean updateDeployments)
        throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException;

    void removeServersFromGroup(Collection<String> serverIds, String groupId, boolean updateDeployments)
        throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException;

    void restartServerNow(String serverId) throws Exception;

    void restartServers(List<String> serverIds) throws Exception;

    List<ServerTypeDestination> suggestServers(String text, int limit)
        throws QueryException, RegistryException, NotFoundException;

    /**
     * @return server id to the error that kept the server from being unregistered, or null when there is none
     */
    Map<String, Exception> unregisterServers(Collection<String> ids)
        throws NotFoundException, RegistryException, AccessException;

    /**
     * Sends the server's environment variables, merged with those of its profile, to the server.
     */
    void publishEnvironmentVariables(Server server);
}
