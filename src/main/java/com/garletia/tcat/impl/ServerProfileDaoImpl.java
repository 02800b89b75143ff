/*
 * Persists ServerProfile objects through the reflection-based DAO, registered under the name
 * serverProfiles.
 */
package com.garletia.tcat.impl;

import com.garletia.tcat.ServerProfile;

import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;

public class ServerProfileDaoImpl extends AbstractReflectionDao<ServerProfile> {

    public ServerProfileDaoImpl() throws Exception {
        super(ServerProfile.class, "serverProfiles", true);
    }

}
