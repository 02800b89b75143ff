/*
 * Checks how searchDeployments answers queries as one deployment moves from saved to deployed to
 * redeployed, and then as a second, conflicting deployment fails and is undeployed. Plain terms
 * match deployment names by substring, as the "est" query finding "Test" shows. A status: prefix
 * filters by deployment status, and the test expects mixed-case forms such as Deployed and
 * deployed to agree. Every query passes 0 and -1 as the paging arguments and asserts only the
 * total count.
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
import org.mule.galaxy.Results;

public class DeploySearchTest extends AbstractTomcatTest {

    public DeploySearchTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }

    public void testSearch() throws Exception {
        Server server = createServer();
        Item artifact = importWar();
        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        // Passing false only saves the version, so the deployment starts out undeployed and
        // status:Deployed finds nothing yet.
        deploymentService.newDeploymentVersion(d, false);
        
        Results<Deployment> deployments = deploymentService.searchDeployments("Test", 0, -1);
        assertEquals(1, deployments.getTotal());
        deployments = deploymentService.searchDeployments("est", 0, -1);
        assertEquals(1, deployments.getTotal());

        deployments = deploymentService.searchDeployments("nomatch", 0, -1);
        assertEquals(0, deployments.getTotal());
        
        deployments = deploymentService.searchDeployments("status:Deployed", 0, -1);
        assertEquals(0, deployments.getTotal());
        deployments = deploymentService.searchDeployments("status:undeployed", 0, -1);
        assertEquals(1, deployments.getTotal());
        
        deploymentService.doAction(DeploymentAction.Action.DEPLOY, d.getId());
        ServerDeploy status = getPostDeployStatus(d);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());
        
        deployments = deploymentService.searchDeployments("status:Deployed", 0, -1);
        assertEquals(1, deployments.getTotal());
        // An empty query is expected to match every deployment, which here is the single one.
        deployments = deploymentService.searchDeployments("", 0, -1);
        assertEquals(1, deployments.getTotal());
        
        // After a redeploy the deployment must still count as deployed and no longer as
        // undeployed.
        deploymentService.doAction(DeploymentAction.Action.REDEPLOY, d.getId());
        status = getPostDeployStatus(d);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());

        deployments = deploymentService.searchDeployments("status:Deployed", 0, -1);
        assertEquals(1, deployments.getTotal());

        deployments = deploymentService.searchDeployments("status:undeployed", 0, -1);
        assertEquals(0, deployments.getTotal());
        
        // do a deploy which fails
        d = new Deployment();
        d.setName("Test2");
        DeploymentVersion dv2 = new DeploymentVersion();
        dv2.addApplication(artifact);
        dv2.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv2);
        // Test2 puts the same war on the same server as Test, which the test expects to fail.
        deploymentService.newDeploymentVersion(d, true);

        status = getPostDeployStatus(d);
        assertEquals(ServerDeploy.State.FAILED, status.getState());

        // Once Test2 fails, status:failed finds it while Test alone still counts for
        // status:deployed, so each deployment keeps its own status.
        deployments = deploymentService.searchDeployments("status:failed", 0, -1);
        assertEquals(1, deployments.getTotal());
        deployments = deploymentService.searchDeployments("status:deployed", 0, -1);
        assertEquals(1, deployments.getTotal());

        // Undeploying the failed deployment is expected to complete normally.
        deploymentService.doAction(DeploymentAction.Action.UNDEPLOY, d.getId());
        status = getPostDeployStatus(d);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());
        
        // check that it still matches in the search. technically we should check the version, but this semantics is what we have for now
        // we may want to revisit the semantics - should the entire deployment be failed or just this version?
        deployments = deploymentService.searchDeployments("status:Undeployed", 0, -1);
        assertEquals(1, deployments.getTotal());
    }
}
