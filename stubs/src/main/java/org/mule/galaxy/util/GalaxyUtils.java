/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.mule.galaxy.Item;
import org.mule.galaxy.artifact.Artifact;

public class GalaxyUtils {

    public static Calendar getCalendarForNow() {
        return Calendar.getInstance();
    }

    /**
     * Writes the content of an artifact version to a file.
     */
    public static void copyArtifact(Item artifactVersion, String filePath) throws IOException {
        Artifact artifact = (Artifact) artifactVersion.getProperty("artifact");
        InputStream in = artifact.getInputStream();
        OutputStream out = new FileOutputStream(filePath);
        try {
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            out.close();
        }
    }

    /**
     * Unpacks a zip (a WAR) into a folder.
     */
    public static void expand(String zipPath, String targetDir) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    InputStream in = zip.getInputStream(entry);
                    try {
                        FileUtils.copyInputStreamToFile(in, file);
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            zip.close();
        }
    }
}
