/*
 * Builds the remoting URL of a named service on the agent of the server whose id RemoteContext
 * holds. The server item is read from the registry in privileged mode, and its agent URL property
 * is extended with the remoting path and the service name.
 */
package com.garletia.tcat.remoting;

import com.garletia.common.remoting.RemoteContext;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.Item;
import org.mule.galaxy.Registry;
import org.mule.galaxy.util.SecurityUtils;

public class RemoteServiceUrlBuilder implements com.garletia.common.remoting.RemoteServiceUrlBuilder {

    protected Log logger = LogFactory.getLog(getClass());

    private Registry registry;

    @Override
    public String build(String serviceName) {

        if (serviceName == null) {
            throw new IllegalArgumentException("Missing mandatory parameter 'serviceName'");
        }

        // Callers must set the id on RemoteContext first; without it, no registry lookup is
        // attempted.
        String serverId = RemoteContext.getServerId();
        if (serverId == null) {
            throw new IllegalArgumentException(
                "Server ID hasn't been provided for service " + serviceName + ", invoke " +
                    "RemoteContext.setServerId(id) before calling this method");
        }

        try {
            SecurityUtils.startDoPrivileged();
            if (logger.isDebugEnabled()) {
                logger.debug("Looking up agent url for server id: " + serverId);
            }
            Item server = registry.getItemById(serverId);
            String agentApiEndpoint = server.getProperty("server.agent.url") + "/remoting";
            // For agent URL 'base' and service 'apps', the result is 'base/remoting/apps'.
            String url = MessageFormat.format("{0}/{1}", agentApiEndpoint, serviceName);
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Server ID: %s ; Service URL: %s", serverId, url));
            }
            return url;
        } catch (Exception e) {
            throw new RuntimeException("Failed to lookup server info for ID: " + serverId, e);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public Registry getRegistry() {
        return registry;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }
}
