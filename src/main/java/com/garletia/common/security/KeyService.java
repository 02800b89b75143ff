package com.garletia.common.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A key pair and its self-signed certificate, created on first use and kept in a key store file of the data folder
 * (the system property "galaxy.data", or the folder given).
 */
public class KeyService {

    public static final String KEYSTORE_FILE = "tcat-keystore.p12";

    public static final String KEYSTORE_TYPE = "PKCS12";

    public static final String PASSWORD = "changeit";

    private static final String ALIAS = "tcat";

    private static final long DAY = 24L * 60 * 60 * 1000;

    private File directory;

    private KeyStore keyStore;

    public KeyService() {
    }

    public KeyService(File directory) {
        this.directory = directory;
    }

    public synchronized KeyStore getKeyStore() throws IOException {
        if (keyStore == null) {
            File file = getKeyStoreFileName();
            try {
                KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
                if (file.exists()) {
                    InputStream in = new FileInputStream(file);
                    try {
                        ks.load(in, PASSWORD.toCharArray());
                    } finally {
                        in.close();
                    }
                } else {
                    ks.load(null, null);
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    KeyPair pair = generator.generateKeyPair();
                    X500Name name = new X500Name("CN=Tcat");
                    Date now = new Date();
                    X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name,
                            BigInteger.valueOf(now.getTime()), new Date(now.getTime() - DAY),
                            new Date(now.getTime() + 20 * 365 * DAY), name, pair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
                    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
                    ks.setKeyEntry(ALIAS, pair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {certificate});

                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        ks.store(out, PASSWORD.toCharArray());
                    } finally {
                        out.close();
                    }
                }
                keyStore = ks;
            } catch (GeneralSecurityException e) {
                throw new IOException("Could not read or create the key store " + file, e);
            } catch (OperatorCreationException e) {
                throw new IOException("Could not create the certificate of " + file, e);
            }
        }
        return keyStore;
    }

    /**
     * The key store file (PKCS12, password {@link #PASSWORD}), created if needed.
     */
    public File getKeyStoreFile() throws IOException {
        getKeyStore();
        return getKeyStoreFileName();
    }

    private File getKeyStoreFileName() {
        if (directory == null) {
            directory = new File(System.getProperty("galaxy.data"));
        }
        return new File(directory, KEYSTORE_FILE);
    }

    public PrivateKey getPrivateKey() throws IOException {
        try {
            return (PrivateKey) getKeyStore().getKey(ALIAS, PASSWORD.toCharArray());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public X509Certificate getCertificate() throws IOException {
        try {
            return (X509Certificate) getKeyStore().getCertificate(ALIAS);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public byte[] getPEMCertificate() throws IOException {
        try {
            String base64 = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(getCertificate().getEncoded());
            return ("-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
