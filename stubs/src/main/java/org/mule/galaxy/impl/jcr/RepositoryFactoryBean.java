/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.impl.jcr;

import java.io.File;
import java.io.InputStream;

import javax.jcr.Repository;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

/** The Jackrabbit repository in the folder of the system property "galaxy.data" (default ./galaxy-data). */
public class RepositoryFactoryBean implements FactoryBean<Repository>, DisposableBean {

    private RepositoryImpl repository;

    public synchronized Repository getObject() throws Exception {
        if (repository == null) {
            File home = new File(System.getProperty("galaxy.data", "galaxy-data"), "repository");
            home.mkdirs();
            InputStream xml = getClass().getResourceAsStream("repository.xml");
            try {
                repository = RepositoryImpl.create(RepositoryConfig.create(xml, home.getAbsolutePath()));
            } finally {
                xml.close();
            }
        }
        return repository;
    }

    public Class<?> getObjectType() {
        return Repository.class;
    }

    public boolean isSingleton() {
        return true;
    }

    public void destroy() {
        if (repository != null) {
            repository.shutdown();
        }
    }
}
