/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.impl.jcr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.Link;
import org.mule.galaxy.Links;
import org.mule.galaxy.NewItemResult;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.ee.license.LicenseManagerImpl;
import org.mule.galaxy.extension.Extension;
import org.mule.galaxy.impl.tree.TreeItemDao;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.policy.PolicyManager;
import org.mule.galaxy.query.JcrRestriction;
import org.mule.galaxy.query.OpRestriction;
import org.mule.galaxy.query.Query;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.Restriction;
import org.mule.galaxy.query.SearchResults;
import org.mule.galaxy.type.Type;
import org.mule.galaxy.type.TypeManager;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/** The registry: items are JCR nodes under /items; queries are evaluated over them here. */
public class JcrRegistry implements Registry {

    private static final Pattern DEREF = Pattern.compile(
        "jcr:deref\\(@([^,]+), '\\*'\\)/(\\*/)?@([\\w.]+)='([^']*)'");

    private SessionFactory sessionFactory;
    private TypeManager typeManager;
    private TreeItemDao treeItemDao;
    private PolicyManager policyManager;
    private LicenseManagerImpl licenseManager;

    /** Runs JCR work, once the licence allows it. */
    Object run(JcrCallback callback) throws RegistryException {
        licenseManager.assertLicensed();
        return JcrUtil.execute(sessionFactory, callback);
    }

    Object call(JcrCallback callback) {
        licenseManager.assertLicensed();
        return JcrUtil.call(sessionFactory, callback);
    }

    Node items(Session session) throws RepositoryException {
        return JcrUtil.getOrCreate(session.getRootNode(), "items");
    }

    public Item getItemById(final String id) throws NotFoundException, RegistryException {
        int i = id == null ? -1 : id.indexOf('$');
        if (i < 0) {
            throw new NotFoundException(id);
        }
        final String uuid = id.substring(i + 1);
        Item item = (Item) run(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                try {
                    Node node = session.getNodeByIdentifier(uuid);
                    return node.hasProperty(JcrItem.TYPE) ? JcrItem.of(JcrRegistry.this, node) : null;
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

    public Item getItemByPath(final String path) throws NotFoundException, RegistryException {
        Item item = (Item) run(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = items(session);
                for (String name : path.split("/")) {
                    if (name.length() > 0) {
                        node = JcrUtil.getChild(node, name);
                        if (node == null) {
                            return null;
                        }
                    }
                }
                return node.hasProperty(JcrItem.TYPE) ? JcrItem.of(JcrRegistry.this, node) : null;
            }
        });
        if (item == null) {
            throw new NotFoundException(path);
        }
        return item;
    }

    public NewItemResult newItem(String name, Type type)
        throws DuplicateItemException, RegistryException, PolicyException, PropertyException, NotFoundException {
        return JcrItem.newItem(this, null, name, type, null);
    }

    /** Changes are written as they are made, so there is nothing left to write. */
    public void save(Item item) throws RegistryException, PolicyException {
    }

    public SearchResults search(final Query query) throws QueryException, RegistryException {
        List<Item> candidates = new ArrayList<Item>();
        if (query.getFromPath() != null) {
            try {
                candidates.addAll(getItemByPath(query.getFromPath()).getItems());
            } catch (NotFoundException e) {
                // nothing there
            }
        } else {
            collect(null, candidates);
        }
        List<Item> matches = new ArrayList<Item>();
        for (Item item : candidates) {
            if (matchesAll(item, query.getRestrictions())) {
                matches.add(item);
            }
        }
        int from = Math.min(query.getStart(), matches.size());
        int to = query.getMaxResults() < 0 ? matches.size() : Math.min(matches.size(), from + query.getMaxResults());
        return new SearchResults(matches.size(), new ArrayList<Item>(matches.subList(from, to)));
    }

    private void collect(Item parent, List<Item> all) throws RegistryException {
        List<Item> children;
        if (parent == null) {
            children = JcrItem.children(this, null);
        } else {
            children = parent.getItems();
        }
        for (Item child : children) {
            all.add(child);
            collect(child, all);
        }
    }

    private boolean matchesAll(Item item, List<Restriction> restrictions) throws RegistryException {
        for (Restriction r : restrictions) {
            if (r instanceof OpRestriction ? !matches(item, (OpRestriction) r)
                : !matches((JcrItem) item, ((JcrRestriction) r).getRestriction().trim())) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(Item item, OpRestriction r) {
        switch (r.getOperator()) {
            case AND:
                return matches(item, (OpRestriction) r.getLeft()) && matches(item, (OpRestriction) r.getRight());
            case OR:
                return matches(item, (OpRestriction) r.getLeft()) || matches(item, (OpRestriction) r.getRight());
            default:
        }
        List<String> values = values(item, (String) r.getLeft());
        for (String v : values) {
            switch (r.getOperator()) {
                case EQUALS:
                    if (v.equals(String.valueOf(r.getRight()))) {
                        return true;
                    }
                    break;
                case LIKE:
                    if (OpRestriction.likePattern((String) r.getRight()).matcher(v).matches()) {
                        return true;
                    }
                    break;
                default:
                    for (Object o : (Collection<?>) r.getRight()) {
                        if (v.equals(String.valueOf(o))) {
                            return true;
                        }
                    }
            }
        }
        return false;
    }

    /** The values a restriction compares: links by path, tree items by name or by id (".id"). */
    private List<String> values(Item item, String property) {
        List<String> values = new ArrayList<String>();
        if ("name".equals(property)) {
            values.add(item.getName());
            return values;
        }
        if ("type".equals(property)) {
            values.add(item.getType().getId());
            return values;
        }
        if ("parent:name".equals(property)) {
            if (item.getParent() != null) {
                values.add(item.getParent().getName());
            }
            return values;
        }
        boolean ids = property.endsWith(".id") && item.getProperty(property) == null;
        Object value = item.getProperty(ids ? property.substring(0, property.length() - 3) : property);
        if (value instanceof Links) {
            for (Link l : ((Links) value).getLinks()) {
                if (l.getLinkedTo() != null) {
                    values.add(l.getLinkedTo().getPath());
                }
            }
        } else if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                values.add(o instanceof TreeItem ? (ids ? ((TreeItem) o).getId() : ((TreeItem) o).getName())
                    : String.valueOf(o));
            }
        } else if (value != null) {
            values.add(value.toString());
        }
        return values;
    }

    /**
     * Evaluates the predicates on references that the queries use: jcr:deref(@p, '*')/@a='v' and
     * jcr:deref(@p, '*')/&#42;/@a='v', inside not(...) and (... or ...).
     */
    private boolean matches(final JcrItem item, final String predicate) throws RegistryException {
        if (predicate.startsWith("not(") && predicate.endsWith(")")) {
            return !matches(item, predicate.substring(4, predicate.length() - 1).trim());
        }
        if (predicate.startsWith("(") && predicate.endsWith(")")) {
            for (String part : predicate.substring(1, predicate.length() - 1).split(" or ")) {
                if (matches(item, part.trim())) {
                    return true;
                }
            }
            return false;
        }
        // Only the two jcr:deref forms above, wrapped in not(...) or (... or ...), are understood
        // in this stub; any other JCR restriction throws QueryException. The real registry passes
        // such predicates to the JCR XPath query engine.
        final Matcher m = DEREF.matcher(predicate);
        if (!m.matches()) {
            throw new QueryException("Unsupported query " + predicate);
        }
        return ((Boolean) run(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = item.node(session);
                if (!node.hasProperty(m.group(1))) {
                    return Boolean.FALSE;
                }
                Node target = node.getProperty(m.group(1)).getNode();
                List<Node> nodes = new ArrayList<Node>();
                if (m.group(2) == null) {
                    nodes.add(target);
                } else {
                    for (NodeIterator it = target.getNodes(); it.hasNext();) {
                        nodes.add(it.nextNode());
                    }
                }
                for (Node n : nodes) {
                    if (m.group(4).equals(JcrUtil.getString(n, m.group(3)))) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        })).booleanValue();
    }

    public Extension getExtension(String name) {
        return typeManager.getExtension(name);
    }

    public TypeManager getTypeManager() {
        return typeManager;
    }

    public TreeItemDao getTreeItemDao() {
        return treeItemDao;
    }

    public PolicyManager getPolicyManager() {
        return policyManager;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setTypeManager(TypeManager typeManager) {
        this.typeManager = typeManager;
    }

    public void setTreeItemDao(TreeItemDao treeItemDao) {
        this.treeItemDao = treeItemDao;
    }

    public void setPolicyManager(PolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    public void setLicenseManager(LicenseManagerImpl licenseManager) {
        this.licenseManager = licenseManager;
    }
}
