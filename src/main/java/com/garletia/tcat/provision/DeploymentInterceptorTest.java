/*
 * Checks that a DeploymentInterceptor registered with the deployment service can change a war's
 * expanded contents before the app is served. The interceptor writes a test.txt file containing
 * "hello" into the expanded directory, and the war is then deployed to a Tomcat 6 server. The test
 * fetches that file over HTTP and checks that the single stored version reports a successful
 * status.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.Application;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentInterceptor;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.Server;
import com.garletia.tcat.agent.Tomcat6xSupport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.mule.galaxy.Item;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;

public class DeploymentInterceptorTest extends AbstractTomcatTest {
    public DeploymentInterceptorTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }

    public void testDeployInterceptors() throws Exception {
        DeploymentInterceptor interceptor = new DeploymentInterceptor() {
            // An IOException is printed and not rethrown, so a failed write shows up only later,
            // when the HTTP check fails.
            public boolean intercept(DeploymentVersion deploymentVersion, Server server,
                                     Application application, File expandedWarPath) {
                try {
                    FileWriter writer = new FileWriter(new File(expandedWarPath, "test.txt"));
                    writer.write("hello");
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
        };

        // Registered before the deployment is created, so it applies to this deploy.
        deploymentService.addDeploymentInterceptor(interceptor);

        Server server = createServer();
        Item artifact = importWar();
        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        deploymentService.newDeploymentVersion(d, true);

        Results<Deployment> deps = deploymentService.getDeployments(0, 10);
        assertEquals(1, deps.getData().size());

        getPostDeployStatus(d.getId());

        // check that our file was added
        assertEquals("hello", pingTestServlet("http://localhost:9003/test/test.txt"));

        d = deploymentService.getDeployment(d.getId(), true);

        List<DeploymentVersion> versions = d.getVersions();
        assertEquals(1, versions.size());

        DeploymentVersion dv2 = versions.get(0);
        // The statuses are compared as strings, so only their text forms must agree.
        assertEquals(DeploymentStatus.SUCCESSFUL.toString(), dv2.getStatus().toString());
        assertEquals("Deploy Successful", d.getStatusText());

    }
}
