/*
 * Imports a WAR and saves 55 versions of one deployment, each holding that WAR and an empty server
 * list. It then reloads the deployment and expects 50 versions, so the service must keep no more
 * than that many.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.agent.Tomcat6xSupport;

import java.util.ArrayList;

import org.mule.galaxy.Item;

public class ExpireDeploymentVersionsTest extends AbstractTomcatTest {

    public ExpireDeploymentVersionsTest() {
        super();
        setTomcatSupport(new Tomcat6xSupport());
    }

    public void testExpiringOfOldDeployments() throws Exception {
        Item artifact = importWar();

        Deployment d = new Deployment();
        d.setName("Test");

        for (int i = 0; i < 55; i++) {

            DeploymentVersion dv = new DeploymentVersion();
            dv.addApplication(artifact);
            dv.setServerIds(new ArrayList<String>());
            d.setLatest(dv);

            deploymentService.newDeploymentVersion(d, true);
        }

        d = deploymentService.getDeployment(d.getId(), true);

        assertEquals(50, d.getVersions().size());

    }

}
