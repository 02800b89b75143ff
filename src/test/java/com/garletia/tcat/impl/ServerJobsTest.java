package com.garletia.tcat.impl;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.AlreadyPairedException;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;

import com.garletia.agent.Agent;
import com.garletia.agent.ManagedTomcat;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.tcat.DiscoveredServer;
import com.garletia.tcat.Server;
import com.garletia.tcat.monitoring.api.SystemService;

/** The server jobs through the console's wiring, with managed Tomcats on loopback ports. */
public class ServerJobsTest extends ConsoleTestCase {

    /**
     * Groups are looked up by name. "Production" and "Test" are among the groups created when the
     * console first starts.
     */
    private String groupId(String name) throws Exception {
        return serverManager.getServerGroupByName(name).getId();
    }

    /**
     * Sets the target server before calling, so each call reads that server's agent.
     */
    private Map<String, String> agentEnvironment(String serverId) throws Exception {
        RemoteContext.setServerId(serverId);
        return ((SystemService) context.getBean("systemService")).getEnvironmentVariables();
    }

    /**
     * Registering over HTTP still leaves an HTTPS agent URL. The hosts are listed in the order
     * http, ajp, https.
     */
    public void testRegisterByUrl() throws Exception {
        Server server = serverManager.register("one", "http://localhost:" + http + "/agent",
                                               Arrays.asList(groupId("Production")));
        assertEquals("https://localhost:" + https + "/agent", server.getAgentUrl());
        assertEquals(Arrays.asList("http://localhost:" + http, "ajp://localhost:" + ajp, "https://localhost:" + https),
                     server.getHosts());
        assertTrue(serverManager.getServer(server.getId()).getHealth().getLastStatus().equals("ok"));
        assertEquals("Production", server.getGroups().get(0).getName());
        // JAVA_OPTS being readable shows the console and agent are paired.
        assertTrue(agentEnvironment(server.getId()).containsKey("JAVA_OPTS"));

        // A second registration of the same agent throws AlreadyPairedException. A URL with no
        // agent behind it throws PairingException.
        try {
            serverManager.register("again", "http://localhost:" + http + "/agent", null);
            fail("registered twice");
        } catch (AlreadyPairedException expected) {
        }
        try {
            serverManager.register("none", "http://localhost:" + http + "/nothing", null);
            fail("registered a URL with no agent");
        } catch (PairingException expected) {
        }
    }

    /**
     * Waits up to 40 × 500 ms = 20 s for the agent to be discovered.
     */
    public void testDiscoveredServerRegistersOverAjp() throws Exception {
        tomcat.stop();
        // no HTTP connector: the first host the agent announces is its AJP one
        tomcat = new ManagedTomcat(new File(data, "ajp-tomcat"), -1, ajp, https, "127.0.0.1");
        tomcat.start();
        DiscoveredServer discovered = null;
        for (int i = 0; i < 40 && discovered == null; i++) {
            List<DiscoveredServer> servers = serverManager.getDiscoveredServers(0, 10);
            if (servers.isEmpty()) {
                Thread.sleep(500);
            } else {
                discovered = servers.get(0);
            }
        }
        assertNotNull("nothing discovered", discovered);
        assertEquals("ajp://127.0.0.1:" + ajp, discovered.getHosts().get(0));
        // The first argument is an offset. Starting at 1 returns one server fewer than starting at
        // 0.
        assertEquals(serverManager.getDiscoveredServers(0, 100).size() - 1, serverManager.getDiscoveredServers(1, 100).size());

        // The result maps a discovered id to the error it raised, so an empty map means every
        // registration succeeded.
        Map<String, Exception> errors = serverManager.register(Collections.singletonMap(discovered.getId(), "found"), null);
        assertTrue(errors.toString(), errors.isEmpty());
        Server server = serverManager.getServerByName("found", false);
        assertEquals("https://127.0.0.1:" + https + "/agent", server.getAgentUrl());
        // A registered server leaves the discovered list.
        assertTrue(serverManager.getDiscoveredServers(0, 10).isEmpty());
    }

    /**
     * The server's variables are added to the agent's environment. JAVA_OPTS is still there after
     * CATALINA_OPTS is set.
     */
    public void testServersAndGroups() throws Exception {
        Server server = serverManager.register("one", "http://localhost:" + http + "/agent", null);
        ServerGroup web = new ServerGroup();
        web.setName("Web");
        String webId = serverManager.saveServerGroup(web);
        assertEquals("Web", serverManager.getServerGroup(webId).getName());

        Map<String, String> env = new HashMap<String, String>();
        env.put("CATALINA_OPTS", "-Dx=1");
        server.setName("renamed");
        server.setEnvironmentVariables(env);
        server.setGroups(Arrays.asList(serverManager.getServerGroup(webId)));
        serverManager.saveServer(server);
        assertEquals("-Dx=1", agentEnvironment(server.getId()).get("CATALINA_OPTS"));
        assertTrue(agentEnvironment(server.getId()).containsKey("JAVA_OPTS"));

        // Arguments are the group id, an offset and a maximum. The renamed server is found under
        // its new name.
        assertEquals("renamed", serverManager.getServersForGroup(webId, 0, 10, null).getData().get(0).getName());
        assertEquals(0, serverManager.getServerCount(groupId("Test")));
        assertEquals(1, serverManager.getTotalServerCount());
        // Suggestions match on the start of the name: "ren" finds "renamed".
        List<ServerTypeDestination> suggested = serverManager.suggestServers("ren", 10);
        assertEquals("renamed", suggested.get(0).getName());

        // Adding to Test and removing from Web are independent. After both, the server is counted
        // only in Test.
        serverManager.addServersToGroup(Arrays.asList(server.getId()), groupId("Test"), false);
        assertEquals(1, serverManager.getServerCount(groupId("Test")));
        serverManager.removeServersFromGroup(Arrays.asList(server.getId()), webId, false);
        assertEquals(0, serverManager.getServerCount(webId));

        // A deleted group no longer appears in getServerGroups(true).
        serverManager.deleteServerGroup(webId);
        for (ServerGroup g : serverManager.getServerGroups(true)) {
            assertFalse(g.getName().equals("Web"));
        }
    }

    /**
     * Unregistering deletes the console certificate on the agent and returns null here. The same
     * Tomcat can then be paired again, this time by its AJP URL, which still resolves to the HTTPS
     * agent URL.
     */
    public void testUnregister() throws Exception {
        Server server = serverManager.register("one", "http://localhost:" + http + "/agent", null);
        assertTrue(tomcat.getAgent().getConsoleCertificateFile().exists());
        assertNull(serverManager.unregisterServers(Arrays.asList(server.getId())));
        assertFalse(tomcat.getAgent().getConsoleCertificateFile().exists());
        assertEquals(0, serverManager.getTotalServerCount());

        server = serverManager.register("ajp", "ajp://localhost:" + ajp + "/agent", null);
        assertEquals("https://localhost:" + https + "/agent", server.getAgentUrl());
    }

    /**
     * A restart replaces the Tomcat's Agent object. Waits up to 40 × 250 ms = 10 s for the new
     * one.
     */
    public void testHealthAndRestart() throws Exception {
        Server server = serverManager.register("one", "http://localhost:" + http + "/agent", null);
        Agent before = tomcat.getAgent();
        serverManager.restartServerNow(server.getId());
        for (int i = 0; i < 40 && tomcat.getAgent() == before; i++) {
            Thread.sleep(250);
        }
        assertNotSame("not restarted", before, tomcat.getAgent());
        Map<String, String> env = null;
        // Calls fail while the agent is starting, so failures are retried for up to another 10 s.
        for (int i = 0; i < 40 && env == null; i++) {
            try {
                env = agentEnvironment(server.getId());
            } catch (Exception stillStarting) {
                Thread.sleep(250);
            }
        }
        assertTrue("still paired after the restart", env.containsKey("JAVA_OPTS"));

        tomcat.stop();
        // The check runs in the calling thread. The status is "down" and lastChecked is set as
        // soon as checkServers returns.
        serverManager.checkServers();
        assertFalse(serverManager.isServerUp(server.getId()));
        Server down = serverManager.getServer(server.getId());
        assertEquals("down", down.getHealth().getLastStatus());
        assertNotNull(down.getHealth().getLastChecked());

        tomcat.start();
        serverManager.checkServers();
        assertTrue(serverManager.isServerUp(server.getId()));
        assertEquals("ok", serverManager.getServer(server.getId()).getHealth().getLastStatus());
    }
}
