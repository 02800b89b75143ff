/*
 * Base for tests that run the console's Spring context alongside an embedded Tomcat with the agent
 * webapp. Subclasses call setTomcatSupport in their constructor. onSetUp then starts Tomcat unless
 * startTomcat was cleared, and onTearDown waits for executor tasks, clears every Ehcache cache and
 * stops Tomcat. The remaining helpers register the local agent as a server, poll deployment
 * status, import the test WAR, build a client keystore and retry HTTP pings until the agent
 * answers.
 */
package com.garletia.tcat.provision;

import com.garletia.common.security.KeyService;
import com.garletia.common.security.TlsConfiguration;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerDeploy;
import com.garletia.tcat.ServerManager;
import com.garletia.tcat.ServerProfileManager;
import com.garletia.tcat.agent.AbstractTomcatSupport;
import com.garletia.tcat.monitoring.tomcat.TcatServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.CacheManager;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardWrapper;
import org.apache.catalina.startup.Embedded;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.test.AbstractGalaxyTest;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springmodules.cache.provider.ehcache.EhCacheFacade;

public abstract class AbstractTomcatTest extends AbstractGalaxyTest {

    protected ServerManager serverManager;

    protected DeploymentService deploymentService;

    protected KeyService keyService;

    protected TlsConfiguration tlsConfiguration;

    protected ServerProfileManager serverProfileManager;

    protected Embedded embedded;
    protected Engine engine;
    protected Host host;

    /**
     * Subclasses that need no servlet container clear this in their constructor. Setup and
     * teardown then skip Tomcat, and host stays null, so getAgentApplicationContext cannot be
     * used.
     */
    protected boolean startTomcat = true;

    protected AbstractTomcatSupport tomcatSupport;

    /**
     * Only read by waitForActiveTasksToComplete to see whether background work is still running.
     */
    protected ThreadPoolTaskExecutor tcatExecutor;

    /**
     * A single HttpClient is shared by every ping from this test instance.
     */
    private HttpClient client;

    protected EhCacheFacade ehcacheProvider;

    public AbstractTomcatTest() {
        super();
        client = new HttpClient();
        // Dependency checking is off, so beans missing for some fields leave those fields null
        // instead of failing the test context.
        setDependencyCheck(false);
        setAutowireMode(AUTOWIRE_BY_NAME);
    }

    public TlsConfiguration getTlsConfiguration() {
        return tlsConfiguration;
    }

    public void setTlsConfiguration(TlsConfiguration tlsConfiguration) {
        this.tlsConfiguration = tlsConfiguration;
    }

    /**
     * Registers the agent by its plain HTTP URL and asserts that the stored agent URL became the
     * HTTPS one on port 51443. A failed registration or a different URL fails the calling test.
     */
    protected Server createServer() throws Exception {
        Server server =
                serverManager.register("Tomcat1", "http://localhost:9003/agent", null);
        assertEquals("https://localhost:51443/agent", server.getAgentUrl());
        return server;
    }

    protected ServerDeploy getPostDeployStatus(String id)
            throws RegistryException, NotFoundException, AccessException {
        return getPostDeployStatus(registry.getItemById(id));
    }

    protected ServerDeploy getPostDeployStatus(Deployment d) throws RegistryException,
            NotFoundException, AccessException {
        return getPostDeployStatus(registry.getItemById(d.getId()));
    }

    /**
     * Polls the latest deployment action of the newest item version up to 1000 times, 100 ms
     * apart, so about 100 s. It returns the first status once it is no longer IN_PROCESS, and null
     * on timeout. Only the first status in the set is examined. After an interrupt the flag is
     * restored, so later sleeps throw at once and the remaining polls run without delay.
     */
    protected ServerDeploy getPostDeployStatus(Item entry) throws RegistryException {
        Item version = entry.getLatestItem();
        
        for (int i = 0; i < 1000; i++) {
            DeploymentAction latest = deploymentService.getLatestAction(version.getId());
            Set<ServerDeploy> statuses = latest.getStatuses();
            if (statuses != null && statuses.size() > 0) {
                ServerDeploy s = statuses.iterator().next();
                if (!ServerDeploy.State.IN_PROCESS.equals(s.getState())) {
                    return s;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    protected Item importWar() throws Exception, FileNotFoundException {
        return importWar("test.war");
    }

    protected Item importWar(String name) throws Exception, FileNotFoundException {
        // Each call opens target/test.war again, relative to the working directory, and imports it
        // as version "1.0" with a generic binary content type.
        return importFile(getTestWar(), name, "1.0", "application/octet-stream");
    }

    protected ServerDeploy assertDeployComplete(Deployment d) throws RegistryException,
            NotFoundException, AccessException {
        // A null status means the 100 s poll timed out, and that is reported as an assertion
        // failure before the state is compared.
        ServerDeploy status = getPostDeployStatus(d);
        assertNotNull(status);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());
        return status;
    }

    protected void waitForSuccessfulDeployment(String id) throws Exception {
        ServerDeploy status = getPostDeployStatus(id);
        assertNotNull(status);
        assertEquals(ServerDeploy.State.COMPLETE, status.getState());
    }

    protected void createKeyStore() throws GeneralSecurityException, IOException {
        KeyStore trustStore = KeyStore.getInstance("JKS");
        // Loading with null initialises an empty in-memory keystore. The private key and
        // certificate from KeyService go in under one alias, and the store is written to
        // ./target/test-client.jks with the same password.
        trustStore.load(null);
        trustStore.setKeyEntry("galaxyPrivate", keyService.getPrivateKey(), "changeit"
                .toCharArray(), new Certificate[] {keyService.getCertificate()});

        FileOutputStream out = new FileOutputStream("./target/test-client.jks");
        trustStore.store(out, "changeit".toCharArray());
        out.close();
    }

    /**
     * Must be called before onSetUp starts Tomcat, because the port, AJP port and agent path are
     * copied only here. Overrides of the three getters take effect only through this call.
     */
    public void setTomcatSupport(AbstractTomcatSupport tomcatSupport) {
        this.tomcatSupport = tomcatSupport;
        tomcatSupport.setPort(getPort());
        tomcatSupport.setAjpPort(getAjpPort());
        tomcatSupport.setWebappAgentPath(getWebappAgentPath());
    }

    /**
     * The ping forces the agent webapp to load before its context is read. The lookup then assumes
     * a context at "/agent" with a "remoting" wrapper whose servlet is a TcatServlet; any other
     * setup gives a null or a ClassCastException.
     */
    protected WebApplicationContext getAgentApplicationContext() throws Exception {
        // force the agent to load...
        pingTestServlet("http://localhost:9003/agent");

        Context agent = (Context) host.findChild("/agent");
        StandardWrapper remoting = (StandardWrapper) agent.findChild("remoting");
        TcatServlet servlet = (TcatServlet) remoting.getServlet();
        WebApplicationContext agentAppContext = servlet.getWebApplicationContext();
        return agentAppContext;
    }

    /**
     * Order matters: with Spring, a bean defined again in a later file replaces the earlier one,
     * so the test contexts listed last can replace core beans.
     */
    protected String[] getConfigLocations() {
        return new String[] {"/META-INF/applicationContext-core.xml",
                "/META-INF/applicationContext-core-extensions.xml",
                "/META-INF/applicationContext-acegi-security.xml",
                "/META-INF/applicationContext-web.xml",
                "/META-INF/applicationContext-cache.xml",
                "classpath*:/META-INF/galaxy-applicationContext.xml",
                "/META-INF/applicationContext-test.xml",
                "classpath*:/META-INF/galaxy-applicationContext-test.xml"};
    }

    protected void onSetUp() throws Exception {
        super.onSetUp();

        // Engine, embedded and host are only set when Tomcat is started, and stay null otherwise.
        if (startTomcat) {
            tomcatSupport.startTomcat();
            engine = tomcatSupport.getEngine();
            embedded = tomcatSupport.getEmbedded();
            host = tomcatSupport.getHost();
        }
    }

    protected void onTearDown() throws Exception {
        // Waiting first keeps running tasks from working against a cleared cache or a stopped
        // Tomcat. The cache manager is a private field of EhCacheFacade, so it is read by
        // reflection and cleared, which stops cached data from carrying into the next test.
        waitForActiveTasksToComplete();
        Field field = EhCacheFacade.class.getDeclaredField("cacheManager");
        ReflectionUtils.makeAccessible(field);
        CacheManager cacheManager = (CacheManager) field.get(ehcacheProvider);
        cacheManager.clearAll();
        if (startTomcat) {
            tomcatSupport.stopTomcat();
        }
        super.onTearDown();
    }

    protected void waitForActiveTasksToComplete() throws InterruptedException {
        // At most 50 checks 100 ms apart, about 5 s. After that the method returns even if tasks
        // are still active.
        int count = 50;
        while (tcatExecutor.getActiveCount() > 0 && count > 0) {
            Thread.sleep(100);
            count--;
        }
    }

    protected String getWebappAgentPath() {
        return "../agent";
    }

    public int getPort() {
        return 9003;
    }

    public int getAjpPort() {
        return 9009;
    }

    protected InputStream getTestWar() throws FileNotFoundException {
        return new FileInputStream(new File("target/test.war"));
    }

    protected String pingTestServlet() throws Exception {
        return pingTestServlet("http://localhost:9003/test/hello");
    }

    protected String pingTestServlet(String urlStr) throws Exception {
        return pingTestServlet(urlStr, 4);
    }

    /**
     * An HTTP 200 returns the body. A status below 500 throws at once, because the catch rethrows
     * when status is positive and below 500. A 5xx, or a failure before any response (status stays
     * 0), is retried after 500 ms until the last attempt rethrows it. For example, with 4
     * attempts, an agent that refuses two connections and then answers 200 returns on the third
     * try after about 1 s.
     */
    protected String pingTestServlet(String urlStr, int times) throws Exception {
        for (int i = 1; i <= times; i++) {
            int status = 0;
            try {
                GetMethod method = new GetMethod(urlStr);
                status = client.executeMethod(method);
                if (method.getStatusCode() == HttpServletResponse.SC_OK) {
                    return method.getResponseBodyAsString();
                } else if (method.getStatusCode() < HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
                    throw new IOException("Could not access service. Status code: "
                                          + method.getStatusCode());
                } else if (i == times) {
                    throw new IOException("Could not access service. Status code: "
                                          + method.getStatusCode());
                }
            } catch (Exception e) {
                if (i == times || (status != HttpServletResponse.SC_OK && status > 0
                                   && status < HttpServletResponse.SC_INTERNAL_SERVER_ERROR)) {
                    throw e;
                }
            }

            Thread.sleep(500);
        }

        // Reached only when times is zero or negative, since the last attempt always returns or
        // throws.
        throw new IllegalStateException();
    }

}
