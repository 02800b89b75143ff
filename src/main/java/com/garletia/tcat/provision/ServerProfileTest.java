/*
 * Exercises server profiles: saving one, linking a server to it, and moving profiles in and out of
 * zip archives. testProfiles saves a profile over the test workspace and adds a file. It then
 * links a new server and, once background tasks finish, reads that file back from the server. The
 * import tests load a zip into a workspace and check the resulting fileset tree. The export test
 * also expects a second import into the same workspace to be rejected as a duplicate item.
 */
package com.garletia.tcat.provision;

import com.garletia.common.agent.file.File;
import com.garletia.common.agent.file.FileService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.tcat.DuplicateServerProfileException;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerProfile;
import com.garletia.tcat.agent.Tomcat6xSupport;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipFile;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.util.GalaxyUtils;

public class ServerProfileTest extends AbstractTomcatTest {
    /**
     * Not assigned in this class; it must be set before testProfiles reads a file through it.
     */
    protected FileService tomcatFileService;

    public ServerProfileTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }

    public void testProfiles() throws Exception {
        ServerProfile profile = new ServerProfile();
        profile.setName("test");
        profile.setFileset(getTestWorkspace());
        profile.setEnvironmentVariables(GalaxyUtils.asMap("test", "value"));
        serverProfileManager.saveServerProfile(profile, true);

        // Saving assigns the id, which getServersForProfile and the server link below depend on.
        assertNotNull(profile.getId());

        List<ServerProfile> profiles = serverProfileManager.getServerProfiles();
        assertEquals(1, profiles.size());

        List<Server> servers = serverManager.getServersForProfile(profile.getId());
        assertEquals(0, servers.size());

        // The file is added to the profile's workspace before any server is linked, so the server
        // should receive it once the profile is applied.
        importFile(getTestWorkspace(), new ByteArrayInputStream("test".getBytes()), "test.txt", "1", "application/octet-stream");

        Server server = createServer();
        server.setProfileId(profile.getId());
        serverManager.saveServer(server);

        // Saving the server with a profile id starts background work; the file check waits for it
        // so that test.txt is already on the server.
        waitForActiveTasksToComplete();

        // Set requests method to use the server Id specified above
        RemoteContext.setServerId(server.getId());

        File file = tomcatFileService.getFile("./test.txt");
        // 4 bytes is the length of "test", the content imported above.
        assertEquals(4L, file.getSize());


        servers = serverManager.getServersForProfile(profile.getId());
        assertEquals(1, servers.size());

        // The three-argument save runs with both flags true; the test only requires that it does
        // not throw.
        serverProfileManager.saveServerProfile(profile, true, true);
    }

    public void testImportLinux() throws Exception {
        InputStream stream = getResourceAsStream("linux-profile.zip");

        Item workspace = getTestWorkspace();

        ServerProfile profile = serverProfileManager.importProfile(stream, workspace);

        assertEquals("profile name", "test", profile.getName());
        assertEquals("profile description", "test description", profile.getDescription());

        Item fileset = profile.getFileset();

        // The fileset is the workspace passed to importProfile, whose path is /Applications, and
        // not a path taken from the zip.
        assertEquals("/Applications", fileset.getPath());
        assertEquals(3, fileset.getItems().size());

        Item sub2 = fileset.getItem("SubWorkspace");
        assertNotNull(sub2);

        Item txt = sub2.getItem("test.txt");
        assertNotNull(txt);
    }

    public void testExportAndImportServerProfile() throws Exception {
        ServerProfile profile = new ServerProfile();
        profile.setName("test");
        profile.setDescription("test description");
        profile.setEnvironmentVariables(GalaxyUtils.asMap("test", "value"));

        importFile(getTestWorkspace(), new ByteArrayInputStream("test".getBytes()), "test1.txt", "1", "application/octet-stream");

        importFile(getTestWorkspace(), new ByteArrayInputStream("test2".getBytes()), "test2.txt", "2", "application/octet-stream");

        Item sub = getTestWorkspace().newItem("SubWorkspace", typeManager.getTypeByName("Workspace")).getItem();
        importFile(sub, new ByteArrayInputStream("test".getBytes()), "test.txt", "1", "application/octet-stream");

        profile.setFileset(getTestWorkspace());

        // exportProfile returns the archive as a java.io.File; it is opened only to count entries
        // and closed before importProfile reads it again.
        java.io.File zipfile = serverProfileManager.exportProfile(profile, "test.zip");

        Item newWorkspace = registry.newItem("AnotherWorkspace", typeManager.getTypeByName("Workspace")).getItem();
        ZipFile f = new ZipFile(zipfile);
        assertEquals("number of files in zip", 4, f.size());
        f.close();
        profile = serverProfileManager.importProfile(new FileInputStream(zipfile), newWorkspace);

        assertEquals("profile name", "test", profile.getName());
        assertEquals("profile description", "test description", profile.getDescription());

        Item fileset = profile.getFileset();

        assertEquals("/AnotherWorkspace", fileset.getPath());

        // Three children are expected: test1.txt, test2.txt and SubWorkspace, rebuilt under
        // AnotherWorkspace.
        assertEquals(3, fileset.getItems().size());

        Item sub2 = fileset.getItem(sub.getName());
        assertNotNull(sub2);

        Item txt = sub2.getItem("test.txt");
        assertNotNull(txt);

        // Importing the same zip into the same workspace must throw DuplicateItemException. A
        // DuplicateServerProfileException or no exception both fail the test, so the clash has to
        // be reported on the items rather than on the profile.
        try {
            profile = serverProfileManager.importProfile(new FileInputStream(zipfile), newWorkspace);
            fail("Should get duplicate exception");
        } catch (DuplicateServerProfileException e) {
            fail("Not expected");
        } catch (DuplicateItemException e) {
        }

        // Deletes the re-imported items from AnotherWorkspace once the checks are done.
        for (Item i : fileset.getItems()) {
            i.delete();
        }
    }

}
