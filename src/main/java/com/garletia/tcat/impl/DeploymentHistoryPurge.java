package com.garletia.tcat.impl;

import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.PostDeploymentEvent;

import java.io.IOException;
import java.util.List;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * This class listens for post deployment events and purges history data when a deployment exceeds
 * the max number of deployment history items. When a deployment is deleted, we purge all the data
 * as well.
 *
 */
@BindToEvent("com.garletia.tcat.PostDeploymentEvent")
public class DeploymentHistoryPurge {

  /**
   * Default cap on items under one deployment; the tcat.deploymentVersionMaxItems system property
   * overrides it.
   */
  private static final int DEPLOYMENT_VERSION_MAX_ITEMS = 50;

  private final Log log = LogFactory.getLog(getClass());
  private EventManager eventManager;
  private Registry registry;
  private SessionFactory sessionFactory;

  private String deploymentId = null;
  private boolean deletingDeployment = false;

  /**
   * @param deploymentId
   * @param deletingDeployment if true, we're deleting this deployment
   * @param eventManager
   * @param registry
   * @param sessionFactory
   */
  public DeploymentHistoryPurge(String deploymentId,
                                boolean deletingDeployment,
                                EventManager eventManager,
                                Registry registry,
                                SessionFactory sessionFactory) {
    super();
    this.deploymentId = deploymentId;
    this.deletingDeployment = deletingDeployment;
    this.eventManager = eventManager;
    this.registry = registry;
    this.sessionFactory = sessionFactory;
  }

  /**
   * Registers this listener unless purging is disabled through the system property.
   */
  public void install() {
    // Only the exact value "disabled" turns purging off; any other value leaves it on.
    String disabled = System.getProperty("tcat.deploymentHistoryPurge");
    if (disabled != null && disabled.equals("disabled")) {
      return;
    }
    
    // Replace any listener already registered for the same deployment ID
    deRegister();
    eventManager.addListener(this);
  }

  /**
   * Removes every listener of exactly this class (subclasses do not match) with the same
   * deployment ID, including this instance if it is registered.
   */
  public void deRegister() {
    List<Object> listeners = eventManager.getListeners();
    for (Object listener: listeners) {
      if (listener.getClass().equals(getClass())) {
        DeploymentHistoryPurge d = (DeploymentHistoryPurge) listener;
        if (d.getDeploymentId().equals(deploymentId)) {
          eventManager.removeListener(listener);
        }
      }
    }
  }

  /**
   * Runs asynchronously. Events for other deployments are ignored, and the listener deregisters
   * after its first matching event, so each registration purges at most once.
   */
  @Async
  @OnEvent
  public void onPostDeploymentEvent(PostDeploymentEvent event) throws Exception {
    DeploymentVersion deploymentVersion = event.getDeploymentVersion();

    if (!deploymentId.equals(deploymentVersion.getDeployment().getId())) {
      return;
    }

    purgeDeploymentHistory();
    deRegister();
  }

  public void purgeDeploymentHistory() {
    // Without a deployment ID there is nothing to purge.
    if (deploymentId == null) {
      return;
    }

    try {
      if (!deletingDeployment) {
        // Not in uninstall mode, so it's only possible to have exceeded the limit on items
        Item deploymentItem = registry.getItemById(deploymentId);
        int deploymentVersionMaxItems = getDeploymentVersionMaxItems();
        // Item 0 is taken as the oldest, and only one item is deleted per call. For example, with
        // a cap of 50 and 52 items, one call leaves 51, still over the cap.
        if (deploymentItem.getItems().size() > deploymentVersionMaxItems) {
          Item oldest = deploymentItem.getItems().get(0);
          oldest.delete();
          // Purge
          purgeDeploymentActions(deploymentId, deletingDeployment);
        }
      } else {
        // When the deployment is being deleted, every action for it is purged whatever its
        // version.
        purgeDeploymentActions(deploymentId, deletingDeployment);
      }
    } catch (AccessException e) {
      // Failures are logged and swallowed so the event handler still goes on to deregister.
      log.error(e.getMessage(), e);
    } catch (NotFoundException e) {
      log.error(e.getMessage(), e);
    } catch (RegistryException e) {
      log.error(e.getMessage(), e);
    } catch (PolicyException e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Method purges deployment actions based on deployment ID
   * @param deploymentId deployment ID to purge
   * @param deletingDeployment if this is set to true, we will purge all references to the
   *                           deployment ID, regardless of status
   */
  private void purgeDeploymentActions(final String deploymentId,
                                      final boolean deletingDeployment) {
    if (log.isDebugEnabled()) {
      log.debug("Purging DeploymentActions for deployment ID " + deploymentId);
    }

    try {
      JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
        public Object doInJcr(Session session) throws IOException, RepositoryException {
          String stmt = "";

          /**
           * Keep the actions of deployment versions that still exist
           */
          int andClauses = 0;
          if (!deletingDeployment) {
            stmt += " and (";
            try {
              Item deploymentsItem = registry.getItemByPath("/Provisioning/Deployments");;
              for (Item deploymentItem : deploymentsItem.getItems()) {
                if (!deploymentItem.getId().equals(deploymentId)) {
                  continue;
                }
                for (Item deploymentVersionItem : deploymentItem.getItems()) {
                  if (andClauses != 0) {
                    stmt += " and ";
                  }
                  stmt += "@deploymentVersion != '" + deploymentVersionItem.getId() + "'";
                  andClauses++;
                }
              }
            } catch (RegistryException e) {
              log.error(e.getMessage(), e);
              // Returning here skips session.save, so nothing is removed.
              return null;
            } catch (AccessException e) {
              log.error(e.getMessage(), e);
              return null;
            } catch (NotFoundException e) {
              log.error(e.getMessage(), e);
              return null;
            }
            stmt += ")";
          }

          try {
            QueryManager qm = session.getWorkspace().getQueryManager();
            // When deleting, stmt is still empty here, so every action of the deployment matches.
            stmt = "//deploymentActions/*" + "[@deployment = '" + deploymentId + "'" + stmt + "]";
            if (log.isDebugEnabled()) {
              log.debug("Purge statement for deployment ID " + deploymentId + " : " + stmt);
            }
            Query jq = qm.createQuery(stmt, Query.XPATH);
            QueryResult jqr = jq.execute();
            NodeIterator nodes = jqr.getNodes();

            int count = 0;
            while (nodes.hasNext()) {
              Node node = nodes.nextNode();
              if (log.isDebugEnabled()) {
                log.debug("Purging for deployment ID " + deploymentId + ": removing " + node);
              }

              node.remove();
              count++;
            }

            if (count > 0 && log.isDebugEnabled()) {
              log.debug("Purged " + count + " DeploymentActions for deployment ID " + deploymentId);
            }
          } catch (ReferentialIntegrityException e) {
            // ignored, the removals done so far are still saved
          }

          // Removals are written only by this save, which runs inside the transaction opened by
          // doInTransaction.
          session.save();
          return null;
        }
      });
    } catch (Throwable t) {
      /**
       * This _can_ happen if the node does not exist. When we can't find the node or path,
       * treat it as a non-issue.
       */
      if (t instanceof ItemNotFoundException) {
        return;
      }
      log.error(t.getMessage(), t);
    }
  }
  
  /**
   * A value that does not parse falls back to 50. Zero or negative values are used as given, so a
   * cap of 0 prunes any deployment with one or more items.
   */
  private int getDeploymentVersionMaxItems() {
    int deploymentVersionMaxItems = DEPLOYMENT_VERSION_MAX_ITEMS;
    String deploymentVersionMaxItemsString = System.getProperty("tcat.deploymentVersionMaxItems");
    if (deploymentVersionMaxItemsString != null) {
      try {
        deploymentVersionMaxItems = Integer.parseInt(deploymentVersionMaxItemsString);
      } catch (Exception e) {
        // ignore, will use default
      }
    }
    return deploymentVersionMaxItems;
  }

  public void setSessionFactory(SessionFactory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  public void setEventManager(EventManager eventManager) {
    this.eventManager = eventManager;
  }

  public void setRegistry(Registry registry) {
    this.registry = registry;
  }

  protected String getDeploymentId() {
    return deploymentId;
  }
}
