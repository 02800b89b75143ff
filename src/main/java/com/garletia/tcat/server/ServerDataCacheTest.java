/*
 * Integration test of the server data cache. It deploys a WAR to a newly created server, opens a
 * session through a test servlet, and then checks per-server statistics, per-group statistics and
 * the aggregated webapp status. The order matters: the deployment must complete and
 * updateStatistics must run before session counts are read, and the server must be added to a
 * group before that group's aggregates are queried. It then stops and restarts the deployed
 * application through the cache and checks that the aggregated status follows each change.
 */
package com.garletia.tcat.server;

import com.garletia.common.agent.system.SystemInformation;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.Server;
import com.garletia.tcat.WebappStatus;
import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.monitoring.api.ApplicationsService;
import com.garletia.tcat.monitoring.api.ContextService;
import com.garletia.tcat.monitoring.tomcat.model.SessionStatistics;
import com.garletia.tcat.provision.AbstractTomcatTest;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.Item;
import org.mule.galaxy.ee.common.dto.ServerGroup;

public class ServerDataCacheTest extends AbstractTomcatTest {

    protected ServerDataCacheImpl serverDataCache;
    protected ApplicationsService applicationsService;
    protected ContextService contextService;

    public ServerDataCacheTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }
    
    public void testStats() throws Exception {
        Server server = createServer();
        // The server must be reported up before anything is deployed to it.
        assertTrue(serverManager.isServerUp(server.getId()));
        
        Item artifact = importWar();
        Deployment d = new Deployment();
        d.setName("Test");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        
        deploymentService.newDeploymentVersion(d, true);
        // The deployment must be complete before the servlet on port 9003 is pinged, or no session
        // could be opened.
        assertDeployComplete(d);

        // ping to establish a session
        pingTestServlet("http://localhost:9003/test/session");
        
        // update and grab our session stats
        serverDataCache.updateStatistics();
        SessionStatistics stats = serverDataCache.getSessionStatistics(server.getId());
        assertNotSame(0, stats.getActiveSessions());

        // get the system info
        SystemInformation sysInfo = serverDataCache.getSystemInformation(server.getId());
        assertNotNull(sysInfo);
        assertNotSame(0, sysInfo.getFreeMemory());

        // get the stats again
        stats = serverDataCache.getSessionStatistics(server.getId());
        assertNotSame(0, stats.getActiveSessions());

        // grab a server group
        List<ServerGroup> groups = serverManager.getServerGroups(false);
        // Uses whichever group comes first; all the aggregate queries below pass only this group's
        // id.
        ServerGroup group = groups.get(0);
        serverManager.addServersToGroup(Arrays.asList(server.getId()), group.getId());
        
        // get aggregated statistics for the group
        stats = serverDataCache.getAggregatedSessionStatistics(Arrays.asList(group.getId()));
        assertNotSame(0, stats.getActiveSessions());

        Collection<WebappStatus> webapps = serverDataCache.getAggregatedWebapps(Arrays.asList(group.getId()));
        // Exactly one webapp is expected for the group: started on one server, with the one
        // session opened by the earlier ping.
        assertEquals(1, webapps.size());
        
        WebappStatus status = webapps.iterator().next();
        assertEquals(1, status.getStarted());
        assertEquals(0, status.getDown());
        assertEquals(0, status.getStopped());
        
        assertEquals(d.getName(), status.getDeploymentName());
        assertEquals(1, status.getSessions());
        
        // Returns a map from each failing server to its exception; every entry is printed before
        // the test asserts that the map is empty.
        Map<Server, Exception> exs = serverDataCache.stopApplications(d.getId(), status.getName());
        for (Exception e : exs.values()) {
            e.printStackTrace();
        }
        assertEquals(0, exs.size());

        // get status again
        webapps = serverDataCache.getAggregatedWebapps(Arrays.asList(group.getId()));
        assertEquals(1, webapps.size());
        // status here still holds the entry read before the stop; only its name is checked, and
        // that name is reused later to restart the application.
        assertEquals("test", status.getName());

        status = webapps.iterator().next();
        assertEquals(0, status.getStarted());
        assertEquals(0, status.getDown());
        assertEquals(1, status.getStopped());
        
        // grab all webapps across all groups
        webapps = serverDataCache.getAggregatedWebapps(null);
        // Querying all groups still yields exactly one webapp.
        assertEquals(1, webapps.size());
        
        // start up the app again
        serverDataCache.startApplications(d.getId(), status.getName());

        // After the restart, the same group query must again report one started instance.
        webapps = serverDataCache.getAggregatedWebapps(Arrays.asList(group.getId()));
        assertEquals(1, webapps.size());
        status = webapps.iterator().next();
        assertEquals(1, status.getStarted());
    }
    
}
