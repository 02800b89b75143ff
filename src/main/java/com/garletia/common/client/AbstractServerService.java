package com.garletia.common.client;

import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * Base of the client services of a product's servers (of type S).
 */
public abstract class AbstractServerService<S> {

    public abstract S getServer(String id) throws ItemNotFoundException, RPCException;

    public abstract void saveServer(S server) throws RPCException;
}
