/*
 * Runs end-to-end deployment scenarios against Tomcat 6 support: deploy, redeploy, delete,
 * undeploy, save without deploying, change context paths, deploy to a server group, and unregister
 * a server that a deployment still uses. Each scenario builds a Deployment with a latest
 * DeploymentVersion, submits it through newDeploymentVersion, waits on the post-deploy status, and
 * then checks the outcome over HTTP with pingTestServlet. The tests treat an IOException from the
 * ping as the app being absent. When a version object is reused, its id is set to null before it
 * is submitted again, so it is stored as a new version, as the version counts confirm.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.Application;
import com.garletia.tcat.AssociatedWithPackageException;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerDeploy;
import com.garletia.tcat.agent.Tomcat6xSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.policy.PolicyException;

public class DeployTest extends AbstractTomcatTest {
    public DeployTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }

    public void testActions() throws Exception {
        Server server = createServer();
        Item artifact = importWar();
        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);
        // With the deploy flag set, the deployment is expected to report reconciled right after
        // the call returns.
        assertTrue(d.isReconciled());
        
        ServerDeploy status = assertDeployComplete(d);
        assertEquals("Hello", pingTestServlet());

        // No context path was given, yet the lookup by /test finds the deployment, so the war is
        // expected to be served under /test.
        List<Deployment> byContext = deploymentService.getDeploymentsByContext(server.getId(), "/test");
        assertEquals(1, byContext.size());

        deploymentService.doAction(DeploymentAction.Action.REDEPLOY, d.getId());
        ServerDeploy redeployStatus = getPostDeployStatus(d);

        assertNotNull(redeployStatus);
        // A redeploy is expected to create a new ServerDeploy record, so its id must differ from
        // the first deploy's.
        assertFalse(status.getId().equals(redeployStatus.getId()));
        assertEquals(ServerDeploy.State.COMPLETE, redeployStatus.getState());

        assertEquals("Hello", pingTestServlet());

        // delete the deployment
        deploymentService.doAction(DeploymentAction.Action.DELETE, d.getId());

        boolean deleted = false;

        // The registry is polled up to 20 times, 500 ms apart (about 10 seconds in all), until
        // getItemById throws NotFoundException; if the time runs out, deleted stays false and the
        // assertion fails.
        for (int i = 0; i < 20; i++) {
            try {
                registry.getItemById(d.getId());
            } catch (NotFoundException e) {
                deleted = true;
                break;
            }
            Thread.sleep(500);
        }

        assertTrue(deleted);
    }
    
    
    public void testDeployAddAppSaveDeploy() throws Exception {
        Server server = createServer();
        Item artifact = importWar();
        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);
        assertDeployComplete(d);

        // Clearing the id makes the next submission store this object as a new version instead of
        // updating the saved one.
        dv.setId(null);
        dv.addApplication(new Application(artifact, "/test2"));

        deploymentService.newDeploymentVersion(d, false); // just save, don't deploy
        // Saving without deploying leaves the servers behind the latest version, so the deployment
        // is no longer reconciled.
        assertTrue(!d.isReconciled());

        // now deploy
        dv.setId(null);
        deploymentService.newDeploymentVersion(d, true);
        assertDeployComplete(d);

        d = deploymentService.getDeployment(d.getId(), true);
        // The three versions are the first deploy, the saved-only version with /test2 added, and
        // the deployed copy of that version.
        assertEquals(3, d.getVersions().size());
        dv = d.getLatest();

        // Both the original and the added context path must answer after the final deploy.
        pingTestServlet("http://localhost:9003/test/hello");
        pingTestServlet("http://localhost:9003/test2/hello");
    }

    public void testArtifactWithoutWarEnding() throws Exception {
        Server server = createServer();
        Item artifact = importWar();
        // change the name so we don't add the .war on the exec.
        artifact.getParent().setName("test");
        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);

        Results<Deployment> deps = deploymentService.getDeployments(0, 10);
        assertEquals(1, deps.getData().size());

        // The test waits by deployment id for a successful deploy before pinging; without the wait
        // the app might not be running yet.
        waitForSuccessfulDeployment(d.getId());

        pingTestServlet();
    }

    public void testAddingServersToDeploy() throws Exception {
        Server server = createServer();
        Item artifact = importWar();
        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        d.setLatest(dv);
        // This first version lists no server ids; the server is only added in the next version
        // below.
        deploymentService.newDeploymentVersion(d, true);

        dv.setId(null);
        dv.setServerIds(Arrays.asList(server.getId()));

        deploymentService.newDeploymentVersion(d, true);

        getPostDeployStatus(d);

        pingTestServlet();

        deploymentService.doAction(DeploymentAction.Action.UNDEPLOY, d.getId());

        getPostDeployStatus(d);

        // An IOException is the expected outcome once the app is undeployed; reaching fail means
        // the servlet still answers.
        try {
            pingTestServlet();
            fail("This shouldn't exist anymore");
        } catch (IOException e) {
        }

        // Submitting the same version again after the undeploy puts the app back, so the servlet
        // answers once more.
        deploymentService.newDeploymentVersion(d, true);
        getPostDeployStatus(d);

        pingTestServlet();
    }

    public void testCustomContextPathDeploy() throws Exception {
        Server server = createServer();
        Item artifact = importWar();
        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        // The context path is given without a leading slash, and both the lookup and the URL below
        // use "custom" in that form.
        dv.addApplication(new Application(artifact, "custom"));
        dv.setServerIds(Arrays.asList(server.getId()));

        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);

        List<Deployment> byContext = deploymentService.getDeploymentsByContext(server.getId(), "custom");
        assertEquals(1, byContext.size());

        Results<Deployment> deps = deploymentService.getDeployments(0, 10);
        assertEquals(1, deps.getData().size());

        getPostDeployStatus(d);

        pingTestServlet("http://localhost:9003/custom/hello");

        // Try to deploy the same war on a different path
        dv.setId(null);
        // Changing the path on the reused version and deploying it is expected to move the app, so
        // the old path stops answering and custom2 starts.
        dv.getApplications().get(0).setContextPath("custom2");

        deploymentService.newDeploymentVersion(d, true);
        getPostDeployStatus(d);

        try {
            pingTestServlet("http://localhost:9003/custom/hello");
            fail("This shouldn't exist anymore");
        } catch (IOException e) {
        }

        pingTestServlet("http://localhost:9003/custom2/hello");

        deploymentService.doAction(DeploymentAction.Action.UNDEPLOY, d.getId());


        getPostDeployStatus(d);

        try {
            pingTestServlet("http://localhost:9003/custom2/hello");
            fail("This shouldn't exist anymore");
        } catch (IOException e) {
        }
    }

    public void testGroupDeploy() throws Exception {
        Server server = createServer();
        Item artifact = importWar();
        // The Production group is looked up by its tree path and must already exist before the
        // test runs.
        TreeItem production = treeItemDao.getTreeItem("Server Groups/Production");
        assertNotNull(production);
        serverManager.addServersToGroup(Arrays.asList(server.getId()),
                                        production.getId(), false);

        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        // deploy to the group
        dv.setServerIds(Arrays.asList(production.getId()));
        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);

        Results<Deployment> results = deploymentService.getDeployments(0, 10);
        assertEquals(1, results.getData().size());
        // Both group lookups are expected to find the one deployment that targets Production.
        List<Deployment> deployments = deploymentService.getDeploymentsForServerGroup(production.getId());
        assertEquals(1, deployments.size());

        deployments = deploymentService.getDeploymentsWithServersInGroups(Arrays.asList(production.getId()));
        assertEquals(1, deployments.size());

        assertDeployComplete(d);

        assertEquals("Hello", pingTestServlet());
        
        // stop it
        deploymentService.doAction(DeploymentAction.Action.UNDEPLOY, d.getId());

        ServerDeploy status = getPostDeployStatus(d);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());

        try {
            pingTestServlet();
            fail("This shouldn't exist anymore");
        } catch (IOException e) {
        }

        // Remove the server from the group
        server.setGroups(new ArrayList<ServerGroup>());
        serverManager.saveServer(server);

        // Make sure the deployment is no longer reconciled
        d = deploymentService.getDeployment(d.getId(), false);
        assertFalse(d.isReconciled());

        // Deploying while the server is outside the group brings the deployment back to
        // reconciled. Putting the server back into the group below undoes this.
        deploymentService.doAction(DeploymentAction.Action.DEPLOY, d.getId());

        // Make sure it has been deployed
        d = deploymentService.getDeployment(d.getId(), false);
        assertTrue(d.isReconciled());

        // Put the server back in the group and make sure the deployment is no longer reconciled
        server.setGroups(Arrays.asList(serverManager.getServerGroup(production.getId())));
        serverManager.saveServer(server);

        d = deploymentService.getDeployment(d.getId(), false);
        assertFalse(d.isReconciled());
    }

    public void testDeleteServerBeforeDeletingDeployment() throws Exception {
        Server server = createServer();
        Item artifact = importWar();
        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);

        ServerDeploy status = getPostDeployStatus(d);

        // Make sure we can't delete this server while in use
        Map<String, Exception> exceptions = serverManager.unregisterServers(Arrays.asList(server.getId()));
        assertNotNull(exceptions);
        assertEquals(1, exceptions.size());
        assertTrue(exceptions.values().iterator().next() instanceof AssociatedWithPackageException);

        Item test2War = importWar("test2.war");

        // Replacing the version's applications with test2.war and submitting it again swaps the
        // wars on the same server.
        dv.getApplications().clear();
        dv.getApplications().add(new Application(test2War));
        dv.setId(null);

        // this will undeploy the old war and deploy the new one.
        deploymentService.newDeploymentVersion(d, true);

        d = deploymentService.getDeployment(d.getId(), true);
        assertEquals(2, d.getVersions().size());

        ServerDeploy status2 = getPostDeployStatus(d);
        assertNotNull(status2);
        // The swap creates a ServerDeploy record of its own, distinct from the first deploy's.
        assertFalse(status2.getId().equals(status.getId()));

        assertEquals(ServerDeploy.State.COMPLETE, status2.getState());

        // Now make sure that test.war was removed and test2.war is there

        pingTestServlet("http://localhost:9003/test2/hello");

        // Try again
        try {
            pingTestServlet();
            fail("This shouldn't exist anymore");
        } catch (IOException e) {
        }

        // An empty server list takes the app off the server, yet the action is still expected to
        // end COMPLETE.
        dv.setServerIds(new ArrayList<String>());
        dv.setId(null);

        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);

        d = deploymentService.getDeployment(d.getId(), true);

        // The three versions are test.war, test2.war, and test2.war with no servers.
        assertEquals(3, d.getVersions().size());

        DeploymentVersion latest = d.getLatest();

        assertEquals(0, latest.getServerIds().size());
 
        status = getPostDeployStatus(d);
        assertNotNull(status);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());

        // Try again
        try {
            pingTestServlet("http://localhost:9003/test2/hello");
            fail("This shouldn't exist anymore");
        } catch (IOException e) {
        }

        serverManager.unregisterServers(Arrays.asList(server.getId()));

        // make sure the deployment reflects that the server no longer exists
        Deployment d2 = deploymentService.getDeployment(d.getId(), true);
        assertNotNull(d2);
        assertEquals(0, d2.getLatest().getServerIds().size());
    }

    // The "x" prefix keeps JUnit from running this test.
    public void xtestDeleteArtifactWhichIsDeployed() throws Exception {
        Server server = createServer();
        Item artifact = importWar();
        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);
        ServerDeploy status = getPostDeployStatus(d);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());

        // The deployment is found through the artifact id; the deletes below are expected to throw
        // PolicyException while it is deployed.
        List<Deployment> deployments = deploymentService.getDeploymentsForArtifact(artifact.getId());
        assertEquals(1, deployments.size());

        try {
            artifact.delete();
            fail("Should not be able to delete artifact due to policy");
        } catch (PolicyException e) {
        }
        try {
            artifact.getParent().delete();
            fail("Should not be able to delete artifact due to policy");
        } catch (PolicyException e) {
        }
    }
}
