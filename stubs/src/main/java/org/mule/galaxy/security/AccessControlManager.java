/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.security;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.util.SecurityUtils;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * Groups, permissions and grants, kept under /security. Members of "Administrators" hold every permission;
 * privileged blocks ({@link SecurityUtils}) run with system rights.
 */
public class AccessControlManager {

    public static final String ADMINISTRATORS = "Administrators";

    private SessionFactory sessionFactory;

    public void initialize() {
        Group admins = new Group(ADMINISTRATORS);
        admins.setDescription("Holds every permission.");
        save(admins);
    }

    public void assertAccess(String permission) throws AccessException {
        if (SecurityUtils.isPrivileged()) {
            return;
        }
        User user = SecurityUtils.getLoggedInUser();
        for (String group : user.getGroups()) {
            if (ADMINISTRATORS.equals(group) || getGrants(group).contains(permission)) {
                return;
            }
        }
        throw new AccessException(user.getUsername() + " may not " + permission);
    }

    public Group getGroupByName(final String name) throws NotFoundException {
        Group group = (Group) JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = JcrUtil.getChild(folder(session, "groups"), name);
                if (node == null) {
                    return null;
                }
                Group group = new Group(name);
                group.setDescription(JcrUtil.getString(node, "description"));
                return group;
            }
        });
        if (group == null) {
            throw new NotFoundException(name);
        }
        return group;
    }

    public void save(final Group group) {
        JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = JcrUtil.getOrCreate(folder(session, "groups"), group.getName());
                node.setProperty("description", group.getDescription());
                return null;
            }
        });
    }

    public void save(final Permission permission) {
        JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = JcrUtil.getOrCreate(folder(session, "permissions"), permission.getId());
                node.setProperty("name", permission.getName());
                node.setProperty("objectPermission", permission.isObjectPermission());
                return null;
            }
        });
    }

    public void grant(Group group, String permission) {
        grant(group, Collections.singletonList(permission));
    }

    public void grant(final Group group, final List<String> permissions) {
        JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = JcrUtil.getOrCreate(folder(session, "groups"), group.getName());
                Set<String> grants = new LinkedHashSet<String>(JcrUtil.getStrings(node, "grants"));
                grants.addAll(permissions);
                JcrUtil.setJava(node, "grants", grants);
                return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private List<String> getGrants(final String groupName) {
        return (List<String>) JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = JcrUtil.getChild(folder(session, "groups"), groupName);
                return node == null ? Collections.<String>emptyList() : JcrUtil.getStrings(node, "grants");
            }
        });
    }

    private Node folder(Session session, String name) throws RepositoryException {
        return JcrUtil.getOrCreate(JcrUtil.getOrCreate(session.getRootNode(), "security"), name);
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
