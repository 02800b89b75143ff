/*
 * Blocks deletion of artifact version items that deployments still use. applies picks items whose
 * type inherits from "Artifact Version". allowDelete then asks the deployment service for that
 * item's deployments and returns one USED_IN_DEPLOYMENT message per deployment, or an empty list
 * when there are none. The service is looked up in the Spring context on first use, so
 * setApplicationContext must run before allowDelete reaches it.
 */
package com.garletia.tcat.impl;

import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.mule.galaxy.Item;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.policy.AbstractPolicy;
import org.mule.galaxy.policy.ApprovalMessage;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Prevents artifact versions which are used in deployments from being deleted.
 *
 */
public class DeploymentDeletionPolicy extends AbstractPolicy
  implements ApplicationContextAware {

  /**
   * Message key for each blocking deployment; its parameters are the deployment ID then its name.
   */
  public static final String USED_IN_DEPLOYMENT = "USED_IN_DEPLOYMENT";

  public final static String ID = "DeploymentDeletionPolicy";

  private DeploymentService deploymentService;

  private ApplicationContext context;

  public DeploymentDeletionPolicy() {
    super(ID, "Deployment Deletion Policy",
        "Prevents WARs which are deployed from being deleted.");
  }

  public Collection<ApprovalMessage> allowDelete(Item item) {
    try {
      // A RegistryException from this lookup is rethrown unchecked by the catch at the end of the
      // method.
      List<Deployment> deployments = getDeploymentService().getDeploymentsForArtifact(item.getId());

      ArrayList<ApprovalMessage> messages = new ArrayList<ApprovalMessage>();
      if (deployments.size() > 0) {
        for (Deployment d : deployments) {
          ApprovalMessage msg = new ApprovalMessage(USED_IN_DEPLOYMENT);
          // Parameters are ordered ID then name, so a deployment with ID 42 named shop yields
          // ["42", "shop"].
          msg.setParameters(Arrays.asList(new String[] { d.getId(), d.getName() }));
          
          messages.add(msg);
        }
      }
      
      return messages;
    } catch (RegistryException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean applies(Item item) {
    return item.getType().inheritsFrom("Artifact Version");
  }

  /**
   * Synchronized so that the null check and the assignment happen together, and concurrent first
   * callers all get the same cached bean. A null context here throws NullPointerException.
   */
  public synchronized DeploymentService getDeploymentService() {
    if (deploymentService == null) {
      deploymentService = (DeploymentService)context.getBean("deploymentService");
    }
    return deploymentService;
  }

  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.context = applicationContext;
  }

}
