/*
 * Stands in for the network path to the two https hosts the code names (config.example in
 * ServerInfoManager, play.google.com in StoreVersionParser): installs a URLStreamHandlerFactory
 * (once per JVM) that sends https requests for those hosts to the stand-in service over plain
 * http on 127.0.0.1, same path and query. Every other URL keeps the JDK's own handler.
 */
package standin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.Set;

public final class HostRoute {
    public static final Set<String> HOSTS = Set.of("config.example", "play.google.com");
    /** System-wide mark: the factory can be set once per JVM, whichever class loader asks. */
    private static final String INSTALLED = "standin.HostRoute.installed";

    private HostRoute() {}

    public static synchronized void install() {
        if (System.getProperty(INSTALLED) != null) return;
        final URL jdkHttps;
        try {
            jdkHttps = new URL("https://127.0.0.1/"); // made before the factory: holds the JDK's https handler
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        URLStreamHandler https = new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                return target(u).openConnection();
            }

            @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                return target(u).openConnection(p);
            }

            @Override protected int getDefaultPort() {
                return 443;
            }

            private URL target(URL u) throws MalformedURLException {
                return HOSTS.contains(u.getHost().toLowerCase(Locale.ROOT))
                        ? new URL("http", "127.0.0.1", StandInService.PORT, u.getFile())
                        : new URL(jdkHttps, u.toExternalForm()); // same protocol: keeps the context's handler
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? https : null);
        System.setProperty(INSTALLED, "true");
    }
}
