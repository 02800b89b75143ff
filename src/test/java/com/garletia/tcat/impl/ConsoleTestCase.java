package com.garletia.tcat.impl;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.mule.galaxy.launcher.ConsoleLauncher;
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
        data = new File("target/" + getClass().getSimpleName() + "-" + getName());
        FileUtils.deleteDirectory(data);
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

    protected void tearDown() throws Exception {
        tomcat.stop();
        context.close();
    }

    protected static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
