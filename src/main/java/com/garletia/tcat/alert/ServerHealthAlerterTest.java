/*
 * Checks that unregistering a server removes both the server-down alert it raised and the alert
 * definition that targeted it. The test saves an active critical SERVER_DOWN definition for a new
 * server and raises one alert by passing a health event to the alerter. It then unregisters the
 * server, waits, and expects no raised alerts and a NotFoundException when the definition is
 * looked up by id.
 */
package com.garletia.tcat.alert;

import com.garletia.common.server.ServerHealthEvent;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertManager;
import com.garletia.console.alert.AlertSeverity;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.console.alert.ServerHealthAlerter;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;
import com.garletia.tcat.Server;
import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.provision.AbstractTomcatTest;

import java.util.Arrays;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;

public class ServerHealthAlerterTest extends AbstractTomcatTest
{
    protected ServerHealthAlerter serverHealthAlerter;
    protected AlertManager alertManager;
    
    public ServerHealthAlerterTest()
    {
        super();
        setTomcatSupport(new Tomcat6xSupport());
    }
    
    public void testAlerts() throws Exception 
    {
        Server server = createServer();
        
        AlertDefinition def = new AlertDefinition();
        def.setActive(true);
        def.setDescription("desc");
        def.setName("Server down");
        def.setServerTypeDestinations(Arrays.asList(new ServerTypeDestination(server.getId())));
        def.setSeverity(AlertSeverity.CRITICAL);
        def.setType(AlertDefinitionTypes.SERVER_DOWN.getId());

        alertManager.saveAlertDefinitions(def);
        
        assertEquals(0, alertManager.getRaisedAlerts(null, 0, 100).getTotal());
        
        ServerHealthEvent event = new ServerHealthEvent(server.getId(), false);
        serverHealthAlerter.onServerHealthEvent(event);
        
        Results<RaisedAlert> raised = alertManager.getRaisedAlerts(null, 0, 100);
        assertEquals(1, raised.getTotal());
        
        // unregister server, should clean up the server down alert
        serverManager.unregister(server.getId());

        // The cleanup is given a fixed one-second window. If it takes longer, the count below is
        // still 1 and the test fails.
        Thread.sleep(1000);

        raised = alertManager.getRaisedAlerts(null, 0, 100);
        assertEquals(0, raised.getTotal());
        
        // the alert definition should be gone as well
        try
        {
            // Passing depends on this lookup throwing NotFoundException, which returns from the
            // test. A normal return falls through to fail, and any other exception propagates.
            alertManager.getAlertDefinition(def.getId());
        }
        catch (NotFoundException e)
        {
            // expected
            return;
        }
        
        fail("Alert definition should've been deleted");
    }

    protected String getMuleConfigLocations() {
        // This class returns a fixed configuration resource name rather than computing one.
        return "mmc-audit-test-config.xml";
    }
}
