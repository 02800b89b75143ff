/*
 * Registers the local agent as a server and uses the file service to check that listing "."
 * returns at least one entry, and that the agent's properties file under webapps/agent can be read
 * and contains "securePort".
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.Server;
import com.garletia.tcat.agent.Tomcat6xSupport;

import java.util.List;

import org.mule.galaxy.ee.common.dto.File;
import org.mule.galaxy.ee.common.rpc.FileService;

public class AgentFileTest extends AbstractTomcatTest {

    protected FileService gwtFileService;

    public AgentFileTest() {
        super();
        setTomcatSupport(new Tomcat6xSupport());
    }


    public void testFileOperations() throws Exception {
        Server server = createServer();

        // The relative paths here are resolved on the agent side, and the file read below expects
        // them to be relative to the directory that holds webapps.
        List<File> files = gwtFileService.listFiles(server.getId(), ".", 0, -1);
        assertNotNull(files);
        assertFalse(files.isEmpty());
        
        // The false argument is passed as given. The check only needs the text to contain
        // "securePort", not any particular value.
        String contents = gwtFileService.getFileContents(server.getId(), "./webapps/agent/WEB-INF/agent.properties", 
        	                                             false);
        assertTrue(contents.contains("securePort"));
    }

}
