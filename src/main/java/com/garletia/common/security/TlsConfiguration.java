package com.garletia.common.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * TLS for the calls to the agents: presents the key of the {@link KeyService} and accepts the agents' self-signed
 * certificates (pairing is the trust step).
 */
public class TlsConfiguration {

    private KeyService keyService;

    private SSLContext sslContext;

    /**
     * Built once on the first call and reused after. Synchronized so two first callers don't build
     * two contexts. If building fails, sslContext stays null and the next call tries again.
     */
    public synchronized SSLContext getSSLContext() throws IOException {
        if (sslContext == null) {
            try {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // KeyManagerFactory uses this password to recover the private keys, so the key
                // entries must use KeyService.PASSWORD or init fails.
                keyManagerFactory.init(keyService.getKeyStore(), KeyService.PASSWORD.toCharArray());
                SSLContext context = SSLContext.getInstance("TLS");
                // A null SecureRandom lets the provider use its default source.
                context.init(keyManagerFactory.getKeyManagers(), new TrustManager[] {new TrustAllManager()}, null);
                sslContext = context;
            } catch (GeneralSecurityException e) {
                // Security failures are wrapped so callers handle only IOException.
                throw new IOException(e);
            }
        }
        return sslContext;
    }

    /**
     * The https socket factory for commons-httpclient.
     */
    public ProtocolSocketFactory getSocketFactory() throws IOException {
        // The first call here builds the SSL context, so it can throw what getSSLContext throws.
        final javax.net.ssl.SSLSocketFactory factory = getSSLContext().getSocketFactory();
        return new SecureProtocolSocketFactory() {
            public Socket createSocket(String host, int port) throws IOException {
                return factory.createSocket(host, port);
            }

            public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
                    throws IOException {
                return factory.createSocket(host, port, localAddress, localPort);
            }

            public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                    HttpConnectionParams params) throws IOException {
                // The socket is created unconnected so that the connection timeout from params can
                // be applied. The other overloads connect with no explicit timeout.
                Socket socket = factory.createSocket();
                socket.bind(new InetSocketAddress(localAddress, localPort));
                socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
                return socket;
            }

            public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                return factory.createSocket(socket, host, port, autoClose);
            }
        };
    }

    /**
     * Must be set before the first getSSLContext call, because the key store is read only once.
     */
    public void setKeyService(KeyService keyService) {
        this.keyService = keyService;
    }

    /**
     * Accepts any certificate.
     */
    public static class TrustAllManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
