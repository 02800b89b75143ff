/*
 * Wraps another DeploymentService and adds access checks, activity logging and privileged
 * execution around the calls it forwards. Guarded reads assert DEPLOYMENT_READ, then run the
 * delegate between SecurityUtils.startDoPrivileged and endDoPrivileged, and close the block in
 * finally even when the delegate throws. doAction and newDeploymentVersion also record an activity
 * entry whether access is granted or denied. deleteDeployment checks DEPLOYMENT_DELETE without
 * entering the privileged block. The two server-group queries run privileged with no check, and
 * the remaining methods forward unchanged.
 */
package com.garletia.tcat.impl;

import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentInterceptor;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.DeploymentVersion;

import java.util.List;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.activity.ActivityManager;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;

public class DeploymentServiceImpl implements DeploymentService {
  /**
   * Every method ends in a call to this instance, so it must be set before any method is used.
   */
  private DeploymentService delegate;
  private AccessControlManager accessControlManager;
  private ActivityManager activityManager;

  public void setActivityManager(ActivityManager activityManager) {
    this.activityManager = activityManager;
  }

  public void setAccessControlManager(AccessControlManager accessControlManager) {
    this.accessControlManager = accessControlManager;
  }

  public void setDelegate(DeploymentService delegate) {
    this.delegate = delegate;
  }

  public void doAction(DeploymentAction.Action action, String deploymentId) throws NotFoundException {
    // The user is fetched before the check so that both the granted and the denied activity
    // entries can name them.
    User currentUser = SecurityUtils.getLoggedInUser();
    try {
      accessControlManager.assertAccess("DEPLOYMENT_DEPLOY");
      activityManager.logActivity("User " + currentUser.getUsername() + " " + action.toString() + " deployment ID " + deploymentId,
          ActivityManager.EventType.INFO, currentUser, null
      );
    } catch (AccessException e) {
      // The denial is logged before rethrowing, so the delegate is reached only after
      // DEPLOYMENT_DEPLOY has been granted.
      activityManager.logActivity("User " + currentUser.getUsername() + " " + action.toString() + " denied for deployment ID " + deploymentId,
          ActivityManager.EventType.INFO, currentUser, null
      );
      throw e;
    }
    // Runs outside any startDoPrivileged block, unlike newDeploymentVersion.
    delegate.doAction(action, deploymentId);
  }

  public DeploymentAction getLatestAction(String deploymentVersionId) {
    return delegate.getLatestAction(deploymentVersionId);
  }

  public Results<DeploymentAction> getActions(String deploymentVersionId, int start, int max) {
    return delegate.getActions(deploymentVersionId, start, max);
  }

  public void addDeploymentInterceptor(DeploymentInterceptor deploymentInterceptor) {
    delegate.addDeploymentInterceptor(deploymentInterceptor);
  }

  public List<DeploymentInterceptor> getDeploymentInterceptors() {
    return delegate.getDeploymentInterceptors();
  }

  public Deployment getDeployment(String deploymentId, boolean retrieveAllVersions)
      throws NotFoundException, RegistryException, AccessException {
    // Access is asserted before the privileged block starts, so a denial never needs a matching
    // endDoPrivileged.
    accessControlManager.assertAccess("DEPLOYMENT_READ");
    try {
      SecurityUtils.startDoPrivileged();
      return delegate.getDeployment(deploymentId, retrieveAllVersions);
    } finally {
      // Kept in finally so the privileged block is closed even when the delegate throws.
      SecurityUtils.endDoPrivileged();
    }
  }

  public Deployment getDeploymentByName(String deploymentName, boolean retrieveAllVersions)
      throws RegistryException, NotFoundException, AccessException {
    accessControlManager.assertAccess("DEPLOYMENT_READ");
    try {
      SecurityUtils.startDoPrivileged();
      return delegate.getDeploymentByName(deploymentName, retrieveAllVersions);
    } finally {
      SecurityUtils.endDoPrivileged();
    }
  }

  /**
   * Forwarded without the DEPLOYMENT_READ check that getDeployment performs.
   */
  public DeploymentVersion getDeploymentVersion(String deploymentVersionId)
      throws NotFoundException, RegistryException, AccessException {
    return delegate.getDeploymentVersion(deploymentVersionId);
  }

  public Results<Deployment> getDeployments(int start, int count) throws RegistryException, AccessException {
    accessControlManager.assertAccess("DEPLOYMENT_READ");
    try {
      SecurityUtils.startDoPrivileged();
      return delegate.getDeployments(start, count);
    } finally {
      SecurityUtils.endDoPrivileged();
    }
  }

  public Results<Deployment> searchDeployments(String searchString, int offset, int count)
      throws RegistryException, AccessException {
    // Follows the same check-then-privileged pattern as getDeployment; the search string and
    // paging values reach the delegate unchanged.
    accessControlManager.assertAccess("DEPLOYMENT_READ");
    try {
      SecurityUtils.startDoPrivileged();
      return delegate.searchDeployments(searchString, offset, count);
    } finally {
      SecurityUtils.endDoPrivileged();
    }
  }


  public String newDeploymentVersion(Deployment deployment, boolean deployOnSave)
      throws NotFoundException, DuplicateItemException, RegistryException, PropertyException, AccessException, PolicyException {

    User currentUser = SecurityUtils.getLoggedInUser();
    try {
      accessControlManager.assertAccess("DEPLOYMENT_MODIFY");
      // With deployOnSave true the entry reads like "User admin saved and deployed deployment shop
      // (ID 42) ", and without it just "saved deployment".
      activityManager.logActivity("User " + currentUser.getUsername() + " saved" + (deployOnSave ? " and deployed" : "") + " deployment " +
          deployment.getName() + " (ID " + deployment.getId() + ") ",
          ActivityManager.EventType.INFO, currentUser, null);
    } catch (AccessException e) {
      // The denial entry adds the exception text after a colon, and then the exception is
      // rethrown.
      activityManager.logActivity("User " + currentUser.getUsername() + " denied access to save" + (deployOnSave ? " and deploy" : "") + " deployment " +
          deployment.getName() + " (ID " + deployment.getId() + ") : " + e,
          ActivityManager.EventType.INFO, currentUser, null);
      throw e;
    }

    try {
      SecurityUtils.startDoPrivileged();
      // Reached only once DEPLOYMENT_MODIFY is granted and the activity has been logged.
      return delegate.newDeploymentVersion(deployment, deployOnSave);
    } finally {
      SecurityUtils.endDoPrivileged();
    }
  }

  @Override
  public String restore(String rollbackToDeploymentId) throws RegistryException, NotFoundException, AccessException, DuplicateItemException, PropertyException, PolicyException {
    // Forwarded with no access check and no activity entry.
    return delegate.restore(rollbackToDeploymentId);
  }
  
  public List<Deployment> getDeploymentsByContext(String serverId, String appContext)
      throws RegistryException, NotFoundException, AccessException {
    return delegate.getDeploymentsByContext(serverId, appContext);
  }

  public List<Deployment> getDeploymentsForServer(String serverId)
      throws NotFoundException, RegistryException, AccessException {
    accessControlManager.assertAccess("DEPLOYMENT_READ");
    try {
      SecurityUtils.startDoPrivileged();
      return delegate.getDeploymentsForServer(serverId);
    } finally {
      SecurityUtils.endDoPrivileged();
    }
  }

  public List<Deployment> getDeploymentsForServerGroup(String serverGroupId)
      throws NotFoundException, RegistryException, AccessException {
    // Runs privileged without first asserting DEPLOYMENT_READ, unlike getDeploymentsForServer.
    try {
      SecurityUtils.startDoPrivileged();
      return delegate.getDeploymentsForServerGroup(serverGroupId);
    } finally {
      SecurityUtils.endDoPrivileged();
    }
  }

  public List<Deployment> getDeploymentsWithServersInGroups(List<String> serverGroupIds)
      throws NotFoundException, RegistryException, AccessException {
    try {
      SecurityUtils.startDoPrivileged();
      return delegate.getDeploymentsWithServersInGroups(serverGroupIds);
    } finally {
      SecurityUtils.endDoPrivileged();
    }
  }

  public List<Deployment> getDeploymentsForArtifact(String artifactId)
    throws RegistryException {
  return delegate.getDeploymentsForArtifact(artifactId);
}

  public void deleteDeployment(String id) throws RegistryException, AccessException, NotFoundException, PolicyException {
    // Checked first, then forwarded outside any privileged block.
    accessControlManager.assertAccess("DEPLOYMENT_DELETE");
    delegate.deleteDeployment(id);
  }

  /**
   * Both save overloads forward here without an access check.
   */
  public void save(DeploymentVersion deploymentVersion) throws PropertyException, AccessException, PolicyException, RegistryException, NotFoundException {
    delegate.save(deploymentVersion);
  }

  public DeploymentVersion getPreviousDeployment(DeploymentVersion deploymentVersion) throws RegistryException, NotFoundException, AccessException {
    return delegate.getPreviousDeployment(deploymentVersion);
  }

  public void save(Deployment d) throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException {
    delegate.save(d);
  }

}
