/*
 * Exercises deployment failures against Tomcat 6 support. The first test deploys the same imported
 * war twice, under two deployment names, to one server. It expects the second attempt to end
 * FAILED with exactly one recorded error. The second test deploys a war built to fail on startup
 * and checks that both deploy and undeploy still report COMPLETE. Each test builds a Deployment
 * whose latest DeploymentVersion holds the applications and target server ids, submits it with the
 * deploy flag set, and reads the per-server result through getPostDeployStatus.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.DeployError;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerDeploy;
import com.garletia.tcat.agent.Tomcat6xSupport;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.mule.galaxy.Item;

public class DeployFailureTest  extends AbstractTomcatTest {

    /**
     * Picks Tomcat 6 support for every test in the class; the constructor runs before each test
     * method, so the choice is in place from the start.
     */
    public DeployFailureTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }

    public void testDeployFailures() throws Exception {
        Server server = createServer();
        Item artifact = importWar();
        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        
        deploymentService.newDeploymentVersion(d, true);
        // Reading the first deployment's status here orders the two deployments, so the second is
        // submitted after the first has a result.
        ServerDeploy status = getPostDeployStatus(d);

        // A second deployment of the same artifact to the same server is expected to collide with
        // the first, which is why its state must be FAILED.
        d = new Deployment();
        d.setName("Test2");
        dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);

        status = getPostDeployStatus(d);
        assertEquals(ServerDeploy.State.FAILED, status.getState());
        
        assertNotNull(status.getDeployErrors());
        assertEquals(1, status.getDeployErrors().size());
        // Exactly one error is asserted above, so the first element of the collection is the only
        // one; its text must mention the existing application.
        DeployError error = status.getDeployErrors().iterator().next();

        assertNotNull(error.getApplication());
        assertNotNull(error.getError());
        assertTrue(error.getError().contains("Application already exists"));
    }
    
    public void testWebappWhichFailsOnStartup() throws Exception {
        Server server = createServer();
        Item artifact = importFile(new FileInputStream(new File("target/fail.war")), 
                                   "fail.war", "1.0", "application/octet-stream");
        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);
        // The status is read through the registry item found by the deployment id, not through the
        // Deployment object.
        ServerDeploy status = getPostDeployStatus(registry.getItemById(d.getId()));
        // The test expects COMPLETE even though the war fails while starting, so a startup failure
        // does not turn this deploy into FAILED.
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());
        
        deploymentService.doAction(DeploymentAction.Action.UNDEPLOY, d.getId());
        status = getPostDeployStatus(registry.getItemById(d.getId()));
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());
    }
}
