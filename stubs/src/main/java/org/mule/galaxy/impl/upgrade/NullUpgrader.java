/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.impl.upgrade;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryManager;

/**
 * An upgrade of the data of the repository. The plug-in manager runs each upgrader bean once, at the start of a
 * repository that an older version wrote; a new repository is written in the current form and needs none.
 */
public class NullUpgrader {

    public void upgrade(Session session) throws RepositoryException {
        doUpgrade(session.getRootNode(), session.getWorkspace().getQueryManager(), session);
    }

    protected void doUpgrade(Node root, QueryManager qm, Session session) throws RepositoryException {
    }
}
