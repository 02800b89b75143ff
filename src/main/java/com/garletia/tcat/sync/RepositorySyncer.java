package com.garletia.tcat.sync;

import com.garletia.common.agent.file.FileService;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerProfile;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.Item;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.artifact.Artifact;

/**
 * Copies a server profile's fileset workspace tree onto one server through the file service,
 * starting at "./".
 */
public class RepositorySyncer {

    private final Log logger = LogFactory.getLog(getClass());
    private final FileService fileService;
    private final ServerProfile serverProfile;
    private final Server server;

    public RepositorySyncer(final ServerProfile serverProfile,
                            final Server server,
                            final FileService fileService) {
        super();
        this.serverProfile = serverProfile;
        this.server = server;
        this.fileService = fileService;
    }

    public void sync() throws RegistryException {
        String path = "./";

        // now, copy all the files from the server's fileset
        copyWorkspace(serverProfile.getFileset(), path);
    }

    /**
     * The directory is created before its contents. If that fails, this whole subtree is logged
     * and skipped, while sibling workspaces still get copied.
     */
    private void copyWorkspace(Item workspace, String path) throws RegistryException {
        try {
            fileService.mkdir(path);
        } catch (IOException e) {
            logger.error(MessageFormat.format("Could not create directory {0} on server {1}.",
                    path, server.getName()), e);
            return;
        }
        List<Item> items = workspace.getItems();
        for (Item i : items) {
            if (i.getType().inheritsFrom("Artifact")) {
                copyArtifact(i, path);
            } else if (i.getType().inheritsFrom("Workspace")) {
                // Sub-paths always end in "/", so names are appended directly, e.g. "./" + "conf"
                // + "/" gives "./conf/".
                copyWorkspace(i, path + i.getName() + "/");
            }
        }
    }

    /**
     * An explicit version chosen in the profile, keyed by artifact id and matched against the
     * artifact's child ids, wins. Otherwise the latest version is used. Only an item typed
     * "Artifact Version" is copied.
     */
    private void copyArtifact(Item i, String path) throws RegistryException {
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
            logger.info(MessageFormat.format("Could not find an appropriate artifact version for {0} to copy to server {1}.",
                    i.getPath(), server.getName()));
        }
    }

    private void copyArtifactVersion(Item artifact, Item version, String path) {
        Artifact a = (Artifact) version.getProperty("artifact");
        try {
            logger.info(MessageFormat.format("Copying {0} version {1} to server {2}.",
                    artifact.getPath(), version.getName(), server.getName()));
            // The file takes the artifact's name, not the version's, so the server holds one file
            // per artifact. A failed upload is logged and the sync goes on.
            fileService.upload(path + artifact.getName(), a.getInputStream());
        } catch (IOException e) {
            logger.error(MessageFormat.format("Could not copy file {0} to server {1}.",
                    version.getPath(), server.getName()), e);
        }
    }

}
