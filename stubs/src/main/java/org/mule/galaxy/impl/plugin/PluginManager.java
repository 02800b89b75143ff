/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.impl.plugin;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.ee.license.LicenseManagerImpl;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.upgrade.NullUpgrader;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * Once the context is up and the licence allows it, installs or upgrades every plug-in bean (versions kept under
 * /plugins), then runs the upgrader beans that have not run on this repository.
 */
public class PluginManager implements ApplicationListener<ContextRefreshedEvent> {

    private final Log log = LogFactory.getLog(getClass());
    private SessionFactory sessionFactory;
    private LicenseManagerImpl licenseManager;

    public void onApplicationEvent(ContextRefreshedEvent event) {
        licenseManager.assertLicensed();
        SecurityUtils.startDoPrivileged();
        try {
            boolean newRepository = false;
            for (AbstractPlugin plugin : event.getApplicationContext().getBeansOfType(AbstractPlugin.class).values()) {
                newRepository |= install(plugin) == 0;
            }
            for (Map.Entry<String, NullUpgrader> upgrader
                : event.getApplicationContext().getBeansOfType(NullUpgrader.class).entrySet()) {
                upgrade(upgrader.getKey(), upgrader.getValue(), newRepository);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not install the plug-ins", e);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    /** Installs or upgrades the plug-in; gives the version its data had (0: none). */
    private int install(final AbstractPlugin plugin) throws Exception {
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
        return stored.intValue();
    }

    /** Runs the upgrader once on data that an older version wrote; the ones that ran are kept under /upgraders. */
    private void upgrade(final String name, final NullUpgrader upgrader, final boolean newRepository)
        throws Exception {
        JcrUtil.execute(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node upgraders = JcrUtil.getOrCreate(session.getRootNode(), "upgraders");
                if (!upgraders.hasNode(name)) {
                    if (!newRepository) {
                        log.info("Upgrading the data with " + name);
                        upgrader.upgrade(session);
                    }
                    upgraders.addNode(name);
                }
                return null;
            }
        });
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setLicenseManager(LicenseManagerImpl licenseManager) {
        this.licenseManager = licenseManager;
    }
}
