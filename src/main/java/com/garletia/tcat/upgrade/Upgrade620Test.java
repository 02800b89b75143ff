/*
 * Checks that a 6.2.0 data directory can be used. The constructor copies the sample data from
 * src/test/upgrade into target, replacing any earlier copy, and points the galaxy.data system
 * property at the copy before any test runs. testUpgrade then expects exactly one server and one
 * deployment, saves a renamed version of that deployment, and checks that a deployment action was
 * recorded for it.
 */
package com.garletia.tcat.upgrade;

import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.Server;
import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.impl.DeploymentActionDao;
import com.garletia.tcat.provision.AbstractTomcatTest;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.mule.galaxy.Results;

public class Upgrade620Test extends AbstractTomcatTest {

    protected DeploymentActionDao deploymentActionDao;

    public Upgrade620Test() throws IOException {
        setTomcatSupport(new Tomcat6xSupport());
        
        try {
            File dest = new File("./target/tcat-data-6.2.0");
            // Deleting first keeps leftover files from an earlier run out of the fresh copy.
            if (dest.exists()) {
                FileUtils.deleteDirectory(dest);
            }
            dest.mkdirs();
            
            File src = new File("./src/test/upgrade/tcat-data-6.2.0");
            
            assertTrue(src.exists());
            FileUtils.copyDirectory(src, dest);
            
            // The canonical path is absolute, so it does not depend on the working directory.
            System.setProperty("galaxy.data", dest.getCanonicalPath());

        } catch (IOException e) {
            // The failure is printed and then rethrown, so the test class cannot be constructed
            // without its data.
            e.printStackTrace();
            throw e;

        }        
    }
    
    public void testUpgrade() throws Exception {
        // A null group with the first page of ten must give a total of exactly one server.
        Results<Server> results = serverManager.getServersForGroup(null, 0, 10, null);
        assertEquals(1, results.getTotal());
        
        Results<Deployment> deployments = deploymentService.getDeployments(0, 1);
        assertEquals(1, deployments.getTotal());
        
        Deployment d = deployments.getData().get(0);
        d.setName("renamed");
        assertNotNull(d.getLatest());
        assertNotNull(d.getLatest().getApplications());
        deploymentService.newDeploymentVersion(d, false);

        DeploymentAction latest = deploymentActionDao.getLatestActionForDeployment(d.getId());
        assertNotNull(latest);
    }
}
