/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.impl.plugin;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.ee.license.LicenseManagerImpl;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/** Once the context is up and the licence allows it, installs or upgrades every plug-in bean; versions kept under /plugins. */
public class PluginManager implements ApplicationListener<ContextRefreshedEvent> {

    private final Log log = LogFactory.getLog(getClass());
    private SessionFactory sessionFactory;
    private LicenseManagerImpl licenseManager;

    public void onApplicationEvent(ContextRefreshedEvent event) {
        licenseManager.assertLicensed();
        SecurityUtils.startDoPrivileged();
        try {
            for (AbstractPlugin plugin : event.getApplicationContext().getBeansOfType(AbstractPlugin.class).values()) {
                install(plugin);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not install the plug-ins", e);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    private void install(final AbstractPlugin plugin) throws Exception {
        Long stored = (Long) JcrUtil.execute(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = JcrUtil.getOrCreate(JcrUtil.getOrCreate(session.getRootNode(), "plugins"), plugin.getName());
                return Long.valueOf(node.hasProperty("version") ? node.getProperty("version").getLong() : 0);
            }
        });
        final int version = plugin.initialize(stored.intValue());
        if (version != stored.intValue()) {
            log.info("Plug-in " + plugin.getName() + (stored.intValue() == 0 ? " installed" : " upgraded from version " + stored)
                + " to version " + version);
            JcrUtil.execute(sessionFactory, new JcrCallback() {
                public Object doInJcr(Session session) throws RepositoryException {
                    JcrUtil.getOrCreate(JcrUtil.getOrCreate(session.getRootNode(), "plugins"), plugin.getName())
                        .setProperty("version", version);
                    return null;
                }
            });
        }
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setLicenseManager(LicenseManagerImpl licenseManager) {
        this.licenseManager = licenseManager;
    }
}
