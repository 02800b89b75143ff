/*
 * Tests that service calls made by a freshly created, limited user fail with AccessException until
 * the matching permission is granted to that user's group, and then succeed. Most tests start with
 * createLimitedUser, which saves the group "Users2", creates the user "guest" in it and logs in as
 * guest, so later service calls run as that user. grant and revoke change the group's permissions
 * inside SecurityUtils.doPrivileged, which lets them work while guest is logged in. The tests
 * repeat one pattern: call, expect AccessException, grant, call again. RemoteContext.setServerId
 * is set to the registered server before the applications, thread and file service calls.
 */
package com.garletia.tcat;

import com.garletia.common.agent.file.FileService;
import com.garletia.common.agent.thread.ThreadsService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.client.TcatService;
import com.garletia.tcat.monitoring.api.ApplicationsService;
import com.garletia.tcat.monitoring.tomcat.model.ApplicationSession;
import com.garletia.tcat.monitoring.tomcat.model.SessionSearchInfo;
import com.garletia.tcat.provision.AbstractTomcatTest;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.GroupConsolePermissions;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserExistsException;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.rpc.WPermissionGrant;

public class PermissionsTest extends AbstractTomcatTest {

    /**
     * Used only by xtestTcatServiceGrants.
     */
    protected TcatService tcatService;

    /**
     * Used by testServerGroupPerms once the server id is set in RemoteContext.
     */
    protected ThreadsService threadsService;

    protected FileService tomcatFileService;

    /**
     * Used by testApplicationsService for session lookups.
     */
    protected ApplicationsService applicationsService;

    public PermissionsTest() {
        // Tomcat 6 support is handed to the base test through setTomcatSupport.
        setTomcatSupport(new Tomcat6xSupport());
    }

    /**
     * Deploys a WAR to a new server and pings /test/session; the final assertion expects that
     * single ping to leave exactly one session visible on /test.
     */
    public void testApplicationsService() throws Exception {
        Server server = createServer();

        Deployment d = createDeployment(server);
        deploymentService.newDeploymentVersion(d, true);

        waitForSuccessfulDeployment(d.getId());

        pingTestServlet("http://localhost:9003/test/session");

        Group usersGroup = createLimitedUser();

        // The session lookup below runs after the server id is set, both before and after the
        // grants.
        RemoteContext.setServerId(server.getId());
        try {
            applicationsService.findSessions(new SessionSearchInfo(), "/test", false);
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        // Both SERVER_VIEW and SERVER_SESSION_VIEW are granted before the retry.
        grant("SERVER_VIEW", usersGroup);
        grant("SERVER_SESSION_VIEW", usersGroup);

        List<ApplicationSession> sessions = applicationsService.findSessions(new SessionSearchInfo(), "/test",
                                                                             false);
        assertEquals(1, sessions.size());

    }

    /**
     * Requires an existing group named "Server Administrators" that holds permissions; a user
     * created in it is logged in and must pass assertAccess for SERVER_VIEW without an exception.
     */
    public void testServerAdminGroup() throws Exception {
        Group admins = accessControlManager.getGroupByName("Server Administrators");
        Set<Permission> perms = accessControlManager.getGrantedPermissions(admins);
        assertNotSame(0, perms.size());

        User user = createUserInGroup(admins);
        perms = accessControlManager.getGrantedPermissions(user);

        accessControlManager.assertAccess("SERVER_VIEW");
    }

    /**
     * READ_ITEM and MODIFY_ITEM are held while the server and deployment are set up; READ_ITEM is
     * then revoked to show that deployment reads are refused without it.
     */
    public void testDeployments() throws Exception {
        Group usersGroup = createLimitedUser();
        grant("SERVER_VIEW", usersGroup);
        grant("SERVER_REGISTER", usersGroup);

        grant("READ_ITEM", usersGroup);
        grant("MODIFY_ITEM", usersGroup);

        Server server = createServer();
        Deployment d = createDeployment(server);

        // With READ_ITEM gone, every deployment read and newDeploymentVersion are refused, even
        // though SERVER_VIEW and MODIFY_ITEM are still granted.
        revoke("READ_ITEM", usersGroup);
        try {
            deploymentService.getDeployments(0, 10);
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        try {
            deploymentService.getDeployment("xxx", false);
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        try {
            deploymentService.getDeploymentByName("xxx", false);
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        try {
            deploymentService.newDeploymentVersion(d, true);
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        // After DEPLOYMENT_READ and DEPLOYMENT_MODIFY are granted and SERVER_VIEW is revoked, the
        // reads and the new version below succeed, so these two deployment permissions suffice
        // without SERVER_VIEW or READ_ITEM.
        grant("DEPLOYMENT_READ", usersGroup);
        grant("DEPLOYMENT_MODIFY", usersGroup);

        revoke("SERVER_VIEW", usersGroup);

        deploymentService.newDeploymentVersion(d, false);
        deploymentService.getDeployments(0, 10);
        deploymentService.getDeployment(d.getId(), false);
        deploymentService.getDeploymentByName(d.getName(), false);
        deploymentService.searchDeployments("", 0, -1);

        // Read and modify rights do not cover the DEPLOY action.
        try {
            deploymentService.doAction(DeploymentAction.Action.DEPLOY, d.getId());
            fail("Should not be allowed");
        } catch (AccessException e) {
        }
        
        // With DEPLOYMENT_DEPLOY granted and DEPLOYMENT_MODIFY revoked, REDEPLOY is expected to
        // succeed.
        grant("DEPLOYMENT_DEPLOY", usersGroup);
        revoke("DEPLOYMENT_MODIFY", usersGroup);
        
        deploymentService.doAction(DeploymentAction.Action.REDEPLOY, d.getId());

    }

    /**
     * Builds a Deployment named "Test" whose latest version holds the imported WAR and targets
     * only the given server; nothing here saves it, and callers pass it to newDeploymentVersion.
     */
    private Deployment createDeployment(Server server) throws Exception, FileNotFoundException {
        Item artifact = importWar();

        Deployment d = new Deployment();
        d.setName("Test");

        DeploymentVersion dv = new DeploymentVersion();
        dv.addApplication(artifact);
        dv.setServerIds(Arrays.asList(server.getId()));
        d.setLatest(dv);
        return d;
    }

    /**
     * Walks one server through server-group, thread, file and unregister permissions, granting one
     * permission at a time and checking that each guarded call fails before its grant and works
     * after it.
     */
    public void testServerGroupPerms() throws Exception {
        Group usersGroup = createLimitedUser();

        revoke("READ_ITEM", usersGroup);

        try {
            serverManager.getDiscoveredServers(0, 100);
            fail("Should not be allowed");
        } catch (AccessException e) {
        }
        try {
            serverManager.getDiscoveredServer("xyz");
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        try {
            createServer();
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        // The refused createServer leaves guest as the current user; the same is checked after the
        // allowed one.
        assertEquals("guest", SecurityUtils.getCurrentUser().getUsername());

        grant("SERVER_REGISTER", usersGroup);

        Server server = createServer();

        assertEquals("guest", SecurityUtils.getCurrentUser().getUsername());

        // Without a grant on any server group, the group list comes back empty rather than
        // refused.
        List<ServerGroup> groups = serverManager.getServerGroups(false);
        assertEquals(0, groups.size());

        try {
            serverManager.getServerGroupByName("Production");
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        // "Production" must already exist; it is read through the privileged helper because guest
        // cannot see it yet.
        ServerGroup serverGroup = getServerGroupPriveleged("Production");

        try {
            serverManager.getServerGroup(serverGroup.getId());
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        try {
            serverManager.getServersForGroup(serverGroup.getId(), 0, 1, null);
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        Results<Server> servers;
        // A null or "all" group id returns a total of 0 instead of throwing, while a specific id
        // above was refused.
        servers = serverManager.getServersForGroup(null, 0, 1, null);
        assertEquals(0L, servers.getTotal());

        servers = serverManager.getServersForGroup("all", 0, 1, null);
        assertEquals(0L, servers.getTotal());

        // SERVER_VIEW is granted scoped to the Production group id, after which that group can be
        // looked up and appears in the list.
        grant("SERVER_VIEW", usersGroup, serverGroup.getId());

        serverGroup = serverManager.getServerGroupByName("Production");
        assertNotNull(SecurityUtils.getCurrentUser());
        serverGroup = serverManager.getServerGroup(serverGroup.getId());
        assertNotNull(SecurityUtils.getCurrentUser());

        groups = serverManager.getServerGroups(false);
        assertEquals(1, groups.size());

        // Viewing a group does not allow changing its members or saving and deleting groups; these
        // need MANAGE_SERVER_GROUPS.
        try {
            serverManager.addServersToGroup(Arrays.asList(server.getId()), serverGroup.getId(), false);
            fail("Should not be allowed");
        } catch (AccessException e) {
        }
        try {
            serverManager.removeServersFromGroup(Arrays.asList(server.getId()), serverGroup.getId(), false);
            fail("Should not be allowed");
        } catch (AccessException e) {
        }
        try {
            serverManager.saveServerGroup(new ServerGroup());
            fail("Should not be allowed");
        } catch (AccessException e) {
        }
        try {
            serverManager.deleteServerGroup("xyx");
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        grant("MANAGE_SERVER_GROUPS", usersGroup);

        serverManager.addServersToGroup(Arrays.asList(server.getId()), serverGroup.getId(), false);
        servers = serverManager.getServersForGroup(serverGroup.getId(), 0, 1, null);
        assertEquals(1L, servers.getTotal());
        // Once the server is in Production, the null-id query counts it too, giving 1 instead of
        // the earlier 0.
        servers = serverManager.getServersForGroup(null, 0, 1, null);
        assertEquals(1L, servers.getTotal());

        // Remove and re-add both run with the permission; the server stays in the group.
        serverManager.removeServersFromGroup(Arrays.asList(server.getId()), serverGroup.getId(), false);
        serverManager.addServersToGroup(Arrays.asList(server.getId()), serverGroup.getId(), false);

        // A throwaway group is saved and deleted by the id that saveServerGroup assigns to it.
        ServerGroup group = new ServerGroup();
        group.setName("test");
        serverManager.saveServerGroup(group);
        serverManager.deleteServerGroup(group.getId());

        // Thread and file service calls below run against this server.
        RemoteContext.setServerId(server.getId());

        try {
            threadsService.getThreadsWithClassloaders();
            fail("Should not be allowed");
        } catch (AccessException e) {
        }
        try {
            threadsService.killThread("xxx");
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        grant("SERVER_THREADS_VIEW", usersGroup);
        grant("SERVER_THREADS_KILL", usersGroup);

        threadsService.getThreadsWithClassloaders();
        threadsService.killThread("xxx");

        try {
            tomcatFileService.list("");
            fail("Should not be allowed");
        } catch (AccessException e) {
        }
        try {
            tomcatFileService.getFile("conf");
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        // SERVER_FILES_VIEW allows list and getFile but not upload.
        grant("SERVER_FILES_VIEW", usersGroup);

        tomcatFileService.list("");
        tomcatFileService.getFile("conf");

        try {
            tomcatFileService.upload("test.txt", new ByteArrayInputStream("test".getBytes()));
            fail("Should not be allowed");
        } catch (AccessException e) {
        }
        try {
            tomcatFileService.upload("test.txt", new ByteArrayInputStream("test".getBytes()));
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        grant("SERVER_FILES_MODIFY", usersGroup);

        tomcatFileService.upload("test.txt", new ByteArrayInputStream("test".getBytes()));

        // Delete needs SERVER_FILES_DELETE; SERVER_FILES_MODIFY alone is refused.
        try {
            tomcatFileService.delete("test.txt");
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        grant("SERVER_FILES_DELETE", usersGroup);

        tomcatFileService.delete("test.txt");

        // Unregistering comes last and needs its own SERVER_UNREGISTER grant.
        try {
            serverManager.unregister(server.getId());
            fail("Should not be allowed");
        } catch (AccessException e) {
        }

        grant("SERVER_UNREGISTER", usersGroup);

        serverManager.unregister(server.getId());

    }

    /**
     * Sets one server-group grant of the Administrators group to -1, saves, reloads and expects
     * the same permission name to read -1; iterator().next() throws if no server group or grant
     * exists.
     */
    public void xtestTcatServiceGrants() throws Exception {
        GroupConsolePermissions permissions = tcatService.getPermissions(accessControlManager.getGroupByName(
                                                                                                            "Administrators").getId());
        assertNotNull(permissions);
        assertNotNull(permissions.getGroup());
        assertNotNull(permissions.getGrants());
        assertNotNull(permissions.getServerGroupGrants());

        List<ServerGroup> groups = serverManager.getServerGroups(false);
        assertEquals(permissions.getServerGroupGrants().size(), groups.size());

        ServerGroup g = permissions.getServerGroupGrants().keySet().iterator().next();
        Collection<WPermissionGrant> serverGrants = permissions.getServerGroupGrants().get(g);

        WPermissionGrant grant = serverGrants.iterator().next();
        grant.setGrant(-1);

        tcatService.savePermissions(permissions);

        GroupConsolePermissions permissions2 = tcatService.getPermissions(accessControlManager.getGroupByName(
                                                                                                             "Administrators").getId());

        g = permissions.getServerGroupGrants().keySet().iterator().next();
        serverGrants = permissions2.getServerGroupGrants().get(g);

        boolean found = false;
        for (WPermissionGrant grant2 : serverGrants) {
            if (grant2.getPermission().getName().equals(grant.getPermission().getName())) {
                assertEquals(-1, grant2.getGrant());
                found = true;
                break;
            }
        }
        assertTrue(found);

    }

    /**
     * Runnable that stores its lookup in a field because run cannot return a value; an exception
     * is printed and leaves group null.
     */
    public class GroupRetriever implements Runnable {
        private ServerGroup group;

        private String name;

        public GroupRetriever(String string) {
            name = string;
        }

        public void run() {
            try {
                group = serverManager.getServerGroupByName(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public ServerGroup getGroup() {
            return group;
        }

    }

    /**
     * The group is read right after doPrivileged, so this relies on r having run before that call
     * returns.
     */
    private ServerGroup getServerGroupPriveleged(String string) {
        GroupRetriever r = new GroupRetriever(string);
        SecurityUtils.doPrivileged(r);
        return r.getGroup();
    }

    /**
     * A null object picks the unscoped, group-wide grant.
     */
    private void grant(final String permission, final Group group) {
        grant(permission, group, null);
    }

    /**
     * A non-null object, such as a server group id, scopes the grant to it. An AccessException is
     * printed, not rethrown, so a failed grant shows up only as a later test failure.
     */
    private void grant(final String permission, final Group group, final Object object) {
        SecurityUtils.doPrivileged(new Runnable() {
            public void run() {
                try {                    
                    if (object == null) {
                        accessControlManager.grant(group, permission);
                    } else {
                        accessControlManager.grant(group, permission, object);
                    }
                } catch (AccessException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * A null object picks the unscoped revoke.
     */
    private void revoke(final String permission, final Group group) {
        revoke(permission, group, null);
    }

    /**
     * Mirrors grant: a non-null object scopes the revoke, and an AccessException is printed, not
     * rethrown.
     */
    private void revoke(final String permission, final Group group, final Object object) {
        SecurityUtils.doPrivileged(new Runnable() {
            public void run() {
                try {
                    if (object == null) {
                        accessControlManager.revoke(group, permission);
                    } else {
                        accessControlManager.revoke(group, permission, object);
                    }
                } catch (AccessException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Saves the group "Users2" with no grants from this code, then creates and logs in the guest
     * user in it; the fixed names mean it can only be called once before the same group and user
     * already exist.
     */
    private Group createLimitedUser() throws UserExistsException, AccessException, DuplicateItemException,
            NotFoundException {
        Group group = new Group();
        group.setName("Users2");
        accessControlManager.save(group);

        createUserInGroup(group);

        return group;
    }

    /**
     * Username and password are both "guest"; the login makes this new user the current one for
     * every call that follows.
     */
    private User createUserInGroup(Group group) throws UserExistsException {
        User user = new User();
        user.setUsername("guest");
        user.setEmail("guest@guest.com");
        Set<Group> groups = new HashSet<Group>();
        groups.add(group);
        user.setGroups(groups);
        userManager.create(user, "guest");

        login("guest", "guest");

        return user;
    }

}
