/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.impl.plugin;

import org.mule.galaxy.Registry;
import org.mule.galaxy.type.TypeManager;

/** A plug-in: installed once, then upgraded whenever its version is newer than the stored one. */
public abstract class AbstractPlugin {

    protected Registry registry;
    protected TypeManager typeManager;

    public abstract String getName();

    public abstract int getVersion();

    public boolean isUpgradeSupported() {
        return false;
    }

    protected abstract void doInstall() throws Exception;

    protected void doUpgrade(int previousVersion) throws Exception {
    }

    /** Installs or upgrades from the stored version (0 = never installed); returns the version now stored. */
    public int initialize(int storedVersion) throws Exception {
        if (storedVersion == 0) {
            doInstall();
        } else if (storedVersion < getVersion() && isUpgradeSupported()) {
            doUpgrade(storedVersion);
        } else {
            return storedVersion;
        }
        return getVersion();
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public void setTypeManager(TypeManager typeManager) {
        this.typeManager = typeManager;
    }
}
