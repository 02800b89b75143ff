/*
 * Integration tests for how charts are tied to servers, portlets and groups. Registering a server
 * is expected to create default server charts with data. A portlet chart saved for one server is
 * counted under getPortletCharts, not under getServerCharts. Re-registering after unregistering
 * yields fresh server charts but no portlet charts. Two JMX thread-count charts, one aimed at
 * "all" and one at the "Production" group, are checked for data after a fixed wait.
 */
package com.garletia.tcat.dashboard;

import com.garletia.common.charts.ChartService;
import com.garletia.tcat.Server;
import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.provision.AbstractTomcatTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;

public class ServerChartTest extends AbstractTomcatTest {

    protected ChartService chartService;

    public ServerChartTest() {
        super();
        setTomcatSupport(new Tomcat6xSupport());
    }

    
    public void testDefaultDefinitions() throws Exception {
        Server server = createServer();

        
        // No charts are saved before this call, so any result comes from registering the server.
        List<ChartDefinition> charts = chartService.getServerCharts(server.getId());

        assertTrue(charts.size() > 0);

        for (ChartDefinition d : charts) {
            // Every default chart must already carry last data right after registration.
            assertNotNull(d.getLastData());
        }

        // Unregistering and registering again checks that the default charts are rebuilt for the
        // new server, not just left over.
        serverManager.unregister(server.getId());

        // recreate and test again
        server = createServer();
        
        charts = chartService.getServerCharts(server.getId());

        assertTrue(charts.size() > 0);
    }

    public void testGlobalDashboardChart() throws Exception {
        Server server = createServer();

        List<ChartDefinition> serverCharts = chartService.getServerCharts(server.getId());

        ChartDefinition chart = new ChartDefinition();
        chart.setType(ChartDefinitionTypes.OS_MEMORY_USAGE_CHART.getId());
        // The false flag marks a single-server destination, unlike the group charts in
        // AggregateChartTest.
        chart.setServerTypeDestination(new ServerTypeDestination(server.getId(), "", false));
        chart.setMetric("memory.pool.Total");
        // The portlet id "123" is what getPortletCharts later uses to find this chart.
        chart.setPortletId("123");
        chart.setUserId(getAdmin().getId());

        chartService.save(chart);

        List<ChartDefinition> charts = chartService.getPortletCharts(chart.getPortletId());

        assertTrue(charts.size() > 0);

        for (ChartDefinition d : charts) {
            assertNotNull(d.getLastData());
        }

        // The server's chart count is unchanged, so a portlet chart does not join the server's own
        // chart list.
        assertEquals(serverCharts.size(), chartService.getServerCharts(server.getId()).size());

        // Unregister the server
        serverManager.unregister(server.getId());

        server = createServer();
        charts = chartService.getPortletCharts(chart.getPortletId());

        // we recreated the server, but this server's charts should not yet be
        // available.
        assertTrue(charts.size() == 0);

        // The re-registered server still gets its default charts, unlike the portlet chart that
        // was bound to the earlier registration.
        charts = chartService.getServerCharts(server.getId());

        assertTrue(charts.size() > 0);
    }

    public void testJmxChartDeployToAll() throws Exception {
        Server server = createServer();

        ChartDefinition d = new ChartDefinition();

        Map<String, String> config = new HashMap<String, String>();
        config.put("jmx.attribute", "ThreadCount");
        config.put("jmx.object.name", "java.lang:type=Threading");
        config.put("jmx.period", "500");
        d.setConfiguration(config);
        d.setName("Threading");
        // The destination id "all" is the only targeting set here; no group flag is set.
        d.getServerTypeDestination().setId("all");

        d.setUnit(ChartDefinition.Unit.NOUNIT);
        d.setUserId(getAdmin().getId());
        d.setType(ChartDefinitionTypes.JMX_ATTRIBUTE_CHART.getId());

        chartService.save(d);

        // The fixed three-second pause gives the agent time to sample the JMX attribute before
        // last data is read. With the "500" period configured above, several sampling periods fit
        // inside it.
        Thread.sleep(3000);

        List<ChartDefinition> charts = chartService.getServerCharts(server.getId());
        // The stored copy is looked up by id because the locally built definition carries no data.
        // If no id matches, d stays the local object and the assertion fails on its missing data.
        for (ChartDefinition chart : charts) {
            if (chart.getId().equals(d.getId())) {
                d = chart;
            }
        }

        assertNotNull(d.getLastData());
    }
    
    public void testJmxChartForServerGroup() throws Exception {
        Server server = createServer();
        // Depends on a group named "Production" existing in the test registry; a null group would
        // throw on getId.
        ServerGroup group = serverManager.getServerGroupByName("Production");
        serverManager.addServersToGroup(Arrays.asList(server.getId()), group.getId());

        ChartDefinition d = new ChartDefinition();

        Map<String, String> config = new HashMap<String, String>();
        config.put("jmx.attribute", "ThreadCount");
        config.put("jmx.object.name", "java.lang:type=Threading");
        config.put("jmx.period", "500");
        d.setConfiguration(config);
        d.setName("Threading");
        // Unlike the "all" case, this destination is the group id with the group flag set. The
        // chart is then found through its portlet rather than through the server.
        d.getServerTypeDestination().setId(group.getId());
        d.getServerTypeDestination().setGroup(true);

        d.setUnit(ChartDefinition.Unit.NOUNIT);
        d.setUserId(getAdmin().getId());
        d.setType(ChartDefinitionTypes.JMX_ATTRIBUTE_CHART.getId());
        d.setPortletId("123");

        chartService.save(d);

        Thread.sleep(3000);

        List<ChartDefinition> charts = chartService.getPortletCharts(d.getPortletId());
        for (ChartDefinition chart : charts) {
            if (chart.getId().equals(d.getId())) {
                d = chart;
            }
        }

        assertNotNull(d.getLastData());
    }

}
