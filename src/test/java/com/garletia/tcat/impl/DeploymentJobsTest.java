package com.garletia.tcat.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.mule.galaxy.Item;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.web.rpc.EmptyServerOrGroupException;

import com.garletia.tcat.Application;
import com.garletia.tcat.AssociatedWithPackageException;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentInterceptor;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.DeploymentStatus;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerDeploy;

/** The deployment jobs through the console's wiring, against a managed Tomcat on loopback ports. */
public class DeploymentJobsTest extends ConsoleTestCase {

    private DeploymentService service;
    private Item wars;
    private Server server;

    protected void setUp() throws Exception {
        super.setUp();
        service = (DeploymentService) context.getBean("deploymentService");
        server = serverManager.register("one", "http://localhost:" + http + "/agent", null);
        wars = addWorkspace(null, "Applications");
    }

    /** Adds a version of hello.war to the repository. */
    private Item addWar(String version, String hello) throws Exception {
        return addFile(wars, "hello.war", version, war(hello));
    }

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
        for (int i = 0; i < 150; i++) {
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
        assertEquals(1, search("hel status:deployed"));
        assertEquals(0, search("nothing"));
        assertEquals(0, search("status:undeployed"));

        service.restore(first);
        assertEquals(ServerDeploy.State.COMPLETE, waitFor(id).getState());
        assertEquals("one", hello("/hello"));
        assertEquals(3, service.getDeployment(id, true).getVersions().size());

        Map<String, Exception> errors = serverManager.unregisterServers(Arrays.asList(server.getId()));
        assertTrue(errors.get(server.getId()) instanceof AssociatedWithPackageException);
        try {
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
        assertEquals(0, ((DeploymentActionDao) context.getBean("deploymentActionDao")).getActions(versionId, 0, -1)
                .getData().size());
        assertEquals(0, service.getDeployments(0, 10).getData().size());
    }

    public void testGroupsFailureAndInterceptor() throws Exception {
        String test = serverManager.getServerGroupByName("Test").getId();
        String staging = serverManager.getServerGroupByName("Staging").getId();
        serverManager.addServersToGroup(Arrays.asList(server.getId()), test, false);
        try {
            save(null, addWar("1", "one"), "hello", staging, true);
            fail("deployed to an empty group");
        } catch (EmptyServerOrGroupException expected) {
        }

        service.addDeploymentInterceptor(new DeploymentInterceptor() {
            public boolean intercept(DeploymentVersion dv, Server s, Application app, File dir) throws IOException {
                FileUtils.writeStringToFile(new File(dir, "hello.txt"), "changed for " + s.getName(), "UTF-8");
                return true;
            }
        });
        String id = save(null, wars.getItems().get(0).getItems().get(0), "hello", test, true);
        assertEquals(ServerDeploy.State.COMPLETE, waitFor(id).getState());
        assertEquals("changed for one", hello("/hello"));

        // the agent's own context path is taken
        String failed = save(id, wars.getItems().get(0).getItems().get(0), "agent", test, true);
        ServerDeploy status = waitFor(failed);
        assertEquals(ServerDeploy.State.FAILED, status.getState());
        assertEquals("FAIL - Application already exists at path /agent", status.getDeployErrors().iterator().next()
                .getError());
        assertEquals(1, search("status:failed"));
    }
}
