package com.garletia.tcat.monitoring.api;

import com.garletia.tcat.monitoring.tomcat.model.DisconnectedLogDestination;
import com.garletia.tcat.monitoring.tomcat.model.FollowedFile;

import java.util.List;

/**
 * The log files of a server.
 */
public interface ContainerLogsService {

    /**
     * Declared to throw Exception, so callers must handle any failure in reaching the server's
     * logs.
     */
    List<DisconnectedLogDestination> getLogs(boolean all) throws Exception;

    /**
     * @return the file with the lines written since its lastKnownLength
     */
    FollowedFile follow(FollowedFile file) throws Exception;
}
