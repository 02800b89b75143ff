/*
 * Upgrade step that runs after the base upgrader and rewrites each deployment version found under
 * /Provisioning/Deployments/. It inverts the context-path map so that context paths map to
 * artifact version ids, and it moves the deployment actions to the parent deployment. The registry
 * and the DAO come from setters and must be set before doUpgrade runs.
 */
package com.garletia.tcat.upgrade;

import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.impl.DeploymentActionDao;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryManager;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.Link;
import org.mule.galaxy.Links;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.impl.upgrade.NullUpgrader;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

public class TcatV101Upgrader extends NullUpgrader {
    private Registry registry;
    private DeploymentActionDao deploymentActionDao;

    @Override
    protected void doUpgrade(Node root, QueryManager qm,
                             Session session) throws RepositoryException {
        super.doUpgrade(root, qm, session);

        try {
            // If the Deployments folder does not exist, the NotFoundException below is ignored and
            // nothing is changed.
            final Item deployments = registry.getItemByPath("/Provisioning/Deployments/");
            for (Item i : deployments.getItems()) {
                for (Item dv : i.getItems()) {
                    upgradeDeploymentVersion(dv);
                }
            }
            // All changed deployment versions are saved with one save of the Deployments item
            // after the loop.
            registry.save(deployments);
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        } catch (AccessException e) {
            throw new RuntimeException(e);
        } catch (NotFoundException ignore) {

        } catch (PolicyException e) {
            throw new RuntimeException(e);
        }
    }

    private void upgradeDeploymentVersion(final Item i)
            throws PropertyException, AccessException, PolicyException {
        final Links links = (Links) i.getProperty("deployment.artifacts");
        // The old map is keyed by artifact version id; with no map, every context path is taken
        // from the artifact name.
        final Map<String, String> oldContextPaths = (Map<String, String>) i.getProperty("deployment.context.paths");
        Map<String, String> contextPaths;
        if (oldContextPaths == null) {
            contextPaths = new HashMap<String, String>();
        } else {
            contextPaths = oldContextPaths;
        }
        final HashMap<String, String> newContextPaths = new HashMap<String, String>();
        for (Link l : links.getLinks()) {
            final Item artifactVersion = l.getLinkedTo();
            String contextPath = contextPaths.get(artifactVersion.getId());
            if (contextPath == null) {
                contextPath = getContextPath(artifactVersion);
            }
            // Keys are context paths, so when two linked artifacts share a path the later link
            // overwrites the earlier one.
            newContextPaths.put(contextPath, artifactVersion.getId());
        }
        i.setProperty("deployment.context.paths", newContextPaths);
        Results<DeploymentAction> results = deploymentActionDao.getActions(i.getId(), 0, -1);
        for (DeploymentAction a : results.getData()) {
            // Actions recorded against the version's id are reassigned to the parent deployment;
            // duplicate or not-found save errors are ignored and the loop continues.
            a.setDeployment(i.getParent().getId());
            try {
                deploymentActionDao.save(a);
            } catch (DuplicateItemException e) {

            } catch (NotFoundException ignore) {

            }
        }
    }

    /**
     * Strips the text after the last dot of the artifact name: "app.war" gives "app", "my.app.war"
     * gives "my.app", and "app" stays "app".
     */
    private String getContextPath(final Item artifactVersion) {
        String name = artifactVersion.getParent().getName();
        int idx = name.lastIndexOf('.');
        if(idx == -1) { idx = name.length(); }
        return name.substring(0, idx);
    }

    public void setRegistry(final Registry registry) {
        this.registry = registry;
    }

    public void setDeploymentActionDao(DeploymentActionDao deploymentActionDao) {
        this.deploymentActionDao = deploymentActionDao;
    }
}
