package com.garletia.tcat.ajp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleAjpClient {
    
    /** Max packet size (header + payload) */
    public static final int MAX_PACKET_SIZE = 8192;
    
    
    protected final Log log = LogFactory.getLog(getClass());
    
    
    /** Main methods */
    
    public Socket sendForwardRequest(final AjpRequest request, final AjpResponse response) throws IOException {
        /** Forward request */
        
        // Reserve local buffer for headers
        byte[] requestBuffer = new byte[MAX_PACKET_SIZE];
        
        // Index to keep track of buffer offset
        int index = 4;
        
        // AJP packet header
        requestBuffer[0] = 0x12;
        requestBuffer[1] = 0x34;
        
        // Fill in request data
        
        // Forward Request
        requestBuffer[4] = request.getAjpRequestType();
        
        index++;
        // HTTP Method
        final String lowercaseMethod = request.getMethod().toLowerCase();
        if (lowercaseMethod.equals("get")) {
            requestBuffer[5] = 0x02;
        }
        else if (lowercaseMethod.equals("post")) {
            requestBuffer[5] = 0x04;
        }
        else if (lowercaseMethod.equals("head")) {
            requestBuffer[5] = 0x03;
        }
        else {
            // The other methods by their codes, 0x01 to 0x07
            requestBuffer[5] = (byte)(Arrays.asList("options", "get", "head", "post", "put", "delete", "trace").indexOf(lowercaseMethod) + 1);
        }
        
        // Protocol
        index++;
        int l = appendString(request.getProtocol(), requestBuffer, index);
        // l is length of the string in bytes, +2 for the 2 length bytes, +1 for the terminating "\0".
        index += l + 3;
        
        // Request URI
        l = appendString(request.getRequestUri(), requestBuffer, index);
        index += l + 3;
        
        // Remote Address (client)
        l = appendString(request.getRemoteAddress(), requestBuffer, index);
        index += l + 3;
        
        // Remote Host (client)
        l = appendString(request.getRemoteHost(), requestBuffer, index);
        index += l + 3;
        
        // Server name of this servlet
        l = appendString(request.getServerName(), requestBuffer, index);
        index += l + 3;
        
        // Server port of this servlet
        appendInt(request.getServerPort(), requestBuffer, index);
        index += 2;
        
        // Is SSL
        if (request.isSsl()) {
            requestBuffer[index] = 1;
        }
        else {
            requestBuffer[index] = 0;
        }
        index++;
        
        // Request Headers
        // Number of headers to send
        appendInt(request.getHeaders().size(), requestBuffer, index);
        index += 2;
        
        // Send headers
        final Map<String,String> headers = request.getHeaders();
        for (String header : headers.keySet()) {
            if (header.equals("content-length")) {
                requestBuffer[index] = (byte)0xA0;
                requestBuffer[index+1] = 0x08;
                index = index+2;
            }
            else {
                l = appendString(header, requestBuffer, index);
                index = index + l + 3;
            }

            final String value = headers.get(header);
            l = appendString(value, requestBuffer, index);
            index = index + l + 3;
        }
        
        // Request Attributes
        final Map<String,String> attributes = request.getAttributes();
        for (String attribute : attributes.keySet()) {
            requestBuffer[index] = 0x0A;
            index++;
            l = appendString(attribute, requestBuffer, index);
            index += l + 3;
            
            l = appendString(attributes.get(attribute), requestBuffer, index);
            index += l + 3;
        }
        // End of attributes
        requestBuffer[index] = (byte)0xFF;
        index++;
        
        appendInt(index-4, requestBuffer, 2);
        if(log.isDebugEnabled()) {
            log.debug("Packet length: " + (index-4));
            log.debug("Index: " + index);
        }

        // Create a new byte array to send
        final byte[] sendBytes = new byte[index];
        System.arraycopy(requestBuffer, 0, sendBytes, 0, sendBytes.length);
        
        // Connect
        final Socket socket = connect(request);
        try {
            // Write output
            socket.getOutputStream().write(sendBytes);
            socket.getOutputStream().flush();
            
            // Send the request body
            request.setBodyBytesSent(0);
            sendRequestBody(request, response, socket);
            
            // Get the response
            receive(request, response, socket);
        }
        catch (IOException e) {
            socket.close();
            throw e;
        }
        
        // Close connection if necessary
        if (!response.isReuseConnection()) {
            socket.close();
        }
        
        return socket;
    }
    
    
    public Socket sendCPingRequest(final AjpRequest request, final AjpResponse response) throws IOException {
        /** CPing request */
        
        // Reserve local buffer for headers
        byte[] requestBuffer = new byte[6];
        
        final Socket socket = connect(request);
        
        // AJP packet header
        requestBuffer[0] = 0x12;
        requestBuffer[1] = 0x34;
        requestBuffer[2] = 0x00;
        requestBuffer[3] = 0x02;
        
        // CPing Request
        requestBuffer[4] = request.getAjpRequestType();
        
        // End of request
        requestBuffer[5] = 0x00;
        
        try {
            socket.getOutputStream().write(requestBuffer);
            socket.getOutputStream().flush();
            
            // Get the CPong response
            receive(request, response, socket);
        }
        catch (IOException e) {
            socket.close();
            throw e;
        }
        
        // Close connection if necessary
        if (!response.isReuseConnection()) {
            socket.close();
        }
        
        return socket;
    }
    
    protected AjpResponse receive(final AjpRequest request, final AjpResponse response, final Socket socket) throws IOException {
        final InputStream responseStream = socket.getInputStream();
        byte[] responseBuffer = new byte[MAX_PACKET_SIZE];
        int index = 0;
        int packetLength = 0;
        int remainderLength = 0;
        boolean done = false;
        int read = 0;
        int readBase = 0;
        
        final long timeStart = System.currentTimeMillis();
        
        while (!done) {
            if (index > MAX_PACKET_SIZE-2) {
                // If index is near the end of the buffer, start over at the beginning.
                index = 0;
            }
            
            int available = 0;
            if ((available = responseStream.available()) > 0) {
                if (remainderLength != 0) {
                    readBase = remainderLength;
                }
                if (readBase + available > responseBuffer.length) {
                    available = responseBuffer.length - readBase;
                }
                read = responseStream.read(responseBuffer, readBase, available);
                final int filled = readBase + read;
                
                if (remainderLength != 0 || readBase != 0) {
                    index = 0;
                    packetLength = 0;
                    remainderLength = 0;
                    readBase = 0;
                }
                
                if (index == 0 && packetLength == 0) {
                    if (filled < 5) {
                        // The header and response type are not all read yet: keep them and read on after them.
                        remainderLength = filled;
                        continue;
                    }
                    // Header
                    if (responseBuffer[0] != (byte)0x41 || responseBuffer[1] != (byte)0x42) {
                        log.error("Invalid message signature " + responseBuffer[0] + responseBuffer[1]);
                        done = true;
                        break;
                    }
                    else {
                        index += 2; // Skip "AB" bytes.
                        packetLength = readInteger(responseBuffer, index);
                        // packetLength must fit into the buffer after the 4 header bytes
                        if (packetLength > MAX_PACKET_SIZE-4) {
                            log.error("Invalid packet size " + packetLength);
                            done = true;
                            break;
                        }
                        index += 2; // Skip packet length bytes.
                    }
                }
                
                final byte[] remainder = processBuffer(Arrays.copyOf(responseBuffer, filled), index, packetLength, request, response, socket);
                if (remainder != null) {
                    remainderLength = remainder.length;
                    if (remainderLength == MAX_PACKET_SIZE) {
                        // 8192 is not a valid packet length - reset to 0.
                        remainderLength = 0;
                    }
                    responseBuffer = new byte[MAX_PACKET_SIZE];
                    System.arraycopy(remainder, 0, responseBuffer, 0, remainder.length);
                    index = 2; // First 2 bytes are kept for "AB".
                    packetLength = readInteger(responseBuffer, index);
                    index += 2; // Skip packet length bytes.
                }
                else {
                    responseBuffer = new byte[MAX_PACKET_SIZE];
                    // The next read starts with a new packet's header.
                    index = 0;
                    packetLength = 0;
                    if (response.isCompleted()) {
                        done = true;
                        break;
                    }
                }
            }
            else {
                try {
                    Thread.sleep(response.getWaitBetweenReads());
                }
                catch(InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    done = true;
                }
            }
            
            // Exit based on time
            final long timeNow = System.currentTimeMillis();
            if (timeNow-timeStart > response.getMaxWait()) {
                // Read timed out
                response.setResponseTimedOut(true);
                done = true;
            }
        }
        
        return response;
    }

    
    
    protected byte[] processBuffer(final byte[] responseBuffer, int index, int packetLength, final AjpRequest request, final AjpResponse response, final Socket socket) throws IOException {
        boolean done = false;
        // Keep track of start index into the response buffer    
        int startIndex = index;
        
        while (!done) {
            short responseType = 0;
            
            // If index != startIndex, we just got data from the next message - update start index and get message length.
            if (index != startIndex) {
                if (index + 4 >= responseBuffer.length) {
                    // The rest of the buffer holds no whole header and response type: keep them for the next read.
                    return index < responseBuffer.length ? Arrays.copyOfRange(responseBuffer, index, responseBuffer.length) : null;
                }
                // Index should be after "AB".
                index += 2; // Skip "AB" bytes.
                packetLength = readInteger(responseBuffer, index);
                index += 2; // Skip packet length bytes.
            }
            
            final int remainingByteLength = responseBuffer.length - index - 1;
            // remainingByteLength = remaining length of response buffer.
            // packetLength-1 = expected length of this AJP packet.
            if (remainingByteLength < packetLength-1) {
                final byte[] remainder = new byte[remainingByteLength+5];
                remainder[0] = (byte)0x41;
                remainder[1] = (byte)0x42;
                appendInt(packetLength, remainder, 2);
                remainder[4] = responseBuffer[index];
                index++;
                System.arraycopy(responseBuffer, index, remainder, 5, remainingByteLength);
                return remainder;
            }
                        
            responseType = (short)responseBuffer[index];
            index++;
            switch (responseType) {
                case 0x00:
                    return null;
                case 0x05:
                    // End (of response packet)
                    response.setCompleted(true);
                    index += packetLength - 1;
                    done = true;
                    if(log.isDebugEnabled()) log.debug("End of response.");
                    break;
                    
                case 0x06:
                    // Get body chunk
                    index += packetLength-1;
                    
                    // Send the next part of the body, if any is left.
                    final byte[] bodyData = request.getBodyData();
                    if (bodyData != null && request.getBodyBytesSent() < bodyData.length) {
                        sendRequestBody(request, response, socket);
                        break;
                    }
                    
                    // Send null packet since there is no more data to send.
                    final byte[] sendBytes = new byte[] {0x12, 0x34, 0x00, 0x00};
                    socket.getOutputStream().write(sendBytes);
                    socket.getOutputStream().flush();
                    
                    if(log.isDebugEnabled()) log.debug("Get body chunk response received!");
                    break;
                    
                case 0x03:
                    // Response chunking
                    final byte[] body = response.getBody();
                    // 2 more bytes with the chunking length.
                    if (!isInBuffer(responseBuffer, index, 2)) {
                        log.error("Invalid body chunk at index " + index);
                        done = true;
                        break;
                    }
                    final int appendBodyLength = readInteger(responseBuffer, index);
                    index += 2;
                    if (!isInBuffer(responseBuffer, index, appendBodyLength)) {
                        log.error("Invalid body chunk length " + appendBodyLength);
                        done = true;
                        break;
                    }
                    
                    if (body != null && body.length >= 1) {
                        final byte[] newBody = new byte[body.length+appendBodyLength];
                        System.arraycopy(body, 0, newBody, 0, body.length);
                        System.arraycopy(responseBuffer, index, newBody, body.length, appendBodyLength);
                        response.setBody(newBody);
                    }
                    else {
                        byte[] b = new byte[appendBodyLength];
                        System.arraycopy(responseBuffer, index, b, 0, appendBodyLength);
                        response.setBody(b);
                    }
                    index += appendBodyLength + 1;
                    // Handle case where the "AB" of the next message is at the end of the buffer when a chunk is completed.
                    if (index < responseBuffer.length && responseBuffer[index] == 0x42) {
                        index --;
                    }
                    if(log.isDebugEnabled()) log.debug("Body chunk processed: " + appendBodyLength);
                    break;
                case 0x04:
                    // Headers
                    // 2 bytes for the status
                    if (!isInBuffer(responseBuffer, index, 4)) {
                        log.error("Invalid headers packet at index " + index);
                        done = true;
                        break;
                    }
                    final int status = readInteger(responseBuffer, index);
                    index += 2;
                    response.setStatus(status);
                    
                    // Status message
                    final int statusMsgLength = readInteger(responseBuffer, index);
                    index += 2;                    
                    if (!isInBuffer(responseBuffer, index, statusMsgLength)) {
                        log.error("Invalid status message length " + statusMsgLength);
                        done = true;
                        break;
                    }
                    byte[] b = new byte[statusMsgLength];
                    System.arraycopy(responseBuffer, index, b, 0, statusMsgLength);
                    response.setStatusMessage(new String(b));
                    
                    index += statusMsgLength + 1;
                    
                    // Parse the headers in the response.
                    index = receiveHeaders(responseBuffer, index, response);
                    
                    if(log.isDebugEnabled()) log.debug("Headers received.");
                    break;
                    
                case 0x09:
                    // cPong response received. Set the boolean so that the request knows.
                    response.setCpongReceived(true);
                    response.setCompleted(true);
                    index += packetLength - 1;
                    done = true;
                    if(log.isDebugEnabled()) log.debug("CPong received.");
                    break;
                default:
                    log.error("Invalid AJP response type " + responseType);
                    done = true;
                    break;
            }
            // We shouldn't have index past the end of the buffer.
            if (index >= responseBuffer.length) {
                done = true;
            }
        }
        return null;
    }
    
    protected int receiveHeaders(final byte[] responseBuffer, int index, final AjpResponse response) {
        // Num headers
        if (!isInBuffer(responseBuffer, index, 2)) {
            log.error("Invalid header count at index " + index);
            return responseBuffer.length;
        }
        final int numHeaders = readInteger(responseBuffer, index);
        index += 2;
        if(log.isDebugEnabled()) log.debug("Receiving " + numHeaders + " header(s).");
        
        // Lookup headers (if applicable)
        for (int i = 0; i < numHeaders; i++) {
            String header = null;
            String value = null;
            
            if (!isInBuffer(responseBuffer, index, 2)) {
                log.error("Invalid header at index " + index);
                return responseBuffer.length;
            }
            byte b1 = responseBuffer[index];
            if (b1 == (byte)0xA0) {
                index++;
                byte b2 = responseBuffer[index];
                index++;
                switch(b2) {
                    case 0x01:
                        header = "Content-Type";
                        break;
                    case 0x02:
                        header = "Content-Language";
                        break;
                    case 0x03:
                        header = "Content-Length";
                        break;
                    case 0x04:
                        header = "Date";
                        break;
                    case 0x05:
                        header = "Last-Modified";
                        break;
                    case 0x06:
                        header = "Location";
                        break;
                    case 0x07:
                        header = "Set-Cookie";
                        break;
                    case 0x08:
                        header = "Set-Cookie2";
                        break;
                    case 0x09:
                        header = "Servlet-Engine";
                        break;
                    case 0x0A:
                        header = "Status";
                        break;
                    case 0x0B:
                        header = "WWW-Authenticate";
                        break;
                    default:
                        log.error("Unknown header code " + b2);
                }
            }
            else {
                int stringLength = readInteger(responseBuffer, index);
                index += 2;
                if (!isInBuffer(responseBuffer, index, stringLength)) {
                    log.error("Invalid header name length " + stringLength);
                    return responseBuffer.length;
                }
                byte[] b = new byte[stringLength];
                System.arraycopy(responseBuffer, index, b, 0, stringLength);
                index += stringLength + 1;
                header = new String(b);
            }
            
            if (!isInBuffer(responseBuffer, index, 2)) {
                log.error("Invalid header value at index " + index);
                return responseBuffer.length;
            }
            int stringLength = readInteger(responseBuffer, index);
            index += 2;
            if (!isInBuffer(responseBuffer, index, stringLength)) {
                log.error("Invalid header value length " + stringLength);
                return responseBuffer.length;
            }
            byte[] b = new byte[stringLength];
            System.arraycopy(responseBuffer, index, b, 0, stringLength);
            index += stringLength + 1;
            value = new String(b);
            
            response.getHeaders().put(header, value);
        }
        
        return index;
    }
    
    
    
    protected void sendRequestBody(final AjpRequest request, final AjpResponse response, final Socket socket) throws IOException {
        // Reserve local buffer to send the body data
        byte[] requestBuffer = new byte[MAX_PACKET_SIZE];
        int index = 0;
        
        // Send body data to server: what is left of it, as much as fits into one packet
        final byte[] bodyData = request.getBodyData();
        int chunkLength = 0;
        if (bodyData != null) {
            chunkLength = Math.min(bodyData.length - request.getBodyBytesSent(), MAX_PACKET_SIZE - 6);
            requestBuffer[index] = 0x12;
            requestBuffer[index+1] = 0x34;
            index += 2;
            
            final int packetLength = chunkLength + 2;
            appendInt(packetLength, requestBuffer, index);
            index += 2;
            appendInt(chunkLength, requestBuffer, index);
            index += 2;
            
            System.arraycopy(bodyData, request.getBodyBytesSent(), requestBuffer, index, chunkLength);
            index += chunkLength;
        }
        
        if(log.isDebugEnabled()) {
            final int bodySize = (bodyData == null) ? 0 : bodyData.length;
            log.debug("Sending AJP body packet.");
            log.debug("Request body size: " + bodySize);
            log.debug("Packet length: " + (bodySize+3));
            log.debug("Index: " + index);
        }
        
        final byte[] bytesToSend = new byte[index];
        System.arraycopy(requestBuffer, 0, bytesToSend, 0, bytesToSend.length);
        
        // Write output
        socket.getOutputStream().write(bytesToSend);
        socket.getOutputStream().flush();
        
        if (bodyData != null) {
            request.setBodyBytesSent(request.getBodyBytesSent() + chunkLength);
        }
    }
    
    
    
    /** Utility methods */
    
    
    public void appendInt(int value, byte[] buf, int index) {
        buf[index++] = (byte)((value >>> 8) & 0xFF);
        buf[index++] = (byte)(value & 0xFF);
    }
    
    protected int appendString(String string, byte[] requestBytes, int index) {
        if (string == null) {
            string = "";
        }
        
        byte[] stringBytes = new byte[0];
        try {
            stringBytes = string.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // ajp requires a short here.
        final short length = (short) stringBytes.length;
        appendInt(length, requestBytes, index);
        System.arraycopy(stringBytes, 0, requestBytes, index + 2, length);
        return length;
    }

    private boolean isInBuffer(byte[] buf, int index, int length) {
        return index >= 0 && length >= 0 && index <= buf.length - length;
    }

    public int readInteger(byte[] buf, int index) {
        int b1 = (buf[index++] & 0xFF);
        int b2 = (buf[index++] & 0xFF);
        return (b1 << 8) + b2;
    }
    
    protected Socket connect(final AjpRequest request) throws IOException, SocketException {
        final Socket socket = new Socket();
        socket.connect(new InetSocketAddress(request.getServerName(), request.getServerPort()));
        socket.setTcpNoDelay(true);
        return socket;
    }
}
