package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.fasterxml.jackson.databind.exc.InvalidTypeIdException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.map.RouteGraph;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.domain.message.command.GamestateUpdateResponse;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.DesktopPlatform;
import privabex.engine.client.platform.android.HttpRequestClient;
import privabex.engine.client.platform.android.LibgdxPlatform;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.worker.proxy.ProxyCanvas;

/**
 * J52 save the game: MapScreen's save (refresh2, as after a purchase) keeps the profile in the local
 * save file, sends it to the game server (a local HttpServer answering what this test sets) and
 * applies the answer. The desktop platform in worker mode (no GL) on a small map of its own.
 */
public class SaveGameJobsTest {
    private static final Map<String, Object> PREFS = new HashMap<>();

    @Test
    public void saveKeepsTheProfileLocallyAndOnTheServerThenAppliesTheServersIds() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        withLocalServer(received::set, (screen, answer) -> {
            DesktopPlatform platform = platform();
            Profile profile = screen.getPlayer().getProfile();
            profile.setCash(4321);
            profile.setDrugs(77);
            CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_USERID, "42");
            // the server stores the new profile under database id 77
            GamestateUpdateResponse response = new GamestateUpdateResponse();
            Map<Long, Long> ids = new HashMap<>();
            ids.put(profile.getUnpersistedId(), 77L);
            field(GamestateUpdateResponse.class, "databaseIds").set(response, ids);
            answer.set(platform.getJsonMapper().writer().writeValueAsString(response));

            screen.refresh2();
            GamestateUpdateRequest stored = null;
            for (int i = 0; i < 200 && stored == null; i++) {
                Thread.sleep(20);
                stored = platform.loadGamestateUpdate(42L);
            }
            assertNotNull("the local save is written", stored);
            assertEquals(4321, stored.getProfile().getCash());
            assertEquals(77, stored.getProfile().getDrugs());

            // the game loop's part: run due tasks and hand finished requests to their handlers
            for (int i = 0; i < 300 && profile.getUserId() == null; i++) {
                platform.getTaskScheduler().runDueTasks();
                HttpRequestClient.deliverPending();
                Thread.sleep(20);
            }
            GamestateUpdateRequest sent = platform.getJsonMapper().readValue(received.get(), GamestateUpdateRequest.class);
            assertEquals(4321, sent.getProfile().getCash());
            assertEquals(77, sent.getProfile().getDrugs());
            assertEquals(profile.getName(), sent.getProfile().getName());
            // the new profile now belongs to the user, and the local copy is dropped once the server has it
            assertEquals(Long.valueOf(42L), profile.getUserId());
            assertNull(platform.loadGamestateUpdate(42L));
        });
    }

    /**
     * A local save that this version can no longer read (written by a version with a field this one
     * does not have) is reported and set aside, and loading goes on without it instead of failing.
     */
    @Test
    public void aLocalSaveThatNoLongerReadsIsSetAsideInsteadOfFailing() throws Exception {
        DesktopPlatform platform = platform();
        Files assets = Gdx.files;
        File saves = java.nio.file.Files.createTempDirectory("saves").toFile();
        Gdx.files = (Files) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Files.class},
                (self, method, args) -> method.getName().equals("local")
                        ? new FileHandle(new File(saves, (String) args[0])) : method.invoke(assets, args));
        // the other version's client writes its save as this one does, with one field more
        DesktopPlatform otherVersion = new DesktopPlatform(true) {
            @Override
            public byte[] encodeGamestateUpdate(GamestateUpdateRequest update) {
                String json = new String(super.encodeGamestateUpdate(update), StandardCharsets.UTF_8);
                return json.replaceFirst("\\{", "{\"retiredField\":1,").getBytes(StandardCharsets.UTF_8);
            }
        };
        try {
            GamestateUpdateRequest update = new GamestateUpdateRequest(new Profile(), new java.util.HashSet<>(),
                    new java.util.HashSet<>(), new java.util.HashSet<>(), new java.util.ArrayList<>());
            update.setUserId(43L);
            otherVersion.saveGamestateUpdate(update);
            for (int i = 0; i < 200 && saves.list().length == 0; i++) {
                Thread.sleep(20);
            }
            assertEquals(1, saves.list().length);
            String saveName = saves.list()[0];

            assertNull(platform.loadGamestateUpdate(43L));
            // kept as a backup beside it, and gone from its place, so the next start does not meet it again
            assertEquals(1, saves.list().length);
            assertFalse(new File(saves, saveName).exists());
        } finally {
            ((java.util.List<?>) field(RequestDispatcher.class, "queue").get(null)).clear();
            field(RequestDispatcher.class, "busy").set(null, false);
            Gdx.files = assets;
        }
    }

    /**
     * Saves and messages name the class of each value; a name outside the game's own classes,
     * collections, maps and arrays (here a plain Date) is refused instead of built.
     */
    @Test
    public void aClassNameOutsideTheGamesTypesIsNotRead() {
        assertThrows(InvalidTypeIdException.class, () -> platform().getJsonMapper().readValue("[\"java.util.Date\",0]", Object.class));
    }

    @Test
    public void savesMadeWhileOneIsOnItsWayReachTheServerInTheOrderMade() throws Exception {
        java.util.List<Integer> cashReceived = new java.util.concurrent.CopyOnWriteArrayList<>();
        withLocalServer(body -> cashReceived.add(platform().getJsonMapper().readValue(body, GamestateUpdateRequest.class).getProfile().getCash()),
                (screen, answer) -> {
            DesktopPlatform platform = platform();
            Profile profile = screen.getPlayer().getProfile();
            CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_USERID, "42");
            GamestateUpdateResponse response = new GamestateUpdateResponse();
            field(GamestateUpdateResponse.class, "databaseIds").set(response, new HashMap<Long, Long>());
            answer.set(platform.getJsonMapper().writer().writeValueAsString(response));
            // three saves in a row (cash 100, 200, 300): the first goes out, the other two wait
            for (int cash = 100; cash <= 300; cash += 100) {
                profile.setCash(cash);
                screen.refresh2();
            }
            for (int i = 0; i < 300 && cashReceived.size() < 3; i++) {
                platform.getTaskScheduler().runDueTasks();
                HttpRequestClient.deliverPending();
                Thread.sleep(20);
            }
            assertEquals("the server keeps the newest save last", java.util.Arrays.asList(100, 200, 300), cashReceived);
        });
    }

    /** Entering another map releases the screen before it; that screen's two-second heartbeat stops with it. */
    @Test
    public void theScreenLeftForAnotherMapStopsItsHeartbeat() throws Exception {
        withLocalServer(body -> { }, (screen, answer) -> {
            privabex.engine.client.platform.GameLoop heartbeat =
                    (privabex.engine.client.platform.GameLoop) field(MapScreen.class, "heartbeatLoop").get(screen);
            screen();
            assertFalse("the left screen's heartbeat loop still runs", heartbeat.isRunning());
        });
    }

    private interface Request {
        void take(String body) throws java.io.IOException;
    }

    private interface Job {
        void run(MapScreen screen, AtomicReference<String> answer) throws Exception;
    }

    /**
     * Runs the job on the game screen against a local game server (its address and the online check
     * in the settings) that hands each request's body to onRequest and answers what the job sets; the
     * save file goes to a folder of the job's own. Settings and files are put back after it.
     */
    private void withLocalServer(Request onRequest, Job job) throws Exception {
        DesktopPlatform platform = platform();
        Files assets = Gdx.files;
        File saves = java.nio.file.Files.createTempDirectory("saves").toFile();
        Gdx.files = (Files) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Files.class},
                (self, method, args) -> method.getName().equals("local")
                        ? new FileHandle(new File(saves, (String) args[0])) : method.invoke(assets, args));
        AtomicReference<String> answer = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            onRequest.take(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = answer.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        Map<String, String> settings = new HashMap<>();
        settings.put("privabex.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/play");
        settings.put("privabex.connectivityHost", "127.0.0.1");
        settings.put("privabex.connectivityPort", String.valueOf(server.getAddress().getPort()));
        Map<String, String> before = new HashMap<>();
        settings.forEach((key, value) -> before.put(key, System.setProperty(key, value)));
        try {
            // as in a fresh process: no loop task, queued request or cached online check left by an earlier test
            leaveNoTasks(platform);
            job.run(screen(), answer);
        } finally {
            CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_USERID);
            // and none to the tests after this one
            leaveNoTasks(platform);
            server.stop(0);
            before.forEach((key, value) -> {
                if (value == null) System.clearProperty(key); else System.setProperty(key, value);
            });
            Gdx.files = assets;
        }
    }

    private static void leaveNoTasks(DesktopPlatform platform) throws Exception {
        platform.getTaskScheduler().cancelAll();
        ((java.util.List<?>) field(RequestDispatcher.class, "queue").get(null)).clear();
        field(RequestDispatcher.class, "busy").set(null, false);
        field(LibgdxPlatform.class, "lastConnectivityCheck").set(platform, 0L);
    }

    /** The desktop platform as DesktopLauncher and GameClientApp.create join it, in worker mode (no GL). */
    private static DesktopPlatform platform() {
        GdxNativesLoader.disableNativesLoading = true;
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        if (loader.getPlatformBridge() == null) {
            Gdx.app = proxy(Application.class, (name, args) -> {
                if (name.equals("getType")) return Application.ApplicationType.Desktop;
                if (name.equals("getPreferences")) return proxy(Preferences.class, SaveGameJobsTest::prefs);
                if (name.equals("postRunnable")) ((Runnable) args[0]).run();
                return null;
            });
            Gdx.files = proxy(Files.class, (name, args) -> new FileHandle(new File("/nonexistent-assets", (String) args[0])));
            loader.setPlatform(new DesktopPlatform(true));
            if (loader.getEngineConfig() == null) {
                loader.setConfig(new EngineConfig());
            }
            loader.getEngineConfig().platformTag = PrivabexEngineCoreLoader.platformTag;
            loader.getEngineConfig().userAgent = "Desktop test";
            loader.setCanvas(new ProxyCanvas(800, 560));
            loader.setupViewport(800, 560);
            PrivabexEngineCoreLoader.getImageManager().initialize();
        }
        return (DesktopPlatform) loader.getPlatformBridge();
    }

    /** A small map loaded by the platform's map factory, and the game screen on it, as the loader enters a map. */
    private static MapScreen screen() throws Exception {
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        MapMetadata metadata = new MapMetadata();
        metadata.mapName = "save";
        metadata.xMaxFixed = 1000;
        metadata.yMaxFixed = 1000;
        metadata.playerStartPosition = new PositionAndOrientation(200, 200, Orientation.SOUTH);
        metadata.playerStartPositionTutorial = metadata.playerStartPosition;
        String graph = "[\"" + RouteGraph.class.getName() + "\",{\"graphRoutes\":[\"java.util.ArrayList\",[]],"
                + "\"graphConnections\":[\"java.util.ArrayList\",[]]}]";
        DesktopPlatform platform = (DesktopPlatform) loader.getPlatformBridge();
        metadata.customMetadataObjects.pedestrianGraph = platform.getJsonMapper().readValue(graph, RouteGraph.class);
        metadata.customMetadataObjects.vehicleGraph = platform.getJsonMapper().readValue(graph, RouteGraph.class);
        MapInstanceAbstract map = platform.getMapInstanceFactory().loadMap(metadata, PrivabexEngineCoreLoader.createProfile(false));
        loader.setProfile(map.getHumanPlayer().getProfile());
        loader.setMapInstance(() -> map);
        return MapScreen.getInstance();
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private interface Answer {
        Object answer(String name, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(SaveGameJobsTest.class.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> {
                    Object value = answer.answer(method.getName(), args);
                    Class<?> t = method.getReturnType();
                    if (value != null || !t.isPrimitive() || t == void.class) return value;
                    return t == boolean.class ? (Object) false : t == long.class ? (Object) 0L
                            : t == float.class ? (Object) 0f : t == double.class ? (Object) 0d : (Object) 0;
                }));
    }

    private static Object prefs(String name, Object[] args) {
        if (name.startsWith("put") && args.length == 2) PREFS.put((String) args[0], args[1]);
        else if (name.equals("contains")) return PREFS.containsKey(args[0]);
        else if (name.equals("remove")) PREFS.remove(args[0]);
        else if (name.startsWith("get") && args != null && args.length > 0) {
            Object value = PREFS.get(args[0]);
            return value != null ? value : args.length > 1 ? args[1] : null;
        }
        return null;
    }
}
