/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy;

import java.util.ArrayList;
import java.util.List;

/** A node of a named tree (such as the server groups); ids never contain a "$". */
public class TreeItem {

    private String id;
    private String name;
    private TreeItem parent;
    private List<TreeItem> children = new ArrayList<TreeItem>();

    public TreeItem() {
    }

    public TreeItem(String name) {
        this.name = name;
    }

    /** Adds a child and returns it. */
    public TreeItem addChild(TreeItem child) {
        child.setParent(this);
        children.add(child);
        return child;
    }

    public String getFullPath(boolean includeRoot) {
        if (parent == null) {
            return includeRoot ? name : "";
        }
        String parentPath = parent.getFullPath(includeRoot);
        return parentPath.length() == 0 ? name : parentPath + "/" + name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TreeItem getParent() {
        return parent;
    }

    public void setParent(TreeItem parent) {
        this.parent = parent;
    }

    public List<TreeItem> getChildren() {
        return children;
    }

    public void setChildren(List<TreeItem> children) {
        this.children = children;
    }

    public boolean equals(Object o) {
        return o instanceof TreeItem && id != null && id.equals(((TreeItem) o).id);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
