/*
 * Integration tests for TcatService covering web application listing, server search suggestions,
 * server saving, server groups and server profiles, all against the Tomcat 6 support set in the
 * constructor. Most tests first create a server through the base class's createServer, then read
 * back through tcatService or serverManager to check what was stored. testServerProfiles calls
 * initiliazeProfileWorkspace first, which builds a ProductionTomcat workspace tree and imports
 * log4j.properties, so the profile can point at that artifact version.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.Server;
import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.client.TcatService;
import com.garletia.tcat.dto.ServerProfile;
import com.garletia.tcat.dto.WebApplication;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.Type;
import org.mule.galaxy.util.GalaxyUtils;

public class TcatServiceTest extends AbstractTomcatTest {

    protected TcatService tcatService;

    public TcatServiceTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }
    
    public void testApplications() throws Exception {
        Server server = createServer();
        // A fresh server must list exactly one application, and its engine must be EmbeddedEngine.
        List<WebApplication> apps = tcatService.listWebApplications(server.getId(), false);
        assertEquals(1, apps.size());
        
        WebApplication agentApp = apps.get(0);
        assertEquals("EmbeddedEngine", agentApp.getEngine());
    }

    public void testSuggest() throws Exception {
        createServer();
        
        // The queries "omca", "roducti" and "Production" are fragments or whole words, and each
        // must match exactly one destination, so the test expects matches inside names and not
        // only at their start.
        List<? extends ServerTypeDestination> suggestions = tcatService.suggestServers("omca", 10);
        assertEquals(1, suggestions.size());

        suggestions = tcatService.suggestServers("roducti", 10);
        assertEquals(1, suggestions.size());

        suggestions = tcatService.suggestServers("Production", 10);
        assertEquals(1, suggestions.size());
    }

    public void testServerSave() throws Exception {
        Server server = createServer();
        
        server.setName("rename");
        // The map holds one entry, JAVA_OPTS set to -Xmx512m, which must survive the save and the
        // reload below.
        server.setEnvironmentVariables(GalaxyUtils.asMap("JAVA_OPTS", "-Xmx512m"));
        
        tcatService.saveServer(server);

        // Reloading from the service makes the assertions check stored values rather than the
        // object that was just edited.
        server = tcatService.getServer(server.getId());
        assertEquals("rename", server.getName());
        assertNotNull(server.getEnvironmentVariables());
        Map<String, String> envVars = server.getEnvironmentVariables();
        assertEquals("-Xmx512m", envVars.get("JAVA_OPTS"));
    }

    public void testServerGroups() throws Exception {
        List<ServerGroup> groups = tcatService.getServerGroups(false);
        int size = groups.size();
        // At least one group must exist beforehand; the count is kept to check that saving FOO
        // adds exactly one group.
        assertTrue(size > 0);
        
        ServerGroup group = new ServerGroup();
        group.setName("FOO");
        String id = tcatService.saveServerGroup(group);
        assertNotNull(id);
        
        groups = tcatService.getServerGroups(false);
        assertEquals(size + 1, groups.size());

        createServer();
        // Takes the first server from the first page of up to ten servers.
        Server s = tcatService.getServers(0, 10).getData().get(0);

        tcatService.addToGroup(Arrays.asList(s.getId()), group.getId(), true);
        s = tcatService.getServer(s.getId());
        assertNotNull(s.getGroups());
        assertEquals(1, s.getGroups().size());

        List<ServerGroup> serverGroups = tcatService.getServerGroups(true);
        // Sums the server counts over every group, with counts requested (true); a total of 1
        // means the server sits in FOO and no other group counts any server.
        long total = 0;
        for (ServerGroup g : serverGroups) {
            total += g.getServerCount();
        }
        
        assertEquals(1, total);
        
        // After removal the server's groups collection must still be non-null, but empty.
        tcatService.removeFromGroup(Arrays.asList(s.getId()), group.getId(), true);
        s = tcatService.getServer(s.getId());
        assertNotNull(s.getGroups());
        assertEquals(0, s.getGroups().size());
    }
    
    public void testServerProfiles() throws Exception {
        // This has to run before the lookup below, which reads version 1 of the imported
        // log4j.properties.
        initiliazeProfileWorkspace();

        ServerProfile profile = new ServerProfile();
        profile.setName("MyProfile");
        profile.setFileset("/ProductionTomcat");
        profile.setDescription("description");
        
        Item item = registry.getItemByPath("/ProductionTomcat/test/log4j.properties/1");
        // The map has one entry, from the artifact's parent id to the version item's id, and the
        // reloaded profile must keep exactly one entry.
        profile.setSpecifiedArtifactVersions(GalaxyUtils.asMap(item.getParent().getId(), item.getId()));
        
        tcatService.saveServerProfile(profile, true);

        assertNotNull(profile.getId());
        
        ServerProfile profile2 = tcatService.getServerProfile(profile.getId());
        assertEquals(profile.getName(), profile2.getName());
        assertEquals(profile.getFileset(), profile2.getFileset());
        assertEquals(profile.getDescription(), profile2.getDescription());
        
        Map<String, String> versions = profile2.getSpecifiedArtifactVersions();
        assertNotNull(versions);
        assertEquals(1, versions.size());
        
        Server server = createServer();
        server.setProfileId(profile.getId());
        // The server is saved through serverManager rather than tcatService; the reload must then
        // give both the profile id and the profile name.
        serverManager.saveServer(server);
        
        Server server2 = serverManager.getServer(server.getId());
        assertNotNull(server2.getProfileId());
        assertNotNull(server2.getProfileName());
    }

    private void initiliazeProfileWorkspace() throws NotFoundException,
            DuplicateItemException, RegistryException, PolicyException,
            AccessException, PropertyException, IOException {
        Type wkspcType = typeManager.getTypeByName("Workspace");

        // Builds ProductionTomcat with child workspaces conf and test; only test gets the imported
        // file, which yields the path /ProductionTomcat/test/log4j.properties/1.
        Item root = registry.newItem("ProductionTomcat", wkspcType).getItem();
        root.newItem("conf", wkspcType);
        Item testWkspc = root.newItem("test", wkspcType).getItem();

        importFile(testWkspc, getResourceAsStream("log4j.properties"), "log4j.properties", "1",
                "application/octet-stream");
    }
}
