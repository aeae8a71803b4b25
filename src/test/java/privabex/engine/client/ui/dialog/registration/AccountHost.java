/*
 * Builds and tears down a headless host for client tests, with no screen and no real game server.
 * start saves the libGDX host, loader fields and three system properties, then replaces them:
 * proxies stand in for libGDX's app and files, an in-process HTTP server takes the client's
 * requests, and a desktop platform records opened links and URLs. The server records each request
 * body in sent and picks its answer from replies, then answers, then a default. Tests call start
 * and reset before each case, drive the client with pumpUntil, read requests back with sentOf, and
 * call stop once per class to restore the saved state.
 */
package privabex.engine.client.ui.dialog.registration;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3FileHandle;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Preferences;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.map.RouteGraph;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.DesktopPlatform;
import privabex.engine.client.platform.android.HttpRequestClient;
import privabex.engine.client.tasks.TextInputBase;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.worker.proxy.ProxyCanvas;

/**
 * The account tests' host: the desktop platform in worker mode on the loader (text inputs without
 * GL, pictures unloaded), alerts recorded instead of drawn, preferences in a temporary file, and a
 * local game server (127.0.0.1, port 0) that records each command and answers what a test sets
 * (else an empty response of the command's type).
 */
public final class AccountHost {
    /**
     * Every command class name begins with this prefix. The server finds a command's type as the
     * text between it and "Request\"", and tests build their answer JSON with it.
     */
    public static final String CMD = "privabex.engine.client.domain.message.command.";
    /**
     * Filled by the platform's openLink override. Tests count its entries to check that a message
     * was shown.
     */
    public static final List<String> alerts = new CopyOnWriteArrayList<>();
    /** Addresses handed to the device browser. */
    public static final List<String> urls = new CopyOnWriteArrayList<>();
    /**
     * Written on the server's handler thread and read by the test thread. The copy-on-write list
     * lets sentOf iterate while the server appends.
     */
    public static final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the bare command type, for example "Login", and holding the raw response body. A
     * body that starts with "500 " is sent with status 500.
     */
    public static final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Answers made from the command's body (e.g. echoing its correlation id), before {@link #answers}. */
    public static final Map<String, java.util.function.UnaryOperator<String>> replies = new ConcurrentHashMap<>();
    /**
     * Replaced on each start that does not return early. pumpUntil runs this platform's scheduler,
     * so start must run first.
     */
    public static DesktopPlatform platform;

    /**
     * The class only holds static state and helpers, so it is never instantiated.
     */
    private AccountHost() {
    }

    /**
     * Non-null while the host is up. start's early return and stop's guard both test it.
     */
    private static HttpServer server;
    /**
     * Slots are 0 Gdx.app, 1 Gdx.files, 2 platform bridge, 3 current map, 4 to 6 the SETTINGS
     * properties in order, and 7 platform config. stop restores each value by these indexes.
     */
    private static Object[] before;
    /**
     * The order must match slots 4 to 6 of before and the properties set once the server is up.
     */
    private static final String[] SETTINGS = {"privabex.baseUrl", "privabex.connectivityHost", "privabex.connectivityPort"};

    /** Puts the host on the loader for a test class; {@link #stop()} gives the previous one back. */
    public static synchronized void start() throws Exception {
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        // A second test in the same class keeps the running server, platform and saved state. If
        // another class has put its own platform on the loader since, the setup runs again.
        if (server != null && loader.getPlatformBridge() == platform) {
            return;
        }
        // Captured before anything is replaced, so stop can put back exactly what it found.
        before = new Object[] {Gdx.app, Gdx.files, field("platformBridge").get(loader), field("currentMap").get(loader),
                System.getProperty(SETTINGS[0]), System.getProperty(SETTINGS[1]), System.getProperty(SETTINGS[2]),
                field("platformConfig").get(loader)};
        // libGDX is told not to load its native libraries, since nothing here draws.
        GdxNativesLoader.disableNativesLoading = true;
        // A fresh temporary directory for each setup. It holds the preferences file and is the
        // root for every file handle the files proxy hands out.
        File dir = java.nio.file.Files.createTempDirectory("account").toFile();
        final Lwjgl3Preferences prefs = new Lwjgl3Preferences(new Lwjgl3FileHandle(new File(dir, "prefs"), Files.FileType.Absolute));
        // no bundled files: images stay unloaded (no GL here)
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[] {Files.class},
                (p, m, a) -> m.getReturnType() == FileHandle.class ? new FileHandle(new File(dir, (String) a[0])) : null);
        // getPreferences returns the temporary preferences, and error and log go to print. Any
        // other method returns false for boolean, zero for other primitive types, and null
        // otherwise.
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
                (p, m, a) -> m.getName().equals("getPreferences") ? prefs
                        : m.getName().equals("error") || m.getName().equals("log") ? print(a)
                        : m.getReturnType() == boolean.class ? false : m.getReturnType().isPrimitive() ? 0 : null);
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // settings below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The single context "/" catches every path, including the "/play" base URL.
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // a raw request (no command: the version and property checks) is recorded as "raw"
            String type = body.contains(CMD) ? body.substring(body.indexOf(CMD) + CMD.length(), body.indexOf("Request\"")) : "raw";
            // Every body is recorded, raw ones included, before the answer is chosen. For a body
            // naming the Login request class, the type above is "Login".
            sent.add(body);
            // A reply function wins over a fixed answer. With neither, type "Login" gets a
            // LoginResponse with no fields.
            String answer = replies.containsKey(type) ? replies.get(type).apply(body)
                    : answers.getOrDefault(type, "[\"" + CMD + type + "Response\",{}]");
            // an answer "500 text" is a server failure
            int status = answer.startsWith("500 ") ? 500 : 200;
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length before the body is written.
            // close ends the exchange.
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        // No executor is set, so handlers run one at a time on the server's own thread. A reply
        // that blocks delays every later request until it returns.
        server.start();
        // The three properties point the client's base URL and connectivity check at this server.
        System.setProperty(SETTINGS[0], "http://127.0.0.1:" + server.getAddress().getPort() + "/play");
        System.setProperty(SETTINGS[1], "127.0.0.1");
        System.setProperty(SETTINGS[2], String.valueOf(server.getAddress().getPort()));
        // Links and URLs the client tries to open are recorded in alerts and urls instead.
        platform = new DesktopPlatform(true) {
            @Override
            public void openLink(String text) {
                alerts.add(text);
            }

            @Override
            public void openUrl(String url) {
                urls.add(url);
            }
        };
        field("platformBridge").set(loader, null);
        // a send another test class left waiting on its own platform would hold the queue
        Field busy = RequestDispatcher.class.getDeclaredField("busy");
        busy.setAccessible(true);
        busy.set(null, false);
        // Installed only after the dispatcher's busy flag is lowered, so the new platform's first
        // send is not held.
        loader.setPlatform(platform);
        // A config left by an earlier class is kept, and a user agent is filled in only when none
        // is set.
        if (loader.getEngineConfig() == null) {
            loader.setConfig(new EngineConfig());
        }
        if (loader.getEngineConfig().userAgent == null) {
            loader.getEngineConfig().userAgent = "Desktop test";
        }
        // The canvas and viewport are given the same 800 x 560 size.
        loader.setCanvas(new ProxyCanvas(800, 560));
        loader.setupViewport(800, 560);
        PrivabexEngineCoreLoader.getImageManager().initialize();
    }

    /** Stops the local server and gives back the libGDX host, platform, map and settings found. */
    public static synchronized void stop() throws Exception {
        // Without a running server, stop does nothing, so a second class teardown is harmless. The
        // recorded lists are not cleared here; reset does that.
        if (server == null) {
            return;
        }
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        server = null;
        Gdx.app = (Application) before[0];
        Gdx.files = (Files) before[1];
        field("platformBridge").set(PrivabexEngineCoreLoader.getInstance(), before[2]);
        field("currentMap").set(PrivabexEngineCoreLoader.getInstance(), before[3]);
        field("platformConfig").set(PrivabexEngineCoreLoader.getInstance(), before[7]);
        // A property that was absent is cleared, because System.setProperty rejects a null value.
        for (int i = 0; i < SETTINGS.length; i++) {
            if (before[4 + i] == null) {
                System.clearProperty(SETTINGS[i]);
            } else {
                System.setProperty(SETTINGS[i], (String) before[4 + i]);
            }
        }
    }

    /**
     * Looks up a private field of the loader class and opens it for start and stop.
     */
    private static Field field(String name) throws Exception {
        Field f = PrivabexEngineCoreLoader.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * libGDX passes log and error arguments as tag, message and an optional throwable. This prints
     * the message, and the third argument when it is present. Returning null serves the proxy's
     * void methods.
     */
    public static Object print(Object[] args) {
        System.out.println(args[1] + (args.length > 2 ? " " + args[2] : ""));
        return null;
    }

    /** Logged out, nothing recorded, no answers set. */
    public static void reset() {
        // Clearing both cookies logs the client out.
        CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_USERID);
        CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_USERNAME);
        alerts.clear();
        urls.clear();
        sent.clear();
        answers.clear();
        replies.clear();
        // a send an earlier test left waiting would go out first (the queue is first in, first out)
        try {
            // Emptying the queue alone is not enough. busy is lowered too, so the next send is
            // dispatched instead of waiting behind a request that is no longer pending.
            Field queue = RequestDispatcher.class.getDeclaredField("queue");
            queue.setAccessible(true);
            ((java.util.List<?>) queue.get(null)).clear();
            Field busy = RequestDispatcher.class.getDeclaredField("busy");
            busy.setAccessible(true);
            busy.set(null, false);
        } catch (ReflectiveOperationException e) {
            // The reflective failure is wrapped, so reset needs no throws clause.
            throw new IllegalStateException(e);
        }
        // a login asks for the account's purchases (none)
        answers.put("UserGetInAppPurchases", "[\"" + CMD + "UserGetInAppPurchasesResponse\",{\"iapExclusives\":[\"java.util.ArrayList\",[]]}]");
    }

    /** Runs the client's loop steps (scheduled tasks, HTTP results) until the condition holds. */
    public static void pumpUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Waits eight seconds by default.
        pumpUntil(done, 8000);
    }

    public static void pumpUntil(java.util.function.BooleanSupplier done, long millis) throws Exception {
        // Each round runs posted work, then due scheduled tasks, then delivers pending HTTP
        // results on this thread, then sleeps 10 ms. The final assertion checks the condition once
        // more, so a condition met in the last round passes.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            privabex.engine.client.PlayWorld.runPosted();
            platform.getTaskScheduler().runDueTasks();
            HttpRequestClient.deliverPending();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Matching the full class name followed by Request" keeps commands apart. sentOf("Login")
     * finds only LoginRequest bodies, not a command whose name merely starts with Login. Bodies
     * come back in the order the server received them.
     */
    public static List<String> sentOf(String type) {
        List<String> out = new ArrayList<>();
        for (String body : sent) {
            if (body.contains(CMD + type + "Request\"")) {
                out.add(body);
            }
        }
        return out;
    }

    /**
     * Looks only in the dialog's own class, not its superclasses, and sets the field's text input
     * value as a user's typing would.
     */
    public static void type(Object dialog, String field, String text) throws Exception {
        Field f = dialog.getClass().getDeclaredField(field);
        f.setAccessible(true);
        ((TextInputBase) f.get(dialog)).setValue(text);
    }

    /**
     * An open dialog that is dimmed counts as not shown.
     */
    public static boolean isShown(Widget dialog) {
        return WindowManager.getInstance().isOpen(dialog) && !dialog.isDimmed();
    }

    /** A small empty 2000 x 2000 map of the given name, the player starting in its middle. */
    public static MapMetadata metadata(String name) throws Exception {
        // Both start positions are the centre point (1000, 1000).
        MapMetadata metadata = new MapMetadata();
        metadata.mapName = name;
        metadata.xMaxFixed = 2000;
        metadata.yMaxFixed = 2000;
        metadata.playerStartPosition = new PositionAndOrientation(1000, 1000, Orientation.SOUTH);
        metadata.playerStartPositionTutorial = metadata.playerStartPosition;
        String graph = "[\"" + RouteGraph.class.getName() + "\",{\"graphRoutes\":[\"java.util.ArrayList\",[]],"
                + "\"graphConnections\":[\"java.util.ArrayList\",[]]}]";
        // Each graph is parsed separately from the same JSON, so the pedestrian and vehicle graphs
        // are distinct objects with no routes or connections.
        metadata.customMetadataObjects.pedestrianGraph = platform.getJsonMapper().readValue(graph, RouteGraph.class);
        metadata.customMetadataObjects.vehicleGraph = platform.getJsonMapper().readValue(graph, RouteGraph.class);
        return metadata;
    }

    /** The game screen on a small empty map, as the loader builds it when the player enters one. */
    public static void enterMap() throws Exception {
        // Once a screen exists, it and its state are kept for later tests, so each test sets the
        // profile values it needs.
        if (MapScreen.getInstance() != null) {
            return;
        }
        MapMetadata metadata = metadata("account");
        // The loader's profile is set, through its private setter, to the map's human player's own
        // profile before the map instance is installed.
        MapInstanceAbstract map = platform.getMapInstanceFactory().loadMap(metadata, PrivabexEngineCoreLoader.createProfile(false));
        Method setProfile = PrivabexEngineCoreLoader.class.getDeclaredMethod("setProfile", Profile.class);
        setProfile.setAccessible(true);
        setProfile.invoke(PrivabexEngineCoreLoader.getInstance(), map.getHumanPlayer().getProfile());
        PrivabexEngineCoreLoader.getInstance().setMapInstance(() -> map);
    }

    /** Runs a window's opening or closing transition to its end, as drawn frames do. */
    public static void drawTransition(Widget window) throws Exception {
        // Finishing the transition directly stands in for the frames that would otherwise draw it
        // to the end.
        Field field = Widget.class.getDeclaredField("transition");
        field.setAccessible(true);
        ((privabex.engine.client.util.transition.Transition) field.get(window)).finish();
    }

    /**
     * Searches depth first in child order and does not look inside a DialogWrapper it finds.
     */
    public static List<LayoutElement.DialogWrapper> buttons(LayoutElement element) throws Exception {
        List<LayoutElement.DialogWrapper> out = new ArrayList<>();
        if (element instanceof LayoutElement.DialogWrapper) {
            out.add((LayoutElement.DialogWrapper) element);
        } else if (element instanceof LayoutElement.LayoutContainer) {
            for (Object child : children((LayoutElement.LayoutContainer) element)) {
                out.addAll(buttons((LayoutElement) child));
            }
        }
        return out;
    }

    /**
     * Reaches the container's private child list through reflection.
     */
    public static List<?> children(LayoutElement.LayoutContainer container) throws Exception {
        Method children = LayoutElement.LayoutContainer.class.getDeclaredMethod("getChildren");
        children.setAccessible(true);
        return (List<?>) children.invoke(container);
    }

    /** The text links of a layout, in layout order. */
    public static List<TextElement.TextLink> links(LayoutElement element) throws Exception {
        // Each TextElement holds rows of parts. Only the TextLink parts are collected, row by row.
        List<TextElement.TextLink> out = new ArrayList<>();
        if (element instanceof LayoutElement.LayoutContainer) {
            for (Object child : children((LayoutElement.LayoutContainer) element)) {
                out.addAll(links((LayoutElement) child));
            }
        } else if (element instanceof TextElement) {
            Field rows = TextElement.class.getDeclaredField("rows");
            rows.setAccessible(true);
            for (List<?> row : (List<List<?>>) rows.get(element)) {
                for (Object c : row) {
                    if (c instanceof TextElement.TextLink) {
                        out.add((TextElement.TextLink) c);
                    }
                }
            }
        }
        return out;
    }
}
