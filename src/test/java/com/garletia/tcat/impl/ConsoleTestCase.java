package com.garletia.tcat.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.launcher.ConsoleLauncher;
import org.mule.galaxy.type.Type;
import org.mule.galaxy.type.TypeManager;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.garletia.agent.ManagedTomcat;

/** The console's wiring on a fresh data folder of the test, and a managed Tomcat on free loopback ports. */
public abstract class ConsoleTestCase extends TestCase {

    protected ClassPathXmlApplicationContext context;
    protected ServerManagerImpl serverManager;
    protected ManagedTomcat tomcat;
    protected File data;
    protected int http;
    protected int ajp;
    protected int https;

    protected void setUp() throws Exception {
        // One folder for each class and test method, wiped first, so no test sees data from an
        // earlier run.
        data = new File("target/" + getClass().getSimpleName() + "-" + getName());
        FileUtils.deleteDirectory(data);
        // Set before the context is built, because it reads them; they are JVM-wide and stay set
        // for later tests.
        System.setProperty("galaxy.data", data.getAbsolutePath());
        System.setProperty("tcat.mdns.address", "127.0.0.1");
        context = new ClassPathXmlApplicationContext(ConsoleLauncher.CONFIG_LOCATIONS);
        serverManager = (ServerManagerImpl) context.getBean("serverManager");
        http = freePort();
        ajp = freePort();
        https = freePort();
        tomcat = new ManagedTomcat(new File(data, "tomcat"), http, ajp, https, "127.0.0.1");
        tomcat.start();
    }

    /** A test that stops them itself sets the context to null. */
    protected void tearDown() throws Exception {
        // Tomcat is stopped before the context it talks to is closed.
        if (context != null) {
            tomcat.stop();
            context.close();
        }
    }

    /** A zip (a WAR) of the given entry names and texts. */
    protected static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Arguments alternate name, then text; an odd count throws an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        // Closing writes the end of the archive, so the bytes are only complete afterwards.
        zip.close();
        return bytes.toByteArray();
    }

    /** A WAR whose one servlet (Tomcat's default servlet) serves hello.txt. */
    protected static byte[] war(String hello) throws IOException {
        return zip("WEB-INF/web.xml", "<web-app><servlet><servlet-name>files</servlet-name>"
                + "<servlet-class>org.apache.catalina.servlets.DefaultServlet</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>files</servlet-name><url-pattern>/</url-pattern></servlet-mapping>"
                + "</web-app>", "hello.txt", hello);
    }

    /** A new version of the artifact of that name in the workspace (the artifact is made when missing). */
    protected Item addFile(Item workspace, String name, String version, byte[] content) throws Exception {
        TypeManager types = (TypeManager) context.getBean("typeManager");
        Item artifact;
        // A missing artifact is signalled by NotFoundException, which is the cue to create it.
        try {
            artifact = workspace.getItem(name);
        } catch (NotFoundException e) {
            artifact = workspace.newItem(name, types.getTypeByName("Artifact")).getItem();
        }
        Map<String, Object> props = new HashMap<String, Object>();
        // The content goes in as a pair of stream and MIME type.
        props.put("artifact", new Object[] {new ByteArrayInputStream(content), "application/octet-stream"});
        return artifact.newItem(version, types.getTypeByName("Artifact Version"), props).getItem();
    }

    /** A new workspace in the one of the path (null: at the root). */
    protected Item addWorkspace(String path, String name) throws Exception {
        Registry registry = (Registry) context.getBean("registry");
        Type workspace = ((TypeManager) context.getBean("typeManager")).getTypeByName("Workspace");
        return (path == null ? registry.newItem(name, workspace) : registry.getItemByPath(path).newItem(name, workspace))
                .getItem();
    }

    /**
     * Port 0 lets the system choose. The socket is closed before the caller binds the port, so
     * another process can take it in between.
     */
    protected static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
