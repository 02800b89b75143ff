/*
 * Checks that group-wide aggregate OS memory charts produce positive data. It forces the agent's
 * collectors to take samples, adds a newly registered server to the first existing server group,
 * and saves four charts that differ only in their averaging keys. It then reads datasets and most
 * recent values from AggregateStatisticsService for those charts and asserts that each is
 * positive. Sample collection has to happen before the datasets are read, or the first-item
 * lookups find nothing.
 */
package com.garletia.tcat.dashboard;

import com.garletia.common.agent.stats.StatisticsService;
import com.garletia.common.agent.stats.collectors.JvmMemoryStatsCollectorBean;
import com.garletia.common.charts.AggregateStatisticsService;
import com.garletia.common.charts.ChartService;
import com.garletia.tcat.Server;
import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.monitoring.tomcat.beans.stats.collectors.AppStatsCollector;
import com.garletia.tcat.provision.AbstractTomcatTest;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYDataItem;
import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.springframework.web.context.WebApplicationContext;

public class AggregateChartTest extends AbstractTomcatTest {


    /**
     * These fields are not assigned in this class and are expected to be injected by the Spring
     * test base, which the base constructor switches to autowiring by name, so the field names
     * must match bean names.
     */
    protected AggregateStatisticsService aggregateStatisticsService;
    protected StatisticsService statisticsService;
    protected ChartService chartService;

    public AggregateChartTest() {
        // The base constructor runs first and sets up the HTTP client and autowiring.
        // setTomcatSupport then copies port 9003, AJP port 9009 and the agent path into the Tomcat
        // 6 support before onSetUp starts Tomcat.
        super();
        setTomcatSupport(new Tomcat6xSupport());
    }

    
    public void testDefaultDefinitions() throws Exception {
        
        // Without these forced samples the first series could be empty, and reading item 0 below
        // would fail instead of asserting.
        forceInitialStatsCollection();
        
        // test with one server for now
        Server server = createServer();
        // Assumes at least one server group already exists; get(0) throws on an empty list.
        ServerGroup group = serverManager.getServerGroups(false).get(0);
        serverManager.addServersToGroup(Arrays.asList(server.getId()), group.getId());

        ChartDefinition chart = createAggregateChart(group);
        chartService.save(chart);

        // Each call builds a fresh ChartDefinition, so each save stores a separate chart. This one
        // differs from the plain chart only by the "average.constant" key.
        ChartDefinition avgChart = createAggregateChart(group);
        avgChart.getConfiguration().put("average.constant", "10");
        chartService.save(avgChart);
        
        // The last two variants add "average.server.count" or "average.server.count.multiply". The
        // server-constant chart only gets its recent value checked, not a dataset.
        ChartDefinition serverAvgChart = createAggregateChart(group);
        serverAvgChart.getConfiguration().put("average.server.count", "true");
        chartService.save(serverAvgChart);

        ChartDefinition serverConstantAvgChart = createAggregateChart(group);
        serverConstantAvgChart.getConfiguration().put("average.server.count.multiply", "10");
        chartService.save(serverConstantAvgChart);
        Map<String, String> properties = new HashMap<String, String>();
        // The same properties map is reused for all three getDataset calls, so every dataset is
        // read for the "Total" pool.
        properties.put("sp", "Total"); // this is an OS memory usage chart

        DefaultTableXYDataset dataset =
                (DefaultTableXYDataset) aggregateStatisticsService.getDataset(chart.getId(), "memory_usage",
                        properties);
        assertTrue(dataset.getSeriesCount() >= 1);

        DefaultTableXYDataset avgDataset =
            (DefaultTableXYDataset) aggregateStatisticsService.getDataset(avgChart.getId(), "memory_usage",
                    properties);
        assertTrue(avgDataset.getSeriesCount() >= 1);
        
        DefaultTableXYDataset serverAvgChartDataset =
            (DefaultTableXYDataset) aggregateStatisticsService.getDataset(serverAvgChart.getId(), "memory_usage",
                    properties);
        assertTrue(serverAvgChartDataset.getSeriesCount() >= 1);

        
        // Takes the Y value of the first item in the first series of the plain and
        // "average.constant" datasets. The seriesCount >= 1 checks above guard the series index,
        // but not the item index.
        double req = ((XYDataItem) dataset.getSeries(0).getItems().get(0)).getYValue();
        double avgReq = ((XYDataItem) avgDataset.getSeries(0).getItems().get(0)).getYValue();

        // Recent values come back as long, so a fractional average below 1 would show here as 0
        // and fail the > 0 checks.
        long avgRecent = aggregateStatisticsService.getRecentValue(avgChart.getId());
        long serverAvgRecent = aggregateStatisticsService.getRecentValue(serverAvgChart.getId());
        long serverConstantAvgRecent = aggregateStatisticsService.getRecentValue(serverConstantAvgChart.getId());
        
        System.out.println(MessageFormat.format("{0} {1} {2}", req, serverAvgRecent, serverConstantAvgRecent));
        assertTrue(avgRecent > 0);
        assertTrue(serverAvgRecent > 0);
        assertTrue(serverConstantAvgRecent > 0);
        assertTrue(req > 0);
        assertTrue(avgReq > 0);

    }

    /**
     * The destination is built from the group id, an empty string and true. ServerChartTest passes
     * false here when it targets a single server. The metric "memory.pool.Total" goes with the
     * "sp"=Total property used when reading datasets.
     */
    private ChartDefinition createAggregateChart(ServerGroup group) {
        ChartDefinition chart = new ChartDefinition();
        chart.setType(ChartDefinitionTypes.OS_MEMORY_USAGE_CHART.getId());
        chart.setServerTypeDestination(new ServerTypeDestination(group.getId(), "", true));
        chart.setMetric("memory.pool.Total");
        return chart;
    }

    
    /**
     * Must run while Tomcat is up, because getAgentApplicationContext looks up the agent webapp
     * through the embedded host.
     */
    private void forceInitialStatsCollection() throws Exception {
        
        WebApplicationContext agentAppContext = getAgentApplicationContext();

        // force some stats collection
        AppStatsCollector collector = (AppStatsCollector)agentAppContext.getBean("appStatsCollector");
        collector.collect();
        // The memory collector is invoked twice and the application collector once. The beans are
        // looked up by name from the agent's own context, not the console's.
        JvmMemoryStatsCollectorBean memCollector = (JvmMemoryStatsCollectorBean)agentAppContext.getBean("memoryStatsCollector");
        memCollector.collect();
        memCollector.collect();
        
    }


}
