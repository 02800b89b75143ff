// Stands in for the Tcat agent (the management web app at /agent of a managed Tomcat); not the real agent.
package com.garletia.agent;

import com.garletia.common.agent.file.FileService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Files under the agent's base folder (the Tomcat's base).
 */
public class FileServiceImpl implements FileService {

    private final Agent agent;

    public FileServiceImpl(Agent agent) {
        this.agent = agent;
    }

    public void mkdir(String path) throws IOException {
        FileUtils.forceMkdir(new File(agent.getBaseDir(), path));
    }

    public void upload(String path, InputStream data) throws IOException {
        try {
            FileUtils.copyInputStreamToFile(data, new File(agent.getBaseDir(), path));
        } finally {
            data.close();
        }
    }
}
