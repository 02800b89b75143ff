package com.garletia.tcat.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.mule.galaxy.Item;
import org.mule.galaxy.Registry;
import org.mule.galaxy.launcher.ConsoleLauncher;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.garletia.common.remoting.RemoteContext;
import com.garletia.tcat.DuplicateServerProfileException;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerProfile;
import com.garletia.tcat.ServerProfileManager;
import com.garletia.tcat.monitoring.api.SystemService;
import com.garletia.tcat.osutil.PathUtil;

/** The server profile jobs through the console's wiring, against a managed Tomcat on loopback ports. */
public class ProfileJobsTest extends ConsoleTestCase {

    /**
     * The profile manager comes from the console's context, and the fileset is the /Profiles/web
     * workspace with one file, conf/app.properties, holding "a=1".
     */
    private ServerProfileManager profiles;
    private Item fileset;

    protected void setUp() throws Exception {
        super.setUp();
        profiles = (ServerProfileManager) context.getBean("serverProfileManager");
        fileset = addWorkspace("/Profiles", "web");
        addFile(addWorkspace("/Profiles/web", "conf"), "app.properties", "1", "a=1".getBytes("UTF-8"));
    }

    /**
     * Builds a profile named "web" on the fileset. APP_PATH refers to $APP_PATH and uses ';' and
     * '\' deliberately, so the test can check how the agent receives it and that export keeps it
     * unchanged.
     */
    private ServerProfile profile() {
        ServerProfile profile = new ServerProfile();
        profile.setName("web");
        profile.setFileset(fileset);
        Map<String, String> env = new HashMap<String, String>();
        env.put("CATALINA_OPTS", "-Dprofile=1");
        env.put("APP_PATH", "$APP_PATH;lib\\profile.jar");
        profile.setEnvironmentVariables(env);
        return profile;
    }

    public void testPublishExportImportAndDelete() throws Exception {
        Server server = serverManager.register("one", "http://localhost:" + http + "/agent", null);
        Map<String, String> own = new HashMap<String, String>();
        own.put("APP_PATH", "lib/server.jar");
        server.setEnvironmentVariables(own);
        serverManager.saveServer(server);

        ServerProfile profile = profile();
        // The profile gets its id when saved. The server is saved a second time once it points at
        // that id.
        profiles.saveServerProfile(profile, false);
        server.setProfileId(profile.getId());
        serverManager.saveServer(server);

        File published = new File(data, "tomcat/conf/app.properties");
        // Waits up to 50 × 200 ms = 10 s for the profile's files to appear under the Tomcat's data
        // directory.
        for (int i = 0; i < 50 && !published.exists(); i++) {
            Thread.sleep(200);
        }
        assertEquals("a=1", FileUtils.readFileToString(published, "UTF-8"));
        // The systemService call below addresses the server set here.
        RemoteContext.setServerId(server.getId());
        Map<String, String> env = null;
        // Polls up to 10 s until the profile's variables reach the agent. The map can be non-null
        // before CATALINA_OPTS is in it.
        for (int i = 0; i < 50 && (env == null || !env.containsKey("CATALINA_OPTS")); i++) {
            Thread.sleep(200);
            env = ((SystemService) context.getBean("systemService")).getEnvironmentVariables();
        }
        assertEquals("-Dprofile=1", env.get("CATALINA_OPTS"));
        // The server's own APP_PATH replaces $APP_PATH, and the separators arrive as ':' and '/'.
        // "$APP_PATH;lib\profile.jar" with "lib/server.jar" gives
        // "lib/server.jar:lib/profile.jar".
        assertEquals("lib/server.jar:lib/profile.jar", env.get("APP_PATH"));
        // a Windows agent gets ';' between paths and keeps each drive's colon
        assertEquals("C:\\tc\\lib;D:\\lib", PathUtil.convertPaths("C:/tc/lib:D:/lib", "Windows 7"));
        assertEquals(profile.getId(), serverManager.getServer(server.getId()).getProfileId());

        // The export is taken before the delete, so the same zip serves both imports below.
        File zip = profiles.exportProfile(profiles.getServerProfile(profile.getId()), new File(data, "web.zip").getPath());
        try {
            // While a profile named "web" exists, importing it again must throw
            // DuplicateServerProfileException.
            profiles.importProfile(new FileInputStream(zip), addWorkspace("/Profiles", "again"));
            fail("imported a profile whose name exists");
        } catch (DuplicateServerProfileException expected) {
        }
        profiles.deleteServerProfile(profile.getId());
        assertTrue(profiles.getServerProfiles().isEmpty());

        // After the delete the import succeeds. The variables come back as written, not expanded,
        // and the fileset lands in the workspace passed in.
        ServerProfile imported = profiles.importProfile(new FileInputStream(zip), addWorkspace("/Profiles", "copy"));
        imported = profiles.getServerProfile(imported.getId());
        assertEquals("web", imported.getName());
        assertEquals("$APP_PATH;lib\\profile.jar", imported.getEnvironmentVariables().get("APP_PATH"));
        assertEquals("/Profiles/copy", imported.getFileset().getPath());
        assertEquals("app.properties", imported.getFileset().getItem("conf").getItems().get(0).getName());
    }

    /**
     * Shuts the test's Tomcat and context, then starts a full console on two free ports so the
     * download servlet can be reached over HTTP.
     */
    public void testDownloadFromTheRunningConsole() throws Exception {
        tomcat.stop();
        context.close();
        ConsoleLauncher launcher = new ConsoleLauncher();
        int port = freePort();
        launcher.start(port, freePort(), new File(data, "console"));
        try {
            context = null;
            WebApplicationContext web = WebApplicationContextUtils
                    .getWebApplicationContext(launcher.getConsole().getServletContext());
            ServerProfileManager manager = (ServerProfileManager) web.getBean("serverProfileManager");
            ServerProfile profile = profile();
            // Here the fileset is the /Profiles workspace itself.
            profile.setFileset(((Registry) web.getBean("registry")).getItemByPath("/Profiles"));
            manager.saveServerProfile(profile, false);

            // The download is a zip whose first entry is profile.xml, and profile.xml carries the
            // profile's environment variables.
            InputStream in = new URL("http://127.0.0.1:" + port + "/serverProfileDownload?serverProfileId="
                    + profile.getId()).openStream();
            ZipInputStream zip = new ZipInputStream(in);
            ZipEntry entry = zip.getNextEntry();
            assertEquals("profile.xml", entry.getName());
            assertTrue(IOUtils.toString(zip, "UTF-8").contains("-Dprofile=1"));
            zip.close();
        } finally {
            launcher.stop();
        }
    }
}
