/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy;

import java.util.List;

public interface Dao<T> {

    T get(String id) throws NotFoundException;

    /** Stores the object; a new one gets its id. */
    void save(T t) throws NotFoundException, DuplicateItemException, RegistryException;

    void delete(String id);

    List<T> listAll();
}
