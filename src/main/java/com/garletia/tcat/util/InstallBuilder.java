/*
 * Sets up an installation by pulling its collaborators from a Spring application context once, in
 * the constructor, and sharing them through fields with every method. Each public method does one
 * setup step and returns the same builder, so calls can be chained. Repository files become
 * artifact items, server profiles are imported into workspaces under /Profiles, and deployments
 * are built from items and servers looked up by path or name when the call is made. Registering
 * the console agent needs the HTTP port of the running Tomcat, which getAgentPort finds by one of
 * two lookup paths chosen from the server version.
 */
package com.garletia.tcat.util;

import com.garletia.discovery.DiscoveryEngine;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.DiscoveredServer;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerManager;
import com.garletia.tcat.ServerProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.catalina.ServerFactory;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.util.ServerInfo;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NewItemResult;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.TypeManager;
import org.springframework.context.ApplicationContext;

/**
 * Adds repository files, server profiles, deployments and the console agent.
 */
public class InstallBuilder {

    protected ServerManager serverManager;
    protected ServerProfileManager serverProfileManager;
    protected final ApplicationContext applicationContext;
    protected Registry registry;
    protected TypeManager typeManager;
    protected DeploymentService deploymentService;
    protected DiscoveryEngine<DiscoveredServer> discoveryEngine;

    /**
     * Each collaborator is looked up by bean name here, so a missing bean or one of the wrong type
     * fails in the constructor rather than in a later call.
     */
    public InstallBuilder(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;

        serverManager = (ServerManager) applicationContext.getBean("serverManager");
        serverProfileManager = (ServerProfileManager) applicationContext.getBean("serverProfileManager");
        registry = (Registry) applicationContext.getBean("registry");
        typeManager = (TypeManager) applicationContext.getBean("typeManager");
        deploymentService = (DeploymentService) applicationContext.getBean("deploymentService");
        discoveryEngine = (DiscoveryEngine) applicationContext.getBean("jmdnsDiscoveryEngine");
    }

    public InstallBuilder addDeployment(String name, List<String> wars, List<String> serverNames, boolean deployOnSave)
        throws AccessException, NotFoundException, RegistryException, DuplicateItemException, PolicyException {
        // Passing null group names skips the group loop, so the deployment targets only the named
        // servers.
        return addDeployment(name, wars, serverNames, null, deployOnSave);
    }

    public InstallBuilder addDeployment(String name, List<String> wars, List<String> serverNames, 
                                        List<String> groupNames, boolean deployOnSave)
            throws AccessException, NotFoundException, RegistryException, DuplicateItemException, PolicyException {

        // Builds one new version that holds the applications and target servers, then saves it as
        // the deployment's latest version.
        Deployment d = new Deployment();
        d.setName(name);

        DeploymentVersion dv = new DeploymentVersion();
        if (wars != null) {
            for (String war : wars) {
                // Each WAR entry is a registry path resolved when this runs, so the file must
                // already be in the repository, for example through addRepositoryFile.
                dv.addApplication(registry.getItemByPath(war));
            }
        }

        if (serverNames != null) {
            for (String serverName : serverNames) {
                Server server = serverManager.getServerByName(serverName, false);

                // The version records both the server's id and the name it was looked up by.
                dv.addServer(server.getId(), serverName);
            }
        }
        
        if (groupNames != null) {
            for (String groupName : groupNames) {
                ServerGroup group = serverManager.getServerGroupByName(groupName);

                // Groups contribute only their id, through addServerId rather than addServer.
                dv.addServerId(group.getId());
            }
        }
        
        dv.setDate(new Date());

        d.setLatest(dv);

        // deployOnSave is passed through to the service unchanged.
        deploymentService.newDeploymentVersion(d, deployOnSave);
        return this;
    }

    public InstallBuilder addRepositoryFile(String src, String workspaceName, String name, String version)
            throws Exception {
        // The workspace path is resolved before the source file is opened.
        Item workspace = registry.getItemByPath(workspaceName);
        // Files added this way always get the generic binary content type.
        importFile(workspace, new FileInputStream(src), name, version, "application/octet-stream");
        return this;
    }

    @SuppressWarnings("unchecked")
    protected Item importFile(Item workspace, InputStream stream, String name, String version, String contentType)
            throws DuplicateItemException, RegistryException, PolicyException, PropertyException,
            AccessException, NotFoundException {
        // The result has two levels: an Artifact item named by name in the workspace, and under it
        // an Artifact Version named by version that carries the content.
        NewItemResult result = workspace.newItem(name, typeManager.getTypeByName("Artifact"));
        Item artifact = result.getItem();
        Map<String, Object> props = new HashMap<String, Object>();
        // The stream and content type travel together as a two-element array under the "artifact"
        // property.
        props.put("artifact", new Object[]{stream, contentType});

        NewItemResult ar = artifact.newItem(version, typeManager.getTypeByName("Artifact Version"), props);
        return ar.getItem();
    }

    public InstallBuilder importServerProfile(String src, String workspaceName)
            throws Exception {
        // Create the workspace under /Profiles if it doesn't exist
        try {
            // Creation is always tried, and a DuplicateItemException only means the workspace
            // exists, so repeated imports into one workspace still work.
            Item profiles = registry.getItemByPath("/Profiles");
            profiles.newItem(workspaceName, typeManager.getTypeByName("Workspace"));
        } catch (DuplicateItemException e) {
            // already exists
        }

        File profileZipFile = new File(src);
        InputStream in = new FileInputStream(profileZipFile);
        // The target is resolved again by path because the item created above is not kept, and
        // this works whether it was just created or already existed.
        serverProfileManager.importProfile(in, registry.getItemByPath("/Profiles/" + workspaceName));
        
        return this;
    }

    public InstallBuilder registerConsoleAgent() throws Exception {
        return registerConsoleAgent("TcatServer");
    }

    public InstallBuilder registerConsoleAgent(String serverName) throws Exception {
        int port = getAgentPort();
        // getAgentPort returns -1 only when no HTTP connector is found on Tomcat 5 or 6.
        if (port <= 0) {
            throw new Exception("Cannot determine agent port.");
        }
        
        serverManager.register(serverName, "http://localhost:" + port + "/agent", null);
        
        discoveryEngine.clearCache();
        
        return this;
    }
    
    /**
     * Returns the port of the first HTTP connector, or -1 if none is found.
     */
    public static int getAgentPort() throws Exception {
        // A server number starting with "5." or "6." reads connectors from the server's services,
        // and any other version reads the Catalina Service MBean.
        if (ServerInfo.getServerNumber().startsWith("5.") ||
            ServerInfo.getServerNumber().startsWith("6.")) {
            Service[] services = ServerFactory.getServer().findServices();
            for (Service s : services) {
                // Services and connectors are searched in order, and the first connector with the
                // http scheme wins.
                for (Connector c : s.findConnectors()) {
                    if ("http".equals(c.getScheme())) {
                        return c.getPort();
                    }
                }
            }
        } else {
            // Uses the first MBean server found, and get(0) throws if there is none.
            MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);

            ObjectName name = new ObjectName("Catalina", "type", "Service");
            // The managedResource attribute of Catalina:type=Service yields the Service object
            // itself.
            Service service = (Service) mBeanServer.getAttribute(name, "managedResource");
            if (service != null) {
                for (Connector c : service.findConnectors()) {
                    if ("http".equals(c.getScheme())) {
                        return c.getPort();
                    }
                }
            }

            // In this branch a null service or no HTTP connector falls back to a fixed port
            // instead of -1.
            return 51443; // default port
        }

        return -1;
    }
}
