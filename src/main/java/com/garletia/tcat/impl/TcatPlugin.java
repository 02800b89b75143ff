/*
 * Builds and upgrades the registry layout that servers and deployments rely on: item types,
 * property descriptors, a server-group tree, workspaces, a policy, permissions and user groups.
 * doInstall creates the types and workspaces and then runs every versioned step, while doUpgrade
 * runs only the steps newer than the stored version. All methods work through typeManager and
 * registry, which come from AbstractPlugin, and through the three collaborators injected by the
 * setters at the end. Those collaborators must be set before either install or upgrade is called.
 */
package com.garletia.tcat.impl;

import com.garletia.console.Permissions;
import com.garletia.console.ServerGroup;
import com.garletia.tcat.TcatPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.extension.Extension;
import org.mule.galaxy.impl.plugin.AbstractPlugin;
import org.mule.galaxy.impl.tree.TreeItemDao;
import org.mule.galaxy.policy.Policy;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.policy.PolicyManager;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.type.PropertyDescriptor;
import org.mule.galaxy.type.Type;

public class TcatPlugin extends AbstractPlugin {

    public static final String SERVER_TYPE = "Server";
    public static final String DEPLOYMENT_TYPE = "Deployment";
    public static final String DEPLOYMENT_VERSION_TYPE = "Deployment Version";
    public static final String SERVER_HOSTS_PROPERTY = "server.hosts";
    public static final String SERVER_AGENT_URL_PROPERTY = "server.agent.url";
    public static final String SERVER_TYPE_PROPERTY = "server.type";
    public static final String SERVER_ENVIRONMENT_VARIABLES_PROPERTY = "server.environmentVariables";
    public static final String SERVER_CONFIGURATION_PROPERTY = "server.configuration";
    public static final String SERVER_GROUPS_PROPERTY = "server.groups";
    public static final String SERVER_PROFILE_PROPERTY = "server.profile";
    public static final String SERVER_STATUS_LAST_SEEN_PROPERTY = "server.status.last.seen";
    public static final String SERVER_STATUS_LAST_CHECKED_PROPERTY = "server.status.last.checked";
    public static final String SERVER_STATUS_LAST_PROPERTY = "server.status.last";
    public static final String DEPLOYMENT_RECONCILED = "deployment.unsaved.changes";
    public static final String PACKAGE_SERVERS_PROPERTY = "deployment.servers";
    public static final String PACKAGE_SERVER_GROUPS_PROPERTY = "deployment.server.groups";
    public static final String PACKAGE_ARTIFACTS_PROPERTY = "deployment.artifacts";
    public static final String PACKAGE_CONTEXT_PATHS_PROPERTY = "deployment.context.paths";
    public static final String PACKAGE_LATEST_PROPERTY = "package.latest";
    public static final String PACKAGE_LAST_ACTION = "package.last.action";

    /**
     * Injected through setTreeItemDao and used only by createDomains to persist the server-group
     * tree.
     */
    private TreeItemDao treeItemDao;
    private PolicyManager policyManager;
    private AccessControlManager accessControlManager;

    /**
     * Compared by the framework with the installed version. It equals the newest installV step, so
     * upgrading from 3 runs installV4 and installV5.
     */
    public int getVersion() {
        return 5;
    }

    public boolean isUpgradeSupported() {
        return true;
    }

    public String getName() {
        return "com.garletia.tcat.provision.ProvisioningPlugin";
    }

    /**
     * Order matters: createTypes must run before installV2, because installV2 looks up the Server
     * type by name and throws NotFoundException if it is absent.
     */
    protected void doInstall() throws Exception {
        createTypes();
        createWorkspaces();
        installV2();
        installV3();
        installV4();
        installV5();
    }

    /**
     * Each guard is checked on its own, so steps run oldest first. A previousVersion of 1 runs all
     * four steps, 4 runs only installV5, and 5 or more runs nothing.
     */
    protected void doUpgrade(int previousVersion) throws Exception {
        if (previousVersion < 2) installV2();
        if (previousVersion < 3) installV3();
        if (previousVersion < 4) installV4();
        if (previousVersion < 5) installV5();
    }

    /**
     * Adds the profile property to the existing Server type and does not change the type itself.
     */
    private void installV2() throws NotFoundException, AccessException, DuplicateItemException {
        Type serverType = typeManager.getTypeByName(SERVER_TYPE);

        PropertyDescriptor profileProp = new PropertyDescriptor(SERVER_PROFILE_PROPERTY, "Server Profile");
        profileProp.setType(serverType);

        typeManager.savePropertyDescriptor(profileProp);
    }

    private void installV3() throws RegistryException, PolicyException {
        // Looks up the deletion policy by name and passes it to setActivePolicies as a one-element
        // array.
        Policy policy = policyManager.getPolicy("DeploymentDeletionPolicy");
        policyManager.setActivePolicies(new Policy[]{policy});
    }

    private void installV4() throws GalaxyException, PolicyException {
        // Catching DuplicateItemException lets this step run again against a registry that already
        // has a Profiles workspace, leaving that workspace as it is.
        try {
            registry.newItem("Profiles", typeManager.getTypeByName("Workspace"));
        } catch(DuplicateItemException e) {
            // ignore
        }
    }

    private void installV5() throws GalaxyException {
        // Every permission registered below is granted to this existing group through
        // addPermission.
        Group admins = accessControlManager.getGroupByName("Administrators");
        // The boolean is passed to Permission as objectPermission. Only the session and webapp
        // entries pass true.
        addPermission("MANAGE_SERVER_PROFILES", "Manage Server Profiles", false, admins);
        addPermission("SERVER_SESSION_VIEW", "Sessions - View", true, admins);
        addPermission("SERVER_SESSION_EXPIRE", "Sessions - Expire", true, admins);
        addPermission("SERVER_WEBAPP_START", "Webapps - Start", true, admins);
        addPermission("SERVER_WEBAPP_STOP", "Webapps - Stop", true, admins);
        addPermission("SERVER_WEBAPP_RELOAD", "Webapps - Reload", true, admins);
        addPermission("DEPLOYMENT_READ", "Deployments - View", false, admins);
        addPermission("DEPLOYMENT_MODIFY", "Deployments - Create and Modify", false, admins);
        addPermission("DEPLOYMENT_DEPLOY", "Deployments - Deploy, Undeploy, Redeploy", false, admins);
        addPermission("DEPLOYMENT_DELETE", "Deployments - Delete", false, admins);

        // Each new group is saved before grant is called on it. Some granted ids, such as
        // VIEW_ALERTS and SERVER_VIEW, are not registered in this method.
        Group deployers = new Group("Deployers");
        accessControlManager.save(deployers);
        accessControlManager.grant(deployers, Arrays.asList("DEPLOYMENT_READ",
                                                            "DEPLOYMENT_DEPLOY",
                                                            "VIEW_ALERTS"));

        Group monitors = new Group("Monitors");
        monitors.setDescription("A read only view into Tcat.");
        accessControlManager.save(monitors);
        accessControlManager.grant(monitors, Arrays.asList("DEPLOYMENT_READ",
                                                           "SERVER_VIEW",
                                                           "SERVER_FILES_VIEW",
                                                           "SERVER_THREADS_VIEW",
                                                           "VIEW_ALERTS"));

        Group serverAdmins = new Group("Server Administrators");
        accessControlManager.save(serverAdmins);
        // A mutable ArrayList gathers both ALL collections plus three item-level ids, so the
        // Server Administrators grant holds every Tcat and console permission.
        List<String> serverAdminPerms = new ArrayList<String>();
        serverAdminPerms.addAll(TcatPermissions.ALL);
        serverAdminPerms.addAll(Permissions.ALL);
        serverAdminPerms.add("DELETE_ITEM");
        serverAdminPerms.add("READ_ITEM");
        serverAdminPerms.add("MODIFY_ITEM");
        accessControlManager.grant(serverAdmins, serverAdminPerms);
    }

    /**
     * Saves the permission before granting it, so the grant refers to an id that already exists.
     */
    private void addPermission(String id, String name, boolean objectPermission, Group admins) throws GalaxyException {
        accessControlManager.save(new Permission(id, name, objectPermission));
        accessControlManager.grant(admins, id);
    }

    /**
     * Creates three system types in dependency order: Server, then Deployment Version, then
     * Deployment. Deployment is last because it lists Deployment Version as an allowed child.
     */
    private void createTypes() throws AccessException, DuplicateItemException, NotFoundException {
        Type serverType = new Type();
        serverType.setName(SERVER_TYPE);
        serverType.setSystemType(true);
        // The Server type is saved before its descriptors, because each descriptor calls setType
        // with it.
        typeManager.saveType(serverType);

        PropertyDescriptor hostProp = new PropertyDescriptor(SERVER_HOSTS_PROPERTY, "Hosts");
        hostProp.setMultivalued(true);
        hostProp.setType(serverType);

        PropertyDescriptor agentUrlProp = new PropertyDescriptor(SERVER_AGENT_URL_PROPERTY, "Server Agent URL");
        agentUrlProp.setType(serverType);

        PropertyDescriptor serverTypeProp = new PropertyDescriptor(SERVER_TYPE_PROPERTY, "Server Type");
        serverTypeProp.setType(serverType);

        // The configuration and environment-variable descriptors each get their own lookup of the
        // extension named mapExtension.
        PropertyDescriptor configProp = new PropertyDescriptor(SERVER_CONFIGURATION_PROPERTY, "Server Configuration", registry.getExtension("mapExtension"));
        configProp.setType(serverType);

        PropertyDescriptor environmentVarsProp = new PropertyDescriptor(SERVER_ENVIRONMENT_VARIABLES_PROPERTY, "Server Environment Variables", registry.getExtension("mapExtension"));
        environmentVarsProp.setType(serverType);

        Extension treeExtension = registry.getExtension("treeExtension");
        PropertyDescriptor groupsProp = new PropertyDescriptor(SERVER_GROUPS_PROPERTY, "Server Groups", treeExtension);
        // The tree root must be saved first, because its id goes into the descriptor configuration
        // under rootItem.
        TreeItem groups = createDomains(groupsProp);

        // The same map is reused for the deployment server-groups descriptor, so both descriptors
        // point at one tree root.
        Map<String, String> groupConfig = new HashMap<String, String>();
        groupConfig.put("rootItem", groups.getId());

        groupsProp.setConfiguration(groupConfig);
        groupsProp.setType(serverType);

        typeManager.savePropertyDescriptor(hostProp);
        typeManager.savePropertyDescriptor(agentUrlProp);
        typeManager.savePropertyDescriptor(serverTypeProp);
        typeManager.savePropertyDescriptor(configProp);
        typeManager.savePropertyDescriptor(environmentVarsProp);
        typeManager.savePropertyDescriptor(groupsProp);

        // The three status descriptors are each saved as soon as they are built, unlike the
        // earlier group, which is saved together.
        PropertyDescriptor lastSeenProp = new PropertyDescriptor(SERVER_STATUS_LAST_SEEN_PROPERTY, "Last Seen");
        lastSeenProp.setType(serverType);
        typeManager.savePropertyDescriptor(lastSeenProp);

        PropertyDescriptor lastCheckedProp = new PropertyDescriptor(SERVER_STATUS_LAST_CHECKED_PROPERTY, "Last Checked");
        lastCheckedProp.setType(serverType);
        typeManager.savePropertyDescriptor(lastCheckedProp);

        PropertyDescriptor lastHealthProp = new PropertyDescriptor(SERVER_STATUS_LAST_PROPERTY, "Last Status");
        lastHealthProp.setType(serverType);
        typeManager.savePropertyDescriptor(lastHealthProp);


        // Saved twice: first so the artifacts descriptor can reference it, then again with its
        // properties list holding only that descriptor.
        Type packageHistoryType = new Type();
        packageHistoryType.setName(DEPLOYMENT_VERSION_TYPE);
        packageHistoryType.setSystemType(true);
        typeManager.saveType(packageHistoryType);

        PropertyDescriptor artifacts = new PropertyDescriptor(PACKAGE_ARTIFACTS_PROPERTY, "Deployment Artifacts");
        artifacts.setType(packageHistoryType);
        artifacts.setExtension(registry.getExtension("linkExtension"));
        artifacts.setMultivalued(true);
        Map<String, String> config = new HashMap<String, String>();
        // Both link descriptors on Deployment Version, artifacts and servers, use the reciprocal
        // name Deployments.
        config.put("Reciprocal Name", "Deployments");
        artifacts.setConfiguration(config);
        typeManager.savePropertyDescriptor(artifacts);
        packageHistoryType.setProperties(Arrays.asList(artifacts));
        typeManager.saveType(packageHistoryType);

        PropertyDescriptor serverGroupsProp = new PropertyDescriptor(PACKAGE_SERVER_GROUPS_PROPERTY, "Server Groups", treeExtension);
        serverGroupsProp.setType(packageHistoryType);
        serverGroupsProp.setConfiguration(groupConfig);
        typeManager.savePropertyDescriptor(serverGroupsProp);

        PropertyDescriptor contextPathsProp = new PropertyDescriptor(PACKAGE_CONTEXT_PATHS_PROPERTY, "Context Paths", treeExtension);
        contextPathsProp.setType(packageHistoryType);
        contextPathsProp.setExtension(registry.getExtension("mapExtension"));
        typeManager.savePropertyDescriptor(contextPathsProp);

        // A plain descriptor with no extension, built the same way as the Server status
        // properties.
        PropertyDescriptor lastActionProp = new PropertyDescriptor(PACKAGE_LAST_ACTION, "Last Action");
        lastActionProp.setType(packageHistoryType);
        typeManager.savePropertyDescriptor(lastActionProp);

        // A multivalued link with its own new configuration map. It carries the same reciprocal
        // name as artifacts.
        PropertyDescriptor serversProp = new PropertyDescriptor(PACKAGE_SERVERS_PROPERTY, "Deployment Servers");
        serversProp.setExtension(registry.getExtension("linkExtension"));
        serversProp.setMultivalued(true);
        serversProp.setType(packageHistoryType);
        config = new HashMap<String, String>();
        config.put("Reciprocal Name", "Deployments");
        serversProp.setConfiguration(config);
        typeManager.savePropertyDescriptor(serversProp);

        // Saved last because setAllowedChildren needs the already saved Deployment Version type.
        Type deployType = new Type();
        deployType.setName(DEPLOYMENT_TYPE);
        deployType.setSystemType(true);
        deployType.setAllowedChildren(Arrays.<Type>asList(packageHistoryType));
        typeManager.saveType(deployType);
    }

    /**
     * Saves the root, then each child as it is added, then the root again so its saved state
     * includes all four children. The children are named after the PRODUCTION, STAGING, TEST and
     * DEVELOPMENT ServerGroup constants.
     */
    private TreeItem createDomains(PropertyDescriptor groupsProp) throws DuplicateItemException, NotFoundException {
        TreeItem groups = new TreeItem("Server Groups");
        treeItemDao.save(groups);
        treeItemDao.save(groups.addChild(new TreeItem(ServerGroup.PRODUCTION.getName())));
        treeItemDao.save(groups.addChild(new TreeItem(ServerGroup.STAGING.getName())));
        treeItemDao.save(groups.addChild(new TreeItem(ServerGroup.TEST.getName())));
        treeItemDao.save(groups.addChild(new TreeItem(ServerGroup.DEVELOPMENT.getName())));
        treeItemDao.save(groups);
        return groups;
    }

    /**
     * Creates the Provisioning workspace, or fetches it by path if it already exists, so a
     * repeated install does not fail.
     */
    private void createWorkspaces() throws RegistryException, PolicyException, AccessException, PropertyException, NotFoundException {
        Item provisioning;
        try {
            provisioning = registry.newItem("Provisioning", typeManager.getTypeByName("Workspace")).getItem();
        } catch (DuplicateItemException ex) {
            provisioning = registry.getItemByPath("Provisioning");
        }

        // The internal flag is set and saved in both branches, so a workspace fetched by path is
        // also marked internal.
        provisioning.setInternal(true);
        registry.save(provisioning);

        // Adds three child workspaces under Provisioning. Each one is skipped quietly if it
        // already exists.
        createWorkspace(provisioning, "Servers");
        createWorkspace(provisioning, "Deployments");
        createWorkspace(provisioning, "Server Groups");
    }

    /**
     * Swallowing DuplicateItemException makes this method idempotent: calling it with an existing
     * name leaves the registry unchanged.
     */
    private void createWorkspace(Item parent, String name) throws RegistryException, PolicyException, PropertyException, AccessException, NotFoundException {
        try {
            parent.newItem(name, typeManager.getTypeByName("Workspace"));
        } catch (DuplicateItemException ex) {
        }
    }

    public void setTreeItemDao(TreeItemDao treeItemDao) {
        this.treeItemDao = treeItemDao;
    }

    /**
     * Needed only by installV3. If it is unset, that step fails when it is called.
     */
    public void setPolicyManager(PolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    /**
     * Needed only by installV5, which uses it to look up, create and grant groups and permissions.
     */
    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }
}
