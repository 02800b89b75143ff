/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.query;

/** A raw JCR XPath predicate on the item's node, such as not(jcr:deref(@p, '*')/@state='FAILED'). */
public class JcrRestriction implements Restriction {

    private final String restriction;

    public JcrRestriction(String restriction) {
        this.restriction = restriction;
    }

    public String getRestriction() {
        return restriction;
    }
}
