/*
 * Registers, describes and removes Tcat servers kept as registry items under the servers path, and
 * talks to each server's agent and remote system service. Discovered or typed-in servers are
 * paired by posting this side's PEM certificate to the agent's pair URL over HTTP or AJP, then
 * stored with their hosts, groups and configuration, after which environment variables are pushed
 * to the agent and server type and connector hosts are read back from it. Registry items are
 * turned into Server objects carrying health, groups, deployments and profile, and group or
 * profile changes flag the affected deployments as unreconciled or redeploy them. Registry work
 * done on the caller's behalf runs between SecurityUtils.startDoPrivileged and an endDoPrivileged
 * in a finally block. Remote system-service calls follow a RemoteContext.setServerId for the
 * server concerned, so a method like saveEnvironmentVariables, which sets none, must run after one
 * that does.
 */
package com.garletia.tcat.impl;

import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.security.KeyService;
import com.garletia.common.security.TlsConfiguration;
import com.garletia.common.server.AbstractServerManager;
import com.garletia.common.server.ServerRegisteredEvent;
import com.garletia.discovery.DiscoveryEngine;
import com.garletia.tcat.AssociatedWithPackageException;
import com.garletia.tcat.ConnectorInfo;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.DiscoveredServer;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerManager;
import com.garletia.tcat.ServerProfile;
import com.garletia.tcat.ServerProfileManager;
import com.garletia.tcat.ajp.AjpRequest;
import com.garletia.tcat.ajp.AjpResponse;
import com.garletia.tcat.ajp.SimpleAjpClient;
import com.garletia.tcat.monitoring.api.SystemService;
import com.garletia.tcat.monitoring.api.TomcatInformation;
import com.garletia.tcat.osutil.PathUtil;
import com.garletia.tcat.osutil.ReferenceProcessor;
import com.ocpsoft.pretty.time.PrettyTime;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.Dao;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.activity.ActivityManager;
import org.mule.galaxy.ee.common.dto.AlreadyPairedException;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerHealth;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.OpRestriction;
import org.mule.galaxy.query.Query;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.SearchResults;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.type.Type;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.util.BundleUtils;
import org.mule.galaxy.util.Message;
import org.mule.galaxy.util.SecurityUtils;

/**
 * Health events are delivered to this manager because initialize adds it as a listener on the
 * inherited event manager; registry, access control, tree item DAO and application context also
 * come from AbstractServerManager.
 */
@BindToEvent("com.garletia.common.server.ServerHealthEvent")
public class ServerManagerImpl extends AbstractServerManager<Server> implements ServerManager {

    /**
     * Key in a server's configuration map; when its value parses as true the server pairs through
     * its own contextPath and unpair leaves it alone.
     */
    private static final String PAIRABLE = "pairable";

    /**
     * Key set to "true" in the configuration of every server stored by registerServer, next to
     * PAIRABLE set to "false".
     */
    private static final String PAIRED = "paired";

    /**
     * Prefix of the agent's response body on a failed pair request when the agent already holds a
     * pairing.
     */
    private static final String ALREADY_PAIRED = "ALREADY_PAIRED";

    /**
     * Prefix meaning the agent does not pair; pair(String) then accepts the URL itself unless a
     * server with that host is already registered.
     */
    private static final String PAIRING_NOT_ENABLED = "PAIRING_NOT_ENABLED";

    /**
     * Prefix for an agent-side pairing failure, reported as a PairingException asking the user to
     * check the agent.
     */
    private final static String PAIRING_ERROR = "PAIRING_ERROR";

    /**
     * Parent item path: new servers are created under it and server searches start from it.
     */
    public static final String SERVERS_PATH = "/Provisioning/Servers";

    /** Lets agent URLs be parsed whatever their scheme, ajp included, which Java has no handler for; opens nothing. */
    private static final URLStreamHandler AJP_URL_HANDLER = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return null;
        }
    };

    private final Log log = LogFactory.getLog(getClass());

    private TypeManager typeManager;

    /**
     * Searched in list order; getDiscoveredServer matches an engine by the part of an id before
     * its first colon.
     */
    private List<DiscoveryEngine<DiscoveredServer>> discoveryEngines;

    /**
     * Created in initialize and shared by pair and unpair; unpair changes its retry handler and
     * socket timeout, and those parameters stay on the client for later pair requests.
     */
    private HttpClient client;

    private KeyService keyService;

    private TlsConfiguration tlsConfiguration;

    /**
     * Either injected through its setter or looked up lazily by getSystemService from the
     * application context.
     */
    private SystemService systemService;

    private ServerProfileManager serverProfileManager;

    private Dao<ServerProfile> serverProfileDao;

    private DeploymentService deploymentService;

    /**
     * Set by setter; used to record register, save, deny, unregister and restart actions against
     * the logged-in user.
     */
    private org.mule.galaxy.activity.ActivityManager activityManager;

    /**
     * Must run before any pair or unpair call, since both use the client created here; the
     * multithreaded manager lets concurrent requests share one HttpClient.
     */
    public void initialize() {
        client = new HttpClient();
        client.setHttpConnectionManager(new MultiThreadedHttpConnectionManager());

        eventManager.addListener(this);
    }

    /**
     * Pages through unregistered discovered servers across all engines in order: start counts only
     * unregistered servers, because the short-circuit && increments skipped only when
     * alreadyRegistered is false. Example: start 2, max 3 skips the first two unregistered servers
     * and returns the next three, stopping once three are collected. A max of zero or less returns
     * an empty list.
     */
    public List<DiscoveredServer> getDiscoveredServers(int start, int max) throws AccessException {
        accessControlManager.assertAccess("SERVER_REGISTER");
        List<DiscoveredServer> servers = new ArrayList<DiscoveredServer>();

        int remaining = max;
        int skipped = 0;
        for (DiscoveryEngine<DiscoveredServer> d : discoveryEngines) {
            List<DiscoveredServer> discovered = d.getDiscovered();
            int i = 0;
            for (; remaining > 0 && discovered.size() > i; i++) {
                DiscoveredServer server = discovered.get(i);
                if (!alreadyRegistered(server) && skipped++ >= start) {
                    servers.add(server);
                    remaining--;
                }
            }
            if (servers.size() >= max) {
                break;
            }
        }

        return servers;
    }

    /**
     * Counts a discovered server as registered when any stored server's hosts property matches any
     * of its hosts; the search runs privileged so it sees items regardless of the caller's rights,
     * and query or registry failures surface as RuntimeException.
     */
    private boolean alreadyRegistered(DiscoveredServer server) {
        try {
            SecurityUtils.startDoPrivileged();
            Query query = new Query().add(OpRestriction.in("server.hosts", server.getHosts()));

            SearchResults results = registry.search(query);

            return results.getTotal() > 0;
        } catch (QueryException e) {
            throw new RuntimeException(e);
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    private boolean alreadyRegistered(String uriStr) {
        try {
            SecurityUtils.startDoPrivileged();
            URI uri = new URI(uriStr);
            String host = uri.resolve("/").toString();
            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
            Query query = new Query().add(OpRestriction.eq("server.hosts", host));
            SearchResults results = registry.search(query);

            return results.getTotal() > 0;
        } catch (QueryException e) {
            throw new RuntimeException(e);
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    /**
     * The id's text before the first colon selects the engine, e.g. "eng:42" goes to engine "eng"
     * with the full "eng:42" passed on; an id with no colon is used whole as the engine id, and no
     * matching engine yields null.
     */
    public DiscoveredServer getDiscoveredServer(String id) throws AccessException {
        accessControlManager.assertAccess("SERVER_REGISTER");
        String deId = id.split(":")[0];
        DiscoveryEngine<DiscoveredServer> de = null;
        for (DiscoveryEngine<DiscoveredServer> candidate : discoveryEngines) {
            if (deId.equals(candidate.getId())) {
                de = candidate;
                break;
            }
        }

        if (de != null) {
            return de.getDiscovered(id);
        } else {
            return null;
        }
    }

    /**
     * Checked lookup failures of the servers parent item are rethrown unchecked, so callers see a
     * RuntimeException if the path is missing.
     */
    private Item getServersItem() {
        try {

            return registry.getItemByPath(SERVERS_PATH);
        } catch (NotFoundException e) {
            throw new RuntimeException(e);
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        } catch (AccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null group id is passed on as a null list rather than a one-element list.
     */
    public Results<Server> getServersForGroup(String serverGroupId, int start, int count, String name)
            throws RegistryException, NotFoundException, AccessException {
        List<String> ids = serverGroupId != null ? Arrays.asList(serverGroupId) : null;
        return getServersForGroups(ids, start, count, name);
    }

    /**
     * Uses a like restriction on server.profile, so the id is matched as a pattern rather than
     * compared exactly.
     */
    public List<Server> getServersForProfile(String id) throws NotFoundException, RegistryException, AccessException {
        Query q = new Query().fromPath(SERVERS_PATH);
        q.add(OpRestriction.like("server.profile", id));

        return toServers(registry.search(q));
    }

    /**
     * Registers discovered servers keyed by discovery id with the value as display name, and
     * returns per-id failures instead of stopping at the first one. Groups are resolved before the
     * loop, so an unknown group id throws NotFoundException before any server is registered. A
     * discovery id that matches nothing reaches pair as null and is recorded as a
     * PairingException; registry and runtime failures are not caught and end the whole batch.
     */
    public Map<String, Exception> register(Map<String, String> id2Name, List<String> groupIds)
            throws NotFoundException, RegistryException, AccessException {
        accessControlManager.assertAccess("SERVER_REGISTER");

        Map<String, Exception> errors = new HashMap<String, Exception>();
        List<TreeItem> groups = getGroups(groupIds);

        try {
            SecurityUtils.startDoPrivileged();

            for (Map.Entry<String, String> entry : id2Name.entrySet()) {
                DiscoveredServer s = getDiscoveredServer(entry.getKey());

                try {
                    String agentUrl = pair(s);
                    String agentVersion = null;

                    if (agentUrl.contains(" ")) {
                        int i = agentUrl.indexOf(' ');
                        agentVersion = agentUrl.substring(0, i);
                        agentUrl = agentUrl.substring(i + 1);

                        if (agentUrl.contains("0.0.0.0")) {
                            agentUrl = agentUrl.replace("0.0.0.0", "localhost");
                        }
                    } else {
                        // Without a version the agent's reported host is replaced by the host of
                        // the first discovered host URL, keeping the agent's scheme, port and
                        // path.
                        agentUrl = replaceHost(agentUrl, s.getHosts().get(0));
                    }

                    // Dropping a trailing slash keeps later suffixes such as "/unpair" and
                    // "/manager" from producing a double slash.
                    if (agentUrl.endsWith("/")) {
                        agentUrl = agentUrl.substring(0, agentUrl.length() - 1);
                    }

                    String name = entry.getValue();
                    List<String> hosts = s.getHosts();
                    Map<String, String> config = s.getConfiguration();
                    registerServer(name, agentUrl, hosts, groups, config);
                } catch (PropertyException e) {
                    errors.put(entry.getKey(), e);
                } catch (AccessException e) {
                    errors.put(entry.getKey(), e);
                } catch (DuplicateItemException e) {
                    errors.put(entry.getKey(), e);
                } catch (PolicyException e) {
                    errors.put(entry.getKey(), e);
                } catch (PairingException e) {
                    errors.put(entry.getKey(), e);
                }
            }
        } finally {

            SecurityUtils.endDoPrivileged();
        }
        return errors;
    }

    /**
     * Returns the item's stored environment variables with JAVA_OPTS filled from the given system
     * map when the item has none. Example: stored {CATALINA_OPTS=x} with system JAVA_OPTS=-Xmx512m
     * gives {CATALINA_OPTS=x, JAVA_OPTS=-Xmx512m}; with no system JAVA_OPTS the key is present
     * with a null value.
     */
    private Map<String, String> getServerEnvPlusJavaOpts(Item serverItem, Map<String, String> systemEnvironmentVariables) {
        Map<String, String> serverEnvVars = (Map<String, String>) serverItem.getProperty("server.environmentVariables");

        if (serverEnvVars == null) {
            serverEnvVars = new HashMap<String, String>();
        }

        if (serverEnvVars.get("JAVA_OPTS") == null) {
            serverEnvVars.put("JAVA_OPTS", systemEnvironmentVariables.get("JAVA_OPTS"));
        }

        return serverEnvVars;
    }

    /**
     * Sets the remote server id first, so this call also directs following system-service calls at
     * that server; any failure is logged and rethrown as PairingException carrying only the
     * message.
     */
    private Map<String, String> getEnvironmentVariables(String serverId) throws PairingException {
        RemoteContext.setServerId(serverId);
        try {
            return getSystemService().getEnvironmentVariables();

        } catch (Exception e) {
            log.error("Failed to get server environment variables.", e);
            throw new PairingException(e.getMessage());
        }
    }

    /**
     * Sets no server id of its own and so writes to whichever server the last
     * RemoteContext.setServerId selected.
     */
    private void saveEnvironmentVariables(Map<String, String> environmentVariables) throws PairingException {
        try {
            getSystemService().saveEnvironmentVariables(environmentVariables, null);
        } catch (Exception e) {
            log.error("Failed to save the server environment variables on the server.", e);
            throw new PairingException(e.getMessage());
        }
    }

    /**
     * Failures become RuntimeException, which mergeServerProfileEnvVars catches to fall back to
     * the local os.name.
     */
    private String getServerSystemProperty(String key) {
        try {
            return getSystemService().getSystemProperty(key);
        } catch (Exception e) {
            log.error("Failed to get the system property " + key + " from the server.", e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Null ids give null, not an empty list, so registerServer stores no server.groups property at
     * all; each id must exist or NotFoundException is thrown.
     */
    private List<TreeItem> getGroups(List<String> groupIds) throws NotFoundException {
        List<TreeItem> groups = null;
        if (groupIds != null) {
            groups = new ArrayList<TreeItem>();
            for (String groupId : groupIds) {
                groups.add(treeItemDao.get(groupId));
            }
        }
        return groups;
    }

    private String replaceHost(String agentUrl, String hostUrl) {
        try {
            URL host = new URL(null, hostUrl, AJP_URL_HANDLER);
            URL agent = new URL(agentUrl);
            return new URL(agent.getProtocol(), host.getHost(), agent.getPort(), agent.getFile()).toString();
        } catch (MalformedURLException e) {
            return agentUrl;
        }
    }

    /**
     * Registers one server from a URL typed by the user, pairing with the agent at that URL and
     * recording the action in the activity log. Any NotFoundException raised along the way is
     * reported as the NO_SERVER_TYPE message, and property errors are rethrown unchecked.
     */
    public Server register(String name, String url, List<String> groupIds) throws DuplicateItemException, RegistryException,
            PolicyException, PairingException, MalformedURLException, AccessException {
        accessControlManager.assertAccess("SERVER_REGISTER");

        try {
            SecurityUtils.startDoPrivileged();
            String agentUrl = pair(url);
            String agentVersion = null;

            if (agentUrl.contains(" ")) {
                int i = agentUrl.indexOf(' ');
                agentVersion = agentUrl.substring(0, i);
                agentUrl = agentUrl.substring(i + 1);

                if (agentUrl.contains("0.0.0.0")) {
                    agentUrl = agentUrl.replace("0.0.0.0", "localhost");
                }
            } else {
                agentUrl = replaceHost(agentUrl, url);
            }

            // Parsed before the trailing slash is removed; a pair result that is not a valid URL
            // throws MalformedURLException before anything is stored.
            URL parsedAgentUrl = new URL(agentUrl);
            if (agentUrl.endsWith("/")) {
                agentUrl = agentUrl.substring(0, agentUrl.length() - 1);
            }

            List<TreeItem> groups = getGroups(groupIds);

            URL registrationUrl = new URL(null, url, AJP_URL_HANDLER);

            URL hostsUrl = new URL(registrationUrl.getProtocol(), parsedAgentUrl.getHost(), registrationUrl.getPort(), "",
                    AJP_URL_HANDLER);
            List<String> hosts = Arrays.asList(hostsUrl.toExternalForm());

            // An empty configuration map is passed, so the stored server is marked non-pairable
            // and unpair will contact its agent; false skips the deployment lookup when
            // converting.
            Server server = toServer(registerServer(name, agentUrl, hosts, groups, new HashMap<String, String>()), false);

            User currentUser = SecurityUtils.getLoggedInUser();
            activityManager.logActivity("User " + currentUser.getUsername() + " registered server " + server.getName() + " (ID "
                    + server.getId() + ")", ActivityManager.EventType.INFO, currentUser, null);

            return server;
        } catch (PropertyException e) {
            throw new RuntimeException(e);
        } catch (NotFoundException e) {
            throw new RegistryException(new Message("NO_SERVER_TYPE", BundleUtils.getBundle(getClass()),
                    new Object[] {}));
        } finally {

            SecurityUtils.endDoPrivileged();
        }
    }

    /**
     * Creates the server item and brings it in line with the live server, in an order the remote
     * calls depend on. The item is created first because its id is needed to aim the system
     * service; environment variables are then read and written back, the item is saved, its type
     * and hosts are refreshed from the agent and saved again, and finally it is marked up and a
     * registration event fired. The passed configuration map is modified in place.
     */
    private Item registerServer(String name, String agentUrl, List<String> hosts, List<TreeItem> groups,
            Map<String, String> config) throws RegistryException, DuplicateItemException, PropertyException, AccessException,
            PolicyException, PairingException {
        Type type;
        try {
            // The registry type named "Server" must exist; its absence becomes a RegistryException
            // with the NO_SERVER_TYPE message.
            type = typeManager.getTypeByName("Server");
        } catch (NotFoundException e) {
            throw new RegistryException(new Message("NO_SERVER_TYPE", BundleUtils.getBundle(getClass()),
                    new Object[] {}));
        }
        Map<String, Object> props = new HashMap<String, Object>();

        props.put("server.agent.url", agentUrl);
        props.put("server.hosts", hosts);

        if (groups != null) {
            props.put("server.groups", groups);
        }

        config.put(PAIRABLE, Boolean.toString(false));
        config.put(PAIRED, Boolean.toString(true));
        props.put("server.configuration", config);
        // New servers start with status "ok" and a last-seen time of now, before any health check
        // has run.
        props.put("server.status.last.seen", Calendar.getInstance());
        props.put("server.status.last", "ok");

        Item server = getServersItem().newItem(name, type, props).getItem();

        // Retrieve the server's current environment variables in order to provide
        // a default setting for JAVA_OPTS.
        Map<String, String> systemEnvironmentVariables = getEnvironmentVariables(server.getId());
        
        // Set the environment variables on the server.
        Map<String, String> env = getServerEnvPlusJavaOpts(server, systemEnvironmentVariables);
        saveEnvironmentVariables(env);

        registry.save(server);

        // Save again because of the server type / hosts
        refreshServerMetadata(server);
        registry.save(server);

        // The server is marked up before the registration event is fired.
        setServerUp(server.getId(), true);
        eventManager.fireEvent(new ServerRegisteredEvent(server.getId()));
        return server;
    }

    /**
     * Builds a Server from a registry item, with health times, groups, hosts, environment
     * variables, optional deployments and profile. A profile id that no longer resolves is ignored
     * and leaves the profile fields unset.
     */
    protected Server toServer(Item i, boolean getDeployments) throws NotFoundException, RegistryException, AccessException {
        String type = (String) i.getProperty("server.type");
        String agentUrl = (String) i.getProperty("server.agent.url");
        Server server = new Server(i.getId(), type, agentUrl, i.getName());
        server.setGroups(getGroups(i));
        server.setHosts((List<String>)i.getProperty("server.hosts"));

        ServerHealth health = new ServerHealth();

        Calendar lastSeen = (Calendar) i.getProperty("server.status.last.seen");
        PrettyTime prettyTime = new PrettyTime();
        // The reference time is now, so a last-seen time five minutes ago is formatted as a
        // relative phrase of that age; last-checked uses the same reference.
        prettyTime.setReference(Calendar.getInstance().getTime());
        if (lastSeen != null) {
            Date lastSeenDate = lastSeen.getTime();
            health.setLastSeen(lastSeenDate);
            health.setLastSeenPrettyString(prettyTime.format(lastSeenDate));
        }
      
        Calendar lastChecked = (Calendar) i.getProperty("server.status.last.checked");
        if (lastChecked != null) {
            Date lastCheckedDate = lastChecked.getTime();
            health.setLastChecked(lastCheckedDate);
            health.setLastCheckedPrettyString(prettyTime.format(lastCheckedDate));
        }
        
        health.setLastStatus((String) i.getProperty("server.status.last"));
        server.setHealth(health);

        server.setEnvironmentVariables((Map<String, String>) i.getProperty("server.environmentVariables"));

        // Only id and name of each deployment are kept, keyed by deployment id.
        if (getDeployments) {
            List<Deployment> result = getDeploymentService().getDeploymentsForServer(i.getId());
            Map<String, String> deployments = new HashMap<String, String>();
            for (Deployment d : result) {
                deployments.put(d.getId(), d.getName());
            }

            server.setDeployments(deployments);
        }

        String profileId = (String) i.getProperty("server.profile");
        if (profileId != null) {
            ServerProfile profile = null;
            try {
                profile = getServerProfileManager().getServerProfile(profileId);
                server.setProfileId(profile.getId());
                server.setProfileName(profile.getName());
            } catch (NotFoundException e) {

            }
        }
        return server;
    }

    /**
     * Suggests servers and server groups whose names match text. The server query passes text to
     * like unchanged and caps results at limit, while groups are matched with % on both sides, are
     * not capped and exclude any group without a parent. Example: "web" finds groups named
     * "prod-web-1" but servers only as far as the like pattern "web" allows.
     */
    public List<ServerTypeDestination> suggestServers(String text, int limit) throws QueryException, RegistryException,
            NotFoundException {
        Query q = new Query().fromPath(SERVERS_PATH);
        q.setMaxResults(limit);
        q.setStart(0);
        q.add(OpRestriction.like("name", text));
        q.add(OpRestriction.eq("type", typeManager.getTypeByName("Server").getId()));
        SearchResults result = registry.search(q);
        List<ServerTypeDestination> servers = new ArrayList<ServerTypeDestination>();
        for (Item i : result.getResults()) {
            ServerTypeDestination s = new ServerTypeDestination();
            s.setId(i.getId());
            s.setName(i.getName());
            s.setGroup(false);
            servers.add(s);
        }
        List<TreeItem> groups = treeItemDao.find("name", "%" + text + "%");
        for (TreeItem group : groups) {
            if (group.getParent() != null) {
                ServerTypeDestination s = new ServerTypeDestination();
                s.setId(group.getId());
                s.setName(group.getName());
                s.setGroup(true);
                servers.add(s);
            }
        }
        return servers;
    }

    /**
     * After the membership change, every deployment of that group is either redeployed or flagged
     * as unreconciled.
     */
    @Override
    public void addServersToGroup(Collection<String> serverIds, String groupId, boolean updateDeployments)
            throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException {
        super.addServersToGroup(serverIds, groupId);
        markAsUnreconciled(groupId, updateDeployments);
    }

    /**
     * updateDeployments true runs a DEPLOY action on each deployment of the group; false only
     * flags each one unreconciled and saves it.
     */
    private void markAsUnreconciled(String groupId, boolean updateDeployments) throws NotFoundException, RegistryException,
            AccessException, PropertyException, PolicyException {
        List<Deployment> deployments = getDeploymentService().getDeploymentsForServerGroup(groupId);
        for (Deployment d : deployments) {

            if (updateDeployments) {
                getDeploymentService().doAction(DeploymentAction.Action.DEPLOY, d.getId()); // redeploy
            } else {
                d.setReconciled(false);

                getDeploymentService().save(d);
            }
        }
    }

    public void removeServersFromGroup(Collection<String> serverIds, String groupId, boolean updateDeployments)
            throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException {
        super.removeServersFromGroup(serverIds, groupId);
        markAsUnreconciled(groupId, updateDeployments);
    }

    /**
     * Ids containing "$" are read as server ids and others as group ids, each group expanded with
     * start 0 and count -1. Results pass through a HashSet, so the returned order is not defined.
     */
    public List<Server> getServersForDeployment(DeploymentVersion version) throws NotFoundException, RegistryException,
            AccessException {
        Set<Server> servers = new HashSet<Server>();
        if (version.getServerIds() != null) {
            for (String s : version.getServerIds()) {
                if (s.contains("$")) {
                    servers.add(getServer(s));
                } else {
                    servers.addAll(getServersForGroup(s, 0, -1, null).getData());
                }
            }
        }
        return new ArrayList<Server>(servers);
    }

    /**
     * Includes the server's deployments.
     */
    public Server getServer(String id) throws NotFoundException, RegistryException, AccessException {
        return getServer(id, true);
    }

    /**
     * The item is loaded privileged so that a missing name gives NotFoundException, then
     * SERVER_VIEW is checked against the loaded server as the real user; a denial is written to
     * the activity log and rethrown.
     */
    public Server getServerByName(String name, boolean retrieveDeployments) throws NotFoundException, RegistryException, AccessException {
        Server server;

        try {
            SecurityUtils.startDoPrivileged();

            server = toServer(getServersItem().getItem(name), retrieveDeployments);
        } finally {
            SecurityUtils.endDoPrivileged();
        }

        User currentUser = SecurityUtils.getLoggedInUser();
        try {
            assertAccess("SERVER_VIEW", server);
            return server;

        } catch (AccessException e) {
            activityManager.logActivity("User " + currentUser.getUsername() + " was denied access to server " + server.getName() +
                    " (ID " + server.getId() + "): " + e, org.mule.galaxy.activity.ActivityManager.EventType.INFO,
                    currentUser, null);
            throw e;
        }
    }
    
    /**
     * Copies name, environment variables, agent URL, groups and profile from the given Server onto
     * its item, saves it and returns a freshly built Server with deployments. An invalid agent URL
     * throws before the item is saved. Groups entering or leaving flag their deployments
     * unreconciled before the new list is set. A metadata refresh failure is only logged, and
     * environment variables are pushed to the server only when it is up.
     */
    public Server saveServer(Server server) throws NotFoundException, RegistryException, AccessException, PropertyException,
            PolicyException, MalformedURLException {
        assertAccess("SERVER_MODIFY", server);

        try {
            SecurityUtils.startDoPrivileged();

            Item i = registry.getItemById(server.getId());
            i.setName(server.getName());
            i.setProperty("server.environmentVariables", server.getEnvironmentVariables());

            // Validates the agent URL before storing it
            new URL(server.getAgentUrl());
            i.setProperty("server.agent.url", server.getAgentUrl());

            List<ServerGroup> groups = server.getGroups();
            List<TreeItem> internalGroups = new ArrayList<TreeItem>();

            if (groups != null) {
                for (ServerGroup g : groups) {
                    TreeItem internalGroup = treeItemDao.get(g.getId());
                    internalGroups.add(internalGroup);
                }
            }

            List<TreeItem> previousGroups = (List<TreeItem>) i.getProperty("server.groups");
            markGroupDeploymentsAsUnreconciled(server, previousGroups, internalGroups);

            i.setProperty("server.groups", internalGroups);

            try {
                refreshServerMetadata(i);
            } catch (Exception e) {
                log.error("Could not update server metadata.", e);
            }

            String oldProfileId = (String) i.getProperty("server.profile");

            // Null-aware inequality check: old "p1" and new null, or old null and new "p2", count
            // as changes; both null or both "p1" do not.
            if ((oldProfileId != null && !oldProfileId.equals(server.getProfileId()))
                    || (server.getProfileId() != null && !server.getProfileId().equals(oldProfileId))) {

                i.setProperty("server.profile", server.getProfileId());
                getServerProfileManager().publishProfile(server.getProfileId(), server);

            }

            registry.save(i);
            server = toServer(i, true);

            if (isServerUp(server.getId())) {
                publishEnvironmentVariables(server);
            }
            
            User currentUser = SecurityUtils.getLoggedInUser();
            activityManager.logActivity("User " + currentUser.getUsername() + " saved settings for server " + server.getName() +
                    " (ID " + server.getId() + ")", org.mule.galaxy.activity.ActivityManager.EventType.INFO,
                    currentUser, null);
            return server;
        } finally {

            SecurityUtils.endDoPrivileged();
        }
    }

    /**
     * Collects the symmetric difference of the two group lists using contains. Example: previous
     * [A, B] and new [B, C] give [A, C], and every deployment of A and C is flagged unreconciled;
     * a deployment that cannot be found on save is skipped.
     */
    private void markGroupDeploymentsAsUnreconciled(Server server, List<TreeItem> previousGroups, List<TreeItem> newGroups)
            throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException {

        ArrayList<TreeItem> removedAndAdded = new ArrayList<TreeItem>();
        if (previousGroups != null) {
            for (TreeItem i : previousGroups) {
                if (newGroups == null || !newGroups.contains(i)) {
                    removedAndAdded.add(i);
                }
            }
        }

        if (newGroups != null) {
            for (TreeItem i : newGroups) {
                if (previousGroups == null || !previousGroups.contains(i)) {
                    removedAndAdded.add(i);
                }
            }
        }

        for (TreeItem i : removedAndAdded) {
            List<Deployment> deployments = getDeploymentService().getDeploymentsForServerGroup(i.getId());
            for (Deployment d : deployments) {

                d.setReconciled(false);

                try {
                    getDeploymentService().save(d);
                } catch (NotFoundException e) {
                }
            }
        }
    }
    
    /**
     * Pushes the server's profile environment variables, merged with the server's own values, to
     * the remote server. An empty profile id is treated like none and starts from an empty map; an
     * unknown profile id throws. A failed access check during merging is only logged, leaving the
     * profile values unmerged.
     */
    public void publishEnvironmentVariables(Server server) {
        Map<String, String> profileEnvVars = new HashMap<String, String>();

        String profileId = server.getProfileId();
        if (profileId != null && profileId.length() > 0) {
            ServerProfile profile = null;

            try {
                profile = serverProfileDao.get(profileId);
                if (profile.getEnvironmentVariables() != null) {
                    profileEnvVars = profile.getEnvironmentVariables();
                }
            } catch (NotFoundException e) {
                log.error("Could not update server metadata.", e);
                throw new RuntimeException(e);
            }
        }

        try {
            mergeServerProfileEnvVars(server, profileEnvVars);
        } catch (AccessException e) {
            log.error("Can't access the server item in the repository", e);

        } catch (NotFoundException e) {
            throw new RuntimeException(e);
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        } catch (PairingException e) {
            throw new RuntimeException(e);
        }

        // JAVA_OPTS may already be present here from the server's values merged above; only when
        // still absent is it taken from the live system, using the server id set while merging.
        if (profileEnvVars.get("JAVA_OPTS") == null) {
            // Retrieve the server's current environment variables in order to provide
            // a default setting for JAVA_OPTS.

            Map<String, String> systemEnvVars;
            try {
                systemEnvVars = getSystemService().getEnvironmentVariables();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            if (systemEnvVars != null) {
                profileEnvVars.put("JAVA_OPTS", systemEnvVars.get("JAVA_OPTS"));
            }
        }

        try {
            getSystemService().saveEnvironmentVariables(profileEnvVars, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    

    /**
     * Returns a Server with deployments built from the refreshed item.
     */
    public Server refreshServerMetadata(String id) throws NotFoundException, RegistryException, AccessException,
            PropertyException, PolicyException {
        Item item = registry.getItemById(id);
        refreshServerMetadata(item);
        return toServer(item, true);
    }

    private void refreshServerMetadata(Item item) throws PropertyException, AccessException, PolicyException {
        try {
            String agentUrl = (String) item.getProperty("server.agent.url");
            String host = new URL(agentUrl).getHost();
            RemoteContext.setServerId(item.getId());
            TomcatInformation tomcatInfo = getSystemService().getTomcatInfo();
            item.setProperty("server.type", tomcatInfo.getServerType());

            List<String> hosts = new ArrayList<String>();
            for (ConnectorInfo c : tomcatInfo.getConnectors()) {
                String protocol = c.getScheme();
                if (c.getProtocol().startsWith("AJP")) {
                    protocol = "ajp";
                }
                hosts.add(protocol + "://" + host + ":" + c.getPort());
            }
            item.setProperty("server.hosts", hosts);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * A page size of zero is passed because only the total is read.
     */
    public long getServerCount(String id) {
        try {
            SearchResults result = getServersResultsForGroup(id, 0, 0, null);
            return result.getTotal();
        } catch (QueryException e) {
            throw new RuntimeException(e);
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        }
    }

    public long getTotalServerCount() {
        try {
            SearchResults result = getServersResultsForGroup((List<String>) null, 0, 0, null);
            return result.getTotal();
        } catch (QueryException e) {
            throw new RuntimeException(e);
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        }
    }

    private String pair(DiscoveredServer s) throws PairingException {
        if (s == null) {
            throw new PairingException("No discovered server has this id.");
        }
        String contextPath = "/agent";
        if (s.getConfiguration() != null) {
            if (Boolean.valueOf(s.getConfiguration().get(PAIRABLE))) {
                contextPath = s.getConfiguration().get("contextPath");
            } else {
                for (String host : s.getHosts()) {
                    if (host.startsWith("https")) {
                        return host;
                    }
                }

                return s.getHosts().get(0) + s.getConfiguration().get("contextPath");
            }
            
        }

        return pair(s.getHosts().get(0) + contextPath);
    }

    private String pair(String url) throws PairingException {

        String pairUrl = url + "/pair";
        try {
            int statusCode = -1;
            String responseString = "";
            String agentVersion = "";

            ByteArrayRequestEntity clientCert = new ByteArrayRequestEntity(keyService.getPEMCertificate());

            if (url.toLowerCase().startsWith("http")) {
                PostMethod httpPostMethod = null;

                try {
                    httpPostMethod = new PostMethod(pairUrl);
                    httpPostMethod.setRequestEntity(clientCert);
                    client.executeMethod(httpPostMethod);
                    statusCode = httpPostMethod.getStatusCode();

                    responseString = httpPostMethod.getResponseBodyAsString();
                    Header agentVersionHeader = httpPostMethod.getResponseHeader("Tcat-Agent");

                    if (agentVersionHeader != null) {
                        agentVersion = agentVersionHeader.getValue();
                    }
                } catch (HttpException e) {
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    if (httpPostMethod != null) {
                        httpPostMethod.releaseConnection();
                    }
                }
            } else if (url.toLowerCase().startsWith("ajp")) {
                // The AJP handler lets the ajp scheme parse so host, port and path can be read.
                URL agentUrl = new URL(null, pairUrl, AJP_URL_HANDLER);

                SimpleAjpClient ajpClient = new SimpleAjpClient();
                try {
                    if (!sendAjpCPing(agentUrl, ajpClient)) {
                        throw new PairingException("Server did not respond properly to an AJP CPing.");
                    }

                    AjpRequest postRequest = new AjpRequest();
                    AjpResponse postResponse = new AjpResponse();
                    postRequest.setMethod("post");
                    postRequest.setRequestUri(agentUrl.getPath());
                    postRequest.setRemoteAddress(Inet4Address.getLocalHost().getHostAddress());
                    postRequest.setRemoteHost(Inet4Address.getLocalHost().getHostName());
                    postRequest.setServerName(agentUrl.getHost());
                    postRequest.setServerPort(agentUrl.getPort());
                    postRequest.setBodyData(clientCert.getContent());
                    // The AJP body carries no content length of its own, so the header is set from
                    // the certificate's byte count.
                    postRequest.getHeaders().put("content-length", clientCert.getContent().length + "");

                    ajpClient.sendForwardRequest(postRequest, postResponse);
                    statusCode = postResponse.getStatus();
                    byte[] responseBody = postResponse.getBody();
                    if (responseBody != null) {
                        responseString = new String(postResponse.getBody());
                    }
                } catch (PairingException e) {
                    throw e;
                } catch (Exception e) {
                    log.error(e.getMessage());
                    throw new RuntimeException(e);
                }
            }
            // Non-200 replies are told apart by body prefix first and only then by a 404 status;
            // any other status is an unchecked error.
            if (statusCode != 200) {
                log.warn("Can't pair with the agent: " + responseString);

                if (responseString.startsWith(ALREADY_PAIRED)) {
                    throw new AlreadyPairedException();
                } else if (responseString.startsWith(PAIRING_NOT_ENABLED)) {
                    if (alreadyRegistered(url)) {
                        throw new AlreadyPairedException();
                    }
                    return url;
                } else if (responseString.startsWith(PAIRING_ERROR)) {
                    throw new PairingException("There was an error during pairing. Please check the agent settings and logs.");
                } else if (statusCode == 404) {
                    throw new PairingException("A Tcat agent could not be found at the URL " + url);
                } else {
                    throw new RuntimeException("Could not pair servers (" + statusCode + ")");
                }
            } else if (responseString.startsWith("OK") && responseString.length() > 3) {
                responseString = responseString.substring(3);
                if (agentVersion != null && agentVersion.length() > 1) {
                    responseString = agentVersion + " " + responseString;
                }
                return responseString;
            } else {
                return null;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Servers whose configuration marks them pairable are left alone; all others get a POST to
     * their agent URL plus "/unpair".
     */
    protected void unpair(Item server)
            throws IOException {
        Map<String, String> config = (Map<String, String>) server.getProperty("server.configuration");
        if (log.isDebugEnabled()) {
            log.debug("About to unpair a server. Config: " + config);
        }

        if (config != null && Boolean.valueOf(config.get(PAIRABLE))) {
            // Nothing to do - we don't unpair/pair these servers. This is really just for registered servers
            return;
        }
        String url = server.getProperty("server.agent.url") + "/unpair";
        unpair(url);
        if (log.isDebugEnabled()) {
            log.debug("Unpaired the server");
        }
    }

    public static String getManagerUrl(Server server) {
        return server.getAgentUrl() + "/manager";
    }

    /**
     * Posts to the URL's path over a protocol named https built from the TLS socket factory,
     * regardless of the URL's scheme, on a copy of the client's host configuration. Retries are
     * turned off and a 15 second socket timeout is set on the shared client's parameters. A
     * non-200 reply is only logged; I/O failures propagate.
     */
    private void unpair(String url) throws IOException {
        PostMethod unpair = null;

        try {
            URL invokeURL = new URL(url);
            unpair = new PostMethod(invokeURL.getFile());
            ProtocolSocketFactory socketFactory = tlsConfiguration.getSocketFactory();
            Protocol protocol = new Protocol("https", socketFactory, invokeURL.getDefaultPort());
            HostConfiguration hostConfig = new HostConfiguration(client.getHostConfiguration());
            hostConfig.setHost(invokeURL.getHost(), invokeURL.getPort(), protocol);
            client.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, false));
            client.getParams().setSoTimeout(15 * 1000);

            client.executeMethod(hostConfig, unpair);

            if (unpair.getStatusCode() != 200) {
                log.error("Could not unpair server. Status code: " + unpair.getStatusCode() + ". Response: "
                        + unpair.getResponseBodyAsString());
            }
        } finally {
            if (unpair != null) {
                unpair.releaseConnection();
            }
        }
    }

    /**
     * Unregisters servers that have no deployments and reports the rest with
     * AssociatedWithPackageException. A missing id throws NotFoundException during the first pass,
     * before any server is unregistered. Each remaining server is unregistered on its own, so one
     * failure is recorded and logged without stopping the others. Returns null when nothing
     * failed, else the id-to-exception map.
     */
    public Map<String, Exception> unregisterServers(Collection<String> ids) throws NotFoundException, RegistryException,
            AccessException {
        // Separate the servers into two groups: 1 - ones that are being used in deployments, 2 - ones that are not.
        List<Item> servers = new ArrayList<Item>();
        Map<String, Exception> exceptions = new HashMap<String, Exception>();
        try {
            SecurityUtils.startDoPrivileged();

            User currentUser = SecurityUtils.getLoggedInUser();
            for (String id : ids) {
                Item server = registry.getItemById(id);

                List<Deployment> result = getDeploymentService().getDeploymentsForServer(id);
                if (result.size() > 0) {
                    exceptions.put(server.getId(), new AssociatedWithPackageException());
                } else {
                   servers.add(server);
                }
            }

            for (Item server : servers) {
                String serverId = server.getId();
                try {
                    unregister(server);
                    activityManager.logActivity("User " + currentUser.getUsername() + " unregistered server " + server.getName() +
                            " (ID " + server.getId() + ")", org.mule.galaxy.activity.ActivityManager.EventType.INFO,
                            currentUser, null);
                } catch (Exception e) {
                    exceptions.put(serverId, e);
                    activityManager.logActivity("User " + currentUser.getUsername() + " failed to unregister server "
                            + server.getName() + " (ID " + server.getId() + "): " + e,
                            org.mule.galaxy.activity.ActivityManager.EventType.INFO, currentUser, null);
                }
            }

            if(exceptions.size() > 0) {
                return exceptions;
            } else {
                return null;
            }

        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    /**
     * Rewrites profileEnvVars in place into the values to push. After the first lines,
     * serverEnvVars holds the item's stored variables with JAVA_OPTS taken from the live server
     * when missing. Each profile value is path-converted for the server's OS and resolved against
     * only the server's value of the same name. Then every server variable is written back,
     * profile-resolved where the profile has it. Example: profile {A=a1, B=b1} and server {B=b0,
     * C=c0} give A=a1 unchanged, B resolved from b1 with B=b0, and C=c0.
     */
    private void mergeServerProfileEnvVars(Server server, Map<String, String> profileEnvVars) throws PairingException,
            AccessException, NotFoundException, RegistryException {

        // If there are any matching environment variables that the profile refers to, substitute
        // them into the profile env vars.
        Map<String, String> serverEnvVars = getEnvironmentVariables(server.getId());

        Item serverItem = registry.getItemById(server.getId());
        serverEnvVars = getServerEnvPlusJavaOpts(serverItem, serverEnvVars);

        if (serverEnvVars != null && serverEnvVars.size() > 0) {
            Map<String, String> profileModifiedVars = new HashMap<String, String>();
            // The live server's OS name is preferred; if the remote call fails or the remote
            // method is missing, the local JVM's os.name is used.
            String osName = "";
            try {
                osName = getServerSystemProperty("os.name");
            } catch (RuntimeException e) {
                osName = System.getProperty("os.name");
            } catch (NoSuchMethodError e) {
                osName = System.getProperty("os.name");
            }

            for (String varName : profileEnvVars.keySet()) {
                String profileValue = profileEnvVars.get(varName);
                String serverValue = serverEnvVars.get(varName);
                if (serverValue == null) {
                    serverValue = "";
                }
                profileValue = PathUtil.convertPaths(profileValue, osName);
                Map<String, String> onlyThisEnvVar = new HashMap<String, String>();
                onlyThisEnvVar.put(varName, serverValue);
                String resolvedValue = ReferenceProcessor.resolveRefs(profileValue, onlyThisEnvVar, false, false, osName);
                profileModifiedVars.put(varName, resolvedValue);

            }

            for (String varName : serverEnvVars.keySet()) {
                String profileModifiedValue = profileModifiedVars.get(varName);
                if (profileModifiedValue == null) {
                    profileEnvVars.put(varName, serverEnvVars.get(varName));
                } else {
                    profileEnvVars.put(varName, profileModifiedValue);
                }
            }
        }
    }

    /**
     * Sends an AJP CPing to the agent's host and port and reports whether a CPong came back within
     * the response's maximum wait of 5000.
     */
    private boolean sendAjpCPing(URL agentUrl, SimpleAjpClient ajpClient) throws UnknownHostException, IOException {
        AjpRequest cpingRequest = new AjpRequest();
        AjpResponse cpongResponse = new AjpResponse();

        // AJP13 CPing request type
        cpingRequest.setAjpRequestType((byte) 10);
        cpingRequest.setRemoteAddress(Inet4Address.getLocalHost().getHostAddress());
        cpingRequest.setRemoteHost(Inet4Address.getLocalHost().getHostName());
        cpingRequest.setServerName(agentUrl.getHost());
        cpingRequest.setServerPort(agentUrl.getPort());
        cpongResponse.setMaxWait(5000);

        ajpClient.sendCPingRequest(cpingRequest, cpongResponse);
        return cpongResponse.isCpongReceived();
    }

    /**
     * Directs the system service at the server, records the restart in the activity log, then asks
     * the remote JVM to restart.
     */
    protected void doRestart(String serverId) throws Exception {
        RemoteContext.setServerId(serverId);

        User currentUser = SecurityUtils.getLoggedInUser();
        activityManager.logActivity("User " + currentUser.getUsername() + " restarted server with ID " + serverId,
                org.mule.galaxy.activity.ActivityManager.EventType.INFO, currentUser, null);

        getSystemService().restartJvm(null);
    }

    /**
     * Only an "ok" status moves last-seen; last-checked and last status are always updated.
     * Example: status "down" keeps the old last-seen time but records "down" and the current check
     * time.
     */
    public void updateLastSeen(String serverId, String status) throws AccessException, NotFoundException, RegistryException, PolicyException {
        Item serverItem = registry.getItemById(serverId);
        if ("ok".equals(status)) {
            serverItem.setProperty("server.status.last.seen", Calendar.getInstance());
        }
        
        serverItem.setProperty("server.status.last.checked", Calendar.getInstance());
        serverItem.setProperty("server.status.last", status);
        registry.save(serverItem);
    }

    /**
     * Goes through getServer, so the server's deployments are also loaded.
     */
    protected String getServerName(String serverId) throws GalaxyException {
        return getServer(serverId).getName();
    }

    
    public void setDiscoveryEngines(List<DiscoveryEngine<DiscoveredServer>> discoveryEngines) {
        this.discoveryEngines = discoveryEngines;
    }

    public void setTypeManager(TypeManager typeManager) {
        this.typeManager = typeManager;
    }

    public void setKeyService(KeyService keyService) {
        this.keyService = keyService;
    }

    public void setTlsConfiguration(TlsConfiguration tlsConfiguration) {
        this.tlsConfiguration = tlsConfiguration;
    }

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

    public void setServerProfileDao(Dao<ServerProfile> serverProfileDao) {
        this.serverProfileDao = serverProfileDao;
    }

    /**
     * An injected service is used as is; otherwise the "systemService" bean is fetched once and
     * kept.
     */
    private SystemService getSystemService() {
        if (systemService == null) {
            systemService = (SystemService) applicationContext.getBean("systemService");
        }
        return systemService;
    }

    /**
     * Looked up once from the "serverProfileManager" bean and kept.
     */
    private ServerProfileManager getServerProfileManager() {
        if (serverProfileManager == null) {
            serverProfileManager = (ServerProfileManager) applicationContext.getBean("serverProfileManager");
        }
        return serverProfileManager;
    }

    /**
     * Looked up once from the "deploymentService" bean and kept.
     */
    private DeploymentService getDeploymentService() {
        if (deploymentService == null) {
            deploymentService = (DeploymentService) applicationContext.getBean("deploymentService");
        }
        return deploymentService;
    }

    public void setActivityManager(org.mule.galaxy.activity.ActivityManager activityManager) {
        this.activityManager = activityManager;
    }
}
