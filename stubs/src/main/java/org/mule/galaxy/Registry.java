/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy;

import org.mule.galaxy.extension.Extension;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.Query;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.SearchResults;
import org.mule.galaxy.type.Type;

public interface Registry {

    Item getItemById(String id) throws NotFoundException, RegistryException;

    /** Paths such as "/Provisioning/Servers", "Provisioning" or "/Profiles/". */
    Item getItemByPath(String path) throws NotFoundException, RegistryException;

    /** Creates an item at the root. */
    NewItemResult newItem(String name, Type type)
        throws DuplicateItemException, RegistryException, PolicyException, PropertyException, NotFoundException;

    void save(Item item) throws RegistryException, PolicyException;

    SearchResults search(Query query) throws QueryException, RegistryException;

    Extension getExtension(String name);
}
