/*
 * Manages server profiles stored through the injected DAO and pushes them to the servers assigned
 * to them. Changing and publishing calls first assert the MANAGE_SERVER_PROFILES permission, while
 * lookups run inside a privileged block that is ended in finally. Publishing creates one task per
 * server and submits it to a completion service over the injected executor. Each task runs in a
 * JCR transaction, syncs the profile's files and then its environment variables, and logs failures
 * rather than rethrowing them. init must run after setExecutor and before any publish, because it
 * builds the completion service.
 */
package com.garletia.tcat.impl;

import com.garletia.common.agent.file.FileService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.tcat.DuplicateServerProfileException;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerManager;
import com.garletia.tcat.ServerProfile;
import com.garletia.tcat.ServerProfileManager;
import com.garletia.tcat.sync.RepositorySyncer;
import com.garletia.tcat.sync.ServerProfileExporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.Dao;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.util.SecurityUtils;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

public class ServerProfileManagerImpl implements ServerProfileManager {
    
    private final Log log = LogFactory.getLog(getClass());
    
    private Dao<ServerProfile> serverProfileDao;
    
    private ServerManager serverManager;
    private FileService tomcatFileService;
    private Executor executor;
    /**
     * Built from executor by init, and null until then, so publishing needs init to have run
     * first.
     */
    private CompletionService completionService;
    private SessionFactory sessionFactory;
    private TypeManager typeManager;
    private AccessControlManager accessControlManager;

    public void init() {
        completionService = new ExecutorCompletionService(executor);
    }

    public void deleteServerProfile(String id) {
        accessControlManager.assertAccess("MANAGE_SERVER_PROFILES");
        
        serverProfileDao.delete(id);
    }

    public List<ServerProfile> getServerProfiles() {
        try {
            SecurityUtils.startDoPrivileged();
            
            return serverProfileDao.listAll();
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }
    
    @Override
    public void saveServerProfile(ServerProfile serverProfile, boolean publish)
        throws NotFoundException, DuplicateItemException, RegistryException, AccessException {
        // The two-argument save publishes asynchronously when publish is true.
        saveServerProfile(serverProfile, publish, false);
    }

    public void saveServerProfile(ServerProfile serverProfile, boolean publish, boolean synchronous)
        throws NotFoundException, DuplicateItemException, RegistryException, AccessException {
        accessControlManager.assertAccess("MANAGE_SERVER_PROFILES");
        
        // The save comes before publishing because each publish task reloads the profile by id and
        // so needs the stored version.
        serverProfileDao.save(serverProfile);
        
        if (publish) {
            publishProfile(serverProfile, synchronous);
        }
    }

    public ServerProfile getServerProfile(String id) throws NotFoundException {
        try {
            SecurityUtils.startDoPrivileged();

            return serverProfileDao.get(id);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public void publishProfile(String id) throws NotFoundException, RegistryException, AccessException {
        accessControlManager.assertAccess("MANAGE_SERVER_PROFILES");
        ServerProfile profile = serverProfileDao.get(id);
        publishProfile(profile, false);
    }
    
    /**
     * This method has no permission check of its own; the overload it calls asserts
     * MANAGE_SERVER_PROFILES.
     */
    public void publishProfile(String id, boolean synchronous) throws NotFoundException, RegistryException, AccessException {
        ServerProfile profile = serverProfileDao.get(id);
        publishProfile(profile, synchronous);
    }
    
    public void publishProfile(ServerProfile profile, boolean synchronous) throws NotFoundException, RegistryException, AccessException {
        accessControlManager.assertAccess("MANAGE_SERVER_PROFILES");
        // Each server linked to the profile gets its own task; when synchronous is true, the loop
        // waits for each server before submitting the next.
        List<Server> servers = serverManager.getServersForProfile(profile.getId());

        for (Server s : servers) {
            publishProfile(profile.getId(), s, synchronous);
        }
    }

    public File exportProfile(ServerProfile profile, String filename) throws IOException, RegistryException {
        accessControlManager.assertAccess("MANAGE_SERVER_PROFILES");
        return ServerProfileExporter.exportProfile(profile, filename);
    }
    
    public ServerProfile importProfile(InputStream fin, Item workspace) 
        throws IOException, AccessException, RegistryException, DuplicateItemException, PropertyException, NotFoundException, PolicyException {
        accessControlManager.assertAccess("MANAGE_SERVER_PROFILES");

        // The imported profile is saved without publishing; a duplicate is reported as
        // DuplicateServerProfileException carrying the conflicting key.
        ServerProfile profile = ServerProfileExporter.importProfile(fin, workspace, typeManager);
        try {
            saveServerProfile(profile, false);
        } catch (DuplicateItemException e) {
            throw new DuplicateServerProfileException(e.getKey());
        }
        return profile;
    }

    public void publishProfile(String id, final Server server) throws NotFoundException, RegistryException {
        publishProfile(id, server, false);
    }
    
    public void publishProfile(final String id, final Server server, boolean synchronous) throws NotFoundException, RegistryException {
        accessControlManager.assertAccess("MANAGE_SERVER_PROFILES");
        // Synchronizes the profile files and environment variables to the server in a JCR transaction
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                        public Object doInJcr(Session session) throws IOException, RepositoryException {
                            // The server id is set on RemoteContext first, so it is in place on
                            // this thread for both the file sync and the environment-variable
                            // publish.
                            RemoteContext.setServerId(server.getId());
                            ServerProfile profile = null;
                            try {
                                profile = getServerProfile(id);
                                new RepositorySyncer(profile, server, tomcatFileService).sync();
                            } catch (RegistryException e) {
                                log.error(MessageFormat.format("Could not synchronize profile {0} files to server {1}", 
                                        profile.getName(), server.getName()), e);
                            } catch (NotFoundException e) {
                                log.error(MessageFormat.format("Could not synchronize server {0}, profile was deleted. ", 
                                        server.getName()), e);
                            }
                            
                            // Environment variables are published in a separate try, so they are
                            // still pushed after the file sync fails with a registry or not-found
                            // error.
                            try {
                                serverManager.publishEnvironmentVariables(server);
                            } catch (Exception e) {
                                log.error(MessageFormat.format("Could not synchronize profile {0} environment variables to server {1}", 
                                        profile != null ? profile.getName() : id, server.getName()), e);
                            }
                            return null;
                        }
                    });
                    
                } catch (Exception e) {
                    // Any exception escaping the transaction is logged here, so the task itself
                    // completes normally and a synchronous future.get mostly just waits for it.
                    log.error(MessageFormat.format("Could not synchronize profile to server {0}", 
                                                   server.getName()), e);
                }
            }
        };
        // Wraps the task so it runs through SecurityUtils.doPrivileged on the executor thread.
        Runnable privelegedRunnable = new Runnable() {
            public void run() {
                SecurityUtils.doPrivileged(runnable);
            }
        };
        // The runnable is also passed as the result value, so the future yields it on completion;
        // only the completion itself is used.
        Future future = completionService.submit(privelegedRunnable, privelegedRunnable);
        // nothing reads the results: drop those of the publications already done
        while (completionService.poll() != null) {
        }
        if (synchronous) {
            try {
                // A failure in get, such as an interruption or an error thrown by the task, is
                // rethrown as an unchecked RuntimeException.
                future.get();
            } catch (Exception e) {
                throw new RuntimeException("Failed to publish server profile", e);
            }
        }
        
    }

    public void setServerProfileDao(Dao<ServerProfile> serverProfileDao) {
        this.serverProfileDao = serverProfileDao;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    
    public void setTomcatFileService(FileService tomcatFileService) {
        this.tomcatFileService = tomcatFileService;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setSessionFactory(final SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setTypeManager(TypeManager typeManager) {
        this.typeManager = typeManager;
    }

    public TypeManager getTypeManager() {
        return typeManager;
    }

    public AccessControlManager getAccessControlManager() {
        return accessControlManager;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

}
