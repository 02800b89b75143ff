package com.garletia.common.remoting;

import com.caucho.hessian.client.HessianProxyFactory;
import com.garletia.common.security.TlsConfiguration;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.springframework.beans.factory.FactoryBean;

/**
 * A service of the agents: on each call, asks the URL builder for the service's URL on the server named by
 * {@link RemoteContext} (the service name is the interface's simple name) and calls it with Hessian, over HTTPS
 * with the console's key.
 */
public class RemoteServiceProxyFactoryBean implements FactoryBean<Object>, InvocationHandler {

    private Class<?> serviceInterface;

    private RemoteServiceUrlBuilder urlBuilder;

    private TlsConfiguration tlsConfiguration;

    private Object proxy;

    private HessianProxyFactory hessianFactory;

    private final Map<String, Object> hessianProxies = new HashMap<String, Object>();

    public synchronized Object getObject() {
        if (proxy == null) {
            proxy = Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] {serviceInterface}, this);
        }
        return proxy;
    }

    public Class<?> getObjectType() {
        return serviceInterface;
    }

    public boolean isSingleton() {
        return true;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            } else if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            return "Remote " + serviceInterface.getName();
        }

        String url = urlBuilder.build(serviceInterface.getSimpleName());
        try {
            return method.invoke(getHessianProxy(url), args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    private synchronized Object getHessianProxy(String url) throws IOException {
        Object hessianProxy = hessianProxies.get(url);
        if (hessianProxy == null) {
            if (hessianFactory == null) {
                hessianFactory = new HessianProxyFactory(serviceInterface.getClassLoader());
                hessianFactory.setOverloadEnabled(true);
            }
            hessianProxy = hessianFactory.create(serviceInterface, new URL(null, url, new TlsHandler()),
                    serviceInterface.getClassLoader());
            hessianProxies.put(url, hessianProxy);
        }
        return hessianProxy;
    }

    /**
     * Opens the connections of the Hessian proxies: https ones present the console's key and accept the agent's
     * self-signed certificate (the pairing is the trust step).
     */
    private class TlsHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            URLConnection connection = new URL(u.toExternalForm()).openConnection();
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                https.setSSLSocketFactory(tlsConfiguration.getSSLContext().getSocketFactory());
                https.setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }
            return connection;
        }
    }

    public void setServiceInterface(Class<?> serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public void setUrlBuilder(RemoteServiceUrlBuilder urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    public void setTlsConfiguration(TlsConfiguration tlsConfiguration) {
        this.tlsConfiguration = tlsConfiguration;
    }
}
