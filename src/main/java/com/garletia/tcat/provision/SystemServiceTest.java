/*
 * Checks the Tomcat information that SystemService reports for a server created during setup.
 * onSetUp runs the base setup, creates a server and records its id with RemoteContext.setServerId
 * before testConnectors queries systemService.
 */
package com.garletia.tcat.provision;

import com.garletia.common.remoting.RemoteContext;
import com.garletia.tcat.ConnectorInfo;
import com.garletia.tcat.Server;
import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.monitoring.api.SystemService;
import com.garletia.tcat.monitoring.api.TomcatInformation;

import java.util.List;

public class SystemServiceTest extends AbstractTomcatTest {

    protected SystemService systemService;
    
    public SystemServiceTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }
    
    @Override
    protected void onSetUp() throws Exception {
        // The base setup runs first so that its initialization is done before createServer is
        // called.
        super.onSetUp();

        Server server = createServer();

        RemoteContext.setServerId(server.getId());
    }
    
    public void testConnectors() throws Exception {
        TomcatInformation tcInfo = systemService.getTomcatInfo();
        assertNotNull(tcInfo);
        // The server type must begin with "Apache Tomcat"; the message shows the reported type
        // when it does not.
        assertTrue("Wrong server type: " + 
                tcInfo.getServerType(), tcInfo.getServerType().startsWith("Apache Tomcat"));
        List<ConnectorInfo> connectors = tcInfo.getConnectors();
        assertNotNull(connectors);
        // At least two connectors are required, not just one; only the first one is then checked
        // for a protocol, a scheme and a positive port.
        assertTrue(connectors.size() > 1);
        
        ConnectorInfo connectorInfo = connectors.get(0);
        
        assertNotNull(connectorInfo.getProtocol());
        assertNotNull(connectorInfo.getScheme());
        assertTrue(connectorInfo.getPort() > 0);
    }
}
