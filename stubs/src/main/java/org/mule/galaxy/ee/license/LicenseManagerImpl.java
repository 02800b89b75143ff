/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.ee.license;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.mule.galaxy.impl.jcr.JcrUtil;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * The licence: at start the product writes its free trial into the /license node; once the trial's
 * "freeTrialExpiration" has passed, the console refuses to work. No licence key is accepted.
 */
public class LicenseManagerImpl {

    private SessionFactory sessionFactory;
    private Calendar expiration;

    public void initialize() throws Exception {
        JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node license = JcrUtil.getOrCreate(session.getRootNode(), "license");
                generateFreeTrialPeriodLicense(session, license);
                expiration = license.hasProperty("freeTrialExpiration")
                    ? license.getProperty("freeTrialExpiration").getDate() : null;
                return null;
            }
        });
        assertLicensed();
    }

    /** Writes the product's trial into the licence node; this host grants none by itself. */
    protected void generateFreeTrialPeriodLicense(Session session, Node license) throws RepositoryException {
    }

    public Calendar getFreeTrialExpiration() {
        return expiration;
    }

    public void assertLicensed() throws LicenseException {
        if (expiration == null || !Calendar.getInstance().before(expiration)) {
            throw new LicenseException("The free trial has expired; the console no longer works.");
        }
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
