/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.impl.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.util.Text;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.query.OpRestriction;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/** Trees of named nodes (such as the server groups), kept under /tree; ids are JCR identifiers. */
public class TreeItemDao {

    private SessionFactory sessionFactory;

    /** Creates a new item under its parent (which must have been saved), or renames a saved one. */
    public void save(final TreeItem item) throws DuplicateItemException, NotFoundException {
        Object failure = JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node;
                if (item.getId() == null) {
                    Node parent = item.getParent() == null ? root(session)
                        : session.getNodeByIdentifier(item.getParent().getId());
                    if (JcrUtil.getChild(parent, item.getName()) != null) {
                        return new DuplicateItemException(item.getName());
                    }
                    node = JcrUtil.getOrCreate(parent, item.getName());
                    item.setId(node.getIdentifier());
                } else {
                    node = session.getNodeByIdentifier(item.getId());
                    String nodeName = Text.escapeIllegalJcrChars(item.getName());
                    if (!node.getName().equals(nodeName)) {
                        if (node.getParent().hasNode(nodeName)) {
                            return new DuplicateItemException(item.getName());
                        }
                        session.move(node.getPath(), node.getParent().getPath() + "/" + nodeName);
                    }
                }
                node.setProperty("name", item.getName());
                return null;
            }
        });
        if (failure != null) {
            throw (DuplicateItemException) failure;
        }
        for (TreeItem child : item.getChildren()) {
            if (child.getId() == null) {
                save(child);
            }
        }
    }

    /** The item with its parents and its direct children. */
    public TreeItem get(final String id) throws NotFoundException {
        TreeItem item = (TreeItem) JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                try {
                    Node node = session.getNodeByIdentifier(id);
                    TreeItem item = load(node);
                    for (NodeIterator it = node.getNodes(); it.hasNext();) {
                        TreeItem child = toTreeItem(it.nextNode());
                        item.getChildren().add(child);
                        child.setParent(item);
                    }
                    return item;
                } catch (ItemNotFoundException e) {
                    return null;
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        });
        if (item == null) {
            throw new NotFoundException(id);
        }
        return item;
    }

    /** The items whose property ("name") is like the pattern, where "%" stands for any text. */
    @SuppressWarnings("unchecked")
    public List<TreeItem> find(String property, String pattern) throws NotFoundException {
        final Pattern p = OpRestriction.likePattern(pattern);
        List<String> ids = (List<String>) JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                List<String> ids = new ArrayList<String>();
                collect(root(session), p, ids);
                return ids;
            }
        });
        List<TreeItem> items = new ArrayList<TreeItem>();
        for (String id : ids) {
            items.add(get(id));
        }
        return items;
    }

    public void delete(final String id) throws NotFoundException {
        get(id);
        JcrUtil.call(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                session.getNodeByIdentifier(id).remove();
                return null;
            }
        });
    }

    private void collect(Node node, Pattern p, List<String> ids) throws RepositoryException {
        for (NodeIterator it = node.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            if (p.matcher(child.getProperty("name").getString()).matches()) {
                ids.add(child.getIdentifier());
            }
            collect(child, p, ids);
        }
    }

    private TreeItem load(Node node) throws RepositoryException {
        TreeItem item = toTreeItem(node);
        Node parent = node.getParent();
        if (parent.hasProperty("name")) {
            item.setParent(load(parent));
        }
        return item;
    }

    private TreeItem toTreeItem(Node node) throws RepositoryException {
        TreeItem item = new TreeItem(node.getProperty("name").getString());
        item.setId(node.getIdentifier());
        return item;
    }

    private Node root(Session session) throws RepositoryException {
        return JcrUtil.getOrCreate(session.getRootNode(), "tree");
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
