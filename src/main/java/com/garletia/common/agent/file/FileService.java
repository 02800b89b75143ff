package com.garletia.common.agent.file;

import java.io.IOException;
import java.io.InputStream;

/**
 * Files of the agent's Tomcat, with paths relative to its base folder.
 */
public interface FileService {

    void mkdir(String path) throws IOException;

    void upload(String path, InputStream data) throws IOException;
}
