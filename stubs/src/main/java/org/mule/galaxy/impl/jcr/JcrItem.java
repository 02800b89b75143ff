/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.impl.jcr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.Link;
import org.mule.galaxy.Links;
import org.mule.galaxy.NewItemResult;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.artifact.Artifact;
import org.mule.galaxy.impl.jcr.onm.Reference;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.type.PropertyDescriptor;
import org.mule.galaxy.type.Type;
import org.springmodules.jcr.JcrCallback;

/**
 * An item kept as a JCR node: its name, type, creation date and flag in "_" properties, its own properties under
 * their names (maps as "key=value" strings, tree and link values as ids), its children as child nodes.
 */
public class JcrItem implements Item {

    static final String NAME = "_name";
    static final String TYPE = "_type";
    static final String CREATED = "_created";
    static final String INTERNAL = "_internal";

    private final JcrRegistry registry;
    private final String uuid;
    private String name;

    JcrItem(JcrRegistry registry, String uuid) {
        this.registry = registry;
        this.uuid = uuid;
    }

    /** The item of an item node, with its name read at once. */
    static JcrItem of(JcrRegistry registry, Node node) throws RepositoryException {
        JcrItem item = new JcrItem(registry, node.getIdentifier());
        item.name = node.getProperty(NAME).getString();
        return item;
    }

    Node node(Session session) throws RepositoryException {
        return session.getNodeByIdentifier(uuid);
    }

    private Object read(JcrCallback callback) {
        return registry.call(callback);
    }

    public String getId() {
        return "item$" + uuid;
    }

    /** The name, read once: it stays known after the item is deleted. */
    public String getName() {
        if (name == null) {
            name = (String) read(new JcrCallback() {
                public Object doInJcr(Session session) throws RepositoryException {
                    return node(session).getProperty(NAME).getString();
                }
            });
        }
        return name;
    }

    /** Renames the item (its node moves with the name). */
    public void setName(final String name) {
        read(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = node(session);
                String nodeName = org.apache.jackrabbit.util.Text.escapeIllegalJcrChars(name);
                if (!node.getName().equals(nodeName)) {
                    session.move(node.getPath(), node.getParent().getPath() + "/" + nodeName);
                }
                node.setProperty(NAME, name);
                return null;
            }
        });
        this.name = name;
    }

    public String getPath() {
        return (String) read(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                StringBuilder path = new StringBuilder();
                for (Node n = node(session); n.hasProperty(TYPE); n = n.getParent()) {
                    path.insert(0, "/" + n.getProperty(NAME).getString());
                }
                return path.toString();
            }
        });
    }

    public Item getParent() {
        return (Item) read(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node p = node(session).getParent();
                return p.hasProperty(TYPE) ? of(registry, p) : null;
            }
        });
    }

    public Type getType() {
        String typeId = (String) read(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                return node(session).getProperty(TYPE).getString();
            }
        });
        return registry.getTypeManager().getTypeById(typeId);
    }

    public Calendar getCreated() {
        return (Calendar) read(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                return node(session).getProperty(CREATED).getDate();
            }
        });
    }

    public boolean isInternal() {
        return Boolean.TRUE.equals(read(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                return Boolean.valueOf(node(session).getProperty(INTERNAL).getBoolean());
            }
        }));
    }

    public void setInternal(final boolean internal) {
        read(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                node(session).setProperty(INTERNAL, internal);
                return null;
            }
        });
    }

    public List<Item> getItems() throws RegistryException {
        return children(registry, uuid);
    }

    /** The items under the node with this id (under the root when null), oldest first. */
    @SuppressWarnings("unchecked")
    static List<Item> children(final JcrRegistry registry, final String uuid) throws RegistryException {
        return (List<Item>) registry.run(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                List<Item> items = new ArrayList<Item>();
                Node node = uuid == null ? registry.items(session) : session.getNodeByIdentifier(uuid);
                for (NodeIterator it = node.getNodes(); it.hasNext();) {
                    Node child = it.nextNode();
                    if (child.hasProperty(TYPE)) {
                        items.add(of(registry, child));
                    }
                }
                return items;
            }
        });
    }

    public Item getItem(String name) throws NotFoundException, RegistryException {
        for (Item child : getItems()) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        throw new NotFoundException(getPath() + "/" + name);
    }

    public Item getLatestItem() throws RegistryException {
        List<Item> items = getItems();
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public Item getPrevious() {
        Item parent = getParent();
        if (parent == null) {
            return null;
        }
        try {
            Item previous = null;
            for (Item sibling : parent.getItems()) {
                if (sibling.getId().equals(getId())) {
                    return previous;
                }
                previous = sibling;
            }
            return null;
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        }
    }

    public NewItemResult newItem(String name, Type type)
        throws DuplicateItemException, RegistryException, PolicyException, PropertyException, NotFoundException {
        return newItem(registry, uuid, name, type, null);
    }

    public NewItemResult newItem(String name, Type type, Map<String, Object> properties)
        throws DuplicateItemException, RegistryException, PolicyException, PropertyException {
        return newItem(registry, uuid, name, type, properties);
    }

    static NewItemResult newItem(final JcrRegistry registry, final String parentUuid, final String name,
                                 final Type type, Map<String, Object> properties)
        throws DuplicateItemException, RegistryException, PolicyException, PropertyException {
        String id = (String) registry.run(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node parent = parentUuid == null ? registry.items(session) : session.getNodeByIdentifier(parentUuid);
                if (JcrUtil.getChild(parent, name) != null) {
                    return null;
                }
                Node node = JcrUtil.getOrCreate(parent, name);
                node.setProperty(NAME, name);
                node.setProperty(TYPE, type.getId());
                node.setProperty(CREATED, Calendar.getInstance());
                node.setProperty(INTERNAL, false);
                return node.getIdentifier();
            }
        });
        if (id == null) {
            throw new DuplicateItemException(name);
        }
        JcrItem item = new JcrItem(registry, id);
        item.name = name;
        if (properties != null) {
            for (Map.Entry<String, Object> e : properties.entrySet()) {
                item.setProperty(e.getKey(), e.getValue());
            }
        }
        return new NewItemResult(item);
    }

    public void delete() throws RegistryException, PolicyException {
        registry.getPolicyManager().approveDelete(this);
        registry.run(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                node(session).remove();
                return null;
            }
        });
    }

    private String extension(String name) {
        PropertyDescriptor pd = registry.getTypeManager().getPropertyDescriptor(getType(), name);
        return pd == null || pd.getExtension() == null ? null : pd.getExtension().getId();
    }

    public Object getProperty(final String name) {
        final String extension = extension(name);
        if ("linkExtension".equals(extension)) {
            return new JcrLinks(name);
        }
        Object value = read(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = node(session);
                if (!node.hasProperty(name)) {
                    return null;
                }
                if ("mapExtension".equals(extension)) {
                    return JcrUtil.getMap(node, name);
                }
                if ("treeExtension".equals(extension)) {
                    return JcrUtil.getStrings(node, name);
                }
                if ("artifact".equals(name)) {
                    return new JcrArtifact(JcrUtil.getString(node, name + ".contentType"));
                }
                return JcrUtil.toJava(node.getProperty(name));
            }
        });
        if ("treeExtension".equals(extension) && value != null) {
            List<TreeItem> items = new ArrayList<TreeItem>();
            for (Object id : (List<?>) value) {
                try {
                    items.add(registry.getTreeItemDao().get((String) id));
                } catch (NotFoundException e) {
                    // the tree item is gone
                }
            }
            return items;
        }
        return value;
    }

    public void setProperty(final String name, final Object value) throws PolicyException, PropertyException {
        if (value instanceof Links) {
            return;
        }
        read(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = node(session);
                if (value instanceof Reference) {
                    if (node.hasProperty(name)) {
                        node.getProperty(name).remove();
                    }
                    node.setProperty(name, session.getNodeByIdentifier(((Reference) value).getId()));
                } else if (value instanceof Object[]) {
                    Object[] content = (Object[]) value;
                    node.setProperty(name, session.getValueFactory().createBinary((InputStream) content[0]));
                    node.setProperty(name + ".contentType", (String) content[1]);
                } else if (value instanceof Collection) {
                    List<String> values = new ArrayList<String>();
                    for (Object o : (Collection<?>) value) {
                        values.add(o instanceof Item ? ((Item) o).getId()
                            : o instanceof TreeItem ? ((TreeItem) o).getId() : String.valueOf(o));
                    }
                    JcrUtil.setStrings(node, name, values);
                } else {
                    JcrUtil.setJava(node, name, value);
                }
                return null;
            }
        });
    }

    public boolean equals(Object o) {
        return o instanceof JcrItem && uuid.equals(((JcrItem) o).uuid);
    }

    public int hashCode() {
        return uuid.hashCode();
    }

    public String toString() {
        return getId();
    }

    /** The links of a link property, kept as the linked items' ids; added links are written at once. */
    private class JcrLinks implements Links {

        private final String property;

        JcrLinks(String property) {
            this.property = property;
        }

        @SuppressWarnings("unchecked")
        public Collection<Link> getLinks() {
            List<String> ids = (List<String>) read(new JcrCallback() {
                public Object doInJcr(Session session) throws RepositoryException {
                    return JcrUtil.getStrings(node(session), property);
                }
            });
            List<Link> links = new ArrayList<Link>();
            for (String id : ids) {
                Item to = null;
                try {
                    to = registry.getItemById(id);
                } catch (NotFoundException e) {
                    // the linked item is gone
                } catch (RegistryException e) {
                    throw new RuntimeException(e);
                }
                links.add(new Link(JcrItem.this, to, to == null ? null : to.getPath(), false));
            }
            return links;
        }

        public void addLinks(final Link link) {
            read(new JcrCallback() {
                public Object doInJcr(Session session) throws RepositoryException {
                    Node node = node(session);
                    List<String> ids = JcrUtil.getStrings(node, property);
                    ids.add(link.getLinkedTo().getId());
                    JcrUtil.setStrings(node, property, ids);
                    return null;
                }
            });
        }
    }

    private class JcrArtifact implements Artifact {

        private final String contentType;

        JcrArtifact(String contentType) {
            this.contentType = contentType;
        }

        public String getContentType() {
            return contentType;
        }

        public InputStream getInputStream() throws IOException {
            return (InputStream) read(new JcrCallback() {
                public Object doInJcr(Session session) throws RepositoryException, IOException {
                    InputStream in = node(session).getProperty("artifact").getBinary().getStream();
                    try {
                        return new ByteArrayInputStream(IOUtils.toByteArray(in));
                    } finally {
                        in.close();
                    }
                }
            });
        }
    }
}
