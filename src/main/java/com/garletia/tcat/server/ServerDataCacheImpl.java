/*
 * Keeps each server's latest session statistics and system information in two concurrent maps
 * keyed by server id. A fixed-delay background schedule, server registration events and server
 * health events refresh them, and callers read them back from the maps or by a remote call on a
 * miss. Session statistics are merged across all servers or across the servers of given groups.
 * Deployment operations run one task per server on the injected executor, wait on a
 * CountDownLatch, then build webapp status counts or collect per-server exceptions from start,
 * stop and reload. Before each remote call, the target server's id is put into RemoteContext.
 */
package com.garletia.tcat.server;

import com.garletia.common.agent.system.SystemInformation;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.server.ServerHealthEvent;
import com.garletia.common.server.ServerRegisteredEvent;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerManager;
import com.garletia.tcat.WebappStatus;
import com.garletia.tcat.monitoring.api.ApplicationsService;
import com.garletia.tcat.monitoring.api.ContextService;
import com.garletia.tcat.monitoring.api.SystemService;
import com.garletia.tcat.monitoring.tomcat.model.Application;
import com.garletia.tcat.monitoring.tomcat.model.SessionStatistics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.util.SecurityUtils;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * Implementation of ServerDataCache which makes calls to server agents to get
 * application and agent information
 */
@BindToEvents( { "com.garletia.common.server.ServerHealthEvent",
        "com.garletia.common.server.ServerRegisteredEvent" })
public class ServerDataCacheImpl implements ServerDataCache {

    private final Log log = LogFactory.getLog(getClass());

    private ServerManager serverManager;
    private ApplicationsService applicationsService;
    private SystemService systemService;
    private ContextService contextService;

    // Last session statistics per server id. Refresh tasks on executor threads write it and caller
    // threads read it, so the map is concurrent. Entries are dropped when a server is seen down.
    private Map<String, SessionStatistics> sessionStatistics = new ConcurrentHashMap<String, SessionStatistics>();
    // Last system information per server id, filled and cleared alongside sessionStatistics by the
    // same refresh and health paths.
    private Map<String, SystemInformation> systemInformations = new ConcurrentHashMap<String, SystemInformation>();
    // Runs the per-server tasks of every fan-out here, so it must be set before updateStatistics
    // or any deployment method runs.
    private Executor executor;
    // Marks a refresh pass in progress so that updateStatistics returns at once instead of
    // starting a second, overlapping pass.
    private boolean running;
    // Seconds between the end of one scheduled refresh and the start of the next; the default 60
    // becomes a 60000 ms delay in initialize.
    private int updateInterval = 60;

    private SessionFactory sessionFactory;
    private DeploymentService deploymentService;

    // Single-thread scheduler created by initialize and stopped by destroy; it drives the periodic
    // updateStatistics calls.
    private ScheduledExecutorService updateExecutor;

    // Merges the cached values only, so servers with no entry in the map contribute nothing and no
    // remote call is made.
    public SessionStatistics getAggregatedSessionStatistics() {
        return getAggregatedStatistics(sessionStatistics.values());
    }

    public SessionStatistics getAggregatedSessionStatistics(List<String> groupIds)
            throws QueryException, RegistryException, NotFoundException {
        // A null group list means no filtering, which falls back to the cached statistics of all
        // servers.
        if (groupIds == null) {
            return getAggregatedSessionStatistics();
        }
        
        // Each returned server goes through getSessionStatistics, which may contact the server
        // remotely on a cache miss.
        Results<Server> servers = serverManager.getServersForGroups(groupIds,
                                                                    0,
                                                                    -1,
                                                                    null);
        ArrayList<SessionStatistics> stats = new ArrayList<SessionStatistics>();
        try {
            // The lookups below run privileged, and the finally block always ends the privileged
            // section, even if a lookup throws.
            SecurityUtils.startDoPrivileged();
            for (Server s : servers.getData()) {
                stats.add(getSessionStatistics(s.getId()));
            }
        } finally {
            SecurityUtils.endDoPrivileged();
        }
        return getAggregatedStatistics(stats);
    }

    // Sums active, expired and max-active session counts and keeps the largest max alive time. The
    // average alive time is weighted by each server's expired sessions. For example, averages 10
    // over 2 expired and 40 over 1 expired give (20 + 40) / 3 = 20. Null entries are skipped.
    private SessionStatistics getAggregatedStatistics(
            Collection<SessionStatistics> statistics) {
        SessionStatistics aggregate = new SessionStatistics();
        for (SessionStatistics stats : statistics) {
            if (stats != null) {
                aggregate.setActiveSessions(aggregate.getActiveSessions()
                        + stats.getActiveSessions());
                // Accumulates the weighted total here; it becomes an average only after the loop
                // divides by the summed expired count.
                aggregate.setAverageAliveTime(aggregate.getAverageAliveTime()
                        + stats.getAverageAliveTime() * stats.getExpiredSessions());
                aggregate.setExpiredSessions(aggregate.getExpiredSessions()
                        + stats.getExpiredSessions());
                aggregate.setMaxActiveSessions(aggregate.getMaxActiveSessions()
                        + stats.getMaxActiveSessions());
                aggregate.setMaxAliveTime(Math.max(aggregate.getMaxAliveTime(),
                        stats.getMaxAliveTime()));
            }
        }
        // When no sessions have expired, the division is skipped and the accumulated value, which
        // is then zero, stays as the average.
        if (aggregate.getExpiredSessions() > 0) {
            aggregate.setAverageAliveTime(aggregate.getAverageAliveTime()
                    / aggregate.getExpiredSessions());
        }
        return aggregate;
    }

    // Returns the cached system information. On a miss for a server that is up, it fetches the
    // value remotely and caches it. A server that is down and uncached gives null, and so does a
    // failed fetch, which is logged.
    public SystemInformation getSystemInformation(String serverId)
            throws NotFoundException {
        SystemInformation stats = systemInformations.get(serverId);
        if (stats == null && serverManager.isServerUp(serverId)) {
            RemoteContext.setServerId(serverId);
            try {
                stats = systemService.getSysInfo();
                systemInformations.put(serverId, stats);
            } catch (Throwable t) {
                log.error("Could not retrieve session statistics for server.", t);
                return null;
            }
        }
        return stats;
    }

    // Returns the cached statistics. On a miss for a server that is up, it fetches them remotely
    // and returns them without storing them in the map. A failed fetch yields an empty
    // SessionStatistics, and a down, uncached server yields null.
    public SessionStatistics getSessionStatistics(String serverId)
            throws NotFoundException {
        SessionStatistics stats = sessionStatistics.get(serverId);
        if (stats == null && serverManager.isServerUp(serverId)) {
            try {
                RemoteContext.setServerId(serverId);
                return applicationsService.getStatistics();
            } catch (Throwable t) {
                log.error("Could not retrieve session statistics for server.", t);
                return new SessionStatistics();
            }
        }
        return stats;
    }

    // Starts the periodic refresh and must be called before the cache fills on its own. The thread
    // is a minimum-priority daemon, so it never keeps the JVM alive.
    public void initialize() {
        updateExecutor = Executors
                .newSingleThreadScheduledExecutor(new ThreadFactory() {
                    public Thread newThread(Runnable runnable) {
                        Thread thread = Executors.defaultThreadFactory()
                                .newThread(runnable);
                        thread.setName("ServerDataCache");
                        thread.setDaemon(true);
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    }
                });

        // Runs each pass privileged and catches every Exception, because an exception escaping a
        // scheduleWithFixedDelay task would cancel all later runs.
        Runnable updateRunnable = new Runnable() {
            public void run() {
                try {
                    SecurityUtils.startDoPrivileged();

                    updateStatistics();
                } catch (Exception e) {
                    log.warn("Could not update statistics.", e);
                } finally {
                    SecurityUtils.endDoPrivileged();
                }

            }
        };
        // A zero initial delay refreshes at once. The fixed delay is measured from the end of one
        // pass, so a slow pass never overlaps the next.
        updateExecutor.scheduleWithFixedDelay(updateRunnable, 0, (updateInterval * 1000),
                TimeUnit.MILLISECONDS);
    }

    // Lets a pass already running finish but schedules no more; the cached maps keep their last
    // values.
    public void destroy() {
        updateExecutor.shutdown();
    }

    // Refreshes every server. Down servers have their entries cleared inline, and up servers are
    // updated in parallel on the executor. The method blocks until each server has counted the
    // latch down once.
    protected void updateStatistics() throws QueryException, AccessException,
            RegistryException, NotFoundException {
        // A pass that arrives while another is still marked running returns without doing
        // anything.
        if (running) {
            return;
        }
        running = true;
        try {

            Results<Server> servers = serverManager.getServersForGroup(null,
                                                                       0,
                                                                       -1,
                                                                       null);

            // Sized from the server total, because every server counts down exactly once, either
            // in the down branch or in the updater's finally block.
            final CountDownLatch latch = new CountDownLatch((int) servers.getTotal());
            for (final Server server : servers.getData()) {
            
                // A down server's stale statistics are removed rather than kept, so aggregates no
                // longer include it.
                if (!serverManager.isServerUp(server.getId())) {
                    log.debug("Not updating statistics for down server " +
                              server.getName());
                    clearStatistics(server.getId());
                    latch.countDown();
                    continue;
                }
            
                Runnable updater = new Runnable() {
                    public void run() {
                        try {
                            updateServerData(server);
                        } catch (Exception e) {
                            // Failures whose text contains the connection-refused cause are
                            // dropped silently; every other failure is logged as a warning.
                            if (!e.toString()
                                    .contains("Caused by: java.net.ConnectException: Connection refused")) {
                                log.warn(e);
                            }
                        } finally {
                            latch.countDown();
                        }
                    }
                };
                executor.execute(updater);
            }

            try {
                // Waits for all updaters. An interrupt ends the wait early, and the pass then
                // finishes with whatever results have arrived.
                latch.await();
            } catch (InterruptedException e) {
            }
            log.debug("Finished updating server statistics.");

        } finally {
            // Cleared in finally, so a failed query still lets the next scheduled pass run.
            running = false;
        }
    }

    // Removes both entries for the server; an id with no entries is a no-op.
    private void clearStatistics(String serverId) {
        sessionStatistics.remove(serverId);
        systemInformations.remove(serverId);
    }

    // An unknown server id raises NotFoundException, which is ignored, so the event then changes
    // nothing.
    @Async
    @OnEvent
    public void onServerRegisteredEvent(ServerRegisteredEvent event)
            throws Exception {
        try {
            updateServerData(serverManager.getServer(event.getServerId()));
        } catch (NotFoundException e) {
        }
    }

    // A down event clears the server's entries. An up event refetches both values at once instead
    // of waiting for the next scheduled pass.
    @Async
    @OnEvent
    public void onServerHealthEvent(ServerHealthEvent event) throws Exception {
        if (!event.isUp()) {
            clearStatistics(event.getServerId());
        } else {
            updateServerData(serverManager.getServer(event.getServerId()));
        }
    }

    // Fetches session statistics first and system information second inside one JCR transaction
    // under privilege. If the statistics call throws, the system information is not refreshed. A
    // checked failure from getSysInfo is wrapped in a RuntimeException.
    protected void updateServerData(final Server server) throws IOException,
            RepositoryException {
        log.debug("Updating statistics for server " + server.getName());

        try {
            SecurityUtils.startDoPrivileged();
            JcrUtil.doInTransaction(sessionFactory,
                                    new JcrCallback() {
                                        public Object doInJcr(Session session)
                                                throws IOException,
                                                RepositoryException {
                                            RemoteContext.setServerId(server
                                                    .getId());

                                            sessionStatistics.put(server.getId(),
                                                                  applicationsService.getStatistics());
                                            try {
                                                systemInformations.put(server.getId(),
                                                                       systemService.getSysInfo());
                                            } catch (Exception e) {
                                                throw new RuntimeException(e);
                                            }

                                            return null;
                                        }
                                    });
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    // Runs the aggregation privileged on the calling thread and always ends the privileged section
    // afterwards.
    public Collection<WebappStatus> getAggregatedWebapps(List<String> serverGroupIds)
            throws QueryException, AccessException, RegistryException,
            NotFoundException {
        try {
            SecurityUtils.startDoPrivileged();
            return getAggregatedWebappSecure(serverGroupIds);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    // Maps each deployment to the servers of its latest version. It fetches the applications of
    // each distinct server once, in parallel, and then emits one WebappStatus per application of
    // each deployment's latest version.
    private Collection<WebappStatus> getAggregatedWebappSecure(List<String> serverGroupIds)
            throws NotFoundException, RegistryException {
        List<Deployment> deployments = deploymentService.getDeploymentsWithServersInGroups(serverGroupIds);
        Map<Deployment, List<Server>> deploymentsToServers = new HashMap<Deployment, List<Server>>();
        // A set, so a server shared by several deployments is queried only once.
        HashSet<Server> allServers = new HashSet<Server>();
        for (Deployment d : deployments) {
            List<Server> servers = serverManager.getServersForDeployment(d.getLatest());
            deploymentsToServers.put(d, servers);
            allServers.addAll(servers);
        }

        final CountDownLatch latch = new CountDownLatch(allServers.size());
        // A server whose fetch fails gets no entry here, so its applications count as down in
        // buildStatus.
        final Map<Server, List<Application>> apps = new ConcurrentHashMap<Server, List<Application>>();
        for (final Server s : allServers) {
            Runnable fetcher = new Runnable() {

                public void run() {
                    try {
                        JcrUtil.doInTransaction(sessionFactory,
                                                new JcrCallback() {
                                                    public Object doInJcr(Session session)
                                                            throws IOException,
                                                            RepositoryException {
                                                        apps.put(s,
                                                                 getApplications(s.getId()));
                                                        return null;
                                                    }
                                                });
                    } catch (Exception e) {
                        // Prefers the cause's message, since getApplications wraps remote failures
                        // in a RuntimeException whose own message is less specific.
                        String exceptionMessage = "";
                        if (e.getCause() != null) {
                            exceptionMessage = e.getCause().getMessage();
                        } else {
                            exceptionMessage = e.getMessage();
                        }
                        String message = "Could not retrieve services for server "
                                + s.getName() + " . " + exceptionMessage;
                        log.error(message);
                        if (log.isDebugEnabled()) {
                            log.debug("Could not retrieve services for server "
                                    + s.getName(), e);
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            };
            executor.execute(fetcher);
        }

        try {
            // Waits until every fetcher has counted down, whether it succeeded or failed; an
            // interrupt ends the wait early.
            latch.await();
        } catch (InterruptedException e) {
        }

        List<WebappStatus> statuses = new ArrayList<WebappStatus>();

        for (Deployment d : deployments) {
            for (com.garletia.tcat.Application a : d.getLatest()
                    .getApplications()) {
                String contextPath = a.getContextPath();
                statuses.add(buildStatus(contextPath,
                                         deploymentsToServers.get(d), apps, d));
            }
        }

        return statuses;
    }

    // Counts, across a deployment's servers, how many run the application started and how many run
    // it stopped, and sums their sessions. Servers with no matching application or no fetched list
    // are counted as down.
    private WebappStatus buildStatus(String contextPath,
                                     List<Server> servers,
                                     Map<Server, List<Application>> apps,
                                     Deployment d) {
        WebappStatus status = new WebappStatus();
        // Strips one leading slash for the display name. For example, "/shop" becomes "shop", and
        // findApplication adds the slash back when matching.
        if (contextPath.startsWith("/")) {
            contextPath = contextPath.substring(1);
        }
        status.setName(contextPath);
        status.setDeploymentName(d.getName());
        status.setDeploymentId(d.getId());

        int started = 0;
        int stopped = 0;
        int sessions = 0;
        for (Server s : servers) {
            Application a = findApplication(contextPath, apps.get(s));
            if (a != null) {
                sessions += a.getSessionCount();
                if (a.isAvailable()) {
                    started++;
                } else {
                    stopped++;
                }
            }
        }
        status.setSessions(sessions);
        status.setStarted(started);
        status.setStopped(stopped);
        // Derived as the remainder. For example, 5 servers with 2 started and 1 stopped give 2
        // down.
        status.setDown(servers.size() - started - stopped);
        return status;
    }

    // Matches by exact name with a leading slash added. A null list, from a failed or missing
    // fetch, yields null.
    private Application findApplication(String contextPath, List<Application> list) {
        if (list == null) {
            return null;
        }
        for (Application a : list) {
            if (a.getName().equals("/" + contextPath)) {
                return a;
            }
        }
        return null;
    }

    // Sets the server id in RemoteContext before the call and rethrows any failure unchecked, so
    // callers inside a JcrCallback can pass it through.
    public List<Application> getApplications(String serverId) {
        RemoteContext.setServerId(serverId);
        try {
            return applicationsService.findAll(false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Reloads the context on every server of the deployment's latest version in parallel and waits
    // for all of them. The returned map holds only the servers whose reload call threw. Failures
    // outside that call are logged and not returned.
    public Map<Server, Exception> reloadApplications(String deploymentId, final String contextPath)
            throws AccessException, NotFoundException, RegistryException {
        Deployment d = deploymentService.getDeployment(deploymentId, false);
        List<Server> servers = serverManager.getServersForDeployment(d.getLatest());
        final Map<Server, Exception> exs = new ConcurrentHashMap<Server, Exception>();
        // Every task counts down in finally, so the wait ends even when a task fails before
        // reaching the reload call.
        final CountDownLatch latch = new CountDownLatch(servers.size());
        for (final Server s : servers) {
            Runnable command = new Runnable() {
                public void run() {
                    try {
                        SecurityUtils.startDoPrivileged();
                        JcrUtil.doInTransaction(sessionFactory,
                                                new JcrCallback() {
                                                    public Object doInJcr(Session session)
                                                            throws IOException,
                                                            RepositoryException {
                                                        reload(s, contextPath,
                                                               exs);
                                                        return null;
                                                    }
                                                });
                    } catch (Exception e) {
                        log.error("Could not stop context " + contextPath, e);
                    } finally {
                        SecurityUtils.endDoPrivileged();
                        latch.countDown();
                    }
                }
            };
            executor.execute(command);
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
        }
        return exs;
    }

    // Adds a leading slash when it is missing, so both "shop" and "/shop" reach the remote call as
    // "/shop".
    private void reload(Server s, String contextPath, Map<Server, Exception> exs) {
        if (!contextPath.startsWith("/")) {
            contextPath = "/" + contextPath;
        }
        RemoteContext.setServerId(s.getId());
        try {
            contextService.reload(contextPath);
        } catch (Exception e) {
            exs.put(s, e);
        }
    }

    // Starts the context on every server of the deployment's latest version in parallel and waits
    // for all of them. The returned map holds only the servers whose start call threw.
    public Map<Server, Exception> startApplications(String deploymentId, final String contextPath)
            throws AccessException, NotFoundException, RegistryException {
        Deployment d = deploymentService.getDeployment(deploymentId, false);
        List<Server> servers = serverManager.getServersForDeployment(d.getLatest());
        final Map<Server, Exception> exs = new ConcurrentHashMap<Server, Exception>();
        final CountDownLatch latch = new CountDownLatch(servers.size());
        for (final Server s : servers) {
            Runnable command = new Runnable() {
                public void run() {
                    try {
                        SecurityUtils.startDoPrivileged();
                        JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                            public Object doInJcr(Session session) throws IOException,
                                    RepositoryException {
                                start(s, contextPath, exs);
                                return null;
                            }
                        });
                    } catch (Exception e) {
                        log.error("Could not stop context " + contextPath, e);
                    } finally {
                        SecurityUtils.endDoPrivileged();
                        latch.countDown();
                    }
                }
            };
            executor.execute(command);
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
        }
        return exs;
    }

    // Adds a leading slash when it is missing, records any failure against the server, and never
    // rethrows it.
    private void start(Server s, String contextPath, Map<Server, Exception> exs) {
        if (!contextPath.startsWith("/")) {
            contextPath = "/" + contextPath;
        }
        RemoteContext.setServerId(s.getId());
        try {
            contextService.start(contextPath);
        } catch (Exception e) {
            exs.put(s, e);
        }
    }

    // Stops the context on every server of the deployment's latest version in parallel and waits
    // for all of them. The returned map holds only the servers whose stop call threw.
    public Map<Server, Exception> stopApplications(String deploymentId, final String contextPath)
            throws AccessException, NotFoundException, RegistryException {
        Deployment d = deploymentService.getDeployment(deploymentId, false);
        List<Server> servers = serverManager.getServersForDeployment(d.getLatest());
        final Map<Server, Exception> exs = new ConcurrentHashMap<Server, Exception>();
        final CountDownLatch latch = new CountDownLatch(servers.size());
        for (final Server s : servers) {
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        SecurityUtils.startDoPrivileged();
                        JcrUtil.doInTransaction(sessionFactory,
                                                new JcrCallback() {
                                                    public Object doInJcr(Session session)
                                                            throws IOException,
                                                            RepositoryException {
                                                        stop(s, contextPath,
                                                             exs);
                                                        return null;
                                                    }
                                                });
                    } catch (Exception e) {
                        log.error("Could not stop context " + contextPath, e);
                    } finally {
                        SecurityUtils.endDoPrivileged();
                        latch.countDown();
                    }
                }
            });
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
        }

        return exs;
    }

    // Adds a leading slash when it is missing, like reload and start, and stores a thrown
    // exception under the server instead of propagating it.
    private void stop(Server s, String contextPath, Map<Server, Exception> exs) {
        if (!contextPath.startsWith("/")) {
            contextPath = "/" + contextPath;
        }
        RemoteContext.setServerId(s.getId());
        try {
            contextService.stop(contextPath);
        } catch (Exception e) {
            exs.put(s, e);
        }

    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public void setApplicationsService(ApplicationsService applicationsService) {
        this.applicationsService = applicationsService;
    }

    // Shared by the scheduled refresh and every deployment fan-out.
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    public void setContextService(ContextService contextService) {
        this.contextService = contextService;
    }

}
