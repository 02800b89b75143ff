// Stands in for the Tcat agent (the management web app at /agent of a managed Tomcat); not the real agent.
package com.garletia.agent;

import com.garletia.common.agent.system.RuntimeInformation;
import com.garletia.common.agent.system.SystemInformation;
import com.garletia.tcat.ConnectorInfo;
import com.garletia.tcat.monitoring.api.SystemService;
import com.garletia.tcat.monitoring.api.TomcatInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.util.ServerInfo;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The JVM and Tomcat of the agent. Environment variables are kept in conf/environment.properties of its base folder.
 */
public class SystemServiceImpl implements SystemService {

    private final Log log = LogFactory.getLog(getClass());

    private final Agent agent;

    public SystemServiceImpl(Agent agent) {
        this.agent = agent;
    }

    public boolean isJvmRestartEnabled() {
        return agent.getRestart() != null;
    }

    public synchronized Map<String, String> getEnvironmentVariables() throws IOException {
        Properties properties = new Properties();
        File file = getEnvironmentFile();
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
        Map<String, String> variables = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            variables.put(name, properties.getProperty(name));
        }
        if (!variables.containsKey("JAVA_OPTS")) {
            // the options this Tomcat's JVM runs with
            String javaOpts = System.getenv("JAVA_OPTS");
            if (javaOpts == null) {
                StringBuilder options = new StringBuilder();
                for (String argument : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                    options.append(options.length() == 0 ? "" : " ").append(argument);
                }
                javaOpts = options.toString();
            }
            variables.put("JAVA_OPTS", javaOpts);
        }
        return variables;
    }

    public synchronized void saveEnvironmentVariables(Map<String, String> environmentVariables, File environmentFile)
            throws IOException {
        Properties properties = new Properties();
        for (Map.Entry<String, String> e : environmentVariables.entrySet()) {
            if (e.getValue() != null) {
                properties.setProperty(e.getKey(), e.getValue());
            }
        }
        File file = environmentFile != null ? environmentFile : getEnvironmentFile();
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, "Environment variables of the Tomcat");
        } finally {
            out.close();
        }
    }

    private File getEnvironmentFile() {
        return new File(agent.getConfDir(), "environment.properties");
    }

    public SystemInformation getSysInfo() {
        Runtime runtime = Runtime.getRuntime();
        SystemInformation info = new SystemInformation();
        info.setMaxMemory(runtime.maxMemory());
        info.setFreeMemory(runtime.freeMemory());
        info.setTotalMemory(runtime.totalMemory());
        info.setCpuCount(runtime.availableProcessors());
        info.setWorkingDir(System.getProperty("user.dir"));
        File appBase = new File(agent.getHost().getAppBase());
        if (!appBase.isAbsolute()) {
            appBase = new File(System.getProperty("catalina.base"), appBase.getPath());
        }
        info.setAppBase(appBase.getPath());
        info.setConfigBase(agent.getConfDir().getPath());
        info.setServerInfo(ServerInfo.getServerInfo());

        Map<String, String> properties = new HashMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames()) {
            properties.put(name, System.getProperty(name));
        }
        info.setSystemProperties(properties);

        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        RuntimeMXBean vm = ManagementFactory.getRuntimeMXBean();
        RuntimeInformation runtimeInformation = new RuntimeInformation();
        runtimeInformation.setOsName(os.getName());
        runtimeInformation.setOsVersion(os.getVersion());
        runtimeInformation.setVmVendor(vm.getVmVendor());
        runtimeInformation.setStartTime(vm.getStartTime());
        runtimeInformation.setUptime(vm.getUptime());
        runtimeInformation.setProcessCpuTime(os.getProcessCpuTime());
        runtimeInformation.setCommittedVirtualMemorySize(os.getCommittedVirtualMemorySize());
        runtimeInformation.setTotalPhysicalMemorySize(os.getTotalPhysicalMemorySize());
        runtimeInformation.setFreePhysicalMemorySize(os.getFreePhysicalMemorySize());
        runtimeInformation.setTotalSwapSpaceSize(os.getTotalSwapSpaceSize());
        runtimeInformation.setFreeSwapSpaceSize(os.getFreeSwapSpaceSize());
        info.setRuntimeInformation(runtimeInformation);
        return info;
    }

    public String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    public TomcatInformation getTomcatInfo() {
        List<ConnectorInfo> connectors = new ArrayList<ConnectorInfo>();
        for (Connector c : agent.getEmbedded().findConnectors()) {
            ConnectorInfo connector = new ConnectorInfo();
            connector.setPort(c.getPort());
            connector.setScheme(c.getScheme());
            connector.setProtocol(c.getProtocol());
            connectors.add(connector);
        }
        TomcatInformation info = new TomcatInformation();
        info.setServerType(ServerInfo.getServerInfo());
        info.setConnectors(connectors);
        return info;
    }

    /**
     * Restarts the Tomcat in this JVM shortly after answering.
     */
    public void restartJvm(String options) {
        final Runnable restart = agent.getRestart();
        if (restart == null) {
            throw new IllegalStateException("This Tomcat can't be restarted");
        }
        Thread thread = new Thread("Tomcat restart") {
            public void run() {
                try {
                    Thread.sleep(500);
                    restart.run();
                } catch (Exception e) {
                    log.error("Could not restart the Tomcat", e);
                }
            }
        };
        // not the class loader of the calling web app, which the restart stops
        thread.setContextClassLoader(SystemServiceImpl.class.getClassLoader());
        thread.start();
    }
}
