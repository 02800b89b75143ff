/*
 * Tests the deployment action manager with its collaborators mocked. createActionManager builds
 * the manager so that deployer and coordinator work run on the calling thread and local copying
 * becomes a map from each application to its item's parent name. It also stubs the service, server
 * manager, event manager and action DAO to answer any arguments. createDeployerMock must come
 * after it, because it installs a factory on that manager; the deployer it returns is still
 * recording, so each test adds expectations and replays it. The captured WAR deployables are then
 * checked for file, context and expansion.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.Application;
import com.garletia.tcat.DeployerFactory;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.PostDeploymentEvent;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerDeploy;
import com.garletia.tcat.ServerManager;
import com.garletia.tcat.impl.DeploymentActionDao;
import com.garletia.tcat.impl.DeploymentActionManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import junit.framework.TestCase;

import org.codehaus.cargo.container.deployable.Deployable;
import org.codehaus.cargo.container.deployable.WAR;
import org.codehaus.cargo.container.deployer.Deployer;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.mule.galaxy.Item;
import org.mule.galaxy.Results;
import org.mule.galaxy.event.EventManager;

/**
 * Tests various deployment scenarios with a mocked Cargo Deployer.
 */
public class MockDeployTest extends TestCase {

    /**
     * Mocks built by createActionManager, which each test calls before createDeployerMock.
     */
    private DeploymentService deploymentService;
    private DeploymentActionManagerImpl actionManager;
    private ServerManager serverManager;
    private EventManager eventManager;

    public void testSimpleDeploy() throws Exception {
        Server server = getServer();

        Deployment d = new Deployment();
        d.setName("test");
        d.setId("1");
        d.setLastModified(new Date());
        DeploymentVersion dv = new DeploymentVersion();
        d.setLatest(dv);
        dv.addApplication(getItem("test.war", "1"));
        dv.addServer(server.getId(), server.getName());


        createActionManager(d);

        // One capture serves every deploy expectation and holds the last captured WAR; three
        // deploys and one undeploy are recorded for the steps below.
        Capture<WAR> capture = new Capture<WAR>();
        Deployer deployer = createDeployerMock(Deployer.class);
        deployer.deploy((Deployable)EasyMock.capture(capture));
        EasyMock.expectLastCall();

        deployer.deploy((Deployable)EasyMock.capture(capture));
        EasyMock.expectLastCall();

        deployer.undeploy((Deployable)EasyMock.anyObject());
        EasyMock.expectLastCall();

        deployer.deploy((Deployable)EasyMock.capture(capture));
        EasyMock.expectLastCall();

        EasyMock.replay(deployer);

        // Initial deploy
        actionManager.doAction(DeploymentAction.Action.DEPLOY, d.getId());
        // The file name comes from the copyLocally override, which maps the application to its
        // item's parent name, here test.war.
        WAR deployable = capture.getValue();
        assertEquals("test.war", deployable.getFile());
        assertEquals("test", deployable.getContext());
        assertFalse(deployable.isExpanded());
        // Reset so that hasCaptured below reflects only the repeated DEPLOY.
        capture.reset();

        // Deploying again without changes deploys nothing
        actionManager.doAction(DeploymentAction.Action.DEPLOY, d.getId());
        assertFalse(capture.hasCaptured());
        capture.reset();

        // Redeploy deploys again
        actionManager.doAction(DeploymentAction.Action.REDEPLOY, d.getId());
        assertTrue(capture.hasCaptured());

        // Changed context path is deployed
        ((Application)dv.getApplications().get(0)).setContextPath("custom");
        dv.setLastAction(null);
        actionManager.doAction(DeploymentAction.Action.DEPLOY, d.getId());
        deployable = capture.getValue();
        assertEquals("test.war", deployable.getFile());
        assertEquals("custom", deployable.getContext());
        assertFalse(deployable.isExpanded());
    }

    public void testDeploySameAppDifferentContextPaths() throws Exception {
        Server server = getServer();

        Deployment d = new Deployment();
        d.setName("test");
        d.setId("1");
        d.setLastModified(new Date());
        DeploymentVersion dv = new DeploymentVersion();
        d.setLatest(dv);
        Item app = getItem("test.war", "1");
        dv.addApplication(new Application(app, "test1"));
        dv.addApplication(new Application(app, "test2"));
        dv.addServer(server.getId(), server.getName());


        createActionManager(d);

        final List<WAR> wars = new ArrayList<WAR>();
        // Collects every captured WAR into the list instead of keeping a single value, because one
        // action deploys twice here.
        Capture<WAR> capture = new Capture<WAR>() {
            @Override
            public void setValue(WAR value) {
                wars.add(value);
            }
        };
        Deployer deployer = createDeployerMock(Deployer.class);
        deployer.deploy((Deployable)EasyMock.capture(capture));
        // times(2): one deploy for each of the two applications, both on the same server.
        EasyMock.expectLastCall().times(2);

        EasyMock.replay(deployer);

        actionManager.doAction(DeploymentAction.Action.DEPLOY, d.getId());

        WAR war1, war2;
        // The deploy order of the two applications is not assumed; the pair is put in order by
        // context path before checking.
        if (wars.get(0).getContext().equals("test1")) {
            war1 = wars.get(0);
            war2 = wars.get(1);
        } else {
            war1 = wars.get(1);
            war2 = wars.get(0);
        }

        assertEquals("test.war", war1.getFile());
        assertEquals("test1", war1.getContext());
        assertFalse(war1.isExpanded());

        assertEquals("test.war", war2.getFile());
        assertEquals("test2", war2.getContext());
        assertFalse(war2.isExpanded());

    }

    /**
     * Needs actionManager to exist already, since it installs the factory there. The factory is
     * replayed at once and stubbed to return this one deployer for any version and server; the
     * deployer is left recording for the caller.
     */
    private Deployer createDeployerMock(Class<Deployer> cls) {
        // Create the mock deployer
        Deployer deployer = (Deployer) org.easymock.classextension.EasyMock.createMock(cls);

        // Create a fake deployer factory
        DeployerFactory factory = (DeployerFactory) org.easymock.classextension.EasyMock.createMock(DeployerFactory.class);

        actionManager.setDeployerFactory(factory);

        // Return the mock deployer for any deployment version and server
        EasyMock.expect(factory.getDeployer((DeploymentVersion) EasyMock.anyObject(),
            (Server) EasyMock.anyObject()))
            .andStubReturn(deployer);

        EasyMock.replay(factory);

        return deployer;
    }

    public void createActionManager(Deployment d) throws Exception {
        // Create the manager

        // Run the deployer directly in the calling thread
        // Also, mock the copy locally so that we don't need to deal with artifact lifecycles
        actionManager = new DeploymentActionManagerImpl() {
            // Runs the deployer synchronously and ignores the executor, so each doAction has
            // finished its deploys before it returns.
            protected void executeAsPriveleged(Runnable deployer, Executor executor) {
                deployer.run();
            }

            @Override
            protected Map<Application, String> copyLocally(List<Application> artifacts) {
                // Completely circumvent artifact lifecycles
                HashMap<Application, String> apps = new HashMap<Application, String>();
                for (Application i : artifacts) {
                    apps.put(i, i.getItem().getParent().getName());
                }
                return apps;
            }
        };

        // Create an event manager
        eventManager = (EventManager) org.easymock.classextension.EasyMock.createMock(EventManager.class);
        actionManager.setEventManager(eventManager);
        // Post-deployment events may fire any number of times, including none.
        eventManager.fireEvent((PostDeploymentEvent)EasyMock.anyObject());
        EasyMock.expectLastCall().anyTimes();

        // Create the deployment service
        deploymentService = (DeploymentService) org.easymock.classextension.EasyMock.createMock(DeploymentService.class);
        deploymentService.save((DeploymentVersion)EasyMock.anyObject());
        EasyMock.expectLastCall().anyTimes();
        deploymentService.save((Deployment)EasyMock.anyObject());
        EasyMock.expectLastCall().anyTimes();
        // Every deployment lookup returns d whatever the ID. The version lookup returns d's latest
        // as set at this point, so the latest must be assigned before this method is called.
        EasyMock.expect(deploymentService.getDeployment((String)EasyMock.anyObject(),
            EasyMock.anyBoolean())).andStubReturn(d);
        EasyMock.expect(deploymentService.getDeploymentVersion((String)EasyMock.anyObject()))
            .andStubReturn(d.getLatest());
        // Every version is reported as having no previous deployment.
        EasyMock.expect(deploymentService
            .getPreviousDeployment((DeploymentVersion)EasyMock.anyObject())).andStubReturn(null);
        EasyMock.expect(deploymentService.getDeploymentInterceptors()).andStubReturn(new ArrayList<>());
        actionManager.setDeploymentService(deploymentService);

        // Create the server manager
        serverManager = (ServerManager) org.easymock.classextension.EasyMock.createMock(ServerManager.class);
        // Arrays.asList(getServer()) is evaluated once, so every call returns the same list
        // holding one server with id server$1.
        EasyMock.expect(
            serverManager.getServersForDeployment((DeploymentVersion) EasyMock.anyObject()))
            .andStubReturn(Arrays.asList(getServer()));
        actionManager.setServerManager(serverManager);

        DeploymentActionDao actionDao = (DeploymentActionDao) org.easymock.classextension.EasyMock.createMock(DeploymentActionDao.class);
        // The action history is always an empty Results, and saves of actions and server deploys
        // are accepted any number of times.
        EasyMock.expect(actionDao.getActions((String)EasyMock.anyObject(), EasyMock.anyInt(),
            EasyMock.anyInt())).andStubReturn(new Results());
        actionDao.save((DeploymentAction) EasyMock.anyObject());
        EasyMock.expectLastCall().anyTimes();
        actionDao.save((ServerDeploy) EasyMock.anyObject());
        EasyMock.expectLastCall().anyTimes();

        actionManager.setDeploymentActionDao(actionDao);

        // Run coordinator tasks in the calling thread
        actionManager.setDeploymentCoordinatorExecutor(new Executor() {

            public void execute(Runnable command) {
                command.run();
            }
        });

        // Initialize the manager
        actionManager.initialize();

        // Begin necessary mocks
        EasyMock.replay(actionDao, deploymentService, serverManager, eventManager);
    }

    /**
     * Builds two replayed mocks, each with a random UUID ID: a parent item named name at
     * /Applications/<name>, and the returned version item named versionName at
     * /Applications/<name>/<versionName>.
     */
    public Item getItem(String name, String versionName) {
        Item war = (Item) org.easymock.classextension.EasyMock.createMock(Item.class);
        EasyMock.expect(war.getName()).andStubReturn(name);
        EasyMock.expect(war.getId()).andStubReturn(UUID.randomUUID().toString());
        EasyMock.expect(war.getPath()).andStubReturn("/Applications/"+name);
        Item version = (Item) org.easymock.classextension.EasyMock.createMock(Item.class);
        EasyMock.expect(version.getParent()).andStubReturn(war);
        EasyMock.expect(version.getName()).andStubReturn(versionName);
        EasyMock.expect(version.getId()).andStubReturn(UUID.randomUUID().toString());
        EasyMock.expect(version.getPath()).andStubReturn("/Applications/"+name+"/"+versionName);

        EasyMock.replay(war, version);
        return version;
    }

    /**
     * Each call builds a new Server with the same id and name, matching the server in the server
     * manager stub.
     */
    public Server getServer() {
        Server server = new Server();
        server.setId("server$1");
        server.setName("TestServer");
        return server;
    }
}
