package com.garletia.tcat.provision;

import com.garletia.common.security.httpclient.AuthSSLProtocolSocketFactory;
import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.ajp.AjpRequest;
import com.garletia.tcat.ajp.AjpResponse;
import com.garletia.tcat.ajp.SimpleAjpClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.SSLException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Pairs the agent over plain HTTP or AJP, then uses mutual-auth HTTPS on 51443 for authenticated
 * calls and unpairing.
 */
public class PairingTest extends AbstractTomcatTest {

    public PairingTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }

    /**
     * This test makes sure that the agent only allows authenticated services to be executed over SSL. A bare HTTP is
     * used to pair with the Tomcat server and fetch the server's status to exercise the key store file access.
     */
    public void testDirectHttpPairing() throws Exception {
        createKeyStore();

        // Send plain text to perform the pairing
        HttpClient client = new HttpClient();
        PostMethod pairCall = new PostMethod("http://localhost:" + getPort() + "/agent/pair");
        pairCall.setRequestEntity(new ByteArrayRequestEntity(keyService.getPEMCertificate()));
        try {
            client.executeMethod(pairCall);
            assertEquals(200, pairCall.getStatusCode());
        } finally {
            // The same client is reused for the next requests, so its connection is always
            // released, even when the assertion fails.
            pairCall.releaseConnection();
        }

        // After the pairing, trying to invoke any authenticated service over HTTP should fail.
        // For JSSE: ({javax.net.ssl}read(SSLSocketInputRecord.java:83) Unrecognierd SSL message, plaintext connection?
        GetMethod httpget = new GetMethod("http://localhost:" + getPort() + "/agent/manager/list");
        try {
            client.executeMethod(httpget);
            System.out.println(httpget.getStatusLine());
            // fail() throws an assertion error, which neither catch block below handles, so a
            // plain-HTTP success fails the test.
            fail("Should've thrown an SSLException");
        } catch (SSLException sslex) {
            // JSSE reports this exception when a request contains plain text (as opposed to secure text)
        } catch (ConnectException e) {
            // Some runtimes report a ConnectException instead
        } finally {
            httpget.releaseConnection();
        }
        // reinitialize keys
        createKeyStore();

        // Now, register a SSL listener on a different port for secure TLS handshakes over HTTP
        // Register the newly paired client agent with mutual authentication.
        // 51443 is the SSL port assigned to the Tomcat server.
        Protocol authhttps = new Protocol("https", new AuthSSLProtocolSocketFactory(new URL(
                "file:./target/test-client.jks"), "changeit", new URL("file:./target/test-client.jks"), "changeit"),
                51443);
        // Protocol.registerProtocol is JVM-wide, so this https handler also applies to every later
        // HttpClient in the same run.
        Protocol.registerProtocol("https", authhttps);

        // Try fetching the server status via HTTPS
        client.getHostConfiguration().setHost("localhost", 51443, authhttps);
        httpget = new GetMethod("https://localhost:51443/agent/manager/list");
        try {
            client.executeMethod(httpget);
            assertEquals(200, httpget.getStatusCode());
            // The listing must name the /agent context, proving the authenticated call actually
            // reached the manager.
            assertTrue(httpget.getResponseBodyAsString().contains("/agent"));
        } finally {
            httpget.releaseConnection();
        }

        // Unpair the client & server
        PostMethod unpair = new PostMethod("https://localhost:51443/agent/unpair");
        try {
            client.executeMethod(unpair);
            assertEquals(200, unpair.getStatusCode());
        } finally {
            unpair.releaseConnection();
        }
    }

    /**
     * This test makes sure that the agent only allows authenticated services to be executed over SSL. A bare AJP
     * request is used to pair with the Tomcat server and fetch the server's status to exercise the key store file
     * access.
     */
    public void testDirectAjpPairing() throws Exception {
        createKeyStore();

        // Send plain text to perform the pairing
        SimpleAjpClient ajpClient = new SimpleAjpClient();
        byte[] certBytes = keyService.getPEMCertificate();

        String pairUrl = "ajp://localhost:" + getAjpPort() + "/agent/pair";
        // A dummy handler lets java.net.URL parse the ajp scheme
        URL agentUrl = new URL(null, pairUrl, new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // Never called: the URL is only parsed for its path and host, never opened.
                return null;
            }
        });

        AjpRequest postRequest = new AjpRequest();
        AjpResponse postResponse = new AjpResponse();

        postRequest.setMethod("post");
        // For the pair URL this is "/agent/pair", and getHost below gives "localhost".
        postRequest.setRequestUri(agentUrl.getPath());
        postRequest.setRemoteAddress(Inet4Address.getLocalHost().getHostAddress());
        postRequest.setRemoteHost(Inet4Address.getLocalHost().getHostName());
        postRequest.setServerName(agentUrl.getHost());
        postRequest.setServerPort(getAjpPort());
        postRequest.setBodyData(certBytes);
        // The AJP body carries no length by itself, so the header is set from the certificate
        // size, e.g. "1234" for a 1234-byte PEM.
        postRequest.getHeaders().put("content-length", "" + certBytes.length);

        try {
            ajpClient.sendForwardRequest(postRequest, postResponse);
            // Timeout is checked before completion so a timed-out exchange reports its own message
            // rather than the generic one.
            assertTrue("Failed to receive an AJP repsonse -- timeout exceeded.", !postResponse.isResponseTimedOut());
            assertTrue("The AJP response was not received.", postResponse.isCompleted());

            int statusCode = postResponse.getStatus();
            assertEquals(200, statusCode);
        } catch (IOException e) {
            // An I/O error is reported as a test failure carrying its message.
            fail(e.getMessage());
        }

        // After the pairing, an authenticated service requested over AJP should be redirected.
        AjpRequest getRequest = new AjpRequest();
        AjpResponse getResponse = new AjpResponse();

        getRequest.setMethod("get");
        getRequest.setRequestUri("/agent/manager/list");
        getRequest.setRemoteAddress(Inet4Address.getLocalHost().getHostAddress());
        getRequest.setRemoteHost(Inet4Address.getLocalHost().getHostName());
        getRequest.setServerName("localhost");
        getRequest.setServerPort(getAjpPort());

        try {
            ajpClient.sendForwardRequest(getRequest, getResponse);
            assertTrue("Failed to receive an AJP repsonse -- timeout exceeded.", !getResponse.isResponseTimedOut());
            assertTrue("The AJP response was not received.", getResponse.isCompleted());
            assertTrue(getResponse.getStatus() == 302);
        } catch (IOException e) {
            fail(e.getMessage());
        }

        // reinitialize keys
        createKeyStore();

        // Now, register a SSL listener on a different port for secure TLS handshakes over HTTP
        // Register the newly paired client agent with mutual authentication.
        // 51443 is the SSL port assigned to the Tomcat server.
        Protocol authhttps = new Protocol("https", new AuthSSLProtocolSocketFactory(new URL(
                "file:./target/test-client.jks"), "changeit", new URL("file:./target/test-client.jks"), "changeit"),
                51443);
        Protocol.registerProtocol("https", authhttps);

        // Try fetching the server status via HTTPS
        HttpClient client = new HttpClient();
        client.getHostConfiguration().setHost("localhost", 51443, authhttps);
        GetMethod httpget = new GetMethod("https://localhost:51443/agent/manager/list");
        try {
            client.executeMethod(httpget);
            assertEquals(200, httpget.getStatusCode());
            assertTrue(httpget.getResponseBodyAsString().contains("/agent"));
        } finally {
            httpget.releaseConnection();
        }

        // Unpair the client & server
        PostMethod unpair = new PostMethod("https://localhost:51443/agent/unpair");
        try {
            client.executeMethod(unpair);
            assertEquals(200, unpair.getStatusCode());
        } finally {
            unpair.releaseConnection();
        }
    }

}
