/*
 * Packs a server profile into a zip archive and rebuilds one from such an archive. Export
 * serializes the profile definition with XStream into profile.xml in a fresh temp directory. It
 * copies each artifact of the profile's fileset workspace tree under files/, naming each file with
 * its version after an underscore, then zips the directory and deletes it. Import walks the zip
 * entries, deserializes profile.xml, and turns every other file into an artifact version under
 * nested workspaces. It deletes the artifacts it created if reading fails or no profile.xml is
 * found. Both directions share one XStream setup.
 */
package com.garletia.tcat.sync;

import com.garletia.tcat.ServerProfile;
import com.garletia.tcat.ServerProfileDefinition;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NewItemResult;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.artifact.Artifact;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.TypeManager;

public class ServerProfileExporter {

    private static final Log log = LogFactory.getLog(ServerProfileExporter.class);

    public static File exportProfile(ServerProfile serverProfile, String filename)
            throws RegistryException, IOException {

        XStream xstream = createXStream();
        ServerProfileDefinition def = serverProfile.getServerProfileDefinition();
        String profileDefinitionXML = xstream.toXML(def);

        // The temp directory name comes from System.nanoTime and ends with a separator; mkdirs
        // returns false if it already exists, which aborts the export.
        String parent = System.getProperty("java.io.tmpdir") + File.separator + Long.toString(System.nanoTime()) + File.separator;
        File temp = new File(parent);
        if (!temp.mkdirs()) {
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }

        FileWriter writer = null;
        ZipOutputStream zos = null;
        try {
            writer = new FileWriter(parent + File.separator + "profile.xml");
            writer.write(profileDefinitionXML);
            // Closing the writer here flushes profile.xml to disk before zipDir reads it; the
            // closeQuietly calls in finally cover the paths that throw first.
            writer.close();

            copyWorkspace(serverProfile, serverProfile.getFileset(), new File(temp, "files/").getAbsolutePath());

            zos = new ZipOutputStream(new FileOutputStream(filename));
            // Passing the same directory as base and start makes entry names relative to it, for
            // example "profile.xml" and "files/ws/app.war_1.0".
            zipDir(parent, parent, zos);
            zos.close();
        } finally {
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(zos);
            // The temp directory is removed whether or not zipping succeeded; the target zip file
            // is left in place.
            FileUtils.forceDelete(new File(parent));
        }

        return new File(filename);
    }

    public static ServerProfile importProfile(InputStream in, Item workspace, TypeManager typeManager)
            throws IOException, AccessException, RegistryException, DuplicateItemException, PropertyException, PolicyException, NotFoundException {
        ServerProfileDefinition definition = null;
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry entry;
        List<Item> artifacts = new ArrayList<Item>();
        try {
            while((entry = zis.getNextEntry()) != null)  {
                if (entry.isDirectory()) {
                    zis.closeEntry();
                    continue;
                }
                final String name = entry.getName();
                // Splits on both forward and back slashes, so entry names written with either
                // separator are handled.
                final String[] paths = name.split("[\\\\\\/]");
                // A leading separator yields an empty first element: "/profile.xml" splits to ["",
                // "profile.xml"], so reading starts at index 1.
                final int firstIdx = paths[0].equals("") ? 1 : 0;
                if (paths[firstIdx].equals("profile.xml")) {
                    XStream xstream = createXStream();
                    // If the archive holds more than one profile.xml entry, the last one read
                    // wins.
                    definition = (ServerProfileDefinition) xstream.fromXML(new ZipDelegateInputStream(zis));
                } else {
                    Item parent = workspace;
                    // Skips the first component, which is the files/ folder of an export, and the
                    // last, which is the file name. For "files/ws/sub/app.war_2.0" it finds or
                    // creates the workspaces ws and then sub.
                    for (int i=firstIdx+1; i<paths.length-1; i++) {
                        Item child = null;
                        try {
                            child = parent.getItem(paths[i]);
                        } catch (NotFoundException ignored) {}
                        if (child == null) {
                            child = parent.newItem(paths[i], typeManager.getTypeByName("Workspace")).getItem();
                        }
                        parent = child;
                    }
                    String fileName = paths[paths.length-1];
                    String version = "1.0";
                    // The last underscore separates name from version: "app.war_2.0" gives name
                    // "app.war" and version "2.0", and a name without an underscore gets version
                    // "1.0".
                    int idx = fileName.lastIndexOf("_");
                    if (idx != -1) {
                        version= fileName.substring(idx+1);
                        fileName = fileName.substring(0, idx);
                    }
                    // The artifact is recorded before its version is created, so the cleanup below
                    // also removes it if streaming the content fails.
                    NewItemResult result = parent.newItem(fileName, typeManager.getTypeByName("Artifact"));
                    Item artifact = result.getItem();
                    artifacts.add(artifact);
                    Map<String, Object> props = new HashMap<String, Object>();
                    props.put("artifact", new Object[]{new ZipDelegateInputStream(zis), "application/octet-stream"});
                    // The version content is read directly from the current zip entry, so it must
                    // be created before closeEntry moves the stream on.
                    artifact.newItem(version, typeManager.getTypeByName("Artifact Version"), props);
                }
                zis.closeEntry();
            }
        } catch (IOException e) {
            // undo anything we did to the registry, since we've encountered an error
            if (!artifacts.isEmpty()) {
                // Only artifacts are deleted; workspaces created along the way are left, and
                // exceptions other than IOException skip this cleanup.
                for (Item artifact : artifacts) {
                    artifact.delete();
                }
            }
            throw e;
        } finally {
            IOUtils.closeQuietly(zis);
        }
        // Reaching here without a definition means the archive had no profile.xml, so the imported
        // artifacts are removed the same way.
        if(definition == null) {
            if (!artifacts.isEmpty()) {
                for (Item artifact : artifacts) {
                    artifact.delete();
                }
            }
            throw new IOException("No profile.xml included in this zipfile!");
        }
        ServerProfile serverProfile = new ServerProfile(definition);
        // The workspace that received the files becomes the new profile's fileset.
        serverProfile.setFileset(workspace);
        log.info("Successfully imported server profile " + serverProfile.getName());
        return serverProfile;
    }

    /**
     * After the default security setup, only types in the definition's package and its subpackages
     * (the ** wildcard) may be deserialized. The alias makes the root element profile-definition
     * in both directions.
     */
    private static XStream createXStream() {
        XStream xstream = new XStream();
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] {
                ServerProfileDefinition.class.getPackage().getName() + ".**"
        });
        xstream.alias("profile-definition", ServerProfileDefinition.class);
        return xstream;
    }

    /**
     * Recurses depth-first, writing artifacts into path and each child workspace into a
     * subdirectory with its name; items of other types are skipped.
     */
    private static void copyWorkspace(ServerProfile serverProfile, Item workspace, String path) throws RegistryException, IOException {
        List<Item> items = workspace.getItems();
        for (Item i : items) {
            if (i.getType().inheritsFrom("Artifact")) {
                copyArtifact(serverProfile, i, path);
            } else if (i.getType().inheritsFrom("Workspace")) {
                copyWorkspace(serverProfile, i, new File(path, i.getName()).getAbsolutePath());
            }
        }
    }

    /**
     * The profile's map from artifact id to version id picks the version. If there is no entry, or
     * no child carries that id, the latest version is used. Nothing is written when the result is
     * missing or is not an Artifact Version.
     */
    private static void copyArtifact(ServerProfile serverProfile, Item i, String path) throws RegistryException, IOException {
        Item selected = null;
        Map<String, String> selections = serverProfile.getSpecifiedArtifactVersions();
        if (selections != null && selections.containsKey(i.getId())) {
            String selectedVersionId = selections.get(i.getId());
            for (Item child : i.getItems()) {
                if (child.getId().equals(selectedVersionId)) {
                    selected = child;
                    break;
                }
            }
        }
        if (selected == null) { // either no specified version, or not able to find it in the registry
            selected = i.getLatestItem();
        }
        if (selected != null && selected.getType().inheritsFrom("Artifact Version")) {
            copyArtifactVersion(i, selected, path);
        } else {
            log.info(MessageFormat.format("Could not find an appropriate artifact version for {0}.", i.getPath()));
        }
    }

    private static void copyArtifactVersion(Item artifact, Item version, String path) throws IOException {
        // The version's "artifact" property supplies the bytes to copy.
        Artifact a = (Artifact) version.getProperty("artifact");
        FileOutputStream out = null;
        InputStream in = null;
        try {
            log.info(MessageFormat.format("Copying {0} version {1}.", artifact.getPath(), version.getName()));
            File parent = new File(path);
            parent.mkdirs();
            // The name_version file name is the form that importProfile splits at its last
            // underscore.
            out = new FileOutputStream(new File(parent, artifact.getName() + "_" + version.getName()));
            in = a.getInputStream();

            int data;
            while ((data = in.read()) != -1) {
                out.write(data);
            }
            in.close();
            out.close();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Only files get entries; directories are walked recursively, so an empty directory leaves
     * nothing in the archive.
     */
    private static void zipDir(String base, String file, ZipOutputStream zos) throws IOException {
        File zipDir = new File(file);
        String [] directoryListing = zipDir.list();
        byte [] readBuffer = new byte [2156];
        int bytesIn = 0;
        for (String fileName : directoryListing) {
            File f = new File(zipDir, fileName);
            if (f.isDirectory()) {
                String filePath = f.getAbsolutePath();
                zipDir(base, filePath, zos);
            }
            else {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(f);
                    // base ends with a separator, so cutting at length - 1 keeps one leading
                    // separator, which the next check strips. For base "/tmp/123/",
                    // "/tmp/123/profile.xml" becomes "/profile.xml" and then "profile.xml".
                    String path = f.getPath().substring(base.length() - 1);
                    if (path.startsWith("/") || path.startsWith("\\")) {
                        path = path.substring(1);
                    }
                    ZipEntry anEntry = new ZipEntry(path);
                    zos.putNextEntry(anEntry);
                    while ((bytesIn = fis.read(readBuffer)) != -1) {
                        zos.write(readBuffer, 0, bytesIn);
                    }
                    fis.close();
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
        }
    }

}
