package com.garletia.tcat.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.cargo.container.deployable.WAR;
import org.mule.galaxy.Item;
import org.mule.galaxy.Registry;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.rpc.EmptyServerOrGroupException;

import com.garletia.agent.ManagedTomcat;
import com.garletia.tcat.Application;
import com.garletia.tcat.AssociatedWithPackageException;
import com.garletia.tcat.DeployerFactory;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentInterceptor;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.DeploymentStatus;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerDeploy;
import com.garletia.tcat.deploy.DeploymentStrategyFactory;
import com.garletia.tcat.deploy.ParallelDeploymentStrategy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The deployment jobs through the console's wiring, against a managed Tomcat on loopback ports. */
public class DeploymentJobsTest extends ConsoleTestCase {

    private DeploymentService service;
    private Item wars;
    private Server server;

    protected void setUp() throws Exception {
        super.setUp();
        service = (DeploymentService) context.getBean("deploymentService");
        // Registered with no group; the group test adds it to "Test" itself.
        server = serverManager.register("one", "http://localhost:" + http + "/agent", null);
        wars = addWorkspace(null, "Applications");
    }

    /** Adds a version of hello.war to the repository. */
    private Item addWar(String version, String hello) throws Exception {
        return addFile(wars, "hello.war", version, war(hello));
    }

    /**
     * A null id creates a new deployment. With deploy false the version is only stored, and a
     * later action runs it.
     */
    private String save(String deploymentId, Item war, String contextPath, String serverOrGroup, boolean deploy)
            throws Exception {
        Deployment d = new Deployment();
        d.setId(deploymentId);
        d.setName("hello");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(new Application(war, contextPath));
        dv.addServerId(serverOrGroup);
        d.setLatest(dv);
        return service.newDeploymentVersion(d, deploy);
    }

    /** Waits until the latest action of the deployment ends on its server. */
    private ServerDeploy waitFor(String deploymentId) throws Exception {
        // Waits at most 150 times 200 ms, which is 30 s. It returns the first server status that
        // has left IN_PROCESS, so with several servers the others may still be running.
        for (int i = 0; i < 150; i++) {
            // The latest version is looked up every round, so a version saved just before the call
            // is the one followed.
            DeploymentAction action = service.getLatestAction(service.getDeployment(deploymentId, false).getLatest().getId());
            for (ServerDeploy status : action == null ? Collections.<ServerDeploy>emptySet() : action.getStatuses()) {
                if (status.getState() != ServerDeploy.State.IN_PROCESS) {
                    return status;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("the action did not end");
    }

    /**
     * Returns null on a 404, which arrives as a FileNotFoundException; any other error is thrown.
     */
    private String hello(String contextPath) throws IOException {
        InputStream in = null;
        try {
            in = new URL("http://127.0.0.1:" + http + contextPath + "/hello.txt").openStream();
            return IOUtils.toString(in, "UTF-8");
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private int search(String terms) throws Exception {
        return service.searchDeployments(terms, 0, 10).getData().size();
    }

    public void testDeployRedeployRollBackUndeployAndDelete() throws Exception {
        String id = save(null, addWar("1", "one"), "hello", server.getId(), true);
        assertEquals(ServerDeploy.State.COMPLETE, waitFor(id).getState());
        assertEquals("one", hello("/hello"));
        // Kept so the rollback below can restore the first version.
        String first = service.getDeployment(id, false).getLatest().getId();

        save(id, addWar("2", "two"), "hello", server.getId(), false);
        service.doAction(DeploymentAction.Action.REDEPLOY, id);
        assertEquals(ServerDeploy.State.COMPLETE, waitFor(id).getState());
        assertEquals("two", hello("/hello"));

        Deployment d = service.getDeploymentByName("hello", true);
        assertEquals(id, d.getId());
        assertEquals(2, service.getDeployment(id, true).getVersions().size());
        assertEquals(DeploymentStatus.SUCCESSFUL, d.getStatus());
        DeploymentVersion report = service.getDeploymentVersion(d.getLatest().getId());
        assertEquals("2", report.getApplications().get(0).getName());
        assertEquals(DeploymentAction.Action.REDEPLOY, service.getLatestAction(report.getId()).getAction());
        // Only the deployed deployment matches; no term that matches nothing may count it.
        assertEquals(1, search("hel status:deployed"));
        assertEquals(0, search("nothing"));
        assertEquals(0, search("status:undeployed"));
        assertEquals(1, search("status:"));
        // Reset to null in finally, so the calls after this run as the user they ran as before.
        SecurityUtils.setLoggedInUser(new User("guest", "Guests"));
        try {
            service.getDeploymentsForServer(server.getId());
            fail("read the deployments of a server without the right");
        } catch (AccessException expected) {
        } finally {
            SecurityUtils.setLoggedInUser(null);
        }

        // A restore adds a new version instead of reusing the first, hence 3 versions afterwards.
        service.restore(first);
        assertEquals(ServerDeploy.State.COMPLETE, waitFor(id).getState());
        assertEquals("one", hello("/hello"));
        assertEquals(3, service.getDeployment(id, true).getVersions().size());

        // Failures come back per server in the map rather than being thrown; a server still
        // holding a deployment must refuse.
        Map<String, Exception> errors = serverManager.unregisterServers(Arrays.asList(server.getId()));
        assertTrue(errors.get(server.getId()) instanceof AssociatedWithPackageException);
        try {
            // The first version of hello.war is held by the deployment, so the policy must refuse
            // its deletion.
            wars.getItems().get(0).getItems().get(0).delete();
            fail("deleted a deployed WAR");
        } catch (PolicyException expected) {
        }

        service.doAction(DeploymentAction.Action.UNDEPLOY, id);
        waitFor(id);
        assertNull(hello("/hello"));
        assertEquals(1, search("status:undeployed"));

        String versionId = service.getDeployment(id, false).getLatest().getId();
        service.deleteDeployment(id);
        // Deleting the deployment also removes the actions of its versions.
        assertEquals(0, ((DeploymentActionDao) context.getBean("deploymentActionDao")).getActions(versionId, 0, -1)
                .getData().size());
        assertEquals(0, service.getDeployments(0, 10).getData().size());
    }

    public void testGroupsFailureAndInterceptor() throws Exception {
        String test = serverManager.getServerGroupByName("Test").getId();
        String staging = serverManager.getServerGroupByName("Staging").getId();
        serverManager.addServersToGroup(Arrays.asList(server.getId()), test, false);
        try {
            // "Staging" has no servers, so saving with deploy must throw before any job starts.
            save(null, addWar("1", "one"), "hello", staging, true);
            fail("deployed to an empty group");
        } catch (EmptyServerOrGroupException expected) {
        }

        // An array, so the anonymous class can hand the directory back to the test.
        final File[] expanded = new File[1];
        service.addDeploymentInterceptor(new DeploymentInterceptor() {
            public boolean intercept(DeploymentVersion dv, Server s, Application app, File dir) throws IOException {
                expanded[0] = dir;
                FileUtils.writeStringToFile(new File(dir, "hello.txt"), "changed for " + s.getName(), "UTF-8");
                return true;
            }
        });
        String id = save(null, wars.getItems().get(0).getItems().get(0), "hello", test, true);
        assertEquals(ServerDeploy.State.COMPLETE, waitFor(id).getState());
        assertEquals("changed for one", hello("/hello"));
        // The expanded copy the interceptor changed is removed once it has been deployed.
        assertFalse(expanded[0].exists());
        String versionId = service.getDeployment(id, false).getLatest().getId();
        // A fake status still in process on the latest action must make the whole version
        // IN_PROGRESS, although the real status completed.
        ServerDeploy running = new ServerDeploy();
        running.setState(ServerDeploy.State.IN_PROCESS);
        running.setServerId(server.getId());
        service.getLatestAction(versionId).addServerStatus(running);
        ((DeploymentActionDao) context.getBean("deploymentActionDao")).save(running);
        assertEquals(DeploymentStatus.IN_PROGRESS, service.getDeploymentVersion(versionId).getStatus());

        // the agent's own context path is taken
        String failed = save(id, wars.getItems().get(0).getItems().get(0), "agent", test, true);
        // The path /agent already holds the agent, so the manager's refusal text becomes the
        // deploy error.
        ServerDeploy status = waitFor(failed);
        assertEquals(ServerDeploy.State.FAILED, status.getState());
        assertEquals("FAIL - Application already exists at path /agent", status.getDeployErrors().iterator().next()
                .getError());
        assertEquals(1, search("status:failed"));

        ((Registry) context.getBean("registry")).getItemByPath("/Provisioning/Deployments").newItem("empty",
                ((TypeManager) context.getBean("typeManager")).getTypeByName("Deployment"));
        // A deployment item made directly in the registry counts alongside the one saved through
        // the service.
        assertEquals(2, service.getDeployments(0, 10).getData().size());
    }

    public void testSeveralApplicationsAndServers() throws Exception {
        Item war = addWar("1", "one");
        Deployment d = new Deployment();
        d.setName("hello");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(new Application(war, "hello"));
        dv.addApplication(new Application(war, "hello2"));
        dv.addServerId(server.getId());
        d.setLatest(dv);
        String id = service.newDeploymentVersion(d, true);
        assertEquals(ServerDeploy.State.COMPLETE, waitFor(id).getState());
        service.doAction(DeploymentAction.Action.REDEPLOY, id);
        assertEquals(ServerDeploy.State.COMPLETE, waitFor(id).getState());
        Application first = service.getDeployment(id, false).getLatest().getApplications().get(0);
        // Undeploying one of the two applications behind the service's back makes the following
        // UNDEPLOY fail.
        WAR gone = new WAR(first.getParentName());
        gone.setContext(first.getContextPath());
        ((DeployerFactory) context.getBean("deployerFactory")).getDeployer(null, server).undeploy(gone);
        service.doAction(DeploymentAction.Action.UNDEPLOY, id);
        assertEquals(ServerDeploy.State.FAILED, waitFor(id).getState());

        // one server after the other: each intercepts the WAR of the repository
        DeploymentActionManagerImpl manager = (DeploymentActionManagerImpl) context.getBean("deploymentActionManager");
        // Runs each job on the calling thread, so a save returns only after every server is done,
        // and the parallel strategy takes the servers one after the other.
        Executor inline = new Executor() {
            public void execute(Runnable r) {
                r.run();
            }
        };
        manager.setDeploymentExecutor(inline);
        DeploymentStrategyFactory strategies = new DeploymentStrategyFactory();
        strategies.setDefaultDeploymentStrategy(new ParallelDeploymentStrategy(inline));
        manager.setDeploymentStrategyFactory(strategies);
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        service.addDeploymentInterceptor(new DeploymentInterceptor() {
            public boolean intercept(DeploymentVersion dv, Server s, Application app, File dir) throws IOException {
                seen.add(FileUtils.readFileToString(new File(dir, "hello.txt"), "UTF-8"));
                FileUtils.writeStringToFile(new File(dir, "hello.txt"), "changed for " + s.getName(), "UTF-8");
                return true;
            }
        });
        String test = serverManager.getServerGroupByName("Test").getId();
        int otherHttp = freePort();
        ManagedTomcat other = new ManagedTomcat(new File(data, "other"), otherHttp, freePort(), freePort(), "127.0.0.1");
        other.start();
        try {
            Server two = serverManager.register("two", "http://localhost:" + otherHttp + "/agent", null);
            serverManager.addServersToGroup(Arrays.asList(server.getId(), two.getId()), test, false);
            // Both servers are now in "Test", so the interceptor runs once for each.
            waitFor(save(id, war, "hello3", test, true));
        } finally {
            other.stop();
        }
        // Each server's interceptor sees the repository's text, not the previous server's change.
        assertEquals(Arrays.asList("one", "one"), seen);
    }

    public void testManagerUrlsAndAuthentication() throws Exception {
        // The URL names no port, so the https default applies; the test expects nothing to listen
        // there.
        SecureTomcatManager manager = new SecureTomcatManager(new URL("https://127.0.0.1/agent/manager"));
        manager.setSocketFactory(new DefaultProtocolSocketFactory());
        try {
            manager.list();
            fail("nothing listens on the default port");
        } catch (IOException expected) {
        }

        HttpServer challenging = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        challenging.createContext("/manager", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                // The body is read first. Without an Authorization header the answer is a 401 with
                // a Basic challenge; only a signed request with a non-empty body gets 200 "OK -
                // deployed". So the deploy succeeds only if the client answers the challenge and
                // sends the WAR again.
                int size = IOUtils.toByteArray(x.getRequestBody()).length;
                boolean signed = x.getRequestHeaders().containsKey("Authorization");
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"manager\"");
                byte[] body = (signed && size > 0 ? "OK - deployed" : "").getBytes("UTF-8");
                x.sendResponseHeaders(signed ? 200 : 401, body.length);
                x.getResponseBody().write(body);
                x.close();
            }
        });
        challenging.start();
        try {
            byte[] war = war("one");
            new SecureTomcatManager(new URL("http://127.0.0.1:" + challenging.getAddress().getPort() + "/manager"),
                    "admin", "secret").deploy("/hello", new ByteArrayInputStream(war));
        } finally {
            // Stops at once, without waiting for open exchanges.
            challenging.stop(0);
        }
    }
}
