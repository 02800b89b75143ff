// Stands in for the Tcat agent (the management web app at /agent of a managed Tomcat); not the real agent.
package com.garletia.agent;

import com.garletia.tcat.monitoring.api.ContainerLogsService;
import com.garletia.tcat.monitoring.tomcat.model.DisconnectedLogDestination;
import com.garletia.tcat.monitoring.tomcat.model.FollowedFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The log files of the agent's Tomcat: the files in logs/ of its base folder (catalina.log is written by a
 * java.util.logging.FileHandler with a SimpleFormatter).
 */
public class ContainerLogsServiceImpl implements ContainerLogsService {

    private static final int TAIL_LINES = 100;

    private final Agent agent;

    public ContainerLogsServiceImpl(Agent agent) {
        this.agent = agent;
    }

    public List<DisconnectedLogDestination> getLogs(boolean all) {
        List<DisconnectedLogDestination> logs = new ArrayList<DisconnectedLogDestination>();
        File[] files = getLogsDir().listFiles();
        if (files == null) {
            return logs;
        }
        Arrays.sort(files);
        for (File file : files) {
            // not the lock files of the FileHandler
            if (!file.isFile() || file.getName().endsWith(".lck")) {
                continue;
            }
            DisconnectedLogDestination log = new DisconnectedLogDestination();
            log.setName(file.getName());
            log.setFile(file);
            log.setSize(file.length());
            log.setLastModified(new Date(file.lastModified()));
            log.setType("file");
            log.setLogClass("java.util.logging.FileHandler");
            // the container's log: no application
            log.setApplication(null);
            logs.add(log);
        }
        return logs;
    }

    /**
     * The lines written after the file's lastKnownLength; the last lines of the file if that is 0 or past its end.
     */
    public FollowedFile follow(FollowedFile file) throws IOException {
        // a name in logs/ or a path to a file in logs/
        File logFile = new File(getLogsDir(), new File(file.getFileName()).getName());
        long size = logFile.length();
        long from = file.getLastKnownLength();
        List<String> lines = from <= 0 || from > size ? tail(logFile) : readFrom(logFile, from, size);

        FollowedFile result = new FollowedFile();
        result.setFileName(file.getFileName());
        result.setSize(size);
        result.setLastModified(new Date(logFile.lastModified()));
        result.setLines(lines);
        result.setLastKnownLength(size);
        return result;
    }

    private File getLogsDir() {
        return new File(agent.getBaseDir(), "logs");
    }

    private static List<String> tail(File file) throws IOException {
        LinkedList<String> lines = new LinkedList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                if (lines.size() > TAIL_LINES) {
                    lines.removeFirst();
                }
            }
        } finally {
            reader.close();
        }
        return new ArrayList<String>(lines);
    }

    private static List<String> readFrom(File file, long from, long to) throws IOException {
        byte[] bytes = new byte[(int) (to - from)];
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(from);
            in.readFully(bytes);
        } finally {
            in.close();
        }
        List<String> lines = new ArrayList<String>();
        if (bytes.length > 0) {
            lines.addAll(Arrays.asList(new String(bytes).split("\r?\n")));
        }
        return lines;
    }
}
