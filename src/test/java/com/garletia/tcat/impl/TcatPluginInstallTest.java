package com.garletia.tcat.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.mule.galaxy.Registry;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.ee.license.LicenseException;
import org.mule.galaxy.ee.license.LicenseManagerImpl;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.tree.TreeItemDao;
import org.mule.galaxy.launcher.ConsoleLauncher;
import org.mule.galaxy.policy.Policy;
import org.mule.galaxy.policy.PolicyManager;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.type.PropertyDescriptor;
import org.mule.galaxy.type.Type;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/** The console's start: the host loads the plug-in, which installs itself once, and the trial licence. */
public class TcatPluginInstallTest extends TestCase {

    /**
     * Each test gets its own data directory, deleted first and passed to the console through
     * "galaxy.data", so every test starts from an empty repository.
     */
    private File data;
    private ClassPathXmlApplicationContext context;

    protected void setUp() throws Exception {
        data = new File("target/galaxy-" + getName());
        FileUtils.deleteDirectory(data);
        System.setProperty("galaxy.data", data.getAbsolutePath());
    }

    protected void tearDown() throws Exception {
        // assertAccess leaves a user logged in. It is cleared here so it does not carry into the
        // next test.
        SecurityUtils.setLoggedInUser(null);
        if (context != null) {
            context.close();
        }
    }

    /**
     * Simulates a console restart. The previous context is closed before a new one opens on the
     * same data directory.
     */
    private void start() {
        if (context != null) {
            context.close();
        }
        context = new ClassPathXmlApplicationContext(ConsoleLauncher.CONFIG_LOCATIONS);
    }

    /**
     * Runs the callback on a repository session inside a transaction.
     */
    private void inRepository(JcrCallback callback) throws Exception {
        JcrUtil.doInTransaction((SessionFactory) context.getBean("sessionFactory"), callback);
    }

    /**
     * The first start installs types, workspaces, server groups, policies, permissions and the
     * trial licence.
     */
    public void testFirstStartInstallsThePlugin() throws Exception {
        start();
        TypeManager types = (TypeManager) context.getBean("typeManager");
        Type server = types.getTypeByName("Server");
        assertTrue(types.getPropertyDescriptor(server, "server.hosts").isMultivalued());
        assertNotNull(types.getPropertyDescriptor(server, "server.profile"));
        PropertyDescriptor groups = types.getPropertyDescriptor(server, "server.groups");
        assertEquals("treeExtension", groups.getExtension().getId());
        Type version = types.getTypeByName("Deployment Version");
        assertEquals("linkExtension", types.getPropertyDescriptor(version, "deployment.servers").getExtension().getId());
        assertEquals("mapExtension", types.getPropertyDescriptor(version, "deployment.context.paths").getExtension().getId());
        // A Deployment's first allowed child type is Deployment Version.
        assertEquals("Deployment Version", types.getTypeByName("Deployment").getAllowedChildren().get(0).getName());

        Registry registry = (Registry) context.getBean("registry");
        assertTrue(registry.getItemByPath("Provisioning").isInternal());
        for (String path : new String[] {"/Provisioning/Servers", "/Provisioning/Deployments",
                                         "/Provisioning/Server Groups", "/Profiles"}) {
            assertEquals(path, registry.getItemByPath(path).getPath());
        }

        TreeItem root = ((TreeItemDao) context.getBean("treeItemDao")).get(groups.getConfiguration().get("rootItem"));
        assertEquals("Server Groups", root.getName());
        // The four default groups are created in this order, under the tree root named "Server
        // Groups".
        assertEquals("[Production, Staging, Test, Development]", names(root.getChildren()).toString());

        List<String> active = new ArrayList<String>();
        for (Policy p : ((PolicyManager) context.getBean("policyManager")).getActivePolicies()) {
            active.add(p.getId());
        }
        assertEquals("[DeploymentDeletionPolicy]", active.toString());

        AccessControlManager acm = (AccessControlManager) context.getBean("accessControlManager");
        assertAccess(acm, "Deployers", "DEPLOYMENT_DEPLOY", "DEPLOYMENT_DELETE");
        assertAccess(acm, "Monitors", "SERVER_THREADS_VIEW", "DEPLOYMENT_DEPLOY");
        // Each group is checked for one permission it has and one it lacks.
        assertAccess(acm, "Server Administrators", "MANAGE_SERVER_PROFILES", "SOME_OTHER_PERMISSION");

        // The trial ends 15 days after the first start. The check allows one minute (60000 ms) for
        // the time between start and check.
        Calendar in15Days = Calendar.getInstance();
        in15Days.add(Calendar.DAY_OF_YEAR, 15);
        Calendar expiration = ((LicenseManagerImpl) context.getBean("licenseManager")).getFreeTrialExpiration();
        assertTrue(Math.abs(expiration.getTimeInMillis() - in15Days.getTimeInMillis()) < 60000);

        // a second start installs nothing twice and keeps the trial
        start();
        // A second run of the install would add a second "Production" group, so exactly one means
        // nothing was installed twice.
        assertEquals(1, ((TreeItemDao) context.getBean("treeItemDao")).find("name", "Production").size());
        assertEquals(expiration, ((LicenseManagerImpl) context.getBean("licenseManager")).getFreeTrialExpiration());
    }

    public void testOlderStoredVersionRunsTheMissingSteps() throws Exception {
        start();
        // The installed plug-in version is stored under /plugins/<plug-in name>.
        final String plugin = new TcatPlugin().getName();
        ((Registry) context.getBean("registry")).getItemByPath("/Profiles").delete();
        inRepository(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                // Marks the repository as version 3, with /Profiles deleted. The start below
                // reruns the steps after 3, which recreate /Profiles and record version 5.
                session.getRootNode().getNode("plugins").getNode(plugin).setProperty("version", 3);
                return null;
            }
        });
        start();
        assertEquals("/Profiles", ((Registry) context.getBean("registry")).getItemByPath("/Profiles").getPath());
        inRepository(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                assertEquals(5, session.getRootNode().getNode("plugins").getNode(plugin).getProperty("version").getLong());
                return null;
            }
        });
    }

    public void testExpiredTrialRefuses() throws Exception {
        start();
        inRepository(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node license = session.getRootNode().getNode("license");
                Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DAY_OF_YEAR, -1);
                license.setProperty("freeTrialExpiration", yesterday);
                return null;
            }
        });
        context.close();
        // Cleared first so start() does not close it again. If the start fails, no context is
        // assigned and tearDown skips the close.
        context = null;
        try {
            start();
            fail("the console started with an expired trial");
        } catch (Exception e) {
            Throwable cause = e;
            // Walks the cause chain until a LicenseException turns up. Reaching the end of the
            // chain fails the test.
            while (!(cause instanceof LicenseException)) {
                assertNotNull("not refused by the licence: " + e, cause = cause.getCause());
            }
        }
    }

    /**
     * The granted permission must not throw, and the refused one must throw AccessException.
     */
    private static void assertAccess(AccessControlManager acm, String group, String granted, String refused) {
        SecurityUtils.setLoggedInUser(new User("someone", group));
        acm.assertAccess(granted);
        try {
            acm.assertAccess(refused);
            fail(group + " may " + refused);
        } catch (AccessException expected) {
        }
    }

    private static List<String> names(List<TreeItem> items) {
        List<String> names = new ArrayList<String>();
        for (TreeItem i : items) {
            names.add(i.getName());
        }
        return names;
    }
}
