/*
 * Starts the stand-ins for the servers the app talks to: the shop servers (HTTP and HTTPS on
 * 127.0.0.2) and the social networks (HTTPS on 127.0.0.1:443). The app's host names reach
 * them through the JVM hosts file stubs/hosts (-Djdk.net.hosts.file).
 */
package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.shop.ShopServer;
import stubs.social.SocialServer;

public final class StubServers {
    private static SSLContext tls;

    private StubServers() {
    }

    public static void start() {
        ShopServer.start();
        SocialServer.start();
    }

    /** The TLS context of the HTTPS stand-ins: the certificate the build made for the mapped hosts. */
    public static synchronized SSLContext tls() {
        if (tls != null) {
            return tls;
        }
        try {
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.tls.keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            // The JDK's TLS checks every named group once, with the first "EC" provider; Robolectric's
            // Conscrypt (put first) rejects the binary curves, so that check runs with it set aside.
            Provider conscrypt = Security.getProvider("Conscrypt");
            Security.removeProvider("Conscrypt");
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            try {
                ssl.init(kmf.getKeyManagers(), null, null);
                ssl.createSSLEngine();
            } finally {
                if (conscrypt != null) {
                    Security.insertProviderAt(conscrypt, 1);
                }
            }
            tls = ssl;
            return ssl;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
