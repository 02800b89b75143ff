// Stands in for the Tcat agent (the management web app at /agent of a managed Tomcat); not the real agent.
package com.garletia.agent;

import com.caucho.hessian.server.HessianSkeleton;
import com.garletia.common.agent.file.FileService;
import com.garletia.common.agent.thread.ThreadsService;
import com.garletia.common.security.KeyService;
import com.garletia.common.security.TlsConfiguration;
import com.garletia.tcat.monitoring.api.ApplicationsService;
import com.garletia.tcat.monitoring.api.ContainerLogsService;
import com.garletia.tcat.monitoring.api.ContextService;
import com.garletia.tcat.monitoring.api.StatusService;
import com.garletia.tcat.monitoring.api.SystemService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Embedded;
import org.apache.catalina.util.ServerInfo;

/**
 * The /agent context of an embedded Tomcat: pairing with a console (POST /agent/pair, /agent/unpair) and the
 * services the console calls with Hessian at /agent/remoting/&lt;ServiceName&gt;, over the HTTPS connector with the
 * paired console's certificate. Its files live in its base folder: conf/ holds its key store, the paired console's
 * certificate and the environment variables.
 */
public class Agent {

    public static final String VERSION = "6.0.0";

    private final File baseDir;

    private final KeyService keyService;

    private Embedded embedded;

    private Host host;

    private JmDNS jmdns;

    private Runnable restart;

    private final Manager manager = new Manager(this);

    private final Map<String, HessianSkeleton> services = new HashMap<String, HessianSkeleton>();

    public Agent(File baseDir) {
        this.baseDir = baseDir.getAbsoluteFile();
        this.keyService = new KeyService(getConfDir());
        services.put("SystemService", new HessianSkeleton(new SystemServiceImpl(this), SystemService.class));
        services.put("FileService", new HessianSkeleton(new FileServiceImpl(this), FileService.class));
        services.put("ApplicationsService",
                new HessianSkeleton(new ApplicationsServiceImpl(this), ApplicationsService.class));
        services.put("ContextService", new HessianSkeleton(new ContextServiceImpl(this), ContextService.class));
        services.put("StatusService", new HessianSkeleton(new StatusServiceImpl(this), StatusService.class));
        services.put("ThreadsService", new HessianSkeleton(new ThreadsServiceImpl(this), ThreadsService.class));
        services.put("ContainerLogsService",
                new HessianSkeleton(new ContainerLogsServiceImpl(this), ContainerLogsService.class));
    }

    /**
     * Adds the /agent context to a host of the given Tomcat.
     */
    public Context mount(Embedded embedded, Host host) {
        this.embedded = embedded;
        this.host = host;
        File docBase = new File(baseDir, "webapps/agent");
        docBase.mkdirs();
        final StandardContext context = (StandardContext) embedded.createContext("/agent", docBase.getPath());
        context.setWorkDir(new File(baseDir, "work/agent").getPath());
        context.setParentClassLoader(Agent.class.getClassLoader());
        context.addLifecycleListener(new LifecycleListener() {
            public void lifecycleEvent(LifecycleEvent event) {
                // each stop of the context drops its servlets: add ours on each start
                if (Lifecycle.START_EVENT.equals(event.getType())) {
                    Wrapper wrapper = context.createWrapper();
                    wrapper.setName("agent");
                    wrapper.setServletClass(AgentServlet.class.getName());
                    context.addChild(wrapper);
                    context.addServletMapping("/*", "agent");
                    context.getServletContext().setAttribute(Agent.class.getName(), Agent.this);
                }
            }
        });
        host.addChild(context);
        return context;
    }

    /**
     * An HTTPS connector with the agent's own self-signed key, accepting any client certificate (the agent checks
     * it against the paired console's).
     */
    public Connector createHttpsConnector(String address, int port) throws Exception {
        Connector connector = embedded.createConnector(address, port, true);
        String keyStore = keyService.getKeyStoreFile().getPath();
        connector.setProperty("keystoreFile", keyStore);
        connector.setProperty("keystorePass", KeyService.PASSWORD);
        connector.setProperty("keystoreType", KeyService.KEYSTORE_TYPE);
        connector.setProperty("clientAuth", "want");
        // Tomcat takes the trust manager class only along with a trust store
        connector.setProperty("truststoreFile", keyStore);
        connector.setProperty("truststorePass", KeyService.PASSWORD);
        connector.setProperty("truststoreType", KeyService.KEYSTORE_TYPE);
        connector.setProperty("trustManagerClassName", TlsConfiguration.TrustAllManager.class.getName());
        return connector;
    }

    /**
     * Announces the agent over mDNS ("_tcat._tcp.local.") on the given address only, with the TXT entries the
     * console reads: instanceId, type, agentVersion, connectors ("port-scheme-protocol,..." in the Tomcat's order),
     * pairable and contextPath. The announced port is the first connector's.
     */
    public void announce(InetAddress address) throws IOException {
        StringBuilder connectors = new StringBuilder();
        for (Connector c : embedded.findConnectors()) {
            if (connectors.length() > 0) {
                connectors.append(',');
            }
            connectors.append(c.getPort()).append('-').append(c.getScheme()).append('-').append(c.getProtocol());
        }
        String instanceId = address.getHostAddress() + "-" + getHttpsPort();
        Map<String, String> txt = new HashMap<String, String>();
        txt.put("instanceId", instanceId);
        txt.put("type", ServerInfo.getServerInfo());
        txt.put("agentVersion", VERSION);
        txt.put("connectors", connectors.toString());
        txt.put("pairable", "true");
        txt.put("contextPath", "/agent");

        jmdns = JmDNS.create(address, "tcat-" + instanceId);
        jmdns.registerService(ServiceInfo.create("_tcat._tcp.local.", "tcat-" + instanceId,
                embedded.findConnectors()[0].getPort(), 0, 0, txt));
    }

    public void stopAnnouncing() throws IOException {
        if (jmdns != null) {
            jmdns.close();
            jmdns = null;
        }
    }

    /**
     * The port of the HTTPS connector, -1 if none.
     */
    public int getHttpsPort() {
        for (Connector c : embedded.findConnectors()) {
            if ("https".equals(c.getScheme())) {
                return c.getPort();
            }
        }
        return -1;
    }

    public HessianSkeleton getService(String name) {
        return services.get(name);
    }

    public Manager getManager() {
        return manager;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public File getConfDir() {
        return new File(baseDir, "conf");
    }

    public File getConsoleCertificateFile() {
        return new File(getConfDir(), "console.pem");
    }

    /**
     * What restarts the Tomcat (none: no restart).
     */
    public Runnable getRestart() {
        return restart;
    }

    public void setRestart(Runnable restart) {
        this.restart = restart;
    }

    public Embedded getEmbedded() {
        return embedded;
    }

    public Host getHost() {
        return host;
    }
}
