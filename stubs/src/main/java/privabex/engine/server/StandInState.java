package privabex.engine.server;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.ForceAppliedResults;
import privabex.engine.client.domain.entity.HouseType;
import privabex.engine.client.domain.entity.MapState;
import privabex.engine.client.domain.entity.MessageAnnouncement;
import privabex.engine.client.domain.entity.Persistable;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.message.StacktraceItem;
import privabex.engine.client.domain.map.RouteGraph;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.message.command.ConfigurationGetRequest;
import privabex.engine.client.domain.message.command.ConfigurationGetResponse;
import privabex.engine.client.domain.message.command.ExceptionLogCommandRequest;
import privabex.engine.client.domain.message.command.ExceptionLogCommandResponse;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.domain.message.command.GamestateUpdateResponse;
import privabex.engine.client.domain.message.command.HeartbeatRequest;
import privabex.engine.client.domain.message.command.HeartbeatResponse;
import privabex.engine.client.domain.message.command.HighscoreSubmitRequest;
import privabex.engine.client.domain.message.command.HighscoreSubmitResponse;
import privabex.engine.client.domain.message.command.Request;
import privabex.engine.client.domain.message.command.Response;

/**
 * Part of the stand-in for the game server: what it keeps in memory for the run, and the answer to
 * each command, built from what the command carries and what is stored.
 */
class StandInState {
    /** how long after its last heartbeat a player counts as online */
    private static final long ONLINE_MS = 60000L;
    /** how long a saved state counts for the recent highscores */
    private static final long RECENT_MS = 30L * 24 * 3600 * 1000;
    /** how many entries a highscore list holds */
    private static final int LIST_SIZE = 10;

    private long lastId;
    /** saved game states (profiles with their map state) by profile id */
    private final Map<Long, Profile> profiles = new HashMap<>();
    /** when each profile was last saved */
    private final Map<Long, Long> saved = new HashMap<>();
    /** highscore entries by profile id: from the saved states and from HighscoreSubmit */
    private final Map<Long, HighscoreList.Highscore> scores = new HashMap<>();
    /** last heartbeat per profile id */
    private final Map<Long, Long> seen = new HashMap<>();
    /** the heartbeat's figures per profile id (respect, dealers online) */
    private final Map<Long, HeartbeatRequest> beats = new HashMap<>();

    synchronized Response answer(Request request) throws Exception {
        if (request instanceof ConfigurationGetRequest) return configurationGet((ConfigurationGetRequest) request);
        if (request instanceof GamestateUpdateRequest) return gamestateUpdate((GamestateUpdateRequest) request);
        if (request instanceof HighscoreSubmitRequest) return highscoreSubmit((HighscoreSubmitRequest) request);
        if (request instanceof HeartbeatRequest) return heartbeat((HeartbeatRequest) request);
        if (request instanceof ExceptionLogCommandRequest) return exceptionLog((ExceptionLogCommandRequest) request);
        throw new IllegalArgumentException("The stand-in has no answer to " + request.getClass().getName());
    }

    // ---- configuration, saves, highscores

    private Response configurationGet(ConfigurationGetRequest request) throws Exception {
        Profile profile = profiles.get(request.getProfileId());
        Profile local = get(request, "unregisteredLocalState");
        if (profile == null && local != null) {
            // a guest's own state, sent along: kept as its saved state
            store(local, new HashMap<>());
            profile = local;
        }
        if (profile == null) {
            // a new guest: the client's own new profile, with an id and an empty map state
            profile = PrivabexEngineCoreLoader.createProfile(false);
            set(profile, "id", ++lastId);
            System.out.println("New guest profile " + profile.getId() + " (" + profile.getName() + ")");
            store(profile, new HashMap<>());
        }
        String mapName = get(request, "defaultMapName");
        if (profile.getMapState() == null) {
            profile.setMapState(new MapState(0L, new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(),
                    new ArrayList<>(), mapName, new HashSet<>()));
        }
        String stateMap = profile.getMapState() != null ? get(profile.getMapState(), "mapName") : null;
        MapMetadata metadata = metadata(stateMap != null ? stateMap : mapName);
        List<privabex.engine.client.domain.entity.Message> messages = new ArrayList<>();
        String announcement = StandInServer.setting("privabex.serverAnnouncement", null);
        if (announcement != null) {
            MessageAnnouncement message = new MessageAnnouncement();
            set(message, "text", announcement);
            set(message, "time", System.currentTimeMillis());
            messages.add(message);
        }
        // the shop offers what the client's own types name
        ShopItems shop = new ShopItems(constants(WeaponType.class), constants(AmmoType.class),
                constants(VehicleType.class), constants(HouseType.class));
        return new ConfigurationGetResponse(metadata, highscores(false), highscores(true),
                new ArrayList<>(Arrays.asList(profile)), false, shop, messages,
                new ForceAppliedResults(new ArrayList<>(), new ArrayList<>()));
    }

    private Response gamestateUpdate(GamestateUpdateRequest request) throws Exception {
        Map<Long, Long> ids = new HashMap<>();
        Profile profile = request.getProfile();
        if (profile.getUserId() == null && request.getUserId() > 0) {
            profile.setUserId(request.getUserId());
        }
        store(profile, ids);
        GamestateUpdateResponse response = new GamestateUpdateResponse();
        set(response, "databaseIds", ids);
        HighscoreList allTime = highscores(false);
        set(response, "hasHighscore", allTime.getScores().contains(scores.get(profile.getId())));
        set(response, "highscoresAllTime", allTime);
        set(response, "highscoresRecent", highscores(true));
        return response;
    }

    private Response highscoreSubmit(HighscoreSubmitRequest request) throws Exception {
        HighscoreList.Highscore highscore = get(request, "highscore");
        scores.put(highscore.getProfileId(), highscore);
        saved.put(highscore.getProfileId(), System.currentTimeMillis());
        HighscoreSubmitResponse response = new HighscoreSubmitResponse();
        set(response, "highscoresAllTime", highscores(false));
        set(response, "highscoresMonth", highscores(true));
        return response;
    }

    /**
     * A map as the client's own files describe it: as many sections across and down as it has
     * background slices (named by the client's MapInstanceAbstract.buildSliceUrls), each of the
     * client's slice size; no routes, areas or props; the start in its middle.
     */
    private static MapMetadata metadata(String mapName) throws Exception {
        int w = MapInstanceAbstract.getChunkWidth(), h = MapInstanceAbstract.getChunkHeight();
        int across = 0, down = 0;
        while (slice(mapName, across + 1, 1)) across++;
        while (slice(mapName, 1, down + 1)) down++;
        MapMetadata metadata = new MapMetadata();
        metadata.mapName = mapName;
        metadata.svgWidth = w;
        metadata.svgHeight = h;
        metadata.svgHorizontalSections = across;
        metadata.svgVerticalSections = down;
        metadata.playerStartPosition = new PositionAndOrientation(0, 0, Orientation.NORTH);
        metadata.playerStartPositionTutorial = metadata.playerStartPosition;
        metadata.customMetadataObjects.pedestrianGraph = new RouteGraph();
        metadata.customMetadataObjects.vehicleGraph = new RouteGraph();
        for (RouteGraph graph : Arrays.asList(metadata.customMetadataObjects.pedestrianGraph, metadata.customMetadataObjects.vehicleGraph)) {
            set(graph, "graphRoutes", new ArrayList<>());
            set(graph, "graphConnections", new ArrayList<>());
        }
        return metadata;
    }

    /** Whether the client's resources hold the background slice at column x, row y (from 1). */
    private static boolean slice(String mapName, int x, int y) {
        int w = MapInstanceAbstract.getChunkWidth(), h = MapInstanceAbstract.getChunkHeight();
        String url = MapInstanceAbstract.buildSliceUrls(0, 0, x * w, y * h, mapName, "jpg", null)[x - 1][y - 1];
        return url != null && StandInState.class.getResource(url) != null;
    }

    /** Keeps a profile as its saved state: new persistables in it get ids (told back in ids). */
    private void store(Profile profile, Map<Long, Long> ids) throws Exception {
        assignIds(profile, ids, new IdentityHashMap<>());
        profiles.put(profile.getId(), profile);
        saved.put(profile.getId(), System.currentTimeMillis());
        scores.put(profile.getId(), highscore(profile));
    }

    /** The highscore entry of a saved state. */
    private static HighscoreList.Highscore highscore(Profile profile) {
        List<VehicleType> cars = new ArrayList<>();
        if (profile.getCars() != null) {
            for (Vehicle car : profile.getCars()) cars.add(car.getType());
        }
        return new HighscoreList.Highscore(profile.getId(), profile.getName(), profile.getRespect(), cars,
                profile.getPlayerHomeProperty(), null, null, profile.getNameChanges());
    }

    /** The stored entries ranked by respect, all of them or those saved recently. */
    private HighscoreList highscores(boolean recent) {
        List<HighscoreList.Highscore> list = new ArrayList<>();
        for (Map.Entry<Long, HighscoreList.Highscore> entry : scores.entrySet()) {
            if (!recent || System.currentTimeMillis() - saved.getOrDefault(entry.getKey(), 0L) < RECENT_MS) {
                list.add(entry.getValue());
            }
        }
        list.sort(Comparator.comparingInt(HighscoreList.Highscore::getRespect).reversed());
        return new HighscoreList(new ArrayList<>(list.subList(0, Math.min(LIST_SIZE, list.size()))));
    }

    // ---- heartbeat

    private Response heartbeat(HeartbeatRequest request) throws Exception {
        long me = request.getProfileId();
        seen.put(me, System.currentTimeMillis());
        beats.put(me, request);
        List<TargetInfo> targets = new ArrayList<>();
        List<TargetInfo> dealers = new ArrayList<>();
        for (Map.Entry<Long, Long> entry : seen.entrySet()) {
            if (entry.getKey() != me && System.currentTimeMillis() - entry.getValue() < ONLINE_MS) {
                TargetInfo target = target(entry.getKey());
                if (target == null) continue;
                targets.add(target);
                if (Boolean.TRUE.equals(get(beats.get(entry.getKey()), "onlineDealer"))) dealers.add(target);
            }
        }
        System.out.println("Heartbeat from profile " + me + ": " + (targets.size() + 1) + " online");
        HeartbeatResponse response = new HeartbeatResponse();
        set(response, "correlationId", get(request, "correlationId"));
        set(response, "onlineTargets", targets);
        set(response, "onlineDealers", dealers);
        set(response, "incomingMissions", new ArrayList<>());
        set(response, "tradeAsks", new ArrayList<>());
        set(response, "missionResults", new ArrayList<>());
        set(response, "messages", new ArrayList<>());
        set(response, "facebookDiscussionMessages", new ArrayList<>());
        return response;
    }

    /** Another player as a target: its saved state and its last heartbeat's figures. */
    private TargetInfo target(long profileId) throws Exception {
        Profile profile = profiles.get(profileId);
        if (profile == null) return null;
        HighscoreList.Highscore entry = highscore(profile);
        HeartbeatRequest beat = beats.get(profileId);
        boolean dealer = beat != null && Boolean.TRUE.equals(get(beat, "onlineDealer"));
        return new TargetInfo(profileId, profile.getName(), profile.getRespect(), entry.getCars(), entry.getHome(),
                null, null, 0, false, dealer ? profile.getWorkers().size() : 0, profile.getSoldiers().size(),
                profile.getNameChanges());
    }

    // ---- exception log

    private Response exceptionLog(ExceptionLogCommandRequest request) throws Exception {
        System.out.println("Client exception (profile " + request.getProfileId() + ", user " + request.getUserId() + "): "
                + get(request, "additionalClientInfo"));
        if (request.getStacktraceItems() != null) {
            for (StacktraceItem item : request.getStacktraceItems()) {
                System.out.println("    " + (item.string != null ? item.string : "at " + item.stacktraceElement));
            }
        }
        return new ExceptionLogCommandResponse();
    }

    // ---- helpers

    /** The named instances a type of the client declares (its public static fields of that type). */
    private static <T> List<T> constants(Class<T> type) throws Exception {
        List<T> list = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) list.add(type.cast(field.get(null)));
        }
        return list;
    }

    /** Gives every persistable in the graph without an id a new one; ids maps its temporary id to it. */
    private void assignIds(Object object, Map<Long, Long> ids, Map<Object, Boolean> visited) throws Exception {
        if (object == null || visited.put(object, true) != null) return;
        if (object instanceof Collection) {
            for (Object item : (Collection<?>) object) assignIds(item, ids, visited);
            return;
        }
        if (object instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                assignIds(entry.getKey(), ids, visited);
                assignIds(entry.getValue(), ids, visited);
            }
            return;
        }
        if (!object.getClass().getName().startsWith("privabex.") || object.getClass().isEnum()) return;
        if (object instanceof Persistable && ((Persistable) object).getId() == 0L) {
            long id = ++lastId;
            ids.put(((Persistable) object).getUnpersistedId(), id);
            set(object, "id", id);
        }
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || field.getType().isPrimitive()) continue;
                field.setAccessible(true);
                assignIds(field.get(object), ids, visited);
            }
        }
    }

    /** A field of one of the client's objects, which mostly have no accessor (as Jackson reads them). */
    @SuppressWarnings("unchecked")
    static <T> T get(Object object, String name) throws Exception {
        return (T) field(object.getClass(), name).get(object);
    }

    static void set(Object object, String name, Object value) throws Exception {
        field(object.getClass(), name).set(object, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            try {
                Field field = t.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
}
