/*
 * Serves the management console's remote calls for servers, groups, deployments, server profiles
 * and per-server monitoring by delegating to injected back-end services and mapping their results
 * onto console DTOs. Each public method follows the same path: call a manager or service, convert
 * the domain or agent objects with the private toDto/fromDto helpers, and turn checked back-end
 * exceptions into RPCException, ItemNotFoundException or ItemExistsException. Methods that inspect
 * one live server first store its id with RemoteContext.setServerId and only then call the
 * agent-side service, so that order must be kept. Paged lists are returned as BasePagingLoadResult
 * built from the page data, the requested offset and a total. All collaborators arrive through
 * setters, and every one must be set before the methods that use it are called.
 */
package com.garletia.tcat.client;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.common.agent.system.SystemInformation;
import com.garletia.common.agent.thread.ThreadsService;
import com.garletia.common.client.AbstractServerService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.tcat.Application;
import com.garletia.tcat.AssociatedWithPackageException;
import com.garletia.tcat.DeployError;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.DiscoveredServer;
import com.garletia.tcat.DuplicateServerProfileException;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerDeploy;
import com.garletia.tcat.ServerManager;
import com.garletia.tcat.ServerProfileManager;
import com.garletia.tcat.WebappStatus;
import com.garletia.tcat.dto.ApplicationRef;
import com.garletia.tcat.dto.DeploymentSummary;
import com.garletia.tcat.dto.FilterDetails;
import com.garletia.tcat.dto.FilterMapping;
import com.garletia.tcat.dto.FollowedFile;
import com.garletia.tcat.dto.LogDestination;
import com.garletia.tcat.dto.ServerDeploySummary;
import com.garletia.tcat.dto.ServerProfile;
import com.garletia.tcat.dto.ServerProfileException;
import com.garletia.tcat.dto.ServletDetails;
import com.garletia.tcat.dto.ServletMapping;
import com.garletia.tcat.dto.TCatServerHealthPortletInfo;
import com.garletia.tcat.dto.ThreadPool;
import com.garletia.tcat.dto.WebApplication;
import com.garletia.tcat.dto.WebApplicationAttribute;
import com.garletia.tcat.dto.WebApplicationSession;
import com.garletia.tcat.monitoring.api.ApplicationsService;
import com.garletia.tcat.monitoring.api.ContainerLogsService;
import com.garletia.tcat.monitoring.api.ContextService;
import com.garletia.tcat.monitoring.api.StatusService;
import com.garletia.tcat.monitoring.api.SystemService;
import com.garletia.tcat.monitoring.tomcat.model.ApplicationSession;
import com.garletia.tcat.monitoring.tomcat.model.Attribute;
import com.garletia.tcat.monitoring.tomcat.model.DisconnectedLogDestination;
import com.garletia.tcat.monitoring.tomcat.model.FilterInfo;
import com.garletia.tcat.monitoring.tomcat.model.ServletInfo;
import com.garletia.tcat.monitoring.tomcat.model.SessionSearchInfo;
import com.garletia.tcat.monitoring.tomcat.model.ThreadPoolList;
import com.garletia.tcat.server.ServerDataCache;

import eu.medsea.mimeutil.MimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.AlreadyPairedException;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerHealth;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.dto.SunThread;
import org.mule.galaxy.ee.common.dto.ThreadStackElement;
import org.mule.galaxy.ee.common.dto.ThreadStackResult;
import org.mule.galaxy.impl.artifact.UploadService;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.client.ui.BasePropertyMap;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;
import org.springframework.util.Assert;

/**
 * Server-side implementation of TcatService, typed on Server through AbstractServerService. It
 * keeps no per-request state of its own; the target server for monitoring calls is held in
 * RemoteContext and is set again at the start of every per-server method.
 */
public class TcatServiceImpl extends AbstractServerService<Server> implements TcatService {

    /**
     * Logger named after the runtime class; every catch block that wraps an exception logs it here
     * before rethrowing.
     */
    private final Log log = LogFactory.getLog(getClass());
    
    /**
     * Collaborators injected through the setters near the end of the class. None is null-checked,
     * so calling a method whose service was never set fails with a NullPointerException, which
     * most methods catch and rethrow as RPCException.
     */
    private ServerManager serverManager;
    private DeploymentService deploymentService;
    private SystemService systemService;
    private StatusService statusService;
    private ThreadsService threadsService;
    private ServerProfileManager serverProfileManager;
    private Registry registry;
    /**
     * File-name suffixes and whole names, seeded by the constructor. setTextFileExtensions
     * replaces the whole list, defaults included, rather than adding to it.
     */
    private List<String> extensions = new ArrayList<String>();
    private ApplicationsService applicationsService;
    private ContextService contextService;
    private ServerDataCache serverDataCache;
    private UploadService uploadService;
    private ContainerLogsService containerLogsService;

    /**
     * Registers the extension-based MIME detector with MimeUtil, a static registration shared
     * across the JVM, and seeds the extension list with default entries.
     */
    public TcatServiceImpl() {
        MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
        
        extensions.add(".bat");
        extensions.add(".log");
        // The trailing dot lets rotated files such as catalina.log.2003-01-01 be matched by a
        // contains-style check as well as plain .log files.
        extensions.add(".log."); // eg. catalina.log.2003-01-01 etc.
        // NOTICE and README are whole file names, not suffixes; they sit in the same list
        // alongside the dotted entries.
        extensions.add("NOTICE");
        extensions.add("README");
        extensions.add(".policy");
        extensions.add(".cmd");
        extensions.add(".MF");
        extensions.add(".svg");
    }
    
    /**
     * Pages through servers that have been discovered but not registered. The page comes from one
     * call and the total from a second call that asks for everything. Example: with 35 discovered
     * servers, start 20 and count 10 return ten servers, offset 20 and total 35.
     */
    public PagingLoadResult<Server> getDiscoveredServers(int start, int count) throws RPCException {
        List<Server> smodels = new ArrayList<Server>();
        int total;
        try {
            for (DiscoveredServer ws : serverManager.getDiscoveredServers(start, count)) {
                // Each DiscoveredServer is turned into a console Server model before it is added
                // to the page.
                Server sm = toWeb(ws);
                
                smodels.add(sm);
            }
            // The total is the size of a second, unbounded fetch, so a server discovered between
            // the two calls can make the total differ from what the paging implies.
            total = serverManager.getDiscoveredServers(0, Integer.MAX_VALUE).size();
        } catch (AccessException e) {
            throw toRemote(e);
        }

        return new BasePagingLoadResult<Server>(smodels, start, total);
    }

    /**
     * Builds a Server from the discovered id, type and name, with an empty string in the third
     * constructor slot, and copies the host list across.
     */
    private Server toWeb(DiscoveredServer ws) {
        Server s = new Server(ws.getId(), ws.getType(), "", ws.getName());
        s.setHosts(ws.getHosts());
        return s;
    }

    /**
     * Registers several discovered servers at once. The back end returns a map from key to
     * exception for servers that failed; that map is rewritten in place by toWebErrors and
     * returned, so servers missing from it succeeded.
     */
    public Map<String, Exception> register(Map<String, String> idAndName, List<String> groupIds) 
        throws RPCException, ItemNotFoundException {
        try {
            Map<String, Exception> errors = serverManager.register(idAndName, groupIds);
            // toWebErrors changes the map's values in place, so the same errors reference is
            // returned with its exceptions already converted.
            toWebErrors(errors);
            return errors;
        } catch (RegistryException e) {
            log.error(e);
            throw new RPCException(e.getMessage(), e, e.getLocalizedMessage());
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        } catch (AccessException e) {
            throw toRemote(e);
        } catch (RuntimeException e) {
            // pairing failures are reported as per-server errors; anything else is rethrown
            String message = e.getMessage();
            // A RuntimeException whose message contains "Could not pair" is turned into a
            // one-entry error map keyed by the message itself, so the caller sees it as a
            // per-server failure instead of a failed call. Any other RuntimeException, or one with
            // a null message, is rethrown unchanged.
            if (message != null && message.contains("Could not pair")) {
                Map<String, Exception> errors = new HashMap<String, Exception>();
                errors.put(message, e);
                return toWebErrors(errors);    
            } else {
                throw e;
            }
        }
    }

    /**
     * Every AccessException becomes an RPCException with the same fixed user-facing text, whatever
     * the denied action was.
     */
    private RPCException toRemote(AccessException e) {
        return new RPCException("That action is not allowed.", e, e.getLocalizedMessage());
    }

    /**
     * Rewrites each value of the error map in place and returns the same map.
     * AlreadyPairedException and AssociatedWithPackageException are kept as they are,
     * DuplicateItemException becomes a bare ItemExistsException, and anything else is logged and
     * wrapped in an RPCException. Example: {a: DuplicateItemException, b: IOException} becomes {a:
     * ItemExistsException, b: RPCException wrapping the IOException}.
     */
    private Map<String, Exception> toWebErrors(Map<String, Exception> errors) {
        for (Map.Entry<String, Exception> e : errors.entrySet()) {
            Exception value = e.getValue();

            if (!(value instanceof AlreadyPairedException)) {
                if (value instanceof DuplicateItemException) {
                    value = new ItemExistsException();
                } else if (!(value instanceof AssociatedWithPackageException)) {
                    // This logs the map entry, key and exception together, not only the exception.
                    log.error(e);
                    value = new RPCException(value.getMessage(), value, value.getMessage());
                }
            }

            // setValue on the entry writes back into the backing map. This works because the loop
            // iterates entrySet, and it does not change the map's structure during iteration.
            e.setValue(value);
        }

        return errors;
    }

    /**
     * Registers one server from a name and URL and returns the new server's id. Every failure
     * except AlreadyPairedException is reported as RPCException, so the caller can tell "already
     * paired" apart from all other failures.
     */
    public String register(String name, String url, List<String> groupIds)
        throws RPCException, AlreadyPairedException, ItemNotFoundException {
        try {
            return serverManager.register(name, url, groupIds).getId();
        } catch (DuplicateItemException e) {
            log.error(e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        } catch (RegistryException e) {
            log.error(e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        } catch (PolicyException e) {
            log.error(e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        } catch (MalformedURLException e) {
            throw new RPCException(e.getMessage(), e, "Invalid URL format.");
        } catch (AlreadyPairedException e) {
            throw e;
        } catch (Exception e) {
            log.error("Could not register server.", e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Converts the DTO into a domain Deployment and asks the deployment service to create a new
     * version, deploying it at once when deploy is true; the service's returned string is passed
     * back. A duplicate becomes ItemExistsException; everything else, including application ids
     * the registry cannot find, becomes RPCException.
     */
    public String saveDeployment(Deployment deployment, boolean deploy) throws RPCException, ItemExistsException {
        try {
            return deploymentService.newDeploymentVersion(fromDto(deployment), deploy);
        } catch (DuplicateItemException e) {
            throw new ItemExistsException();
        } catch (Exception e) {
            log.error(e.getMessage(), e);

            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Copies name, id and last-modified time and converts only the latest version. Any other
     * versions the DTO carries are not copied.
     */
    private com.garletia.tcat.Deployment fromDto(Deployment d) throws NotFoundException, RegistryException, AccessException {
        com.garletia.tcat.Deployment dto = new com.garletia.tcat.Deployment();
        dto.setName(d.getName());
        dto.setId(d.getId());
        dto.setLastModified(d.getLastModified());
        dto.setLatest(fromDto(d.getLatest()));
        return dto;
    }

    /**
     * Resolves each ApplicationRef through the registry by id and pairs the item with its context
     * path. A missing id throws NotFoundException, which aborts the whole conversion. A null
     * application list leaves the version with no applications.
     */
    private DeploymentVersion fromDto(org.mule.galaxy.ee.common.dto.DeploymentVersion dto) throws NotFoundException, RegistryException, AccessException {
        DeploymentVersion dv = new DeploymentVersion();

        if (dto.getApplications() != null) {
            for (ApplicationRef r : dto.getApplications()) {
                dv.addApplication(new Application(registry.getItemById(r.getId()), r.getContextPath()));
            }
        }

        dv.setDate(dto.getDate());
        dv.setId(dto.getId());
        dv.setServerIds(dto.getServerIds());
        return dv;
    }

    /**
     * Delete is routed through the same doAction path as deploy and undeploy, one deployment id at
     * a time.
     */
    public void deleteDeployments(List<String> ids) throws RPCException {
        doAction(DeploymentAction.Action.DELETE, ids);
    }

    public void deleteDeployment(String id) throws RPCException {
        doAction(DeploymentAction.Action.DELETE, id);
    }

    /**
     * Full-text search over deployments. The offset is echoed back and the total comes from the
     * Results object, narrowed from long to int.
     */
    public PagingLoadResult<Deployment> searchDeployments(String searchString, int offset, int count) throws RPCException {
        try {
            Results<com.garletia.tcat.Deployment> results = deploymentService.searchDeployments(searchString, offset,
                count);
            return new BasePagingLoadResult<Deployment>(toDeploymentDtos(results.getData()), offset, (int)results.getTotal());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Converts domain deployments to DTOs in list order. A null list would fail here, so callers
     * pass what the deployment service returns directly.
     */
    private List<Deployment> toDeploymentDtos(List<com.garletia.tcat.Deployment> data) {
        ArrayList<Deployment> dtos = new ArrayList<Deployment>();

        for (com.garletia.tcat.Deployment d : data) {
            dtos.add(toDto(d));
        }
        
        log.debug("found " + dtos.size() + " deployments in the workspace");
        return dtos;
    }

    /**
     * Copies the summary fields, the latest version and the whole version list. The last action is
     * stored as its enum name only when one exists, and the status passes through toDTO.
     */
    private Deployment toDto(com.garletia.tcat.Deployment d) {
        Deployment dto = new Deployment();
        dto.setName(d.getName());
        dto.setId(d.getId());
        dto.setLastModified(d.getLastModified());
        dto.setLatest(toDto(d.getLatest()));
        dto.setVersions(toDeploymentVersionDtos(d.getVersions()));
        dto.setReconciled(d.isReconciled());
        if (d.getLastAction() != null) {
            dto.setLastAction(d.getLastAction().getAction().toString());
        }
        dto.setStatus(toDTO(d.getStatus()));
        return dto;
    }

    /**
     * Maps the domain deployment status onto the DTO enum one for one. A null status is reported
     * as SUCCESSFUL.
     */
    private DeploymentStatus toDTO(com.garletia.tcat.DeploymentStatus status) {
        if (status == null) {
            return DeploymentStatus.SUCCESSFUL;
        }
        switch (status) {
        case DELETING: return DeploymentStatus.DELETING;
        case DEPLOYED: return DeploymentStatus.DEPLOYED;
        case FAILED: return DeploymentStatus.FAILED;
        case IN_PROGRESS: return DeploymentStatus.IN_PROGRESS;
        case SUCCESSFUL: return DeploymentStatus.SUCCESSFUL;
        case UNDEPLOYED: return DeploymentStatus.UNDEPLOYED;
        }
        return null; 
    }

    /**
     * A null version list yields an empty DTO list, never null.
     */
    private List<org.mule.galaxy.ee.common.dto.DeploymentVersion> toDeploymentVersionDtos(List<DeploymentVersion> data) {
        ArrayList<org.mule.galaxy.ee.common.dto.DeploymentVersion> dtos = new ArrayList<org.mule.galaxy.ee.common.dto.DeploymentVersion>();

        if (data != null) {
            for (DeploymentVersion d : data) {
                dtos.add(toDto(d));
            }
        }

        return dtos;
    }

    /**
     * Unregisters servers and returns their per-server errors converted by toWebErrors. When the
     * back end reports no errors, either a null or an empty map, the result is null rather than an
     * empty map.
     */
    public Map<String, Exception> unregisterServers(Collection<String> ids) throws RPCException {
        Map<String, Exception> exceptions = null; 
        try { 
            exceptions = serverManager.unregisterServers(ids);
        }
        catch( Exception e) { 
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
        if (exceptions != null && exceptions.size() > 0 ) { 
            return toWebErrors(exceptions);
        }
        return null;
    }

    /**
     * Plain paged listing of deployments; same offset and total handling as searchDeployments.
     */
    public PagingLoadResult<Deployment> getDeployments(int start, int count) throws RPCException {
        try {
            Results<com.garletia.tcat.Deployment> results = deploymentService.getDeployments(start, count);
            return new BasePagingLoadResult<Deployment>(toDeploymentDtos(results.getData()), start, (int)results.getTotal());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * retrieveAllVersions is passed straight through to the deployment service and decides how
     * much of the version history toDto gets to copy.
     */
    public Deployment getDeployment(String deploymentId, boolean retrieveAllVersions) throws RPCException, ItemNotFoundException {
        try {
            return toDto(deploymentService.getDeployment(deploymentId, retrieveAllVersions));
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }
    
    /**
     * Same as getDeployment but looks the deployment up by its name.
     */
    public Deployment getDeploymentByName(String deploymentName, boolean retrieveAllVersions) throws RPCException, ItemNotFoundException {
        try {
            return toDto(deploymentService.getDeploymentByName(deploymentName, retrieveAllVersions));
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Builds a report for one deployment version: the version itself plus one status row per
     * server touched by the latest action on it. The statuses list is attached before it is
     * filled, so a version with no action yet still returns a report with an empty list.
     */
    public DeploymentSummary getDeploymentReport(String deploymentVersionId) throws RPCException, ItemNotFoundException {
        try {
            DeploymentSummary report = new DeploymentSummary();
            report.setDeploymentVersion(toDto(deploymentService.getDeploymentVersion(deploymentVersionId)));

            DeploymentAction latest = deploymentService.getLatestAction(deploymentVersionId);

            List<ServerDeploySummary> statuses = new ArrayList<ServerDeploySummary>();
            report.setStatuses(statuses);

            if (latest != null) {

                for (ServerDeploy status : latest.getStatuses()) {
                    ServerDeploySummary gwtStatus = new ServerDeploySummary();

                    // Rows with a null server id are skipped.
                    String serverId = status.getServerId();
                    if (serverId != null) {
                        try {
                        // A server that can no longer be found throws NotFoundException, which the
                        // empty inner catch swallows, so that server is simply missing from the
                        // report instead of failing it.
                        Server server = serverManager.getServer(serverId);
                        gwtStatus.setServer(server);
                        gwtStatus.setState(status.getState().toString());
                        // Deploy errors are keyed by application id; a second error for the same
                        // application overwrites the first in the map.
                        if (status.getDeployErrors() != null) {
                            Map<String, String> errors = new HashMap<String, String>();
                            for (DeployError e : status.getDeployErrors()) {
                                errors.put(e.getApplicationId(), e.getError());
                            }
                            gwtStatus.setArtifactErrors(errors);
                        } 
                        statuses.add(gwtStatus);
                        } catch (NotFoundException e) {
                        }
                    }
                }
            }

            return report;
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * A null version produces an empty DTO rather than null, so callers such as the deployment
     * toDto can set it without a null check. Each application becomes an ApplicationRef carrying
     * id, parent name, name, path and context path.
     */
    private org.mule.galaxy.ee.common.dto.DeploymentVersion toDto(DeploymentVersion dv) {
        org.mule.galaxy.ee.common.dto.DeploymentVersion dto = new org.mule.galaxy.ee.common.dto.DeploymentVersion();

        if (dv != null) {
            ArrayList<ApplicationRef> refs = new ArrayList<ApplicationRef>();
            if (dv.getApplications() != null) {
                for (Application a :  dv.getApplications()) {
                    refs.add(new ApplicationRef(a.getId(), a.getParentName(), a.getName(),  a.getPath(), a.getContextPath()));
                }
            }

            dto.setApplications(refs);
            dto.setDate(dv.getDate());
            dto.setId(dv.getId());
            if (dv.getLastAction() != null) {
                dto.setLastAction(dv.getLastAction().getAction().toString());
            }

            dto.setServerIds(dv.getServerIds());
            dto.setServerNames(dv.getServerNames());
            dto.setStatus(toDTO(dv.getStatus()));
        }

        return dto;
    }

    /**
     * Groups are returned as the server manager builds them; calculateCounts is only passed
     * through.
     */
    public List<ServerGroup> getServerGroups(boolean calculateCounts) throws RPCException {
        try {
            return serverManager.getServerGroups(calculateCounts);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Converts every stored profile. No exception wrapping happens here, so an unchecked failure
     * from the profile manager reaches the caller unchanged.
     */
    public List<ServerProfile> getServerProfiles() throws RPCException {
        List<ServerProfile> dtos = new ArrayList<ServerProfile>();
        List<com.garletia.tcat.ServerProfile> profiles = serverProfileManager.getServerProfiles();

        for (com.garletia.tcat.ServerProfile p : profiles) {
            dtos.add(toDto(p));
        }

        return dtos;
    }

    /**
     * The fileset item is reduced to its registry path, and a profile without a fileset leaves the
     * DTO field unset. fromDto reverses this by looking the path up again.
     */
    private ServerProfile toDto(com.garletia.tcat.ServerProfile p) throws RPCException {
        ServerProfile dto = new ServerProfile();
        dto.setId(p.getId());
        dto.setName(p.getName());
        dto.setEnvironmentVariables(p.getEnvironmentVariables());
        if (p.getFileset() != null) {
            dto.setFileset(p.getFileset().getPath());
        }
        dto.setDescription(p.getDescription());
        dto.setSpecifiedArtifactVersions(p.getSpecifiedArtifactVersions());
        return dto;
    }

    /**
     * A missing profile id is reported as ItemNotFoundException; other failures are not caught
     * here.
     */
    public ServerProfile getServerProfile(String id) throws RPCException, ItemNotFoundException {
        try {
            return toDto(serverProfileManager.getServerProfile(id));
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
    }

    /**
     * Imports a server profile into a workspace. The profile is read from an http or https URL, or
     * otherwise from the upload service by the given key. The workspace path is resolved first, so
     * a bad workspace fails before any stream is opened.
     */
    public ServerProfile importServerProfile(String location, String workspace) throws RPCException, ServerProfileException {
        if (workspace == null) {
            throw new RPCException("A parent workspace must be specified.");
        }

        Item workspaceItem;
        try {
            workspaceItem = registry.getItemByPath(workspace);
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage(), e, "Workspace was not found: " + workspace);
        } catch (Exception e) {
            throw new RPCException(e.getMessage(), e, "Unable to access workspace: " + workspace);
        }

        InputStream in;
        try {
            // Only locations beginning with http: or https: are fetched over the network; every
            // other string, such as file: or a plain name, goes to the upload service.
            if (location.startsWith("http:") || location.startsWith("https:")) {
                URL url = new URL(location);

                URLConnection conn = url.openConnection();
                in = conn.getInputStream();
            } else {
                in = uploadService.getFile(location);
            }

        } catch (MalformedURLException e) {
            throw new ServerProfileException("Invalid URL provided", e);
        } catch (FileNotFoundException e) {
            throw new ServerProfileException("Unable to access file", e);
        } catch (IOException e) {
            throw new ServerProfileException("Unable to retrieve server profile from URL", e);
        }

        // The stream is closed in the finally block whether the import succeeds or fails, so the
        // profile manager must finish reading it before it returns.
        try {
            return toDto(serverProfileManager.importProfile(in, workspaceItem));
        } catch (IOException e) {
            log.error("An error occurred importing server profile", e);
            throw new ServerProfileException("Could not read server profile (" + e.getMessage() + ")");
        } catch (DuplicateServerProfileException e) {
            throw new ServerProfileException("A server profile with that name already exists.");
        } catch (DuplicateItemException e) {
            throw new ServerProfileException("The server profile contains a file that already exists in that workspace.");
        } catch (Exception e) {
            log.error("An error occurred importing server profile", e);
            throw new ServerProfileException("An error occurred importing server profile");
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * No exception wrapping; unchecked failures from the profile manager propagate as they are.
     */
    public void deleteServerProfile(String id) throws RPCException {
        serverProfileManager.deleteServerProfile(id);
    }

    /**
     * Deletes one at a time. A failure part way through leaves the profiles before it already
     * deleted.
     */
    public void deleteServerProfiles(List<String> ids) throws RPCException {
        for (String id : ids) {
            serverProfileManager.deleteServerProfile(id);
        }
    }

    /**
     * Returns true once the server manager returns; a denied access becomes RPCException and
     * nothing else is caught.
     */
    public boolean deleteServerGroup(String id) throws RPCException {
        try {
            serverManager.deleteServerGroup(id);
            return true;
        } catch (AccessException e) {
            throw toRemote(e);
        }
    }

    public ServerGroup getServerGroup(String id) throws RPCException, ItemNotFoundException {
        try {
            return serverManager.getServerGroup(id);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
        catch(Exception e) { 
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Saves a new or existing group and returns the id the server manager reports.
     */
    public String saveServerGroup(ServerGroup group) throws ItemNotFoundException, RPCException {
        try {
            return serverManager.saveServerGroup(group);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
        catch(Exception e) { 
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Converts the DTO, saves it, optionally publishing it, and writes the resulting id back into
     * the caller's DTO as well as returning it, so a newly created profile's DTO carries its new
     * id afterwards.
     */
    public String saveServerProfile(ServerProfile dto, boolean publish) throws ItemNotFoundException, RPCException {
        try {
            com.garletia.tcat.ServerProfile profile = fromDto(dto);
            serverProfileManager.saveServerProfile(profile, publish);

            dto.setId(profile.getId());
            return profile.getId();
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
        catch(Exception e) { 
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }

    }

    /**
     * Rebuilds a domain profile from the DTO. The fileset is stored on the DTO as a registry path
     * and is resolved back into an Item here; a null path clears the fileset.
     */
    private com.garletia.tcat.ServerProfile fromDto(ServerProfile dto) throws RPCException {
        com.garletia.tcat.ServerProfile profile = new com.garletia.tcat.ServerProfile();
        profile.setId(dto.getId());
        profile.setName(dto.getName());
        profile.setDescription(dto.getDescription());
        profile.setEnvironmentVariables(dto.getEnvironmentVariables());

        try {
            if (dto.getFileset() == null) {
                profile.setFileset(null);
            } else {
                profile.setFileset(registry.getItemByPath(dto.getFileset()));
            }
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage(), e, 
                                   MessageFormat.format("{0} does not exist in the repository.", 
                                                        dto.getFileset())); 
        } catch (RegistryException e) {
            log.error("Could not load ServerProfile fileset", e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        } catch (AccessException e) {
            throw new RPCException(e.getMessage(), e,
                                   MessageFormat.format("You do not have permissions to access {0} in the repository.",
                                                        dto.getFileset())); 
            
        }
        profile.setSpecifiedArtifactVersions(dto.getSpecifiedArtifactVersions());
        return profile;
    }

    /**
     * updateDeployments is passed through to the server manager, which decides whether group
     * deployments follow the newly added servers.
     */
    public void addToGroup(Collection<String> serverIds, String groupId, boolean updateDeployments) throws ItemNotFoundException,
                    RPCException {
        try {
            serverManager.addServersToGroup(serverIds, groupId, updateDeployments);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
        catch(Exception e) { 
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    public void removeFromGroup(Collection<String> serverIds, String groupId, boolean updateDeployments) throws ItemNotFoundException,
                    RPCException {
        try {
            serverManager.removeServersFromGroup(serverIds, groupId, updateDeployments);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
        catch(Exception e) { 
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Passes an empty group list, which differs from the null list getServers(String, ...) passes
     * when no group id is given; the server manager receives either value as is.
     */
    public PagingLoadResult<Server> getServers(int start, int count) throws RPCException {
        List<String> ids = Collections.emptyList();
        return getServers(ids, start, count);
    }

    public PagingLoadResult<Server> getServers(String serverGroupId, int start, int count) throws RPCException {
        // A null group id becomes a null list, not an empty one.
        List<String> ids = serverGroupId != null ? Arrays.asList(serverGroupId) : null;
        return getServers(ids, start, count);
    }
    
    /**
     * All three getServers overloads end here. The server manager pages servers for the given
     * groups with a null fourth argument, and the total is narrowed from long to int.
     */
    public PagingLoadResult<Server> getServers(List<String> groupIds, int start, int count) throws RPCException {
        try {
            Results<Server> results = serverManager.getServersForGroups(groupIds, start, count, null);
            return new BasePagingLoadResult<Server>(results.getData(), start,
                (int)results.getTotal());
        } catch (AccessException e) {
            throw toRemote(e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * The server manager's long count is narrowed to int.
     */
    public int getServerCount(String serverGroupId) throws RPCException {
        try {
            return (int) serverManager.getServerCount(serverGroupId);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    @Override
    public Server getServer(String id) throws ItemNotFoundException, RPCException {
        try {
            return serverManager.getServer(id);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
        catch(Exception e) { 
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    @Override
    public void saveServer(Server server) throws RPCException {
        try {
            serverManager.saveServer(server);
        }
        catch(Exception e) { 
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * The list forms of deploy, undeploy and redeploy all go through the list version of doAction.
     */
    public void deploy(List<String> deployments) throws RPCException {
        doAction(DeploymentAction.Action.DEPLOY, deployments);
    }

    public void undeploy(List<String> deployments) throws RPCException {
        doAction(DeploymentAction.Action.UNDEPLOY, deployments);
    }
    
    public void redeploy(List<String> deployments) throws RPCException {
        doAction(DeploymentAction.Action.REDEPLOY, deployments);
    }

    /**
     * Applies the action to each deployment id in order. The first failure stops the loop and is
     * rethrown, so earlier ids have already been acted on and later ones are left untouched.
     */
    protected void doAction(DeploymentAction.Action action, List<String> deployments) throws RPCException { 
        try {
            for (String id : deployments) {
                deploymentService.doAction(action, id);
            }
        }
        catch(Exception e) { 
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    public void deploy(String id) throws RPCException {
        doAction(DeploymentAction.Action.DEPLOY, id);
    }

    public void redeploy(String id) throws RPCException {
        doAction(DeploymentAction.Action.REDEPLOY, id);
    }

    public void undeploy(String id) throws RPCException {
        doAction(DeploymentAction.Action.UNDEPLOY, id);
    }

    /**
     * Single-id form used by deploy, redeploy, undeploy and deleteDeployment.
     */
    protected void doAction(DeploymentAction.Action action, String id) throws RPCException { 
        try {
            deploymentService.doAction(action, id);
        }
        catch(Exception e) { 
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Restores an earlier deployment and returns the id the deployment service gives back. Missing
     * items and denied access are wrapped without being logged; registry and other failures are
     * logged first.
     */
    public String rollback(String rollbackToDeploymentId) throws RPCException {
        try {
            return deploymentService.restore(rollbackToDeploymentId);
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage(), e, e.getMessage());
        } catch (RegistryException e) {
            log.error("Could not rollback deployment.", e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        } catch (AccessException e) {
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
        catch (Exception e) { 
            log.error("Could not rollback deployment.", e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Asks the selected server's agent whether its JVM may be restarted.
     */
    public boolean isJvmRestartEnabled(String serverId) throws RPCException { 
        RemoteContext.setServerId(serverId);
        try {
            return systemService.isJvmRestartEnabled();
        } catch (Exception e) {
            log.error("Failed detect whether JVM restarts are enabled for server ID " + serverId,
                            e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * True only if every listed server allows JVM restarts, and an empty list gives true. Because
     * of the && short-circuit, once one server answers false the remaining servers are not
     * queried, though RemoteContext is still set for each of them. Example: for servers a, b, c
     * where b answers false, c is never asked and the result is false.
     */
    public boolean isJvmRestartEnabled(List<String> serverIdList) throws RPCException {
        boolean isJvmRestartEnabledForGroup = true;
        for (String serverId : serverIdList) {
            RemoteContext.setServerId(serverId);
            try {
                isJvmRestartEnabledForGroup = isJvmRestartEnabledForGroup && systemService.isJvmRestartEnabled();
            } catch (Exception e) {
                log.error("Failed detect whether JVM restarts are enabled for server ID "+ serverId, e);
                throw new RPCException(e.getMessage(), e, e.getMessage());
            }
        }
        return isJvmRestartEnabledForGroup;
    }

    /**
     * Lists the servlets of one web application context on one server, copying every metric field
     * into a ServletDetails DTO.
     */
    public List<ServletDetails> listServletDetails(String serverId, String context) throws RPCException {
        RemoteContext.setServerId(serverId);
        List<ServletDetails> dtos = new ArrayList<ServletDetails>();

        try {
            List<ServletInfo> servletInfo = applicationsService.listServlets(context);
            for (ServletInfo t : servletInfo) {
                ServletDetails dto = new ServletDetails();
                dto.setAllocationCount(t.getAllocationCount());
                dto.setApplicationName(t.getApplicationName());
                dto.setAvailable(t.isAvailable());
                dto.setErrorCount(t.getErrorCount());
                dto.setJspFile(t.getJspFile());
                dto.setLoadOnStartup(t.getLoadOnStartup());
                dto.setLoadTime(t.getLoadTime());
                List<String> mappings = new ArrayList<String>();
                // The mappings are copied element by element into a fresh ArrayList that belongs
                // to the DTO.
                for (String m : t.getMappings()) {
                    mappings.add(m);
                }
                dto.setMappings(mappings);
                dto.setMaxInstances(t.getMaxInstances());
                dto.setMaxTime(t.getMaxTime());
                dto.setMinTime(t.getMinTime());
                dto.setProcessingTime(t.getProcessingTime());
                dto.setRequestCount(t.getRequestCount());
                dto.setRunAs(t.getRunAs());
                dto.setServletClass(t.getServletClass());
                dto.setServletName(t.getServletName());                
                dto.setSingleThreaded(t.isSingleThreaded());
                dtos.add(dto);
            }            
            return dtos;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Lists the servlet URL mappings of one context on one server, one DTO per mapping.
     */
    public List<ServletMapping> listServletMappings(String serverId, String context) throws RPCException {
        RemoteContext.setServerId(serverId);
        List<ServletMapping> dtos = new ArrayList<ServletMapping>();
        try {           
            List<com.garletia.tcat.monitoring.tomcat.model.ServletMapping> servletMappings = applicationsService.listServletMappings(context);
            for (com.garletia.tcat.monitoring.tomcat.model.ServletMapping mapping : servletMappings) {
                ServletMapping dto = new ServletMapping();
                dto.setApplicationName(mapping.getApplicationName());
                dto.setAvailable(mapping.isAvailable());
                dto.setServletClass(mapping.getServletClass());
                dto.setServletName(mapping.getServletName());
                dto.setUrl(mapping.getUrl());
                dtos.add(dto);
            }
            return dtos;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Lists the filters of one context; only name, class and description are carried over.
     */
    public List<FilterDetails> listFilterDetails(String serverId, String context) throws RPCException {
        RemoteContext.setServerId(serverId);
        List<FilterDetails> dtos = new ArrayList<FilterDetails>();
        try {            
            List<FilterInfo> filters = applicationsService.listFilters(context);
            for (FilterInfo filter : filters) {
                FilterDetails dto = new FilterDetails();
                dto.setName(filter.getFilterName());
                dto.setClazz(filter.getFilterClass());
                dto.setDesc(filter.getFilterDesc());
                dtos.add(dto);
            }
            return dtos;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    } 

    /**
     * Lists filter mappings of one context, including the dispatcher map.
     */
    public List<FilterMapping> listFilterMappings(String serverId, String context) throws RPCException {
        RemoteContext.setServerId(serverId);
        List<FilterMapping> dtos = new ArrayList<FilterMapping>();
        try {
            List<com.garletia.tcat.monitoring.tomcat.model.FilterMapping> filterMappings = applicationsService.listFilterMappings(context);
            for (com.garletia.tcat.monitoring.tomcat.model.FilterMapping mapping : filterMappings) {
                FilterMapping dto = new FilterMapping();
                dto.setDispatcher(mapping.getDispatcherMap());
                dto.setFilterClass(mapping.getFilterClass());
                dto.setFilterName(mapping.getFilterName());
                dto.setServletName(mapping.getServletName());
                dto.setUrl(mapping.getUrl());                
                dtos.add(dto);
            }
            return dtos;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Builds on getRuntimeInformation, so its errors already arrive as RPCException. One
     * name/value row is produced per system property, in the iteration order of the HashMap built
     * there, which is not sorted.
     */
    public List<BasePropertyMap> listSystemProperties(String serverId) throws RPCException {
       RuntimeInformation runtime = getRuntimeInformation(serverId);
       List<BasePropertyMap> propertyList = new ArrayList<BasePropertyMap>();
       Map<String,String> sysProps = runtime.getSystemProperties();
       for (String key : sysProps.keySet()) {
          String val = sysProps.get(key);
          BasePropertyMap propList = new BasePropertyMap(key, val);
          propertyList.add(propList);          
       }
       return propertyList;
    }

    /**
     * Fetches the server's thread pools with false as the service argument and keeps only each
     * pool's name.
     */
    public List<ThreadPool> getThreadPools(String serverId) throws RPCException {
        RemoteContext.setServerId(serverId);
        List<ThreadPool> dtos = new ArrayList<ThreadPool>();
        try {
            ThreadPoolList poolList = statusService.getThreadPools(false);
            for (com.garletia.tcat.monitoring.tomcat.model.ThreadPool pool: poolList.getThreadPools()) {
                ThreadPool tp = new ThreadPool();
                tp.setName(pool.getName());                
                dtos.add(tp);
            }
            return dtos;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    } 

    /**
     * Restarts go through the server manager, not a per-server agent service, so no RemoteContext
     * id is set here.
     */
    public void restartServer(String serverId) throws RPCException {
        try {
            serverManager.restartServerNow(serverId);
        } catch (Exception e) {
            log.error("Failed to restart JVM.", e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * All listed servers are handed to the server manager in one call.
     */
    public void restartServers(List<String> serverIds) throws RPCException {
        try {
            serverManager.restartServers(serverIds);
        } catch (Exception e) {
            log.error("Failed to restart JVM.", e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Returns the environment variables the selected server's agent reports, as the agent's map.
     */
    public Map<String, String> getEnvironmentVariables(String serverId) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            return systemService.getEnvironmentVariables();
        } catch (Exception e) {
            log.error("Failed to get system environment variables.", e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }
    
    /**
     * A null environmentFile is passed on as a null File, leaving the choice of target file to the
     * system service.
     */
    public void saveEnvironmentVariables(String serverId,
                                         Map<String, String> environmentVariables, 
                                         String environmentFile) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            systemService.saveEnvironmentVariables(environmentVariables, environmentFile == null 
                ? null : new File(environmentFile));
        } catch (Exception e) {  
            log.error("Failed to save server environment variables.", e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * For each server in turn: set the profile id, save the server, then publish the profile to
     * it. A failure stops the loop, and servers already handled keep their new profile.
     */
    public void setProfileForServers(Collection<String> serverIds, String profileId) throws RPCException {
        try {
            for (String serverId : serverIds) {
                Server s = serverManager.getServer(serverId);
                s.setProfileId(profileId);
                serverManager.saveServer(s);
                serverProfileManager.publishProfile(profileId, s);            
            }            
        } catch (Exception e) {
            log.error("Failed to set server profile.", e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
        
    }

    /**
     * Returns the server manager's suggestions for the typed text, capped by limit as the manager
     * applies it.
     */
    public List<ServerTypeDestination> suggestServers(String text, int limit) throws RPCException { 
        try {
            return serverManager.suggestServers(text, limit); 
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Null-safe: a missing stack element, such as a thread with no execution point, converts to
     * null.
     */
    private ThreadStackElement toDto(com.garletia.common.agent.thread.ThreadStackElement e) {
        if (e == null) {
            return null;
        }
        ThreadStackElement dto = new ThreadStackElement();
        dto.setClassName(e.getClassName());
        dto.setFileName(e.getFileName());
        dto.setLineNumber(e.getLineNumber());
        dto.setMethodName(e.getMethodName());
        dto.setNativeMethod(e.isNativeMethod());
        return dto;
    }

    /**
     * Converts every element in order; a null entry in the list becomes a null DTO entry.
     */
    private List<ThreadStackElement> toDtoList(List<com.garletia.common.agent.thread.ThreadStackElement> e) {
        List<ThreadStackElement> list = new ArrayList<ThreadStackElement>();
        for (com.garletia.common.agent.thread.ThreadStackElement t : e) {
            list.add(toDto(t));
        }
        return list;
    }

    /**
     * Lists all threads of the selected server's JVM with their lock, state and counter details,
     * and the top stack frame as the execution point.
     */
    public List<SunThread> listThreads(String serverId) throws RPCException {
        RemoteContext.setServerId(serverId);
        ArrayList<SunThread> dtos = new ArrayList<SunThread>();
        try {
            List<com.garletia.common.agent.thread.SunThread> threads = threadsService.getThreads();
            for (com.garletia.common.agent.thread.SunThread t : threads) {
                SunThread dto = new SunThread();
                dto.setBlockedCount(t.getBlockedCount());
                dto.setId(t.getId());
                dto.setDeadlocked(t.isDeadlocked());
                dto.setExecutionPoint(toDto(t.getExecutionPoint()));
                dto.setInNative(t.isInNative());
                dto.setLockName(t.getLockName());
                dto.setLockOwnerName(t.getLockOwnerName());
                dto.setName(t.getName());
                dto.setState(t.getState());
                dto.setSuspended(t.isSuspended());
                dto.setWaitedCount(t.getWaitedCount());
                dtos.add(dto);
            }
            return dtos;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * The thread id arrives as a string and is parsed to long. A non-numeric id throws
     * NumberFormatException, which is caught and reported as RPCException. The stack is requested
     * with a null second argument and 100 as the third.
     */
    public ThreadStackResult getThreadStackResult(String serverId, String threadId) throws RPCException {
        RemoteContext.setServerId(serverId);
        ThreadStackResult dto = new ThreadStackResult();
        try {
            long id = Long.parseLong(threadId);
            com.garletia.common.agent.thread.ThreadStackResult result = threadsService.getThreadStack(id, null, 100);
            dto.setThreadName(result.getThreadName());
            dto.setThreadStack(toDtoList(result.getThreadStack()));
            return dto;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());            
        }
    }

    /**
     * Here the thread id is passed on as the raw string, unlike getThreadStackResult, which parses
     * it.
     */
    public void killThread(String serverId, String threadId) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            threadsService.killThread(threadId);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Lists the web applications on one server. For each one it also looks up, through the
     * deployment service, the deployments matching that server id and context, so every
     * application costs one extra deployment query.
     */
    public List<WebApplication> listWebApplications(String serverId, boolean calcSession) throws RPCException {
        RemoteContext.setServerId(serverId);
        List<WebApplication> dtos = new ArrayList<WebApplication>();
        try {
            List<com.garletia.tcat.monitoring.tomcat.model.Application> apps = applicationsService.findAll(calcSession);
            for (com.garletia.tcat.monitoring.tomcat.model.Application a : apps) {
                WebApplication webapp = new WebApplication();
                webapp.setContext(a.getName());
                webapp.setName(a.getDisplayName());
                webapp.setHost(a.getServerAddress());
                webapp.setAvailable(a.isAvailable());
                webapp.setSessionCount(a.getSessionCount());
                webapp.setEngine(a.getEngine());

                List<com.garletia.tcat.Deployment> deps = deploymentService.getDeploymentsByContext(serverId, a.getName());
                // A null deployment list leaves the application's deployments unset instead of
                // empty.
                if (deps != null) {
                    webapp.setDeployments(toDeploymentDtos(deps));
                }
                dtos.add(webapp);
            }
            return dtos;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Fetches the detailed statistics of one context with the flags true and false and copies them
     * onto a new WebApplication DTO. Name, host and availability are not copied here.
     */
    public WebApplication getWebApplication(String serverId, String context) throws RPCException {
        RemoteContext.setServerId(serverId);
        WebApplication webapp = new WebApplication();
        try {
            com.garletia.tcat.monitoring.tomcat.model.Application app = applicationsService.getApplication(context, true, false);
            webapp.setDistributable(app.isDistributable());
            webapp.setDocBase(app.getDocBase());
            webapp.setServletCount(app.getServletCount());
            webapp.setServletVersion(app.getServletVersion());
            webapp.setSessionTimeout(app.getSessionTimeout());
            webapp.setSessionCount(app.getSessionCount());
            webapp.setSerializable(app.isSerializable());
            webapp.setSessionAttributeCount(app.getSessionAttributeCount());
            webapp.setContextAttributeCount(app.getContextAttributeCount());
            webapp.setRequestCount(app.getRequestCount());
            webapp.setErrorCount(app.getErrorCount());
            webapp.setProcessingTime(app.getProcessingTime());
            webapp.setMaxTime(app.getMaxTime());
            webapp.setMinTime(app.getMinTime());
            webapp.setAvgTime(app.getAvgTime());
            webapp.setEngine(app.getEngine());
            return webapp;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * The single-context and list forms of reload, start and stop each hand the whole request to
     * the context service in one call.
     */
    public void reloadContext(String serverId, String context) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            contextService.reload(context);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    public void reloadContext(String serverId, List<String> contextNames) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            contextService.reload(contextNames);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());           
        }        
    }

    public void startContext(String serverId, String context) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            contextService.start(context);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }
    
    public void startContext(String serverId, List<String> contextNames) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            contextService.start(contextNames);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());           
        }  
    }

    public void stopContext(String serverId, String context) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            contextService.stop(context);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }
    
    public void stopContext(String serverId, List<String> contextNames) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            contextService.stop(contextNames);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());           
        } 
    }

    /**
     * Combines the basic memory, CPU and OS figures from toBasicDto with the agent's extended
     * runtime details, the working and base directories, the server info and a second agent call
     * for environment variables. Both agent calls go to the server set in RemoteContext.
     */
    public RuntimeInformation getRuntimeInformation(String serverId) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            SystemInformation sysinfo = systemService.getSysInfo();
            RuntimeInformation runtimeInfo = toBasicDto(sysinfo);
            com.garletia.common.agent.system.RuntimeInformation info = sysinfo.getRuntimeInformation();
            runtimeInfo.setCommittedVirtualMemorySize(info.getCommittedVirtualMemorySize());
            runtimeInfo.setFreePhysicalMemorySize(info.getFreePhysicalMemorySize());
            runtimeInfo.setFreeSwapSpaceSize(info.getFreeSwapSpaceSize());
            runtimeInfo.setOsName(info.getOsName());
            runtimeInfo.setOsVersion(info.getOsVersion());
            runtimeInfo.setProcessCpuTime(info.getProcessCpuTime());
            runtimeInfo.setStartTime(info.getStartTime());
            runtimeInfo.setTotalPhysicalMemorySize(info.getTotalPhysicalMemorySize());
            runtimeInfo.setTotalSwapSpaceSize(info.getTotalSwapSpaceSize());
            runtimeInfo.setUptime(info.getUptime());
            runtimeInfo.setVmVendor(info.getVmVendor());
            runtimeInfo.setCommittedVirtualMemorySize(info.getCommittedVirtualMemorySize());            
            runtimeInfo.setWorkingDir(sysinfo.getWorkingDir());

            // Only properties whose key and value are both Strings are kept; any other entry in
            // the properties map is dropped from the DTO.
            Map<String, String> props = new HashMap<String, String>();
            Set keys = sysinfo.getSystemProperties().keySet();
            for (Object key : keys) {
                if (key instanceof String) {
                    Object obj = sysinfo.getSystemProperties().get(key);
                    if (obj instanceof String) {
                        props.put((String)key, (String)obj);
                    }
                }
            }
            runtimeInfo.setSystemProperties(props);
            runtimeInfo.setEnvironmentVariables(systemService.getEnvironmentVariables());
            runtimeInfo.setAppBase(sysinfo.getAppBase());
            runtimeInfo.setServerInfo(sysinfo.getServerInfo());
            runtimeInfo.setConfigBase(sysinfo.getConfigBase());
            return runtimeInfo;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Copies just the figures the overview and health portlets show. A null SystemInformation
     * gives null, which callers store as the server's runtime info.
     */
    private RuntimeInformation toBasicDto(SystemInformation sysinfo) { 
        if (sysinfo == null) {
            return null;
        }

        RuntimeInformation runtimeInfo = new RuntimeInformation();
        runtimeInfo.setMaxMemory(sysinfo.getMaxMemory());
        runtimeInfo.setFreeMemory(sysinfo.getFreeMemory());
        runtimeInfo.setTotalMemory(sysinfo.getTotalMemory());
        runtimeInfo.setCpuCount(sysinfo.getCpuCount());
        runtimeInfo.setOsName(sysinfo.getRuntimeInformation().getOsName());
        runtimeInfo.setOsVersion(sysinfo.getRuntimeInformation().getOsVersion());
        runtimeInfo.setVmVendor(sysinfo.getRuntimeInformation().getVmVendor());
        com.garletia.common.agent.system.RuntimeInformation info = sysinfo.getRuntimeInformation();
        runtimeInfo.setUptime(info.getUptime());
        runtimeInfo.setStartTime(info.getStartTime());
        return runtimeInfo;
    }

    /**
     * Lists the sessions of one context using a freshly built SessionSearchInfo; calcSize is
     * passed through, and only the session id and last accessed IP are kept.
     */
    public List<WebApplicationSession> listWebAppSessions(String serverId, String context, boolean calcSize) throws RPCException {
        RemoteContext.setServerId(serverId);
        List<WebApplicationSession> dtos = new ArrayList<WebApplicationSession>();
        try {
            SessionSearchInfo ssi = new SessionSearchInfo(); 
            List<ApplicationSession> sessions = applicationsService.findSessions(ssi, context, calcSize);
            for (ApplicationSession session : sessions) {
                WebApplicationSession dto = new WebApplicationSession();
                dto.setId(session.getId());
                dto.setLastAccessedIP(session.getLastAccessedIP());
                dtos.add(dto);
            }
            return dtos;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Lists context attributes, storing each value as its toString form.
     */
    public List<WebApplicationAttribute> listWebAppContextAttributes(String serverId, String context) throws RPCException {
        RemoteContext.setServerId(serverId);
        List<WebApplicationAttribute> dtos = new ArrayList<WebApplicationAttribute>();
        try {
            List<Attribute> attr = applicationsService.getApplicationAttributes(context);
            for (Attribute a : attr) {
                WebApplicationAttribute dto = new WebApplicationAttribute();
                dto.setName(a.getName());     
                dto.setSize(a.getSize());
                dto.setSerializable(a.isSerializable());
                dto.setType(a.getType());
                dto.setValue(a.getValue().toString());                
                dtos.add(dto);
            }
            return dtos;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Loads the requested page of servers for the groups, then attaches cached runtime figures
     * only to servers the manager reports as up; servers that are down keep no runtime info. The
     * active-session count is aggregated from the cache over the same groupIds.
     */
    @Override
    public TCatServerHealthPortletInfo getServerHealthPortlet(List<String> groupIds, int start, int count)
            throws RPCException {
        try {
            // Goes through this class's own getServers, so an access failure there already arrives
            // as RPCException and the AccessException catch below covers only the later cache
            // calls.
            PagingLoadResult<Server> servers = getServers(groupIds, start, count);
            for (Server s : servers.getData()) {                
                if (serverManager.isServerUp(s.getId())) {
                    s.setRuntimeInfo(toBasicDto(serverDataCache.getSystemInformation(s.getId())));
                }
            }

            TCatServerHealthPortletInfo info = new TCatServerHealthPortletInfo();
            info.setServers(servers);
            info.setActiveSessions(serverDataCache.getAggregatedSessionStatistics(groupIds).getActiveSessions());
            
            return info;
        } catch (AccessException e) {
            throw toRemote(e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Returns the server with cached runtime figures when its last health status is "ok". Any
     * exception, including a missing server, is swallowed, and a stub Server whose id and name are
     * both the requested id is returned in its place.
     */
    @Override
    public Server getServerOverviewPortlet(String serverId) throws RPCException {
        try {
            Server server = getServer(serverId);
            ServerHealth h = server.getHealth();
            if (h != null && "ok".equals(h.getLastStatus())) {
                server.setRuntimeInfo(toBasicDto(serverDataCache.getSystemInformation(serverId)));
            }
            return server;
        } catch (Exception e) {
            Server server = new Server();
            server.setId(serverId);
            server.setName(serverId);
            return server;
        }
    }

    /**
     * The aggregated webapp statuses from the cache are copied into a new list and returned
     * without offset or total.
     */
    public PagingLoadResult<WebappStatus> getWebappPortletInfo(List<String> serverGroupIds) throws RPCException {
        try {
            return new BasePagingLoadResult<WebappStatus>(new ArrayList<WebappStatus>(
                serverDataCache.getAggregatedWebapps(serverGroupIds)));
        } catch (AccessException e) {
            throw toRemote(e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Starts each listed context path for the deployment through the server data cache, one path
     * at a time. The first failure stops the loop with the earlier paths already started;
     * stopWebapps and reloadWebapps below behave the same way.
     */
    public void startWebapps(String deploymentId, List<String> webapps) throws RPCException {
        try {
            for (String contextPath : webapps) {
                serverDataCache.startApplications(deploymentId, contextPath);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    public void stopWebapps(String deploymentId, List<String> webapps) throws RPCException {
        try {
            for (String contextPath : webapps) {
                serverDataCache.stopApplications(deploymentId, contextPath);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    public void reloadWebapps(String deploymentId, List<String> webapps) throws RPCException {
        try {
            for (String contextPath : webapps) {
                serverDataCache.reloadApplications(deploymentId, contextPath);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * With group ids, concatenates every deployment of each group and ignores start and count; a
     * deployment in two groups appears twice. With null group ids, returns one page of all
     * deployments. Either way the result carries only the data list.
     */
    public PagingLoadResult<Deployment> getDeploymentPortlet(List<String> groupIds, int start, int count) throws RPCException {
        try {
            List<Deployment> deployments = new LinkedList<Deployment>();
            if (groupIds != null) {
                for (String groupId : groupIds) {
                    deployments.addAll(toDeploymentDtos(deploymentService.getDeploymentsForServerGroup(groupId)));
                }
            } else {
                deployments.addAll(getDeployments(start, count).getData());
            }
            return new BasePagingLoadResult<Deployment>(deployments);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Returns every deployment of the server; start is only echoed, and the total equals the
     * number returned.
     */
    public PagingLoadResult<Deployment> getServerDeploymentPortlet(String serverId, int start, int count) throws RPCException {
        try {
            List<Deployment> deployments = toDeploymentDtos(deploymentService.getDeploymentsForServer(serverId));
            int size = deployments != null ? deployments.size() : 0;
            return new BasePagingLoadResult<Deployment>(deployments, start, size);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Throws the unchecked UnsupportedOperationException, not RPCException, on every call.
     */
    public PagingLoadResult<Deployment> getClusterDeploymentPortlet(String clusterId) throws RPCException {
        throw new UnsupportedOperationException();
    }

    /**
     * Passes context, session id and attribute name to the applications service's
     * removeSessionAttribute on the selected server.
     */
    public void removeContextAttribute(String serverId, String context, String sessionId, String attrName) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            applicationsService.removeSessionAttribute(context, sessionId, attrName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Here RemoteContext is set inside the try block, unlike most per-server methods, and the logs
     * are requested with true as the argument.
     */
    public List<LogDestination> getLogDestinations(String serverId) throws RPCException {
        try {
            RemoteContext.setServerId(serverId);
            return toDtos(containerLogsService.getLogs(true));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * Converts each log destination on its own. One that fails to convert, for example because it
     * has no file, is logged as a warning and left out, so the rest are still returned.
     */
    private List<LogDestination> toDtos(List<DisconnectedLogDestination> logs) {
        ArrayList<LogDestination> dtos = new ArrayList<LogDestination>();

        for (int i=0;i < logs.size(); i++) { 
            try { 
                LogDestination dto = toDto(logs.get(i));
                dtos.add(dto);
            }
            catch(Exception e) {
                // skip showing invalid entry in console
                log.warn("LogDestionation " + logs.get(i).getName() + " couldn't be loaded correctly, skipping it", e);
            }
        }

        return dtos;
    }

    /**
     * A missing file fails the Spring Assert with IllegalArgumentException, which toDtos catches
     * and turns into a skipped entry. When the destination has no last-modified date, the
     * NullPointerException from getTime is caught and the file's own timestamp on this machine's
     * file system is used.
     */
    private LogDestination toDto(DisconnectedLogDestination d) {
        LogDestination dto = new LogDestination();

        if (d.getApplication() != null) {
            dto.setApplication(d.getApplication().getName());
        }
        dto.setConversionPattern(d.getConversionPattern());
        
        Assert.notNull(d.getFile(), "Log related file shouldn't be null");
        dto.setLongFileName(d.getFile().getAbsolutePath());
        dto.setShortFileName(d.getFile().getName());
    
        try {
            dto.setLastModified(d.getLastModified().getTime());
        } catch (NullPointerException e) {
            dto.setLastModified(d.getFile().lastModified());
        }
        dto.setLogClass(d.getLogClass());
        dto.setName(d.getName());
        dto.setSize(d.getSize());
        dto.setType(d.getType());

        return dto;
    }

    /**
     * Asks the selected server to return what was written to the log file since lastKnownLength,
     * passing the file name and length in a model FollowedFile; the reply is converted to the
     * console DTO.
     */
    public FollowedFile followLog(String serverId, String file, long lastKnownLength) throws RPCException {
        com.garletia.tcat.monitoring.tomcat.model.FollowedFile followedFile = 
            new com.garletia.tcat.monitoring.tomcat.model.FollowedFile();
        followedFile.setFileName(file);
        followedFile.setLastKnownLength(lastKnownLength);
        
        try {
            RemoteContext.setServerId(serverId);
            return toDto(containerLogsService.follow(followedFile));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage(), e, e.getMessage());
        }
    }

    /**
     * lastModified is copied only when present, so the DTO field keeps its default when the agent
     * sends none.
     */
    private FollowedFile toDto(com.garletia.tcat.monitoring.tomcat.model.FollowedFile follow) {
        FollowedFile dto = new FollowedFile();
        dto.setFileName(follow.getFileName());
        dto.setLastKnownLength(follow.getLastKnownLength());
        if (follow.getLastModified() != null) {
            dto.setLastModified(follow.getLastModified().getTime());
        }
        dto.setLines(follow.getLines());
        dto.setSize(follow.getSize());
        return dto;
    }
    
    /**
     * Setters and getters for the injected collaborators; each simply replaces the reference, and
     * none of them is synchronized.
     */
    public void setContainerLogsService(ContainerLogsService containerLogsService) {
        this.containerLogsService = containerLogsService;
    }
    
    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }
    
    public ServerManager getServerManager() {
        return serverManager;
    }
    
    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }
    
    public SystemService getSystemService() {
        return systemService;
    }
    
    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }
    
    public StatusService getStatusService() {
        return statusService;
    }
    
    public void setStatusService(StatusService statusService) {
        this.statusService = statusService;
    }
    
    public void setServerProfileManager(ServerProfileManager serverProfileManager) {
        this.serverProfileManager = serverProfileManager;
    }
    
    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    /**
     * Replaces the default list set up in the constructor instead of appending to it.
     */
    public void setTextFileExtensions(List<String> extensions) {
        this.extensions = extensions;      
    }
    
    public void setThreadsService(ThreadsService threadsService) {
        this.threadsService = threadsService;
    }

    public void setApplicationsService(ApplicationsService applicationsService) {
        this.applicationsService = applicationsService;
    }

    public void setContextService(ContextService contextService) {
       this.contextService = contextService;
    }
    
    public void setUploadService(UploadService uploadService) {
        this.uploadService = uploadService;
    }

    public void setServerDataCache(ServerDataCache serverDataCache) {
        this.serverDataCache = serverDataCache;
    }

    
    /**
     * Gives the same suggestions as suggestServers.
     */
    public List<? extends ServerTypeDestination> suggestServersAndNodes(String text, int limit) throws RPCException {
        return suggestServers(text, limit);
    }

    /**
     * Direct delegation with no exception wrapping; unchecked failures reach the caller unchanged.
     */
    public Long getTotalServerCount() throws RPCException {
        return serverManager.getTotalServerCount();
    }
    
}
