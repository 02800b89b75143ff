/*
 * Sends Tomcat manager commands over one commons-httpclient HttpClient held per instance, so that
 * https connections use a socket factory supplied through setSocketFactory. invoke is the only
 * request path. It builds the full URL from the manager base and the command path, picks GET or
 * PUT, and adds the user agent and credentials. It then points the client's host configuration at
 * the target and turns any body not starting with "OK -" into a TomcatManagerException. The socket
 * factory must be set before the first https call, because invoke reads it on each call.
 */
package com.garletia.tcat.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.codehaus.cargo.container.tomcat.internal.TomcatManager;
import org.codehaus.cargo.container.tomcat.internal.TomcatManagerException;

public class SecureTomcatManager extends TomcatManager {

    /**
     * Reused by every invoke, so credentials and host settings written by one call stay in its
     * state until the next call overwrites them.
     */
    private HttpClient client = new HttpClient();

    private ProtocolSocketFactory socketFactory;

    public SecureTomcatManager(URL url, String username, String password, String charset) {
        super(url, username, password, charset);
    }

    public SecureTomcatManager(URL url, String username, String password) {
        super(url, username, password);
    }

    public SecureTomcatManager(URL url, String username) {
        super(url, username);
    }

    public SecureTomcatManager(URL url) {
        super(url);
    }

    @Override
    protected String invoke(String path, InputStream data) throws TomcatManagerException, IOException {
        String message = null; // a message from the server

        URL url = getURL();
        getLogger().debug("Invoking Tomcat manager using path [" + path + "]", this.getClass().getName());

        String urlBase = url.toString();
        if (urlBase.endsWith("/")) {
            urlBase = urlBase.substring(0, urlBase.length() - 1);
        }
        url = new URL(urlBase + path);

        // Only path and query go into the request; the host is set on the
        // client's host configuration.
        path = url.getPath() + "?" + url.getQuery();

        HttpMethod method = null; // HTTP GET or PUT method
        try {
            // Without data the command goes as a GET; otherwise the stream becomes a PUT body of
            // type application/octet-stream, and the entity works out its length.
            if (data == null) {
                method = new GetMethod(path);
            } else {
                method = new PutMethod(path);
                ((PutMethod) method).setRequestEntity(new InputStreamRequestEntity(data, InputStreamRequestEntity.CONTENT_LENGTH_AUTO, "application/octet-stream"));
            }

            if (getUserAgent() != null) {
                method.setRequestHeader("User-Agent", getUserAgent());
            }

            // Set the credentials used for authentication
            if (getUserName() != null) {
                method.setDoAuthentication(true);
                Credentials defaultcreds = new UsernamePasswordCredentials(getUserName(), getPassword());
                // Credentials go on the shared client state for any host, realm and scheme,
                // replacing those of an earlier call.
                client.getState().setCredentials(AuthScope.ANY, defaultcreds);
            }
            
            if ("https".equals(url.getProtocol())) {
                Protocol protocol = new Protocol("https", socketFactory, url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
                client.getHostConfiguration().setHost(url.getHost(), url.getPort(), protocol);
            } else {
                client.getHostConfiguration().setHost(url.getHost(), url.getPort());
            }

            // Execute the method
            client.executeMethod(method);

            // Check response
            message = method.getResponseBodyAsString();

            // The successful operation response begins with "OK -". Therefore, if
            // the response does not start with this string, we know an error has
            // occurred.
            if (!message.startsWith("OK -")) {
                message = message.trim();
                // An empty body is replaced by the HTTP status, for example "Error 401", so the
                // exception always carries a message.
                if ("".equals(message)) {
                    // Deployer not available, message body is empty
                    // Send an HTTP error message instead
                    message = "Error " + method.getStatusCode();
                }
                throw new TomcatManagerException(message);
            }

        } finally {
            if (method != null) {
                // Releasing in finally frees the connection even when execution or the response
                // check throws.
                method.releaseConnection();
            }
        }

        return message;
    }

    public void setSocketFactory(ProtocolSocketFactory protocol) {
        this.socketFactory = protocol;
    }

}
