package com.garletia.tcat.impl;

import com.garletia.tcat.DeployError;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.ServerDeploy;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.springmodules.jcr.JcrCallback;

/**
 * Keeps deployment actions as nodes under "deploymentActions" (properties deployment, deploymentVersion,
 * action, started), each server status as a child node of its action (serverId, state) and the status's
 * errors as child nodes of the status (applicationId, error). Nothing is cached here, so the
 * ignoreCache_ methods read the repository like the others.
 */
public class DeploymentActionDao extends AbstractReflectionDao<DeploymentAction> {

    public DeploymentActionDao() throws Exception {
        super(DeploymentAction.class, "deploymentActions", true);
    }

    /**
     * Saves the action and its server statuses; a new action gets its id.
     */
    @Override
    public void save(final DeploymentAction action) throws DuplicateItemException, NotFoundException {
        try {
            JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                public Object doInJcr(Session session) throws RepositoryException {
                    Node node = action.getId() == null
                        ? JcrUtil.getOrCreate(root(session), UUID.randomUUID().toString())
                        : session.getNodeByIdentifier(action.getId());
                    persist(node, action);
                    for (ServerDeploy status : action.getStatuses()) {
                        persistStatus(node, status);
                    }
                    // seen at once by the deployment threads, which have sessions of their own
                    session.save();
                    return null;
                }
            });
        } catch (ItemNotFoundException e) {
            throw new NotFoundException(action.getId(), e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Saves one server status of an action that is already saved; a new status gets its id.
     */
    public void save(final ServerDeploy status) {
        JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                persistStatus(session.getNodeByIdentifier(status.getAction().getId()), status);
                session.save();
                return null;
            }
        });
    }

    private void persistStatus(Node actionNode, ServerDeploy status) throws RepositoryException {
        Node node = status.getId() == null
            ? JcrUtil.getOrCreate(actionNode, UUID.randomUUID().toString())
            : actionNode.getSession().getNodeByIdentifier(status.getId());
        persist(node, status);

        List<Node> oldErrors = new ArrayList<Node>();
        for (NodeIterator it = node.getNodes(); it.hasNext();) {
            oldErrors.add(it.nextNode());
        }
        for (Node error : oldErrors) {
            error.remove();
        }
        int i = 0;
        for (DeployError error : status.getDeployErrors()) {
            persist(node.addNode("error" + i++), error);
        }
    }

    /** The statuses, their errors and the status's action are child or parent nodes, not properties. */
    @Override
    protected boolean isNodeProperty(PropertyDescriptor property) {
        Class<?> c = property.getPropertyType();
        return !Collection.class.isAssignableFrom(c) && c != DeploymentAction.class;
    }

    @Override
    protected DeploymentAction build(Node node) throws RepositoryException {
        DeploymentAction action = build(node, DeploymentAction.class);
        for (NodeIterator it = node.getNodes(); it.hasNext();) {
            Node statusNode = it.nextNode();
            ServerDeploy status = build(statusNode, ServerDeploy.class);
            for (NodeIterator errors = statusNode.getNodes(); errors.hasNext();) {
                status.addDeployError(build(errors.nextNode(), DeployError.class));
            }
            action.addServerStatus(status);
        }
        return action;
    }

    /**
     * The actions of a deployment version, latest first; max -1 means all.
     */
    public Results<DeploymentAction> getActions(String deploymentVersionId, int start, int max) {
        return find("deploymentVersion", deploymentVersionId, start, max);
    }

    public DeploymentAction getLatestAction(String deploymentVersionId) {
        return first(find("deploymentVersion", deploymentVersionId, 0, 1));
    }

    public DeploymentAction ignoreCache_getLatestAction(String deploymentVersionId) {
        return getLatestAction(deploymentVersionId);
    }

    public DeploymentAction getLatestActionForDeployment(String deploymentId) {
        return first(find("deployment", deploymentId, 0, 1));
    }

    public DeploymentAction ignoreCache_getLatestActionForDeployment(String deploymentId) {
        return getLatestActionForDeployment(deploymentId);
    }

    private static DeploymentAction first(Results<DeploymentAction> results) {
        return results.getData().isEmpty() ? null : results.getData().get(0);
    }

    /**
     * The actions whose property has the value, latest first, from start on and at most max of them
     * (-1: all); the total counts them all.
     */
    @SuppressWarnings("unchecked")
    private Results<DeploymentAction> find(final String property, final String value, final int start,
                                           final int max) {
        return (Results<DeploymentAction>) JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                String stmt = "/jcr:root/" + rootNode + "/*[@" + property + " = '" + value + "']"
                    + " order by @started descending";
                Query query = session.getWorkspace().getQueryManager().createQuery(stmt, Query.XPATH);
                List<DeploymentAction> actions = new ArrayList<DeploymentAction>();
                int total = 0;
                for (NodeIterator it = query.execute().getNodes(); it.hasNext(); total++) {
                    Node node = it.nextNode();
                    if (total >= start && (max < 0 || actions.size() < max)) {
                        actions.add(build(node));
                    }
                }
                return new Results<DeploymentAction>(actions, total);
            }
        });
    }
}
