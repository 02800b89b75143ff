package com.garletia.common.remoting;

/**
 * Gives the URL of a remote service on the server named by {@link RemoteContext}.
 */
public interface RemoteServiceUrlBuilder {

    String build(String serviceName);
}
