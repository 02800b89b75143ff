package com.garletia.tcat.impl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.mule.galaxy.Item;
import org.mule.galaxy.Registry;
import org.mule.galaxy.launcher.ConsoleLauncher;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.util.GalaxyUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springmodules.jcr.SessionFactory;

import com.garletia.tcat.Application;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.ServerProfileManager;
import com.garletia.tcat.util.InstallBuilder;

/** The set-up from code on the running console, and the upgrade of data that Tcat 1.0.1 wrote. */
public class SetupAndUpgradeTest extends ConsoleTestCase {

    /**
     * Runs the InstallBuilder against a console started by the launcher, after the test's own
     * Tomcat and context are shut.
     */
    public void testInstallBuilderOnTheRunningConsole() throws Exception {
        tomcat.stop();
        context.close();
        context = null;
        ConsoleLauncher launcher = new ConsoleLauncher();
        int port = freePort();
        launcher.start(port, freePort(), new File(data, "console"));
        try {
            WebApplicationContext web = WebApplicationContextUtils
                    .getWebApplicationContext(launcher.getConsole().getServletContext());
            ((Registry) web.getBean("registry")).newItem("Applications",
                    ((TypeManager) web.getBean("typeManager")).getTypeByName("Workspace"));
            // The Applications workspace has to exist before addRepositoryFile stores the WAR
            // under /Applications.
            File war = new File(data, "hello.war");
            FileUtils.writeByteArrayToFile(war, war("hi"));
            File profile = new File(data, "web.zip");
            // A minimal profile zip: profile.xml with only a name, and the profile's files under
            // "files/".
            FileUtils.writeByteArrayToFile(profile, zip("profile.xml",
                    "<profile-definition><name>web</name></profile-definition>", "files/conf/app.properties", "a=1"));

            // Order matters. The WAR and the profile are stored first, and the deployment refers
            // to the stored version /Applications/hello.war/1.
            new InstallBuilder(web).addRepositoryFile(war.getPath(), "/Applications", "hello.war", "1")
                    .importServerProfile(profile.getPath(), "web")
                    .registerConsoleAgent()
                    .addDeployment("hello", Arrays.asList("/Applications/hello.war/1"), Arrays.asList("TcatServer"), true);

            assertEquals("web", ((ServerProfileManager) web.getBean("serverProfileManager")).getServerProfiles().get(0)
                    .getName());
            String hello = null;
            // Polls up to 100 × 200 ms = 20 s. Until the WAR is deployed, the URL fails with an
            // IOException.
            for (int i = 0; i < 100 && hello == null; i++) {
                try {
                    hello = IOUtils.toString(new URL("http://127.0.0.1:" + port + "/hello/hello.txt").openStream(), "UTF-8");
                } catch (IOException notYetDeployed) {
                    Thread.sleep(200);
                }
            }
            assertEquals("hi", hello);
        } finally {
            launcher.stop();
        }
    }

    /**
     * Writes deployment data in the older form and checks that the next start converts it.
     */
    public void testOldDeploymentDataIsUpgradedAtStart() throws Exception {
        Item war = addFile(addWorkspace(null, "Applications"), "hello.war", "1", war("hi"));
        Deployment d = new Deployment();
        d.setName("hello");
        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(new Application(war, "custom"));
        d.setLatest(dv);
        String id = ((DeploymentService) context.getBean("deploymentService")).newDeploymentVersion(d, false);
        Item version = ((Registry) context.getBean("registry")).getItemById(id).getLatestItem();

        // the form of 1.0.1: context paths by artifact version, actions without their deployment
        version.setProperty("deployment.context.paths", Collections.singletonMap(war.getId(), "custom"));
        DeploymentAction action = new DeploymentAction(DeploymentAction.Action.DEPLOY);
        action.setStarted(GalaxyUtils.getCalendarForNow());
        action.setDeploymentVersion(version.getId());
        ((DeploymentActionDao) context.getBean("deploymentActionDao")).save(action);
        // and no record of the upgrade
        Session session = ((SessionFactory) context.getBean("sessionFactory")).getSession();
        // With the upgraders node gone, the start below runs the upgraders again.
        session.getRootNode().getNode("upgraders").remove();
        session.save();
        session.logout();

        context.close();
        // A new context from the console's config locations is a fresh console start.
        context = new ClassPathXmlApplicationContext(ConsoleLauncher.CONFIG_LOCATIONS);
        version = ((Registry) context.getBean("registry")).getItemById(version.getId());
        assertEquals(Collections.singletonMap("custom", war.getId()), version.getProperty("deployment.context.paths"));
        // After the upgrade, the stored action points at its deployment id.
        assertEquals(id, ((DeploymentActionDao) context.getBean("deploymentActionDao")).getActions(version.getId(), 0, -1)
                .getData().get(0).getDeployment());
    }
}
