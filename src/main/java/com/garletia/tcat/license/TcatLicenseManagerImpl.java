/*
 * Gives a license node a free-trial expiration 15 days after the moment it is first checked, and
 * keeps any expiration already stored.
 */
package com.garletia.tcat.license;

import java.util.Calendar;
import java.util.Date;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.mule.galaxy.ee.license.LicenseManagerImpl;

public class TcatLicenseManagerImpl extends LicenseManagerImpl {

    private static final int FREE_TRIAL_DAYS = 15;

    @Override
    protected void generateFreeTrialPeriodLicense(Session session, Node license) throws RepositoryException {
        try {
            // Only the exception matters here: an existing property leaves the node untouched, so
            // repeated calls never extend the trial.
            license.getProperty("freeTrialExpiration");
        } catch (PathNotFoundException e) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_YEAR, FREE_TRIAL_DAYS);

            license.setProperty("freeTrialExpiration", cal);
            session.save();
        }
    }
}
