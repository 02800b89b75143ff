/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.extension.Extension;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/** Types and their property descriptors, kept under /types; Workspace, Artifact and Artifact Version are built in. */
public class TypeManager {

    private SessionFactory sessionFactory;
    private final Map<String, Extension> extensions = new HashMap<String, Extension>();
    private final Map<String, Type> byId = new HashMap<String, Type>();

    public TypeManager() {
        for (String id : new String[] {"mapExtension", "treeExtension", "linkExtension"}) {
            extensions.put(id, new Extension(id));
        }
    }

    public void initialize() throws Exception {
        for (String name : new String[] {"Workspace", "Artifact", "Artifact Version"}) {
            try {
                getTypeByName(name);
            } catch (NotFoundException e) {
                Type type = new Type();
                type.setName(name);
                type.setSystemType(true);
                saveType(type);
            }
        }
    }

    public Extension getExtension(String id) {
        return extensions.get(id);
    }

    public Type getTypeByName(final String name) throws NotFoundException {
        String id = (String) JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = JcrUtil.getChild(types(session), name);
                return node == null ? null : node.getIdentifier();
            }
        });
        if (id == null) {
            throw new NotFoundException(name);
        }
        return getTypeById(id);
    }

    public synchronized Type getTypeById(final String id) {
        Type type = byId.get(id);
        if (type == null) {
            type = (Type) JcrUtil.call(sessionFactory, new JcrCallback() {
                public Object doInJcr(Session session) throws RepositoryException {
                    return load(session.getNodeByIdentifier(id));
                }
            });
            byId.put(id, type);
        }
        return type;
    }

    public PropertyDescriptor getPropertyDescriptor(Type type, String property) {
        if (type == null || type.getProperties() == null) {
            return null;
        }
        for (PropertyDescriptor pd : type.getProperties()) {
            if (pd.getProperty().equals(property)) {
                return pd;
            }
        }
        return null;
    }

    public synchronized void saveType(final Type type) throws DuplicateItemException, NotFoundException {
        JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = type.getId() == null ? JcrUtil.getOrCreate(types(session), type.getName())
                    : session.getNodeByIdentifier(type.getId());
                node.setProperty("name", type.getName());
                node.setProperty("systemType", type.isSystemType());
                List<String> children = new ArrayList<String>();
                if (type.getAllowedChildren() != null) {
                    for (Type t : type.getAllowedChildren()) {
                        children.add(t.getId());
                    }
                }
                JcrUtil.setStrings(node, "allowedChildren", children);
                type.setId(node.getIdentifier());
                if (type.getProperties() != null) {
                    for (PropertyDescriptor pd : type.getProperties()) {
                        saveDescriptor(node, pd);
                    }
                }
                return null;
            }
        });
        byId.clear();
    }

    public synchronized void savePropertyDescriptor(final PropertyDescriptor pd) throws DuplicateItemException, NotFoundException {
        if (pd.getType() == null || pd.getType().getId() == null) {
            throw new NotFoundException("type of " + pd.getProperty());
        }
        JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                saveDescriptor(session.getNodeByIdentifier(pd.getType().getId()), pd);
                return null;
            }
        });
        byId.clear();
    }

    private void saveDescriptor(Node typeNode, PropertyDescriptor pd) throws RepositoryException {
        Node node = JcrUtil.getOrCreate(JcrUtil.getOrCreate(typeNode, "properties"), pd.getProperty());
        node.setProperty("property", pd.getProperty());
        node.setProperty("description", pd.getDescription());
        node.setProperty("extension", pd.getExtension() == null ? null : pd.getExtension().getId());
        node.setProperty("multivalued", pd.isMultivalued());
        JcrUtil.setMap(node, "configuration", pd.getConfiguration());
    }

    private Type load(Node node) throws RepositoryException {
        Type type = new Type();
        type.setId(node.getIdentifier());
        type.setName(node.getProperty("name").getString());
        type.setSystemType(node.getProperty("systemType").getBoolean());
        List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
        if (node.hasNode("properties")) {
            for (NodeIterator it = node.getNode("properties").getNodes(); it.hasNext();) {
                Node p = it.nextNode();
                PropertyDescriptor pd = new PropertyDescriptor(p.getProperty("property").getString(),
                    JcrUtil.getString(p, "description"), extensions.get(JcrUtil.getString(p, "extension")));
                pd.setMultivalued(p.getProperty("multivalued").getBoolean());
                pd.setConfiguration(JcrUtil.getMap(p, "configuration"));
                pd.setType(type);
                properties.add(pd);
            }
        }
        type.setProperties(properties);
        List<Type> children = new ArrayList<Type>();
        for (String id : JcrUtil.getStrings(node, "allowedChildren")) {
            children.add(load(node.getSession().getNodeByIdentifier(id)));
        }
        type.setAllowedChildren(children);
        return type;
    }

    private Node types(Session session) throws RepositoryException {
        return JcrUtil.getOrCreate(session.getRootNode(), "types");
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
