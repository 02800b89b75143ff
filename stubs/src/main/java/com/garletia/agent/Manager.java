// Stands in for the Tcat agent (the management web app at /agent of a managed Tomcat); not the real agent.
package com.garletia.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.commons.io.FileUtils;

/**
 * The Tomcat manager's text commands at /agent/manager: list, deploy (a WAR in the request body, at the context path
 * of the "path" parameter) and undeploy. A deployed WAR is kept in the host's appBase, so the Tomcat deploys it
 * again when it starts.
 */
public class Manager {

    private final Agent agent;

    public Manager(Agent agent) {
        this.agent = agent;
    }

    public synchronized String invoke(String command, String path, boolean update, InputStream war)
            throws IOException {
        Host host = agent.getHost();
        if ("/list".equals(command)) {
            StringBuilder list = new StringBuilder("OK - Listed applications for virtual host " + host.getName() + "\n");
            for (Container child : host.findChildren()) {
                Context context = (Context) child;
                list.append(context.getPath().length() == 0 ? "/" : context.getPath()).append(':')
                    .append(context.getAvailable() ? "running" : "stopped").append(':')
                    .append(context.getManager() == null ? 0 : context.getManager().findSessions().length).append(':')
                    .append(new File(context.getDocBase()).getName()).append('\n');
            }
            return list.toString();
        }
        if (path == null) {
            return "FAIL - Invalid context path null was specified";
        }
        if ("/".equals(path)) {
            path = "";
        }
        Context existing = (Context) host.findChild(path);
        if ("/deploy".equals(command)) {
            if (existing != null) {
                if (!update) {
                    return "FAIL - Application already exists at path " + path;
                }
                remove(existing);
            }
            File warFile = new File(getAppBase(), getBaseName(path) + ".war");
            FileUtils.copyInputStreamToFile(war, warFile);
            Context context = agent.getEmbedded().createContext(path, warFile.getPath());
            host.addChild(context);
            if (!context.getAvailable()) {
                return "FAIL - Deployed application at context path " + path + " but context failed to start";
            }
            return "OK - Deployed application at context path " + path;
        }
        if ("/undeploy".equals(command)) {
            if (existing == null) {
                return "FAIL - No context exists for path " + path;
            }
            remove(existing);
            return "OK - Undeployed application at context path " + path;
        }
        return "FAIL - Unknown command " + command;
    }

    private void remove(Context context) throws IOException {
        agent.getHost().removeChild(context);
        String name = getBaseName(context.getPath());
        FileUtils.deleteQuietly(new File(getAppBase(), name + ".war"));
        FileUtils.deleteDirectory(new File(getAppBase(), name));
    }

    private File getAppBase() {
        return new File(agent.getHost().getAppBase());
    }

    private static String getBaseName(String path) {
        return path.length() == 0 ? "ROOT" : path.substring(1).replace('/', '#');
    }
}
