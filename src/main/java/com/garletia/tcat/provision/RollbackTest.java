/*
 * Deploys a WAR, replaces it with a version mounted at /foo, then restores the first version and
 * checks that the app answers at its original path again. restore needs the first
 * DeploymentVersion id, which is captured before dv is reassigned to the second version.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.Application;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.Server;
import com.garletia.tcat.agent.Tomcat6xSupport;

import java.util.Arrays;

import org.mule.galaxy.Item;

public class RollbackTest extends AbstractTomcatTest {

    public RollbackTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }

    public void testRollback() throws Exception {
        Server server = createServer();

        Item artifact = importWar();

        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);
        getPostDeployStatus(registry.getItemById(d.getId()));

        String firstId = dv.getId();
        pingTestServlet();

        // add new version
        dv = new DeploymentVersion();
        // Giving the application the path /foo places the same WAR there, so reaching /foo/hello
        // shows that the second version is live.
        dv.addApplication(new Application(artifact, "/foo"));
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);
        waitForSuccessfulDeployment(d.getId());
        
        pingTestServlet("http://localhost:9003/foo/hello");
        
        // Rolling back to the first version should bring the app back to /test/hello, which the
        // last ping checks.
        deploymentService.restore(firstId);
        waitForSuccessfulDeployment(d.getId());

        pingTestServlet("http://localhost:9003/test/hello");
    }
    
    
}
