/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.type.Type;

/** An entry of the registry: a workspace, an artifact, a version or a plug-in's own item. */
public interface Item {

    /** Ids of items always contain a "$". */
    String getId();

    String getName();

    void setName(String name);

    String getPath();

    Item getParent();

    Type getType();

    Calendar getCreated();

    boolean isInternal();

    void setInternal(boolean internal);

    /** Children, oldest first. */
    List<Item> getItems() throws RegistryException;

    Item getItem(String name) throws NotFoundException, RegistryException;

    /** The newest child, or null. */
    Item getLatestItem() throws RegistryException;

    /** The sibling created just before this one, or null. */
    Item getPrevious();

    NewItemResult newItem(String name, Type type)
        throws DuplicateItemException, RegistryException, PolicyException, PropertyException, NotFoundException;

    NewItemResult newItem(String name, Type type, Map<String, Object> properties)
        throws DuplicateItemException, RegistryException, PolicyException, PropertyException;

    void delete() throws RegistryException, PolicyException;

    Object getProperty(String name);

    void setProperty(String name, Object value) throws PolicyException, PropertyException;
}
