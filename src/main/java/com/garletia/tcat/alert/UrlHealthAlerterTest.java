/*
 * Checks that saving an active URL_HEALTH alert definition registers a scheduler job for it. The
 * definition targets a new server, sets a 100 ms period, a URL built from the server's first host,
 * and an expected status of 500. After saving, the test lists the scheduler's job names and
 * requires the definition id among them. Only the job's registration is checked; no alert is
 * awaited.
 */
package com.garletia.tcat.alert;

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

import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.quartz.Scheduler;

public class UrlHealthAlerterTest extends AbstractTomcatTest
{
    protected ServerHealthAlerter serverHealthAlerter;
    protected AlertManager alertManager;
    protected Scheduler scheduler;
    
    public UrlHealthAlerterTest()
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
        def.setName("URL health check");
        def.setServerTypeDestinations(Arrays.asList(new ServerTypeDestination(server.getId())));
        def.setSeverity(AlertSeverity.CRITICAL);
        def.setType(AlertDefinitionTypes.URL_HEALTH.getId());
        
        def.setProperty("period.ms", "100");
        // get(0) needs the server to have at least one host, or this throws.
        def.setProperty("url", "http://" + server.getHosts().get(0));
        def.setProperty("expectedStatus", "500");
        
        alertManager.saveAlertDefinitions(def);
        
        String[] names = scheduler.getJobNames(null);
        
        // The job is found by the definition's id, which is read after saving.
        assertTrue(Arrays.asList(names).contains(def.getId()));
    }

    /**
     * Polls at most ten times, 500 ms apart, so it waits about five seconds at most, and it stops
     * early once the total reaches size. The first pass always runs because alerts starts null.
     * The last result is returned even if it is still below size, so callers must check the count
     * themselves.
     */
    private Results<RaisedAlert> waitForAlerts(int size) throws InterruptedException
    {
        Results<RaisedAlert> alerts = null;
        
        for (int i = 0; i < 10 && (alerts == null || alerts.getTotal() < size); i++)
        {
            Thread.sleep(500);

            alerts = alertManager.getRaisedAlerts(null, 0, -1);
        }
        return alerts;
    }

    protected String getMuleConfigLocations() {
        return "mmc-audit-test-config.xml";
    }
}
