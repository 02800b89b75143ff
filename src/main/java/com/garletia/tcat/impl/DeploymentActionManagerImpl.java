/*
 * Runs deploy, undeploy, redeploy and delete actions for the latest version of a deployment
 * against that version's target servers. doAction records a new DeploymentAction on the version in
 * the calling thread, then hands the work to the coordinator executor, where doDeploy or
 * doUndeploy runs inside a privileged JCR transaction. A deploy copies each application artifact
 * to a temporary WAR and creates one IN_PROCESS ServerDeploy per target server. It then reconciles
 * against the previously deployed version by undeploying dropped servers and applications, and
 * builds one runnable per server for a DeploymentStrategy, waiting on a latch until every server
 * has finished. Collaborators arrive through setters, and initialize must run after the deployment
 * executor is set whenever no strategy factory was injected.
 */
package com.garletia.tcat.impl;

import com.garletia.tcat.Application;
import com.garletia.tcat.DeployError;
import com.garletia.tcat.DeployerFactory;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentAction.Action;
import com.garletia.tcat.DeploymentActionManager;
import com.garletia.tcat.DeploymentInterceptor;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.PostDeploymentEvent;
import com.garletia.tcat.PostServerDeploymentEvent;
import com.garletia.tcat.PreServerDeploymentEvent;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerDeploy;
import com.garletia.tcat.ServerManager;
import com.garletia.tcat.deploy.DeploymentStrategy;
import com.garletia.tcat.deploy.DeploymentStrategyFactory;
import com.garletia.tcat.deploy.ParallelDeploymentStrategy;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.cargo.container.deployable.WAR;
import org.codehaus.cargo.container.deployer.Deployer;
import org.codehaus.cargo.util.JarUtils;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.activity.ActivityManager;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.util.GalaxyUtils;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.rpc.EmptyServerOrGroupException;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * Holds only injected collaborators and the logger; per-action state travels through method
 * arguments and through finals captured by the anonymous runnables.
 */
public class DeploymentActionManagerImpl implements DeploymentActionManager {
    private final Log log = LogFactory.getLog(getClass());

    private DeploymentService deploymentService;
    private DeploymentActionDao deploymentActionDao;

    private ActivityManager activityManager;

    /**
     * The coordinator executor runs a whole doDeploy or doUndeploy off the caller's thread, while
     * the deployment executor runs each per-server deploy and is handed to the default parallel
     * strategy.
     */
    private Executor deploymentCoordinatorExecutor;
    private Executor deploymentExecutor;

    private SessionFactory sessionFactory;

    /**
     * Parent directory for the temporary WAR copies; when null, File.createTempFile falls back to
     * the system temp directory.
     */
    private String workDirectory;

    private ServerManager serverManager;
    private DeployerFactory deployerFactory;

    private EventManager eventManager;
    private DeploymentStrategyFactory deploymentStrategyFactory;
    private Registry registry;

    public void setRegistry(Registry registry) {
		this.registry = registry;
	}
    
    /**
     * The default ParallelDeploymentStrategy receives whatever deploymentExecutor holds at this
     * moment, so setDeploymentExecutor has to be called first; an injected factory is left
     * untouched.
     */
    public void initialize() {
        if (deploymentStrategyFactory == null) {
            // use the default deployment strategy
            deploymentStrategyFactory = new DeploymentStrategyFactory();
            deploymentStrategyFactory.setDefaultDeploymentStrategy(new ParallelDeploymentStrategy(deploymentExecutor));
        }
    }

    /**
     * The synchronous part validates the targets and records the action, and the asynchronous part
     * does the real work. A missing deployment only logs a warning and returns, while an empty
     * target set propagates EmptyServerOrGroupException. Registry, access and policy exceptions
     * are wrapped in RuntimeException.
     */
    public void doAction(final Action action, String deploymentId) throws NotFoundException {
        try {
            // start a do privileged block with system access control context
            SecurityUtils.startDoPrivileged();
            
            final Deployment deployment = deploymentService.getDeployment(deploymentId, true);
            if (deployment == null) {
                log.warn("Deployment " + deploymentId + " was not found.  Action = " + action.toString());
                return;
            } 
            final DeploymentVersion deploymentVersion = deployment.getLatest();
            
            try {
                // Logged before rethrowing, so the failure reaches the activity log as well as the
                // caller.
                checkServerOrGroup(deploymentVersion, action);
            } catch (EmptyServerOrGroupException e1) {
                logError(e1);
                throw e1;
            }

            // Captured before setLastAction replaces it; doDeploy uses it to decide whether this
            // version was already deployed and must be reconciled.
            final DeploymentAction previousAction = deploymentVersion.getLastAction();

            final DeploymentAction deploymentAction = new DeploymentAction(action);
            deploymentAction.setStarted(GalaxyUtils.getCalendarForNow());
            deploymentAction.setDeployment(deployment.getId());
            deploymentAction.setDeploymentVersion(deploymentVersion.getId());

            // saveAction swallows duplicate and not-found errors, so the flow continues even if
            // the action was not stored.
            saveAction(deploymentAction);

            // The new action becomes the version's last action before the worker starts, which is
            // how doDeploy later finds it through getLastAction.
            deploymentVersion.setLastAction(deploymentAction);

            deploymentService.save(deploymentVersion);

            // mark the deployment as reconciled
            deployment.setReconciled(true);
            deploymentService.save(deployment);
            
            // Only the version id crosses into the runnable; the worker reloads the version inside
            // its own transaction.
            final String id = deploymentVersion.getId();

            Runnable deployer = new Runnable() {
                public void run() {
                    // REDEPLOY and DELETE also go through doUndeploy: the deploy half of a
                    // redeploy happens in undeployFromServer on the last step, and a delete
                    // removes the deployment afterwards.
                    switch (action) {
                        case DEPLOY:
                            doDeploy(id, previousAction);
                            break;
                        case UNDEPLOY:
                        case REDEPLOY:
                        case DELETE:
                            doUndeploy(id, deploymentAction);
                            break;
                    }
                    
                    // Fired after either branch, even when that branch failed, because doDeploy
                    // and doUndeploy catch and log every Exception.
                    eventManager.fireEvent(new PostDeploymentEvent(deploymentVersion));
                }
            };

            // execute as priveleged
            this.executeAsPriveleged(deployer, deploymentCoordinatorExecutor);

        } catch (RegistryException e) {
            throw new RuntimeException(e);
        } catch (AccessException e) {
            throw new RuntimeException(e);
        } catch (PolicyException e) {
            throw new RuntimeException(e);
        } finally {
            // return back the privileges
            SecurityUtils.endDoPrivileged();
        }
    }

    /**
     * Passes when any server id contains "$" (a token) or names a group whose server count is
     * above zero. For example, ids ["g1", "g2"], where g1 has 0 servers and g2's lookup throws,
     * end in the exception, while ["g1", "$x"] passes at the second id. DELETE skips the check
     * entirely.
     */
    private void checkServerOrGroup(DeploymentVersion deploymentVersion, Action newAction) {
        if (newAction.equals(Action.DELETE)) return;

        // Built once and thrown from both failure paths, whether the list is null or empty or no
        // id qualifies.
        EmptyServerOrGroupException ex = new EmptyServerOrGroupException("No available server. Either you did not specify a Server/s or the Server Group/s specified is empty");
        
        List<String> serverIds = deploymentVersion.getServerIds();
        if (serverIds == null || serverIds.size() <= 0)
            throw ex;

        for (String id : serverIds) {
            // if token, go ahead
            if (id.contains("$")) {
                return;
            }
            try {
                long serverCount = serverManager.getServerCountInGroup(id);
                if (serverCount > 0) {
                    // go ahead
                    return;
                }
            } catch (Exception e) {
                // continue
            }
        }

        throw ex;
    }

    /**
     * Wraps the runnable in a privileged block and then in a JCR transaction from sessionFactory.
     * IOException and RepositoryException are logged and not rethrown, while other runtime
     * exceptions escape onto the executor's thread. The session parameter is not used; the work
     * reaches the repository through the injected services.
     */
    protected void executeAsPriveleged(final Runnable deployer, Executor executor) {
        Runnable r = new Runnable() {

            public void run() {
                SecurityUtils.doPrivileged(new Runnable() {

                    public void run() {
                        try {
                            JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                                public Object doInJcr(Session session) throws IOException, RepositoryException {
                                    deployer.run();
                                    return null;
                                }
                            });
                        } catch (IOException e) {
                            logError(e);
                        } catch (RepositoryException e) {
                            logError(e);
                        }
                    }
                });
            }
        };
        // Both the coordinator work and each per-server deploy pass through here, so every server
        // gets its own privileged transaction on a deployment-executor thread.
        executor.execute(r);
    }

    /**
     * deploymentId here holds the version id passed from doAction, and previousAction is the
     * version's last action before the one now running.
     */
    private void doDeploy(String deploymentId, DeploymentAction previousAction) {
        try {
            final DeploymentVersion deploymentVersion = deploymentService.getDeploymentVersion(deploymentId);

            // This is the action created in doAction, because doAction made it the last action
            // before scheduling this work.
            final DeploymentAction action = deploymentVersion.getLastAction();

            boolean reconcile = false;
            DeploymentVersion previousVersion = null;

            // previous action is something we should undeploy or this is the first deploy
            if (previousAction != null && (previousAction.getAction().equals(Action.DEPLOY) || previousAction.getAction()
                    .equals(Action.REDEPLOY))) {
                previousVersion = deploymentVersion;
                reconcile = true;
            } else if (previousAction == null) {
                // start with the previous version in the chain and see if we can do undeploys
                previousVersion = deploymentService.getPreviousDeployment(deploymentVersion);

                boolean stop = false;

                // walk back the chain until we find a version that has a deployment action
                while (previousVersion != null && !stop) {

                    previousAction = deploymentActionDao.getLatestAction(previousVersion.getId());
                    if (previousAction != null && !previousAction.getAction().equals(Action.UNDEPLOY)) {
                        reconcile = true;
                        stop = true;
                    } else {
                        if (previousAction == null) {
                            // if there was no deployment action, go to the previous in the chain
                            previousVersion = deploymentService.getPreviousDeployment(previousVersion);
                        } else {
                            // if we found an undeploy action, we're done
                            stop = true;
                        }
                    }
                }
            }

            action.setDeploymentVersion(deploymentVersion.getId());

            // copy the contents of the artifacts locally
            Map<Application, String> wars = copyLocally(deploymentVersion.getApplications());

            // One IN_PROCESS ServerDeploy per target server, each already attached to the action
            // and saved.
            Map<Server, ServerDeploy> serverToStatusMap = collectServers(deploymentVersion, action);
            
            serverManager.getServersForDeployment(deploymentVersion);

            List<Server> previousServers = null;
            List<Application> alreadyDeployedApps = null;

            if (reconcile) {
                // undeploy all applications from removed servers
                previousServers = serverManager.getServersForDeployment(previousVersion);

                // Drops servers whose status on the previous version's returned action is FAILED,
                // so nothing is treated as already deployed on them.
                previousServers = getPreviousSuccessfullyDeployedServers(previousVersion, previousServers);

                // Previous servers missing from the new target map have every previous-version
                // application undeployed, with fresh status records added to this action.
                undeployApplicationsFromRemovedServers(previousVersion, serverToStatusMap, previousServers, action);

                // Returns the previous applications that are still present (same id and context
                // path); the others are undeployed from servers that remain targeted.
                alreadyDeployedApps = undeployRemovedApplications(previousVersion, serverToStatusMap, previousServers, deploymentVersion.getApplications(), action);

            }

            try {

                // each server/host needs its own thread
                List<Runnable> deployers = new ArrayList<Runnable>();

                // One count per server, and each per-server runnable counts down in a finally
                // block, so await returns even when a server's deploy throws. With zero servers,
                // await returns at once.
                final CountDownLatch latch = new CountDownLatch(serverToStatusMap.size());

                for (final Entry<Server, ServerDeploy> entry : serverToStatusMap.entrySet()) {
                    final Server server = entry.getKey();
                    final ServerDeploy serverDeploy = entry.getValue();

                    // get the Runnable for deploying the application to a
                    // server/host
                    Runnable deployer = getDeployer(deploymentVersion, wars, previousServers,
                            alreadyDeployedApps, latch, server, serverDeploy);

                    deployers.add(deployer);
                }

                // The strategy decides how the runnables are started, but doDeploy continues only
                // when the latch reaches zero.
                DeploymentStrategy strategy = getDeploymentStrategy(deploymentVersion);

                strategy.deploy(deployers);

                // wait for the deployers to finish
                latch.await();

            } finally {
                // clean up war files
                for (String path : wars.values()) {
                    File warFile = new File(path);
                    if (warFile.exists() && warFile.canWrite()) warFile.delete();
                }
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Reads the single action returned for offset 0 and limit 1 on the previous version and
     * removes each server whose status there is FAILED. Servers with no matching status are kept.
     * It works on a copy, so the caller's list is unchanged.
     */
    private List<Server> getPreviousSuccessfullyDeployedServers(DeploymentVersion previousVersion,
                                                                List<Server> previousServers) {
        Results<DeploymentAction> previousDeploymentActions = deploymentActionDao.getActions(previousVersion.getId(), 0, 1);
        
        List<Server> serverList = new ArrayList<Server>();
        serverList.addAll(previousServers);

        if (previousDeploymentActions != null && previousDeploymentActions.getData() != null &&
        		previousDeploymentActions.getData().size() > 0) {
            
        	Set<ServerDeploy> serverDeploys = previousDeploymentActions.getData().get(0).getStatuses();
            for (Server server : previousServers) {
                for (ServerDeploy serverDeploy : serverDeploys) {
                    if (serverDeploy.getServerId().equals(server.getId())) {
                        if (serverDeploy.getState() == ServerDeploy.State.FAILED) {
                            serverList.remove(server);
                        }
                        // Only the first status matching a server is considered.
                        break;
                    }
                }
            }
        }
        return serverList;
    }

    /**
     * The returned runnable does not deploy by itself; it submits the work to deploymentExecutor,
     * so the strategy's call can return before that server has finished, which is why doDeploy
     * relies on the latch.
     */
    private Runnable getDeployer(final DeploymentVersion deploymentVersion, final Map<Application, String> wars,
            final List<Server> finalPreviousServers, final List<Application> finalAlreadyDeployedApps,
            final CountDownLatch latch, final Server server, final ServerDeploy serverDeploy) {
        Runnable deployer = new Runnable() {
            public void run() {
                // each server/host needs to be run in its own protected context
                DeploymentActionManagerImpl.this.executeAsPriveleged(new Runnable() {
                    public void run() {
                        try {
                            deployToServer(deploymentVersion, server, wars, finalAlreadyDeployedApps,
                                    finalPreviousServers, serverDeploy);
                        } finally {
                            // Counted down whether deployToServer completes or throws, so
                            // doDeploy's await cannot be left waiting on a failed server.
                            latch.countDown();
                        }
                    }
                }, deploymentExecutor);
            }
        };
        return deployer;
    }

    protected DeploymentStrategy getDeploymentStrategy(DeploymentVersion deploymentVersion) {
        return deploymentStrategyFactory.getDeploymentStrategy(deploymentVersion);
    }

    /**
     * Example: the previous version has A(/a) and B(/b), and the new version has A(/a) and B(/bb).
     * A is returned as already deployed, while B is undeployed because its context differs.
     * lastStep is false here, so statuses are left for the later deploy to finalize.
     */
    private List<Application> undeployRemovedApplications(DeploymentVersion previousVersion,
            Map<Server, ServerDeploy> serverToStatusMap, List<Server> previousServers, List<Application> applications,
            DeploymentAction action) {

        // list of the applications we are keeping and not redeploying
        List<Application> alreadyDeployed = new ArrayList<Application>();

        // look for the applications we no longer have and undeploy them
        for (Application app : previousVersion.getApplications()) {
            if (!isApplicationInList(app, applications)) {
                for (Server server : previousServers) {
                    // undeploy applications on any still existing servers
                    if (serverToStatusMap.containsKey(server)) {
                        undeployFromServer(previousVersion, app, server, serverToStatusMap.get(server), null, false);
                    }
                }
            } else {
                // we have a version of the application we are redeploying
                alreadyDeployed.add(app);
            }
        }
        return alreadyDeployed;
    }

    /**
     * Two applications match only if their ids are equal and their context paths are either both
     * null or equal; exactly one null context path means no match.
     */
    protected boolean isApplicationInList(Application app, List<Application> applications) {
        for (Application compare : applications) {
            // if the application ids match and the context paths match, then we consider the apps the same
            if (compare.getId().equals(app.getId())
                    && ((compare.getContextPath() != null && app.getContextPath() != null && compare.getContextPath()
                            .equals(app.getContextPath()))
                    || (compare.getContextPath() == null && app.getContextPath() == null))) return true;
        }

        return false;
    }

    /**
     * Statuses are created only for removed servers. lastStep true lets undeployFromServer set
     * each one to COMPLETE or FAILED after the last application, and an empty map leaves undeploy
     * with nothing to iterate over.
     */
    private void undeployApplicationsFromRemovedServers(DeploymentVersion deploymentVersion,
            Map<Server, ServerDeploy> serverToStatusMap, List<Server> previousServers, DeploymentAction action) {

        Map<Server, ServerDeploy> undeployServers = new HashMap<Server, ServerDeploy>();

        for (Server server : previousServers) {
            if (!serverToStatusMap.containsKey(server)) {

                ServerDeploy serverDeploy = createServerDeploy(action, server);

                undeployServers.put(server, serverDeploy);
            }
        }
        undeploy(deploymentVersion, undeployServers, action, null, true);
    }

    /**
     * Duplicate and not-found errors are ignored, so callers continue even if nothing was stored.
     */
    private void saveAction(DeploymentAction action) {
        try {
            deploymentActionDao.save(action);
        } catch (DuplicateItemException e) {
            // ignore

        } catch (NotFoundException e) {
            // ignore
        }
    }

    /**
     * Each returned status is already attached to the action and saved as IN_PROCESS, so progress
     * is visible before any deploy starts.
     */
    private Map<Server, ServerDeploy> collectServers(DeploymentVersion deploymentVersion, DeploymentAction action)
            throws NotFoundException, RegistryException, AccessException {
    	// Get servers assigned to this deployment version.
        List<Server> serverItems = serverManager.getServersForDeployment(deploymentVersion);

        Map<Server, ServerDeploy> itemToStatus = new HashMap<Server, ServerDeploy>();

        // create server deploy status objects for each server item
        for (Server server : serverItems) {
            ServerDeploy serverDeploy = createServerDeploy(action, server);
            itemToStatus.put(server, serverDeploy);
        }
        return itemToStatus;
    }

    /**
     * The status is attached to the action before it is saved.
     */
    private ServerDeploy createServerDeploy(DeploymentAction action, Server server) {
        ServerDeploy serverDeploy = new ServerDeploy();
        serverDeploy.setState(ServerDeploy.State.IN_PROCESS);
        serverDeploy.setServerId(server.getId());
        action.addServerStatus(serverDeploy);

        deploymentActionDao.save(serverDeploy);
        return serverDeploy;
    }

    /**
     * The name is the parent name with ".war" ensured, and createTempFile adds a unique part
     * between that prefix and the empty suffix. A prefix shorter than three characters makes
     * createTempFile throw, and any failure aborts the whole copy as a RuntimeException.
     */
    protected Map<Application, String> copyLocally(List<Application> artifacts) {
        Map<Application, String> wars = new HashMap<Application, String>();

        for (Application a : artifacts) {
            try {

                String name = a.getParentName();
                if (!name.endsWith(".war")) name += ".war";

                File file;
                if (workDirectory != null) {
                    file = File.createTempFile(name, "", new File(workDirectory));
                } else {
                    file = File.createTempFile(name, "");
                }

                String path = file.getAbsolutePath();

                // Loads the registry item by the application's id and writes its artifact contents
                // to the temporary path.
                Item version = registry.getItemById(a.getId());
                GalaxyUtils.copyArtifact(version, path);

                wars.put(a, path);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return wars;
    }

    /**
     * Applications already deployed to a server that was already deployed are skipped only when
     * both lists are non-null; the redeploy path passes nulls, so every application is deployed
     * there. Failures are collected per application, and the status ends FAILED if any one failed.
     */
    private void deployToServer(DeploymentVersion deploymentVersion, Server server,
            Map<Application, String> appToWarFilename, List<Application> alreadyDeployedApps,
            List<Server> alreadyDeployedServers, ServerDeploy serverDeploy) {

        // fire a server deploy event
        eventManager.fireEvent(new PreServerDeploymentEvent(server, deploymentVersion));

        // One deployer per server is reused for all applications.
        Deployer deployer = deployerFactory.getDeployer(deploymentVersion, server);

        boolean failed = false;

        for (Entry<Application, String> itemAndWar : appToWarFilename.entrySet()) {
            Application app = itemAndWar.getKey();

            // figure out if we have already deployed this application to this host and skip
            if (alreadyDeployedServers != null && alreadyDeployedServers.contains(server)
                    && (alreadyDeployedApps != null && isApplicationInList(itemAndWar.getKey(), alreadyDeployedApps)))
                continue;

            if (log.isInfoEnabled()) {
                log.info(MessageFormat.format("Deploying {0} to {1} with context {2}", itemAndWar.getValue(), server
                        .getName(), app.getContextPath()));
            }

            try {
                // Returns a server-specific repackaged WAR, or null when the shared copy should be
                // deployed unchanged.
                String newWar = intercept(server, deploymentVersion, app, itemAndWar.getValue());

                WAR war = new WAR(newWar != null ? newWar : itemAndWar.getValue());
                String ctx = app.getContextPath();
                if (ctx != null) war.setContext(ctx);

                try {
                    // The finally block deletes only this server's intercepted copy; the shared
                    // copy is removed later by doDeploy or doUndeploy.
                    deployer.deploy(war);
                } finally {
                    // the other servers deploy the original; dispose of this server's one
                    if (newWar != null) new File(newWar).delete();
                }

            } catch (Throwable e) {
                failed = true;
                createError(serverDeploy, app, e);
            }
        }

        if (failed) {
            serverDeploy.setState(ServerDeploy.State.FAILED);
        } else {
            serverDeploy.setState(ServerDeploy.State.COMPLETE);
        }

        // Saved once, after all applications, with the final state and any collected errors.
        deploymentActionDao.save(serverDeploy);
        eventManager.fireEvent(new PostServerDeploymentEvent(server, deploymentVersion));
    }

    /**
     * Returns null when there are no interceptors or none reported a change; otherwise returns the
     * path of a new temporary WAR built from the modified directory.
     */
    private String intercept(Server server, DeploymentVersion deploymentVersion, Application app, String warPath)
            throws IOException {
        List<DeploymentInterceptor> interceptors = deploymentService.getDeploymentInterceptors();
        if (interceptors == null || interceptors.size() == 0) return null;

        // Expand WAR into directory
        File expandedWarDirectory = File.createTempFile(app.getParentName(), "");
        expandedWarDirectory.delete();
        expandedWarDirectory.mkdirs();

        GalaxyUtils.expand(warPath, expandedWarDirectory.getAbsolutePath());

        // Run each interceptor
        boolean modified = false;
        for (DeploymentInterceptor i : interceptors) {
            // The |= operator runs every interceptor even after one has returned true, and each
            // one sees the changes of earlier interceptors in the same directory.
            modified |= i.intercept(deploymentVersion, server, app, expandedWarDirectory);
        }

        if (!modified) {
            // undo expansion
            FileUtils.deleteQuietly(expandedWarDirectory);
            return null;
        }

        // Otherwise, repackage the WAR if needed
        File repackagedWar = File.createTempFile(app.getParentName() + "-repackged", "war");
        new JarUtils().createJarFromDirectory(expandedWarDirectory.getAbsolutePath(), repackagedWar);

        // delete the expanded WAR
        FileUtils.deleteQuietly(expandedWarDirectory);

        return repackagedWar.getAbsolutePath();
    }

    /**
     * Prefers the cause's message as the recorded error and logs the full throwable. The error is
     * only added to the status; the caller saves it.
     */
    private void createError(ServerDeploy serverDeploy, Application a, Throwable e) {
        DeployError error = new DeployError();
        logError(e);
        if (e.getCause() != null) {
            error.setError(e.getCause().getMessage());
        } else {
            error.setError(e.getMessage());
        }

        error.setApplicationId(a.getId());
        serverDeploy.addDeployError(error);
    }

    /**
     * Takes the version id. REDEPLOY first copies the artifacts so the deploy half can run on each
     * server, and DELETE removes the whole deployment after the undeploy.
     */
    private void doUndeploy(String deploymentVersionId, DeploymentAction action) {
        try {
            DeploymentVersion deploymentVersion = deploymentService.getDeploymentVersion(deploymentVersionId);

            action.setDeploymentVersion(deploymentVersion.getId());

            Map<Server, ServerDeploy> servers = collectServers(deploymentVersion, action);

            Map<Application, String> wars = null;
            try {
                if (action.getAction().equals(Action.REDEPLOY)) {
                    // get the artifacts so we can recreate the
                    // deployment using the updated versions
                    wars = copyLocally(deploymentVersion.getApplications());
                }
                // lastStep true makes each server's status final after its last application.
                undeploy(deploymentVersion, servers, action, wars, true);
            } finally {
                // cleanup the artifacts if necessary
                if (wars != null) {
                    for (String path : wars.values()) {
                        File warFile = new File(path);
                        if (warFile.exists() && warFile.canWrite()) warFile.delete();
                    }
                }
            }

            // Runs after the undeploy regardless of per-application failures, because those are
            // recorded as errors and never thrown.
            if (Action.DELETE.equals(action.getAction())) {
                String deploymentId = deploymentVersion.getDeployment().getId();
                deploymentService.deleteDeployment(deploymentId);
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Applications are the outer loop and servers the inner one. lastStep is true only for the
     * list's last element (compared by identity), so each server's status is finalized once, after
     * its final undeploy.
     */
    private void undeploy(DeploymentVersion deploymentVersion, Map<Server, ServerDeploy> servers,
            DeploymentAction action, Map<Application, String> wars, boolean lastStep) {
        List<Application> webapps = deploymentVersion.getApplications();
        if (webapps == null || webapps.size() == 0) return;

        for (Application a : webapps) {
            for (Entry<Server, ServerDeploy> entry : servers.entrySet()) {
                undeployFromServer(deploymentVersion, a, entry.getKey(), entry.getValue(), wars,
                        lastStep && a == webapps.get(webapps.size() - 1));
            }
        }
    }

    private void undeployFromServer(DeploymentVersion deploymentVersion, Application app, Server server,
            ServerDeploy serverDeploy, Map<Application, String> redeployWars, boolean lastStep) {
        eventManager.fireEvent(new PreServerDeploymentEvent(server, deploymentVersion));

        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("Undeploying {0} (context path {1}) from {2}", app.getPath(), app
                    .getContextPath(), server.getName()));
        }

        Deployer deployer = deployerFactory.getDeployer(deploymentVersion, server);

        boolean failed = false;
        try {
            // the parent name is used as the war file name
            WAR war = new WAR(app.getParentName());
            if (app.getContextPath() != null) war.setContext(app.getContextPath());

            deployer.undeploy(war);
        } catch (Throwable t) {
            failed = true;
            createError(serverDeploy, app, t);
        }

        eventManager.fireEvent(new PostServerDeploymentEvent(server, deploymentVersion));

        // on the last step, update the status
        if (lastStep) {
            // if it's a redeploy do the deploy as well
            if (serverDeploy.getAction().getAction().equals(Action.REDEPLOY)) {
                deployToServer(deploymentVersion, server, redeployWars, null, null, serverDeploy);
            } else {
                // Errors added by earlier applications in the same loop count here, since every
                // call for a server shares one ServerDeploy.
                if (failed || !serverDeploy.getDeployErrors().isEmpty()) {
                    serverDeploy.setState(ServerDeploy.State.FAILED);
                } else {
                    serverDeploy.setState(ServerDeploy.State.COMPLETE);
                }
            }

            deploymentActionDao.save(serverDeploy);
        }
    }

    /**
     * Logs the cause's message when there is one, with the stack trace only at debug level; the
     * activity log always gets the top-level message.
     */
    private void logError(Throwable t) {
        String error = "Error deploying: ";
        if (t.getCause() != null) {
            if (log.isDebugEnabled()) {
                log.error(error + t.getCause().getMessage(), t);
            } else {
                log.error(error + t.getCause().getMessage());
            }
        } else {
            if (log.isDebugEnabled()) {
                log.error(error + t.getMessage(), t);
            } else {
                log.error(error + t.getMessage());
            }
        }

        activityManager.logActivity(error + t.getMessage(), ActivityManager.EventType.ERROR);
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setWorkDirectory(String workDirectory) {
        this.workDirectory = workDirectory;
    }

    public void setDeployerFactory(DeployerFactory deployerFactory) {
        this.deployerFactory = deployerFactory;
    }

    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    public void setDeploymentActionDao(DeploymentActionDao deploymentActionDao) {
        this.deploymentActionDao = deploymentActionDao;
    }

    public void setActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    public void setDeploymentCoordinatorExecutor(Executor executor) {
        this.deploymentCoordinatorExecutor = executor;
    }

    /**
     * This executor must be set before initialize when the default strategy factory is used.
     */
    public void setDeploymentExecutor(Executor serverDeploymentExecutor) {
        this.deploymentExecutor = serverDeploymentExecutor;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * @return the deploymentStrategyFactory
     */
    public DeploymentStrategyFactory getDeploymentStrategyFactory() {
        return deploymentStrategyFactory;
    }

    /**
     * @param deploymentStrategyFactory the deploymentStrategyFactory to set
     */
    public void setDeploymentStrategyFactory(DeploymentStrategyFactory deploymentStrategyFactory) {
        this.deploymentStrategyFactory = deploymentStrategyFactory;
    }

}
