/*
 * Starts the stand-ins for the servers the app talks to: the shop servers (plain HTTP on
 * 127.0.0.1:80) and the social networks (HTTPS on 127.0.0.1:443). The app's host names reach
 * them through the JVM hosts file stubs/hosts (-Djdk.net.hosts.file).
 */
package stubs;

import stubs.shop.ShopServer;
import stubs.social.SocialServer;

public final class StubServers {

    private StubServers() {
    }

    public static void start() {
        ShopServer.start();
        SocialServer.start();
    }
}
