package com.garletia.tcat.ajp;

import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.provision.AbstractTomcatTest;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.Socket;
import java.util.Map;

import org.apache.catalina.connector.Connector;

/**
 * Runs against the embedded Tomcat 6 with every HTTP connector shut down, so each request has to
 * travel over the AJP connector whose port onSetUp finds.
 */
public class SimpleAjpClientTest extends AbstractTomcatTest {
    /**
     * -1 means "not found yet"; onSetUp fails the test if it is still -1 after scanning the
     * connectors.
     */
    protected int ajpPort = -1;     // The AJP port number found by looking at the non-HTTP connector
    protected SimpleAjpClient ajpClient = null;
    
    public SimpleAjpClientTest() {
        super();
        
        setTomcatSupport(new Tomcat6xSupport());
    }
    
    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();
        
        // As part of the basic setup we shutdown all HTTP connectors
        // because it is not needed for AJP testing.
        Connector[] connectors = embedded.findConnectors();
        for (Connector c: connectors) {
            // Shutdown the HTTP connectors.
            if (c.getProtocol().startsWith("HTTP/")) {
                // Pause, stop and destroy run in that order. The second scan below fails the test
                // if any HTTP connector is still listed afterwards.
                c.pause();
                c.stop();
                c.destroy();
            }
        }
        
        // Verify that all HTTP connectors are removed.
        // As part of shutting down and checking the connectors
        // we extract the assigned AJP port number.
        connectors = embedded.findConnectors();
        boolean haveAjp = false;
        for (Connector c: connectors) {
            // Make sure there are no HTTP connectors in the list of remaining connectors.
            if (c.getProtocol().startsWith("HTTP/")) {
                fail("Can't shut down all HTTP Connectors.");
            }

            // Collect the AJP port number.
            if (c.getProtocol().startsWith("AJP/")) {
                // If more than one AJP connector is present, the port of the last one in the list
                // is used.
                ajpPort = c.getPort();
                haveAjp = true;
            }
        }
        
        assertTrue("No AJP Connector found.", haveAjp);
        
        // Verify that the AJP port number was set.
        assertTrue("Could not determine AJP port number.", ajpPort != -1);
        
        // Make sure we can connect to the assigned AJP port number.
        String ajpHost = "127.0.0.1";
        try {
            // This socket is only a probe and is closed at once. It proves the AJP port accepts
            // connections before the client is created.
            Socket socket = new Socket(ajpHost, ajpPort);
            socket.close();
        } catch (Exception e) {
            fail("Could not make a socket connection to the AJP connector (" + ajpHost + ":" + ajpPort + ")");
            e.printStackTrace();
        }
        
        // Everything looks good. Ready to create the client.
        ajpClient = new SimpleAjpClient();
    }
    
    /**
     * A CPing carries only the connection fields. The test passes only if a CPong comes back
     * before the response times out.
     */
    public void testAjpCPingRequest() throws Exception {
        AjpRequest cpingRequest = new AjpRequest();
        AjpResponse cpingResponse = new AjpResponse();
        
        // Configure the basics
        cpingRequest.setAjpRequestType((byte) 10);
        cpingRequest.setRemoteAddress(Inet4Address.getLocalHost().getHostAddress());
        cpingRequest.setRemoteHost(Inet4Address.getLocalHost().getHostName());
        cpingRequest.setServerName("localhost");
        cpingRequest.setServerPort(ajpPort);
        
        // SEND IT
        ajpClient.sendCPingRequest(cpingRequest, cpingResponse);
        
        // Examine the result
        assertTrue("Failed to receive an AJP repsonse -- timeout exceeded.", !cpingResponse.isResponseTimedOut());
        assertTrue("The AJP CPong response was not received.", cpingResponse.isCpongReceived());
    }
    
    public void testAjpForwardGetRequest() throws Exception {
        // Provision the agent path and create the test file.
        String fileContent = "test";
        // The webapp directory includes getPort(), so each server instance gets its own copy. The
        // file must exist before the request is sent.
        File agentDir = new File("target/catalina-" + getPort() + "/webapps/agent");
        agentDir.mkdirs();
        File index = new File(agentDir, "testAjpForward.jsp");
        FileOutputStream indexOutput = new FileOutputStream(index);
        // The page holds only literal text with no JSP markup, so the response body must match
        // fileContent exactly.
        indexOutput.write(fileContent.getBytes());
        indexOutput.close();
        
        AjpRequest getRequest = new AjpRequest();
        AjpResponse getResponse = new AjpResponse();
        
        // Configure the basics
        getRequest.setMethod("get");
        getRequest.setRequestUri("/agent/testAjpForward.jsp");
        getRequest.setRemoteAddress(Inet4Address.getLocalHost().getHostAddress());
        getRequest.setRemoteHost(Inet4Address.getLocalHost().getHostName());
        getRequest.setServerName("localhost");
        getRequest.setServerPort(ajpPort);

        // SEND IT
        ajpClient.sendForwardRequest(getRequest, getResponse);
        
        // Examine the result
        assertTrue("Failed to receive an AJP repsonse -- timeout exceeded.", !getResponse.isResponseTimedOut());
        assertTrue("The AJP response was not received.", getResponse.isCompleted());
        assertEquals(200, getResponse.getStatus());
        assertEquals("OK", getResponse.getStatusMessage());
        assertEquals(fileContent, new String(getResponse.getBody()));
        assertNotNull(getResponse.getHeaders());
        assertNotNull(getResponse.getHeaders().get("Content-Type"));
        assertTrue(getResponse.getHeaders().get("Content-Type").startsWith("text/html"));
    }
    
    /**
     * Nothing is deployed at /agent/status, so a 404 is the expected result. The test checks that
     * a POST with a body, headers and attributes still gets a complete response.
     */
    public void testAjpForwardPostRequest() throws Exception {
        AjpRequest postRequest = new AjpRequest();
        AjpResponse postResponse = new AjpResponse();
        
        // Configure the basics
        postRequest.setMethod("post");
        postRequest.setRequestUri("/agent/status");
        postRequest.setRemoteAddress(Inet4Address.getLocalHost().getHostAddress());
        postRequest.setRemoteHost(Inet4Address.getLocalHost().getHostName());
        postRequest.setServerName("localhost");
        postRequest.setServerPort(ajpPort);
        
        // Set post data.
        postRequest.setBodyData(new byte[] { (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04 });
        
        // Set headers
        Map<String,String> headers = postRequest.getHeaders();
        headers.put("User-Agent", "TcatServer6");
        
        // Set attributes
        Map<String,String> attributes = postRequest.getAttributes();
        attributes.put("attribute1", "value1");
        
        // Override the body data.
        postRequest.setBodyData(new byte[] { (byte)0x0A, (byte)0x09, (byte)0x08, (byte)0x07, (byte)0x06, (byte)0x05, (byte)0x04, (byte)0x03, (byte)0x02, (byte)0x01 });
        
        // SEND IT
        ajpClient.sendForwardRequest(postRequest, postResponse);
        
        // Examine the result
        assertTrue("Failed to receive an AJP repsonse -- timeout exceeded.", !postResponse.isResponseTimedOut());
        assertTrue("The AJP response was not received.", postResponse.isCompleted());
        assertEquals(404, postResponse.getStatus());
        assertEquals("Not Found", postResponse.getStatusMessage());
        // No application is deployed at the status path, so the stock Tomcat
        // error page says the requested resource is not available.
        String bodyString = new String(postResponse.getBody());
        assertTrue("The response body did not contain the expected 'is not available' message.", bodyString.contains("is not available"));
        assertNotNull(postResponse.getHeaders());
        assertNotNull(postResponse.getHeaders().get("Content-Type"));
        assertTrue(postResponse.getHeaders().get("Content-Type").startsWith("text/html"));
    }
    
}
