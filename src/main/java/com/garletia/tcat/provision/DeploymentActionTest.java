/*
 * Tests how deployment actions are stored through DeploymentActionDao, without a running server.
 * Two plain registry items of the simple type supply the ids of a deployment version and a server.
 * The test saves a DEPLOY action with one IN_PROCESS server status, reads it back, and lists the
 * actions for the version. It then saves an UNDEPLOY action and checks that this one becomes the
 * latest.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.ServerDeploy;
import com.garletia.tcat.impl.DeploymentActionDao;

import java.util.List;

import org.mule.galaxy.Item;
import org.mule.galaxy.test.AbstractGalaxyTest;
import org.mule.galaxy.util.GalaxyUtils;

public class DeploymentActionTest extends AbstractGalaxyTest {

    /**
     * Not assigned in this class, yet every step of testServers uses it, so it must be set before
     * the test runs.
     */
    protected DeploymentActionDao deploymentActionDao;


    /**
     * Spring XML contexts to load. The classpath*: entry picks up every matching galaxy context
     * file on the classpath, not just the first one found.
     */
    @Override
    protected String[] getConfigLocations() {
        return new String[] {"/META-INF/applicationContext-core.xml",
                "/META-INF/applicationContext-core-extensions.xml",
                "/META-INF/applicationContext-acegi-security.xml",
                "/META-INF/applicationContext-web.xml",
                "/META-INF/applicationContext-cache.xml",
                "classpath*:/META-INF/galaxy-applicationContext.xml",
                "/META-INF/applicationContext-test.xml"};
    }


    public void testServers() throws Exception {
        Item deploymentVersion = registry.newItem("deploymentEntry", getSimpleType()).getItem();
        Item server = registry.newItem("server", getSimpleType()).getItem();

        DeploymentAction action = new DeploymentAction(DeploymentAction.Action.DEPLOY);
        action.setStarted(GalaxyUtils.getCalendarForNow());
        action.setDeploymentVersion(deploymentVersion.getId());
        deploymentActionDao.save(action);

        ServerDeploy serverDeploy = new ServerDeploy();
        serverDeploy.setState(ServerDeploy.State.IN_PROCESS);
        serverDeploy.setServerId(server.getId());
        // The status is attached to the action and then saved on its own; the reload below is
        // expected to reach it through the action.
        action.addServerStatus(serverDeploy);
        deploymentActionDao.save(serverDeploy);

        DeploymentAction action2 = deploymentActionDao.get(action.getId());
        assertNotNull(action2.getStatuses());
        assertEquals(1, action2.getStatuses().size());
        assertTrue(action2.getStatuses().iterator().next() != null);

        // Paging from 0 with a limit of 10 returns the single DEPLOY action saved so far.
        List<DeploymentAction> actions = deploymentActionDao.getActions(deploymentVersion.getId(), 0, 10).getData();
        assertEquals(1, actions.size());

        DeploymentAction latest = deploymentActionDao.getLatestAction(deploymentVersion.getId());
        assertNotNull(latest);

        action = new DeploymentAction(DeploymentAction.Action.UNDEPLOY);
        action.setStarted(GalaxyUtils.getCalendarForNow());
        action.setDeploymentVersion(deploymentVersion.getId());
        deploymentActionDao.save(action);

        // With a second action saved, getLatestAction is expected to return the UNDEPLOY action,
        // compared with equals against the saved object.
        latest = deploymentActionDao.getLatestAction(deploymentVersion.getId());
        assertNotNull(latest);
        assertEquals(action, latest);
    }
}
