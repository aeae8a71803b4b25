package privabex.engine.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.core.Coordinator;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.geometry.Geometry;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.Deal;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.EnemyGangTerritory;
import privabex.engine.client.domain2.RemoteGangTerritory;
import privabex.engine.client.domain2.Territory;
import privabex.engine.client.domain2.jobs.JobManager;
import privabex.engine.client.effects.EffectManager;
import privabex.engine.client.event.EventBus;
import privabex.engine.client.event.gang.EnemiesSpawnedEvent;
import privabex.engine.client.event.model.ProfileEvent;
import privabex.engine.client.input.InputHandle;
import privabex.engine.client.logic.ViewportController;
import privabex.engine.client.logic.dialog.DialogQueue;
import privabex.engine.client.logic.stats.Statistics;
import privabex.engine.client.logic.view.Renderer;
import privabex.engine.client.logic.view.ViewAnimator;
import privabex.engine.client.logic.view.ViewGrid;
import privabex.engine.client.logic.view.ViewState;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.Logger;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.GangBoss;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.sprite.Backdrop;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.MapMarker;
import privabex.engine.client.sprite.Overlay;
import privabex.engine.client.sprite.PropertySprite;
import privabex.engine.client.task.AmbushSchedule;
import privabex.engine.client.task.ScreenTask;
import privabex.engine.client.Task;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.GangInfoDialog;
import privabex.engine.client.ui.dialog.NotificationDialog;
import privabex.engine.client.ui.dialog.ScreenDialog;
import privabex.engine.client.ui.dialog.blocking.BlockingDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.assetload.TutorialDialog;
import privabex.engine.client.ui.dialog.tutorial.TutorialPanel;
import privabex.engine.client.ui.dialog.tutorial.steps.StepTracker;
import privabex.engine.client.ui.dialog2.layout.LayoutBlock;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.TimeFormat;
import privabex.engine.client.util.collection.RandomPicker;
import privabex.engine.client.util.time.DelayedTask;
import privabex.engine.client.util.w.Stopwatch;

/**
 * Screen that shows a map instance and owns the periodic tasks the game loop runs for it. The
 * tasks built in initTasks read map, player, backdrop, viewGrid, viewportController and
 * dialogQueue through MapScreen.this each time they run. Those fields must be set before the tasks
 * first run.
 */
public class MapScreen implements InGameMenuDialog.InGameMenuHost {
    private boolean initialized;
    private boolean started;
    /**
     * The territory update task clears this only from the callback of the map's territory update.
     * While it stays true, that task keeps trying on each throttled pass.
     */
    private boolean territoryUpdatePending;
    private boolean visible;
    private Overlay overlay;
    private long startTime;
    private long lastFrameTime;
    private int frameCount;
    /**
     * Game time at which the next property is put up for sale. Zero means no time has been drawn
     * yet, and the sale task resets it to zero after every sale attempt.
     */
    private long nextPropertySaleTime;
    private boolean loaded;
    private int zoomLevel;
    private ScreenDialog activeDialog;
    ViewState viewState;
    private Task[] tasks;
    private TutorialPanel tutorialPanel;
    private StepTracker stepTracker;
    private NotificationDialog notificationDialog;
    private ViewAnimator viewAnimator;
    private ViewGrid viewGrid;
    private ICanvas canvas;
    private CharacterPopup characterPopup;
    private FontDrawable messageText;
    /**
     * Counts passes of the inactivity task during running single-player play. The inactivity task
     * resets it to zero when it pauses the game.
     */
    private long inactivityTicks;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    private boolean muted;
    private PrivabexEngineCoreLoader.LoaderState loaderState;
    private long lastUpdateTime;
    private boolean dragging;
    private long lastRenderTime;
    private int screenWidth;
    private int screenHeight;
    private long renderDuration;
    private long updateDuration;
    private Renderer renderer;
    /**
     * Volatile, so a value written by one thread is visible to reads on other threads without
     * taking a lock.
     */
    private volatile float scale;
    private boolean resized;
    private EffectManager effectManager;
    private boolean fullscreen;
    private boolean focused;
    private List<ScreenListener> listeners = new ArrayList<>();
    private boolean soundEnabled = true;
    /**
     * Holds the game time at which each property's sale countdown was last reduced. The property
     * sale task subtracts the game time passed since this stamp, and a property with no entry
     * counts as stamped at zero.
     */
    private Map<Property, Long> saleTimeUpdates = new HashMap<>();
    private Statistics statistics = new Statistics();
    private JobManager jobManager = new JobManager();
    private Stopwatch stopwatch = new Stopwatch(false);
    private List<Drawable> drawables = new ArrayList<>();
    boolean firstFrame = true;
    private int lastMouseX = -1;
    private int lastMouseY = -1;
    private int dragStartX = -1;
    private int dragStartY = -1;
    private List<MapMarker> markers = new ArrayList<>();
    /**
     * This is a field initializer, so each MapScreen instance registers its own InputListener
     * before any constructor body runs.
     */
    private InputHandle inputHandle = PrivabexEngineCoreLoader.getServices().getInput().register(new InputListener(this));
    private Position mousePosition = new Position(0, 0);
    private Position dragPosition = new Position(0, 0);
    Position touchPosition = new Position(0, 0);
    private List<MapMarker> visibleMarkers = new ArrayList<>();
    private Position cameraPosition = new Position(0, 0);
    private List<Rectangle> dirtyRegions = new ArrayList<>();
    MapInstanceAbstract map;
    private EngineConfig config;
    private ViewportController viewportController;
    private ICanvas overlayCanvas;
    private DialogQueue dialogQueue;
    HumanPlayer player;
    private Backdrop backdrop;
    long sessionStart;
    private boolean closing;

    // Builds the periodic tasks that are run by the game loop.
    void initTasks() {
        Log.debug(new String(new char[]{'S', 'e', (char) (int) Math.abs(116.0F), (char) Math.abs(116), (char) Math.abs(105),
                (char) (int) Math.abs(110.0F), 'g', (char) Math.abs(32), (char) (int) Math.abs(117.0F),
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32.0), 'e', (char) (int) Math.abs(110L),
                (char) Math.abs(103), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(99.0F), 't',
                (char) (int) Math.abs(105L), (char) Math.abs(111), (char) Math.abs(110), 's'}));
        // Tasks keep this insertion order in the final array. Each anonymous task carries its own
        // counters, throttles and queries, so calling initTasks again starts them all from
        // scratch.
        List<Task> taskList = new ArrayList<>();
        // Keyboard movement is decided once, when the tasks are built. On a touch-controlled
        // screen this task is never added, while joypad movement is always added.
        if (!isTouchControlled()) {
            taskList.add(new Task(new String(new char[]{(char) (int) Math.abs(68.0F), 'r', 'i', 'v',
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(107), 'e',
                    (char) (int) Math.abs(121.0), (char) (int) Math.abs(98L), 'o', (char) Math.abs(97), 'r',
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0F), 'o', 'v',
                    (char) Math.abs(101), (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0F)})) {
                @Override
                public void run() {
                    MapScreen.this.driveKeyboardMovement();
                }
            });
        }
        taskList.add(new Task(new String(new char[]{(char) (int) Math.abs(68.0F),
                (char) Math.abs(114), (char) (int) Math.abs(105.0), (char) Math.abs(118), (char) Math.abs(101),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(106.0F), 'o', (char) (int) Math.abs(121L), 'p', 'a',
                (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(109.0), (char) (int) Math.abs(111L),
                (char) (int) Math.abs(118.0), 'e', 'm', (char) (int) Math.abs(101.0F), 'n', 't'})) {
            @Override
            public void run() {
                MapScreen.this.driveJoypadMovement();
            }
        });
        taskList.add(createViewportTask());
        taskList.add(new Task(new String(new char[]{(char) Math.abs(65), (char) Math.abs(100),
                (char) Math.abs(106), (char) (int) Math.abs(117.0F), 's', 't', (char) Math.abs(32), 'v', 'i',
                (char) Math.abs(101), (char) (int) Math.abs(119.0), (char) (int) Math.abs(112L), (char) Math.abs(111),
                (char) (int) Math.abs(114L), (char) Math.abs(116)})) {
            @Override
            public void run() {
                // This reads map, viewGrid, player and the backdrop offset on every run, so a
                // backdrop replaced later is picked up. A null backdrop at that point throws a
                // NullPointerException.
                MapScreen.this.viewportController.adjust(MapScreen.this.map, MapScreen.this.viewGrid, MapScreen.this.getPlayer(), MapScreen.this.backdrop.getOffset());
            }
        });
        taskList.add(new Task(new String(new char[]{(char) (int) Math.abs(68.0),
                (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(118L),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), 'd', 'h',
                (char) (int) Math.abs(111L), 'c', (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(99.0F), 't',
                (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(115.0F)})) {
            @Override
            public void run() {
                MapScreen.this.driveAdhocActions();
            }
        });
        taskList.add(new Task(new String(new char[]{'D', 'r', 'i', (char) (int) Math.abs(118.0),
                'e', ' ', 'm', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115L), 's',
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L), (char) Math.abs(108), (char) Math.abs(111),
                (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0)})) {
            // lastTime starts at zero, so the first call passes zero. It advances only when
            // driveMissionClock returns true, so the span measured from it keeps growing across
            // runs that return false.
            long lastTime;

            @Override
            public void run() {
                if (MapScreen.this.driveMissionClock(lastTime)) {
                    lastTime = System.currentTimeMillis();
                }
            }
        });
        taskList.add(new Task(new String(new char[]{(char) Math.abs(82),
                (char) (int) Math.abs(101L), 'm', 'o', (char) Math.abs(118), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0), (char) Math.abs(101), 'a',
                (char) Math.abs(100), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(65L),
                (char) (int) Math.abs(73L), (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(110.0), (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(114.0),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(32.0F), 'p', (char) Math.abs(101),
                (char) Math.abs(100), (char) (int) Math.abs(101.0), 's', (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(110.0F), 's'})) {
            int tick;
            List<AI> toRemove = new ArrayList<>();

            @Override
            public void run() {
                if (MapScreen.this.getMap() == null) {
                    return;
                }
                // Candidates are collected first and removed after the loop, so removeFromView and
                // removeFromMap are never called while the iterator over getPlayers is open. The
                // list is reused between runs, hence the clear.
                toRemove.clear();
                Iterator<AbstractPlayer> it = MapScreen.this.getMap().getPlayers().iterator();
                while (it.hasNext()) {
                    AbstractPlayer player = it.next();
                    // Expiry checks run only when tick is zero, which is one run in ten. On the
                    // other nine runs every player is skipped here.
                    if (!(player instanceof AI) || tick > 0) {
                        continue;
                    }
                    AI ai = (AI) player;
                    if (ai.isExpired()) {
                        boolean removable = true;
                        boolean ambushing = false;
                        // An AI is removed only when it has expired, is not an Enemy that
                        // canDespawn refuses, is not a non-boss Gangster that is still ambushing,
                        // and is not persistent. A boss never counts as ambushing here.
                        if (ai instanceof Enemy && !MapScreen.this.canDespawn((Enemy) ai)) {
                            removable = false;
                        }
                        if (ai instanceof Gangster && !(ai instanceof GangBoss)) {
                            ambushing = ((Gangster) ai).isAmbushing();
                        }
                        boolean persistent = ai.isPersistent();
                        if (removable && !ambushing && !persistent) {
                            toRemove.add(ai);
                        }
                    }
                }
                if (!toRemove.isEmpty()) {
                    for (AI ai : toRemove) {
                        // A hidden gangster is taken off the map but not out of the view. Every
                        // other removed AI leaves both.
                        if (!(ai instanceof Gangster) || !((Gangster) ai).isHidden()) {
                            MapScreen.this.removeFromView(ai);
                        }
                        MapScreen.this.removeFromMap(ai);
                    }
                }
                // Expired remote pedestrians are checked on every run, not only on the tenth, and
                // only while a multiplayer mission is active.
                if (MultiplayerManager.getInstance().getActiveMission() != null) {
                    for (Map.Entry<Long, RemotePlayerAbstract> entry : MapScreen.this.getMap().getRemotePlayers().entrySet()) {
                        RemotePlayerAbstract remotePlayer = entry.getValue();
                        if (remotePlayer.isExpired() && remotePlayer instanceof RemotePedestrian) {
                            MapScreen.this.removeFromView(remotePlayer);
                            MapScreen.this.removeFromMap(remotePlayer);
                        }
                    }
                }
                // tick cycles through 0 to 9, and the check above reads it before this increment.
                // The expiry scan therefore happens on the run where tick is 0.
                if (++tick >= 10) {
                    tick = 0;
                }
            }
        });
        taskList.add(createPedestrianTask());
        taskList.add(createTrafficTask());
        taskList.add(createPoliceTask());
        taskList.add(new Task(new String(new char[]{'M', (char) (int) Math.abs(97L), 'n', 'a',
                (char) (int) Math.abs(103.0F), 'e', (char) (int) Math.abs(32.0), (char) Math.abs(101), 'n',
                (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0F), (char) Math.abs(121),
                (char) (int) Math.abs(32L), (char) Math.abs(103), (char) (int) Math.abs(97.0), (char) Math.abs(110),
                (char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(97L), (char) (int) Math.abs(109.0F),
                (char) (int) Math.abs(98L), (char) (int) Math.abs(117.0), 's', (char) (int) Math.abs(104L),
                (char) (int) Math.abs(32L), '(', 'o', 'n', (char) Math.abs(32), 'f', (char) (int) Math.abs(111.0F),
                (char) Math.abs(111), (char) Math.abs(116), ')'})) {
            // The query is created when initTasks builds this task object, so map must already be
            // set at that point. Several later tasks create their query lazily on the first run
            // instead.
            private MapInstanceAbstract.MapQueryAbstract query = MapScreen.this.map.createQuery();
            private Throttle throttle = new Throttle(500);

            @Override
            public synchronized void run() {
                // No foot ambush is prepared while the player is fighting and has engagements.
                if (MapScreen.this.getPlayer().isFighting() && !MapScreen.this.getPlayer().getEngagements().isEmpty()) {
                    return;
                }
                // When the active mission has a host, this client does not schedule foot ambushes.
                if (MultiplayerManager.getInstance().getActiveMission() != null && MultiplayerManager.getInstance().getActiveMission().getHost() != null) {
                    return;
                }
                if (!PrivabexEngineCoreLoader.getInstance().isLoading() && !PrivabexEngineCoreLoader.getInstance().isInBackground()) {
                    CallbackParam callback;
                    // prepareAmbush is called only when the throttle lets the pass through. A null
                    // callback means there is nothing to set up on this pass.
                    if (!this.throttle.tryPass()) {
                        callback = null;
                    } else {
                        callback = MapScreen.this.prepareAmbush(false);
                    }
                    if (callback != null) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(69.0F), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(121.0), ' ',
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(98L),
                                'u', 's', (char) (int) Math.abs(104.0), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(98.0), 'y', ' ', (char) (int) Math.abs(102.0F), 'o',
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0), ' ',
                                (char) (int) Math.abs(115.0), 'c', (char) (int) Math.abs(104.0),
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F), (char) Math.abs(117),
                                (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0), 'd',
                                (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), 's', 'e',
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(116.0F), 'i', 'n', 'g',
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(116L),
                                (char) Math.abs(32), (char) (int) Math.abs(117.0), 'p'}));
                        HumanPlayer player = MapScreen.this.getPlayer();
                        MapInstanceAbstract.RouteMatch match = MapScreen.this.getMap().findRouteNear(player.getFootPosition(), player.getFloor());
                        // Returning here, or when no free edge position is found further down,
                        // drops the callback from prepareAmbush without performing it.
                        if (match == null) {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(78L), (char) (int) Math.abs(111.0F), ' ',
                                    'p', 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F), (char) Math.abs(114),
                                    (char) (int) Math.abs(105.0F), (char) Math.abs(97), (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(111.0F), 'u',
                                    (char) Math.abs(116), 'e', ' ', (char) (int) Math.abs(102.0),
                                    (char) (int) Math.abs(111L), 'u', (char) Math.abs(110), (char) (int) Math.abs(100L),
                                    (char) (int) Math.abs(32.0F), 'n', (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(32L), 'p', 'l', (char) (int) Math.abs(97L), 'y',
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(39.0F), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), 'u',
                                    (char) Math.abs(114), (char) Math.abs(114), (char) Math.abs(101),
                                    (char) (int) Math.abs(110.0), 't', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(112L), 'o', (char) Math.abs(115), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(116.0F), (char) Math.abs(105), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(44.0), (char) Math.abs(32),
                                    (char) Math.abs(102), (char) Math.abs(111), 'r', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(102L), (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(98.0), (char) Math.abs(117),
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104L)}));
                            return;
                        }
                        Route matchedRoute = match.route;
                        String routeId = matchedRoute.getId();
                        Route route;
                        boolean reverse;
                        // Either direction is taken with equal odds. The reversed branch works on
                        // a copied list, so reversing never reorders the waypoints of
                        // matchedRoute. Both branches copy the id and set the reversed flag on the
                        // new route.
                        if (Math.random() > 0.5) {
                            List<Route.WayPoint> waypoints = new ArrayList<>(matchedRoute.getWayPoints());
                            Collections.reverse(waypoints);
                            route = new Route(waypoints);
                            reverse = true;
                        } else {
                            route = new Route(matchedRoute.getWayPoints());
                            reverse = false;
                        }
                        route.setId(routeId);
                        route.setReversed(reverse);
                        // Drop the waypoints before the matched one.
                        Iterator<Route.WayPoint> it = route.getWayPoints().iterator();
                        // The matched waypoint is consumed by next() but not removed, so it ends
                        // up first. If match.wayPoint is not in the list at all, every waypoint is
                        // removed and the route is left empty.
                        while (it.hasNext() && !it.next().equals(match.wayPoint)) {
                            it.remove();
                        }
                        // Drop the waypoints close to the matched one, keeping at least one.
                        Iterator<Route.WayPoint> it2 = route.getWayPoints().iterator();
                        // The size test runs before next(), so the last waypoint is never taken.
                        // The matched waypoint comes first at distance 0, so it always goes while
                        // others remain. With distances 0, 120, 180, 260 and 400, the first three
                        // are removed and 260 and 400 remain; with 0, 50 and 100, only 100
                        // remains. Removal stops at the first waypoint farther than 200, even if
                        // closer ones follow it.
                        while (it2.hasNext() && route.getWayPoints().size() != 1
                                && Geometry.distanceBetween(match.wayPoint.getPosition(), it2.next().getPosition()) <= 200) {
                            it2.remove();
                        }
                        StringBuilder routeStats = new StringBuilder();
                        final Route ambushRoute = route;
                        String trimmedText = new String(new char[]{'T', 'r', (char) (int) Math.abs(105L), (char) (int) Math.abs(109.0),
                                (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0F), 'd', ' ',
                                (char) (int) Math.abs(102L), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(111.0F), 't', (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(97L), (char) Math.abs(109), (char) (int) Math.abs(98.0),
                                (char) (int) Math.abs(117L), (char) (int) Math.abs(115.0), (char) Math.abs(104), ' ',
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(102), 'r',
                                (char) Math.abs(111), (char) Math.abs(109), (char) (int) Math.abs(32.0)});
                        Log.debug(routeStats.append(trimmedText).append(match.route.getWayPoints().size())
                                .append(new String(new char[]{' ', (char) (int) Math.abs(116L), 'o',
                                (char) Math.abs(32)})).append(ambushRoute.getWayPoints().size())
                                .append(new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(119.0), 'a',
                                (char) (int) Math.abs(121.0), (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(111.0F), 'i', (char) (int) Math.abs(110L), 't', '(',
                                (char) (int) Math.abs(115.0F), (char) Math.abs(41)})).toString());
                        final List<Position> spawnPositions = new ArrayList<>();
                        Rectangle area = MapScreen.this.getViewport().getVisibleArea();
                        // Collect free positions along the four edges of the visible area.
                        for (int i = 50; i < area.getWidth(); i += 50) {
                            int x = area.getX() + i;
                            int y = area.getY();
                            // A point counts as free only if a player-sized box on the player's
                            // floor, at the ground elevation of that point, is not blocked.
                            if (!query.isBlocked(x, y, query.getElevation(x, y), player.getWidth(), player.getHeight(), player.getFloor(), 10, 10, true)) {
                                spawnPositions.add(new Position(x, y));
                            }
                        }
                        for (int i = 50; i < area.getWidth(); i += 50) {
                            int x = area.getX() + i;
                            int y = area.getY() + area.getHeight();
                            if (!query.isBlocked(x, y, query.getElevation(x, y), player.getWidth(), player.getHeight(), player.getFloor(), 10, 10, true)) {
                                spawnPositions.add(new Position(x, y));
                            }
                        }
                        for (int i = 50; i < area.getHeight(); i += 50) {
                            int x = area.getX();
                            int y = area.getY() + i;
                            if (!query.isBlocked(x, y, query.getElevation(x, y), player.getWidth(), player.getHeight(), player.getFloor(), 10, 10, true)) {
                                spawnPositions.add(new Position(x, y));
                            }
                        }
                        for (int i = 50; i < area.getHeight(); i += 50) {
                            int x = area.getX() + area.getSpanX();
                            int y = area.getY() + i;
                            if (!query.isBlocked(x, y, query.getElevation(x, y), player.getWidth(), player.getHeight(), player.getFloor(), 10, 10, true)) {
                                spawnPositions.add(new Position(x, y));
                            }
                        }
                        Log.debug(new String(new char[]{(char) (int) Math.abs(70.0F), (char) Math.abs(111),
                                (char) (int) Math.abs(117.0), 'n', (char) (int) Math.abs(100L),
                                (char) (int) Math.abs(32.0F)}) + spawnPositions.size()
                                + new String(new char[]{(char) (int) Math.abs(32.0F), (char) Math.abs(118),
                                (char) (int) Math.abs(97.0), 'l', 'i', (char) (int) Math.abs(100L), ' ',
                                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0F), 's', 'i',
                                (char) Math.abs(116), (char) (int) Math.abs(105L), 'o', 'n', '(', (char) Math.abs(115),
                                (char) (int) Math.abs(41.0F), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(102.0F), (char) Math.abs(111), 'r', ' ', 'f',
                                (char) (int) Math.abs(111L), 'o', (char) (int) Math.abs(116.0),
                                (char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(109.0F), 'b',
                                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115.0F),
                                (char) (int) Math.abs(104L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0), 't',
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(116.0F), (char) Math.abs(97), (char) Math.abs(114),
                                (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(97.0), 'l',
                                (char) (int) Math.abs(111.0F), 'n', (char) Math.abs(103), ' ', 'e',
                                (char) (int) Math.abs(100.0F), (char) Math.abs(103), 'e', (char) (int) Math.abs(32.0F),
                                'o', (char) (int) Math.abs(102L), (char) (int) Math.abs(32.0), 'm',
                                (char) (int) Math.abs(105L), 'n', 'i', 'm', (char) (int) Math.abs(97.0F),
                                (char) Math.abs(112)}));
                        if (spawnPositions.isEmpty()) {
                            return;
                        }
                        // The spawn work runs whenever prepareAmbush's callback invokes this
                        // CallbackParam, which may be after this pass. Everything it uses is
                        // captured in final locals.
                        callback.perform(new CallbackParam<AmbushSchedule>() {
                            @Override
                            public void perform(AmbushSchedule schedule) {
                                List<Enemy> enemies = MapScreen.this.getMap().spawnEnemies(null, ambushRoute, false, schedule.getGang(), true);
                                for (Enemy enemy : enemies) {
                                    // Every enemy spawned for an ambush must be a Gangster; any
                                    // other Enemy type makes this cast throw a ClassCastException.
                                    Gangster gangster = (Gangster) enemy;
                                    // Each enemy takes a random free position, which is then
                                    // dropped so the next enemy lands elsewhere. The last position
                                    // is never removed, so enemies beyond the number of positions
                                    // share it: with two positions and four enemies, three enemies
                                    // stand on the same spot.
                                    Position position = RandomPicker.randomElement(spawnPositions);
                                    if (spawnPositions.size() > 1) {
                                        spawnPositions.remove(position);
                                    }
                                    // setX and setY place the sprite origin, so the gangster's
                                    // offset is subtracted to put its offset point on the chosen
                                    // position.
                                    gangster.setX(position.getX() - gangster.getOffsetX());
                                    gangster.setY(position.getY() - gangster.getOffsetY());
                                    gangster.startAmbush(player, 0, schedule);
                                    // This runs after startAmbush, so the gangster is left with no
                                    // destination, whatever startAmbush or spawnEnemies set.
                                    gangster.setDestination(null);
                                }
                                // The event is fired once for the whole group, after every enemy
                                // has been placed and has started its ambush.
                                EventBus.fire(new EnemiesSpawnedEvent(enemies));
                            }
                        });
                    }
                }
            }
        });
        taskList.add(new Task(new String(new char[]{(char) (int) Math.abs(82L), 'e',
                (char) (int) Math.abs(103.0), (char) Math.abs(101), 'n', (char) (int) Math.abs(101L),
                (char) Math.abs(114), (char) (int) Math.abs(97L), (char) (int) Math.abs(116L),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F),
                (char) (int) Math.abs(108L), (char) Math.abs(97), (char) (int) Math.abs(121L), (char) Math.abs(101),
                (char) Math.abs(114), '\'', (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(104.0), 'e', 'a',
                (char) (int) Math.abs(108L), 't', 'h'})) {
            int tick;

            @Override
            public void run() {
                // The body runs once every eight calls. tick is compared before the increment, so
                // the body fires when the old value is 7, and tick is then set back to 0.
                if (tick++ > 6) {
                    boolean engaged = false;
                    tick = 0;
                    // Remote players regain 2 health per cycle only in a multiplayer session, and
                    // only when hurt, alive, on foot and without engagements.
                    if (MultiplayerManager.getInstance().getSession() != null) {
                        Iterator<RemotePlayerAbstract> it = MapScreen.this.getMap().getRemotePlayers().values().iterator();
                        while (it.hasNext()) {
                            RemotePlayerAbstract player = it.next();
                            if (player.getHealth() < player.getMaxHealth() && !player.isDead() && player.getVehicle() == null
                                    && player.getEngagements().isEmpty()) {
                                player.setHealth(player.getHealth() + 2);
                            }
                        }
                    }
                    // The local player regenerates only above 1 health, below maximum and when not
                    // dead; at 1 health nothing is regained here.
                    if (MapScreen.this.getPlayer().getHealth() > 1 && MapScreen.this.getPlayer().getHealth() != MapScreen.this.getPlayer().getMaxHealth() && !MapScreen.this.getPlayer().isDead()) {
                        // Engagements are read under the player's engagement lock, as in every
                        // engagement loop in these tasks.
                        synchronized (MapScreen.this.getPlayer().getEngagementLock()) {
                            for (AbstractPlayer.Engagement engagement : MapScreen.this.getPlayer().getEngagements()) {
                                // Any engaged opponent still above 1 health blocks regeneration
                                // for this cycle.
                                if (engagement.getOpponent().getHealth() > 1 && MapScreen.this.getPlayer().isEngagedWith(engagement.getOpponent())) {
                                    engaged = true;
                                    break;
                                }
                            }
                        }
                        if (engaged) {
                            return;
                        }
                        if (MultiplayerManager.getInstance().getSession() != null) {
                            synchronized (MapScreen.this.getPlayer().getEngagementLock()) {
                                for (AbstractPlayer.Engagement engagement : MapScreen.this.getPlayer().getEngagements()) {
                                    // In a session, a fight with a living remote opponent closer
                                    // than 800 also blocks regeneration.
                                    if (MapScreen.this.getPlayer().isFighting() && !engagement.getOpponent().isDead() && engagement.getOpponent() instanceof RemotePlayerAbstract
                                            && Geometry.distance(MapScreen.this.getPlayer().getX(),
                                            MapScreen.this.getPlayer().getY(), engagement.getOpponent().getX(), engagement.getOpponent().getY()) < 800) {
                                        return;
                                    }
                                }
                            }
                        }
                        // The player gains 2. Each engaged opponent above 1 health, below maximum
                        // and not in critical condition also gains 2, so both sides recover
                        // together.
                        MapScreen.this.getPlayer().setHealth(MapScreen.this.getPlayer().getHealth() + 2);
                        synchronized (MapScreen.this.getPlayer().getEngagementLock()) {
                            for (AbstractPlayer.Engagement engagement : MapScreen.this.getPlayer().getEngagements()) {
                                if (engagement.getOpponent().getHealth() > 1 && engagement.getOpponent().getHealth() < engagement.getOpponent().getMaxHealth() && !engagement.getOpponent().getCondition().isCritical()) {
                                    engagement.getOpponent().setHealth(engagement.getOpponent().getHealth() + 2);
                                }
                            }
                        }
                    }
                }
            }
        });
        taskList.add(new Task(new String(new char[]{(char) (int) Math.abs(84.0),
                (char) (int) Math.abs(104L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(111L), 't',
                (char) (int) Math.abs(116L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(32.0F), 'p', 'a', (char) (int) Math.abs(116L), (char) (int) Math.abs(104L), 'f',
                'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F),
                (char) Math.abs(114)})) {
            private int tick;
            // The coordinator update fires when the old tick exceeds the interval: every 32 runs
            // normally and every 122 runs on a low-end device.
            private int interval = MapScreen.isLowEndDevice() ? 120 : 30;

            @Override
            public void run() {
                if (tick++ > interval) {
                    tick = 0;
                    Coordinator.getInstance().update();
                }
            }
        });
        taskList.add(new Task(new String(new char[]{(char) (int) Math.abs(68.0F),
                (char) (int) Math.abs(114.0F), 'i', (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), ' ',
                (char) Math.abs(109), (char) (int) Math.abs(111.0F), 'v', (char) (int) Math.abs(101.0), 'm',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0), 't', ' ', (char) Math.abs(115),
                (char) (int) Math.abs(101.0F), (char) Math.abs(108), 'e', (char) (int) Math.abs(99.0), 't',
                (char) Math.abs(105), (char) Math.abs(111), (char) Math.abs(110)})) {
            @Override
            public void run() {
                MapScreen.this.driveMovementSelection();
            }
        });
        taskList.add(new Task(new String(new char[]{(char) (int) Math.abs(68.0), 'r',
                (char) (int) Math.abs(105.0), 'v', (char) (int) Math.abs(101L), ' ', 't', (char) Math.abs(117),
                (char) (int) Math.abs(116L), 'o', 'r', (char) (int) Math.abs(105L), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(110.0), 'd',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105L), 'n', 't',
                (char) (int) Math.abs(115.0F)})) {
            @Override
            public void run() {
                // A pending tutorial dialog is shown once; a dialog already shown or closed is not
                // shown again by this task.
                TutorialDialog tutorialDialog = MapScreen.this.getTutorial().getPendingDialog();
                if (tutorialDialog != null && !tutorialDialog.isShown() && !tutorialDialog.isClosed()) {
                    tutorialDialog.show();
                }
                // Hints are offered only when no tutorial dialog is pending, the player is not
                // fighting, dead, in a dialog or busy, and the in-game menu dialog is not waiting
                // in the dialog queue.
                if (tutorialDialog == null && !MapScreen.this.getPlayer().isFighting() && !MapScreen.this.getPlayer().isDead() && !MapScreen.this.getPlayer().isInDialog() && !MapScreen.this.getPlayer().isDead()
                        && !MapScreen.this.getPlayer().isBusy()
                        && (MapScreen.this.getMenuDialog() == null || !DialogQueue.getInstance().isQueued(MapScreen.this.getMenuDialog()))) {
                    MapScreen.this.getHints().showNext();
                }
            }
        });
        taskList.add(new Task(new String(new char[]{'P', 'a', 'u', (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                (char) Math.abs(97), 'c', (char) (int) Math.abs(116.0F), (char) Math.abs(105),
                (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(121L)})) {
            @Override
            public void run() {
                // Inactivity is counted only in single-player play that is running, not suspended
                // and without a menu open.
                if (MultiplayerManager.getInstance().getSession() == null && !PrivabexEngineCoreLoader.getInstance().isGamePaused() && !MapScreen.isSuspended()
                        && !PrivabexEngineCoreLoader.getInstance().isMenuOpen()) {
                    MapScreen.this.inactivityTicks++;
                    // Once the counter passes 2700 it is reset and the game is paused with
                    // pause(true). With inactivityPauseDisabled set, no pause happens.
                    if (!MapScreen.getSettings().inactivityPauseDisabled && MapScreen.this.inactivityTicks++ > 2700L) {
                        MapScreen.this.inactivityTicks = 0L;
                        MapScreen.this.pause(true);
                    }
                }
            }
        });
        taskList.add(new Task(new String(new char[]{'M', 'a', 'n', (char) Math.abs(97),
                (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), 'i',
                (char) Math.abs(110), 'c', 'o', (char) Math.abs(109), 'i', (char) (int) Math.abs(110.0F), 'g',
                (char) (int) Math.abs(32.0), 'm', (char) (int) Math.abs(105.0), 's', 's', 'i',
                (char) (int) Math.abs(111L), 'n', (char) Math.abs(115)})) {
            Throttle throttle = new Throttle(250);

            @Override
            public void run() {
                // Incoming missions are processed on every run; the refresh of missions and
                // invites waits for the throttle.
                MultiplayerManager.getInstance().processIncomingMissions();
                if (throttle.tryPass()) {
                    MultiplayerManager.getInstance().refreshMissions();
                    MultiplayerManager.getInstance().refreshInvites();
                }
            }
        });
        taskList.add(createMissionTask());
        taskList.add(new Task(new String(new char[]{(char) Math.abs(67), 'l', 'o',
                (char) Math.abs(115), (char) Math.abs(101), ' ', (char) Math.abs(100), (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(119.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(101.0), (char) Math.abs(109), (char) (int) Math.abs(112.0F), 't', 'y',
                (char) Math.abs(32), 'h', 'o', 's', (char) (int) Math.abs(116.0F), 'e', (char) Math.abs(100), ' ',
                (char) (int) Math.abs(109.0), (char) (int) Math.abs(117.0), 'l', 't', 'i', (char) Math.abs(112),
                (char) (int) Math.abs(108L), (char) (int) Math.abs(97L), (char) Math.abs(121), (char) Math.abs(101),
                'r', ' ', (char) Math.abs(103), (char) (int) Math.abs(97.0F), (char) Math.abs(109),
                (char) (int) Math.abs(101L), 's'})) {
            long lastCheck;
            // This field belongs to the task and shadows MapScreen.closing; only the task's own
            // flag is set and cleared here.
            boolean closing;

            @Override
            public void run() {
                // The check runs at most once every 5000 ms of wall-clock time, and only while a
                // session exists without an active mission. lastCheck starts at zero, so the first
                // eligible run checks at once.
                if (MultiplayerManager.getInstance().getSession() != null && MultiplayerManager.getInstance().getActiveMission() == null && !closing
                        && System.currentTimeMillis() - lastCheck >= 5000L) {
                    lastCheck = System.currentTimeMillis();
                    if (MapScreen.this.getMap().getRemotePlayers().isEmpty()) {
                        // closing stops further checks until the timer fires. The timer closes the
                        // hosted game unconditionally; remote players who join during the wait do
                        // not cancel it.
                        closing = true;
                        MapScreen.getPlatformBridge().createTimer(new GameLoop.LoopTask() {
                            @Override
                            public void run(GameLoop loop) {
                                closing = false;
                                MultiplayerManager.getInstance().closeHostedGame();
                            }
                        }).schedule(5000);
                    }
                }
            }
        });
        taskList.add(new Task(new String(new char[]{(char) (int) Math.abs(84.0F),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(109.0), (char) Math.abs(101),
                (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0F), 't', ' ', 'h', (char) (int) Math.abs(97L),
                (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), 'i', (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F), 's'})) {
            @Override
            public void run() {
                Deal deal = MultiplayerManager.getInstance().getActiveDeal();
                // getStartTime is compared with System.currentTimeMillis, so it must be in the
                // same wall-clock milliseconds, which makes 90000 equal to 90 seconds. A start
                // time of zero means the deal has not started, and such a deal is never timed out.
                if (deal != null && deal.getStartTime() > 0L && System.currentTimeMillis() - deal.getStartTime() > 90000L) {
                    MapScreen.reportError(new String(new char[]{'T', 'i', (char) (int) Math.abs(109.0), (char) (int) Math.abs(105.0F),
                            'n', (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(111.0), 'u',
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), 'h', (char) Math.abs(97),
                            (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(105L), 'n', 'g',
                            (char) Math.abs(32), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(98.0F), (char) Math.abs(101), 't', (char) (int) Math.abs(119.0),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F),
                            ' '}) + MapScreen.this.getPlayer().getProfile() + new String(new char[]{' ', (char) Math.abs(40),
                            (char) (int) Math.abs(105.0F), (char) Math.abs(115), ' ', (char) (int) Math.abs(98.0F),
                            (char) Math.abs(117), (char) (int) Math.abs(121L), (char) Math.abs(101), 'r',
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0F)})
                            + deal.getBuyer() + new String(new char[]{(char) Math.abs(41), (char) (int) Math.abs(32.0), 'a', 'n',
                            'd', (char) (int) Math.abs(32.0F)}) + deal.getSeller()
                            + new String(new char[]{(char) (int) Math.abs(46.0F)}));
                    // The deal is reported before it is cancelled, so the report still reads the
                    // buyer and seller from it.
                    MultiplayerManager.getInstance().cancelDeal(true);
                }
            }
        });
        taskList.add(new Task(new String(new char[]{(char) (int) Math.abs(77L),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0), (char) Math.abs(97), 'g',
                (char) Math.abs(101), ' ', 'p', (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(112L),
                (char) Math.abs(101), (char) Math.abs(114), 't', 'y', (char) Math.abs(32), (char) (int) Math.abs(115L),
                (char) Math.abs(97), (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(115.0)})) {
            private Throttle throttle = new Throttle(15000);

            @Override
            public void run() {
                // Sales and countdowns stop while a multiplayer mission is active or the player
                // has engagements. The stamps in saleTimeUpdates are not advanced then, so the
                // skipped game time is subtracted in one go on the next pass that gets through.
                if (throttle.tryPass() && MultiplayerManager.getInstance().getActiveMission() == null && MapScreen.this.getPlayer().getEngagements().isEmpty()) {
                    final long currentTime = PrivabexEngineCoreLoader.getInstance().getGameTime();
                    boolean salesEnabled = MapScreen.this.getPlayer().getProfile().isPropertyMarketEnabled();
                    long minGameTime = 600000L;
                    int requiredLevel = GameConstants.requiredLevel(MapScreen.this.getPlayer().getProfile().getProperties().size());
                    int saleInterval = 36000000;
                    // Debug mode shortens every threshold and forces sales on. It also sets the
                    // required level to 50, whatever the number of owned properties.
                    if (MapScreen.getSettings().debugMode) {
                        minGameTime = 10000L;
                        requiredLevel = 50;
                        saleInterval = 10000;
                        salesEnabled = true;
                    }
                    // Sales never happen on the starter map, before minGameTime has passed, or
                    // below the level required for the number of properties already owned.
                    if (salesEnabled && PrivabexEngineCoreLoader.getInstance().getGameTime() > minGameTime && MapScreen.this.getPlayer().getProfile().getLevel() >= requiredLevel
                            && !MapScreen.this.getMap().getMapId().equals(GameConstants.STARTER_MAP)) {
                        // The drawn value is an absolute game time in [0, 2 × saleInterval), not
                        // an offset from now. If game time is already past it, the next passing
                        // run starts a sale: with saleInterval 36000000, a draw of 20000000 at
                        // game time 30000000 fires at once. A draw of exactly 0 looks unset and is
                        // drawn again.
                        if (MapScreen.this.nextPropertySaleTime == 0L) {
                            // 2 × 36000000 = 72000000 still fits in an int, so the int
                            // multiplication does not overflow.
                            MapScreen.this.nextPropertySaleTime = (long) (Math.random() * (saleInterval * 2));
                            Log.debug(new String(new char[]{'P', (char) (int) Math.abs(108L), (char) (int) Math.abs(97L),
                                    (char) Math.abs(121), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                                    (char) Math.abs(32), (char) Math.abs(101), (char) (int) Math.abs(120.0F),
                                    (char) (int) Math.abs(99L), (char) Math.abs(101), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(100L), 's', (char) Math.abs(32), (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(104L), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(104.0), (char) Math.abs(111), 'l',
                                    (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(102L),
                                    (char) Math.abs(111), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0F), 'x',
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), (char) Math.abs(112),
                                    'r', (char) Math.abs(111), (char) (int) Math.abs(112L), (char) Math.abs(101),
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116L), (char) Math.abs(121),
                                    ' ', 'b', (char) Math.abs(117), (char) (int) Math.abs(121.0),
                                    (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(115),
                                    (char) (int) Math.abs(101.0), 't', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0), 'm', 'e',
                                    (char) (int) Math.abs(114.0), (char) Math.abs(32), (char) (int) Math.abs(102.0F),
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(32.0F), 'n', 'e', (char) (int) Math.abs(120.0),
                                    (char) (int) Math.abs(116L), (char) Math.abs(32), (char) (int) Math.abs(115L),
                                    (char) Math.abs(97), (char) (int) Math.abs(108.0F), 'e', ' ',
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(32.0)}) + MapScreen.this.nextPropertySaleTime / 60000.0F
                                    + new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(105.0), 'n', (char) Math.abs(117), (char) Math.abs(116),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F)}));
                        } else if (MapScreen.this.nextPropertySaleTime - PrivabexEngineCoreLoader.getInstance().getGameTime() <= 0L) {
                            Log.debug(new String(new char[]{'P', (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0),
                                    'p', (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(116L), (char) Math.abs(121), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(115.0F), 'a', (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F), 'r', ' ',
                                    (char) Math.abs(114), (char) (int) Math.abs(101L), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(99.0), (char) Math.abs(104), (char) (int) Math.abs(101.0F),
                                    'd', (char) (int) Math.abs(44.0F), ' ', (char) Math.abs(97),
                                    (char) (int) Math.abs(100.0F), 'd', (char) (int) Math.abs(105.0F),
                                    (char) Math.abs(110), (char) Math.abs(103), (char) (int) Math.abs(32L), 'p',
                                    (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(112.0), 'e',
                                    (char) Math.abs(114), 't', (char) (int) Math.abs(121L), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L), 'r',
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108L),
                                    (char) (int) Math.abs(101.0)}));
                            List<PropertySprite> availableProperties = new ArrayList<>();
                            for (PropertySprite propertySprite : MapScreen.this.map.getPropertySprites()) {
                                // Only an unowned property with no owner, no sale marker yet and a
                                // location inside the playable area can be offered.
                                if (propertySprite.getProperty().isOwned() || propertySprite.getProperty().getOwner() != null || propertySprite.getSaleMarker() != null || !MapScreen.this.map.getPlayableArea().contains(propertySprite.getLocation())) {
                                    continue;
                                }
                                // A property whose definition has no sale sign position is
                                // reported and left out instead of being put up for sale.
                                if (propertySprite.getDefinition().saleSign == null) {
                                    MapScreen.reportError(new String(new char[]{'P', 'r', (char) (int) Math.abs(111.0F),
                                            (char) (int) Math.abs(112.0F), (char) Math.abs(101), 'r', 't',
                                            (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0F), 'd',
                                            (char) (int) Math.abs(111.0F), 'e', 's', (char) (int) Math.abs(32.0F), 'n',
                                            'o', (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(104.0F), 'a',
                                            'v', (char) Math.abs(101), (char) (int) Math.abs(32L),
                                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97L),
                                            (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F), 's', ' ', 's',
                                            (char) (int) Math.abs(105L), (char) (int) Math.abs(103.0F), 'n',
                                            (char) (int) Math.abs(32.0), 'p', 'o', (char) (int) Math.abs(115.0F),
                                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0F), 'i',
                                            (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F),
                                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0),
                                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(116L),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)}) + propertySprite
                                            + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                                    continue;
                                }
                                availableProperties.add(propertySprite);
                            }
                            Log.debug(new String(new char[]{'P', (char) Math.abs(105), 'c', 'k', (char) (int) Math.abs(105.0),
                                    'n', 'g', (char) (int) Math.abs(32.0), (char) Math.abs(98),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(116.0F), 'w',
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(110.0F), ' '}) + availableProperties.size()
                                    + new String(new char[]{(char) (int) Math.abs(32.0), 'p',
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(112L), (char) Math.abs(101), (char) Math.abs(114),
                                    (char) Math.abs(116), 'i', (char) Math.abs(101), (char) (int) Math.abs(115L)}));
                            // When nothing qualifies, no sale happens. The sale time is still
                            // reset below, so a new time is drawn on the next eligible pass.
                            if (!availableProperties.isEmpty()) {
                                final PropertySprite property = (PropertySprite) new RandomPicker<>().pick(availableProperties);
                                // The chosen property is put up for sale by a delayed task, so the
                                // sale, the countdown start and the save all happen after this
                                // pass has returned.
                                new DelayedTask() {
                                    @Override
                                    public void execute() {
                                        Log.debug(new String(new char[]{'P', 'u', (char) (int) Math.abs(116.0F),
                                                (char) (int) Math.abs(116L), 'i', 'n', 'g', (char) (int) Math.abs(32L),
                                                (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0),
                                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(112L), 'e', 'r',
                                                't', (char) Math.abs(121), ' ', (char) (int) Math.abs(102.0F), 'o',
                                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), 's',
                                                (char) (int) Math.abs(97.0), (char) Math.abs(108), (char) Math.abs(101),
                                                ' ', (char) (int) Math.abs(91.0F)}) + String.valueOf(property)
                                                + new String(new char[]{(char) (int) Math.abs(93.0)}));
                                        MapScreen.this.map.putUpForSale(property);
                                        // The sale duration is drawn uniformly from 1800000 up to,
                                        // but not including, 2700000; a random value of 0.5 gives
                                        // 2250000.
                                        long saleTime = (long) (Math.random() * 900000.0 + 1.8E06);
                                        Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101.0F), 't', 't',
                                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 'g', ' ',
                                                's', (char) (int) Math.abs(97.0F), 'l', (char) (int) Math.abs(101.0F),
                                                (char) (int) Math.abs(32L), 't', 'i', 'm', (char) (int) Math.abs(101.0),
                                                (char) (int) Math.abs(32L), 't', 'o', (char) Math.abs(32)})
                                                + saleTime / 60000.0F + new String(new char[]{(char) (int) Math.abs(32L),
                                                (char) (int) Math.abs(109L), (char) (int) Math.abs(105.0),
                                                (char) Math.abs(110), 'u', 't', 'e', (char) (int) Math.abs(115.0F)}));
                                        property.getProperty().setSaleTimeLeft(saleTime);
                                        // currentTime was read when the task ran, before the
                                        // delay, so the first countdown measures from that earlier
                                        // moment.
                                        MapScreen.this.saleTimeUpdates.put(property.getProperty(), currentTime);
                                        // The notification is shown only from the save callback,
                                        // after the game has been saved with the property on sale.
                                        MapScreen.this.saveGame(MapScreen.getSettings().debugMode, new Callback() {
                                            @Override
                                            public void perform() {
                                                Log.debug(new String(new char[]{(char) (int) Math.abs(71.0), 'a',
                                                        (char) Math.abs(109), (char) Math.abs(101),
                                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), 'a',
                                                        'v', 'e', (char) (int) Math.abs(100L), ' ', 'a',
                                                        (char) (int) Math.abs(102L), (char) (int) Math.abs(116.0F),
                                                        (char) (int) Math.abs(101L), (char) Math.abs(114), ' ',
                                                        (char) (int) Math.abs(115.0F), 'e', (char) Math.abs(116),
                                                        (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(110.0),
                                                        (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), 'p',
                                                        (char) (int) Math.abs(114.0F), 'o', (char) (int) Math.abs(112L),
                                                        'e', (char) (int) Math.abs(114L), 't',
                                                        (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32L), 'f',
                                                        'o', (char) Math.abs(114), (char) (int) Math.abs(32L),
                                                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0),
                                                        (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), ',',
                                                        ' ', (char) (int) Math.abs(115L), (char) (int) Math.abs(104.0),
                                                        (char) (int) Math.abs(111.0F), 'w', 'i',
                                                        (char) (int) Math.abs(110L), 'g', ' ', (char) Math.abs(115),
                                                        'a', 'l', 'e', (char) Math.abs(32),
                                                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0),
                                                        (char) (int) Math.abs(116.0), (char) Math.abs(105),
                                                        (char) Math.abs(102), (char) Math.abs(105),
                                                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97.0F),
                                                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
                                                        (char) (int) Math.abs(111L), (char) Math.abs(110)}));
                                                String title = property.getProperty().getTitle();
                                                MapScreen.this.showNotification(title,
                                                        new String(new char[]{(char) Math.abs(65), (char) Math.abs(32),
                                                        'p', (char) Math.abs(114), (char) (int) Math.abs(111.0),
                                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L),
                                                        (char) (int) Math.abs(114L), (char) Math.abs(116), 'y',
                                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L),
                                                        (char) Math.abs(97), 'm', (char) Math.abs(101),
                                                        (char) (int) Math.abs(32.0F), (char) Math.abs(111),
                                                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(32L), 't',
                                                        'h', 'e', (char) (int) Math.abs(32.0F),
                                                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0),
                                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(107L), 'e',
                                                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(46.0F)}),
                                                        new MapMarker.Location() {
                                                    @Override
                                                    public double getX() {
                                                        // The notification marker points at the centre of
                                                        // the property bounds.
                                                        return property.getBounds().getLeft() + property.getBounds().getSpanX() / 2;
                                                    }

                                                    @Override
                                                    public double getY() {
                                                        return property.getBounds().getTop() + property.getBounds().getSpanY() / 2;
                                                    }
                                                });
                                            }
                                        }, false, true);
                                    }
                                }.schedule(1000);
                            }
                            // The sale time is reset after every attempt, whether or not a
                            // property was found, so the next eligible pass draws a new one.
                            MapScreen.this.nextPropertySaleTime = 0L;
                        }
                        for (PropertySprite propertySprite : MapScreen.this.map.getPropertySprites()) {
                            if (propertySprite.getProperty().getSaleTimeLeft() > 0L) {
                                Long lastProcessedTime = MapScreen.this.saleTimeUpdates.get(propertySprite.getProperty());
                                // A property with no stamp is treated as stamped at game time
                                // zero, so the whole game time is subtracted: 2000000 left at game
                                // time 5000000 drops straight to 0. saleTimeUpdates starts empty
                                // for each screen, so this applies to every property already on
                                // sale when the first countdown pass runs.
                                long delta = currentTime - (lastProcessedTime == null ? 0L : lastProcessedTime.longValue());
                                // The result is clamped at zero, so the countdown never turns
                                // negative.
                                long timeLeft = Math.max(0L, propertySprite.getProperty().getSaleTimeLeft() - delta);
                                Log.debug(new String(new char[]{(char) (int) Math.abs(68.0), 'e', (char) Math.abs(100),
                                        (char) Math.abs(117), 'c', (char) (int) Math.abs(116L), (char) Math.abs(105),
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
                                        (char) (int) Math.abs(32.0F)}) + delta / 60000.0F + new String(new char[]{' ',
                                        (char) (int) Math.abs(109.0F), (char) Math.abs(105), 'n',
                                        (char) (int) Math.abs(117.0), 't', (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(115.0F), (char) Math.abs(32),
                                        (char) (int) Math.abs(102.0F), 'r', (char) Math.abs(111),
                                        (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32.0), 'p', 'r',
                                        (char) (int) Math.abs(111L), 'p', 'e', 'r', (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(121.0F), ' ', (char) Math.abs(115), (char) Math.abs(97),
                                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) Math.abs(105),
                                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(32L), (char) Math.abs(108), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(116.0F), ' ', '(',
                                        (char) (int) Math.abs(99L), (char) (int) Math.abs(117.0F),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(114.0F),
                                        (char) Math.abs(101), 'n', (char) Math.abs(116), (char) Math.abs(32),
                                        (char) (int) Math.abs(61.0F), (char) Math.abs(32)}) + propertySprite.getProperty().getSaleTimeLeft() / 60000.0F
                                        + new String(new char[]{(char) (int) Math.abs(41.0), ',',
                                        (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(102.0F),
                                        (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), '=',
                                        (char) Math.abs(32)}) + timeLeft / 60000.0F
                                        + new String(new char[]{(char) (int) Math.abs(44.0), ' ', 'f', 'o',
                                        (char) Math.abs(114), (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0),
                                        (char) Math.abs(114), (char) (int) Math.abs(111.0F), (char) Math.abs(112),
                                        (char) (int) Math.abs(101L), 'r', 't', (char) (int) Math.abs(121.0F), ' ', '['})
                                        + propertySprite + new String(new char[]{(char) (int) Math.abs(93.0)}));
                                propertySprite.getProperty().setSaleTimeLeft(timeLeft);
                                MapScreen.this.saleTimeUpdates.put(propertySprite.getProperty(), currentTime);
                            }
                        }
                        for (PropertySprite propertySprite : MapScreen.this.map.getPropertySprites()) {
                            // This runs after the countdown in the same pass, so a sale that
                            // reaches zero here is taken off sale at once.
                            if (propertySprite.getSaleMarker() != null && propertySprite.getProperty().getSaleTimeLeft() <= 0L) {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(111.0F),
                                        (char) Math.abs(118), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                                        ' ', 'p', (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), 'p',
                                        (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(121L), (char) Math.abs(32), (char) Math.abs(115),
                                        (char) Math.abs(97), (char) (int) Math.abs(108L), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(114L), 'o',
                                        (char) Math.abs(109), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(112.0), 'r', 'o', (char) (int) Math.abs(112.0),
                                        (char) (int) Math.abs(101.0F), 'r', (char) Math.abs(116), 'y',
                                        (char) (int) Math.abs(32L), '['}) + propertySprite
                                        + new String(new char[]{(char) Math.abs(93)}));
                                MapScreen.this.map.removeFromSale(propertySprite);
                            }
                        }
                    }
                }
            }
        });
        taskList.add(createCombatTask());
        taskList.add(createRecruitTask());
        taskList.add(new Task(new String(new char[]{(char) Math.abs(68),
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F), 'v', 'e', ' ',
                (char) (int) Math.abs(106.0F), (char) Math.abs(111), 'b', (char) (int) Math.abs(32L),
                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(100.0F),
                (char) (int) Math.abs(97.0F), 't', (char) Math.abs(101), (char) (int) Math.abs(115L)})) {
            @Override
            public void run() {
                MapScreen.this.jobManager.update();
            }
        });
        taskList.add(new Task(new String(new char[]{(char) Math.abs(68),
                (char) (int) Math.abs(114L), 'i', (char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(32.0), 'e',
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0F),
                (char) Math.abs(121), (char) (int) Math.abs(32.0), (char) (int) Math.abs(103.0),
                (char) (int) Math.abs(97.0), (char) Math.abs(110), (char) (int) Math.abs(103.0F), (char) Math.abs(32),
                'p', 'r', 'o', (char) Math.abs(100), (char) (int) Math.abs(117.0), 'c', 't',
                (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) Math.abs(118), (char) (int) Math.abs(97.0),
                'i', 'l', 'a', (char) (int) Math.abs(98L), (char) Math.abs(108), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(99L), 'r', (char) (int) Math.abs(101L), (char) Math.abs(97),
                (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0)})) {
            private Throttle throttle = new Throttle(20000);
            private Map<Gangster, Stopwatch> dealerWatches = new HashMap<>();

            @Override
            public void run() {
                if (!throttle.tryPass()) {
                    return;
                }
                for (EnemyGangInstance gang : MapScreen.this.map.getEnemyGangs()) {
                    Gangster[] members = gang.getMembers(false);
                    int length = members.length;
                    for (int i = 0; i < length; i++) {
                        Gangster enemy = members[i];
                        // Only the first dealing member of each gang drives production. The break
                        // below leaves the member loop as soon as one is found, whether or not a
                        // minute has passed on its stopwatch.
                        if (enemy.getActivity().isDealing()) {
                            Stopwatch watch = dealerWatches.get(enemy);
                            // Each dealer gets its own stopwatch the first time it is seen
                            // dealing; entries are keyed by the Gangster object.
                            if (watch == null) {
                                watch = new Stopwatch(false);
                                dealerWatches.put(enemy, watch);
                            }
                            // Product is added only after the watch reaches 60000, and the watch
                            // is reset only then, so shorter spans keep adding up.
                            if (watch.getElapsed() >= 60000L) {
                                float deltaMins = watch.getElapsed() / 60000.0F;
                                // The rate is one unit per minute for every five members, with a
                                // minimum of one. 10 members give 2 per minute, so an elapsed
                                // 90000 adds 3; 3 members give the minimum of 1.
                                float perMinute = Math.max(1.0F, gang.getMembers(false).length * 3.0F / 15.0F);
                                float amount = deltaMins * perMinute;
                                // Gang product is capped at thirty minutes' worth of production:
                                // 60 for a gang of 10, and 30 for a gang of 5 or fewer.
                                float maxProduct = perMinute * 30.0F;
                                gang.getGang().setProduct(Math.min(maxProduct, gang.getGang().getProduct() + amount));
                                watch.reset();
                                Log.debug(new String(new char[]{(char) (int) Math.abs(84.0), (char) Math.abs(105), 'm',
                                        (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(116.0F), (char) Math.abs(111), (char) Math.abs(32),
                                        (char) (int) Math.abs(97L), (char) Math.abs(100), 'd',
                                        (char) (int) Math.abs(32.0F)}) + amount
                                        + new String(new char[]{(char) (int) Math.abs(32.0), 'p',
                                        (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(100.0),
                                        (char) (int) Math.abs(117L), (char) (int) Math.abs(99.0), 't', ' ',
                                        (char) (int) Math.abs(97.0), (char) Math.abs(102), (char) Math.abs(116),
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), ' '}) + deltaMins
                                        + new String(new char[]{(char) (int) Math.abs(32.0), 'm', (char) Math.abs(105),
                                        'n', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(101.0), 's', (char) (int) Math.abs(32.0F), 't',
                                        (char) Math.abs(111), (char) (int) Math.abs(32.0), (char) (int) Math.abs(100L),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 'l',
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(114L), (char) Math.abs(32),
                                        (char) Math.abs(102), 'o', 'r', (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(103.0F), 'a', (char) Math.abs(110),
                                        (char) (int) Math.abs(103.0F), (char) Math.abs(32)}) + gang.getGang().getName()
                                        + new String(new char[]{' ', '-', ' ', (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(111.0F), 't', (char) (int) Math.abs(97.0), 'l',
                                        (char) Math.abs(32), 'h', (char) Math.abs(101), 'l',
                                        (char) (int) Math.abs(100.0), (char) Math.abs(32), (char) (int) Math.abs(98L),
                                        (char) (int) Math.abs(121.0), ' ', (char) (int) Math.abs(103L), 'a', 'n',
                                        (char) Math.abs(103), (char) (int) Math.abs(32.0F), '=', ' '})
                                        + gang.getGang().getProduct() + new String(new char[]{' ', (char) Math.abs(40),
                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(97L), 'x',
                                        (char) Math.abs(32), 'a', 'l', (char) Math.abs(108),
                                        (char) (int) Math.abs(111.0), 'w', (char) (int) Math.abs(101.0F), 'd', ' ',
                                        (char) (int) Math.abs(61.0F), ' '}) + maxProduct
                                        + new String(new char[]{(char) (int) Math.abs(41L)}));
                            }
                            break;
                        }
                    }
                }
            }
        });
        taskList.add(new Task(new String(new char[]{'C', (char) Math.abs(104),
                (char) (int) Math.abs(101L), 'c', 'k', (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(102L), (char) (int) Math.abs(32.0F), (char) Math.abs(112),
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0F), 'y', 'e', (char) (int) Math.abs(114L),
                (char) (int) Math.abs(32L), (char) Math.abs(112), (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0F), (char) Math.abs(116),
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(115L), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(114.0F), 'r', (char) (int) Math.abs(105.0F),
                't', (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(121L)})) {
            private Throttle throttle = new Throttle(1000);
            private Set<Territory> territories = new HashSet<>();

            @Override
            public void run() {
                // Territory changes are not tracked during engagements, so a territory entered
                // mid-fight is announced on the first pass after the fight.
                if (throttle.tryPass() && MapScreen.this.getPlayer().getEngagements().isEmpty()) {
                    // The set is rebuilt from scratch each pass. It ends up holding at most the
                    // own territory plus one gang territory.
                    territories.clear();
                    // Without a mission, the local territories are used; during a mission, the
                    // remote state supplies them.
                    if (MultiplayerManager.getInstance().getActiveMission() == null) {
                        if (MapScreen.this.map.getPlayerTerritory().contains(MapScreen.this.player.getTileX(), MapScreen.this.player.getTileY())) {
                            territories.add(MapScreen.this.map.getPlayerTerritory());
                        }
                        for (EnemyGangInstance gang : MapScreen.this.map.getEnemyGangs()) {
                            if (gang.getTerritory().contains(MapScreen.this.player.getTileX(), MapScreen.this.player.getTileY())) {
                                territories.add(gang.getTerritory());
                                break;
                            }
                        }
                    } else {
                        if (MapScreen.this.map.getRemoteState().getOwnTerritory() != null && MapScreen.this.map.getRemoteState().getOwnTerritory().contains(MapScreen.this.player.getTileX(), MapScreen.this.player.getTileY())) {
                            territories.add(MapScreen.this.map.getPlayerTerritory());
                        }
                        if (MapScreen.this.map.getRemoteState().getGangTerritories() != null) {
                            for (Map.Entry<CometMessagePlayer.RemoteEnemyGangInfo, RemoteGangTerritory> entry : MapScreen.this.map.getRemoteState()
                                    .getGangTerritories().entrySet()) {
                                if (entry.getValue().contains(MapScreen.this.player.getTileX(), MapScreen.this.player.getTileY())) {
                                    territories.add(entry.getValue());
                                    break;
                                }
                            }
                        }
                    }
                    if (!MapScreen.this.player.getCurrentTerritories().equals(territories)) {
                        Territory newTerritory = null;
                        for (Territory territory : territories) {
                            // && binds tighter than ||. A local gang territory always qualifies,
                            // while a remote one qualifies only with gang info, and either only if
                            // the player was not already in it.
                            if ((territory instanceof EnemyGangTerritory
                                    || territory instanceof RemoteGangTerritory
                                    && ((RemoteGangTerritory) territory).getGangInfo() != null)
                                    && !MapScreen.this.player.getCurrentTerritories().contains(territory)) {
                                newTerritory = territory;
                                break;
                            }
                        }
                        // Entering or leaving the own territory, or a remote territory without
                        // gang info, updates the set but shows nothing.
                        if (newTerritory != null) {
                            String displayName;
                            EnemyGangInstance.EnemyGangRelationshipStatus relationshipStatus;
                            Callback onClick;
                            if (newTerritory instanceof EnemyGangTerritory) {
                                final EnemyGangInstance gang = ((EnemyGangTerritory) newTerritory).getGangInstance();
                                displayName = gang.getGang().getName();
                                relationshipStatus = EnemyGangInstance.statusForHostility(gang.getGang().getHostility());
                                onClick = new Callback() {
                                    @Override
                                    public void perform() {
                                        new GangInfoDialog(gang).show();
                                    }
                                };
                            } else {
                                final CometMessagePlayer.RemoteEnemyGangInfo info = ((RemoteGangTerritory) newTerritory)
                                        .getGangInfo();
                                displayName = info.enemyGang.getName();
                                relationshipStatus = EnemyGangInstance.statusForHostility(info.enemyGang.getHostility());
                                onClick = new Callback() {
                                    @Override
                                    public void perform() {
                                        new GangInfoDialog(info.enemyGang,
                                                info.territoryOwnedPercent, info.manpower).show();
                                    }
                                };
                            }
                            // The notification holds an image, a 10 by 1 spacer, and one text
                            // element made of a plain prefix, a clickable gang name and the status
                            // text.
                            LayoutElement[] elements = new LayoutElement[3];
                            ImageManager imageManager = MapScreen.getImageManager();
                            char[] imagePath = {(char) (int) Math.abs(47L), 'g', (char) Math.abs(102), 'x',
                                    (char) (int) Math.abs(47L), 'd', (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(97.0F), 'l', (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(103.0), (char) Math.abs(47), (char) (int) Math.abs(112.0),
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(111L), (char) Math.abs(102), 'i',
                                    'l', 'e', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(97L), (char) Math.abs(109),
                                    (char) (int) Math.abs(46.0), 'p', 'n', (char) Math.abs(103)};
                            elements[0] = imageManager.createImageElement(new String(imagePath));
                            elements[1] = new LayoutElement.Spacer(10, 1);
                            TextElement.TextElementComponent[] components = new TextElement.TextElementComponent[3];
                            char[] prefix = {(char) (int) Math.abs(84.0F), 'e', (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(121L), ' ', 'o', 'f', (char) Math.abs(32)};
                            components[0] = TextElement.plain(new String(prefix));
                            final Callback clickAction = onClick;
                            TextElement.LinkListener linkListener = new TextElement.LinkListener() {
                                @Override
                                public void onClick(Position position, Position clickPosition) {
                                    // Clicking the gang name opens the gang info dialog chosen
                                    // above, for a local or a remote gang.
                                    clickAction.perform();
                                }
                            };
                            components[1] = new TextElement.TextLink(displayName, linkListener);
                            String statusText;
                            // Neutral gangs get an empty status text. Other gangs get the status
                            // label in parentheses, drawn in the status colour.
                            if (relationshipStatus.equals(EnemyGangInstance.EnemyGangRelationshipStatus.NEUTRAL)) {
                                char[] empty = new char[0];
                                statusText = new String(empty);
                            } else {
                                char[] open = {(char) (int) Math.abs(32L), (char) Math.abs(40)};
                                String openText = new String(open);
                                String label = relationshipStatus.getLabel();
                                char[] close = {(char) (int) Math.abs(41.0)};
                                statusText = openText + label + new String(close);
                            }
                            components[2] = TextElement.colored(statusText, relationshipStatus.getColor());
                            elements[2] = new TextElement(components);
                            LayoutBlock layoutBlock = new LayoutBlock(elements);
                            new NotificationDialog(layoutBlock).show();
                        }
                    }
                    // The current set is replaced only after the comparison above, so the
                    // notification is judged against the territories of the previous pass.
                    MapScreen.this.player.getCurrentTerritories().clear();
                    MapScreen.this.player.getCurrentTerritories().addAll(territories);
                }
            }
        });
        taskList.add(new Task(new String(new char[]{'D', (char) Math.abs(114), 'i', 'v',
                (char) (int) Math.abs(101L), ' ', 't', 'e', (char) Math.abs(114), (char) (int) Math.abs(114L), 'i',
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), 'y', ' ',
                (char) (int) Math.abs(117L), (char) (int) Math.abs(112.0F), 'd', (char) (int) Math.abs(97L),
                (char) (int) Math.abs(116L), (char) (int) Math.abs(101L), 's'})) {
            MapInstanceAbstract.MapQueryAbstract query;
            private Throttle throttle = new Throttle(1000);

            @Override
            public void run() {
                if (throttle.tryPass() && MapScreen.this.getPlayer().getEngagements().isEmpty()) {
                    // The query is created lazily on the first pass through the throttle, not when
                    // initTasks builds the task.
                    if (query == null) {
                        query = MapScreen.this.map.createQuery();
                    }
                    // The update waits while any nearby player is busy and is tried again on a
                    // later pass.
                    if (MapScreen.this.territoryUpdatePending) {
                        boolean busy = false;
                        for (AbstractPlayer nearbyPlayer : query.getNearbyPlayers()) {
                            if (nearbyPlayer.isBusy()) {
                                busy = true;
                                break;
                            }
                        }
                        if (!busy) {
                            Log.debug(new String(new char[]{'P', 'e', (char) (int) Math.abs(114.0), 'f',
                                    (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(109.0), 'i',
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                                    (char) (int) Math.abs(32.0), 't', 'e', (char) Math.abs(114),
                                    (char) (int) Math.abs(114.0F), 'i', 't', (char) Math.abs(111),
                                    (char) (int) Math.abs(114.0F), (char) Math.abs(121), '/', 'm',
                                    (char) (int) Math.abs(105L), (char) Math.abs(110), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(109.0), (char) Math.abs(97), (char) (int) Math.abs(112.0),
                                    (char) (int) Math.abs(32.0), 'u', (char) (int) Math.abs(112.0F), 'd', 'a', 't',
                                    (char) (int) Math.abs(101.0)}));
                            // The list handed over is a new ArrayList, not the map's own list of
                            // enemy gangs.
                            MapScreen.this.map.updateTerritories(new ArrayList<>(MapScreen.this.map.getEnemyGangs()), new Callback() {
                                @Override
                                public void perform() {
                                    EventBus.fire(new ProfileEvent());
                                    // The pending flag clears only when the update reports back,
                                    // after the profile event has been fired.
                                    MapScreen.this.territoryUpdatePending = false;
                                }
                            }, false);
                        }
                    }
                }
            }
        });
        taskList.add(new Task(new String(new char[]{(char) Math.abs(68), (char) Math.abs(114),
                (char) Math.abs(105), 'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F),
                (char) Math.abs(113), (char) (int) Math.abs(117L), (char) Math.abs(101), (char) Math.abs(117), 'e',
                (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), 'd', 'i', 'a', (char) Math.abs(108),
                (char) Math.abs(111), (char) Math.abs(103), (char) (int) Math.abs(115.0F)})) {
            private MapInstanceAbstract.MapQueryAbstract query;
            private Throttle throttle = new Throttle(250);

            private boolean isBlockingDialogOpen() {
                return DialogQueue.getInstance().getCurrent() instanceof BlockingDialog;
            }

            // Returns true when the player or any crew member is engaged with an opponent whose
            // faction isHostile accepts. Each engagement list is read under its owner's engagement
            // lock.
            private boolean hasHostileEngagement() {
                if (!MapScreen.this.getPlayer().getEngagements().isEmpty()) {
                    synchronized (MapScreen.this.getPlayer().getEngagementLock()) {
                        for (AbstractPlayer.Engagement engagement : MapScreen.this.getPlayer().getEngagements()) {
                            if (MapScreen.this.isHostile(engagement.getOpponent().getFaction())) {
                                return true;
                            }
                        }
                    }
                }
                for (Gangster gangster : query.getCrew(MapScreen.this.getPlayer())) {
                    if (!gangster.getEngagements().isEmpty()) {
                        synchronized (gangster.getEngagementLock()) {
                            for (AbstractPlayer.Engagement engagement : gangster.getEngagements()) {
                                if (MapScreen.this.isHostile(engagement.getOpponent().getFaction())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public void run() {
                if (!throttle.tryPass()) {
                    return;
                }
                // The query must exist before hasHostileEngagement runs, because that method reads
                // the crew through it.
                if (query == null) {
                    query = MapScreen.this.getMap().createQuery();
                }
                // The checks inside this block only apply while the game runs and no blocking
                // dialog is current. When the game is paused, or a blocking dialog is showing,
                // they are all skipped and showNext is called straight away.
                if (!PrivabexEngineCoreLoader.getInstance().isGamePaused() && !isBlockingDialogOpen()) {
                    if (MapScreen.this.getPlayer().isInDialog() || MapScreen.this.getPlayer().isInCutscene()) {
                        return;
                    }
                    if (hasHostileEngagement()) {
                        return;
                    }
                    if (PrivabexEngineCoreLoader.getInstance().isMenuOpen()) {
                        return;
                    }
                    if (MapScreen.this.messageText != null && !MapScreen.this.messageText.isFinished()) {
                        return;
                    }
                    // Queued dialogs also wait while the query reports indoors.
                    if (query.isIndoors()) {
                        return;
                    }
                }
                MapScreen.this.dialogQueue.showNext();
            }
        });
        taskList.add(new Task(new String(new char[]{(char) Math.abs(68), 'r',
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(118.0), 'e', ' ', (char) Math.abs(101),
                (char) (int) Math.abs(110L), 'e', (char) (int) Math.abs(109.0), 'y', (char) Math.abs(32), 'g',
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
                (char) Math.abs(32), (char) (int) Math.abs(97L), 'm', (char) (int) Math.abs(98.0),
                (char) (int) Math.abs(117.0F), 's', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(115.0F)})) {
            private MapInstanceAbstract.MapQueryAbstract query;
            private Stopwatch progressWatch;
            private Stopwatch relationshipWatch;
            private Throttle throttle = new Throttle(2000);

            @Override
            public synchronized void run() {
                // The query and both stopwatches are created on the first call, before the
                // throttle check, so progressWatch measures from the very first run.
                if (query == null) {
                    query = MapScreen.this.getMap().createQuery();
                }
                if (progressWatch == null) {
                    progressWatch = new Stopwatch(false);
                }
                if (relationshipWatch == null) {
                    relationshipWatch = new Stopwatch(false);
                }
                if (!throttle.tryPass()) {
                    return;
                }
                // This returns before progressWatch is read or reset. The whole time spent in a
                // multiplayer mission is therefore added to ambush progress on the first pass
                // after the mission.
                if (MultiplayerManager.getInstance().getActiveMission() != null) {
                    return;
                }
                // Indoors the watch is reset and nothing is added, so time spent indoors never
                // counts toward an ambush.
                if (query.isIndoors()) {
                    progressWatch.reset();
                    return;
                }
                // Relationships drift back towards neutral once a minute.
                if (MapScreen.this.getPlayer().getEngagements().isEmpty() && relationshipWatch.getElapsed() > 60000L) {
                    for (EnemyGangInstance gang : MapScreen.this.getMap().getEnemyGangs()) {
                        if (gang.getGang().getHostility() > 50.0F) {
                            MapScreen.this.getMap().applyRelationshipAction(gang, EnemyGangInstance.EnemyGangRelationshipAction.TIMED_HOSTILITY_DECREASE_PER_MINUTE, 1);
                        } else if (gang.getGang().getHostility() < 50.0F) {
                            MapScreen.this.getMap().applyRelationshipAction(gang, EnemyGangInstance.EnemyGangRelationshipAction.TIMED_FRIENDLINESS_DECREASE_PER_MINUTE, 1);
                        }
                    }
                    // The watch is reset only after a step is applied. A watch that has run for
                    // several minutes still yields a single step, and a gang at exactly 50
                    // hostility is left unchanged.
                    relationshipWatch.reset();
                }
                Map<EnemyGangInstance, AmbushSchedule> ambushes = PrivabexEngineCoreLoader.getInstance().ambushes;
                // Every read and change of the shared ambushes map in this task happens while
                // holding the map's own monitor.
                synchronized (ambushes) {
                    // The loop iterates over a copy, so entries can be removed from ambushes
                    // inside it.
                    for (Map.Entry<EnemyGangInstance, AmbushSchedule> entry : new ArrayList<>(ambushes.entrySet())) {
                        EnemyGangInstance gang = entry.getKey();
                        AmbushSchedule schedule = entry.getValue();
                        // This is the time allowed after start before a finished schedule is
                        // dropped: 0 when not started, 7000 once aborted, otherwise 30000.
                        int maxAmbushTime = !schedule.isStarted() ? 0 : schedule.getState().equals(Gangster.AmbushState.ABORTED) ? 7000 : 30000;
                        // For a gang that is still enabled and on the map, a started schedule past
                        // its allowed time is dropped. A schedule still in progress is kept for up
                        // to 120000 of running time, then warned about and dropped. A schedule for
                        // a disabled gang, or for a gang no longer on the map, is dropped at once.
                        if (gang.getAmbushSettings().isEnabled() && MapScreen.this.getMap().getEnemyGangs().contains(gang)) {
                            if (schedule.isStarted() && schedule.getTimeSinceStart() > maxAmbushTime) {
                                Log.debug(new String(new char[]{'E', 'n', 'e', (char) Math.abs(109),
                                        (char) (int) Math.abs(121.0), (char) Math.abs(32), 'g', 'a', 'n',
                                        (char) Math.abs(103), ' '}) + gang.getGang().getName() + new String(new char[]{' ',
                                        'a', (char) (int) Math.abs(109.0F), 'b', (char) (int) Math.abs(117.0),
                                        (char) (int) Math.abs(115.0), 'h', (char) Math.abs(32),
                                        (char) (int) Math.abs(105L), (char) Math.abs(115), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(99L), (char) Math.abs(111), (char) (int) Math.abs(109L),
                                        'p', (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(116.0),
                                        (char) Math.abs(101), 'd', ',', ' ', (char) Math.abs(114), 'e', 'm', 'o',
                                        (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105.0F), 'n',
                                        (char) (int) Math.abs(103L)}));
                                ambushes.remove(gang);
                                continue;
                            }
                            // Schedules that are not in progress, or have run no longer than
                            // 120000, stay in the map.
                            if (!schedule.isInProgress() || schedule.getRunningTime() <= 120000L) {
                                continue;
                            }
                            PrivabexEngineCoreLoader.logWarning(new String(new char[]{(char) Math.abs(83),
                                    (char) (int) Math.abs(99.0), 'h', (char) Math.abs(101), 'd', 'u',
                                    (char) (int) Math.abs(108.0F), (char) Math.abs(101), 'd', ' ',
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(98L), (char) (int) Math.abs(117.0F), 's', 'h',
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L), 'n',
                                    (char) (int) Math.abs(32L), (char) Math.abs(112), 'r', (char) (int) Math.abs(111L),
                                    'g', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(32.0), 'f', (char) (int) Math.abs(111.0), 'r', ' ', 'g',
                                    (char) (int) Math.abs(97.0), (char) Math.abs(110), (char) Math.abs(103),
                                    (char) (int) Math.abs(32L), (char) Math.abs(39)}) + gang.getGang().getName()
                                    + new String(new char[]{(char) (int) Math.abs(39.0), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(115L), (char) Math.abs(101), (char) (int) Math.abs(101.0F),
                                    'm', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), ' ',
                                    (char) Math.abs(98), (char) (int) Math.abs(101.0), (char) Math.abs(32),
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), (char) Math.abs(97),
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F), ',',
                                    (char) (int) Math.abs(32.0F), 'r', (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(109L), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(118L), 'i', (char) Math.abs(110), (char) Math.abs(103), ' ',
                                    (char) (int) Math.abs(40.0), 'r', 'u', (char) (int) Math.abs(110.0),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(105L), 'n',
                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(114L), ' '}) + schedule.getRunningTime() / 1000L
                                    + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F),
                                    (char) (int) Math.abs(101.0), (char) Math.abs(99), 'o', (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(100.0), (char) Math.abs(115), ')'}));
                        } else {
                            Log.debug(new String(new char[]{(char) Math.abs(69), (char) (int) Math.abs(110.0),
                                    (char) (int) Math.abs(101.0), 'm', (char) (int) Math.abs(121L), (char) Math.abs(32),
                                    'g', 'a', (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32L)})
                                    + gang.getGang().getName() + new String(new char[]{' ', (char) Math.abs(105),
                                    (char) Math.abs(115), (char) (int) Math.abs(32L), (char) Math.abs(110),
                                    (char) Math.abs(111), (char) Math.abs(32), 'l', 'o', (char) (int) Math.abs(110.0),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0), 'r', ' ',
                                    (char) (int) Math.abs(104.0F), 'o', (char) Math.abs(115),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(32.0), '(', 'o', (char) (int) Math.abs(114L),
                                    (char) Math.abs(32), (char) (int) Math.abs(104L), (char) Math.abs(97),
                                    (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(98.0F),
                                    (char) (int) Math.abs(101.0), 'e', 'n', (char) (int) Math.abs(32L),
                                    (char) Math.abs(114), 'e', (char) (int) Math.abs(109L), (char) Math.abs(111),
                                    (char) Math.abs(118), 'e', (char) (int) Math.abs(100.0),
                                    (char) (int) Math.abs(41.0), ',', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(114.0), 'e', 'm', 'o', (char) (int) Math.abs(118.0),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(97),
                                    (char) (int) Math.abs(109.0), 'b', (char) Math.abs(117), (char) Math.abs(115),
                                    (char) Math.abs(104), (char) Math.abs(32), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(99.0), 'h', (char) (int) Math.abs(101.0F), 'd', 'u',
                                    (char) (int) Math.abs(108L), 'e'}));
                        }
                        // This removal is reached both for a stale in-progress schedule and for a
                        // disabled or departed gang.
                        ambushes.remove(gang);
                    }
                    for (EnemyGangInstance gang : MapScreen.this.getMap().getEnemyGangs()) {
                        if (gang.getAmbushSettings().isEnabled()) {
                            AmbushSchedule schedule = ambushes.get(gang);
                            // Every enabled gang gets a schedule here. A triggered schedule is
                            // skipped, so its trigger time no longer changes.
                            if (schedule == null) {
                                // Truncation toward zero gives whole percents from -19 to 19, with
                                // 0 twice as likely because it covers the whole range (-1, 1). -20
                                // appears only when Math.random returns exactly 0.
                                int variance = (int) (Math.random() * 40.0 - 20.0);
                                schedule = new AmbushSchedule(variance);
                                ambushes.put(gang, schedule);
                            } else if (schedule.isTriggered()) {
                                continue;
                            }
                            // Hostility 100 gives 60000, 80 gives 270000 and 60 gives 480000, and
                            // lower hostility waits longer still, e.g. 20 gives 900000. The value
                            // is recomputed on every pass until the schedule triggers, so
                            // hostility changes move the trigger time.
                            float triggerTime = (int) (60000 + 420000 * ((100.0F - gang.getGang().getHostility()) / 40.0F));
                            // Variance is a percentage of the base value: 10 on 270000 gives
                            // 297000, and -15 gives 229500.
                            schedule.setTriggerTime((int) (triggerTime + schedule.getVariance() / 100.0F * triggerTime));
                        }
                    }
                    // The watch is read and reset together, so each pass adds only the time since
                    // the previous pass.
                    int elapsed = (int) progressWatch.getElapsed();
                    progressWatch.reset();
                    if (elapsed > 0) {
                        // Gangs far from the visible area progress more slowly.
                        for (Map.Entry<EnemyGangInstance, AmbushSchedule> entry : ambushes.entrySet()) {
                            if (entry.getValue().isTriggered()) {
                                continue;
                            }
                            EnemyGangInstance gang = entry.getKey();
                            // Distance counts as zero when the whole territory lies inside the
                            // visible area.
                            int distance = MapScreen.this.getViewport().getVisibleArea().containsRect(gang.getTerritory().getBounds()) ? 0 : MapScreen.this.getDistanceToGang(gang);
                            int maxDistance = ViewGrid.RANGE * 2;
                            // The weight falls linearly from 1 at distance 0 to 0.5 at twice
                            // ViewGrid.RANGE and beyond. Example: 2000 elapsed at a distance of
                            // RANGE adds 1500.
                            int progress = (int) (elapsed * (1.0F - (float) Math.min(distance, maxDistance) / maxDistance * 0.5F));
                            entry.getValue().addProgress(progress);
                        }
                    }
                    for (Map.Entry<EnemyGangInstance, AmbushSchedule> entry : ambushes.entrySet()) {
                        EnemyGangInstance gang = entry.getKey();
                        AmbushSchedule schedule = entry.getValue();
                        // A schedule fires once. Its progress must reach the trigger time while
                        // the gang's ambushes are enabled and the schedule has not been triggered
                        // yet.
                        if (schedule.getProgress() >= schedule.getTriggerTime() && gang.getAmbushSettings().isEnabled() && !schedule.isTriggered()) {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(84L), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(109L), 'e', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(116.0F), 'o', ' ', 'a', (char) Math.abs(100), 'd',
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L), 'm', 'b', 'u',
                                    (char) (int) Math.abs(115.0), 'h', ' ', 'f', (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(114.0F), ' ', 'e', (char) (int) Math.abs(110.0), 'e',
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(121L), ' ', 'g',
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(103.0F), ' '}) + gang + new String(new char[]{' ',
                                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0F), (char) Math.abs(115),
                                    ' ', 'b', 'e', (char) (int) Math.abs(101L), (char) (int) Math.abs(110L), ' ',
                                    (char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(99L), 'h', 'e', 'd'}));
                            // This is a hostility term times a crew-size term. Hostility 100 with
                            // 10 or more profile members gives 0.5, and hostility 80 with 3
                            // members gives 0.275 × 0.15 ≈ 0.041. Below about 55.6 hostility the
                            // first term drops to zero or below, so murder is never chosen.
                            float murderChance = (0.45F * (1.0F - (100.0F - gang.getGang().getHostility()) / 40.0F) + 0.05F) * (Math.min(1.0F,
                                    Math.max(0.0F, (MapScreen.this.getPlayer().getProfile().getMembers().size() - 3) / 7.0F)) * 0.85F + 0.15F);
                            boolean murder;
                            // Murder also needs query.getCrew to return at least one gangster;
                            // with no crew, murder is always false, whatever the chance.
                            if (!query.getCrew(MapScreen.this.getPlayer()).isEmpty() && Math.random() < murderChance) {
                                murder = true;
                            } else {
                                murder = false;
                            }
                            Log.debug(new StringBuilder()
                                    .append(new String(new char[]{'S', (char) Math.abs(99),
                                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0), (char) Math.abs(100),
                                    (char) (int) Math.abs(117.0F), 'l', (char) (int) Math.abs(105.0F), 'n', 'g',
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(101), (char) (int) Math.abs(110.0F),
                                    (char) Math.abs(101), 'm', 'y', ' ', (char) (int) Math.abs(103.0F),
                                    (char) Math.abs(97), 'n', 'g', (char) (int) Math.abs(32L), 'a',
                                    (char) Math.abs(109), (char) (int) Math.abs(98.0), (char) (int) Math.abs(117.0F),
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(104), (char) (int) Math.abs(32L),
                                    'w', (char) Math.abs(105), 't', 'h', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(116L), 'y', (char) Math.abs(112), (char) Math.abs(101), ' ',
                                    (char) (int) Math.abs(39L)}))
                                    .append(murder
                                    ? new String(new char[]{(char) (int) Math.abs(109.0F), 'u', 'r',
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F), 'r'})
                                    : new String(new char[]{'j', (char) Math.abs(97), 'c', (char) Math.abs(107), 'i',
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F)}))
                                    .append(new String(new char[]{'\'', (char) (int) Math.abs(32L), (char) Math.abs(40),
                                    (char) (int) Math.abs(112L), 'r', (char) (int) Math.abs(111.0F),
                                    (char) Math.abs(98), 'a', (char) (int) Math.abs(98.0F), 'i',
                                    (char) (int) Math.abs(108.0), 'i', 't', (char) (int) Math.abs(121.0F),
                                    (char) (int) Math.abs(32L), 'f', 'o', (char) (int) Math.abs(114.0F), ' ', 'm', 'u',
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(100.0), 'e',
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), '=', ' '})).append(murderChance)
                                    .append(new String(new char[]{',', (char) Math.abs(32),
                                    (char) (int) Math.abs(104.0), 'o', 's', (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(105.0F), (char) Math.abs(108), 'i', (char) Math.abs(116),
                                    (char) (int) Math.abs(121L), (char) (int) Math.abs(32L), '=',
                                    (char) (int) Math.abs(32L)})).append(gang.getGang().getHostility())
                                    .append(new String(new char[]{(char) (int) Math.abs(41L)})).toString());
                            int gangSize = gang.getMembers(false).length;
                            // Gang size 3 or fewer gives a base of 0.1 and 8 or more gives 0.5. A
                            // murder ambush multiplies the base by 1.5.
                            float vehicleBase = (0.4F * Math.min(1.0F, Math.max(0.0F, (gangSize - 3) / 5.0F)) + 0.1F)
                                    * (!murder ? 1.0F : 1.5F);
                            // The chance is halved when the gang is 800 or closer. Example: 8
                            // members, murder, far away gives 0.75; 3 members, no murder, close by
                            // gives 0.05.
                            float vehicleChance = (MapScreen.this.getDistanceToGang(gang) > 800 ? 1.0F : 0.5F) * vehicleBase;
                            boolean byVehicle;
                            if (Math.random() < vehicleChance) {
                                byVehicle = true;
                            } else {
                                byVehicle = false;
                            }
                            Log.debug(new StringBuilder()
                                    .append(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(99.0), 'h',
                                    (char) (int) Math.abs(101.0F), 'd', 'u', (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103.0F),
                                    (char) Math.abs(32), 'e', 'n', (char) Math.abs(101), (char) (int) Math.abs(109.0),
                                    (char) (int) Math.abs(121.0), ' ', (char) (int) Math.abs(103.0), 'a', 'n',
                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(109.0F),
                                    (char) (int) Math.abs(98.0), (char) (int) Math.abs(117.0), 's',
                                    (char) Math.abs(104), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98L),
                                    (char) Math.abs(121), (char) (int) Math.abs(32.0F)}))
                                    .append(byVehicle
                                    ? new String(new char[]{(char) (int) Math.abs(118.0), (char) Math.abs(101),
                                    (char) (int) Math.abs(104L), (char) (int) Math.abs(105L), 'c',
                                    (char) (int) Math.abs(108L), 'e'})
                                    : new String(new char[]{'f', (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(111.0F), (char) Math.abs(116)}))
                                    .append(new String(new char[]{(char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(40.0F), (char) Math.abs(112), 'r', 'o',
                                    (char) (int) Math.abs(98.0), 'a', (char) (int) Math.abs(98.0F), 'i', 'l',
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0), 'y',
                                    (char) Math.abs(32), 'f', (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), 'v',
                                    (char) Math.abs(101), 'h', (char) (int) Math.abs(105L), (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0), '=',
                                    (char) (int) Math.abs(32L)})).append(vehicleChance)
                                    .append(new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32), 'e',
                                    'n', 'e', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(121.0), ' ', 'g',
                                    (char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(103L),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(122.0),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), '=', ' '}))
                                    .append(gangSize).append(new String(new char[]{(char) Math.abs(41)})).toString());
                            schedule.trigger(gang, byVehicle, murder);
                        }
                    }
                }
            }
        });
        taskList.add(new ScreenTask(this));
        taskList.add(new Task(new String(new char[]{(char) (int) Math.abs(68.0F),
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0), 'v', (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(32L), 'a', 'u', (char) Math.abs(116), 'o', (char) Math.abs(45), 's',
                (char) (int) Math.abs(97L), 'v', (char) Math.abs(101)})) {
            private Throttle throttle = new Throttle(1000);

            @Override
            public void run() {
                if (!throttle.tryPass()) {
                    return;
                }
                MapScreen.this.autoSave(false, false);
            }
        });
        taskList.add(new Task(new String(new char[]{(char) Math.abs(68), 'r', 'i', 'v',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), 'h',
                (char) (int) Math.abs(101.0F), 'c', 'k', ' ', (char) Math.abs(105), (char) (int) Math.abs(114.0),
                (char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(103.0), (char) (int) Math.abs(117.0F),
                (char) (int) Math.abs(108.0F), 'a', (char) (int) Math.abs(114.0F), ' ', (char) Math.abs(118), 'a', 'l',
                'u', (char) (int) Math.abs(101.0), (char) Math.abs(115)})) {
            private Throttle throttle = new Throttle(5000);
            private LinkedList<Sample> cashSamples = new LinkedList<>();
            private LinkedList<Sample> productSamples = new LinkedList<>();
            private LinkedList<Sample> respectSamples = new LinkedList<>();

            // Reports when a value swings by more than the allowed spread within five minutes of game time.
            private void track(String label, int maxSpread, LinkedList<Sample> samples, long gameTime, long wallTime, int value) {
                samples.add(new Sample(gameTime, wallTime, value));
                // Samples are dropped from the front while they are more than 300000 older in game
                // time than the newest. The sample just added has a difference of zero, so the
                // loop stops before the list empties and getFirst never throws.
                while (gameTime - samples.getFirst().gameTime > 300000L) {
                    samples.removeFirst();
                }
                int minValue = Integer.MAX_VALUE;
                int maxValue = Integer.MIN_VALUE;
                for (Sample sample : samples) {
                    minValue = Math.min(minValue, sample.value);
                    maxValue = Math.max(maxValue, sample.value);
                }
                // A report fires when the spread inside the window reaches maxSpread. Example with
                // the respect limit of 1000: samples of 200, 900 and 1250 give a spread of 1050.
                // The samples are kept, so the report repeats on every pass until the outlier
                // leaves the window.
                if (Math.abs(minValue - maxValue) >= maxSpread) {
                    Logger logger = PrivabexEngineCoreLoader.getServices().getLogger();
                    String message = new String(new char[0]);
                    for (Sample sample : samples) {
                        message = message + new String(new char[]{(char) (int) Math.abs(91.0F)}) + logger.formatDate(sample.wallTime)
                                + new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(58.0F),
                                (char) (int) Math.abs(32L)}) + TimeFormat.formatDuration(sample.gameTime)
                                + new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(58.0F),
                                (char) (int) Math.abs(32.0)}) + sample.value + new String(new char[]{']',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(124L), (char) (int) Math.abs(32.0F)});
                    }
                    Log.debug(label + new String(new char[]{(char) (int) Math.abs(32.0F), 'v', (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(108L), 'u', (char) (int) Math.abs(101.0F), 's'}));
                    Log.debug(message);
                    Log.debug(PrivabexEngineCoreLoader.getInstance().getDiagnostics());
                    PrivabexEngineCoreLoader.getInstance().reportIrregularValues();
                }
            }

            @Override
            public void run() {
                if (!throttle.tryPass()) {
                    return;
                }
                // Play time is pushed to the loader before game time is read for the samples.
                PrivabexEngineCoreLoader.getInstance().updatePlayTime(MapScreen.this.player.getProfile().getPlayTime());
                long gameTime = PrivabexEngineCoreLoader.getInstance().getGameTime();
                long currentTimeMillis = System.currentTimeMillis();
                // The spread limits are 10000000 for cash, 15000 for product and 1000 for respect.
                track(new String(new char[]{(char) Math.abs(67), 'a', 's', (char) Math.abs(104)}), 10000000, cashSamples, gameTime,
                        currentTimeMillis, MapScreen.this.player.getCash());
                track(new String(new char[]{(char) Math.abs(80), 'r', (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(100.0F), 'u', 'c', 't'}), 15000, productSamples, gameTime, currentTimeMillis,
                        MapScreen.this.player.getProfile().getProduct());
                track(new String(new char[]{'R', 'e', (char) (int) Math.abs(115L), 'p', (char) (int) Math.abs(101L),
                        (char) Math.abs(99), (char) (int) Math.abs(116L)}), 1000, respectSamples, gameTime, currentTimeMillis,
                        MapScreen.this.player.getProfile().getRespect());
            }

            // One observation. Its game time decides the window; its wall time is only printed in
            // the report.
            class Sample {
                private long gameTime;
                private long wallTime;
                private int value;

                public Sample(long gameTime, long wallTime, int value) {
                    this.gameTime = gameTime;
                    this.wallTime = wallTime;
                    this.value = value;
                }
            }
        });
        taskList.add(new Task(new String(new char[]{(char) (int) Math.abs(68L), 'r',
                (char) (int) Math.abs(105L), (char) Math.abs(118), 'e', ' ', (char) (int) Math.abs(105L),
                (char) (int) Math.abs(110L), 't', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0),
                (char) (int) Math.abs(109.0), (char) Math.abs(101), (char) Math.abs(100), 'i', 'a', 't',
                (char) (int) Math.abs(101.0), ' ', (char) Math.abs(115), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(118L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'o', 'f', ' ', (char) (int) Math.abs(111L),
                (char) Math.abs(117), (char) (int) Math.abs(116.0), (char) Math.abs(103), (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0F), 's', 'i', (char) Math.abs(115), 't',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), (char) Math.abs(105), 's', 's',
                (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(115.0)})) {
            // These hold the last gains saved during an assist mission. They belong to this task,
            // not to a mission, so a later mission starts by comparing against the previous
            // mission's values.
            private int savedCash;
            private int savedRespect;
            private int savedProduct;
            private Throttle throttle = new Throttle(10000);

            @Override
            public void run() {
                if (!throttle.tryPass()) {
                    return;
                }
                MultiplayerMission mission = MultiplayerManager.getInstance().getActiveMission();
                if (mission != null && mission.getType().equals(MissionType.ASSIST)) {
                    // The first pass of an assist mission only stamps the save time; nothing is
                    // saved until a later pass.
                    if (mission.getSaveTime() == 0L) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(73.0F), (char) (int) Math.abs(110L),
                                (char) (int) Math.abs(105L), 't', (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F), (char) Math.abs(105), 'z',
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), 'g',
                                (char) (int) Math.abs(32.0), (char) Math.abs(115), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(118.0F), 'e', ' ', (char) Math.abs(116), 'i',
                                (char) Math.abs(109), (char) Math.abs(101), (char) Math.abs(115),
                                (char) (int) Math.abs(116L), (char) Math.abs(97), (char) (int) Math.abs(109L), 'p', ' ',
                                (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0), 'r',
                                (char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(117L), (char) Math.abs(116), 'g',
                                'o', 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0), (char) Math.abs(115),
                                (char) Math.abs(115), (char) Math.abs(105), (char) Math.abs(115),
                                (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0),
                                'i', (char) (int) Math.abs(115.0), 's', 'i', 'o', (char) (int) Math.abs(110.0)}));
                        mission.setSaveTime(PrivabexEngineCoreLoader.getInstance().getGameTime());
                        return;
                    }
                    // Gains are measured from the mission's start stats, not from the last save.
                    long elapsed = PrivabexEngineCoreLoader.getInstance().getGameTime() - mission.getSaveTime();
                    int cashGain = MapScreen.this.getPlayer().getCash() - mission.getStartStats().cash;
                    int respectGain = MapScreen.this.getPlayer().getProfile().getRespect() - mission.getStartStats().respect;
                    int productGain = MapScreen.this.getPlayer().getProfile().getProduct() - mission.getStartStats().product;
                    Log.debug(new StringBuilder()
                            .append(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(115L), 's',
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0F),
                            ' ', (char) (int) Math.abs(109L), (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0),
                            's', (char) Math.abs(105), 'o', 'n', (char) (int) Math.abs(32L), (char) Math.abs(114),
                            (char) (int) Math.abs(117.0), 'n', (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(105.0F), (char) Math.abs(110), 'g', ' ', (char) (int) Math.abs(116.0),
                            'i', 'm', 'e', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L), 'i',
                            (char) Math.abs(110), 'c', 'e', ' ', (char) (int) Math.abs(108.0F),
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0), 't', (char) (int) Math.abs(32L),
                            (char) Math.abs(115), (char) (int) Math.abs(97.0), (char) (int) Math.abs(118.0),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), '=', ' '}))
                            .append(TimeFormat.formatDuration(elapsed))
                            .append(new String(new char[]{',', (char) (int) Math.abs(32L), (char) (int) Math.abs(99L),
                            '/', 'p', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(114.0), (char) Math.abs(32),
                            (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32L)})).append(cashGain)
                            .append(new String(new char[]{(char) Math.abs(47)})).append(productGain)
                            .append(new String(new char[]{(char) (int) Math.abs(47.0)})).append(respectGain)
                            .append(new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(40L),
                            (char) Math.abs(115), (char) (int) Math.abs(97.0F), 'v', 'e', (char) (int) Math.abs(100.0F),
                            (char) (int) Math.abs(32L), '=', ' '})).append(savedCash)
                            .append(new String(new char[]{(char) Math.abs(47)})).append(savedProduct)
                            .append(new String(new char[]{(char) Math.abs(47)})).append(savedRespect)
                            .append(new String(new char[]{(char) (int) Math.abs(41.0F)})).toString());
                    // A save needs both a change since the last saved gains and more than 180000
                    // of game time since the mission's save time. The saved fields start at zero,
                    // so the first non-zero gain counts as a change.
                    if ((savedCash != cashGain || savedRespect != respectGain || savedProduct != productGain) && elapsed > 180000L) {
                        Log.debug(new String(new char[]{'I', 'n', (char) (int) Math.abs(116.0), (char) Math.abs(101),
                                (char) (int) Math.abs(114L), (char) (int) Math.abs(109.0), 'e', (char) Math.abs(100),
                                (char) Math.abs(105), 'a', (char) Math.abs(116), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0F),
                                (char) (int) Math.abs(97.0), 'v', (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0),
                                (char) (int) Math.abs(116L), 'g', 'o', (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(103L), ' ', (char) Math.abs(97),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0F), (char) Math.abs(105), 's',
                                't', ' ', (char) (int) Math.abs(109.0), 'i', (char) (int) Math.abs(115.0F), 's', 'i',
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(114L), 'e', 's', (char) (int) Math.abs(117.0F),
                                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(116.0),
                                (char) (int) Math.abs(115.0)}));
                        MultiplayerManager.getInstance().saveMission(mission, null, null, true);
                        // These are taken from the mission's saved stats after saveMission, not
                        // from the gains computed above.
                        savedCash = mission.getSavedStats().getCash();
                        savedRespect = mission.getSavedStats().getRespect();
                        savedProduct = mission.getSavedStats().getProduct();
                    }
                }
            }
        });
        // This replaces any earlier array; the previous task objects and their state are no longer
        // referenced from this field.
        tasks = taskList.toArray(new Task[taskList.size()]);
    }
}
