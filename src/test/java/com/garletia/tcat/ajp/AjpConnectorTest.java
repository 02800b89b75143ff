package com.garletia.tcat.ajp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.TestCase;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Embedded;
import org.apache.commons.io.IOUtils;

/** SimpleAjpClient against Tomcat 6's AJP connector on a loopback port. */
public class AjpConnectorTest extends TestCase {

    public static class EchoServlet extends HttpServlet {
        /**
         * Echoes the method, URI and body. POST answers 202 so the test can tell which method
         * arrived. X-Echo reports the User-Agent header and attribute1 to show that both headers
         * and attributes cross AJP.
         */
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            byte[] body = IOUtils.toByteArray(req.getInputStream());
            resp.setStatus("POST".equals(req.getMethod()) ? 202 : 200);
            resp.setHeader("X-Echo", req.getHeader("User-Agent") + "|" + req.getAttribute("attribute1"));
            resp.setContentType("text/plain");
            resp.getWriter().print(req.getMethod() + " " + req.getRequestURI() + " " + new String(body, "US-ASCII"));
        }
    }

    private Embedded embedded;
    private int port;

    protected void setUp() throws Exception {
        // A fresh port and base directory for each test, so runs don't share a Tomcat home.
        port = freePort();
        File base = new File("target/ajp-" + port);
        new File(base, "webapps/ROOT").mkdirs();
        embedded = new Embedded();
        embedded.setCatalinaHome(base.getAbsolutePath());
        Engine engine = embedded.createEngine();
        engine.setDefaultHost("localhost");
        Host host = embedded.createHost("localhost", new File(base, "webapps").getAbsolutePath());
        engine.addChild(host);
        // The empty path makes this the root context.
        StandardContext context = (StandardContext) embedded.createContext("", new File(base, "webapps/ROOT").getAbsolutePath());
        Wrapper wrapper = context.createWrapper();
        wrapper.setName("echo");
        wrapper.setServletClass(EchoServlet.class.getName());
        context.addChild(wrapper);
        context.addServletMapping("/*", "echo");
        host.addChild(context);
        embedded.addEngine(engine);
        // Bound to loopback only.
        Connector connector = embedded.createConnector("127.0.0.1", port, "ajp");
        embedded.addConnector(connector);
        embedded.start();
    }

    protected void tearDown() throws Exception {
        embedded.stop();
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int p = socket.getLocalPort();
        socket.close();
        return p;
    }

    private AjpRequest request(int toPort) {
        AjpRequest request = new AjpRequest();
        request.setRemoteAddress("127.0.0.1");
        request.setRemoteHost("localhost");
        request.setServerName("127.0.0.1");
        request.setServerPort(toPort);
        return request;
    }

    public void testCPingGetsCPong() throws Exception {
        AjpRequest cping = request(port);
        cping.setAjpRequestType((byte) 10);
        AjpResponse cpong = new AjpResponse();
        new SimpleAjpClient().sendCPingRequest(cping, cpong);
        assertTrue(cpong.isCpongReceived());
        assertFalse(cpong.isResponseTimedOut());
    }

    public void testForwardedGetAndPost() throws Exception {
        AjpRequest get = request(port);
        get.setRequestUri("/status");
        get.getHeaders().put("User-Agent", "TcatServer6");
        AjpResponse getResponse = new AjpResponse();
        new SimpleAjpClient().sendForwardRequest(get, getResponse);
        assertTrue(getResponse.isCompleted());
        assertEquals(200, getResponse.getStatus());
        // attribute1 is not sent on this request, so the servlet prints null.
        assertEquals("TcatServer6|null", getResponse.getHeaders().get("X-Echo"));
        assertTrue(getResponse.getHeaders().get("Content-Type").startsWith("text/plain"));
        // A GET has no body, so the echo ends in a bare trailing space.
        assertEquals("GET /status ", new String(getResponse.getBody()));

        AjpRequest post = request(port);
        post.setMethod("post");
        post.setRequestUri("/agent/pair");
        byte[] body = "certificate".getBytes();
        post.setBodyData(body);
        // The content-length header tells Tomcat how many body bytes to read, so it must equal
        // body.length.
        post.getHeaders().put("content-length", body.length + "");
        post.getHeaders().put("User-Agent", "TcatServer6");
        post.getAttributes().put("attribute1", "value1");
        AjpResponse postResponse = new AjpResponse();
        new SimpleAjpClient().sendForwardRequest(post, postResponse);
        assertEquals(202, postResponse.getStatus());
        assertEquals("TcatServer6|value1", postResponse.getHeaders().get("X-Echo"));
        assertEquals("POST /agent/pair certificate", new String(postResponse.getBody()));
        // The whole body was sent, not just its first chunk.
        assertEquals(body.length, post.getBodyBytesSent());
    }

    public void testBodyLongerThanOnePacket() throws Exception {
        AjpRequest post = request(port);
        post.setMethod("post");
        post.setRequestUri("/big");
        // 20000 bytes is more than one AJP packet of the usual 8 KB, so the client must send the
        // body in several chunks.
        byte[] body = new byte[20000];
        Arrays.fill(body, (byte) 'x');
        post.setBodyData(body);
        post.getHeaders().put("content-length", body.length + "");
        AjpResponse response = new AjpResponse();
        new SimpleAjpClient().sendForwardRequest(post, response);
        assertEquals("POST /big " + new String(body), new String(response.getBody()));
        assertEquals(body.length, post.getBodyBytesSent());
    }

    public void testPacketSplitAcrossReads() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    OutputStream out = s.getOutputStream();
                    // A reply is written in two parts with a pause between them, so the client has
                    // to assemble a packet across more than one read.
                    out.write(new byte[] {'A', 'B', 0, 8, 3, 0, 4, 'b', 'o'});
                    out.flush();
                    Thread.sleep(300);
                    out.write(new byte[] {'d', 'y', 0, 'A', 'B', 0, 2, 5, 1});
                    // Reads until the client closes, so the socket stays open while the client is
                    // still reading.
                    IOUtils.toByteArray(s.getInputStream());
                    s.close();
                    server.close();
                } catch (Exception e) {
                }
            }
        }.start();
        AjpResponse response = new AjpResponse();
        // Bounds the wait so a client that never completes fails the test instead of hanging.
        response.setMaxWait(3000);
        new SimpleAjpClient().sendForwardRequest(request(server.getLocalPort()), response);
        assertTrue(response.isCompleted());
        assertEquals("body", new String(response.getBody()));
    }

    public void testNothingListeningFails() throws Exception {
        // freePort releases the port it finds, so nothing is listening there and the connect is
        // refused.
        AjpRequest cping = request(freePort());
        cping.setAjpRequestType((byte) 10);
        try {
            new SimpleAjpClient().sendCPingRequest(cping, new AjpResponse());
            fail("connected to a closed port");
        } catch (ConnectException expected) {
        }
    }
}
