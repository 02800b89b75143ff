/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.policy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.mule.galaxy.Item;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/** The policies are the Policy beans of the context; the ids of the active ones are kept under /policies. */
public class PolicyManager implements ApplicationContextAware {

    private SessionFactory sessionFactory;
    private ApplicationContext applicationContext;

    public Policy getPolicy(String id) {
        for (Policy p : applicationContext.getBeansOfType(Policy.class).values()) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    public void setActivePolicies(final Policy[] policies) {
        JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                List<String> ids = new ArrayList<String>();
                for (Policy p : policies) {
                    ids.add(p.getId());
                }
                JcrUtil.setStrings(JcrUtil.getOrCreate(session.getRootNode(), "policies"), "active", ids);
                return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public List<Policy> getActivePolicies() {
        List<String> ids = (List<String>) JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                return JcrUtil.getStrings(JcrUtil.getOrCreate(session.getRootNode(), "policies"), "active");
            }
        });
        List<Policy> policies = new ArrayList<Policy>();
        for (String id : ids) {
            Policy p = getPolicy(id);
            if (p != null) {
                policies.add(p);
            }
        }
        return policies;
    }

    /** Refuses the deletion when an active policy that applies to the item objects. */
    public void approveDelete(Item item) throws PolicyException {
        List<ApprovalMessage> messages = new ArrayList<ApprovalMessage>();
        for (Policy p : getActivePolicies()) {
            if (p.applies(item)) {
                Collection<ApprovalMessage> m = p.allowDelete(item);
                if (m != null) {
                    messages.addAll(m);
                }
            }
        }
        if (!messages.isEmpty()) {
            throw new PolicyException(item.getPath() + " may not be deleted: " + messages);
        }
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
