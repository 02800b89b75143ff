/*
 * Registers the embedded test Tomcat after the shared pairing and registration steps. The test
 * polls discovery until at least one server appears and keeps only localhost entries. It then
 * registers that single server under the name TC1 and expects no errors back.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.DiscoveredServer;
import com.garletia.tcat.agent.Tomcat6xSupport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.mule.galaxy.util.GalaxyUtils;

public class RegisterServerTest extends AbstractServerRegistrationTest {

    public RegisterServerTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }

    public void testServerPairingAndRegistration() throws Exception {
        doServerRegistration();

        // Since the test tomcat server resides on one host,
        // we should see 1 made available. (Itself)
        List<DiscoveredServer> servers = serverManager.getDiscoveredServers(0, 100);
        // The latch only counts attempts: 30 polls 500 ms apart give discovery about 15 seconds.
        // If nothing appears, the loop ends and the size assertion below fails.
        CountDownLatch latch = new CountDownLatch(30);
        while (servers.size() == 0 && latch.getCount() > 0) {
            latch.countDown();
            Thread.sleep(500);
            servers = serverManager.getDiscoveredServers(0, 100);
        }

        System.out.println("Servers:");
        for (DiscoveredServer s : servers) {
            System.out.println(s.getId() + " - " + s.getHosts());
        }

        servers = filterNonLocalhostServers(servers);

        // Let's try and manually register the server.
        assertEquals(1, servers.size());
        DiscoveredServer si = servers.get(0);

        // register returns the failures as exceptions in a map, so an empty map means success. The
        // exceptions are printed before the assertion so that a failure shows its cause.
        Map<String, Exception> results = serverManager.register(GalaxyUtils.asMap(si.getId(), "TC1"), null);
        for (Exception e : results.values()) {
            e.printStackTrace();
        }
        assertEquals(0, results.size());

    }

}
