package privabex.engine.server;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.RemoteMapState;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.ForceAppliedResults;
import privabex.engine.client.domain.entity.HouseType;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.MapState;
import privabex.engine.client.domain.entity.MessageAnnouncement;
import privabex.engine.client.domain.entity.Persistable;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Ellipse;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.InitialEnemy;
import privabex.engine.client.domain.map.InitialProperty;
import privabex.engine.client.domain.map.InitialVehicle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain.message.StacktraceItem;
import privabex.engine.client.domain.map.RouteGraph;
import privabex.engine.client.domain.map.RouteGraphConnection;
import privabex.engine.client.domain.map.RouteGraphNode;
import privabex.engine.client.domain.map.RouteGraphRoute;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.message.command.AccountRegisterConfirmedRequest;
import privabex.engine.client.domain.message.command.AccountRegisterConfirmedResponse;
import privabex.engine.client.domain.message.command.AccountRegisterRequest;
import privabex.engine.client.domain.message.command.AccountRegisterResponse;
import privabex.engine.client.domain.message.command.LoginRequest;
import privabex.engine.client.domain.message.command.LoginResponse;
import privabex.engine.client.domain.message.command.PasswordRecoverRequest;
import privabex.engine.client.domain.message.command.PasswordRecoverResponse;
import privabex.engine.client.domain.message.command.MultiplayerEnableRequest;
import privabex.engine.client.domain.message.command.MultiplayerEnableResponse;
import privabex.engine.client.domain.message.command.PlayersFindTargetsRequest;
import privabex.engine.client.domain.message.command.PlayersFindTargetsResponse;
import privabex.engine.client.domain.message.command.PlayersFindDealersRequest;
import privabex.engine.client.domain.message.command.PlayersFindDealersResponse;
import privabex.engine.client.domain.message.command.PlayersFindDealersMarketshareRequest;
import privabex.engine.client.domain.message.command.PlayersFindDealersMarketshareResponse;
import privabex.engine.client.domain.message.command.MissionCreateRequest;
import privabex.engine.client.domain.message.command.MissionCreateResponse;
import privabex.engine.client.domain.message.command.MissionStartRequest;
import privabex.engine.client.domain.message.command.MissionStartResponse;
import privabex.engine.client.domain.message.command.MissionUpdateRequest;
import privabex.engine.client.domain.message.command.MissionUpdateResponse;
import privabex.engine.client.domain.message.command.MissionResultsGetRequest;
import privabex.engine.client.domain.message.command.MissionResultsGetResponse;
import privabex.engine.client.domain.message.command.TradeAskRequest;
import privabex.engine.client.domain.message.command.TradeAskResponse;
import privabex.engine.client.domain.message.command.TradeAnswerRequest;
import privabex.engine.client.domain.message.command.TradeAnswerResponse;
import privabex.engine.client.domain.message.command.TradeFinalizeFromBuyerRequest;
import privabex.engine.client.domain.message.command.TradeFinalizeFromBuyerResponse;
import privabex.engine.client.domain.message.command.UserSaveInAppPurchaseRequest;
import privabex.engine.client.domain.message.command.UserSaveInAppPurchaseResponse;
import privabex.engine.client.domain.message.command.UserGetInAppPurchasesRequest;
import privabex.engine.client.domain.message.command.UserGetInAppPurchasesResponse;
import privabex.engine.client.domain.message.command.PaymentSaveRequest;
import privabex.engine.client.domain.message.command.PaymentSaveResponse;
import privabex.engine.client.domain.message.command.PaymentFindPendingRequest;
import privabex.engine.client.domain.message.command.PaymentFindPendingResponse;
import privabex.engine.client.domain.message.command.PaymentMarkSettledRequest;
import privabex.engine.client.domain.message.command.PaymentMarkSettledResponse;
import privabex.engine.client.domain.message.command.ArrestSavePendingRequest;
import privabex.engine.client.domain.message.command.ArrestSavePendingResponse;
import privabex.engine.client.domain.RealCashProduct;
import privabex.engine.client.domain.entity.FacebookPaymentStatus;
import privabex.engine.client.domain.entity.IAPExclusive;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain.Crime;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.domain.entity.TradeInfo;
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

    private static final java.util.Random RANDOM = new java.util.Random();

    private long lastId;
    /** the id given to each unsaved object, by the client's unpersisted id: an object sent again before
     * the client took its id (a save and the login's local state) keeps the one it got */
    private final Map<Long, Long> given = new HashMap<>();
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

    /** online-play flags by profile id */
    private final Map<Long, Boolean> multiplayer = new HashMap<>();
    private final Map<Long, MissionRecord> missions = new HashMap<>();
    private final Map<Long, Trade> trades = new HashMap<>();
    /** how long a buyer's trade ask waits for the seller's answer */
    private static final long TRADE_WAIT_MS = 30000L;
    /** in-app purchases by account id (a guest: minus its profile id) */
    private final Map<Long, List<IAPExclusive>> purchases = new HashMap<>();
    /** payments by payment id, as saved */
    private final Map<Long, PaymentSaveRequest> payments = new HashMap<>();
    /** arrests waiting for their suspect, by uid */
    private final Map<String, ArrestSavePendingRequest> arrests = new HashMap<>();

    /** an account: email (the client's user name), password, id */
    private static final class Account {
        long userId;
        String email, password, code;
    }

    /** accounts by email */
    private final Map<String, Account> accounts = new HashMap<>();
    /** registrations waiting for their confirmation, by email */
    private final Map<String, Account> pendingAccounts = new HashMap<>();

    synchronized Response answer(Request request) throws Exception {
        if (request instanceof ConfigurationGetRequest) return configurationGet((ConfigurationGetRequest) request);
        if (request instanceof GamestateUpdateRequest) return gamestateUpdate((GamestateUpdateRequest) request);
        if (request instanceof HighscoreSubmitRequest) return highscoreSubmit((HighscoreSubmitRequest) request);
        if (request instanceof HeartbeatRequest) return heartbeat((HeartbeatRequest) request);
        if (request instanceof ExceptionLogCommandRequest) return exceptionLog((ExceptionLogCommandRequest) request);
        if (request instanceof MultiplayerEnableRequest) return multiplayerEnable((MultiplayerEnableRequest) request);
        if (request instanceof PlayersFindTargetsRequest) return playersFindTargets((PlayersFindTargetsRequest) request);
        if (request instanceof PlayersFindDealersRequest) return playersFindDealers((PlayersFindDealersRequest) request);
        if (request instanceof PlayersFindDealersMarketshareRequest) return playersFindDealersMarketshare((PlayersFindDealersMarketshareRequest) request);
        if (request instanceof MissionCreateRequest) return missionCreate((MissionCreateRequest) request);
        if (request instanceof MissionStartRequest) return missionStart((MissionStartRequest) request);
        if (request instanceof MissionUpdateRequest) return missionUpdate((MissionUpdateRequest) request);
        if (request instanceof MissionResultsGetRequest) return missionResultsGet((MissionResultsGetRequest) request);
        if (request instanceof TradeAskRequest) return tradeAsk((TradeAskRequest) request);
        if (request instanceof TradeAnswerRequest) return tradeAnswer((TradeAnswerRequest) request);
        if (request instanceof TradeFinalizeFromBuyerRequest) return tradeFinalize((TradeFinalizeFromBuyerRequest) request);
        if (request instanceof UserSaveInAppPurchaseRequest) return saveInAppPurchase((UserSaveInAppPurchaseRequest) request);
        if (request instanceof UserGetInAppPurchasesRequest) return getInAppPurchases((UserGetInAppPurchasesRequest) request);
        if (request instanceof PaymentSaveRequest) return paymentSave((PaymentSaveRequest) request);
        if (request instanceof PaymentFindPendingRequest) return paymentFindPending((PaymentFindPendingRequest) request);
        if (request instanceof PaymentMarkSettledRequest) return paymentMarkSettled((PaymentMarkSettledRequest) request);
        if (request instanceof ArrestSavePendingRequest) return arrestSavePending((ArrestSavePendingRequest) request);
        if (request instanceof AccountRegisterRequest) return accountRegister((AccountRegisterRequest) request);
        if (request instanceof AccountRegisterConfirmedRequest) return accountConfirm((AccountRegisterConfirmedRequest) request);
        if (request instanceof LoginRequest) return login((LoginRequest) request);
        if (request instanceof PasswordRecoverRequest) return passwordRecover((PasswordRecoverRequest) request);
        throw new IllegalArgumentException("The stand-in has no answer to " + request.getClass().getName());
    }

    // ---- configuration, saves, highscores

    private Response configurationGet(ConfigurationGetRequest request) throws Exception {
        boolean loginFailed = false;
        Profile profile = null;
        if (request.getUserId() > 0) {
            // a logged-in player: the account's saved state, if its password still matches
            Account account = account(request.getUserId());
            if (account == null || !account.password.equals(get(request, "userpassword"))) {
                System.out.println("Configuration for user " + request.getUserId() + ": login failed");
                loginFailed = true;
            } else {
                profile = profileOf(request.getUserId());
            }
        }
        Profile known = profiles.get(request.getProfileId());
        if (profile == null && known != null && (known.getUserId() == null || known.getUserId() == request.getUserId())) {
            // the state the client has loaded (a guest's, or the account's own)
            profile = known;
        }
        Profile local = get(request, "unregisteredLocalState");
        if (profile == null && local != null) {
            // a guest's own state, sent along: kept as its saved state
            store(local, new HashMap<>());
            profile = local;
        }
        // a new player (no saved state) gets no profile: the client starts its own new one, with the
        // tutorial, and its first save stores it here with an id
        String mapName = get(request, "defaultMapName");
        if (profile != null && profile.getMapState() == null) {
            profile.setMapState(new MapState(0L, new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(),
                    new ArrayList<>(), mapName, new HashSet<>()));
        }
        String stateMap = profile != null && profile.getMapState() != null ? get(profile.getMapState(), "mapName") : null;
        MapMetadata metadata = metadata(stateMap != null ? stateMap : mapName);
        List<privabex.engine.client.domain.entity.Message> messages = new ArrayList<>();
        String announcement = StandInServer.setting("privabex.serverAnnouncement", null);
        if (announcement != null) {
            MessageAnnouncement message = new MessageAnnouncement();
            set(message, "text", announcement);
            // its own id, as a stored message has: kept for the same text, another for another
            set(message, "id", announcement.hashCode() & 0xffffffffL);
            set(message, "time", System.currentTimeMillis());
            messages.add(message);
        }
        // the shop offers what the client's own types name
        ShopItems shop = new ShopItems(constants(WeaponType.class), constants(AmmoType.class),
                constants(VehicleType.class), constants(HouseType.class));
        long me = profile == null ? 0L : profile.getId();
        ForceAppliedResults forced = forceApplied(me);
        // results handed over at login are applied here, to the state handed with them (the client only
        // shows them and saves that state: ConfigLoadTask 'force applied by the server', GameStartupTask):
        // results go to a mission's target only: a succeeded mission's take leaves him, a murdered worker is gone; an
        // arrest seizes what its crimes take of the cash and product held (the client's own sums,
        // Crime.applySeizure, as its CrimeListDialog shows them)
        if (profile != null) {
            for (MissionInfoResults results : forced.getMissionInfoResults()) {
                MissionRecord mission = missions.get(results.getId());
                mission.applied.add(me);
                if (Boolean.TRUE.equals(results.getResult())) {
                    profile.setCash(profile.getCash() - results.getJackedCash());
                    profile.setDrugs(profile.getDrugs() - results.getJackedProduct());
                    if (results.getMurderTarget() != null) {
                        profile.getWorkers().removeIf(worker -> worker.getWorker().getId() == results.getMurderTarget().getWorker().getId());
                    }
                }
            }
            for (ForceAppliedResults.ForceAppliedArrest arrest : forced.getArrests()) {
                ValueHolder<Integer> cash = new ValueHolder<>(0), product = new ValueHolder<>(0);
                Crime.applySeizure(arrest.getCrimes(), arrest.getCashHeld(), arrest.getProductHeld(), cash, product);
                profile.setCash(profile.getCash() - cash.value);
                profile.setDrugs(profile.getDrugs() - product.value);
            }
            for (Iterator<ArrestSavePendingRequest> it = arrests.values().iterator(); it.hasNext();) {
                if ((Long) get(it.next(), "profileIdSuspect") == me) it.remove();
            }
        }
        return new ConfigurationGetResponse(metadata, highscores(false), highscores(true),
                profile == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(profile)), loginFailed, shop, messages, forced);
    }

    private Response gamestateUpdate(GamestateUpdateRequest request) throws Exception {
        Map<Long, Long> ids = new HashMap<>();
        Profile profile = request.getProfile();
        if (profile.getUserId() == null && request.getUserId() > 0) {
            profile.setUserId(request.getUserId());
        }
        store(profile, ids);
        // what the client has applied: mission results (as owner, as target) and arrests
        for (String name : Arrays.asList("missionResultsOwner", "missionResultsTarget")) {
            Set<Long> applied = get(request, name);
            if (applied == null) continue;
            for (Long id : applied) {
                if (missions.containsKey(id)) missions.get(id).applied.add(profile.getId());
            }
        }
        if (request.getAppliedArrests() != null) {
            arrests.keySet().removeAll(request.getAppliedArrests());
        }
        // purchases made while not yet saved
        if (request.getLocalStateIAPs() != null) {
            for (UserSaveInAppPurchaseRequest purchase : request.getLocalStateIAPs()) {
                purchases.computeIfAbsent(owner(request), k -> new ArrayList<>()).add(new IAPExclusive(++lastId, purchase.getIap()));
            }
        }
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
     * client's slice size; the player's home on one plot, the start in front of it, a middle-class
     * neighbour's villa (the police come only by such homes), one pedestrian route along the street
     * with two gang-less gangsters and a rival gang of three (two squads) on it, the whole map one
     * neighbourhood, a road along the street, a parked car of the shop's first type (and that type's
     * description); no other areas or props.
     */
    private static MapMetadata metadata(String mapName) throws Exception {
        // privabex.serverMap=generated: a generated map instead (GeneratedMap)
        if ("generated".equals(StandInServer.setting("privabex.serverMap", null))) {
            return GeneratedMap.metadata(mapName);
        }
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
        metadata.customMetadataObjects.pedestrianGraph = new RouteGraph();
        metadata.customMetadataObjects.vehicleGraph = new RouteGraph();
        for (RouteGraph graph : Arrays.asList(metadata.customMetadataObjects.pedestrianGraph, metadata.customMetadataObjects.vehicleGraph)) {
            set(graph, "graphRoutes", new ArrayList<>());
            set(graph, "graphConnections", new ArrayList<>());
        }
        // the player's home beside the start: one plot holding one villa, as large as the villa's
        // picture the client ships (a map without a property can't be drawn: the property icons
        // and powerlines are built from the properties)
        PropertyMetadata home = villa(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1);
        int pw = home.imagearea.getWidth(), ph = home.imagearea.getHeight(), x = w / 4, y = h / 4;
        metadata.properties.add(home);
        MapArea.Plot plot = new MapArea.Plot(x, y, pw, ph, new HashSet<>(Arrays.asList(home.type.getCategory())),
                new HashSet<>(Arrays.asList(home.orientation)), 0);
        // no fence round the plot (the client fences plots on maps with routes)
        set(plot, "noFence", new ArrayList<>(Arrays.asList(Orientation.values())));
        metadata.customMetadataObjects.plots.add(plot);
        metadata.customMetadataObjects.initialProperties.add(new InitialProperty(home.type, new Position(x, y), home.orientation, true, 0));
        // a middle-class neighbour's villa beside it (police walk only streets past middle- or
        // upper-class properties)
        PropertyMetadata neighbour = villa(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_2);
        // where its sign stands when it comes up for sale (the client puts up signs only there)
        neighbour.saleSign = new Position(pw / 4, ph - 8);
        metadata.properties.add(neighbour);
        MapArea.Plot neighbourPlot = new MapArea.Plot(x + pw + 32, y, pw, ph, new HashSet<>(Arrays.asList(neighbour.type.getCategory())),
                new HashSet<>(Arrays.asList(neighbour.orientation)), 0);
        set(neighbourPlot, "noFence", new ArrayList<>(Arrays.asList(Orientation.values())));
        metadata.customMetadataObjects.plots.add(neighbourPlot);
        metadata.customMetadataObjects.initialProperties.add(new InitialProperty(neighbour.type, new Position(x + pw + 32, y), neighbour.orientation, false, 0));
        // one pedestrian route along the street in front of the home, from the map's east edge west
        street(metadata.customMetadataObjects.pedestrianGraph, y + ph + 96, across * w - 16, w * 3 / 4, 16);
        // cars drive the same street (the client lays a lane each way 45 px beside it: a car's body,
        // 40 wide round its lane, lies on the road below, clear of the houses, gangsters and parked
        // car), a through street running on past both edges of the map, as the client's traffic
        // drives it: a car comes in from beyond the edge (traffic passes the map's bounds,
        // VehicleBody.updateCollisionFilter) and parks short of the street's end beyond the other one
        // (VehicleRouteDriver: a lane's last waypoint off the map, 60 px on from its node)
        street(metadata.customMetadataObjects.vehicleGraph, y + ph + 96, across * w + w / 4, w * 3 / 4, -w / 4);
        // the street's road, the map's width along the route (a gang's territory is the outline of
        // the roads by the route's waypoints it holds: without a road it has no shape), down to its
        // south kerb, where the car below is parked (a car drives only on a road section)
        metadata.customMetadataObjects.roadAreas.add(new MapArea(0, y + ph + 16, w * across, 224, 0));
        // the sidewalk between the plots and the road (at each game start the client moves a player
        // who stands on no sidewalk and has no path to one onto the map's start, MapScreen
        // findSpawnPosition: without one every start, a mission's too, is taken for invalid)
        MapArea.Sidewalk sidewalk = new MapArea.Sidewalk();
        set(sidewalk, "shape", new Rectangle(0, y + ph, w * across, 16));
        set(sidewalk, "elevation", 0);
        set(sidewalk, "type", MapArea.SidewalkType.NORTHORWEST);
        metadata.customMetadataObjects.sidewalks.add(sidewalk);
        // two gang-less gangsters on that street south of its eastbound lane, so the map has
        // enemies (a new map state's enemy pictures are those of its initial enemies)
        metadata.customMetadataObjects.initialEnemies.add(new InitialEnemy(new Position(w / 2, y + ph + 144), "enemy01", WeaponType.GUN, 50, Orientation.SOUTH, null, 0, null));
        metadata.customMetadataObjects.initialEnemies.add(new InitialEnemy(new Position(w, y + ph + 144), "enemy02d", WeaponType.GUN, 50, Orientation.SOUTH, null, 0, null));
        // and a rival gang of two east of them (one group, one gang: a new map state makes it
        // an initial enemy gang with its territory, named after the neighbourhood it is in: the
        // whole map is one, the client names it)
        MapArea.NeighborhoodArea quarter = new MapArea.NeighborhoodArea();
        set(quarter, "shape", new Rectangle(0, 0, w * across, h * down));
        set(quarter, "neighborhoodId", 1);
        metadata.customMetadataObjects.neighborhoods.add(quarter);
        for (int gx : new int[] {w * 5 / 4, w * 5 / 4 + 64}) {
            metadata.customMetadataObjects.initialEnemies.add(new InitialEnemy(new Position(gx, y + ph + 144), "enemy04d", WeaponType.GUN, 50, Orientation.SOUTH, "rivals", 0, "rivals"));
        }
        // and a third of the gang alone far east, a squad of his own (a gossip tip about a gang
        // member comes from one of another squad at least 800 px from him)
        metadata.customMetadataObjects.initialEnemies.add(new InitialEnemy(new Position(w * 3, y + ph + 144), "enemy04d", WeaponType.GUN, 50, Orientation.SOUTH, "rivals-east", 0, "rivals"));
        // a car of the shop's first type parked south-east of the start at the road's south kerb,
        // facing east, its body's bottom on the kerb (as the client parks a car), clear of the lanes,
        // and its type's description (the client places and draws a car from it)
        metadata.vehicles.add(car(VehicleType.HONDA_CIVIC_1990));
        metadata.customMetadataObjects.initialVehicles.add(new InitialVehicle(new Position(x + pw / 2 + 200, y + ph + 200), Orientation.EAST, VehicleType.HONDA_CIVIC_1990, null));
        // with privabex.usePlaceholderAssets (the client draws a non-villa property only with its
        // placeholder art), a car lot east of the villas (a property with parking slots, which the
        // client makes a dealership of), 320 x 160, open ground, with three cars of that type parked
        // facing south on its three slots, each its own colour (the dealership's entries show it),
        // their centres on the slots' centres
        if (Boolean.parseBoolean(StandInServer.setting("privabex.usePlaceholderAssets", "false"))) {
            PropertyMetadata lot = new PropertyMetadata();
            lot.type = PropertyType.COMMERCIAL_SINGLE_1_LEVEL_1;
            lot.orientation = Orientation.SOUTH;
            lot.footprint = new Rectangle(0, 0, 320, 160);
            lot.imagearea = new Size(320, 160);
            lot.entrance = new Position(160, 160);
            lot.entranceStagingPosition = lot.entrance;
            lot.iconPositions.add(new Position(160, 140));
            lot.saleSign = new Position(90, 150);
            int lx = x + 2 * (pw + 32);
            for (int n = 1; n <= 3; n++) {
                PropertyMetadata.ParkingSlot slot = new PropertyMetadata.ParkingSlot();
                set(slot, "number", n);
                set(slot, "orientation", Orientation.SOUTH);
                set(slot, "positionCenter", new Position(n * 100 - 40, 50));
                lot.parkingSlots.add(slot);
                metadata.customMetadataObjects.initialVehicles.add(new InitialVehicle(new Position(lx + n * 100 - 60, y + 5), Orientation.SOUTH,
                        VehicleType.HONDA_CIVIC_1990, new int[] {n * 80, 255 - n * 80, 128}));
            }
            metadata.properties.add(lot);
            MapArea.Plot lotPlot = new MapArea.Plot(lx, y, 320, 160, new HashSet<>(Arrays.asList(lot.type.getCategory())), new HashSet<>(Arrays.asList(lot.orientation)), 0);
            set(lotPlot, "noFence", new ArrayList<>(Arrays.asList(Orientation.values())));
            metadata.customMetadataObjects.plots.add(lotPlot);
            metadata.customMetadataObjects.initialProperties.add(new InitialProperty(lot.type, new Position(lx, y), lot.orientation, false, 0));
        }
        // a new player starts in front of the home's entrance
        metadata.playerStartPosition = new PositionAndOrientation(x + pw / 2, y + ph + 16, Orientation.SOUTH);
        // the tutorial starts in the map's middle: the client keeps its camera and player within a
        // screen-sized area round that start, which must lie on the map
        metadata.playerStartPositionTutorial = new PositionAndOrientation(across * w / 2, down * h / 2, Orientation.SOUTH);
        // a player coming for a mission starts on the street east of the villas, over 700 px from the
        // map's corner: the host puts him there until his first position, which it walks him to from
        // within 700 px (RemotePlayerAbstract.moveTo), straight into the home
        metadata.customMetadataObjects.multiplayerStartPositions.add(new PositionAndOrientation(x + 2 * (pw + 32) + pw / 2 + 48, y + ph + 16, Orientation.SOUTH));
        return metadata;
    }

    /**
     * One route of a graph along a street at y through the given x (at least three nodes, two
     * connections, as the client's routes are built from at least two).
     */
    /**
     * A villa's description facing south, as large as its picture the client ships: its footprint,
     * the entrance at the front's middle, the icon in the middle; the villa stands on its footprint,
     * so nobody walks through it (the client blocks a property's out-of-bounds areas, not its
     * footprint).
     */
    static PropertyMetadata villa(PropertyType type) throws Exception {
        PropertyMetadata villa = new PropertyMetadata();
        villa.type = type;
        villa.orientation = Orientation.SOUTH;
        BufferedImage picture = ImageIO.read(StandInState.class.getResource(villa.getImagePath()));
        int w = picture.getWidth(), h = picture.getHeight();
        villa.footprint = new Rectangle(0, 0, w, h);
        villa.imagearea = new Size(w, h);
        villa.entrance = new Position(w / 2, h);
        villa.entranceStagingPosition = villa.entrance;
        villa.iconPositions.add(new Position(w / 2, h / 2));
        villa.outOfBoundsAreas.add(new MapArea(villa.footprint, 0));
        return villa;
    }

    private static void street(RouteGraph graph, int y, int... xs) throws Exception {
        List<RouteGraphNode> nodes = new ArrayList<>();
        for (int nx : xs) {
            RouteGraphNode node = new RouteGraphNode();
            set(node, "position", new Position(nx, y));
            nodes.add(node);
        }
        List<RouteGraphConnection> street = new ArrayList<>();
        for (int i = 0; i + 1 < nodes.size(); i++) {
            RouteGraphConnection connection = new RouteGraphConnection();
            set(connection, "p1", nodes.get(i));
            set(connection, "p2", nodes.get(i + 1));
            set(connection, "distance", nodes.get(i).getX() - nodes.get(i + 1).getX());
            StandInState.<Set<RouteGraphConnection>>get(nodes.get(i), "connections").add(connection);
            StandInState.<Set<RouteGraphConnection>>get(nodes.get(i + 1), "connections").add(connection);
            street.add(connection);
        }
        RouteGraphRoute route = new RouteGraphRoute();
        set(route, "connections", street);
        graph.getGraphRoutes().add(route);
        StandInState.<List<RouteGraphConnection>>get(graph, "graphConnections").addAll(street);
    }

    /**
     * A car type's description as the client reads it (VehicleMetaData): in each direction the
     * car's outline in its 256 x 256 picture (a body 90 long and 40 wide round the centre), its
     * wheels, doors (beside the body, 80 out: a character standing there, his step box included, is
     * clear of it in every direction: where one gets in and out),
     * lights and the weapon points of its seats.
     */
    static VehicleMetaData car(VehicleType type) throws Exception {
        VehicleMetaData car = new VehicleMetaData();
        car.type = type;
        car.widthHorizontalPX = 90;
        for (Orientation o : Orientation.values()) {
            double a = Math.toRadians(o.getDegrees());
            // forward and to the driver's (left) side, y down
            double fx = Math.cos(a), fy = Math.sin(a), lx = Math.sin(a), ly = -Math.cos(a);
            int[][] at = new int[12][];
            int[][] local = {{30, 20}, {30, -20}, {-30, 20}, {-30, -20}, {10, 24}, {10, -24}, {-15, 24}, {-15, -24}, {10, 80}, {10, -80}, {-15, 80}, {-15, -80}};
            for (int i = 0; i < local.length; i++) {
                at[i] = new int[] {(int) Math.round(128 + local[i][0] * fx + local[i][1] * lx), (int) Math.round(128 + local[i][0] * fy + local[i][1] * ly)};
            }
            boolean across = o == Orientation.EAST || o == Orientation.WEST, along = o == Orientation.NORTH || o == Orientation.SOUTH;
            Rectangle body = across ? new Rectangle(83, 108, 90, 40) : along ? new Rectangle(108, 83, 40, 90) : new Rectangle(96, 96, 64, 64);
            car.outOfBounds.put(o, body);
            car.blockingFootprints.put(o, new Rectangle(body));
            car.vehicleCenters.put(o, new Position(128, 128));
            car.wheelPositions.put(o, positions(at[0], at[1], at[2], at[3]));
            car.doorPositions.put(o, positions(at[8], at[9], at[10], at[11]));
            car.weaponPositions.put(o, positions(at[4], at[5], at[6], at[7]));
            VehicleMetaData.WheelLights lights = new VehicleMetaData.WheelLights();
            lights.lightFrontLeft = new Rectangle(at[0][0] - 2, at[0][1] - 2, 4, 4);
            lights.lightFrontRight = new Rectangle(at[1][0] - 2, at[1][1] - 2, 4, 4);
            lights.lightRearLeft = new Rectangle(at[2][0] - 2, at[2][1] - 2, 4, 4);
            lights.lightRearRight = new Rectangle(at[3][0] - 2, at[3][1] - 2, 4, 4);
            car.lightPositions.put(o, lights);
            List<Ellipse> rims = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                Ellipse rim = new Ellipse();
                set(rim, "cx", (float) at[i][0]);
                set(rim, "cy", (float) at[i][1]);
                set(rim, "rx", 4f);
                set(rim, "ry", 4f);
                rims.add(rim);
            }
            car.wheelRims.put(o, rims);
        }
        return car;
    }

    private static VehicleMetaData.WheelPositions positions(int[] frontLeft, int[] frontRight, int[] rearLeft, int[] rearRight) {
        VehicleMetaData.WheelPositions positions = new VehicleMetaData.WheelPositions();
        positions.wheelFrontLeft = new Position(frontLeft[0], frontLeft[1]);
        positions.wheelFrontRight = new Position(frontRight[0], frontRight[1]);
        positions.wheelRearLeft = new Position(rearLeft[0], rearLeft[1]);
        positions.wheelRearRight = new Position(rearRight[0], rearRight[1]);
        return positions;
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
                profile.getPlayerHomeProperty(), null, null,
                profile.getNameChanges() != null ? profile.getNameChanges() : new ArrayList<>());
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
        // its own word that it deals online (it runs workers) marks its stored state a distributor
        if (profiles.get(me) != null) profiles.get(me).setOnlineDealer(Boolean.TRUE.equals(get(request, "onlineDealer")));
        List<TargetInfo> targets = online(me, false);
        List<TargetInfo> dealers = online(me, true);
        System.out.println("Heartbeat from profile " + me + ": " + (targets.size() + 1) + " player(s) online");
        HeartbeatResponse response = new HeartbeatResponse();
        set(response, "correlationId", get(request, "correlationId"));
        set(response, "onlineTargets", targets);
        set(response, "onlineDealers", dealers);
        // what waits for this player: missions on it until it starts them (the client drops an
        // answer to an older heartbeat, MapScreen's correlation check, and takes a mission id once),
        // trade asks to it (each handed over once), results of its missions not yet applied
        List<MissionInfo> incoming = new ArrayList<>();
        for (MissionRecord mission : missions.values()) {
            if (mission.target == me && !mission.startedByTarget && mission.results == null) {
                incoming.add(mission.info);
            }
        }
        List<TradeInfo> asks = new ArrayList<>();
        for (Trade trade : trades.values()) {
            if (trade.seller == me && !trade.delivered && !trade.buyerGone) {
                trade.delivered = true;
                asks.add(trade.info);
            }
        }
        set(response, "incomingMissions", incoming);
        set(response, "tradeAsks", asks);
        set(response, "missionResults", new ArrayList<>(forceApplied(me).getMissionInfoResults()));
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
                null, null, 0, profile.isOnlineDealer(), dealer ? profile.getWorkers().size() : 0, profile.getSoldiers().size(),
                profile.getNameChanges() != null ? profile.getNameChanges() : new ArrayList<>());
    }

    // ---- accounts (the stand-in's console stands in for the mailbox)

    private Response accountRegister(AccountRegisterRequest request) throws Exception {
        String email = get(request, "email");
        String password = get(request, "passwordWish");
        AccountRegisterResponse response = new AccountRegisterResponse();
        Account existing = accounts.get(email);
        if (existing != null) {
            set(response, "usernameUnavailableButPasswordMatches", existing.password.equals(password));
            return response;
        }
        Account pending = new Account();
        pending.email = email;
        pending.password = password;
        pending.code = String.valueOf(100000 + RANDOM.nextInt(900000));
        pendingAccounts.put(email, pending);
        System.out.println("Mail to " + email + ": your confirmation code is " + pending.code);
        set(response, "usernameAvailable", true);
        set(response, "confirmationCode", pending.code);
        return response;
    }

    private Response accountConfirm(AccountRegisterConfirmedRequest request) throws Exception {
        // the client compares the code it was mailed; the account is the pending one of the same
        // email and password
        String email = get(request, "email");
        Account pending = pendingAccounts.get(email);
        if (pending == null || !pending.password.equals(get(request, "passwordWish"))) {
            throw new IllegalStateException("No registration waiting for " + email + " with that password");
        }
        pendingAccounts.remove(email);
        pending.userId = ++lastId;
        accounts.put(email, pending);
        // the registering player's profile becomes the account's profile
        Profile own = profiles.get(request.getProfileId());
        if (own != null) own.setUserId(pending.userId);
        System.out.println("Account " + pending.userId + " registered for " + email);
        AccountRegisterConfirmedResponse response = new AccountRegisterConfirmedResponse();
        set(response, "userId", pending.userId);
        return response;
    }

    private Response login(LoginRequest request) throws Exception {
        Account account = accounts.get(get(request, "loginUsername"));
        boolean success = account != null && account.password.equals(get(request, "loginPassword"));
        LoginResponse response = new LoginResponse();
        set(response, "success", success);
        set(response, "userId", success ? account.userId : 0L);
        return response;
    }

    private Response passwordRecover(PasswordRecoverRequest request) throws Exception {
        Account account = accounts.get(request.getEmail());
        if (account != null) {
            System.out.println("Mail to " + account.email + ": your password is " + account.password);
        }
        PasswordRecoverResponse response = new PasswordRecoverResponse();
        set(response, "emailSent", account != null);
        return response;
    }

    private Account account(long userId) {
        for (Account account : accounts.values()) {
            if (account.userId == userId) return account;
        }
        return null;
    }

    /** The saved state of a user's account (the latest saved, if several). */
    private Profile profileOf(long userId) {
        Profile found = null;
        for (Profile profile : profiles.values()) {
            if (profile.getUserId() != null && profile.getUserId() == userId
                    && (found == null || saved.get(profile.getId()) > saved.get(found.getId()))) {
                found = profile;
            }
        }
        return found;
    }

    // ---- online play: flags and players

    private Response multiplayerEnable(MultiplayerEnableRequest request) throws Exception {
        multiplayer.put(request.getProfileId(), (Boolean) get(request, "multiplayerEnabled"));
        System.out.println("Profile " + request.getProfileId() + ": online play " + (multiplayer.get(request.getProfileId()) ? "on" : "off"));
        return new MultiplayerEnableResponse();
    }

    private Response playersFindTargets(PlayersFindTargetsRequest request) throws Exception {
        PlayersFindTargetsResponse response = new PlayersFindTargetsResponse();
        set(response, "targets", online(request.getProfileId(), false));
        set(response, "onlineDealers", online(request.getProfileId(), true));
        // who is playing in whose game: each started, unfinished mission's target hosts its owner
        Map<Long, Set<Long>> hosts = new HashMap<>();
        for (MissionRecord mission : missions.values()) {
            if (mission.gameId != null && mission.results == null) {
                hosts.computeIfAbsent(mission.target, k -> new HashSet<>()).add(mission.owner);
            }
        }
        set(response, "hosts", hosts);
        return response;
    }

    private Response playersFindDealers(PlayersFindDealersRequest request) throws Exception {
        PlayersFindDealersResponse response = new PlayersFindDealersResponse();
        set(response, "onlineDealers", online(request.getProfileId(), true));
        return response;
    }

    private Response playersFindDealersMarketshare(PlayersFindDealersMarketshareRequest request) throws Exception {
        // each online dealer's share of the dealers all online players run
        List<TargetInfo> dealers = online(request.getProfileId(), true);
        int total = 0;
        for (TargetInfo dealer : dealers) total += dealer.getDealers();
        List<OnlineDealerRankings.Ranking> rankings = new ArrayList<>();
        for (TargetInfo dealer : dealers) {
            rankings.add(new OnlineDealerRankings.Ranking(dealer, total == 0 ? 0 : 100 * dealer.getDealers() / total));
        }
        rankings.sort(Comparator.comparingInt(OnlineDealerRankings.Ranking::getMarketshare).reversed());
        OnlineDealerRankings ranking = new OnlineDealerRankings();
        set(ranking, "rankings", rankings);
        PlayersFindDealersMarketshareResponse response = new PlayersFindDealersMarketshareResponse();
        set(response, "rankings", ranking);
        return response;
    }

    /** The other players online with online play on (or those of them dealing online), as targets. */
    private List<TargetInfo> online(long me, boolean dealersOnly) throws Exception {
        List<TargetInfo> list = new ArrayList<>();
        for (Map.Entry<Long, Long> entry : seen.entrySet()) {
            long id = entry.getKey();
            if (id == me || System.currentTimeMillis() - entry.getValue() >= ONLINE_MS) continue;
            boolean enabled = multiplayer.getOrDefault(id, false) || Boolean.TRUE.equals(get(beats.get(id), "multiplayerEnabled"));
            boolean dealer = Boolean.TRUE.equals(get(beats.get(id), "onlineDealer"));
            TargetInfo target = target(id);
            if (target != null && enabled && (!dealersOnly || dealer)) list.add(target);
        }
        return list;
    }

    // ---- missions: one record between the two players, results to both

    private static final class MissionRecord {
        MissionInfo info;
        long owner, target;
        String gameId;
        boolean startedByTarget;
        MissionInfoResults results;
        final Set<Long> applied = new HashSet<>();
    }

    private Response missionCreate(MissionCreateRequest request) throws Exception {
        Profile unregistered = get(request, "unregisteredProfile");
        if (unregistered != null) {
            store(unregistered, new HashMap<>());
        }
        long owner = unregistered != null ? unregistered.getId() : request.getProfileId();
        long targetId = get(request, "targetProfileId");
        MissionCreateResponse response = new MissionCreateResponse();
        Profile target = profiles.get(targetId);
        if (target == null || target(owner) == null) {
            set(response, "notCreatedReason", target == null ? "the target is unknown" : "the player is unknown");
            return response;
        }
        MissionRecord mission = new MissionRecord();
        mission.owner = owner;
        mission.target = targetId;
        mission.info = new MissionInfo(++lastId, target(owner), target(targetId), get(request, "type"), System.currentTimeMillis());
        // the owner's game with the target: the comet part joins both to it (the target's client
        // makes its game under the mission id, MultiplayerManager.processJoinRequests)
        mission.gameId = String.valueOf(mission.info.getId());
        missions.put(mission.info.getId(), mission);
        System.out.println("Mission " + mission.info.getId() + " (" + mission.info.getType().name() + ") from " + owner + " on " + targetId);
        set(response, "mission", mission.info);
        set(response, "gameId", mission.gameId);
        set(response, "players", new ArrayList<>(Arrays.asList(profiles.get(owner), target)));
        set(response, "targetMapState", remoteMapState(target));
        // the target's pedestrians are its client's own (none stored here); they come over the game
        set(response, "pedestrians", new HashSet<>());
        String ownMap = get(request, "currentlyLoadedMapName");
        String targetMap = target.getMapState() != null ? get(target.getMapState(), "mapName") : null;
        if (targetMap != null && !targetMap.equals(ownMap)) {
            set(response, "newMapMetadata", metadata(targetMap));
        }
        return response;
    }

    private Response missionStart(MissionStartRequest request) throws Exception {
        MissionRecord mission = mission(get(request, "missionId"));
        mission.startedByTarget = true;
        String gameId = get(request, "gameId");
        mission.gameId = gameId;
        System.out.println("Mission " + mission.info.getId() + " started by its target in game " + gameId
                + (Boolean.TRUE.equals(get(request, "assistanceDeclinedByHost")) ? " (assistance declined)" : ""));
        return new MissionStartResponse();
    }

    private Response missionUpdate(MissionUpdateRequest request) throws Exception {
        MissionRecord mission = mission(get(request, "missionId"));
        MissionUpdateResponse response = new MissionUpdateResponse();
        if (mission.results != null) {
            set(response, "alreadySaved", true);
            set(response, "results", mission.results);
            return response;
        }
        // a save while the mission goes on (a deal, a sale, an arrest: sent blocking, so without
        // success) is not its end; its end's report (submitMission, or an abort's reason) follows
        if (get(request, "success") == null && get(request, "errorReason") == null) {
            return response;
        }
        MissionInfo info = mission.info;
        MissionInfoResults results = new MissionInfoResults(info.getId(), info.getOwner(), info.getTarget(), info.getType(), info.getTimeCreated());
        String error = get(request, "errorReason");
        set(results, "result", get(request, "success"));
        set(results, "aborted", error != null);
        set(results, "playerDefeated", get(request, "playerDefeated"));
        set(results, "workersDefeated", get(request, "workersDefeated"));
        set(results, "jackedCash", get(request, "jackedCash"));
        set(results, "jackedProduct", get(request, "jackedProduct"));
        set(results, "respectEarned", get(request, "respectEarned"));
        set(results, "timeStarted", info.getTimeCreated());
        long murdered = get(request, "murderedWorkerId");
        Profile target = profiles.get(mission.target);
        if (murdered != 0L && target != null) {
            set(results, "murderTarget", target.getWorkerById(murdered));
        }
        mission.results = results;
        notifyAll();
        System.out.println("Mission " + info.getId() + " ended" + (error != null ? " (" + error + ")" : ": success = " + get(request, "success")));
        set(response, "results", results);
        return response;
    }

    /** Whether a player's stored state deals online (as its heartbeat marks it). */
    synchronized boolean onlineDealer(long profileId) {
        Profile profile = profiles.get(profileId);
        return profile != null && profile.isOnlineDealer();
    }

    /** Whether the mission of this comet game has ended (its results are in, e.g. its owner's Join given up). */
    synchronized boolean gameEnded(String gameId) {
        for (MissionRecord mission : missions.values()) {
            if (gameId.equals(mission.gameId) && mission.results != null) return true;
        }
        return false;
    }

    /**
     * A player dropped from a comet game (its connection lost, not made anew): the mission its Join
     * came with (an owner's Join carries its mission), if in that game and not reported, ends failed, with what the game recorded (its own defeat, its
     * soldiers killed), so the target's results request finds them; the owner's later report gets
     * these results as already saved.
     */
    synchronized void droppedFromGame(String gameId, long missionId, boolean playerDefeated, int workersDefeated) {
        try {
            for (MissionRecord mission : missions.values()) {
                if (mission.info.getId() == missionId && gameId.equals(mission.gameId) && mission.results == null) {
                    MissionInfo info = mission.info;
                    MissionInfoResults results = new MissionInfoResults(info.getId(), info.getOwner(), info.getTarget(), info.getType(), info.getTimeCreated());
                    set(results, "result", false);
                    set(results, "playerDefeated", playerDefeated);
                    set(results, "workersDefeated", workersDefeated);
                    set(results, "timeStarted", info.getTimeCreated());
                    mission.results = results;
                    notifyAll();
                    System.out.println("Mission " + info.getId() + " ended: its owner dropped from game " + gameId);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Response missionResultsGet(MissionResultsGetRequest request) throws Exception {
        Map<Long, MissionInfoResults> results = new HashMap<>();
        List<Long> ids = get(request, "missionIds");
        // the host asks once its game is empty; the owner sends its report (MissionUpdate) after
        // its Leave, so a slow owner's may not be in yet: it is waited for a while, as a buyer waits
        long until = System.currentTimeMillis() + TRADE_WAIT_MS;
        for (Long id : ids) {
            MissionRecord mission = missions.get(id);
            while (mission != null && mission.results == null && System.currentTimeMillis() < until) {
                wait(Math.max(1, until - System.currentTimeMillis()));
            }
            if (mission != null && mission.results != null) results.put(id, mission.results);
        }
        MissionResultsGetResponse response = new MissionResultsGetResponse();
        set(response, "results", results);
        return response;
    }

    private MissionRecord mission(long id) {
        MissionRecord mission = missions.get(id);
        if (mission == null) throw new IllegalArgumentException("No mission " + id);
        return mission;
    }

    /** A player's map state as another player's game shows it: the host, its map, properties and vehicles. */
    private static RemoteMapState remoteMapState(Profile profile) throws Exception {
        MapState state = profile.getMapState();
        List<MapRestriction> restrictions = state != null ? state.getMapRestrictions() : null;
        return new RemoteMapState(state != null ? get(state, "mapName") : null, new ArrayList<>(Arrays.asList(profile.getId())),
                restrictions != null && !restrictions.isEmpty() ? restrictions.get(0) : null, new HashMap<>(), new ArrayList<>(),
                state != null && state.getProperties() != null ? new ArrayList<>(state.getProperties()) : new ArrayList<>(),
                state != null && state.getVehicles() != null ? new ArrayList<>(state.getVehicles()) : new ArrayList<>(), false);
    }

    // ---- trades between players

    private static final class Trade {
        long id, buyer, seller;
        TradeInfo info;
        boolean delivered, finalized, buyerGone;
        TradeAskResponse.SellerResponse answer;
        String message;
    }

    private Response tradeAsk(TradeAskRequest request) throws Exception {
        Trade trade = new Trade();
        trade.id = ++lastId;
        trade.buyer = get(request, "buyerProfileId");
        trade.seller = get(request, "sellerProfileId");
        TargetInfo buyer = target(trade.buyer);
        if (buyer == null) {
            buyer = new TargetInfo(trade.buyer, get(request, "nonRegisteredBuyerProfileName"), 0, null, null, null, null, 0, false, 0, 0, null);
        }
        trade.info = new TradeInfo();
        set(trade.info, "tradeId", trade.id);
        set(trade.info, "buyer", buyer);
        set(trade.info, "buyableName", get(request, "buyableName"));
        set(trade.info, "amount", get(request, "amount"));
        trades.put(trade.id, trade);
        System.out.println("Trade " + trade.id + ": " + trade.buyer + " asks " + trade.seller);
        // the seller sees the ask with its next heartbeat; the buyer waits for the answer a while
        long until = System.currentTimeMillis() + TRADE_WAIT_MS;
        while (trade.answer == null && System.currentTimeMillis() < until) {
            wait(Math.max(1, until - System.currentTimeMillis()));
        }
        trade.buyerGone = true;
        TradeAskResponse response = new TradeAskResponse();
        set(response, "tradeId", trade.id);
        set(response, "response", trade.answer != null ? trade.answer : TradeAskResponse.SellerResponse.TIMEOUT);
        set(response, "message", trade.message);
        set(response, "onlineDealers", online(trade.buyer, true));
        return response;
    }

    private Response tradeAnswer(TradeAnswerRequest request) throws Exception {
        Trade trade = trades.get((Long) get(request, "tradeId"));
        TradeAnswerResponse response = new TradeAnswerResponse();
        if (trade != null && trade.answer == null) {
            trade.answer = get(request, "response");
            trade.message = get(request, "message");
            set(response, "buyerReceivedResponse", !trade.buyerGone);
            notifyAll();
            System.out.println("Trade " + trade.id + " answered: " + trade.answer);
        }
        return response;
    }

    private Response tradeFinalize(TradeFinalizeFromBuyerRequest request) throws Exception {
        Trade trade = trades.get((Long) get(request, "tradeId"));
        TradeFinalizeFromBuyerResponse response = new TradeFinalizeFromBuyerResponse();
        boolean timedOut = trade == null || trade.answer != TradeAskResponse.SellerResponse.ACCEPTED || trade.finalized;
        if (!timedOut) trade.finalized = true;
        set(response, "timedOut", timedOut);
        return response;
    }

    // ---- purchases and payments, per account (or per profile for a guest)

    private Response saveInAppPurchase(UserSaveInAppPurchaseRequest request) throws Exception {
        purchases.computeIfAbsent(owner(request), k -> new ArrayList<>()).add(new IAPExclusive(++lastId, request.getIap()));
        System.out.println("In-app purchase " + request.getIap().getId() + " for " + owner(request) + " (order " + get(request, "orderId") + ")");
        return new UserSaveInAppPurchaseResponse();
    }

    private Response getInAppPurchases(UserGetInAppPurchasesRequest request) throws Exception {
        UserGetInAppPurchasesResponse response = new UserGetInAppPurchasesResponse();
        set(response, "iapExclusives", new ArrayList<>(purchases.getOrDefault(owner(request), new ArrayList<>())));
        return response;
    }

    private Response paymentSave(PaymentSaveRequest request) throws Exception {
        payments.put((Long) get(request, "paymentId"), request);
        return new PaymentSaveResponse();
    }

    private Response paymentFindPending(PaymentFindPendingRequest request) throws Exception {
        Long found = null;
        for (Map.Entry<Long, PaymentSaveRequest> entry : payments.entrySet()) {
            PaymentSaveRequest payment = entry.getValue();
            RealCashProduct item = get(payment, "item");
            if (owner(payment) == owner(request) && get(payment, "status") == FacebookPaymentStatus.PENDING
                    && item.getId() == (long) (Long) get(request, "itemId") && item.getCategory() == get(request, "itemCategory")) {
                found = entry.getKey();
            }
        }
        PaymentFindPendingResponse response = new PaymentFindPendingResponse();
        set(response, "paymentId", found);
        return response;
    }

    private Response paymentMarkSettled(PaymentMarkSettledRequest request) throws Exception {
        PaymentSaveRequest payment = payments.get((Long) get(request, "paymentId"));
        if (payment != null) set(payment, "status", FacebookPaymentStatus.SETTLED);
        return new PaymentMarkSettledResponse();
    }

    private static long owner(Request request) {
        return request.getUserId() > 0 ? request.getUserId() : -request.getProfileId();
    }

    // ---- arrests waiting for their suspect

    private Response arrestSavePending(ArrestSavePendingRequest request) throws Exception {
        String uid = get(request, "uid");
        if (request.isCancel()) {
            arrests.remove(uid);
        } else {
            arrests.put(uid, request);
            System.out.println("Arrest " + uid + " pending for profile " + get(request, "profileIdSuspect"));
        }
        return new ArrestSavePendingResponse();
    }

    /**
     * What a player has yet to apply: results of missions on it played in its game (the client
     * shows each as its target's summary, MissionInfoDialog; an owner has his at the mission's end;
     * a mission its target declined, game null, or never took up, its owner's Join given up, did
     * nothing to it), arrests of it.
     */
    private ForceAppliedResults forceApplied(long profileId) throws Exception {
        List<MissionInfoResults> results = new ArrayList<>();
        for (MissionRecord mission : missions.values()) {
            if (mission.results != null && mission.target == profileId && mission.startedByTarget && mission.gameId != null
                    && !mission.applied.contains(profileId)) {
                results.add(mission.results);
            }
        }
        List<ForceAppliedResults.ForceAppliedArrest> applied = new ArrayList<>();
        for (ArrestSavePendingRequest arrest : arrests.values()) {
            if ((Long) get(arrest, "profileIdSuspect") == profileId) {
                ForceAppliedResults.ForceAppliedArrest entry = new ForceAppliedResults.ForceAppliedArrest();
                set(entry, "cashHeld", get(arrest, "dealCash"));
                set(entry, "productHeld", get(arrest, "dealProduct"));
                set(entry, "crimes", get(arrest, "crimes"));
                applied.add(entry);
            }
        }
        return new ForceAppliedResults(results, applied);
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
        if (!object.getClass().getName().startsWith("privabex.") || object instanceof Enum) return;
        if (object instanceof Persistable && ((Persistable) object).getId() == 0L) {
            // a worker's status shares its worker's id (the client finds a worker's AI by its status's id)
            Persistable worker = object instanceof WorkerStatus ? ((WorkerStatus) object).getWorker() : null;
            if (worker != null) assignIds(worker, ids, visited);
            long unpersisted = ((Persistable) object).getUnpersistedId();
            long id = worker != null ? worker.getId() : unpersisted == 0L ? ++lastId : given.computeIfAbsent(unpersisted, k -> ++lastId);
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
