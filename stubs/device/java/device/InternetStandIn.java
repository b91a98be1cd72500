/*
 * Stand-in for the phone's internet. This machine has none, so the connectivity probe the app runs
 * (ReactiveNetwork's walled-garden check, a plain-HTTP GET of http://clients3.google.com/generate_204
 * that NetworkState starts) would always find the phone offline. install(port) sends plain-HTTP
 * requests for outside hosts through the stub server on that port as an HTTP proxy; the stub server
 * answers the probe as the outside world would and refuses everything else. Loopback requests (the
 * app's own servers) go direct as before. The launcher and the tests that need the phone online
 * install it; uninstall() takes the phone offline again.
 */
package device;

public final class InternetStandIn {

    private InternetStandIn() {}

    public static synchronized void install(int stubServerPort) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(stubServerPort));
    }

    public static synchronized void uninstall() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
