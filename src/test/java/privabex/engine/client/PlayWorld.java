package privabex.engine.client;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.GdxNativesLoader;

import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.map.RouteGraph;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.DesktopPlatform;

/**
 * The play tests' world: the desktop platform and config on the loader (as DesktopLauncher and
 * GameClientApp.create set them; no GL, so no viewport), a libGDX host that only logs and keeps
 * preferences in memory, and maps built by the platform's own map factory from map metadata.
 */
public final class PlayWorld {

    private static final Map<String, Object> PREFS = new HashMap<>();

    private PlayWorld() {
    }

    /** Starts the loader once; the game server address points at this machine (nothing listens). */
    public static synchronized PrivabexEngineCoreLoader loader() {
        GdxNativesLoader.disableNativesLoading = true;
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        if (loader.getPlatformBridge() == null) {
            System.setProperty("privabex.baseUrl", "http://127.0.0.1:9/");
            System.setProperty("privabex.connectivityHost", "127.0.0.1");
            Gdx.app = proxy(Application.class, (name, args, type) -> {
                if (name.equals("getType")) return Application.ApplicationType.Desktop;
                if (name.equals("getPreferences")) return proxy(Preferences.class, PlayWorld::prefs);
                if (name.equals("postRunnable")) ((Runnable) args[0]).run();
                return zero(type);
            });
            loader.setPlatform(new DesktopPlatform(false));
            EngineConfig config = new EngineConfig();
            config.platformTag = PrivabexEngineCoreLoader.platformTag;
            config.userAgent = "Desktop test";
            loader.setConfig(config);
        }
        return loader;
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
        metadata.xMaxFixed = size;
        metadata.yMaxFixed = size;
        metadata.playerStartPosition = new PositionAndOrientation(start, start, Orientation.SOUTH);
        metadata.playerStartPositionTutorial = metadata.playerStartPosition;
        String graph = "[\"" + RouteGraph.class.getName() + "\",{\"graphRoutes\":[\"java.util.ArrayList\",[]],"
                + "\"graphConnections\":[\"java.util.ArrayList\",[]]}]";
        metadata.customMetadataObjects.pedestrianGraph = ((DesktopPlatform) loader.getPlatformBridge()).getJsonMapper().readValue(graph, RouteGraph.class);
        metadata.customMetadataObjects.vehicleGraph = ((DesktopPlatform) loader.getPlatformBridge()).getJsonMapper().readValue(graph, RouteGraph.class);
        for (MapArea area : outOfBounds) {
            metadata.customMetadataObjects.outOfBoundsAreas.add(area);
        }
        Profile profile = PrivabexEngineCoreLoader.createProfile(false);
        return loader.getPlatformBridge().getMapData().loadMap(metadata, profile);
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
}
