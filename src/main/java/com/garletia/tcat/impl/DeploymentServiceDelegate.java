/*
 * Maps registry items under "/Provisioning/Deployments" to Deployment and DeploymentVersion DTOs,
 * and writes DTO changes back to those items. Reads go through toDeployment, which builds the
 * latest version with toDeploymentVersion. That version's status comes from the latest
 * DeploymentAction's per-server states. Creating a version clears "package.latest" on the previous
 * latest child, adds a new child item holding artifacts, server links, groups and context paths,
 * saves, installs a history purge and can start a DEPLOY action. Searches query latest version
 * items and map each hit's parent to a Deployment. Read methods are cached under Spring cache
 * names, and every write evicts all entries of the three caches.
 */
package com.garletia.tcat.impl;

import com.garletia.tcat.Application;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentActionManager;
import com.garletia.tcat.DeploymentInterceptor;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.DeploymentStatus;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerDeploy;
import com.garletia.tcat.ServerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.Link;
import org.mule.galaxy.Links;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.activity.ActivityManager;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.impl.jcr.onm.Reference;
import org.mule.galaxy.impl.tree.TreeItemDao;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.JcrRestriction;
import org.mule.galaxy.query.OpRestriction;
import org.mule.galaxy.query.Query;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.SearchResults;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springmodules.jcr.SessionFactory;

/**
 * Deployment service that maps the registry items used for deployments
 * to deployment DTOs.
 */
public class DeploymentServiceDelegate implements DeploymentService {

    /**
     * Written to only for debug messages when an action lookup falls back to the uncached DAO
     * call.
     */
    private final Log log = LogFactory.getLog(getClass());

    /**
     * Source of every item this class reads, creates, saves or deletes.
     */
    private Registry registry;

    /**
     * Supplies the latest action per deployment and per version, each with a cached variant and an
     * ignoreCache_ variant used as fallback.
     */
    private DeploymentActionDao deploymentActionDao;

    private TypeManager typeManager;

    private TreeItemDao treeItemDao;

    /**
     * Starts as null and is created on the first addDeploymentInterceptor call.
     */
    private List<DeploymentInterceptor> deploymentInterceptors;

    private DeploymentActionManager deploymentActionManager;

    private ServerManager serverManager;

    /**
     * Passed, together with eventManager and registry, to each DeploymentHistoryPurge this class
     * creates.
     */
    private SessionFactory sessionFactory;
    
    private ActivityManager activityManager;
    
    private EventManager eventManager;
    
    /**
     * Returns null only when the registry yields a null item; a NotFoundException from the lookup
     * propagates. Results are cached under "deployments", so a repeat call with the same id and
     * flag returns the same DTO until a write evicts the cache.
     */
    @Override
    @Cacheable(value = "deployments")
    public Deployment getDeployment(String deploymentId, boolean retrieveAllVersions) throws NotFoundException,
            RegistryException, AccessException {
        Item deploymentItem = registry.getItemById(deploymentId);
        if (deploymentItem == null) {
            return null;
        }
        return toDeployment(deploymentItem, retrieveAllVersions);
    }

    /**
     * Resolves the name as a direct child of the deployments root item rather than through a
     * query.
     */
    @Override
    @Cacheable(value = "deployments")
    public Deployment getDeploymentByName(String deploymentName, boolean retrieveAllVersions) throws RegistryException,
            NotFoundException, AccessException {
        return toDeployment(getDeployments().getItem(deploymentName), retrieveAllVersions);
    }

    /**
     * Builds the version DTO first, then attaches its parent deployment without its full version
     * list.
     */
    @Override
    @Cacheable(value = "deployments")
    public DeploymentVersion getDeploymentVersion(String deploymentVersionId) throws NotFoundException,
            RegistryException, AccessException {
    	Item dvItem = registry.getItemById(deploymentVersionId);  
    	DeploymentVersion dv = toDeploymentVersion(dvItem);
        dv.setDeployment(toDeployment(dvItem.getParent(), false));
        return dv;
    }
    
	/**
	 * Writes only the name and the "deployment.unsaved.changes" property, which gets the DTO's
	 * reconciled flag; toDeployment reads the same property back into reconciled. Versions,
	 * servers and applications on the DTO are not written here.
	 */
	@Override
	@CacheEvict(value = {"deploymentActions", "deployments", "deploymentVersions"}, allEntries=true)
	public void save(Deployment d) throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException {
	    Item i = registry.getItemById(d.getId());
	    i.setName(d.getName());
	    i.setProperty("deployment.unsaved.changes", d.isReconciled());
	    
	    registry.save(i);
	}
	
	/**
	 * beforeInvocation=true clears the caches before the call runs, so they are emptied even when
	 * creating the version throws.
	 */
	@Override
	@CacheEvict(value = {"deploymentActions", "deployments", "deploymentVersions"}, allEntries=true, beforeInvocation=true)
	public String newDeploymentVersion(Deployment deployment, boolean deployOnSave)
	        throws NotFoundException, DuplicateItemException, RegistryException, PropertyException, AccessException,
	        PolicyException {
		return doSecureNewDeployment(deployment, deployOnSave);
	}

    /**
     * A null deployment id creates a new deployment item under the root; otherwise the existing
     * item gets a new version. newItem records whether this call created the deployment, which
     * decides what rollback deletes.
     */
    private String doSecureNewDeployment(Deployment deployment, boolean deployOnSave) throws NotFoundException,
            RegistryException, PropertyException, PolicyException, DuplicateItemException {
        Item oldVersion = null;
        
        boolean newItem = false;
        
        String deploymentId = deployment.getId();
        
        Item deploymentItem;
        if (deployment.getId() != null) {
            deploymentItem = registry.getItemById(deployment.getId());

            // the current latest version is no longer the latest one
            oldVersion = deploymentItem.getLatestItem();
            if (oldVersion != null)
                oldVersion.setProperty("package.latest", "false");
            
        } else {
            // Runs before the try block, so a DuplicateItemException for an existing name
            // propagates with nothing to roll back.
            deploymentItem = getDeployments().newItem(deployment.getName(), typeManager.getTypeByName("Deployment"))
                    .getItem();
            
            newItem = true;
        }
        
        try {
        
            // Only the DTO's latest version is read; any other versions on the DTO are ignored.
            DeploymentVersion newVersion = deployment.getLatest();
            
            List<TreeItem> groups = new ArrayList<TreeItem>();
            List<Item> servers = new ArrayList<Item>();
            if (newVersion.getServerIds() != null)
                for (String s : newVersion.getServerIds()) {
                    // An id containing "$" anywhere is resolved as a registry server item; any
                    // other id is treated as a server group tree item.
                    if (s.contains("$")) {
                        Item serverItem = registry.getItemById(s);
                        servers.add(serverItem);
                    } else {
                        TreeItem treeItem = treeItemDao.get(s);
                        groups.add(treeItem);
                    }
                }
            
            Map<String, Object> properties = new HashMap<String, Object>();
            // Maps each context path to its application item id. If two applications share a
            // context path, the later one replaces the earlier one in this map, while both items
            // stay in the artifacts list.
            Map<String, String> contextPath2item = new HashMap<String, String>();
    
            List<Item> items = new ArrayList<Item>();
            if (newVersion.getApplications() != null)
                for (Application app : newVersion.getApplications()) {
                    items.add(registry.getItemById(app.getId()));
                    contextPath2item.put(app.getContextPath(), app.getId());
                }
            properties.put("deployment.artifacts", items);
            
            // The random UUID name keeps every version name unique under the deployment. The
            // artifacts property is passed at creation; the remaining properties are set
            // afterwards.
            Item versionItem = deploymentItem.newItem(UUID.randomUUID().toString(),
                                                      typeManager.getTypeByName("Deployment Version"),
                                                      properties).getItem();
    
            // Server links are added to the Links object read from the new item, not assigned as a
            // new property value.
            Links links = (Links) versionItem.getProperty("deployment.servers");
    
            for (Item server : servers) {
                links.addLinks(new Link(versionItem, server, null, false));
            }
    
            versionItem.setProperty("package.latest", "true");
            versionItem.setProperty("deployment.server.groups", groups);
            versionItem.setProperty("deployment.context.paths", contextPath2item);
            // The last action is stored as a Reference to the action's id, which the search
            // restrictions later dereference.
            if (newVersion.getLastAction()!=null)
                versionItem.setProperty("package.last.action", new Reference(newVersion.getLastAction().getId()));
            
            // The save order is new version, then old version, then deployment, so a deployment is
            // saved only after its new latest version exists.
            registry.save(versionItem);
            if (oldVersion!=null) registry.save(oldVersion);
            
            // The reconciled flag on both the DTO and the item is set to deployOnSave.
            deployment.setReconciled(deployOnSave);
            deploymentItem.setProperty("deployment.unsaved.changes", deployOnSave);
            deploymentItem.setName(deployment.getName());
            
            registry.save(deploymentItem);
            
            // A new deployment's id is known only once the item exists, so the purge below uses
            // the generated id.
            if (deploymentId == null) {
                deploymentId = deploymentItem.getId();
            }
            
            // purge the deployment history after saving
            new DeploymentHistoryPurge(deploymentId, false, eventManager,
                                       registry,
                                       sessionFactory).install();
            
            // A DEPLOY action starts only when requested and when the version has at least one
            // application; an empty application list is saved without deploying.
            if (deployOnSave && items.size()>0) {
                doAction(DeploymentAction.Action.DEPLOY, deploymentItem.getId());
            }
            
            // The DTOs are updated in place, so callers see the generated deployment and version
            // ids.
            deployment.setId(deploymentItem.getId());
            newVersion.setId(versionItem.getId());
            return deploymentItem.getId();
            
        } catch (RegistryException e) {
            rollback(deploymentItem, newItem);
            throw e;
        } catch (PolicyException e) {
            rollback(deploymentItem, newItem);
            throw e;
        } catch (NotFoundException e) {
            rollback(deploymentItem, newItem);
            throw e;
        } catch (RuntimeException e) {
            rollback(deploymentItem, newItem);
            throw e;
        } 
    }

    /**
     * Deletes the whole deployment item only when this call created it. For an existing
     * deployment, nothing is undone, including the in-memory "package.latest" change on the old
     * version.
     */
    private void rollback(Item deploymentItem, boolean newItem) throws RegistryException, PolicyException {
        if (newItem) {
            deploymentItem.delete();
        }
    }
	
	/**
	 * Persists only the last-action reference. A version with no last action leaves the stored
	 * reference untouched, but the item is still saved.
	 */
	@Override
	@CacheEvict(value = {"deploymentActions", "deployments", "deploymentVersions"}, allEntries=true)
	public void save(DeploymentVersion deploymentVersion) throws PropertyException,
			AccessException, PolicyException, RegistryException,
			NotFoundException {
		Item dvItem = registry.getItemById(deploymentVersion.getId());
		if (deploymentVersion.getLastAction() != null)
            dvItem.setProperty("package.last.action", new Reference(deploymentVersion.getLastAction().getId()));
		registry.save(dvItem);
	}

    /**
     * Paging is applied by the query, and the total comes from the search result rather than from
     * the page size. For example, start 20 and count 10 with 35 matches give 10 DTOs and a total
     * of 35.
     */
    @Override
    @Cacheable(value = "deployments")
    public Results<Deployment> getDeployments(int start, int count) throws RegistryException, AccessException {
        Query q = new Query().fromPath("/Provisioning/Deployments");
        q.setMaxResults(count);
        q.setStart(start);
        
        SearchResults results = registry.search(q);
        List<Deployment> deployments = new ArrayList<Deployment>();
        for (Item i : results.getResults()) {
            deployments.add(toDeployment(i, false));
        }
        return new Results<Deployment>(deployments, results.getTotal());
    }

    /**
     * A null or empty search string returns a plain page whose maximum is ten times count; count 5
     * fetches up to 50 deployments. Otherwise the query built below sets no start or maximum.
     */
    @Override
    @Cacheable(value = "deployments")
    public Results<Deployment> searchDeployments(final String searchString, final int offset, final int count) throws RegistryException,
            AccessException {
        if (searchString == null || "".equals(searchString)) {
            return getDeployments(offset, count * 10);
        } else {
        	// For example, "status:failed web shop" yields specialTerms {status=failed} and terms
        	// [web, shop].
        	List<String> terms = new ArrayList<String>();
        	Map<String, String> specialTerms = new HashMap<String, String>();
            parseSearchString(searchString, terms, specialTerms);

            Query query = new Query();
            // first parse out the special search strings and move them to the query
            for (Map.Entry<String, String> entry : specialTerms.entrySet()) {
        		String field = entry.getKey();
        		String value = entry.getValue();
        		
        		// Each restriction follows the "package.last.action" reference to the action node
        		// and tests the states of its child nodes.
        		JcrRestriction notInProcess = new JcrRestriction("not(jcr:deref(@package.last.action, '*')/*/@state='IN_PROCESS')");
        		JcrRestriction notFailed = new JcrRestriction("not(jcr:deref(@package.last.action, '*')/*/@state='FAILED')");
        		
        		// get all values through jcr queries
        		if ("status".equals(field)) {
        			// "deployed" needs a DEPLOY or REDEPLOY last action, with no child state
        			// IN_PROCESS and none FAILED.
        			if ("deployed".equalsIgnoreCase(value)) {
        				query.add(new JcrRestriction("(jcr:deref(@package.last.action, '*')/@action='DEPLOY' or jcr:deref(@package.last.action, '*')/@action='REDEPLOY')"));
            			query.add(notInProcess);
            			query.add(notFailed);
        			} else if ("undeployed".equalsIgnoreCase(value)) {
        				query.add(
        						new JcrRestriction("not(jcr:deref(@package.last.action, '*')/@action='DEPLOY')")
        						);
        				query.add(
        						new JcrRestriction("not(jcr:deref(@package.last.action, '*')/@action='REDEPLOY')")
        						);
            			query.add(notInProcess);
            			query.add(notFailed);
        			} else if ("inprocess".equalsIgnoreCase(value)) {
        				query.add(new JcrRestriction("jcr:deref(@package.last.action, '*')/*/@state='IN_PROCESS'"));
        			} else if ("failed".equalsIgnoreCase(value)) {
        				query.add(notInProcess);
        				query.add(new JcrRestriction("jcr:deref(@package.last.action, '*')/*/@state='FAILED'"));
        			}
                } else if ("name".equals(field)) {
                	terms.add(value);
                }
            }
        	
        	// Every non-empty term is ANDed as a like match on the parent deployment's name. Empty
        	// terms come from consecutive spaces in the split and are skipped.
        	OpRestriction termRestriction = null;
            for (String term : terms) {
            	// add the rest to a term
                if (!"".equals(term)) {
                	if (termRestriction != null) {
                		termRestriction = OpRestriction.and(
                									termRestriction,
                									OpRestriction.like("parent:name", term)
                								);
                	} else {
                		termRestriction = OpRestriction.like("parent:name", term);
                	}
                }
            }
            if (termRestriction != null)
                query.add(termRestriction);
            
            // only latest versions
            query.add(OpRestriction.eq("package.latest", "true"));
            return searchDeployments(query);
        }
    }

    /**
     * Each hit is a version item, so its parent is mapped to the Deployment DTO, without its full
     * version list.
     */
    private Results<Deployment> searchDeployments(Query query) throws RegistryException, QueryException, AccessException {
        SearchResults results = registry.search(query);
        List<Deployment> deployments = new ArrayList<Deployment>();
        for (Item i : results.getResults()) {
            deployments.add(toDeployment(i.getParent(), false));
        }
        return new Results<Deployment>(deployments, results.getTotal());
    }
    
    /**
     * Splits on single spaces and moves every token containing ":" into specialTerms, split at its
     * first colon. For example, "name:a:b" gives key "name" and value "a:b", and a later token
     * with the same key replaces the earlier one.
     */
    private static void parseSearchString(String searchString, List<String> terms, Map<String, String> specialTerms) {
    	String[] split = searchString.split(" ");

        // get out the special search terms (like foo:bar)
        terms.addAll(Arrays.asList(split));
        
        Iterator<String> itr = terms.iterator();
        
        while (itr.hasNext()) {
        	String term = itr.next();
        	if (term.contains(":")) {
        		String[] termSplit = term.split(":", 2);
        		specialTerms.put(termSplit[0], termSplit[1]);
        		itr.remove();
        	}
        }
    }
    
    /**
     * Copies the chosen version's applications, servers, groups and last action into a new latest
     * version with no id. newDeploymentVersion then creates it with deployOnSave true, so it
     * redeploys when there is at least one application.
     */
    @Override
    @CacheEvict(value = {"deploymentActions", "deployments", "deploymentVersions"}, allEntries=true, beforeInvocation=true)
    public String restore(String rollbackToDeploymentId) throws RegistryException, NotFoundException, AccessException, DuplicateItemException, PropertyException, PolicyException {
        Item deployVersion = registry.getItemById(rollbackToDeploymentId);
        DeploymentVersion dv = toDeploymentVersion(deployVersion);
        dv.setId(null);
        Deployment deployment = toDeployment(deployVersion.getParent(), false);
        deployment.setLatest(dv);
        String newDeploymentVersion = newDeploymentVersion(deployment, true);
        
        // Audit the restoration
        User currentUser = SecurityUtils.getLoggedInUser();
        activityManager.logActivity("User " + currentUser.getUsername() + " rolled back deployment " + deployment.getName() + " (ID " + deployment.getId() + ") to version ID " + rollbackToDeploymentId, 
        							ActivityManager.EventType.INFO, currentUser, null);
    
        return newDeploymentVersion;
    }
    
	/**
	 * Filters the server's deployments by whether their latest version has the given context path;
	 * earlier versions are not checked.
	 */
	@Override
    @Cacheable(value="deployments")
    public List<Deployment> getDeploymentsByContext(String serverId, String appContext) throws RegistryException,
            NotFoundException, AccessException {
        List<Deployment> deployments = getDeploymentsForServer(serverId);
        ArrayList<Deployment> filtered = new ArrayList<Deployment>();
        for (Deployment d : deployments) {
            if (d.getLatest().hasContextPath(appContext)) {
                filtered.add(d);
            }
        }
        return filtered;
	}

    /**
     * Root item under which all deployment items are created and looked up by name.
     */
    private Item getDeployments() throws NotFoundException,
            RegistryException, AccessException {
        return registry.getItemByPath("/Provisioning/Deployments");
    }

    /**
     * An unset "deployment.unsaved.changes" property counts as reconciled. The last-modified time
     * is the latest version's creation time, and the status is copied from the latest version.
     * With no latest child, the latest version is an empty DTO, and lastModified and status stay
     * unset.
     */
    private Deployment toDeployment(Item i, boolean populateAllVersions) throws RegistryException, AccessException {
        Deployment dep = new Deployment();
        dep.setId(i.getId());
        dep.setName(i.getName());
        
        Boolean reconciled = (Boolean) i.getProperty("deployment.unsaved.changes");
        if (reconciled == null) {
            reconciled = true;
        }
        
        dep.setReconciled(reconciled);
        
	    Item latestItem = i.getLatestItem();
	    if (latestItem != null) {
	    	dep.setLastModified(latestItem.getCreated().getTime());
	    }
	    
        // status is based on the latest version
        // set the last action
        DeploymentAction latest = deploymentActionDao.getLatestActionForDeployment(i.getId());
        if(latest == null) {
            latest = deploymentActionDao.ignoreCache_getLatestActionForDeployment(i.getId());
            log.debug("Fetching latest action for deployment  " + (i != null ? i.getId() : null) + " from repository and ignoring cache");
            
        }
        dep.setLastAction(latest);
        
        // set the latest version
        DeploymentVersion version = toDeploymentVersion(latestItem);
        dep.setLatest(version);
        dep.setStatus(version.getStatus());
        
        // Full version lists are built only on request, converting every child item, which can be
        // costly.
        if (populateAllVersions) {
            List<DeploymentVersion> versions = new ArrayList<DeploymentVersion>();
            for (Item versionItem : i.getItems()) {
                versions.add(toDeploymentVersion(versionItem));
            }
            dep.setVersions(versions);
        }
        return dep;
    }

    /**
     * Maps each common DTO status to the service's DeploymentStatus with the same name; a value
     * not listed returns null.
     */
    private DeploymentStatus toDTO(org.mule.galaxy.ee.common.dto.DeploymentStatus status) {
        switch(status) {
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
     * Walks back one version from the given version's item; null means it is the first version.
     */
    @Override
    @Cacheable(value = "deploymentVersions")
    public DeploymentVersion getPreviousDeployment(DeploymentVersion deploymentVersion) throws RegistryException,
            NotFoundException, AccessException {
        Item previous = registry.getItemById(deploymentVersion.getId()).getPrevious();
        if (previous != null) {
            return toDeploymentVersion(previous);
        } else {
            return null;
        }
    }

    /**
     * A null item gives an empty DTO with no id, servers or status; toDeployment relies on this
     * for deployments without versions.
     */
    private DeploymentVersion toDeploymentVersion(Item versionItem) throws RegistryException, AccessException {
        DeploymentVersion version = new DeploymentVersion();
        if (versionItem != null)
            version.setId(versionItem.getId());
        else
            return version;
        
        // set the last action
        DeploymentAction latest = getLatestAction(versionItem.getId());
        if (latest == null) {
            latest = ignoreCache_getLatestAction(versionItem.getId());
            log.debug("Fetching latest action for deployment version " + (versionItem != null ? versionItem.getId() : null)
                    + " from repository and ignoring cache");
            
        }
        
        
        
        @SuppressWarnings("unchecked")
        Map<String, String> contextPaths = (Map<String, String>) versionItem.getProperty("deployment.context.paths");
        
        if (contextPaths == null) {
            contextPaths = new HashMap<String, String>();
        }
        
        // Each context-path entry becomes an Application for the referenced item; entries whose
        // item is not found are skipped.
        for (Map.Entry<String, String> e : contextPaths.entrySet()) {
            try {
                version.addApplication(new Application(registry.getItemById(e.getValue()),
                                                       e.getKey()));
            } catch (NotFoundException e1) {
            }
        }

        // The two lists stay parallel: groups come first with their full paths as names, then
        // linked servers with their item names, each at the same index in both lists.
        List<String> serverIds = new ArrayList<String>();
        List<String> serverNames = new ArrayList<String>();
        @SuppressWarnings("unchecked")
        List<TreeItem> groups = (List<TreeItem>) versionItem.getProperty("deployment.server.groups");
        if (groups != null) {
            for (TreeItem group : groups) {
                serverIds.add(group.getId());
                serverNames.add(group.getFullPath(false));
            }
        }

        Links servers = (Links) versionItem.getProperty("deployment.servers");
        for (Link l : servers.getLinks()) {
            // Links whose target is null are skipped.
            if (l.getLinkedTo() != null) {
                serverIds.add(l.getLinkedTo().getId());
                serverNames.add(l.getLinkedTo().getName());
            }
        }

        version.setServerIds(serverIds);
        version.setServerNames(serverNames);

        // With an action, the date is the action's start time. A version without servers or groups
        // counts as DEPLOYED whatever the action states. With no action, the version is UNDEPLOYED
        // and dated by its creation time.
        if (latest != null) {
            version.setLastAction(latest);
            version.setDate(latest.getStarted().getTime());
            org.mule.galaxy.ee.common.dto.DeploymentStatus status = null;
            if(serverIds.size() <= 0) {
                status = org.mule.galaxy.ee.common.dto.DeploymentStatus.DEPLOYED;
            }
            else {
                status = getDeploymentStatus(latest);
            }

            version.setStatus(toDTO(status));

        } else {
            version.setStatus(DeploymentStatus.UNDEPLOYED);
            version.setDate(versionItem.getCreated().getTime());
        }

        return version;
    }

    private DeploymentAction ignoreCache_getLatestAction(String deploymentVersionId) {
       return deploymentActionDao.ignoreCache_getLatestAction(deploymentVersionId);
    }

    /**
     * A DELETE action always gives DELETING. Otherwise inProcess starts true and is cleared by any
     * COMPLETE or FAILED state, running is set by IN_PROCESS, and the loop stops at the first
     * FAILED. States [IN_PROCESS, FAILED] give FAILED, [COMPLETE, IN_PROCESS] give IN_PROGRESS,
     * [COMPLETE, COMPLETE] give SUCCESSFUL, and an empty status list gives IN_PROGRESS.
     */
    private org.mule.galaxy.ee.common.dto.DeploymentStatus getDeploymentStatus(DeploymentAction latest) {
        org.mule.galaxy.ee.common.dto.DeploymentStatus status = null;
        if (!DeploymentAction.Action.DELETE.equals(latest.getAction())) {
            
            boolean inProcess = true;
            boolean failed = false;
            boolean running = false;

            for (ServerDeploy s : latest.getStatuses()) {
                switch (s.getState()) {
                case IN_PROCESS: {
                    running = true;
                } break;
                case COMPLETE: {
                    inProcess = false;
                } break;
                case FAILED: {
                    failed = true;
                    inProcess = false;
                }
                }
                if (failed)
                    break;
            }

            // && binds tighter than ||, so this reads inProcess || (running && !failed).
            if (inProcess || running && !failed) {
                status = org.mule.galaxy.ee.common.dto.DeploymentStatus.IN_PROGRESS;
            } else if (failed) {
                status = org.mule.galaxy.ee.common.dto.DeploymentStatus.FAILED;
            } else if (!inProcess && !failed){
                status = org.mule.galaxy.ee.common.dto.DeploymentStatus.SUCCESSFUL;
            } else {
                status = org.mule.galaxy.ee.common.dto.DeploymentStatus.SUCCESSFUL;
            }
        } else {
            status = org.mule.galaxy.ee.common.dto.DeploymentStatus.DELETING;
        }
        return status;
    }
    
    // 
    // Actions
    //
    
	@Override
	@CacheEvict(value = {"deploymentActions", "deployments", "deploymentVersions"}, allEntries=true)
    public void doAction(DeploymentAction.Action action, String deploymentId) throws NotFoundException {
		// Installs a history purge for the deployment before the action manager starts the action.
		new DeploymentHistoryPurge(deploymentId, false, eventManager, registry, sessionFactory).install();
        deploymentActionManager.doAction(action, deploymentId);
    }

    @Override
    @Cacheable(value="deploymentActions")
    public Results<DeploymentAction> getActions(String deploymentVersionId, int start, int max) {
        // Passes straight through to the DAO; the page is cached per version id, start and max.
        return deploymentActionDao.getActions(deploymentVersionId, start, max);
    }
    
    @Override
    @Cacheable(value="deploymentActions")
    public DeploymentAction getLatestAction(String deploymentVersionId) {
        return deploymentActionDao.getLatestAction(deploymentVersionId);
    }
    
    /**
     * Runs the search inside SecurityUtils.doPrivileged. The inner method wraps RegistryException
     * in a RuntimeException, and this catch unwraps it back to its checked type. Any other runtime
     * exception is rethrown as it is.
     */
    @Override
    @Cacheable(value="deployments")
    public List<Deployment> getDeploymentsForArtifact(final String artifactId) throws RegistryException {
        final ArrayList<Deployment> deployments = new ArrayList<Deployment>();
        try {
            SecurityUtils.doPrivileged(new Runnable() {
                public void run() {
                    getDeploymentsForArtifact(artifactId, deployments);
                }
            });
            return deployments;
        } catch (RuntimeException e) {
            if (e.getCause() instanceof RegistryException) {
                throw (RegistryException) e.getCause();
            } else {
                throw e;
            }
        }
    }
    
    /**
     * Matches latest version items of type "Deployment Version" whose artifacts include the
     * artifact's path. An unknown or inaccessible artifact leaves the list unchanged.
     */
    protected void getDeploymentsForArtifact(String artifactId, ArrayList<Deployment> deployments) {
        try {
            Query q = new Query();
            q.add(OpRestriction.eq("deployment.artifacts", registry.getItemById(artifactId).getPath()));
            q.add(OpRestriction.eq("package.latest", true));
            String typeId = typeManager.getTypeByName("Deployment Version").getId();
            q.add(OpRestriction.eq("type", typeId));
            deployments.addAll(searchDeployments(q).getData());
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        } catch (NotFoundException e) {
            // unknown artifact: no deployments are added
        } catch (AccessException e) {
            // no access: no deployments are added
        }
    }
    
	/**
	 * Matches latest versions linked to the server's path or, when the server belongs to any
	 * groups, assigned to one of those groups.
	 */
	@Override
    @Cacheable(value="deployments")
    public List<Deployment> getDeploymentsForServer(String serverId) throws NotFoundException, RegistryException, AccessException {
        Query q = new Query();
        // only latest versions
        String typeId = typeManager.getTypeByName("Deployment Version").getId();
        q.add(OpRestriction.eq("type", typeId));

        q.add(OpRestriction.eq("package.latest", "true"));

        try {
            Item server = registry.getItemById(serverId);

            OpRestriction inServer = OpRestriction.eq("deployment.servers", server.getPath());

            List<TreeItem> internalGroups = (List<TreeItem>) server.getProperty("server.groups");
            List<String> groupIds = new ArrayList<String>();
            if (internalGroups != null && internalGroups.size() > 0) {
                for (TreeItem group : internalGroups)
                    groupIds.add(group.getId());

                OpRestriction inGroup = OpRestriction.in("deployment.server.groups.id", groupIds);

                q.add(OpRestriction.or(inServer, inGroup));
            } else {
                q.add(inServer);
            }
        } catch (AccessException e) {
            // no access to the server: no deployments
            return new ArrayList<Deployment>();
        }
        return searchDeployments(q).getData();
    }

	/**
	 * Matches only versions assigned directly to the group; versions linked to the group's servers
	 * are not included.
	 */
	@Override
    @Cacheable(value="deployments")
    public List<Deployment> getDeploymentsForServerGroup(String serverGroupId) throws NotFoundException,RegistryException, AccessException {
        Query q = new Query();
        // only latest versions
        String typeId = typeManager.getTypeByName("Deployment Version").getId();
        q.add(OpRestriction.eq("type", typeId));

        q.add(OpRestriction.eq("package.latest", "true"));

        q.add(OpRestriction.eq("deployment.server.groups.id", serverGroupId));

        return searchDeployments(q).getData();
    }

	/**
	 * A null or empty id list adds no group restriction, so every latest deployment version
	 * matches.
	 */
	@Override
    @Cacheable(value="deployments")
    public List<Deployment> getDeploymentsWithServersInGroups(List<String> serverGroupIds) throws NotFoundException,RegistryException, AccessException {
        Query q = new Query();
        // only latest versions
        String typeId = typeManager.getTypeByName("Deployment Version").getId();
        q.add(OpRestriction.eq("type", typeId));

        q.add(OpRestriction.eq("package.latest", "true"));

        if (serverGroupIds != null && serverGroupIds.size() > 0) {
            OpRestriction inGroup = OpRestriction.in("deployment.server.groups.id", serverGroupIds);

            // groups servers
            List<String> serverPaths = new ArrayList<String>();
            // Server paths are built from the servers root plus each server's name, to match the
            // "deployment.servers" property paths.
            for (Server s : serverManager.getServersForGroups(serverGroupIds, 0, -1, null).getData()) {
                serverPaths.add("/Provisioning/Servers/" + s.getName());
            }

            if (serverPaths.size() > 0) {
                OpRestriction inServer = OpRestriction.in("deployment.servers", serverPaths);
                q.add(OpRestriction.or(inGroup, inServer));
            } else {
                q.add(inGroup);
            }

        }

        return searchDeployments(q).getData();
    }

    /**
     * Creates the list on first use, so it works whether or not a list was injected.
     */
    @Override
    public void addDeploymentInterceptor(DeploymentInterceptor deploymentInterceptor) {
        if (deploymentInterceptors == null) {
            deploymentInterceptors = new ArrayList<DeploymentInterceptor>();
        }
        deploymentInterceptors.add(deploymentInterceptor);
    }
    
    /**
     * Deletes the deployment item first and then runs the history purge at once, with the flag set
     * to true, instead of installing it as the other write paths do.
     */
    @Override
    @CacheEvict(value = {"deploymentActions", "deployments", "deploymentVersions"}, allEntries=true)
    public void deleteDeployment(String id) throws RegistryException, AccessException, NotFoundException, PolicyException {
        Item item = registry.getItemById(id);
        item.delete();
        new DeploymentHistoryPurge(id, true, eventManager, registry, sessionFactory)
                .purgeDeploymentHistory();
    }
    
    /**
     * Returns the internal list itself, which is null until an interceptor is added.
     */
    @Override
    public List<DeploymentInterceptor> getDeploymentInterceptors() {
        return deploymentInterceptors;
    }

    /**
     * Each setter only stores its collaborator. All of them must be set before any service method
     * is called, since nothing else initialises these fields.
     */
    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public void setDeploymentActionDao(DeploymentActionDao deploymentActionDao) {
        this.deploymentActionDao = deploymentActionDao;
    }

    public void setTypeManager(TypeManager typeManager) {
        this.typeManager = typeManager;
    }
    
    public void setTreeItemDao(TreeItemDao treeItemDao) {
        this.treeItemDao = treeItemDao;
    }
    
    public void setDeploymentActionManager(DeploymentActionManager deploymentActionManager) {
        this.deploymentActionManager = deploymentActionManager;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }
    
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

	public ActivityManager getActivityManager() {
		return activityManager;
	}

	public void setActivityManager(ActivityManager activityManager) {
		this.activityManager = activityManager;
	}

	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}
}
