/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.launcher;

import java.io.File;
import java.net.InetAddress;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.ServerFactory;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Embedded;
import org.springframework.web.servlet.DispatcherServlet;

import com.garletia.agent.Agent;

/**
 * Starts the console: an embedded Tomcat 6 on 127.0.0.1 whose console context loads the host's beans with the
 * plug-ins' ones and serves their web controllers, with the console's own local agent at /agent (its HTTPS
 * connector on its own port).
 * Settings (system properties): galaxy.port (default 8080), galaxy.httpsPort (default 8443),
 * galaxy.data (default ./galaxy-data), tcat.mdns.address (default 127.0.0.1).
 */
public class ConsoleLauncher {

    /** The Spring files of the host and of every plug-in. */
    public static final String[] CONFIG_LOCATIONS = {
        "classpath:/META-INF/galaxy-host.xml", "classpath*:/META-INF/galaxy-applicationContext.xml"};

    private final Embedded embedded = new Embedded();
    private StandardContext console;
    private Agent agent;

    public void start(int port, int httpsPort, File base) throws Exception {
        new File(base, "webapps/console").mkdirs();
        embedded.setCatalinaHome(base.getAbsolutePath());
        Engine engine = embedded.createEngine();
        // the engine name is the JMX domain that maps the web apps deployed later: one of its own each start
        engine.setName("console-" + port);
        engine.setDefaultHost("localhost");
        Host host = embedded.createHost("localhost", new File(base, "webapps").getAbsolutePath());
        ((StandardHost) host).setWorkDir(new File(base, "work").getAbsolutePath());
        engine.addChild(host);
        console = (StandardContext) embedded.createContext("", new File(base, "webapps/console").getAbsolutePath());
        console.addParameter("contextConfigLocation", CONFIG_LOCATIONS[0] + " " + CONFIG_LOCATIONS[1]);
        console.addApplicationListener("org.springframework.web.context.ContextLoaderListener");
        console.addLifecycleListener(new LifecycleListener() {
            public void lifecycleEvent(LifecycleEvent event) {
                // the web controllers of the plug-ins (beans named after their URL) answer under /
                if (Lifecycle.START_EVENT.equals(event.getType())) {
                    Wrapper wrapper = console.createWrapper();
                    wrapper.setName("dispatcher");
                    wrapper.setServletClass(DispatcherServlet.class.getName());
                    wrapper.addInitParameter("contextConfigLocation", "");
                    console.addChild(wrapper);
                    console.addServletMapping("/", "dispatcher");
                }
            }
        });
        host.addChild(console);
        embedded.addEngine(engine);
        agent = new Agent(new File(base, "agent"));
        agent.mount(embedded, host);
        embedded.addConnector(embedded.createConnector("127.0.0.1", port, false));
        embedded.addConnector(agent.createHttpsConnector("127.0.0.1", httpsPort));
        // the Tomcat's server holds the console's service, as Catalina's does
        ServerFactory.getServer().addService(embedded);
        embedded.start();
        agent.announce(InetAddress.getByName(System.getProperty("tcat.mdns.address", "127.0.0.1")));
    }

    public Context getConsole() {
        return console;
    }

    public void stop() throws Exception {
        agent.stopAnnouncing();
        embedded.stop();
        ServerFactory.getServer().removeService(embedded);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("galaxy.port", "8080"));
        File data = new File(System.getProperty("galaxy.data", "galaxy-data"));
        System.setProperty("galaxy.data", data.getAbsolutePath());
        ConsoleLauncher launcher = new ConsoleLauncher();
        launcher.start(port, Integer.getInteger("galaxy.httpsPort", 8443).intValue(), new File(data, "tomcat"));
        if (!launcher.getConsole().getAvailable()) {
            System.err.println("The console did not start; see the log above.");
            launcher.stop();
            System.exit(1);
        }
        System.out.println("Console running on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }
}
