/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.query;

/** A condition on the items a query finds. */
public interface Restriction {
}
