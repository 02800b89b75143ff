/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.policy;

import java.util.Collection;

import org.mule.galaxy.Item;

public interface Policy {

    String getId();

    String getName();

    String getDescription();

    boolean applies(Item item);

    /** Why the item may not be deleted; empty when it may. */
    Collection<ApprovalMessage> allowDelete(Item item);
}
