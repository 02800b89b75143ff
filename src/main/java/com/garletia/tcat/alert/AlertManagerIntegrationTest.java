/*
 * Integration tests checking that an active, critical SERVER_DOWN alert definition raises an alert
 * once a server health event comes in, and that raised alerts can be counted overall, filtered by
 * server group and summarized as statistics. Each test creates a server, adds it to the
 * "Production" group, saves the definition and confirms that nothing is raised yet. It then passes
 * a ServerHealthEvent carrying false straight to the alerter and counts the raised alerts. The
 * first test points the definition at the server itself, and the second points it at the group.
 */
package com.garletia.tcat.alert;

import com.garletia.common.server.ServerHealthEvent;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertManager;
import com.garletia.console.alert.AlertSeverity;
import com.garletia.console.alert.AlertStatistics;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.console.alert.ServerHealthAlerter;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;
import com.garletia.tcat.Server;
import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.provision.AbstractTomcatTest;

import java.util.Arrays;

import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;

public class AlertManagerIntegrationTest extends AbstractTomcatTest
{
    protected ServerHealthAlerter serverHealthAlerter;
    protected AlertManager alertManager;
    
    public AlertManagerIntegrationTest() {
        super();
        setTomcatSupport(new Tomcat6xSupport());
    }
    
    public void testAlertsForServer() throws Exception
    {
        Server server = createServer();
        ServerGroup group = serverManager.getServerGroupByName("Production");
        ServerGroup otherGroup = serverManager.getServerGroupByName("Development");
        
        // Group membership is set before any alert is raised, because the group-filtered queries
        // below expect the alert under Production and not under Development.
        serverManager.addServersToGroup(Arrays.asList(server.getId()), group.getId());
        
        AlertDefinition def = new AlertDefinition();
        def.setActive(true);
        def.setDescription("desc");
        def.setName("Server down");
        // A destination built from the server id alone ties this definition to that one server.
        def.setServerTypeDestinations(Arrays.asList(new ServerTypeDestination(server.getId())));
        def.setSeverity(AlertSeverity.CRITICAL);
        def.setType(AlertDefinitionTypes.SERVER_DOWN.getId());

        alertManager.saveAlertDefinitions(def);
        
        // This is the baseline: nothing is raised before the health event, so the count of 1 below
        // comes from the event alone.
        assertEquals(0, alertManager.getRaisedAlerts(null, 0, 100).getTotal());
        
        ServerHealthEvent event = new ServerHealthEvent(server.getId(), false);
        // The event is given directly to the alerter, so the alert is raised within this call and
        // can be counted on the next line.
        serverHealthAlerter.onServerHealthEvent(event);
        
        Results<RaisedAlert> raised = alertManager.getRaisedAlerts(null, 0, 100);
        assertEquals(1, raised.getTotal());

        raised = alertManager.getRaisedAlertsForGroups(Arrays.asList(group.getId()), 0, 100);
        assertEquals(1, raised.getTotal());
        
        raised = alertManager.getRaisedAlertsForGroups(Arrays.asList(otherGroup.getId()), 0, 100);
        // Development never had this server added, so filtering by it returns none of the alert.
        assertEquals(0, raised.getTotal());
        
        // alerts regardless of group
        raised = alertManager.getRaisedAlertsForGroups(null, 0, 100);
        assertEquals(1, raised.getTotal());
        
        // Statistics for Production reflect the single alert: total 1, critical 1 because the
        // definition's severity is CRITICAL, fatal 0, and unread 1 until it is marked.
        AlertStatistics stats = alertManager.getAlertStatistics(Arrays.asList(group.getId()));
        
        assertEquals(1, stats.getTotal());
        assertEquals(1, stats.getCritical());
        assertEquals(0, stats.getFatal());
        assertEquals(1, stats.getUnread());
        
        // This marks all raised alerts as read rather than only Production's, which is why unread
        // drops from 1 to 0 for the group.
        alertManager.markAllRaisedAlertsAsRead();
        
        stats = alertManager.getAlertStatistics(Arrays.asList(group.getId()));
        assertEquals(0, stats.getUnread());
    }
    
    public void testAlertsForGroup() throws Exception
    {
        Server server = createServer();
        ServerGroup group = serverManager.getServerGroupByName("Production");
        
        serverManager.addServersToGroup(Arrays.asList(server.getId()), group.getId());
        
        AlertDefinition def = new AlertDefinition();
        def.setActive(true);
        def.setDescription("desc");
        def.setName("Server down");
        // This destination is built from the group's id, name and true instead of a server id. The
        // server's event still raises the alert through the membership set above.
        def.setServerTypeDestinations(Arrays.asList(new ServerTypeDestination(group.getId(), 
            group.getName(), true)));
        def.setSeverity(AlertSeverity.CRITICAL);
        def.setType(AlertDefinitionTypes.SERVER_DOWN.getId());

        alertManager.saveAlertDefinitions(def);
        
        assertEquals(0, alertManager.getRaisedAlerts(null, 0, 100).getTotal());
        
        ServerHealthEvent event = new ServerHealthEvent(server.getId(), false);
        serverHealthAlerter.onServerHealthEvent(event);
        
        Results<RaisedAlert> raised = alertManager.getRaisedAlerts(null, 0, 100);
        assertEquals(1, raised.getTotal());
    }
}
