/*
 * Stand-in for the phone's internet connection: here only this machine can be reached. The app's
 * connectivity check (ReactiveNetwork's default: "204 No Content" from a check page on the internet)
 * is routed to the stub server on this machine, which answers it as the internet would; every other
 * connection goes direct. The launcher and the tests install it with Internet.install(port).
 */
package device;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public final class Internet extends ProxySelector {

    /** The host of ReactiveNetwork's default check page. */
    private static final String CHECK_HOST = "clients3.google.com";

    private final Proxy thisMachine;

    private Internet(int port) {
        thisMachine = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
    }

    public static void install(int port) {
        ProxySelector.setDefault(new Internet(port));
    }

    @Override
    public List<Proxy> select(URI uri) {
        return Collections.singletonList(CHECK_HOST.equals(uri.getHost()) ? thisMachine : Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
    }
}
