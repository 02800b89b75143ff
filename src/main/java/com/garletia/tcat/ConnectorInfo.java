package com.garletia.tcat;

import java.io.Serializable;

/** One connector of a Tomcat: its port, scheme and protocol. */
public class ConnectorInfo implements Serializable {

    private int port;
    private String scheme;
    private String protocol;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
