/*
 * Shared registration scenario for server-discovery tests. doServerRegistration waits for
 * discovery, keeps only servers whose host is a local interface address, and registers the single
 * match as "TC1". It then checks the registry entry under /Provisioning/Servers, checks that
 * pairing the same agent URL again raises AlreadyPairedException, and finally unregisters the
 * server. The filter is also available to subclasses.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.DiscoveredServer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.mule.galaxy.Item;
import org.mule.galaxy.ee.common.dto.AlreadyPairedException;
import org.mule.galaxy.util.GalaxyUtils;

public abstract class AbstractServerRegistrationTest extends AbstractTomcatTest {

    protected void doServerRegistration() throws Exception {
        List<DiscoveredServer> servers = serverManager.getDiscoveredServers(0, 100);

        // The latch is used only as a countdown: up to 30 polls, 500 ms apart, so roughly 15 s
        // before giving up. An empty list after that fails the size assertion below.
        CountDownLatch latch = new CountDownLatch(30);
        while (servers.size() == 0 && latch.getCount() > 0) {
            latch.countDown();
            Thread.sleep(500);

            servers = serverManager.getDiscoveredServers(0, 100);
        }

        // There should only be one!
        System.out.println("Servers:");
        for (DiscoveredServer s:servers) {
            System.out.println(s.getId() + " - " + s.getHosts());
        }

        // Servers discovered on other machines are dropped, so the count of one holds even on a
        // shared network.
        servers = filterNonLocalhostServers(servers);

        // there should be one server
        assertEquals(1, servers.size());
        DiscoveredServer si = servers.get(0);

        // Registers by discovered id with the display name "TC1". The returned map holds a failure
        // per id, so an empty map means every registration succeeded.
        Map<String, Exception> results =
                serverManager.register(GalaxyUtils.asMap(si.getId(), "TC1"), null);
        assertEquals(0, results.size());

        Item item = registry.getItemByPath("/Provisioning/Servers");
        assertNotNull(item);

        List<Item> items = item.getItems();
        // Exactly one item is expected, which needs the registry to hold no other provisioned
        // servers at this point.
        assertEquals(1, items.size());

        Item server = items.iterator().next();

        assertEquals(tomcatSupport.getServerVersion(), server.getProperty("server.type"));
        assertNotNull(server.getProperty("server.hosts"));
        
        // The unchecked casts assume the item's properties hold a String map and a String list;
        // any other type fails with ClassCastException.
        Map<String, String> config = (Map<String, String>) server.getProperty("server.configuration");
        assertNotNull(config);

        assertTrue(config.containsKey("contextPath"));

        List<String> hosts = (List<String>) server.getProperty("server.hosts");
        try {
            // Pairing the first host's agent URL a second time must be rejected, because that
            // agent is already paired with "TC1".
            serverManager.register("test", hosts.get(0) + "/agent", null);

            fail("Should throw an AlreadyPairedExcetion");
        } catch (AlreadyPairedException e) {
            // all is good
        }

        servers = serverManager.getDiscoveredServers(0, 100);

        servers = filterNonLocalhostServers(servers);

        // Unregistering at the end lets later tests start with no provisioned servers.
        serverManager.unregister(server.getId());
    }

    /**
     * Keeps only the discovered servers whose host matches an address of one
     * of the local network interfaces.
     */
    protected List<DiscoveredServer> filterNonLocalhostServers(List<DiscoveredServer> servers)
        throws SocketException {
        List<DiscoveredServer> filteredServers = new ArrayList();
        for (Iterator itr = servers.iterator(); itr.hasNext();) {
            DiscoveredServer s = (DiscoveredServer) itr.next();
            System.out.println("Found server at " + s.getHost() + " with hosts " + s.getHosts());
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
                NetworkInterface i = e.nextElement();
                for (Enumeration<InetAddress> ie = i.getInetAddresses(); ie.hasMoreElements();) {
                    InetAddress addr = ie.nextElement();
                    if (addr.getHostAddress().equals(s.getHost())) {
                        filteredServers.add(s);
                    }
                }
            }
        }
        return filteredServers;
    }

}
