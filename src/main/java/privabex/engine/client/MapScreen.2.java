package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import privabex.engine.client.ambush.AmbushSession;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.dispatch.WorkerTask;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.VehicleEvent;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.SpriteGroup;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.EntityDialog;
import privabex.engine.client.ui.dialog.LoadingDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.w.Stopwatch;

/**
 * Map screen state and host for the in-game menu. The traffic worker below decides, for each map
 * route, when to spawn a vehicle, and may turn that spawn into an enemy ambush.
 */
public class MapScreen implements InGameMenuDialog.InGameMenuHost {
    private boolean paused;
    private long lastTime;
    private long lastSpawnTime;
    private long lastUpdateTime;
    private Position lastPosition;
    private boolean dirty;
    private int lastActionTick;
    private EntityDialog currentDialog;
    BottomToggleBar mapRenderer;
    private NamedTask[] entities;
    private AssetLoadDialog menuDialog;
    private TapArrowDialog.TapArrowDrawable dialogContent;
    private BannerPanel playerState;
    private ICanvas canvas;
    private CharacterPopup characterPopup;
    private LoadingDialog dialog;
    private long lastSyncTime;
    private MapInstanceAbstract.MapQueryAbstract areaQuery;
    private boolean loaded;
    private boolean started;
    private int frameCount;
    private long deadline;
    private long startTime;
    private volatile float zoom;
    private boolean finished;
    private boolean suspended;
    private List<Task> listeners = new ArrayList<Task>();
    private boolean active = true;
    private Stopwatch flag = new Stopwatch(false);
    private int selectedIndex = -1;
    private Map<Long, Enemy> enemiesById = new HashMap<Long, Enemy>();
    private Throttle redrawThrottle = new Throttle(1000);
    MapInstanceAbstract map;
    private EngineConfig gameSettings;
    HumanPlayer player;
    private SpriteGroup spriteGroup;

    /**
     * Scheduled while the field is initialised. It reads map and gameSettings only inside perform,
     * where mapQuery is created on the first call.
     */
    private WorkerTask trafficHandle = PrivabexEngineCoreLoader.getEngineRoot().getWorkers().schedule(new Callback() {

        MapInstanceAbstract.MapQueryAbstract mapQuery;
        // The next spawn time per route, in elapsed-time units. The entry is removed once it is
        // due, so the next pass draws a fresh random delay.
        Map<Route, Long> spawnTimes = new HashMap<Route, Long>();
        private Position point1 = new Position(0, 0);
        private Position point2 = new Position(0, 0);
        private Throttle throttle = new Throttle(500);

        // Per-route state kept across passes and handed to allowTrade with the spawn rate.
        private Map<Route, List<Long>> routeCandidates = new HashMap<Route, List<Long>>();

        @Override
        public synchronized void perform() {
            if (mapQuery == null) {
                mapQuery = map.createQuery();
            }

            for (final Route route : getMap().getRoutes()) {
                String routeId = route.getPedestrianRouteId();

                PositionAndOrientation gangAmbushPosition = null;

                // When the throttle has not elapsed, ambushCallback is null and the route skips
                // all ambush work and uses only the timed spawn below.
                CallbackParam ambushCallback = !throttle.isElapsed() ? null : createAmbushCallback(true);
                Route.WayPoint endPoint = null;
                boolean reversed = false;
                if (ambushCallback != null) {
                    Log.debug(new String(new char[]{'E', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(109.0), 'y', (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(98.0),
                            'u', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(98L), (char) (int) Math.abs(121.0),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(118.0F), 'e', 'h',
                            (char) (int) Math.abs(105.0), (char) Math.abs(99), (char) (int) Math.abs(108.0),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(99L), (char) Math.abs(104),
                            (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(108L), (char) Math.abs(101), (char) Math.abs(100),
                            (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(115.0), 'e', 't', (char) Math.abs(116),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g',
                            (char) (int) Math.abs(32L), (char) Math.abs(105), (char) (int) Math.abs(116L),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(112.0F)}));
                    AbstractPlayer player = getPlayer();
                    // An ambush is only set up while the player has no companions.
                    if (player.getCompanions().isEmpty()) {
                        // The player's vehicle is passed so findRouteStop can take it into
                        // account. The array stays null when the player has none.
                        VehicleInstance[] stopCheckVehicles = null;
                        if (player.getVehicle2() != null) {
                            stopCheckVehicles = new VehicleInstance[]{player.getVehicle2()};
                        }
                        final MapInstanceAbstract.RouteSearchResult result = getMap().findRouteStop(route, player.getCenterPosition(), player.getElevation(), 300, stopCheckVehicles);
                        if (result != null) {
                            // walk back from the stop to the first waypoint that is off screen
                            int startIndex = result.index;
                            RectangleMutable waypointArea = new RectangleMutable();
                            // Walks back from the stop towards waypoint 0, testing a 256x256
                            // square centred on each waypoint (±128). If every square is visible,
                            // startIndex stays at result.index.
                            for (int index = result.index; index >= 0; index--) {
                                Route.WayPoint wayPoint = route.getWaypoints().get(index);
                                waypointArea.set(wayPoint.getX() - 128, wayPoint.getY() - 128, 256, 256);
                                if (!isRectangleVisible(waypointArea)) {
                                    startIndex = index;
                                    break;
                                }
                            }
                            Route.WayPoint startPoint = route.getWaypoints().get(startIndex);
                            // The ambush vehicle heads towards this waypoint, and the ambush route
                            // is later trimmed so that it starts here.
                            endPoint = route.getWaypoints().get(startIndex + 1);
                            // The clip area reaches 128 beyond the HUD bounds, so the ambush point
                            // lies just outside the visible part.
                            RectangleMutable playerBounds = new RectangleMutable(getHud().getBounds());
                            playerBounds.inflate(128);
                            // clipSegment writes the crossing points into point1 and point2. The
                            // checks below treat an x of Integer.MIN_VALUE as no crossing.
                            GeometryUtil.clipSegment(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY(), playerBounds, point1, point2);

                            // With no crossing, gangAmbushPosition stays null and the route falls
                            // through to the normal timed spawn.
                            if (point1.getRoundedX() != Integer.MIN_VALUE) {
                                Position point;
                                if (point2.getRoundedX() == Integer.MIN_VALUE) {
                                    point = point1;
                                } else {
                                    // When the segment crosses twice, the crossing nearer
                                    // startPoint is kept, i.e. where the segment first enters the
                                    // area.
                                    int x1 = GeometryUtil.distanceBetween(startPoint.getPosition(), point1);
                                    point = point1;
                                    int x2 = GeometryUtil.distanceBetween(startPoint.getPosition(), point2);
                                    if (point == null || x2 < x1) {
                                        point = point2;
                                    }
                                }

                                Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(100.0),
                                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(104L), (char) (int) Math.abs(105.0F), 'c', 'l',
                                        (char) Math.abs(101), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(102L), (char) (int) Math.abs(111L),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110L),
                                        (char) Math.abs(101), 'm', (char) (int) Math.abs(121L), (char) Math.abs(32),
                                        (char) (int) Math.abs(97.0), (char) Math.abs(109), 'b',
                                        (char) (int) Math.abs(117L), (char) (int) Math.abs(115.0), 'h',
                                        (char) Math.abs(32), 'a', 't', (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), 'g', 'e', ' ',
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(102L),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(118.0F),
                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(119.0), (char) (int) Math.abs(112L),
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L), 't',
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(91)}) + point
                                        + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(32L),
                                        'w', 'i', (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L), 't', 'a',
                                        (char) (int) Math.abs(114.0F), 't', 'i', 'n', (char) (int) Math.abs(103.0F),
                                        ' ', (char) (int) Math.abs(119.0F), (char) (int) Math.abs(97L),
                                        (char) Math.abs(121), (char) Math.abs(112), (char) (int) Math.abs(111L),
                                        'i', 'n', 't', (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), 't',
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(91L)}) + endPoint
                                        + new String(new char[]{(char) (int) Math.abs(93L)}));

                                // The vehicle faces endPoint. NORTH is the fallback passed to
                                // Orientation.between.
                                gangAmbushPosition = new PositionAndOrientation(point, Orientation.between(point.getRoundedX(), point.getRoundedY(), endPoint.getX(), endPoint.getY(), Orientation.NORTH));
                                reversed = result.reversed;
                                // A blocked 256x256 square around the ambush point skips this
                                // route entirely for this pass, including the spawn timer below.
                                if (mapQuery.queryBlocked(gangAmbushPosition.getPosition().getRoundedX() - 128, gangAmbushPosition.getPosition().getRoundedY() - 128, 256, 256, false, null, null)) {
                                    Log.debug(new String(new char[]{(char) (int) Math.abs(69.0F),
                                            (char) (int) Math.abs(110.0F), (char) Math.abs(101),
                                            (char) (int) Math.abs(109L), (char) Math.abs(121),
                                            (char) (int) Math.abs(32.0F), 'a', 'm', (char) (int) Math.abs(98.0),
                                            'u', (char) (int) Math.abs(115L), (char) Math.abs(104),
                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(112L),
                                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(115L),
                                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0F),
                                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0F),
                                            (char) Math.abs(110), (char) (int) Math.abs(32.0F),
                                            (char) (int) Math.abs(102L), (char) (int) Math.abs(111L), 'r',
                                            (char) (int) Math.abs(32.0F), (char) Math.abs(110),
                                            (char) (int) Math.abs(101.0F), 'w', (char) (int) Math.abs(32.0F), 'v',
                                            'e', (char) (int) Math.abs(104L), (char) Math.abs(105), 'c',
                                            (char) Math.abs(108), (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(32.0), 'i', (char) (int) Math.abs(115.0),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0),
                                            (char) Math.abs(108), 'o', 'c', 'k', (char) (int) Math.abs(101L), 'd',
                                            (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(115.0), 'k',
                                            (char) Math.abs(105), 'p', (char) (int) Math.abs(112.0),
                                            (char) Math.abs(105), (char) Math.abs(110), 'g', ' ', '['})
                                            + gangAmbushPosition.getPosition() + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                                    continue;
                                }
                            }
                        }
                    }
                }

                // each route gets a randomly delayed next spawn time
                Long spawnTime = spawnTimes.get(route);
                if (spawnTime == null) {
                    // Random delay from 30000 up to 150000. With dense traffic it is quartered,
                    // giving 7500 up to 37500.
                    int spawnInterval = (int) (Math.random() * 120000.0 + 30000.0);
                    if (gameSettings.denseTraffic) {
                        spawnInterval /= 4;
                    }
                    spawnTime = PrivabexEngineCoreLoader.getInstance().getElapsedTime() + spawnInterval;
                    spawnTimes.put(route, spawnTime);
                }
                // An ambush position spawns at once, whether or not the timer is due.
                if (PrivabexEngineCoreLoader.getInstance().getElapsedTime() > spawnTime || gangAmbushPosition != null) {
                    spawnTimes.remove(route);

                    boolean spawnAllowed = false;
                    if (gangAmbushPosition != null) {
                        spawnAllowed = true;
                    } else {
                        // occupied is checked against a different cap depending on the kind of
                        // route.
                        int occupied = mapQuery.countRouteBlocks(route);
                        if (!map.isPedestrianRouteId(route.getPedestrianRouteId())) {
                            // Integer division: a length of 2600 gives max 5, and any length under
                            // 500 gives max 0, so that route never spawns.
                            int max = route.getLength() / 500;
                            if (occupied < max) {
                                // Even under the cap, allowTrade decides the spawn at this rate:
                                // 0.25 with dense traffic, otherwise 0.05.
                                float rate = gameSettings.denseTraffic ? 0.25F : 0.05F;
                                spawnAllowed = allowTrade(route, routeCandidates, rate);
                            } else {
                                Log.debug(new String(new char[]{'T', (char) (int) Math.abs(111L),
                                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(32L), (char) Math.abs(109),
                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0), 'y',
                                        (char) Math.abs(32), (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(104L), (char) Math.abs(105), (char) (int) Math.abs(99.0F),
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F),
                                        (char) (int) Math.abs(114.0), (char) Math.abs(101), 'a', 'd',
                                        (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0), 'd', 'r',
                                        (char) Math.abs(105), 'v', (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0),
                                        (char) (int) Math.abs(32L), (char) Math.abs(111), (char) Math.abs(110),
                                        (char) Math.abs(32), (char) Math.abs(116), (char) (int) Math.abs(104.0F),
                                        (char) Math.abs(101), (char) (int) Math.abs(32.0), 'r',
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0F), 't',
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(40L), (char) (int) Math.abs(102.0), (char) Math.abs(111),
                                        'u', (char) (int) Math.abs(110L), (char) (int) Math.abs(100.0F),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L), ' '}) + occupied
                                        + new String(new char[]{(char) (int) Math.abs(44L),
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(109),
                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(120.0F),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(61L), ' '}) + max
                                        + new String(new char[0]));
                            }
                        } else {
                            // Pedestrian route ids are capped at a fixed count: 10 with dense
                            // traffic, otherwise 3.
                            int limit;
                            if (gameSettings.denseTraffic) {
                                limit = 10;
                            } else {
                                limit = 3;
                            }
                            spawnAllowed = occupied < limit;
                        }
                    }

                    if (spawnAllowed) {
                        Position spawnPosition;
                        Orientation spawnOrientation;
                        Route spawnRoute;
                        if (gangAmbushPosition == null) {
                            Shape.Point[] boundedPoints = null;
                            // A separate list, so the shared route's waypoints stay as they are
                            // while the start is moved.
                            final List<Route.WayPoint> pruned = new ArrayList<Route.WayPoint>(route.getWaypoints());
                            spawnPosition = route.getWaypoints().get(0).getPosition();
                            // Box of 256x256 centred on the first waypoint. It is built once,
                            // before the loop.
                            Rectangle spawnBounds = new Rectangle(spawnPosition.getRoundedX() - 128, spawnPosition.getRoundedY() - 128, 256, 256);

                            // move the spawn point along the simplified route start until it is free
                            int index = 1;
                            // Precedence: this reads as blocked || (!free && occupied).
                            while (mapQuery.queryBlocked(spawnPosition.getRoundedX() - 128, spawnPosition.getRoundedY() - 128, 256, 256, false, null, null)
                                    || !getMap().isAreaFree(spawnBounds.getMinX2(), spawnBounds.getMinY2(), spawnBounds.getWidth(), spawnBounds.getHeight())
                                    && isAreaOccupied(spawnBounds, false)) {
                                int next;
                                // On the first failed try, the first 3 waypoints are simplified
                                // with tolerance 100. The route must therefore have at least 3
                                // waypoints, or get(i) throws.
                                if (boundedPoints == null) {
                                    boundedPoints = new Shape.Point[3];
                                    for (int i = 0; i < 3; i++) {
                                        Route.WayPoint wayPoint = route.getWaypoints().get(i);
                                        boundedPoints[i] = new Shape.Point(wayPoint.getX(), wayPoint.getY());
                                    }
                                    boundedPoints = GeometryUtil.simplifyPolyline(boundedPoints, 100, false);
                                    // The first move goes to simplified point 1. Later moves step
                                    // one further, and the search gives up (spawnPosition null)
                                    // once the last simplified point has been used.
                                    next = index;
                                } else {
                                    next = index + 1;
                                    if (index >= boundedPoints.length - 1) {
                                        spawnPosition = null;
                                        break;
                                    }
                                }
                                // Once the spawn leaves the original first waypoint, that waypoint
                                // is dropped so the vehicle does not drive back to it. Only the
                                // head is ever removed.
                                if (spawnPosition.equals(pruned.get(0).getPosition())) {
                                    pruned.remove(0);
                                }
                                spawnPosition = new Position(boundedPoints[next].getX(), boundedPoints[next].getY());
                                index = next;
                            }
                            if (spawnPosition == null) {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(80L), (char) (int) Math.abs(111L), 's',
                                        'i', 't', (char) Math.abs(105), (char) (int) Math.abs(111.0), 'n',
                                        (char) Math.abs(32), 'f', 'o', 'r', (char) Math.abs(32),
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(119.0F), ' ', (char) Math.abs(118),
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(104.0), 'i',
                                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(108.0F), 'e',
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(98.0),
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0), 'c',
                                        (char) Math.abs(107), 'e', (char) (int) Math.abs(100.0F),
                                        (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(115.0F),
                                        (char) (int) Math.abs(107L), (char) Math.abs(105),
                                        (char) (int) Math.abs(112.0F), 'p', (char) (int) Math.abs(105L), 'n',
                                        (char) (int) Math.abs(103.0), (char) Math.abs(32), '['}) + spawnPosition
                                        + new String(new char[]{(char) (int) Math.abs(93L)}));
                                // spawnTimes was already cleared for this route, so a new random
                                // delay is drawn on the next pass.
                                continue;
                            }
                            // The moved spawn point becomes the route's first waypoint.
                            if (!spawnPosition.equals(pruned.get(0).getPosition())) {
                                pruned.add(0, new Route.WayPoint(spawnPosition));
                            }
                            spawnRoute = new Route(pruned);
                            // The spawn position is the top-left of a 256x256 box centred on the
                            // first waypoint. For example, (1000,400) gives (872,272). The ambush
                            // branch uses the same offset.
                            spawnPosition = new Position(pruned.get(0).getX() - 128, pruned.get(0).getY() - 128);
                            // Needs at least 2 waypoints in pruned. EAST is the fallback for
                            // Orientation.between.
                            spawnOrientation = Orientation.between(pruned.get(0).getX(), pruned.get(0).getY(), pruned.get(1).getX(), pruned.get(1).getY(), Orientation.EAST);
                        } else {
                            spawnPosition = new Position(gangAmbushPosition.getPosition().getRoundedX() - 128, gangAmbushPosition.getPosition().getRoundedY() - 128);
                            spawnOrientation = gangAmbushPosition.getOrientation();
                            // Drops every waypoint before endPoint (matched with equals), so the
                            // ambush route starts at endPoint. If nothing matches, the list ends
                            // up empty and the exception below is thrown.
                            final List<Route.WayPoint> remaining = new ArrayList<Route.WayPoint>(route.getWaypoints());
                            for (final Iterator<Route.WayPoint> iterator = remaining.iterator(); iterator.hasNext(); ) {
                                if (iterator.next().equals(endPoint)) {
                                    break;
                                }
                                iterator.remove();
                            }
                            if (remaining.isEmpty()) {
                                throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(67.0F),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), 'a',
                                        (char) (int) Math.abs(116L), (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), 'm',
                                        (char) (int) Math.abs(98.0), (char) Math.abs(117),
                                        (char) (int) Math.abs(115.0F), 'h', ' ', 'r', (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) Math.abs(119),
                                        (char) (int) Math.abs(105.0F), 't', (char) Math.abs(104), ' ',
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0F), ' ',
                                        (char) (int) Math.abs(119.0), 'a', 'y', (char) Math.abs(112),
                                        (char) (int) Math.abs(111.0F), 'i', (char) Math.abs(110), (char) Math.abs(116),
                                        (char) (int) Math.abs(115.0F)}));
                            }
                            spawnRoute = new Route(remaining);
                        }

                        // The spawned route keeps the source route's pedestrian route id, and its
                        // reversed flag is always FALSE.
                        spawnRoute.setPedestrianRouteId(routeId);
                        spawnRoute.setPedestrianRouteReversed(Boolean.FALSE);

                        final VehicleInstance vehicle = getMap().spawnVehicle(route, spawnRoute, spawnPosition, spawnOrientation);
                        // The visibility test only runs when debug logging is on.
                        if (Log.isDebugEnabled() && isRectangleVisible(vehicle.getBounds())) {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) (int) Math.abs(100.0),
                                    (char) Math.abs(100), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                                    'g', (char) Math.abs(32), 'A', (char) Math.abs(73), (char) (int) Math.abs(32.0F),
                                    'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(104.0),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0), 'l', 'e', ' ',
                                    (char) Math.abs(91)}) + vehicle + new String(new char[]{(char) (int) Math.abs(93.0F), ' ',
                                    (char) Math.abs(116), (char) Math.abs(111), (char) (int) Math.abs(32L), 'v',
                                    (char) (int) Math.abs(101.0F), 'h', 'i', 'c', (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(101.0F), ' ', 'r', (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(117.0F), (char) Math.abs(116), 'e',
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(91L)}) + route
                                    + new String(new char[]{(char) Math.abs(93), (char) Math.abs(32), 'a',
                                    (char) (int) Math.abs(116.0F), ' ', 'w', (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(121.0), (char) (int) Math.abs(112.0F), 'o', 'i',
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(32.0)}) + String.valueOf(route.getWaypoints().get(0))
                                    + new String(new char[0]));
                        }

                        if (gangAmbushPosition != null) {
                            // spawnRoute and reversed are assigned on several paths, so they are
                            // copied into finals before the anonymous callback uses them.
                            final Route finalSpawnRoute = spawnRoute;
                            final boolean finalReversed = reversed;
                            ambushCallback.perform(new CallbackParam<AmbushSession>() {
                                @Override
                                public void perform(AmbushSession param) {
                                    EnemyGangInstance gang = param.getEnemyGang();
                                    // A new Route over the same waypoints, so the id set on it
                                    // leaves finalSpawnRoute untouched.
                                    final Route clonedRoute = new Route(finalSpawnRoute.getWaypoints());
                                    clonedRoute.setPedestrianRouteId(route.getPedestrianRouteId());
                                    MapInstanceAbstract m = getMap();
                                    // The code below needs this list to be non-empty and its first
                                    // element to be a Gangster. Otherwise get(0) or the cast
                                    // throws.
                                    List<Enemy> enemies = m.createEnemies(null, clonedRoute, false, gang, 2, true);
                                    Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), 'd',
                                            (char) (int) Math.abs(100.0), (char) (int) Math.abs(105.0),
                                            (char) (int) Math.abs(110L), (char) Math.abs(103),
                                            (char) (int) Math.abs(32L)}) + enemies.size()
                                            + new String(new char[]{(char) Math.abs(32), 'e', 'n', 'e',
                                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(121.0), ' ',
                                            (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(115.0F),
                                            (char) (int) Math.abs(116.0), 'a', (char) (int) Math.abs(110.0F),
                                            (char) (int) Math.abs(99L), 'e', (char) (int) Math.abs(40.0),
                                            (char) (int) Math.abs(115L), ')', (char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(116L), 'o', ' ', 'a', (char) (int) Math.abs(109.0),
                                            'b', (char) Math.abs(117), 's', (char) (int) Math.abs(104.0), ' ', 'v',
                                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(104L),
                                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0),
                                            (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F)}));
                                    // Each enemy's route is cleared and its coordinates are set
                                    // from the vehicle centre before it boards.
                                    for (Enemy enemy : enemies) {
                                        enemy.setRoute2(null);
                                        enemy.setY(vehicle.getCenterX());
                                        enemy.setX(vehicle.getCenterY());
                                    }
                                    HumanPlayer target = getPlayer();
                                    ((Gangster) enemies.get(0)).setupAmbush(target, GeometryUtil.distanceBetween(vehicle.getCenter(), target.getCenterPosition2()), param);
                                    ((Gangster) enemies.get(0)).startDriving(vehicle, finalSpawnRoute);
                                    if (enemies.size() > 1) {
                                        // The second enemy takes the front right seat. The rest
                                        // alternate between the back seats, and reversed swaps the
                                        // sides. With 4 enemies and no reversal: index 2 gets
                                        // BACK_RIGHT, index 3 gets BACK_LEFT.
                                        enemies.get(1).enterVehicle(vehicle, SeatPosition.FRONT_RIGHT);
                                        SeatPosition seat1 = finalReversed ? SeatPosition.BACK_LEFT : SeatPosition.BACK_RIGHT;
                                        SeatPosition seat2 = finalReversed ? SeatPosition.BACK_RIGHT : SeatPosition.BACK_LEFT;
                                        for (int l = 2; l < enemies.size(); l++) {
                                            enemies.get(l).enterVehicle(vehicle, l % 2 == 0 ? seat1 : seat2);
                                        }
                                    }
                                    // Enemies are added to the map only after all have boarded.
                                    for (Enemy enemy : enemies) {
                                        getMap().addEntity(enemy);
                                    }
                                }
                            });
                        } else {
                            // For a normal spawn, the pedestrian is created with the vehicle, the
                            // player and the current zoom. zoom is volatile, so the latest written
                            // value is read here.
                            Pedestrian pedestrian = getMap().spawnPedestrian(route, spawnRoute, vehicle, MapScreen.this.player, zoom);
                            getMap().addEntity(pedestrian);
                        }
                        // Posted for ambush and normal spawns alike.
                        EventSource.post(new VehicleEvent(vehicle));
                    }
                }
            }
        }

    });

}
