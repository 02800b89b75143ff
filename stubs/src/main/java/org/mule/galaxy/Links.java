/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy;

import java.util.Collection;

/** The links that a link property holds. */
public interface Links {

    Collection<Link> getLinks();

    void addLinks(Link link);
}
