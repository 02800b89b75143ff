package com.garletia.tcat.ajp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An AJP13 request as {@link SimpleAjpClient} sends it: a forward request (type 2) by default,
 * or a CPing (type 10).
 */
public class AjpRequest {

    private byte ajpRequestType = 0x02;
    private String method = "get";
    private String protocol = "HTTP/1.1";
    private String requestUri;
    private String remoteAddress;
    private String remoteHost;
    private String serverName;
    private int serverPort;
    private boolean ssl;
    private final Map<String,String> headers = new LinkedHashMap<String,String>();
    private final Map<String,String> attributes = new LinkedHashMap<String,String>();
    private byte[] bodyData;
    private int bodyBytesSent;

    public byte getAjpRequestType() {
        return ajpRequestType;
    }

    public void setAjpRequestType(byte ajpRequestType) {
        this.ajpRequestType = ajpRequestType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    /** Request headers, sent in insertion order; "content-length" is sent as its AJP code. */
    public Map<String,String> getHeaders() {
        return headers;
    }

    /** Request attributes, sent as AJP "req_attribute" entries. */
    public Map<String,String> getAttributes() {
        return attributes;
    }

    public byte[] getBodyData() {
        return bodyData;
    }

    public void setBodyData(byte[] bodyData) {
        this.bodyData = bodyData;
    }

    public int getBodyBytesSent() {
        return bodyBytesSent;
    }

    public void setBodyBytesSent(int bodyBytesSent) {
        this.bodyBytesSent = bodyBytesSent;
    }
}
