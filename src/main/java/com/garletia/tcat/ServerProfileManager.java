package com.garletia.tcat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

/**
 * Server profiles: keeping them, importing and exporting them as zip files, and publishing them to servers.
 */
public interface ServerProfileManager {

    List<ServerProfile> getServerProfiles();

    ServerProfile getServerProfile(String id) throws NotFoundException;

    void saveServerProfile(ServerProfile serverProfile, boolean publish)
        throws NotFoundException, DuplicateItemException, RegistryException, AccessException;

    ServerProfile importProfile(InputStream in, Item workspace)
        throws IOException, AccessException, RegistryException, DuplicateItemException, PropertyException,
        NotFoundException, PolicyException;

    void deleteServerProfile(String id);

    void publishProfile(String profileId, Server server) throws NotFoundException, RegistryException;

    File exportProfile(ServerProfile profile, String filename) throws IOException, RegistryException;
}
