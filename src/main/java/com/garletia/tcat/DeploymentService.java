package com.garletia.tcat;

import java.util.List;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

/**
 * Deployments kept in the registry: saving, finding, rolling back, and deployment actions.
 */
public interface DeploymentService {

    Deployment getDeployment(String deploymentId, boolean retrieveAllVersions)
        throws NotFoundException, RegistryException, AccessException;

    Deployment getDeploymentByName(String deploymentName, boolean retrieveAllVersions)
        throws RegistryException, NotFoundException, AccessException;

    DeploymentVersion getDeploymentVersion(String deploymentVersionId)
        throws NotFoundException, RegistryException, AccessException;

    void save(Deployment d)
        throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException;

    String newDeploymentVersion(Deployment deployment, boolean deployOnSave)
        throws NotFoundException, DuplicateItemException, RegistryException, PropertyException, AccessException,
        PolicyException;

    void save(DeploymentVersion deploymentVersion)
        throws PropertyException, AccessException, PolicyException, RegistryException, NotFoundException;

    Results<Deployment> getDeployments(int start, int count) throws RegistryException, AccessException;

    Results<Deployment> searchDeployments(String searchString, int offset, int count)
        throws RegistryException, AccessException;

    String restore(String rollbackToDeploymentId)
        throws RegistryException, NotFoundException, AccessException, DuplicateItemException, PropertyException,
        PolicyException;

    List<Deployment> getDeploymentsByContext(String serverId, String appContext)
        throws RegistryException, NotFoundException, AccessException;

    DeploymentVersion getPreviousDeployment(DeploymentVersion deploymentVersion)
        throws RegistryException, NotFoundException, AccessException;

    void doAction(DeploymentAction.Action action, String deploymentId) throws NotFoundException;

    Results<DeploymentAction> getActions(String deploymentVersionId, int start, int max);

    DeploymentAction getLatestAction(String deploymentVersionId);

    List<Deployment> getDeploymentsForArtifact(String artifactId) throws RegistryException;

    List<Deployment> getDeploymentsForServer(String serverId)
        throws NotFoundException, RegistryException, AccessException;

    List<Deployment> getDeploymentsForServerGroup(String serverGroupId)
        throws NotFoundException, RegistryException, AccessException;

    List<Deployment> getDeploymentsWithServersInGroups(List<String> serverGroupIds)
        throws NotFoundException, RegistryException, AccessException;

    void addDeploymentInterceptor(DeploymentInterceptor deploymentInterceptor);

    void deleteDeployment(String id) throws RegistryException, AccessException, NotFoundException, PolicyException;

    List<DeploymentInterceptor> getDeploymentInterceptors();
}
