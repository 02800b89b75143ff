/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.impl.jcr.onm;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.mule.galaxy.Dao;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * Keeps objects of one class as JCR nodes under the root node of the given name, one node property a bean
 * property; the id is the node's identifier. Maps are kept as "key=value" strings, items by their ids, enums by name.
 */
public class AbstractReflectionDao<T> implements Dao<T> {

    protected final Class<T> type;
    protected final String rootNode;
    protected SessionFactory sessionFactory;
    protected Registry registry;

    public AbstractReflectionDao(Class<T> type, String rootNode, boolean generateId) throws Exception {
        this.type = type;
        this.rootNode = rootNode;
    }

    protected Node root(Session session) throws RepositoryException {
        return JcrUtil.getOrCreate(session.getRootNode(), rootNode);
    }

    @SuppressWarnings("unchecked")
    public T get(final String id) throws NotFoundException {
        T t = (T) JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                try {
                    Node node = session.getNodeByIdentifier(id);
                    return node.getParent().isSame(root(session)) ? build(node) : null;
                } catch (ItemNotFoundException e) {
                    return null;
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        });
        if (t == null) {
            throw new NotFoundException(id);
        }
        return t;
    }

    /** Saves the object; one whose name another object of the root has is refused. */
    public void save(final T t) throws NotFoundException, DuplicateItemException, RegistryException {
        Object duplicate = JcrUtil.execute(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                String id = (String) read(t, "id");
                Object name = read(t, "name");
                for (NodeIterator it = root(session).getNodes(); name != null && it.hasNext();) {
                    Node other = it.nextNode();
                    if (other.hasProperty("name") && name.equals(other.getProperty("name").getString())
                        && !other.getIdentifier().equals(id)) {
                        return name;
                    }
                }
                Node node = id == null ? JcrUtil.getOrCreate(root(session), UUID.randomUUID().toString())
                    : session.getNodeByIdentifier(id);
                persist(node, t);
                return null;
            }
        });
        if (duplicate != null) {
            throw new DuplicateItemException(duplicate.toString());
        }
    }

    public void delete(final String id) {
        JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                try {
                    session.getNodeByIdentifier(id).remove();
                } catch (ItemNotFoundException e) {
                    // already gone
                }
                return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public List<T> listAll() {
        return (List<T>) JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                List<T> all = new ArrayList<T>();
                for (NodeIterator it = root(session).getNodes(); it.hasNext();) {
                    all.add(build(it.nextNode()));
                }
                return all;
            }
        });
    }

    /** Writes the bean's properties on the node and gives the bean the node's id. */
    protected void persist(Node node, Object bean) throws RepositoryException {
        for (PropertyDescriptor pd : properties(bean.getClass())) {
            String name = pd.getName();
            if ("id".equals(name) || !isNodeProperty(pd)) {
                continue;
            }
            Object value = read(bean, name);
            if (value instanceof Item) {
                JcrUtil.setJava(node, name, ((Item) value).getId());
            } else if (value instanceof Enum) {
                JcrUtil.setJava(node, name, ((Enum<?>) value).name());
            } else {
                JcrUtil.setJava(node, name, value);
            }
        }
        write(bean, "id", node.getIdentifier());
    }

    /** Whether a bean property is kept as a node property; a subclass may keep some as child nodes instead. */
    protected boolean isNodeProperty(PropertyDescriptor property) {
        return true;
    }

    protected T build(Node node) throws RepositoryException {
        return build(node, type);
    }

    /** A bean of the class from the node's properties. */
    protected <B> B build(Node node, Class<B> beanClass) throws RepositoryException {
        try {
            B bean = beanClass.newInstance();
            for (PropertyDescriptor pd : properties(beanClass)) {
                String name = pd.getName();
                Class<?> c = pd.getPropertyType();
                if ("id".equals(name)) {
                    write(bean, name, node.getIdentifier());
                } else if (!node.hasProperty(name)) {
                    continue;
                } else if (Map.class.isAssignableFrom(c)) {
                    write(bean, name, JcrUtil.getMap(node, name));
                } else if (Item.class.isAssignableFrom(c)) {
                    try {
                        write(bean, name, registry.getItemById(node.getProperty(name).getString()));
                    } catch (NotFoundException e) {
                        // the item is gone
                    }
                } else if (c.isEnum()) {
                    write(bean, name, enumValue(c, node.getProperty(name).getString()));
                } else if (c == Calendar.class || c == String.class || c == Boolean.class || c == boolean.class
                    || c == Long.class || c == long.class) {
                    write(bean, name, JcrUtil.toJava(node.getProperty(name)));
                } else if (c == int.class || c == Integer.class) {
                    write(bean, name, Integer.valueOf((int) node.getProperty(name).getLong()));
                }
            }
            return bean;
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class c, String name) {
        return Enum.valueOf(c, name);
    }

    protected static List<PropertyDescriptor> properties(Class<?> c) throws RepositoryException {
        try {
            List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
            for (PropertyDescriptor pd : Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors()) {
                if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
                    list.add(pd);
                }
            }
            return list;
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    protected static Object read(Object bean, String property) throws RepositoryException {
        try {
            for (PropertyDescriptor pd : properties(bean.getClass())) {
                if (pd.getName().equals(property)) {
                    return pd.getReadMethod().invoke(bean);
                }
            }
            return null;
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    protected static void write(Object bean, String property, Object value) throws RepositoryException {
        try {
            for (PropertyDescriptor pd : properties(bean.getClass())) {
                if (pd.getName().equals(property)) {
                    pd.getWriteMethod().invoke(bean, value);
                }
            }
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }
}
