/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.impl.jcr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.util.Text;
import org.mule.galaxy.RegistryException;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;
import org.springmodules.jcr.SessionHolder;

/** Runs JCR work in the thread's session, or in a new one that is saved when the work ends. */
public class JcrUtil {

    private static final String NULL_KEY = "\\0";

    public static Object doInTransaction(SessionFactory sessionFactory, JcrCallback callback)
        throws IOException, RepositoryException {
        SessionHolder holder = (SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory);
        if (holder != null) {
            return callback.doInJcr(holder.getSession());
        }
        Session session = sessionFactory.getSession();
        TransactionSynchronizationManager.bindResource(sessionFactory, sessionFactory.getSessionHolder(session));
        try {
            Object result = callback.doInJcr(session);
            session.save();
            return result;
        } finally {
            TransactionSynchronizationManager.unbindResource(sessionFactory);
            session.logout();
        }
    }

    /** Like {@link #doInTransaction} with the JCR failures as a RegistryException. */
    public static Object execute(SessionFactory sessionFactory, JcrCallback callback) throws RegistryException {
        try {
            return doInTransaction(sessionFactory, callback);
        } catch (IOException e) {
            throw new RegistryException(e);
        } catch (RepositoryException e) {
            throw new RegistryException(e);
        }
    }

    /** Like {@link #execute} for callers that declare nothing. */
    public static Object call(SessionFactory sessionFactory, JcrCallback callback) {
        try {
            return execute(sessionFactory, callback);
        } catch (RegistryException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public static Node getOrCreate(Node parent, String name) throws RepositoryException {
        String nodeName = Text.escapeIllegalJcrChars(name);
        if (parent.hasNode(nodeName)) {
            return parent.getNode(nodeName);
        }
        Node node = parent.addNode(nodeName, "nt:unstructured");
        node.addMixin("mix:referenceable");
        return node;
    }

    public static Node getChild(Node parent, String name) throws RepositoryException {
        String nodeName = Text.escapeIllegalJcrChars(name);
        return parent.hasNode(nodeName) ? parent.getNode(nodeName) : null;
    }

    public static String getString(Node node, String property) throws RepositoryException {
        return node.hasProperty(property) ? node.getProperty(property).getString() : null;
    }

    public static List<String> getStrings(Node node, String property) throws RepositoryException {
        List<String> values = new ArrayList<String>();
        if (node.hasProperty(property)) {
            Property p = node.getProperty(property);
            if (p.isMultiple()) {
                for (Value v : p.getValues()) {
                    values.add(v.getString());
                }
            } else {
                values.add(p.getString());
            }
        }
        return values;
    }

    public static void setStrings(Node node, String property, List<String> values) throws RepositoryException {
        if (node.hasProperty(property)) {
            node.getProperty(property).remove();
        }
        if (values != null) {
            node.setProperty(property, values.toArray(new String[values.size()]));
        }
    }

    /** Maps are kept as "key=value" strings; a null key (an application without a context path) as \0. */
    public static Map<String, String> getMap(Node node, String property) throws RepositoryException {
        if (!node.hasProperty(property)) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String entry : getStrings(node, property)) {
            int i = entry.indexOf('=');
            String key = entry.substring(0, i);
            map.put(NULL_KEY.equals(key) ? null : key, entry.substring(i + 1));
        }
        return map;
    }

    public static void setMap(Node node, String property, Map<?, ?> map) throws RepositoryException {
        List<String> entries = null;
        if (map != null) {
            entries = new ArrayList<String>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                entries.add((e.getKey() == null ? NULL_KEY : e.getKey()) + "="
                    + (e.getValue() == null ? "" : e.getValue()));
            }
        }
        setStrings(node, property, entries);
    }

    /** A property's value as plain Java: String, List of String, Calendar, Boolean, Long or Double. */
    public static Object toJava(Property p) throws RepositoryException {
        if (p.isMultiple()) {
            List<String> values = new ArrayList<String>();
            for (Value v : p.getValues()) {
                values.add(v.getString());
            }
            return values;
        }
        switch (p.getType()) {
            case PropertyType.DATE:
                return p.getDate();
            case PropertyType.BOOLEAN:
                return Boolean.valueOf(p.getBoolean());
            case PropertyType.LONG:
                return Long.valueOf(p.getLong());
            case PropertyType.DOUBLE:
                return Double.valueOf(p.getDouble());
            default:
                return p.getString();
        }
    }

    /** Stores a plain value: a String, Boolean, Number, Calendar, Date, or a collection of strings. */
    public static void setJava(Node node, String property, Object value) throws RepositoryException {
        if (node.hasProperty(property)) {
            node.getProperty(property).remove();
        }
        if (value == null) {
            return;
        }
        if (value instanceof Boolean) {
            node.setProperty(property, ((Boolean) value).booleanValue());
        } else if (value instanceof Integer || value instanceof Long) {
            node.setProperty(property, ((Number) value).longValue());
        } else if (value instanceof Number) {
            node.setProperty(property, ((Number) value).doubleValue());
        } else if (value instanceof Calendar) {
            node.setProperty(property, (Calendar) value);
        } else if (value instanceof java.util.Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((java.util.Date) value);
            node.setProperty(property, c);
        } else if (value instanceof Map) {
            setMap(node, property, (Map<?, ?>) value);
        } else if (value instanceof Iterable) {
            List<String> values = new ArrayList<String>();
            for (Object o : (Iterable<?>) value) {
                values.add(String.valueOf(o));
            }
            setStrings(node, property, values);
        } else {
            node.setProperty(property, value.toString());
        }
    }
}
