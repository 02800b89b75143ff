/*
 * Checks that REDEPLOY and UNDEPLOY actions on a deployment end with the server in the COMPLETE
 * state, including after a deploy that failed. Each test creates a server and imports a WAR. It
 * then builds a Deployment whose latest DeploymentVersion targets only that server and submits it
 * through newDeploymentVersion. Every action is followed by getPostDeployStatus, and its
 * ServerDeploy state is asserted before the next action is sent, so the steps are checked in
 * order.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerDeploy;
import com.garletia.tcat.agent.Tomcat6xSupport;

import java.util.Arrays;

import org.mule.galaxy.Item;

public class RedeployTest extends AbstractTomcatTest {

    public RedeployTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }

    public void testRedeployAfterDeploy() throws Exception {
        Server server = createServer();

        Item artifact = importWar();

        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);
        // The first deploy's status is read but not asserted; checks start with the actions below.
        getPostDeployStatus(d);

        // mark redeploy requested
        deploymentService.doAction(DeploymentAction.Action.REDEPLOY, d.getId());
        ServerDeploy status = getPostDeployStatus(d);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());

        // subsequent redeploy requested
        deploymentService.doAction(DeploymentAction.Action.REDEPLOY, d.getId());
        status = getPostDeployStatus(d);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());

        // mark undeploy requested
        deploymentService.doAction(DeploymentAction.Action.UNDEPLOY, d.getId());
        status = getPostDeployStatus(d);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());

        // mark redeploy requested
        deploymentService.doAction(DeploymentAction.Action.REDEPLOY, d.getId());
        status = getPostDeployStatus(d);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());
    }

    /**
     * This ensures that if a server encounters a deployment failure,
     * the user can subsequently redeploy.
     */
    public void testRedeployAfterFailure() throws Exception {
        Server server = createServer();

        Item artifact = importWar();

        // initial deployment
        Deployment d1 = new Deployment();
        d1.setName("Test1");
        DeploymentVersion dv1 = new DeploymentVersion();
        dv1.addApplication(artifact);
        dv1.setServerIds(Arrays.asList(server.getId()));
        d1.setLatest(dv1);
        deploymentService.newDeploymentVersion(d1, true);
        getPostDeployStatus(d1);

        // a second deployment of the same application fails
        Deployment d2 = new Deployment();
        d2.setName("Test2");
        DeploymentVersion dv2 = new DeploymentVersion();
        dv2.addApplication(artifact);
        dv2.setServerIds(Arrays.asList(server.getId()));
        d2.setLatest(dv2);
        deploymentService.newDeploymentVersion(d2, true);
        // d2 puts the same artifact on the same server while d1 is still deployed, and it is
        // expected to end FAILED.
        ServerDeploy status = getPostDeployStatus(d2);
        assertEquals(ServerDeploy.State.FAILED, status.getState());

        // mark undeploy requested
        deploymentService.doAction(DeploymentAction.Action.UNDEPLOY, d1.getId());
        status = getPostDeployStatus(d1);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());

        // redeploy
        deploymentService.doAction(DeploymentAction.Action.REDEPLOY, d2.getId());
        status = getPostDeployStatus(d2);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());
    }


}
