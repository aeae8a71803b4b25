package privabex.engine.client;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.SharedLibraryLoader;
import com.fasterxml.jackson.databind.ObjectMapper;

import privabex.engine.client.dispatch.WorkerManager;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.HouseType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.map.RouteGraph;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.platform.android.DesktopPlatform;
import privabex.engine.client.platform.android.HttpRequestClient;
import privabex.engine.client.platform.android.LibgdxPlatform;
import privabex.engine.client.worker.message.WorkerMessage;
import privabex.engine.client.worker.message.frommain.MeasureTextResponse;
import privabex.engine.client.worker.message.fromworker.MeasureTextRequest;
import privabex.engine.client.worker.proxy.ProxyCanvas;
import privabex.engine.server.GeneratedMap;

/**
 * The play tests' world: the desktop platform and config on the loader (as DesktopLauncher and
 * GameClientApp.create set them; no GL, so no viewport), a libGDX host that only logs and keeps
 * preferences in memory, and maps built by the platform's own map factory from map metadata.
 */
public final class PlayWorld {

    private static final Map<String, Object> PREFS = new HashMap<>();

    private static boolean settingsSet;

    private PlayWorld() {
    }

    /**
     * Sets the loader up for play (again if another test class changed it): a desktop platform in
     * worker mode, where the engine draws on proxy canvases that only queue draw commands (no GL),
     * a config, the viewport, the image list, the starting shop and a finished tutorial. The game
     * server address points at this machine (nothing listens).
     */
    public static synchronized PrivabexEngineCoreLoader loader() {
        GdxNativesLoader.disableNativesLoading = true;
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        if (System.getProperty("privabex.baseUrl") == null) {
            System.setProperty("privabex.baseUrl", "http://127.0.0.1:9/");
            System.setProperty("privabex.connectivityHost", "127.0.0.1");
            settingsSet = true;
        }
        if (Gdx.app == null) {
            Gdx.app = proxy(Application.class, (name, args, type) -> {
                if (name.equals("getType")) return Application.ApplicationType.Desktop;
                if (name.equals("getPreferences")) return proxy(Preferences.class, PlayWorld::prefs);
                if (name.equals("postRunnable")) POSTED.add((Runnable) args[0]);
                return zero(type);
            });
        }
        // no image file is on hand: pictures stay unloaded (nothing draws under tests)
        Gdx.files = proxy(Files.class, (name, args, type) -> type == FileHandle.class
                ? new FileHandle(new File("/nonexistent-play-assets", (String) args[0])) : zero(type));
        if (!(loader.getPlatformBridge() instanceof LibgdxPlatform) || !((LibgdxPlatform) loader.getPlatformBridge()).isWorkerMode()) {
            try {
                Field root = PrivabexEngineCoreLoader.class.getDeclaredField("platformBridge");
                root.setAccessible(true);
                root.set(loader, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            loader.setPlatform(new DesktopPlatform(true));
        }
        if (loader.getEngineConfig() == null) {
            loader.setConfig(new EngineConfig());
        }
        loader.getEngineConfig().platformTag = PrivabexEngineCoreLoader.platformTag;
        loader.getEngineConfig().userAgent = "Desktop test";
        loader.setCanvas(new ProxyCanvas(800, 560));
        loader.setupViewport(800, 560);
        // registers the built-in image list once per image manager
        PrivabexEngineCoreLoader.getImageManager().initialize();
        // the starting shop, as the offline start sets it up (ConfigurationLoadCallback)
        loader.shopItems = new ShopItems(Arrays.asList(WeaponType.GUN, WeaponType.SHOTGUN, WeaponType.MACHINEGUN),
                Arrays.asList(AmmoType.SHOTGUNSHELLS, AmmoType.MACHINEGUNMAGAZINE),
                Arrays.asList(VehicleType.HONDA_CIVIC_1990, VehicleType.TOYOTA_COROLLA_1992), Arrays.asList(HouseType.CONDO));
        // a returning player: the tutorial was finished before
        CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE, "1");
        return loader;
    }

    /**
     * Leaves the loader as a fresh start finds it, for the test classes that follow: no game
     * screen, no platform (and so none of its timed tasks), no main loop, no stand-in files, and
     * the address settings as they were.
     */
    public static synchronized void leave() throws Exception {
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        for (String name : new String[] {"currentMap", "pendingMap", "platformBridge"}) {
            Field field = PrivabexEngineCoreLoader.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(loader, null);
        }
        GameClientApp.pendingCallback = null;
        Gdx.files = null;
        if (settingsSet) {
            System.clearProperty("privabex.baseUrl");
            System.clearProperty("privabex.connectivityHost");
            settingsSet = false;
        }
    }

    /**
     * A square map of the given size with the start at (start, start) and the given areas out of
     * bounds, loaded as the platform loads a server map (pedestrian and vehicle graphs read through
     * the platform's JSON mapper, as they come from the server).
     */
    public static MapInstanceAbstract map(int size, int start, MapArea... outOfBounds) throws Exception {
        PrivabexEngineCoreLoader loader = loader();
        MapMetadata metadata = new MapMetadata();
        metadata.mapName = "play";
        metadata.svgWidth = size;
        metadata.svgHeight = size;
        metadata.xMaxFixed = size;
        metadata.yMaxFixed = size;
        metadata.playerStartPosition = new PositionAndOrientation(start, start, Orientation.SOUTH);
        metadata.playerStartPositionTutorial = metadata.playerStartPosition;
        String graph = "[\"" + RouteGraph.class.getName() + "\",{\"graphRoutes\":[\"java.util.ArrayList\",[]],"
                + "\"graphConnections\":[\"java.util.ArrayList\",[]]}]";
        metadata.customMetadataObjects.pedestrianGraph = ((LibgdxPlatform) loader.getPlatformBridge()).getJsonMapper().readValue(graph, RouteGraph.class);
        metadata.customMetadataObjects.vehicleGraph = ((LibgdxPlatform) loader.getPlatformBridge()).getJsonMapper().readValue(graph, RouteGraph.class);
        for (MapArea area : outOfBounds) {
            metadata.customMetadataObjects.outOfBoundsAreas.add(area);
        }
        Profile profile = PrivabexEngineCoreLoader.createProfile(false);
        return loader.getPlatformBridge().getMapInstanceFactory().loadMap(metadata, profile);
    }

    /**
     * The game server stand-in's generated map (privabex.serverMap=generated), handed through the
     * platform's JSON mapper as it comes from the server and loaded by the platform's map factory.
     */
    public static MapInstanceAbstract generatedMap() throws Exception {
        PrivabexEngineCoreLoader loader = loader();
        ObjectMapper json = ((LibgdxPlatform) loader.getPlatformBridge()).getJsonMapper();
        MapMetadata metadata = json.readValue(json.writeValueAsString(GeneratedMap.metadata("play")), MapMetadata.class);
        return loader.getPlatformBridge().getMapInstanceFactory().loadMap(metadata, PrivabexEngineCoreLoader.createProfile(false));
    }

    /** The game screen on the map, as the loader builds it when the player enters a map. */
    public static MapScreen screen(MapInstanceAbstract map) {
        PrivabexEngineCoreLoader loader = loader();
        loader.setProfile(map.getHumanPlayer().getProfile());
        loader.setMapInstance(() -> map);
        return MapScreen.getInstance();
    }

    /**
     * Runs the engine's frames for the given time, as GameClientApp's update and the loader's main
     * loop do each frame (drawing aside): the platform's due timed tasks, the tasks queued for the
     * main loop, then the game screen's entity tasks.
     */
    /**
     * The work posted with Gdx.app.postRunnable (a picture loaded on a loader thread, its waiting
     * callbacks) runs on the render thread's next frame, as libGDX runs it: never on the loader
     * threads, side by side with the game's own work.
     */
    private static final java.util.Queue<Runnable> POSTED = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /**
     * The render thread's share of a frame: the work posted to it since the last one. A failure in
     * it is printed and the frame goes on, as the loader thread that ran it did before (a picture's
     * size report to a worker host that a test has not set up).
     */
    public static void runPosted() {
        for (Runnable posted; (posted = POSTED.poll()) != null; ) {
            try {
                posted.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void runFrames(long millis) throws Exception {
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        Field field = PrivabexEngineCoreLoader.class.getDeclaredField("pendingTasks");
        field.setAccessible(true);
        List<Callback> pending = (List<Callback>) field.get(loader);
        long end = System.currentTimeMillis() + millis;
        do {
            runPosted();
            ((LibgdxPlatform) loader.getPlatformBridge()).getTaskScheduler().runDueTasks();
            WindowManager.getInstance().processPending();
            List<Callback> todo;
            synchronized (pending) {
                todo = new ArrayList<>(pending);
                pending.clear();
            }
            for (Callback task : todo) {
                task.perform();
            }
            MapScreen screen = loader.getMapScreen();
            if (screen != null) {
                screen.updateEntities();
            }
            Thread.sleep(16);
        } while (System.currentTimeMillis() < end);
    }

    private interface Answer {
        Object answer(String name, Object[] args, Class<?> type);
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(PlayWorld.class.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> answer.answer(method.getName(), args, method.getReturnType())));
    }

    @SuppressWarnings("unchecked")
    private static Object prefs(String name, Object[] args, Class<?> type) {
        if (name.startsWith("put") && args.length == 2) PREFS.put((String) args[0], args[1]);
        else if (name.equals("put")) PREFS.putAll((Map<String, Object>) args[0]);
        else if (name.equals("contains")) return PREFS.containsKey(args[0]);
        else if (name.equals("remove")) PREFS.remove(args[0]);
        else if (name.equals("get")) return PREFS;
        else if (name.startsWith("get")) {
            Object value = PREFS.get(args[0]);
            return value != null ? value : args.length > 1 ? args[1] : zero(type);
        }
        return zero(type);
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        return null;
    }

    /**
     * The asset host stood in by files: the bundled art, a 1x1 picture for each sheet or slice it
     * lacks, and for each sprite atlas one 1x1 frame per direction of every picture registered in
     * its folder.
     */
    public static FileHandle asset(String path) throws Exception {
        File file = new File("target/classes", path);
        if (!file.exists() && path.matches(".*[.](png|jpg)")) {
            file = new File("target/classes/gfx/blank.png");
        } else if (!file.exists() && path.endsWith(".txt")) {
            String folder = path.substring(0, path.lastIndexOf('/') + 1);
            StringBuilder atlas = new StringBuilder();
            Field assets = ImageManager.class.getDeclaredField("imageAssets");
            assets.setAccessible(true);
            ((ImageManager.AssetsMap<AssetLoader.AssetEntry>) assets.get(PrivabexEngineCoreLoader.getImageManager())).visit(entry -> {
                if (entry.getPath().startsWith(folder) && entry.getPath().endsWith(".png")) {
                    atlas.append(entry.getPath().substring(folder.length())).append('\n');
                    for (Orientation o : Orientation.values()) {
                        atlas.append(o.name().toLowerCase()).append("_f.0\nsize: 1, 1\norig: 1, 1\n");
                    }
                }
            });
            file = File.createTempFile("sprite_atlas", ".txt");
            file.deleteOnExit();
            java.nio.file.Files.writeString(file.toPath(), atlas);
        }
        return new FileHandle(file);
    }

    public interface FileAnswer {
        Object answer(String name, Object[] args) throws Exception;
    }

    /** A stand-in whose methods answer files through the given answer, zero, false or null. */
    public static <T> T stub(Class<T> type, FileAnswer answer) {
        return type.cast(Proxy.newProxyInstance(PlayWorld.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Class<?> r = method.getReturnType();
            if (r == FileHandle.class) return answer.answer(method.getName(), args);
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            return r == double.class ? (Object) 0d : null;
        }));
    }

    /**
     * Pictures load through the asset loader from then on (no GL here): libGDX's desktop natives
     * decode the stand-in files of {@link #asset}, a GL stand-in takes the uploads, the uploads
     * the loader posts run with the next frame ({@link #runPosted}), and the host side of the worker channel (GameClientApp's,
     * drawing on GL) measures text and hands the engine the answers to its requests.
     */
    public static void pictures() throws Exception {
        new SharedLibraryLoader().load("gdx");
        Gdx.files = stub(Files.class, (name, args) -> asset((String) args[0]));
        Gdx.gl = stub(GL20.class, (name, args) -> null);
        Gdx.graphics = stub(Graphics.class, (name, args) -> null);
        Application app = Gdx.app;
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
                (p, m, a) -> {
                    if (m.getName().equals("postRunnable")) {
                        POSTED.add((Runnable) a[0]);
                        return null;
                    }
                    return m.invoke(app, a);
                });
        Field host = WorkerManager.class.getDeclaredField("host");
        host.setAccessible(true);
        LibgdxPlatform platform = (LibgdxPlatform) PrivabexEngineCoreLoader.getInstance().getPlatformBridge();
        host.set(WorkerManager.getInstance(), Proxy.newProxyInstance(WorkerManager.EngineHost.class.getClassLoader(),
                new Class<?>[] {WorkerManager.EngineHost.class}, (p, m, a) -> {
                    if (m.getName().equals("send") && !TextUtils.isBlank(((WorkerMessage) a[0]).getCorrelationId())) {
                        // an answer to the engine's request
                        platform.getMessageQueue().enqueue((WorkerMessage) a[0]);
                    } else if (m.getName().equals("request") && a[0] instanceof MeasureTextRequest) {
                        // text measured as 7 px a character
                        return new MeasureTextResponse((MeasureTextRequest) a[0], 7 * ((MeasureTextRequest) a[0]).getText().length());
                    }
                    return null;
                }));
    }

    /**
     * Runs frames as GameClientApp and the loader run them (the engine's frames of
     * {@link #runFrames}, the worker messages both ways, the HTTP results) until the condition
     * holds.
     */
    public static void runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("in time", System.currentTimeMillis() < end);
            runFrames(16);
            ((LibgdxPlatform) PrivabexEngineCoreLoader.getInstance().getPlatformBridge()).getMessageQueue().processPending();
            WorkerManager.getInstance().flush();
            HttpRequestClient.deliverPending();
        }
    }

    /**
     * The game screen's pictures loaded as the loader loads them before a map starts (the map's
     * characters' poses and faces among them), with {@link #pictures}.
     */
    public static void loadState(MapScreen screen) throws Exception {
        pictures();
        boolean[] loaded = new boolean[1];
        AssetLoader.instance.loadForState(MapScreen.createGameState(screen.getPlayer().getProfile(), screen.getMap(), false),
                new AssetLoader.ProgressCallback() {
                    public void onProgress(float percentage) { }
                    public void onDone() { loaded[0] = true; }
                }, false);
        runUntil(() -> loaded[0], 30000);
    }
}
