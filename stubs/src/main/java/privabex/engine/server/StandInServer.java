package privabex.engine.server;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.URI;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.DesktopPlatform;
import privabex.engine.client.platform.android.HttpRequestClient;

/**
 * The stand-in for the game server (not the real server, which this project does not hold): a
 * plain local server that lets the client's own code run against it. It listens on 127.0.0.1 only,
 * on the port of the setting privabex.serverPort (default 8080). It answers the commands the client
 * POSTs (CommandServlet) from what it was sent and keeps in memory for the run (StandInState), and
 * the comet websocket (CometServlet) at the client's comet path. It reads and writes JSON with the
 * client's own Jackson set-up (LibgdxPlatform.getJsonMapper). Mail it would send is printed on this
 * console.
 * <p>
 * Settings (a Java system property, or the environment variable in capitals with _ for .):
 * privabex.serverPort; privabex.serverClientRevision (a client revision the version check asks for:
 * one above the client's gives its out-of-date path; every command's answer carries it as the newest
 * client revision, which the heartbeat's answer shows as an update notice); privabex.serverAnnouncement (an announcement
 * every configuration answer carries); privabex.serverMap ("generated": the generated map of GeneratedMap
 * instead of the map slices).
 */
public class StandInServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(setting("privabex.serverPort", "8080"));
        // the client's own classes on a platform of their own, as a desktop client builds it: its
        // JSON mapper, its defaults and its log (written to this console)
        Gdx.app = console();
        DesktopPlatform platform = new DesktopPlatform(false);
        PrivabexEngineCoreLoader.getInstance().setPlatform(platform);
        PrivabexEngineCoreLoader.getInstance().setConfig(new EngineConfig());
        ObjectMapper mapper = platform.getJsonMapper();

        // the client's comet address is its HTTP client's, built from its base URL: the path is
        // taken from the client's own class, with this server as the base URL
        if (setting("privabex.baseUrl", null) == null) {
            System.setProperty("privabex.baseUrl", "http://127.0.0.1:" + port);
        }
        String cometPath = new URI(new HttpRequestClient().getProtocol()).getPath();

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // every other path takes the commands and raw requests
        StandInState state = new StandInState();
        context.addServlet(new ServletHolder(new CommandServlet(mapper, state)), "/");
        context.addServlet(new ServletHolder(new CometServlet(state)), cometPath);
        // the client asks for gzip and reads it
        GzipHandler gzip = new GzipHandler();
        gzip.setIncludedMethods(HttpMethod.GET.asString(), HttpMethod.POST.asString());
        gzip.setHandler(context);
        server.setHandler(gzip);
        server.start();
        System.out.println("Game server stand-in listening on http://127.0.0.1:" + port);
        server.join();
    }

    /** A setting: the system property, else the environment variable in capitals with _ for . */
    static String setting(String name, String fallback) {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty()) {
            value = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** libGDX's application as far as the client's log uses it: lines on this console. */
    private static Application console() {
        return (Application) Proxy.newProxyInstance(StandInServer.class.getClassLoader(), new Class<?>[] {Application.class},
                (self, method, args) -> {
                    if (method.getName().matches("log|error|debug") && args != null && args.length >= 2) {
                        System.out.println(args[0] + ": " + args[1]);
                        if (args.length == 3 && args[2] instanceof Throwable) {
                            ((Throwable) args[2]).printStackTrace(System.out);
                        }
                    }
                    Class<?> type = method.getReturnType();
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
    }
}
