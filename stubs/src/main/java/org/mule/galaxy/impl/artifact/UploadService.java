/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.impl.artifact;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The files that the host's web client uploaded: a location is a file name in the "uploads" folder of galaxy.data. */
public class UploadService {

    public InputStream getFile(String location) throws IOException {
        return new FileInputStream(new File(new File(System.getProperty("galaxy.data", "galaxy-data"), "uploads"),
                new File(location).getName()));
    }
}
