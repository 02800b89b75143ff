package com.garletia.common.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.impl.tree.TreeItemDao;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.OpRestriction;
import org.mule.galaxy.query.Query;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.SearchResults;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Servers kept as registry items under /Provisioning/Servers, in groups that are the children of the
 * "Server Groups" tree. Checks each registered agent periodically and fires a {@link ServerHealthEvent}.
 */
public abstract class AbstractServerManager<S> implements ApplicationContextAware, InitializingBean, DisposableBean {

    protected static final String SERVER_GROUPS_ROOT = "Server Groups";

    private final Log log = LogFactory.getLog(getClass());

    protected EventManager eventManager;
    protected AccessControlManager accessControlManager;
    protected Registry registry;
    protected TreeItemDao treeItemDao;
    protected ApplicationContext applicationContext;

    private final Map<String, Boolean> serversUp = new ConcurrentHashMap<String, Boolean>();
    private long healthCheckInterval = 30000;
    private ScheduledExecutorService healthChecker;

    protected abstract S toServer(Item item, boolean withDeployments) throws NotFoundException, RegistryException, AccessException;

    protected abstract void unpair(Item server) throws IOException;

    protected abstract void doRestart(String serverId) throws Exception;

    protected abstract String getServerName(String serverId) throws GalaxyException;

    public abstract void updateLastSeen(String serverId, String status)
        throws AccessException, NotFoundException, RegistryException, PolicyException;

    public void afterPropertiesSet() {
        healthChecker = Executors.newSingleThreadScheduledExecutor();
        healthChecker.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                checkServers();
            }
        }, healthCheckInterval, healthCheckInterval, TimeUnit.MILLISECONDS);
    }

    public void destroy() {
        healthChecker.shutdownNow();
    }

    /** Connects to the agent of every registered server and fires whether it answered. */
    public void checkServers() {
        SecurityUtils.startDoPrivileged();
        try {
            for (Item item : getServersResultsForGroup((List<String>) null, 0, -1, null).getResults()) {
                eventManager.fireEvent(new ServerHealthEvent(item.getId(), isReachable((String) item.getProperty("server.agent.url"))));
            }
        } catch (Exception e) {
            log.error("Could not check the servers", e);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    private boolean isReachable(String agentUrl) {
        Socket socket = new Socket();
        try {
            URL url = new URL(agentUrl);
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), 5000);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    @OnEvent
    public void onEvent(ServerHealthEvent event) throws Exception {
        setServerUp(event.getServerId(), event.isUp());
        SecurityUtils.startDoPrivileged();
        try {
            updateLastSeen(event.getServerId(), event.isUp() ? "ok" : "down");
        } catch (NotFoundException e) {
            // unregistered meanwhile
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public void setServerUp(String serverId, boolean up) {
        serversUp.put(serverId, Boolean.valueOf(up));
    }

    public boolean isServerUp(String serverId) throws NotFoundException {
        Boolean up = serversUp.get(serverId);
        if (up == null) {
            try {
                up = Boolean.valueOf("ok".equals(registry.getItemById(serverId).getProperty("server.status.last")));
            } catch (RegistryException e) {
                throw new RuntimeException(e);
            }
        }
        return up.booleanValue();
    }

    public S getServer(String id, boolean withDeployments) throws NotFoundException, RegistryException, AccessException {
        return toServer(registry.getItemById(id), withDeployments);
    }

    protected void assertAccess(String permission, S server) throws AccessException {
        accessControlManager.assertAccess(permission);
    }

    /** The servers in any of the groups (all servers when there are none), whose names are like the name given. */
    public Results<S> getServersForGroups(List<String> groupIds, int start, int count, String name)
        throws RegistryException, NotFoundException, AccessException {
        SearchResults results = getServersResultsForGroup(groupIds, start, count, name);
        return new Results<S>(toServers(results), results.getTotal());
    }

    protected List<S> toServers(SearchResults results) throws NotFoundException, RegistryException, AccessException {
        List<S> servers = new ArrayList<S>();
        for (Item i : results.getResults()) {
            servers.add(toServer(i, false));
        }
        return servers;
    }

    protected SearchResults getServersResultsForGroup(String groupId, int start, int count, String name)
        throws QueryException, RegistryException {
        return getServersResultsForGroup(groupId == null ? null : Arrays.asList(groupId), start, count, name);
    }

    protected SearchResults getServersResultsForGroup(List<String> groupIds, int start, int count, String name)
        throws QueryException, RegistryException {
        Query q = new Query().fromPath("/Provisioning/Servers");
        if (groupIds != null && !groupIds.isEmpty()) {
            q.add(OpRestriction.in("server.groups.id", groupIds));
        }
        if (name != null) {
            q.add(OpRestriction.like("name", name));
        }
        q.setStart(start);
        q.setMaxResults(count);
        return registry.search(q);
    }

    public void addServersToGroup(Collection<String> serverIds, String groupId)
        throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException {
        TreeItem group = treeItemDao.get(groupId);
        for (String serverId : serverIds) {
            List<TreeItem> groups = getGroupItems(registry.getItemById(serverId));
            if (!groups.contains(group)) {
                groups.add(group);
                registry.getItemById(serverId).setProperty("server.groups", groups);
            }
        }
    }

    public void removeServersFromGroup(Collection<String> serverIds, String groupId)
        throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException {
        TreeItem group = treeItemDao.get(groupId);
        for (String serverId : serverIds) {
            List<TreeItem> groups = getGroupItems(registry.getItemById(serverId));
            if (groups.remove(group)) {
                registry.getItemById(serverId).setProperty("server.groups", groups);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<TreeItem> getGroupItems(Item server) {
        List<TreeItem> groups = (List<TreeItem>) server.getProperty("server.groups");
        return groups == null ? new ArrayList<TreeItem>() : groups;
    }

    protected List<ServerGroup> getGroups(Item server) {
        List<ServerGroup> groups = new ArrayList<ServerGroup>();
        for (TreeItem t : getGroupItems(server)) {
            groups.add(toServerGroup(t, false));
        }
        return groups;
    }

    private ServerGroup toServerGroup(TreeItem item, boolean calculateCount) {
        ServerGroup group = new ServerGroup();
        group.setId(item.getId());
        group.setName(item.getName());
        if (calculateCount) {
            group.setServerCount(getServerCountInGroup(item.getId()));
        }
        return group;
    }

    private TreeItem getGroupsRoot() throws NotFoundException {
        for (TreeItem t : treeItemDao.find("name", SERVER_GROUPS_ROOT)) {
            if (t.getParent() == null) {
                return t;
            }
        }
        throw new NotFoundException(SERVER_GROUPS_ROOT);
    }

    public List<ServerGroup> getServerGroups(boolean calculateCounts) throws NotFoundException {
        List<ServerGroup> groups = new ArrayList<ServerGroup>();
        for (TreeItem t : getGroupsRoot().getChildren()) {
            groups.add(toServerGroup(t, calculateCounts));
        }
        return groups;
    }

    public ServerGroup getServerGroup(String id) throws NotFoundException {
        return toServerGroup(treeItemDao.get(id), true);
    }

    public ServerGroup getServerGroupByName(String name) throws NotFoundException {
        for (TreeItem t : getGroupsRoot().getChildren()) {
            if (t.getName().equals(name)) {
                return toServerGroup(t, true);
            }
        }
        throw new NotFoundException(name);
    }

    /** Creates the group under the groups' root, or renames it; returns its id. */
    public String saveServerGroup(ServerGroup group) throws NotFoundException, DuplicateItemException {
        TreeItem item;
        if (group.getId() == null) {
            item = getGroupsRoot().addChild(new TreeItem(group.getName()));
        } else {
            item = treeItemDao.get(group.getId());
            item.setName(group.getName());
        }
        treeItemDao.save(item);
        return item.getId();
    }

    public void deleteServerGroup(String id) {
        try {
            treeItemDao.delete(id);
        } catch (NotFoundException e) {
            // already gone
        }
    }

    public long getServerCountInGroup(String groupId) {
        try {
            return getServersResultsForGroup(groupId, 0, 0, null).getTotal();
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        }
    }

    public void restartServerNow(String serverId) throws Exception {
        doRestart(serverId);
    }

    public void restartServers(List<String> serverIds) throws Exception {
        for (String id : serverIds) {
            doRestart(id);
        }
    }

    /** Unpairs the agent and removes the server's item. */
    protected void unregister(Item server) throws Exception {
        try {
            unpair(server);
        } catch (IOException e) {
            log.warn("Could not unpair " + server.getName() + ": " + e);
        }
        serversUp.remove(server.getId());
        server.delete();
    }

    public void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public void setTreeItemDao(TreeItemDao treeItemDao) {
        this.treeItemDao = treeItemDao;
    }

    public void setHealthCheckInterval(long healthCheckInterval) {
        this.healthCheckInterval = healthCheckInterval;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
