/*
 * Syncs a repository workspace tree onto a Tomcat server's file system and checks the result
 * twice. testBasicSync builds a ProductionTomcat workspace with an empty conf child and a test
 * child that holds log4j.properties. It sets that workspace as a profile's fileset and runs
 * RepositorySyncer for the server through tomcatFileService. A second sync over the files already
 * there must leave the same paths in place.
 */
package com.garletia.tcat.provision;

import com.garletia.common.agent.file.File;
import com.garletia.common.agent.file.FileService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerProfile;
import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.client.TcatService;
import com.garletia.tcat.sync.RepositorySyncer;

import org.mule.galaxy.Item;
import org.mule.galaxy.type.Type;

public class RepositorySyncerTest extends AbstractTomcatTest {
    protected TcatService tcatService;
    /**
     * Neither field is assigned in this class; tomcatFileService must be set before testBasicSync
     * runs, since the syncer and every getFile check use it.
     */
    protected FileService tomcatFileService;

    public RepositorySyncerTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }

    public void testBasicSync() throws Exception {

        Server server = createServer();

        Type wkspcType = typeManager.getTypeByName("Workspace");
        Item root = registry.newItem("ProductionTomcat", wkspcType).getItem();
        root.newItem("conf", wkspcType);
        Item testWkspc = root.newItem("test", wkspcType).getItem();
        importFile(testWkspc, getResourceAsStream("log4j.properties"), "log4j.properties", "1", "application/octet-stream");

        ServerProfile profile = new ServerProfile();
        profile.setFileset(root);

        // Set requests method to use the server Id specified above
        RemoteContext.setServerId(server.getId());

        // The syncer writes through the same tomcatFileService that the checks below read from, so
        // the assertions see what sync produced.
        RepositorySyncer syncer = new RepositorySyncer(profile, server, tomcatFileService);
        syncer.sync();

        File file = tomcatFileService.getFile("./conf");
        assertNotNull(file);

        file = tomcatFileService.getFile("./test");
        assertNotNull(file);

        file = tomcatFileService.getFile("./test/log4j.properties");
        assertNotNull(file);


        // Re-sync
        syncer.sync();

        // After the repeat sync over existing files, all three paths must still exist, so a resync
        // neither throws on existing entries nor removes them.
        file = tomcatFileService.getFile("./conf");
        assertNotNull(file);

        file = tomcatFileService.getFile("./test");
        assertNotNull(file);

        file = tomcatFileService.getFile("./test/log4j.properties");
        assertNotNull(file);

    }
}
