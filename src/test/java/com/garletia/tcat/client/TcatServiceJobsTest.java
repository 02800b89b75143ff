package com.garletia.tcat.client;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.mule.galaxy.Item;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.SunThread;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.client.ui.BasePropertyMap;

import com.garletia.agent.ManagedTomcat;
import com.garletia.tcat.WebappStatus;
import com.garletia.tcat.dto.ApplicationRef;
import com.garletia.tcat.dto.FollowedFile;
import com.garletia.tcat.dto.LogDestination;
import com.garletia.tcat.dto.ServerProfile;
import com.garletia.tcat.dto.TCatServerHealthPortletInfo;
import com.garletia.tcat.dto.WebApplication;
import com.garletia.tcat.dto.WebApplicationAttribute;
import com.garletia.tcat.impl.ConsoleTestCase;

/** The console service's calls, against a managed Tomcat with a deployed test WAR and a session opened on it. */
public class TcatServiceJobsTest extends ConsoleTestCase {

    /** The test WAR's servlet: opens a session and counts visits in a context attribute. */
    public static class SessionServlet extends HttpServlet {
        /**
         * Opening the session here is what makes the session count 1, and the body written back is
         * the id that listWebAppSessions must return. The "visits" attribute is the one the
         * context test later removes.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            req.getSession().setAttribute("user", "ann");
            getServletContext().setAttribute("visits", "1");
            resp.getWriter().print(req.getSession().getId());
        }
    }

    public static class PassFilter implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                throws IOException, ServletException {
            chain.doFilter(req, resp);
        }

        public void destroy() {
        }
    }

    private TcatServiceImpl tcat;
    private String serverId;
    private String deploymentId;
    private String testGroup;
    private String session;

    protected void setUp() throws Exception {
        super.setUp();
        tcat = (TcatServiceImpl) context.getBean("tcatService");
        // The last group named "Test" wins; if there is none, testGroup stays null and both the
        // registration and the deployment get a list holding null.
        for (ServerGroup g : tcat.getServerGroups(false)) {
            if (g.getName().equals("Test")) {
                testGroup = g.getId();
            }
        }
        // Registering into the group is what lets the deployment below, which targets the group
        // rather than the server, reach this Tomcat.
        serverId = tcat.register("one", "http://localhost:" + http + "/agent", Arrays.asList(testGroup));
        Item war = addFile(addWorkspace(null, "Applications"), "app.war", "1", zip("WEB-INF/web.xml",
                "<web-app><filter><filter-name>pass</filter-name><filter-class>" + PassFilter.class.getName()
                + "</filter-class></filter><filter-mapping><filter-name>pass</filter-name><url-pattern>/*</url-pattern>"
                + "</filter-mapping><servlet><servlet-name>session</servlet-name><servlet-class>"
                + SessionServlet.class.getName() + "</servlet-class></servlet><servlet-mapping><servlet-name>session"
                + "</servlet-name><url-pattern>/session</url-pattern></servlet-mapping></web-app>"));
        Deployment d = new Deployment();
        d.setName("app");
        DeploymentVersion dv = new DeploymentVersion();
        dv.setApplications(Arrays.asList(new ApplicationRef(war.getId(), "app.war", "1", war.getPath(), "app")));
        dv.setServerIds(Arrays.asList(testGroup));
        d.setLatest(dv);
        deploymentId = tcat.saveDeployment(d, true);
        // Polls at most 100 times 200 ms, which is 20 s, and does not fail on its own; if the app
        // never becomes available, the request below fails instead.
        for (int i = 0; i < 100 && (app() == null || !app().isAvailable()); i++) {
            Thread.sleep(200);
        }
        // Exactly one request, so exactly one session; the tests assert a session count of 1.
        session = IOUtils.toString(new URL("http://127.0.0.1:" + http + "/app/session").openStream(), "UTF-8");
    }

    /**
     * Reads only the response code, so a 404 is returned as a number rather than thrown, and the
     * connection is always released.
     */
    private int status(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + http + path).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Asks the server again on every call, so each assertion sees the current state; null when
     * "/app" is not listed.
     */
    private WebApplication app() throws Exception {
        for (WebApplication a : tcat.listWebApplications(serverId, true)) {
            if ("/app".equals(a.getContext())) {
                return a;
            }
        }
        return null;
    }

    public void testWebApplicationsAndTheirContexts() throws Exception {
        assertEquals(1, app().getSessionCount());
        assertEquals("app", app().getDeployments().get(0).getName());
        WebApplication detail = tcat.getWebApplication(serverId, "/app");
        assertEquals(1, detail.getServletCount());
        assertEquals(session, tcat.listWebAppSessions(serverId, "/app", false).get(0).getId());
        assertEquals("/session", tcat.listServletDetails(serverId, "/app").get(0).getMappings().get(0));
        assertEquals("/session", tcat.listServletMappings(serverId, "/app").get(0).getUrl());
        assertEquals(PassFilter.class.getName(), tcat.listFilterDetails(serverId, "/app").get(0).getClazz());
        assertEquals("/*", tcat.listFilterMappings(serverId, "/app").get(0).getUrl());

        assertTrue(attributes().contains("visits"));
        tcat.removeContextAttribute(serverId, "/app", null, "visits");
        assertFalse(attributes().contains("visits"));

        // Stopping must turn the servlet into a 404, while a reload must leave it answering 200.
        tcat.stopContext(serverId, "/app");
        assertEquals(404, status("/app/session"));
        tcat.startContext(serverId, "/app");
        assertEquals(200, status("/app/session"));
        tcat.reloadContext(serverId, Arrays.asList("/app"));
        assertEquals(200, status("/app/session"));

        // The same stop, start and reload cycle, addressed through the deployment instead of the
        // server.
        tcat.stopWebapps(deploymentId, Arrays.asList("/app"));
        assertEquals(404, status("/app/session"));
        tcat.startWebapps(deploymentId, Arrays.asList("/app"));
        assertEquals(200, status("/app/session"));
        tcat.reloadWebapps(deploymentId, Arrays.asList("/app"));
        assertEquals(200, status("/app/session"));
    }

    private List<String> attributes() throws Exception {
        List<String> names = new ArrayList<String>();
        for (WebApplicationAttribute a : tcat.listWebAppContextAttributes(serverId, "/app")) {
            names.add(a.getName());
        }
        return names;
    }

    public void testThreadsPropertiesRuntimeEnvironmentAndLogs() throws Exception {
        assertFalse(tcat.getThreadPools(serverId).isEmpty());

        // Listing, inspecting and killing this thread through the service only works if the
        // managed Tomcat runs in the test's own JVM; the property checks below rely on that too.
        Thread sleeper = new Thread("sleeper") {
            public void run() {
                try {
                    // Sleeps far longer than the test runs, so only the kill can end it within the
                    // 5 s join.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // killed
                }
            }
        };
        sleeper.start();
        boolean listed = false;
        for (SunThread t : tcat.listThreads(serverId)) {
            // The |= keeps the flag true once the thread has been seen.
            listed |= t.getName().equals("sleeper");
        }
        assertTrue(listed);
        assertEquals("sleeper", tcat.getThreadStackResult(serverId, "" + sleeper.getId()).getThreadName());
        tcat.killThread(serverId, "" + sleeper.getId());
        sleeper.join(5000);
        assertFalse(sleeper.isAlive());

        Map<String, String> properties = new HashMap<String, String>();
        for (BasePropertyMap p : tcat.listSystemProperties(serverId)) {
            properties.put(p.getKey(), p.getValue());
        }
        assertEquals(System.getProperty("java.version"), properties.get("java.version"));
        assertEquals(System.getProperty("os.name"), tcat.getRuntimeInformation(serverId).getOsName());

        tcat.saveEnvironmentVariables(serverId, Collections.singletonMap("CATALINA_OPTS", "-Dx=1"), null);
        assertEquals("-Dx=1", tcat.getEnvironmentVariables(serverId).get("CATALINA_OPTS"));

        LogDestination log = tcat.getLogDestinations(serverId).get(0);
        FollowedFile followed = tcat.followLog(serverId, log.getLongFileName(), 0);
        assertTrue(followed.getSize() > 0);
        assertFalse(followed.getLines().isEmpty());
        // Following from the size just returned must yield no new lines.
        assertEquals(0, tcat.followLog(serverId, log.getLongFileName(), followed.getSize()).getLines().size());
    }

    public void testDataCacheAndPortlets() throws Exception {
        // Polls up to 50 times 200 ms, which is 10 s, because the health data does not show the
        // session until the check has run.
        serverManager.checkServers();
        TCatServerHealthPortletInfo health = null;
        for (int i = 0; i < 50 && (health == null || health.getActiveSessions() < 1); i++) {
            Thread.sleep(200);
            health = tcat.getServerHealthPortlet(null, 0, 10);
        }
        assertEquals(1, health.getActiveSessions());
        assertNotNull(health.getServers().getData().get(0).getRuntimeInfo());
        assertNotNull(tcat.getServerOverviewPortlet(serverId).getRuntimeInfo());

        WebappStatus webapp = tcat.getWebappPortletInfo(Arrays.asList(testGroup)).getData().get(0);
        assertEquals("app", webapp.getName());
        assertEquals(1, webapp.getStarted());
        assertEquals(1, webapp.getSessions());
        assertEquals("app", tcat.getDeploymentPortlet(Arrays.asList(testGroup), 0, 10).getData().get(0).getName());
        assertEquals("app", tcat.getServerDeploymentPortlet(serverId, 0, 10).getData().get(0).getName());
    }

    public void testProfilesAndFailures() throws Exception {
        ServerProfile profile = new ServerProfile();
        profile.setName("web");
        profile.setFileset("/Profiles");
        String id = tcat.saveServerProfile(profile, false);
        assertEquals("web", tcat.getServerProfile(id).getName());
        tcat.setProfileForServers(Arrays.asList(serverId), id);
        assertEquals(id, tcat.getServer(serverId).getProfileId());

        try {
            // No server has this id, so the call must fail with an RPCException rather than return
            // null.
            tcat.getWebApplication("nothing$1", "/app");
            fail("an unknown server answered");
        } catch (RPCException expected) {
        }

        // A second Tomcat on its own free ports, to be found by discovery on the loopback address
        // set in the base setUp.
        ManagedTomcat two = new ManagedTomcat(new File(data, "two"), freePort(), freePort(), freePort(), "127.0.0.1");
        two.start();
        try {
            int discovered = 0;
            // Up to 40 rounds of 500 ms, which is 20 s.
            for (int i = 0; i < 40 && discovered == 0; i++) {
                Thread.sleep(500);
                discovered = tcat.getDiscoveredServers(0, 100).getData().size();
            }
            assertTrue("nothing discovered", discovered > 0);
            // The total must not depend on the page size: a page of one starting at 1 reports as
            // many as the page of 100 holds, assuming fewer than 100 were found.
            assertEquals("a page of one counts them all", tcat.getDiscoveredServers(0, 100).getData().size(),
                    tcat.getDiscoveredServers(1, 1).getTotalLength());
        } finally {
            // Stopped even when an assertion fails, so the second Tomcat does not outlive the
            // test.
            two.stop();
        }
    }
}
