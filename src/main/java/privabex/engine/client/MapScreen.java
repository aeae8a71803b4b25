package privabex.engine.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.GangPlacer;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.effects.EffectSet;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.ui.dashboard.GearSelector;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.drawer.TimedNotice;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.jobs.QuestController;
import privabex.engine.client.event.model.PedestrianEvent;
import privabex.engine.client.event.model.ProfileEvent;
import privabex.engine.client.event.model.VehicleEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.PlatformBridge;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.PlayerController;
import privabex.engine.client.player.Walker;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.ProgressSprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.damage.Deformation;
import privabex.engine.client.sprite.StreakSprite;
import privabex.engine.client.sprite.JackingLoot;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.RotatingSprite;
import privabex.engine.client.sprite.PropSprite;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.VehicleProperty;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ChatInputDialog;
import privabex.engine.client.ui.dialog.EntityDialog;
import privabex.engine.client.ui.dialog.LoadingDialog;
import privabex.engine.client.ui.dialog.SellOnlineDialog;
import privabex.engine.client.ui.dialog.MessageDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog.TapArrowDrawable;
import privabex.engine.client.ui.dialog.PropertyDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.RecruitDialog;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.dispatch.WorkerTask;
import java.util.Iterator;
import privabex.engine.client.ambush.AmbushSession;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import java.util.Collections;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.VehicleControl;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.AI;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.effect.PlacedSprite;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.sprite.MapCurtainSprite;
import privabex.engine.client.sprite.ShellCasing;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.Persistable;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.event.model.PropertyEvent;
import privabex.engine.client.event.model.ShapeEvent;
import privabex.engine.client.event.model.SpriteEvent;
import privabex.engine.client.event.model.StoryTriggerEvent;
import privabex.engine.client.event.player.PlayerStateEvent;
import privabex.engine.client.events.police.PoliceArrestEvent;
import privabex.engine.client.events.police.PoliceChaseEvent;
import privabex.engine.client.events.police.PoliceSearchEvent;
import privabex.engine.client.integration.facebook.share.FacebookPromptMessage;
import privabex.engine.client.integration.facebook.share.FacebookShareDialog;
import privabex.engine.client.map.MapTile;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.MapOverlay;
import privabex.engine.client.util.Stats;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.domain.entity.PersistenceTracker;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.domain.message.command.GamestateUpdateResponse;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.util.CookiesUtil;
import java.util.Arrays;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.util.TextUtils;
import java.util.Collection;
import privabex.engine.client.domain.RemoteMapState;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.sprite.Loot;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.RemotePlayerInfo;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog.NoticeDialog;
import privabex.engine.client.ui.dialog.assetload.TutorialDialog;
import privabex.engine.client.player.RemoteEnemy;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.Navigable;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.domain.FacebookDiscussionMessage;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.TradeInfo;
import privabex.engine.client.domain.message.command.HeartbeatRequest;
import privabex.engine.client.domain.message.command.HeartbeatResponse;
import privabex.engine.client.domain.message.command.TradeAnswerRequest;
import privabex.engine.client.domain.message.command.TradeAnswerResponse;
import privabex.engine.client.domain.message.command.TradeAskResponse;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.player.PlayerGroup;
import privabex.engine.client.util.collection.RandomPicker;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.ui.dialog.ProgressDialog;
import privabex.engine.client.domain.entity.PropertyOwnership;
import java.io.IOException;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.event.general.GameSavedEvent;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.sprite.effect.PositionedObject;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.sprite.ProductLoot;
import java.util.LinkedList;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.domain2.GangTerritory;
import privabex.engine.client.domain2.PolygonTerritory;
import privabex.engine.client.domain2.Territory;
import privabex.engine.client.event.general.EnemyAddedEvent;
import privabex.engine.client.platform.Logger;
import privabex.engine.client.sprite.PropertyIcon;
import privabex.engine.client.ambush.EnemyEncounter;
import privabex.engine.client.ui.dialog.EnemyGangDialog;
import privabex.engine.client.util.timer.DelayedTask;
import privabex.engine.client.resource.Fonts;
import privabex.engine.client.sprite.MoveMarker;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.domain.entity.IAPExclusive;
import privabex.engine.client.domain.entity.Objective;
import privabex.engine.client.ui.dialog.ConfirmDialog2;
import privabex.engine.client.sprite.OutlinedSpriteLoader;
import privabex.engine.client.sprite.Drawable.DrawableAnimatedAndRemovable;
import privabex.engine.client.sprite.Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.event.model.DelayEvent;
import privabex.engine.client.event.model.MissionEvent;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.w.TaskRegistry;
import privabex.engine.client.domain.message.command.PlayersFindDealersMarketshareRequest;
import privabex.engine.client.domain.message.command.PlayersFindDealersMarketshareResponse;
import privabex.engine.client.events.player.PlayerClashEvent;
import privabex.engine.client.dispatch.WorkerProxyRef;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.effects.BounceImage;
import privabex.engine.client.effects.PulseSpinner;
import privabex.engine.client.sprite.Powerline;
import privabex.engine.client.sprite.RectangleSprite;
import privabex.engine.client.ui.dialog.VehicleSaleDialog;
import java.util.Comparator;
import privabex.engine.client.domain.AssetInfo;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.ui.dialog.InfoDialogLauncher;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.bonus.FloatingLabel;

public class MapScreen implements InGameMenuDialog.InGameMenuHost, PlayerController {

    /**
     * A unit of work that reports through isDone whether it has finished.
     */
    public interface Task {
        void execute();

        boolean isDone();
    }
    /**
     * Boxed, so it starts as null rather than false, and readers have to handle null.
     */
    private static Boolean cachedDebugFlag;
    private static final Integer ONE = 1;

    private boolean rightHeld;
    // collectDrawables' own pause: "rightHeld" is the held right arrow key (setRightHeld)
    private boolean drawingPaused;
    private long lastTargetTime;
    private boolean closing;
    private ShapeTileLayer shapeTileLayer;
    private long lastUpdateTime;
    private long lastSyncTime;
    private int actionCount;
    private boolean isClosing;
    private long deadline;
    private OffscreenArrow overlay;
    private boolean paused4;
    private Position lastPosition;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    private boolean initialized;
    private boolean ready;
    private int selectedIndex;
    private LoadingDialog dialog;
    MapInstanceAbstract.MapQueryAbstract turnQuery;
    BottomToggleBar toggleBar;
    private privabex.engine.client.ambush.NamedTask[] entities;
    private AssetLoadDialog menuDialog;
    private TapArrowDrawable tapArrowDrawable;
    private TimedDialog dialog2;
    private BannerPanel dashboardBanner;
    private MiniMap dashboardMiniMap;
    private WeaponSelectPanel weaponPanel;
    private GearSelector gearSelector;
    private ICanvas canvas;
    private Object lock;
    private CharacterPopup characterPopup;
    private EntityDialog currentDialog;
    private SpriteInstance cursorSprite2;
    private FontDrawable drawableText;
    private long lastSaveTime;
    private SpriteInstance lightSkidSprite;
    private Callback messageCallback;
    private MapInstanceAbstract.MapQueryAbstract drawQuery;
    private boolean active3;
    private PrivabexEngineCoreLoader.CachedClick pendingTap;
    private OnlineDealerRankings dealerRankings;
    private PrivabexEngineCoreLoader.CachedClick lastTap;
    private long elapsedTime;
    private boolean paused5;
    private long lastUpdateTime3;
    private int frameCount;
    private int colCount;
    GangPlacer cursor;
    private long lastTime;
    private long lastSpawnTime;
    private TimedNotice notice;
    private InGameMenuDialog ingameMenu;
    /**
     * Volatile makes each write visible to other threads, but a read-then-write such as scaling
     * the current zoom is not atomic.
     */
    private volatile float zoom;
    private ChatInputDialog chatInput;
    private boolean pending;
    private MapPhysics mapPhysics;
    private boolean downHeld;
    private ProgressSprite lockIndicator;
    private boolean leftHeld;
    private AbstractPlayer lockedPlayer;
    /**
     * A type that was never added has no list, so a lookup returns null rather than an empty list.
     */
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animationsByType = new HashMap<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>>();
    private List<Task> listeners = new ArrayList<Task>();

    private List<TargetInfo> targets = new ArrayList<TargetInfo>();
    /**
     * Starts true, unlike most flags here, which take Java's default of false.
     */
    private boolean active = true;

    private List<Police.ArrestRecord> arrestsInProgress = new ArrayList<Police.ArrestRecord>();

    /**
     * Keys match by Property equality, so a Property equal to a stored one reads and overwrites
     * that entry's timer.
     */
    private Map<Property, Long> propertyTimers = new HashMap<Property, Long>();
    private Throttle queryThrottle = new Throttle(200);

    private Stopwatch frameTimer = new privabex.engine.client.util.w.Stopwatch(false);
    private Stopwatch renderTimer = new privabex.engine.client.util.w.Stopwatch(false);

    private List<Drawable> drawables = new ArrayList<Drawable>();

    /**
     * Also starts true, and is package-visible rather than private.
     */
    boolean mapPaused = true;

    /**
     * Starts at -1, which no list position can take, so the screen starts with no valid index
     * here.
     */
    private int selectedIndex2 = -1;
    private int lastTileY = -1;

    /**
     * Same -1 starting value as above for these three indices.
     */
    private int attackIndex = -1;
    private int lastIndex = -1;
    private int focusIndex = -1;
    /**
     * Putting an enemy under an existing id replaces the earlier entry.
     */
    private Map<Long, Enemy> enemiesById = new HashMap<Long, Enemy>();
    /**
     * Duplicates collapse according to the message class's equals and hashCode; without overrides,
     * only the same instance counts as a duplicate.
     */
    private Set<CometMessagePlayer.AddChalkOutline> chalkOutlines = new HashSet<CometMessagePlayer.AddChalkOutline>();
    private List<DistanceMarker> addedMarkers = new ArrayList<DistanceMarker>();

    private boolean upHeld;

    private int lastActionTick;

    private MapInstanceAbstract.MapQueryAbstract areaQuery;

    private boolean loaded;

    private boolean started;

    private long startTime;

    private boolean finished;

    private boolean suspended;

    private Stopwatch gamestateUpdateTimer = new Stopwatch(false);

    private Throttle redrawThrottle = new Throttle(1000);

    MapInstanceAbstract map;

    private EngineConfig gameSettings;

    HumanPlayer player;

    /**
     * Scheduled while the field is initialised. It reads map and gameSettings only inside perform,
     * where mapQuery is created on the first call.
     */
    private WorkerTask trafficHandle = PrivabexEngineCoreLoader.getPlatform().getWorkerHost().createTask(new Callback() {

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

            for (final Route route : getMap().getVehicleRoutes()) {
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
                        if (player.getVehicle() != null) {
                            stopCheckVehicles = new VehicleInstance[]{player.getVehicle()};
                        }
                        final MapInstanceAbstract.PositionOnRouteNearTarget result = getMap().findPositionOnRouteNearTarget(route, player.getCenterPosition(), player.getElevation(), 300, stopCheckVehicles);
                        if (result != null) {
                            // walk back from the stop to the first waypoint that is off screen
                            int startIndex = result.waypointIndexA;
                            RectangleMutable waypointArea = new RectangleMutable();
                            // Walks back from the stop towards waypoint 0, testing a 256x256
                            // square centred on each waypoint (±128). If every square is visible,
                            // startIndex stays at result.waypointIndexA.
                            for (int index = result.waypointIndexA; index >= 0; index--) {
                                Route.WayPoint wayPoint = route.getWaypoints().get(index);
                                waypointArea.setBounds(wayPoint.getX() - 128, wayPoint.getY() - 128, 256, 256);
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
                            RectangleMutable playerBounds = new RectangleMutable(getMiniMap().getBounds());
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
                                reversed = result.targetIsLeftOfRoute;
                                // A blocked 256x256 square around the ambush point skips this
                                // route entirely for this pass, including the spawn timer below.
                                if (mapQuery.isInOutOfBoundsArea(gangAmbushPosition.getPosition().getRoundedX() - 128, gangAmbushPosition.getPosition().getRoundedY() - 128, 256, 256, false, null, null)) {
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
                        int occupied = mapQuery.getVehicleCount(route);
                        if (!map.hasPedestrianRouteId(route.getPedestrianRouteId())) {
                            // Integer division: a length of 2600 gives max 5, and any length under
                            // 500 gives max 0, so that route never spawns.
                            int max = route.getLength() / 500;
                            if (occupied < max) {
                                // Even under the cap, allowTrade decides the spawn at this rate:
                                // 0.25 with dense traffic, otherwise 0.05.
                                float rate = gameSettings.denseTraffic ? 0.25F : 0.05F;
                                spawnAllowed = tryRegisterSpawn(route, routeCandidates, rate);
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
                            // Box of 256x256 centred on the spawn point; it moves with it.
                            Rectangle spawnBounds = new Rectangle(spawnPosition.getRoundedX() - 128, spawnPosition.getRoundedY() - 128, 256, 256);

                            // move the spawn point along the simplified route start until it is free
                            int index = 1;
                            // Precedence: this reads as blocked || (!free && occupied).
                            while (mapQuery.isInOutOfBoundsArea(spawnPosition.getRoundedX() - 128, spawnPosition.getRoundedY() - 128, 256, 256, false, null, null)
                                    || getMap().getMapQuery().isOffAccessibleMapOrOutofBounds(spawnBounds.getMinX2(), spawnBounds.getMinY2(), spawnBounds.getWidth(), spawnBounds.getHeight(), null, null)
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
                                spawnBounds = new Rectangle(spawnPosition.getRoundedX() - 128, spawnPosition.getRoundedY() - 128, 256, 256);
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

                        final VehicleInstance vehicle = getMap().spawnVehicle(spawnPosition, spawnOrientation);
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
                                    List<Enemy> enemies = m.spawnRoamingEnemies(null, clonedRoute, false, gang, 2, true);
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
                                        enemy.setRoute(null);
                                        enemy.setX(vehicle.getCenterX());
                                        enemy.setY(vehicle.getCenterY());
                                    }
                                    HumanPlayer target = getPlayer();
                                    ((Gangster) enemies.get(0)).setupAmbush(target, GeometryUtil.distanceBetween(vehicle.getCenter(), target.getCenterPosition()), param);
                                    ((Gangster) enemies.get(0)).startDriving(vehicle, finalSpawnRoute);
                                    if (enemies.size() > 1) {
                                        // The second enemy takes the front right seat. The rest
                                        // alternate between the back seats, and reversed swaps the
                                        // sides. With 4 enemies and no reversal: index 2 gets
                                        // BACK_RIGHT, index 3 gets BACK_LEFT.
                                        enemies.get(1).setIdleInVehicle(vehicle, SeatPosition.FRONT_RIGHT);
                                        SeatPosition seat1 = finalReversed ? SeatPosition.BACK_LEFT : SeatPosition.BACK_RIGHT;
                                        SeatPosition seat2 = finalReversed ? SeatPosition.BACK_RIGHT : SeatPosition.BACK_LEFT;
                                        for (int l = 2; l < enemies.size(); l++) {
                                            enemies.get(l).setIdleInVehicle(vehicle, l % 2 == 0 ? seat1 : seat2);
                                        }
                                    }
                                    // Enemies are added to the map only after all have boarded.
                                    for (Enemy enemy : enemies) {
                                        getMap().addAi(enemy);
                                    }
                                }
                            });
                        } else {
                            // For a normal spawn, the pedestrian is created with the vehicle, the
                            // player and the current zoom. zoom is volatile, so the latest written
                            // value is read here.
                            Pedestrian pedestrian = getMap().createPedestrian(route, spawnRoute, vehicle, MapScreen.this.player, zoom);
                            getMap().addAi(pedestrian);
                        }
                        // Posted for ambush and normal spawns alike.
                        EventSource.fire(new VehicleEvent(vehicle));
                    }
                }
            }
        }

    });

    private List<Drawable.DrawableAnimatedAndRemovable> animations = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();

    private BannerPanel bannerPanel;

    private WorkerTask gameTimer = PrivabexEngineCoreLoader.getPlatform().getWorkerHost().createTask(new Callback() {

        long lastCheckTime;
        // These maps are keyed by Route object, so a route's countdown carries over between runs
        // only if getRoutes yields equal keys each time.
        Map<Route, Long> routeCountdowns = new HashMap<Route, Long>();
        Map<Route, List<Long>> candidates = new HashMap<Route, List<Long>>();

        /*
         * Pedestrian controller. Counts down per route and, when a route is due, spawns a pedestrian on it.
         */
        @Override
        public synchronized void perform() {
            MapInstanceAbstract.MapQueryAbstract query = map.createQuery();
            for (Route route : getMap().getPedestrianRoutes()) {
                String routeId = route.getPedestrianRouteId();
                Long countdown = routeCountdowns.get(route);
                Long nextDown = countdown != null ? countdown - 1 : 0;
                routeCountdowns.put(route, nextDown);
                if (nextDown <= 0) {
                    // Rounded, this gives a countdown of 5 to 35 runs; a route seen for the first
                    // time counts as due at once, since a missing countdown becomes 0.
                    long nextUp = Math.round(Math.random() * 30 + 5);    // 5-35 runs of this task
                    if (gameSettings.denseTraffic) {
                        // Integer division: 5..19 becomes 0 and 20..35 becomes 1, so with dense
                        // traffic a route is due again on the next run or the one after.
                        nextUp /= 20;
                    }
                    routeCountdowns.put(route, nextUp);

                    boolean fillRoute = false;
                    if (!map.hasPedestrianRouteId(route.getPedestrianRouteId())) {
                        // Routes not marked as pedestrian routes are filled only when allowTrade
                        // agrees, not by head count.
                        fillRoute = tryRegisterSpawn(route, candidates, -1);
                    } else {
                        // One pedestrian per 300 units of route length, at least 1; for example,
                        // length 900 allows 3, and 60 with dense traffic.
                        int routeMinimum = Math.max(1, route.getLength() / 300);
                        if (gameSettings.denseTraffic) {
                            routeMinimum *= 20;
                        }
                        fillRoute = query.getPedestrianCount(route) < routeMinimum;
                    }

                    if (fillRoute) {
                        Route tmpRoute;
                        Boolean reversed;
                        if (Math.random() > 0.5) {
                            // The points are copied first because Collections.reverse reorders the
                            // list in place and must not touch the source route.
                            List<Route.WayPoint> linkedPoints = new ArrayList<Route.WayPoint>(route.getWaypoints());
                            Collections.reverse(linkedPoints);
                            tmpRoute = new Route(linkedPoints);
                            reversed = true;
                        } else {
                            tmpRoute = new Route(new ArrayList<Route.WayPoint>(route.getWaypoints()));
                            reversed = false;
                        }
                        tmpRoute.setPedestrianRouteReversed(reversed);
                        // The spawned route keeps the source route's id in either direction.
                        tmpRoute.setPedestrianRouteId(routeId);
                        Pedestrian action = getMap().createPedestrianOnFoot(tmpRoute, tmpRoute, player, zoom);
                        getMap().addAi(action);
                        {
                            if (action instanceof Distributor) {
                                // The dialog shows only when more than 2 minutes (120000 ms) have
                                // passed since the last Distributor spawn.
                                if (System.currentTimeMillis() - lastCheckTime > 120000) {
                                    new TimedDialog(new String(new char[]{(char) (int) Math.abs(68.0F), (char) Math.abs(105),
                                            (char) (int) Math.abs(115.0F), 't', (char) (int) Math.abs(114L), 'i',
                                            (char) Math.abs(98), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L),
                                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), ' ',
                                            (char) (int) Math.abs(115.0), 'p', (char) (int) Math.abs(111.0),
                                            (char) Math.abs(116), 't', (char) (int) Math.abs(101.0), 'd',
                                            (char) Math.abs(33)}), true).addToScreen();
                                }
                                // This is updated on every Distributor spawn, shown or not, so
                                // back-to-back spawns keep the dialog hidden.
                                lastCheckTime = System.currentTimeMillis();
                            }

                        }
                        if (action instanceof Walker) {
                            action.reset();
                        }
                        // The event fires only after the pedestrian has been added to the map and
                        // any Walker has been reset.
                        EventSource.fire(new PedestrianEvent(action));
                    }
                }
            }
        }
    });

    private Position origin = new Position(0, 0);

    private Position cameraPosition = new Position(0, 0);

    private Throttle updateThrottle = new Throttle(500);

    private Position referencePosition = new Position(0, 0);

    private List<VehicleInstance> vehicles = new ArrayList<VehicleInstance>();

    private boolean gamePaused;

    private boolean mapDirty;

    private int showRadar;

    private long nextRandomEventTime;

    private OffscreenArrow offscreenArrow;

    private Position jLastPosition;

    private boolean viewRectDirty;

    private int selectedTab;

    private LoadingDialog loadingDialog;

    private NamedTask[] onscreenVehicles;

    private AssetLoadDialog selectionRectDrawable;

    private TapArrowDrawable cachedRectDrawable;

    private MiniMap miniMap;

    private WeaponSelectPanel lastTimerUpdate;

    private SpriteInstance skidSprite;

    private long nextUpdateTime;

    private boolean showSettingsDialog;

    private long lastCheckTime;

    private int gateInstance;

    private int lastTileX;

    private long lastTickTime;

    private TimedNotice loadMsg;

    private List<Task> loadTasks = new ArrayList<>();

    private List<Drawable> visualParts = new ArrayList<>();

    boolean collectGate = true;

    private int lastRandInitialColor = -1;

    private int lastRandFinalColor = -1;

    private int lastRandGates = -1;

    private Map<Long, Enemy> overlayBuildingName = new HashMap<>();

    private List<VehicleInstance> vehiclesToRemove = new ArrayList<>();

    private RectangleMutable lastCameraPosition = new RectangleMutable();

    private List<Rectangle> scratchRect = new ArrayList<>();

    private PlatformBridge designOptions;

    private Camera camera;

    private WindowManager dialogController;

    private boolean inputLocked;

    private boolean busy;

    /**
     * The task is created and scheduled when the field is initialised, so it can fire before the
     * map, camera, miniMap or player are assigned. The mapPhysics null check at the start of each
     * tick is what keeps those early runs from touching them.
     */
    private WorkerTask vehicleUpdateTask = PrivabexEngineCoreLoader.getPlatform().getWorkerHost()
            .createTask(new Callback() {
        private MapInstanceAbstract.MapQueryAbstract mapQuery;
        // The three throttles gate the single-player passes at relative periods of 1000, 3000 and
        // 30000. They are fast cleanup, stuck-vehicle relocation and pending map movement.
        private Throttle fastThrottle = new Throttle(1000);
        private Throttle mediumThrottle = new Throttle(3000);
        private Throttle slowThrottle = new Throttle(30000);

        @Override
        public synchronized void perform() {
            // Until mapPhysics is set, a tick does nothing at all, including loading sprites and
            // reading input.
            if (MapScreen.this.mapPhysics != null) {

                VehicleInstance drivenVehicle;
                // The map query is fetched once and then reused for the lifetime of the task.
                if (this.mapQuery == null) {
                    this.mapQuery = MapScreen.this.map.getMapQuery();
                }
                // Both decal sprites load together on the first tick, guarded only by skidSprite.
                // Code below uses lightSkidSprite whenever skidSprite is non-null, so the two must
                // stay assigned together.
                if (MapScreen.this.skidSprite == null) {
                    MapScreen.this.skidSprite = new SpriteInstance(new Sprite(MapScreen.getGameEngine().getImageManager()
                            .getReady(new String(new char[]{(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102.0),
                            (char) Math.abs(120), (char) (int) Math.abs(47L), 'g', 'f', 'x', (char) (int) Math.abs(95.0),
                            'u', (char) (int) Math.abs(110L), 'p', 'a', 'c', (char) (int) Math.abs(107.0),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), '/', 'u',
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0F),
                            (char) Math.abs(99), (char) Math.abs(107), 'e', 'd', (char) (int) Math.abs(45.0F),
                            (char) Math.abs(109), (char) (int) Math.abs(97.0), 'p', (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(47.0F), (char) (int) Math.abs(100L), 'e', (char) (int) Math.abs(102.0F),
                            (char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(109L), 'a',
                            (char) (int) Math.abs(116.0), 'i', 'o', 'n', (char) Math.abs(115), (char) (int) Math.abs(47.0F),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(107L), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(100.0F), 'm', (char) (int) Math.abs(97L), (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(107.0), 's', (char) (int) Math.abs(46L), 'p', (char) Math.abs(110),
                            (char) (int) Math.abs(103L)}))));
                    MapScreen.this.lightSkidSprite = new SpriteInstance(new Sprite(MapScreen.getGameEngine().getImageManager()
                            .getReady(new String(new char[]{(char) (int) Math.abs(47L), (char) Math.abs(103), 'f',
                            (char) (int) Math.abs(120.0), '/', (char) (int) Math.abs(103.0), (char) Math.abs(102),
                            (char) (int) Math.abs(120.0F), '_', (char) Math.abs(117), 'n', (char) (int) Math.abs(112L), 'a',
                            (char) (int) Math.abs(99L), 'k', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
                            (char) (int) Math.abs(47L), 'u', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112.0F),
                            'a', (char) (int) Math.abs(99.0), (char) Math.abs(107), (char) (int) Math.abs(101.0), 'd', '-',
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0), (char) Math.abs(112),
                            (char) (int) Math.abs(115.0), '/', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
                            'f', (char) Math.abs(111), (char) (int) Math.abs(114.0), 'm', (char) (int) Math.abs(97L), 't',
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(115L), '/', 's', (char) Math.abs(107), (char) (int) Math.abs(105.0F),
                            (char) Math.abs(100), 'm', 'a', (char) (int) Math.abs(114L), (char) (int) Math.abs(107.0), 's',
                            (char) (int) Math.abs(95L), (char) (int) Math.abs(98.0F), (char) Math.abs(108), 'o',
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(100L), (char) Math.abs(46), 'p',
                            (char) Math.abs(110), (char) (int) Math.abs(103.0F)}))));
                }

                // A vehicle the player rides in but does not drive yields null here. Input is then
                // not applied to any vehicle, and blocked directions are not recomputed for it.
                VehicleInstance playerVehicle = MapScreen.this.getPlayer().getVehicle();
                if (playerVehicle != null && !MapScreen.this.player.equals(playerVehicle.getDriver())) {
                    drivenVehicle = null;
                } else {
                    drivenVehicle = playerVehicle;
                }
                // Controls are applied before the physics step so the step uses this tick's input.
                applyControls(drivenVehicle);
                MapScreen.this.mapPhysics.step();
                boolean fastCleanup;
                // Both cleanup passes run only without a multiplayer session. Because of the
                // short-circuit, isElapsed is not even evaluated while a session exists.
                if (MultiplayerManager.getInstance().getCurrentSession() == null && this.fastThrottle.isElapsed()) {
                    fastCleanup = true;
                } else {
                    fastCleanup = false;
                }
                boolean mediumCleanup;
                if (MultiplayerManager.getInstance().getCurrentSession() == null && this.mediumThrottle.isElapsed()) {
                    mediumCleanup = true;
                } else {
                    mediumCleanup = false;
                }
                // This list is reused as the per-tick removal list. It is cleared first so
                // vehicles collected last tick are not processed again.
                MapScreen.this.vehiclesToRemove.clear();
                for (VehicleInstance vehicle : this.mapQuery.getVehicles()) {
                    boolean vehicleVisible = MapScreen.this.camera.getViewport().intersectsRectangle(vehicle.getX(), vehicle.getY(), vehicle.getWidth(), vehicle.getHeight());
                    // offscreen vehicles are skipped while the armed player has companions, unless the minimap area holds them
                    if (!vehicleVisible && MapScreen.this.getPlayer().isArmed() && !MapScreen.this.getPlayer().getCompanions().isEmpty() && MultiplayerManager.getInstance().getSessionId() == null
                            && !MapScreen.this.miniMap.getClipRect().intersectsRectangle(vehicle.getX(), vehicle.getY(), vehicle.getWidth(), vehicle.getHeight())) {
                        continue;
                    }
                    boolean deadOrAbandoned;
                    // First removal rule. A vehicle with health at or below zero goes when it is
                    // empty or AI-driven, unless it is a persistent vehicle the player owns. The
                    // player must also not stand on it, and no player may be in range.
                    if (fastCleanup) {
                        if (vehicle.getHealth() <= 0
                                && (vehicle.getDriver() == null && !vehicle.hasAnyPassenger() || vehicle.getDriver() instanceof AI)
                                && !(!vehicle.getVehicleEntity().isTransient() && MapScreen.this.player.getProfile().getCars().contains(vehicle.getVehicleEntity()))
                                && !MapScreen.this.getPlayer().containsPoint(vehicle.getCenterX(), vehicle.getCenterY()) && !vehicle.isAnyPlayerInRange(this.mapQuery.getRemotePlayersHuman())) {
                            deadOrAbandoned = true;
                        } else {
                            deadOrAbandoned = false;
                        }
                        // Second rule: an empty transient vehicle the player does not own. With a
                        // session it goes regardless of where players are. Otherwise it goes only
                        // while the player is off it and no player is in range.
                        if (!deadOrAbandoned && vehicle.getDriver() == null && !vehicle.hasAnyPassenger() && vehicle.getVehicleEntity().isTransient()
                                && !MapScreen.this.player.getProfile().getCars().contains(vehicle.getVehicleEntity())
                                && (MultiplayerManager.getInstance().getCurrentSession() != null
                                || !MapScreen.this.getPlayer().containsPoint(vehicle.getCenterX(), vehicle.getCenterY()) && !vehicle.isAnyPlayerInRange(this.mapQuery.getRemotePlayersHuman()))) {
                            deadOrAbandoned = true;
                        }
                        // Third rule: an empty vehicle the player cannot enter, with a sync
                        // timestamp above 180000 and an unoccupied area. This is three times the
                        // threshold the relocation pass uses.
                        if (!deadOrAbandoned && vehicle.getDriver() == null && !vehicle.hasAnyPassenger() && !MapScreen.this.player.canEnterVehicle(vehicle, false)
                                && vehicle.getSyncTimestamp() > 180000L && !MapScreen.this.isAreaOccupied(vehicle.getBounds(), false)) {
                            deadOrAbandoned = true;
                        }
                    } else {
                        deadOrAbandoned = false;
                    }
                    // Relocation pass for an empty, active vehicle that cannot move, has a sync
                    // timestamp above 60000 and sits in an unoccupied area. It never touches a
                    // vehicle already marked for removal this tick.
                    if (mediumCleanup && !deadOrAbandoned && vehicle.getDriver() == null && !vehicle.hasAnyPassenger() && vehicle.isActive() && vehicle.getSyncTimestamp() > 60000L && !vehicle.canMove(true) && !MapScreen.this.isAreaOccupied(vehicle.getBounds(), false)) {
                        Log.debug(new String(new char[]{'E', (char) (int) Math.abs(109.0F), 'p', (char) (int) Math.abs(116.0F),
                                (char) (int) Math.abs(121L), ' ', (char) (int) Math.abs(118.0), 'e', (char) Math.abs(104),
                                'i', (char) Math.abs(99), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L), (char) Math.abs(115),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(110.0F), 'o',
                                (char) (int) Math.abs(116L), (char) Math.abs(32), (char) (int) Math.abs(112.0), 'a', 'r',
                                (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0F), 'd', (char) Math.abs(32),
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(117.0F), (char) Math.abs(114), 'b', ',',
                                (char) Math.abs(32), (char) Math.abs(109), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(118.0), (char) Math.abs(105), (char) Math.abs(110),
                                (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), '['}) + vehicle
                                + new String(new char[]{(char) (int) Math.abs(93.0)}));
                        // The parking spot is returned as a centre point plus orientation, or null
                        // when none is found.
                        PositionAndOrientation posOrient = MapScreen.this.map.getMapQuery().getVehicleParkingSpot(vehicle, vehicle.getBounds());
                        if (posOrient != null) {
                            // placeAt takes the top-left corner, so half the size is subtracted. A
                            // 40x20 vehicle at spot (100, 200) is placed at (80, 190).
                            vehicle.setPosition(posOrient.getRoundedX() - vehicle.getWidth() / 2, posOrient.getRoundedY() - vehicle.getHeight() / 2, posOrient.getOrientation());
                        } else {
                            // With no spot, a persistent vehicle the player can enter is respawned
                            // for the player and kept. Any other vehicle is marked for removal.
                            boolean canEnter = MapScreen.this.player.canEnterVehicle(vehicle, true);
                            boolean towed;
                            if (canEnter && !vehicle.getVehicleEntity().isTransient()) {
                                Log.info(new String(new char[]{(char) (int) Math.abs(78.0), (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(32.0), (char) Math.abs(112), (char) Math.abs(97),
                                        (char) (int) Math.abs(114.0), (char) Math.abs(107), 'i', 'n',
                                        (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), 's',
                                        (char) Math.abs(112), (char) Math.abs(111), (char) Math.abs(116),
                                        (char) (int) Math.abs(32.0), 'f', 'o', (char) (int) Math.abs(117.0), 'n', 'd',
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), 'o', 'r', ' ',
                                        (char) (int) Math.abs(109.0), (char) Math.abs(111), (char) Math.abs(118),
                                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), 'g', ' ', 'p',
                                        (char) (int) Math.abs(108.0F), (char) Math.abs(97), 'y',
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(39.0F), (char) (int) Math.abs(115.0), ' ', 's',
                                        (char) (int) Math.abs(116L), (char) Math.abs(114), 'a',
                                        (char) (int) Math.abs(121.0), (char) (int) Math.abs(32L), 'v',
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(104.0),
                                        (char) (int) Math.abs(105.0F), 'c', (char) (int) Math.abs(108.0),
                                        (char) (int) Math.abs(101L), ',', (char) (int) Math.abs(32L), (char) Math.abs(109),
                                        (char) (int) Math.abs(111.0), (char) Math.abs(118), 'i',
                                        (char) (int) Math.abs(110.0), 'g', ' ', (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(32L), 'h', 'o',
                                        (char) (int) Math.abs(109L), 'e'}));
                                MapScreen.this.player.spawnVehicle(vehicle);
                                towed = true;
                            } else {
                                Log.info(new String(new char[]{(char) (int) Math.abs(78.0), 'o', ' ',
                                        (char) Math.abs(112), 'a', 'r', 'k', (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(115), (char) (int) Math.abs(112.0F),
                                        (char) Math.abs(111), 't', ' ', 'f', (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(117L), 'n', (char) Math.abs(100), ' ',
                                        (char) (int) Math.abs(102.0), 'o', (char) (int) Math.abs(114.0F), ' ', 'm', 'o',
                                        (char) Math.abs(118), (char) (int) Math.abs(105.0F), 'n',
                                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0), (char) Math.abs(115),
                                        (char) Math.abs(116), 'r', 'a', (char) (int) Math.abs(121.0),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(118.0), 'e',
                                        (char) (int) Math.abs(104L), 'i', 'c', (char) (int) Math.abs(108L),
                                        (char) (int) Math.abs(101.0), ',', ' ', 'r', (char) (int) Math.abs(101L),
                                        (char) Math.abs(109), (char) (int) Math.abs(111.0), (char) Math.abs(118),
                                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                                        (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(114L), 'o', 'm',
                                        (char) (int) Math.abs(32L), 'm', 'a', 'p', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(91L)}) + vehicle
                                        + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                                // A removed vehicle still counts as towed when the player could
                                // have entered it. This happens for a transient vehicle, so the
                                // towed dialog appears even though the vehicle leaves the map.
                                towed = canEnter;
                                deadOrAbandoned = true;
                            }
                            if (towed) {
                                new TimedDialog(new String(new char[]{(char) (int) Math.abs(89.0F), (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(117L), (char) Math.abs(114), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(99L), (char) (int) Math.abs(97L), (char) Math.abs(114), ' ',
                                        'w', 'a', (char) Math.abs(115), (char) (int) Math.abs(32L), 't', 'o',
                                        (char) Math.abs(119), (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(46L)}))
                                        .addToScreen();
                            }
                        }
                    }
                    // Vehicles to remove are only collected here. They are processed after the
                    // loop, once every vehicle has been visited.
                    if (deadOrAbandoned) {
                        MapScreen.this.vehiclesToRemove.add(vehicle);
                    }
                    AbstractPlayer abstractPlayer = vehicle.getDriver();
                    boolean inactive;
                    // A vehicle is inactive when its driver is offscreen or due to respawn, or
                    // when it has no driver and its area is not occupied. Such a vehicle stops
                    // updating and gets no animation, skidmarks or dust this tick.
                    if ((abstractPlayer != null && (abstractPlayer.isOffscreen() || abstractPlayer.shouldRespawn())) || (abstractPlayer == null && !MapScreen.this.isAreaOccupied(vehicle.getBounds(), true))) {
                        inactive = true;
                    } else {
                        inactive = false;
                    }
                    if (inactive) {
                        vehicle.setActive(false);
                    }
                    if (!inactive) {
                        vehicle.setListening(MapScreen.this.getMapSettings(), vehicleVisible);
                        // When the animation update reports true, the vehicle is registered with
                        // the engine. Blocked directions are recomputed only for the vehicle the
                        // player drives. When it reports false, all players on the vehicle are
                        // stopped.
                        if (vehicle.updateFromPhysics(vehicleVisible)) {
                            PrivabexEngineCoreLoader.getInstance().trackVehicle(vehicle);
                            if (vehicle.equals(drivenVehicle)) {
                                vehicle.updateBlockedDirections();
                            }
                        } else {
                            vehicle.stopAllPlayers();
                        }
                        // Vehicles about to be removed leave no new skidmarks, blood decals or
                        // dust.
                        if (!deadOrAbandoned) {
                            for (Skidmark skidmark : vehicle.updateSkidmarks()) {
                                // A skid decal is dropped only where the sprite's full width and
                                // height at that point are not blocked.
                                if (!MapScreen.this.map.isOutsideBounds(skidmark.getPosition().getRoundedX() - (MapScreen.this.skidSprite.getSprite().getFrameWidth() / 2), skidmark.getPosition().getRoundedY() - (MapScreen.this.skidSprite.getSprite().getFrameHeight() / 2), MapScreen.this.skidSprite.getSprite().getFrameWidth(), MapScreen.this.skidSprite.getSprite().getFrameHeight())) {
                                    double scale;
                                    // Scale grows with the skidmark number: 1–2 gives 0.1, 3–4
                                    // gives 0.2, and 5 or more gives 0.3. The literals are these
                                    // values already rounded to float, so the cast below is exact.
                                    if (skidmark.getNumber() <= 2) {
                                        scale = 0.10000000149011612d;
                                    } else if (skidmark.getNumber() <= 4) {
                                        scale = 0.20000000298023224d;
                                    } else {
                                        scale = 0.30000001192092896d;
                                    }
                                    // The decal is centred on the skidmark. A 16-pixel-wide sprite
                                    // at x 100 starts at x 92. Its level comes from the map at
                                    // that same point.
                                    PlacedSprite skidDecal = new PlacedSprite(MapScreen.this.skidSprite, skidmark.getPosition().getRoundedX() - (MapScreen.this.skidSprite.getSprite().getFrameWidth() / 2), skidmark.getPosition().getRoundedY() - (MapScreen.this.skidSprite.getSprite().getFrameHeight() / 2), this.mapQuery.getElevationAbsoluteForPoint(skidmark.getPosition().getRoundedX(), skidmark.getPosition().getRoundedY()));
                                    skidDecal.setScale((float) scale);
                                    skidDecal.setDirty(true);
                                    // Skid decals sit at cache size plus 10000 and blood decals at
                                    // cache size plus 60000. The two kinds therefore keep a fixed
                                    // depth order relative to each other.
                                    skidDecal.setDepth(MapScreen.this.designOptions.getTimeSeed() + 10000);
                                    MapScreen.this.dismissSprite(skidDecal, true);
                                }
                            }
                            for (Skidmark skidmark2 : vehicle.computeSkidmarks()) {
                                double alpha = skidmark2.getBloodAlpha();
                                PlacedSprite bloodDecal = new PlacedSprite(MapScreen.this.lightSkidSprite, skidmark2.getPosition().getRoundedX() - (MapScreen.this.lightSkidSprite.getSprite().getFrameWidth() / 2), skidmark2.getPosition().getRoundedY() - (MapScreen.this.lightSkidSprite.getSprite().getFrameHeight() / 2), this.mapQuery.getElevationAbsoluteForPoint(skidmark2.getPosition().getRoundedX(), skidmark2.getPosition().getRoundedY()));
                                // The blood alpha is used as the decal scale.
                                bloodDecal.setScale((float) alpha);
                                bloodDecal.setDepth(MapScreen.this.designOptions.getTimeSeed() + 60000);
                                MapScreen.this.dismissSprite(bloodDecal, true);
                            }
                            vehicle.updateDustPuffs();
                        }
                    }
                }
                if (!MapScreen.this.vehiclesToRemove.isEmpty()) {
                    for (VehicleInstance vehicle2 : MapScreen.this.vehiclesToRemove) {
                        // The rules above only collect vehicles with no driver or an AI driver.
                        // Finding the player as driver here means that invariant was broken, and
                        // the tick aborts before anything is removed for that vehicle.
                        if (MapScreen.this.player.equals(vehicle2.getDriver())) {
                            throw new IllegalStateException(new String(new char[]{'R', (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(109.0), (char) Math.abs(111), (char) Math.abs(118),
                                    (char) (int) Math.abs(105L), (char) Math.abs(110), 'g', ' ',
                                    (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F), (char) Math.abs(104),
                                    (char) (int) Math.abs(105L), 'c', 'l', (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0),
                                    'a', 't', (char) (int) Math.abs(32.0), (char) Math.abs(104),
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0F),
                                    (char) (int) Math.abs(32.0), 'p', (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0), (char) Math.abs(101),
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F),
                                    (char) Math.abs(115), (char) (int) Math.abs(32L), (char) Math.abs(100), 'r',
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(118L),
                                    (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0), '['}) + vehicle2
                                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                        }
                        // The stored entry and the player's reference are dropped first. Then
                        // every occupant's vehicle and seat are cleared so no character keeps
                        // pointing at the vehicle.
                        MapScreen.this.player.getProfile().getCars().remove(vehicle2.getVehicleEntity());
                        MapScreen.this.player.removeVehicle(vehicle2);
                        vehicle2.forEachOccupant(new CallbackParam<AbstractPlayer>() {
                            @Override
                            public void perform(AbstractPlayer abstractPlayer) {
                                abstractPlayer.getCharacter().setVehicle(null);
                                abstractPlayer.getCharacter().setVehicleSeat(null);
                            }
                        });
                        MapScreen.this.addVehicle(vehicle2);
                    }
                }
                // Random vehicles are repopulated at the slowest period, and only without a
                // multiplayer session.
                if (MultiplayerManager.getInstance().getCurrentSession() == null && this.slowThrottle.isElapsed()) {
                    MapScreen.this.map.populateVehicles(MapScreen.this.player);
                }
            }
        }

        // Turns the held-input flags and the offscreen arrow into VehicleControl values and
        // detects double taps. With a null vehicle it only clears arrow angle snapping, and only
        // when finished.
        private void applyControls(VehicleInstance vehicle) {
            if (vehicle != null) {
                Integer responseType = null;
                // a quick press-release followed by another tap within 300 ms counts as a double tap
                if (MapScreen.this.isFinished()) {
                    MapScreen.this.overlay.setSnapAngles(true);
                } else if (!MapScreen.this.upHeld) {
                    // A zero timestamp means "not yet stamped". Each edge is stamped once, and the
                    // opposite timestamp is zeroed after one tick. So the under-300 comparison is
                    // true at most once per press or release.
                    if (MapScreen.this.getPlayer().getVehicleControl().upReleased == 0) {
                        MapScreen.this.getPlayer().getVehicleControl().upReleased = System.currentTimeMillis();
                    }
                    // Example: press at 10000 and release at 10120, a hold of 120, so a tap is
                    // recorded at 10120. Pressing again at 10250 is a gap of 130, and the time
                    // since the tap is 130, so this is a double tap.
                    if (MapScreen.this.getPlayer().getVehicleControl().upReleased - MapScreen.this.getPlayer().getVehicleControl().upPressed < 300) {
                        if (System.currentTimeMillis() - MapScreen.this.getPlayer().getVehicleControl().upTapped < 300) {
                            responseType = 2;
                        } else {
                            MapScreen.this.getPlayer().getVehicleControl().upTapped = System.currentTimeMillis();
                        }
                    }
                    MapScreen.this.getPlayer().getVehicleControl().upPressed = 0;
                } else {
                    if (MapScreen.this.getPlayer().getVehicleControl().upPressed == 0) {
                        MapScreen.this.getPlayer().getVehicleControl().upPressed = System.currentTimeMillis();
                    }
                    if (MapScreen.this.getPlayer().getVehicleControl().upPressed - MapScreen.this.getPlayer().getVehicleControl().upReleased < 300) {
                        if (System.currentTimeMillis() - MapScreen.this.getPlayer().getVehicleControl().upTapped < 300) {
                            responseType = 2;
                        } else {
                            MapScreen.this.getPlayer().getVehicleControl().upTapped = System.currentTimeMillis();
                        }
                    }
                    MapScreen.this.getPlayer().getVehicleControl().upReleased = 0;
                }
                // Down is checked after up, so when both double-tap in the same tick the down
                // response wins.
                if (!MapScreen.this.isFinished()) {
                    if (!MapScreen.this.downHeld) {
                        if (MapScreen.this.getPlayer().getVehicleControl().downReleased == 0) {
                            MapScreen.this.getPlayer().getVehicleControl().downReleased = System.currentTimeMillis();
                        }
                        if (MapScreen.this.getPlayer().getVehicleControl().downReleased - MapScreen.this.getPlayer().getVehicleControl().downPressed < 300) {
                            if (System.currentTimeMillis() - MapScreen.this.getPlayer().getVehicleControl().downTapped < 300) {
                                responseType = 1;
                            } else {
                                MapScreen.this.getPlayer().getVehicleControl().downTapped = System.currentTimeMillis();
                            }
                        }
                        MapScreen.this.getPlayer().getVehicleControl().downPressed = 0;
                    } else {
                        if (MapScreen.this.getPlayer().getVehicleControl().downPressed == 0) {
                            MapScreen.this.getPlayer().getVehicleControl().downPressed = System.currentTimeMillis();
                        }
                        if (MapScreen.this.getPlayer().getVehicleControl().downPressed - MapScreen.this.getPlayer().getVehicleControl().downReleased < 300) {
                            if (System.currentTimeMillis() - MapScreen.this.getPlayer().getVehicleControl().downTapped < 300) {
                                responseType = 1;
                            } else {
                                MapScreen.this.getPlayer().getVehicleControl().downTapped = System.currentTimeMillis();
                            }
                        }
                        MapScreen.this.getPlayer().getVehicleControl().downReleased = 0;
                    }
                }
                // Only 1 (down) and 2 (up) are ever assigned.
                if (responseType != null) {
                    if (responseType.intValue() == 1) {
                        vehicle.setLowGear();
                    } else if (responseType.intValue() == 2) {
                        vehicle.setHighGear();
                    } else {
                        throw new UnsupportedOperationException(new String(new char[0]) + responseType);
                    }
                }
                // While driving and not finished, the block check runs in the order south, north,
                // east, west. The first direction that reports handled stops the rest. It is
                // skipped in a tick that produced a double tap.
                if (MapScreen.this.getPlayer().isDrivingVehicle()) {
                    if (!MapScreen.this.isFinished()) {
                        if (responseType == null) {
                            boolean handled = MapScreen.this.updateBlockedOrientation(Orientation.SOUTH, MapScreen.this.downHeld);
                            if (!handled) {
                                handled = MapScreen.this.updateBlockedOrientation(Orientation.NORTH, MapScreen.this.upHeld);
                            }
                            if (!handled) {
                                handled = MapScreen.this.updateBlockedOrientation(Orientation.EAST, MapScreen.this.rightHeld);
                            }
                            if (!handled) {
                                MapScreen.this.updateBlockedOrientation(Orientation.WEST, MapScreen.this.leftHeld);
                            }
                        }
                    } else if (!MapScreen.this.updateBlockedOrientation(Orientation.SOUTH, MapScreen.this.overlay.isActive() && MapScreen.this.overlay.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.overlay.getAngle(), 90.0f, 90.0f))) {
                        if (!MapScreen.this.updateBlockedOrientation(Orientation.NORTH, MapScreen.this.overlay.isActive() && MapScreen.this.overlay.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.overlay.getAngle(), 270.0f, 90.0f))) {
                            if (!MapScreen.this.updateBlockedOrientation(Orientation.EAST, MapScreen.this.overlay.isActive() && MapScreen.this.overlay.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.overlay.getAngle(), 0.0f, 90.0f))) {
                                MapScreen.this.updateBlockedOrientation(Orientation.WEST, MapScreen.this.overlay.isActive() && MapScreen.this.overlay.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.overlay.getAngle(), 180.0f, 90.0f));
                            }
                        }
                    }
                } else {
                    if (MapScreen.this.isFinished()) {
                        // Java's % keeps the sign of the dividend, so 360 is added and the
                        // remainder taken again to land in [0, 360). For a heading of −270°: −270
                        // + 180 = −90, −90 % 360 = −90, and −90 + 360 = 270.
                        float vehicleAngle = (float) ((Math.toDegrees(vehicle.getHeadingRadians()) + 180.0d) % 360.0d + 360.0d) % 360.0f;
                        float vehicleAngle2 = (vehicleAngle + 0.0f) % 360.0f;
                        // Arrow sectors relative to the heading: +90 drives down, +270 drives up,
                        // +0 drives right and +180 drives left, each tested with a 135 argument.
                        float backAngle = (180.0f + vehicleAngle) % 360.0f;
                        float forwardAngle = (270.0f + vehicleAngle) % 360.0f;
                        VehicleControl newLeft = MapScreen.this.getPlayer().getVehicleControl();
                        float proximity = 0.0f;
                        if (MapScreen.this.overlay.isActive() && MapScreen.this.overlay.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.overlay.getAngle(), (vehicleAngle + 90.0f) % 360.0f, 135.0f)) {
                            // Forward and reverse use proximity along the vehicle's orientation,
                            // with 90 for forward and 40 for reverse. Turning uses angular weight
                            // toward the orientation rotated by 2 or 6 steps.
                            proximity = MapScreen.this.overlay.getProximity(vehicle.getOrientation().opposite(), 40);
                        }
                        newLeft.down = proximity;
                        VehicleControl vc = MapScreen.this.getPlayer().getVehicleControl();
                        float proximity2 = 0.0f;
                        if (MapScreen.this.overlay.isActive() && MapScreen.this.overlay.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.overlay.getAngle(), forwardAngle, 135.0f)) {
                            proximity2 = MapScreen.this.overlay.getProximity(vehicle.getOrientation(), 90);
                        }
                        vc.up = proximity2;
                        VehicleControl vc2 = MapScreen.this.getPlayer().getVehicleControl();
                        float proximity3 = 0.0f;
                        if (MapScreen.this.overlay.isActive() && MapScreen.this.overlay.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.overlay.getAngle(), vehicleAngle2, 135.0f)) {
                            proximity3 = MapScreen.this.overlay.getAngularWeight(vehicle.getOrientation().rotate(2));
                        }
                        vc2.right = proximity3;
                        VehicleControl vc3 = MapScreen.this.getPlayer().getVehicleControl();
                        float angularWeight = 0.0f;
                        if (MapScreen.this.overlay.isActive() && MapScreen.this.overlay.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.overlay.getAngle(), backAngle, 135.0f)) {
                            angularWeight = MapScreen.this.overlay.getAngularWeight(vehicle.getOrientation().rotate(6));
                        }
                        vc3.left = angularWeight;
                    } else {
                        // Keyboard mapping: downHeld drives down, upHeld drives up, rightHeld drives
                        // right and leftHeld drives left. Each value is either 0 or 1.
                        MapScreen.this.getPlayer().getVehicleControl().down = MapScreen.this.downHeld ? 1.0f : 0.0f;
                        MapScreen.this.getPlayer().getVehicleControl().up = MapScreen.this.upHeld ? 1.0f : 0.0f;
                        MapScreen.this.getPlayer().getVehicleControl().right = MapScreen.this.rightHeld ? 1.0f : 0.0f;
                        MapScreen.this.getPlayer().getVehicleControl().left = MapScreen.this.leftHeld ? 1.0f : 0.0f;
                    }
                }
                // Any non-zero control, including a fractional arrow value, resets the timer. Only
                // ticks with no driving input let it run on.
                if (MapScreen.this.getPlayer().getVehicleControl().down > 0.0f || MapScreen.this.getPlayer().getVehicleControl().left > 0.0f || MapScreen.this.getPlayer().getVehicleControl().right > 0.0f || MapScreen.this.getPlayer().getVehicleControl().up > 0.0f) {
                    MapScreen.this.resetTimer();
                }
            } else if (MapScreen.this.isFinished()) {
                // Arrow snapping is switched back off when the player has no driven vehicle in the
                // finished state.
                MapScreen.this.overlay.setSnapAngles(false);
            }
        }
    });

	private boolean resetHorizontalPending;

	private boolean resetVerticalPending;

	private BannerPanel progressBanner;

	private ICanvas backBuffer;

	private long pausedAt;

	private boolean areaDialogOpen;

	private boolean playable;

	// The one quest controller: quests begin on it (getQuestController), the update task checks arrival
	// on it and a tap on the objective's character completes it.
	private QuestController questController = new QuestController();

	// Toggles the physics of props and shell casings depending on whether they are inside the camera viewport.
	private WorkerTask updateHandle = PrivabexEngineCoreLoader.getPlatform().getWorkerHost()
			.createTask(new Callback() {
		// Created on first use.
		private MapInstanceAbstract.MapQueryAbstract mapQuery;

		// Synchronized so that ticks never overlap and the query below is created only once.
		@Override
		public synchronized void perform() {
			// Nothing is toggled, and no query is created, until mapPhysics is set.
			if (mapPhysics == null) return;
			// Built on the first tick that gets past the check above and reused afterwards, so map
			// must be set by then.
			if (mapQuery == null) mapQuery = map.createQuery();
			
			for (PropSprite prop : mapQuery.findProps(null, false, false)) {
				
				// Props for which isAreaOccupied returns false keep their current collision and
				// body state.
				if (!isAreaOccupied(prop.getBounds(), false)) continue;

				// The vertical coordinate comes from getDepth, not getY, for both props and
				// casings.
				boolean visible = camera.getViewport().intersectsRectangle(
						prop.getX(), prop.getDepth(), prop.getWidth(), prop.getHeight());
				
				// The collision flag and the physics body are switched together, so a prop
				// off-screen neither collides nor simulates.
				prop.setCollidable(getMapSettings(), visible);
				
				prop.getBody().syncPosition(visible);
	        }
		    
			List<Drawable.DrawableAnimatedAndRemovable> list = animationsByType.get(
					Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.CARTRIDGE);
			// Returning here means no lock is taken when there are no casings.
			if (list == null || list.isEmpty()) return;
			// Iterating under the list's lock keeps it from running at the same time as other code
			// synchronized on the same list.
			synchronized (list) {
				Iterator<Drawable.DrawableAnimatedAndRemovable> casingIterator = list.iterator();
				while (casingIterator.hasNext()) {
					// Every CARTRIDGE entry must be a ShellCasing, or the cast below throws
					// ClassCastException.
					Drawable next = casingIterator.next();
					boolean visible = camera.getViewport().intersectsRectangle(
							next.getX(), next.getDepth(), next.getWidth(), next.getHeight());
					((ShellCasing)next).getPhysics().syncPosition(visible);
				}
			}
		}
	});

	private Callback progressUpdater = new Callback() {
		@Override
		public void perform() {
			if (dashboardBanner == null) return;
			// Float division comes before truncation, so a height of 30 with a view range of 120
			// gives 25.
			dashboardBanner.setProgress((int)((float) getPlayer().getCharacterHeight()
					/ getPlayer().getViewRange() * 100.0F));
			PrivabexEngineCoreLoader.getInstance().addDrawable(dashboardBanner);
		}
	};

	List<MultiplayerRemotePlayer> players = new ArrayList<MultiplayerRemotePlayer>();

	private Throttle playerScanThrottle = new Throttle(1000);

	// Clears the player's pending horizontal and vertical input.
	private ScheduledTask inputResetTask = new ScheduledTask() {
		@Override
		public void onTick() {
			if (getPlayer() != null) {
				if (resetHorizontalPending) {
					getPlayer().getVelocity().setX(0.0F);
					resetHorizontalPending = false;
				}
				if (resetVerticalPending) {
					getPlayer().getVelocity().setY(0.0F);
					resetVerticalPending = false;
				}
			}
		}
	};

	private RectangleMutable viewRect = new RectangleMutable();

	private RectangleMutable cullRect = new RectangleMutable();

	Position targetPosition = new Position(0, 0);

	private List<DistanceMarker> distanceMarkers = new ArrayList<DistanceMarker>();

	private Map<Orientation, RotatingSprite> orientationSprites = new HashMap<Orientation, RotatingSprite>();

	private Position workPosition = new Position(0, 0);

	private Position workPosition2 = new Position(0, 0);

	private List<Drawable.DrawableAnimatedAndRemovable> pendingAnimations = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();

	private List<Rectangle> occupiedAreas = new ArrayList<Rectangle>();

	List<MapArea> mapAreas = new ArrayList<MapArea>();

	private GameLoop renderer;

	private MapCurtainSprite areaHighlight;

	private PlatformBridge platform;

    private GameLoop heartbeatLoop;

    private BottomToggleBar bottomBar;

    private Widget[] widgets;

    /**
     * This task is created during field initialization, which runs before the constructor body.
     * The dispatcher therefore receives this screen while map, player, camera and the other
     * constructor-assigned fields are still unset.
     */
    private WorkerTask eventBus = PrivabexEngineCoreLoader.getPlatform().getWorkerHost().createTask(new RouteGangDispatcher(this));

    private List<VehicleInstance.DustPuff> vehicleEffects = new ArrayList<VehicleInstance.DustPuff>();

    /**
     * Wraps a map area so that it can be used as a {@link CharacterPopup.Anchor}.
     */
    private static class MapAreaPopupTarget implements CharacterPopup.Anchor {

        MapArea area;

        public MapAreaPopupTarget(MapArea pArea) {
            this.area = pArea;
        }

        @Override
        public boolean isLoading() {
            // Map areas have nothing to load.
            return false;
        }

        @Override
        public int getDepth() {
            // The depth is the anchor's Y minus the area's elevation. With a Y of 100 and an
            // elevation of 20, the depth is 80.
            return this.getY() - this.area.getElevation().intValue();
        }

        @Override
        public int getHeight() {
            return this.area.getHeight2();
        }

        @Override
        public int getWidth() {
            return this.area.getWidth2();
        }

        @Override
        public int getX() {
            return area.getX3();
        }

        @Override
        public int getY() {
            return area.getY3();
        }

        /**
         * Drawing does nothing because this wrapper only supplies geometry for positioning the
         * popup.
         */
        @Override
        public void draw(ICanvas pCanvas, int pOffsetX, int pOffsetY, Rectangle pClip, int pCurtainPadX, int pCurtainPadY) {
        }

        @Override
        public void appendIdentity(StringBuilder pStringBuilder) {
        }

		@Override
		public Shape getShape() {
			return area.getShape();
		}
    }

    MapScreen(MapInstanceAbstract map, Profile profile) {
        this.map = map;

        this.gameSettings = PrivabexEngineCoreLoader.getInstance().getEngineConfig();
        this.platform = PrivabexEngineCoreLoader.getPlatform();
        this.camera = PrivabexEngineCoreLoader.getInstance().getCamera();
        this.backBuffer = PrivabexEngineCoreLoader.getInstance().getCanvas();
        this.dialogController = PrivabexEngineCoreLoader.getInstance().getWindowManager();
        // The human player comes from the map instance, not from the profile passed in.
        this.player = map.getHumanPlayer();
        // The arrow keys steer the player, and the camera leads the view where they point.
        this.player.setController(this);

        // The provider goes into a static field, so the most recently constructed screen supplies
        // player info for all messages. Every method reads through getPlayer() at call time, so
        // the values are current when the message is built rather than frozen at construction.
        CometMessagePlayer.playerInfoProvider = new CometMessagePlayer.PlayerInfoProvider() {

            @Override
            public long getProfileId() {
                return getPlayer().getProfile().getId();
            }


            @Override
            public long getMultiplayerId() {
                long id = MapScreen.this.getPlayer().getProfile().getId();
                Persistable profile = getPlayer().getProfile();
                // A positive server id is used directly. Any id of zero or below falls back to the
                // local id, so a profile with id 0 and local id 7 reports 7.
                return id > 0 ? profile.getId() : profile.getUnpersistedId();
            }

            @Override
            public CometMessagePlayer.RemotePlayerState getPlayerState() {

                Route route = getPlayer().getRoute();
                // A player with no route sends a null waypoint instead of failing.
                Route.WayPoint point = route == null ? null : route.getLastWaypoint();

                // The weapon id is null when the player is unarmed. The vehicle id is 0 when the
                // player is not in a vehicle.
                CometMessagePlayer.RemotePlayerState state = new CometMessagePlayer.RemotePlayerState(
                        getPlayer().getCounter(),
                        getPlayer().getX(),
                        getPlayer().getY(),
                        getPlayer().getOrientation(),
                        getPlayer().getCharacterHeight(),
                        getPlayer().isArmed() ? Long.valueOf(getPlayer().getWeaponType().getId()) : null,
                        getPlayer().getRemainingHealth(),
                        getPlayer().getCharacter().getDrugs(),
                        point,
                        false,
                        getPlayer().getVehicle() == null ? 0L : getPlayer().getVehicle().getVehicleEntity().getEffectiveId(),
                        getPlayer().getSeat());

                return state;
            }

            @Override
            public String getGameId() {
                return MultiplayerManager.getInstance().getSessionId();
            }

            @Override
            public long getBossId() {
                // This screen never reports a boss, so the id is always -1.
                return -1;
            }
        };

        // The actions are built before any event handler is registered, so a handler that fires
        // immediately finds them in place.
        this.initTasks();

        Log.debug(new String(new char[]{'I', 'n', 'i', (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(108L), 'i', (char) (int) Math.abs(122.0F), (char) Math.abs(101), ' ',
                (char) (int) Math.abs(110.0), 'e', (char) (int) Math.abs(119.0), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(103L), (char) Math.abs(97), (char) (int) Math.abs(109.0F), 'e',
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0),
                (char) (int) Math.abs(97.0F), (char) Math.abs(116), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F),
                (char) Math.abs(32), (char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(103.0F),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0), ' ',
                (char) (int) Math.abs(105L), (char) Math.abs(110), (char) Math.abs(115), 't',
                (char) (int) Math.abs(97.0F), 'n', (char) Math.abs(99), (char) (int) Math.abs(101.0F), ' ',
                (char) (int) Math.abs(99.0), 'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(115.0),
                (char) Math.abs(116), (char) (int) Math.abs(114L), 'u', 'c', (char) (int) Math.abs(116.0F),
                (char) Math.abs(105), (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F)}));

        if (this.paused4) this.overlay.setActive(false, ONE);

        // This needs the camera assigned above, so it must stay after the camera lookup.
        this.areaHighlight = new MapCurtainSprite(camera);

        // The per-map state is reset before onMapLoaded runs, so that call sees an empty listener
        // list and a closed area dialog.
        listeners = new ArrayList<Task>();
        areaDialogOpen = false;
        lastUpdateTime = System.currentTimeMillis();
        onMapLoaded(map);

        // Subscribe the game screen to the engine's events
        PropertyEvent.subscribe(new PropertyEvent.Handler() {
            @Override
            public void onProperty(PropertyEvent k4) {
                Log.debug(new String(new char[]{'H', 'a', 'n', (char) Math.abs(100), (char) Math.abs(108),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32L), 'p',
                        (char) Math.abs(114), (char) (int) Math.abs(111.0), 'p', (char) (int) Math.abs(101L), 'r',
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F), 'p',
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0F), (char) Math.abs(99),
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0), (char) Math.abs(115), 'e',
                        (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0)}));
                // A property change closes any area dialog state and refreshes the HUD from the
                // current map.
                areaDialogOpen = false;
                getMiniMap().scheduleDraw(getMap());
                // The in-game menu is rebuilt only in single player. No current game means there
                // is no multiplayer session.
                if (MultiplayerManager.getInstance().getCurrentSession() == null) {
                    showPlayerMenu();
                }
            }

        }, false);

        SpriteEvent.subscribe(new SpriteEvent.Handler() {

            @Override
            public void onSprite(SpriteEvent l4) {
                Log.debug(new String(new char[]{(char) Math.abs(72), (char) (int) Math.abs(97.0F), (char) Math.abs(110),
                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(108.0), 'i', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(103L), ' ', (char) Math.abs(112), (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(112L), 'e', (char) Math.abs(114),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(117L), 'p', 'g', (char) (int) Math.abs(114.0), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), ' ',
                        'e', (char) (int) Math.abs(118.0), (char) Math.abs(101), 'n', 't'}));
                areaDialogOpen = false;

                getMiniMap().scheduleDraw(getMap());
                if (MultiplayerManager.getInstance().getCurrentSession() == null) {
                    showPlayerMenu();
                }

                // The player's own menu is refreshed only when the changed sprite belongs to the
                // player.
                if (l4.getSprite().getProperty().getOwnership() != null && l4.getSprite().getProperty().getOwnership().getOwner() == getPlayer().getProfile()) {
                    refreshMenuForPlayer();
                }
                // The viewport rectangle is added only after the HUD and menus have been refreshed
                // for this event.
                privabex.engine.client.PrivabexEngineCoreLoader.getInstance().redrawViewport();
            }

        }, false);

        PoliceArrestEvent.subscribe(new PoliceArrestEvent.Handler() {
            @Override
            public void onPoliceArrest(PoliceArrestEvent event) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), 'e', (char) (int) Math.abs(103L),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(115L), 't', 'e',
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(103L), ' ', 'a', (char) (int) Math.abs(114L), (char) (int) Math.abs(114L),
                        'e', 's', 't', (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0), 'n',
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L), 'r', 'o',
                        (char) (int) Math.abs(103.0), 'r', (char) Math.abs(101), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)})
                        + event.getNotice() + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                // Each arrest stays in this list until a matching search event removes it.
                arrestsInProgress.add(event.getNotice());
            }
        }, false);

        PoliceSearchEvent.subscribe(new PoliceSearchEvent.Handler() {
            @Override
            public void onPoliceSearch(PoliceSearchEvent event) {
                Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(111L), 'v', (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(97L), (char) Math.abs(114), 'r', 'e',
                        's', (char) (int) Math.abs(116.0F), (char) Math.abs(32), 'f', (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(111L), 'm', (char) (int) Math.abs(32.0), (char) (int) Math.abs(108L), 'i',
                        (char) (int) Math.abs(115L), 't', (char) (int) Math.abs(32.0), 'o', 'f',
                        (char) (int) Math.abs(32.0F), (char) Math.abs(97), 'r', 'r', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(115.0F),
                        (char) (int) Math.abs(32L), 'i', (char) Math.abs(110), (char) (int) Math.abs(32.0F), 'p', 'r',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(103.0F), 'r',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(32L), '['}) + event.getNotice() + new String(new char[]{(char) (int) Math.abs(93.0)}));

                // remove returns false when the record was never added or was already removed.
                // That case only logs a warning with the remaining count and is otherwise ignored.
                if (!arrestsInProgress.remove(event.getNotice())) {
                    Log.warn(new String(new char[]{(char) (int) Math.abs(65L), (char) (int) Math.abs(114L),
                            (char) Math.abs(114), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(111L), 'b',
                            'j', (char) (int) Math.abs(101.0), 'c', 't', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(91L)}) + event.getNotice() + new String(new char[]{(char) (int) Math.abs(93.0),
                            (char) Math.abs(32), 'w', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115L), ' ',
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0F), 't',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
                            'm', (char) (int) Math.abs(111L), (char) Math.abs(118), (char) (int) Math.abs(101L), 'd',
                            (char) (int) Math.abs(32.0F), (char) Math.abs(102), (char) (int) Math.abs(114.0), 'o',
                            (char) Math.abs(109), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F),
                            (char) Math.abs(114), 'r', (char) Math.abs(101), (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(115L), (char) Math.abs(32), 'i', 'n',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(112L), (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(111L), 'g', (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(32L), '('}) + arrestsInProgress.size()
                            + new String(new char[]{(char) (int) Math.abs(41.0F)}));
                }
            }
        }, false);

        PoliceChaseEvent.subscribe(new PoliceChaseEvent.Handler() {
            @Override
            public void onPoliceChase(PoliceChaseEvent event) {
                Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(114L), 'r',
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), ' ',
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), 'r',
                        (char) Math.abs(101), (char) (int) Math.abs(99.0), (char) Math.abs(101), 'i',
                        (char) (int) Math.abs(118L), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), ',',
                        (char) (int) Math.abs(32L), (char) Math.abs(117), 'p', 'd', (char) (int) Math.abs(97.0), 't',
                        (char) (int) Math.abs(105.0), (char) Math.abs(110), 'g', (char) Math.abs(32), 'v',
                        (char) Math.abs(105), (char) (int) Math.abs(101.0), (char) (int) Math.abs(119.0),
                        (char) Math.abs(112), (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0), (char) Math.abs(111),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0), (char) Math.abs(116),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), 'n'}));

                Police.ArrestRecord record = event.getNotice();
                // The chasing flag is set before the bubble is placed, so repeated chase events
                // for the same record place the bubble only once.
                if (!record.isChasing()) {
                    record.setChasing(true);
                    // The accomplices are unwrapped from their suspect records into plain players
                    // for the speech bubble.
                    List<AbstractPlayer> accomplices = new ArrayList<AbstractPlayer>();
                    for (Police.ArrestRecord.Suspect s : record.getAccomplices())
                        accomplices.add(s.getPlayer());
                    placeSpeechBubble(record.getOfficer(), record.getSuspect().getPlayer(), accomplices);
                } else {
                    Log.debug(new String(new char[]{'V', 'i', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(119L),
                            (char) Math.abs(112), 'o', (char) (int) Math.abs(114L), (char) (int) Math.abs(116L),
                            (char) (int) Math.abs(32.0F), 'a', 'l', (char) Math.abs(114), (char) (int) Math.abs(101.0),
                            'a', (char) Math.abs(100), 'y', (char) Math.abs(32), (char) Math.abs(114),
                            (char) (int) Math.abs(101L), (char) Math.abs(112), 'o', 's', (char) Math.abs(105),
                            (char) Math.abs(116), (char) Math.abs(105), (char) Math.abs(111),
                            (char) (int) Math.abs(110.0F), 'e', (char) (int) Math.abs(100.0F),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102L), (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(104.0),
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0),
                            (char) Math.abs(97), (char) (int) Math.abs(114L), (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(101L), 's', (char) (int) Math.abs(116.0F)}));
                }
            }
        }, false);

        PlayerStateEvent.subscribe(new PlayerStateEvent.PlayerStateListener() {
            @Override
            public void onPlayerState(PlayerStateEvent event) {
                // Player state changes refresh the player menu only in single player.
                if (MultiplayerManager.getInstance().getCurrentSession() == null) {
                    Log.debug(new String(new char[]{'T', 'e', (char) (int) Math.abs(114.0), (char) Math.abs(114), 'i', 't',
                            (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(121.0),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0F),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(116L),
                            (char) Math.abs(101), (char) (int) Math.abs(100L), ',', ' ', 'u',
                            (char) (int) Math.abs(112.0), (char) (int) Math.abs(100L), 'a', 't', 'i',
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), ' ', (char) Math.abs(112), 'r',
                            (char) (int) Math.abs(111L), 'f', (char) (int) Math.abs(105.0F), 'l', (char) Math.abs(101),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(118.0),
                            'e', 'r', (char) Math.abs(118), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0),
                            (char) Math.abs(119)}));
                    refreshMenuForPlayer();
                }
            }
        }, false);

        ShapeEvent.subscribe(new ShapeEvent.Handler() {

            @Override
            public void onShape(ShapeEvent o3) {
                Log.debug(new String(new char[]{'H', (char) Math.abs(97), 'n', 'd', (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(105L), (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                        (char) Math.abs(32), (char) Math.abs(116), (char) (int) Math.abs(101.0F), 'r',
                        (char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(114L), 'y', ' ', 'u', (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(108.0), (char) Math.abs(111), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(32L),
                        'e', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0), 'n',
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(114.0F),
                        'e', (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(118.0F),
                        'i', (char) (int) Math.abs(110.0), (char) Math.abs(103), (char) (int) Math.abs(32.0),
                        (char) Math.abs(97), (char) Math.abs(99), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(101L), 's', 's', (char) (int) Math.abs(105.0), 'b',
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L), 'a',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0), 'a',
                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(111.0F), 'w', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97L), 'p',
                        'e'}));

                // A set is used because neighbouring cells can cover the same tile. Each tile is
                // then invalidated only once, and empty slices with a null value are skipped.
                Set tiles = new HashSet<>();
                for (Rectangle rect : shapeTileLayer.getCells()) {
                    for (Iterator iterator = CanvasDrawer.collectTilesBounded(
                            getMap().getTileGrid(),
                            getMap().getChunkWidth(),
                            getMap().getChunkHeight(),
                            rect.getMinX2(), rect.getMinY2(), rect.getWidth(), rect.getHeight()).iterator(); iterator.hasNext();) {
                        CanvasDrawer.TileSlice segment = (CanvasDrawer.TileSlice) iterator.next();
                        Object value = segment.value;
                        if (value == null) continue;
                        tiles.add(value);
                    }
                }

                for (MapTile tile : (Set<MapTile>) tiles) {
                    tile.invalidate();
                }
                // The old layer's cells must be read before it is replaced. Swapping the layer
                // first would leave the previously covered tiles without being invalidated.
                shapeTileLayer = new ShapeTileLayer(getMap());

                Log.debug(new String(new char[]{'H', (char) Math.abs(97), (char) (int) Math.abs(110.0), (char) Math.abs(100),
                        'l', 'i', (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0), 't',
                        (char) (int) Math.abs(101.0), 'r', 'r', 'i', (char) (int) Math.abs(116.0), (char) Math.abs(111),
                        (char) (int) Math.abs(114L), (char) Math.abs(121), (char) (int) Math.abs(32.0), 'u',
                        (char) Math.abs(110), 'l', (char) (int) Math.abs(111L), (char) (int) Math.abs(99L), 'k',
                        (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32.0), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), 'n', (char) (int) Math.abs(116.0F),
                        ',', ' ', (char) (int) Math.abs(99L), (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(101L), 'c', 'k', (char) (int) Math.abs(32L), (char) (int) Math.abs(105L),
                        (char) Math.abs(102), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0),
                        (char) (int) Math.abs(108.0), 'd', (char) (int) Math.abs(32L), 's',
                        (char) (int) Math.abs(104.0F), 'o', 'w', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(115.0), 'h', (char) (int) Math.abs(97L), (char) Math.abs(114),
                        (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(100.0), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F), 'o', (char) (int) Math.abs(103.0F)}));

                // Offer the player a share dialog for the unlocked area
                if (isMultiplayer()) {
                    // The share message carries the percentage of the map the territory covers.
                    new FacebookShareDialog(new FacebookPromptMessage.TimedMessage(getMap().getTerritory().getCoveragePercent()), getPlayer()).addToScreen();
                }
            }

        }, false);

        StoryTriggerEvent.subscribe(new StoryTriggerEvent.Handler() {
            @Override
            public void onStoryTrigger(StoryTriggerEvent event) {
                Log.info(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(116L), (char) Math.abs(111),
                        (char) (int) Math.abs(114.0F), 'y', ' ', (char) (int) Math.abs(101L), 'v', (char) Math.abs(101),
                        (char) (int) Math.abs(110.0F), 't', (char) (int) Math.abs(58.0F), ' '}) + event.getStoryEvent());
                // The story event is recorded in the profile's map state even when the map has no
                // restriction. Only the stats entry and the promo depend on the restriction below.
                getPlayer().getProfile().getMapState().addStoryEventCompleted(event.getStoryEvent());

                MapRestriction unlock = getMap().getActiveRestriction();
                // With no restriction, nothing is logged and no promo is scheduled.
                if (unlock != null) {

                    // The stats entry records the bounds of the restriction shape.
                    Stats.logResourceDetail(Stats.StatsResource.TERRITORY_UNLOCKED,
                            new String(new char[]{' ', (char) Math.abs(45), ' ', (char) Math.abs(98),
                            (char) Math.abs(111), 'u', 'n', 'd', (char) (int) Math.abs(115.0), (char) Math.abs(32),
                            (char) Math.abs(61), (char) (int) Math.abs(32.0), (char) Math.abs(91)})
                            + unlock.getShape().getBounds() + new String(new char[]{(char) Math.abs(93)}));

                    // The promo dialog opens 2000 ms after the trigger, not from inside the event
                    // handler.
                    new ScheduledTask() {
                        @Override
                        public void onTick() {
                            MapScreen.this.showPromoDialog();
                        }
                    }.scheduleIn(2000);

                }
            }

        }, false);

        this.heartbeatLoop = PrivabexEngineCoreLoader.getPlatform().createGameLoop(new GameLoop.LoopTask() {
            @Override
            public void run(GameLoop loop) {
                // A heartbeat goes out only while the map is not idle, the screen is not closing,
                // and elapsedTime still equals lastUpdateTime3.
                if (!PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
                    if (elapsedTime == lastUpdateTime3 && !isClosing) {
                        sendHeartbeat();
                    }
                }
            }
        });
        // The loop period is set once here and is not changed anywhere in this constructor.
        heartbeatLoop.setFrameRate(2000);

        MapOverlay.setHost(
        !getEngineConfig().enabled && !this.isDisabled(true) ? null : new MapOverlay.GameHost() {
            @Override
            public MapInstanceAbstract getMapInstance() {
                return MapScreen.this.getMap();
            }

            @Override
            public void clearFrame() {
                // clearFrame and beginFrame only flip the shared paused flag: false after a frame
                // and true at its start.
                PrivabexEngineCoreLoader.getInstance().paused.value = Boolean.FALSE;
            }

            @Override
            public void beginFrame() {
                PrivabexEngineCoreLoader.getInstance().paused.value = Boolean.TRUE;
            }

            @Override
            public ICanvas getCanvas() {
                return backBuffer;
            }

            @Override
            public boolean isLoaded() {
                return MapScreen.this.isDisabled(true);
            }

            @Override
            public List<AssetLoader.AssetEntry> getAssets() {
                MapInstanceAbstract mia = map;
                // With no map instance there is nothing to collect, so null is returned in place
                // of a list.
                return mia == null ? null : MapOverlay.buildAssetList(mia.getMetadata(), mia.getSectorData());
            }

        }
        );

        // A profile with no server id outside a multiplayer game marks the screen busy and the
        // session as not started.
        if (profile.getId() <= 0 && MultiplayerManager.getInstance().getCurrentSession() == null) {
            this.busy = true;
            PrivabexEngineCoreLoader.getInstance().setSessionStarted(false);
        }
        // This check runs after the one above, so reaching the value threshold marks the session
        // as started even for a profile without a server id.
        if (this.getProfile().getTotalValue() >= GameConstants.TOTAL_VALUE_THRESHOLD) {
            PrivabexEngineCoreLoader.getInstance().setSessionStarted(true);
        }

        // The profile event is fired only for a profile whose user id is positive.
        if (profile != null && profile.getUserId() != null && profile.getUserId().longValue() > 0) {
            EventSource.fire(new ProfileEvent(profile));
        }

        // The posted callback runs only when the engine config is enabled, once on the main loop
        // (the platform's setMainLoop slot holds the main loop itself).
        if (getEngineConfig().enabled != false) {
            PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
                @Override
                public void perform() {
                    // intentionally does nothing
                }
            });
        }
    }

	BannerPanel banner;

	private ChatInputDialog chatInputDialog;

	private boolean visible;

	/**
	 * Sends a game state update through the engine's dispatcher and passes silent on to dispatch.
	 * On success the callback, which may be null, receives the response. The debug log reads the
	 * request profile's id and amount before dispatch, so the profile must be non-null.
	 */
	static void requestGamestateUpdate(final GamestateUpdateRequest request, final CallbackParam<GamestateUpdateResponse> callback, final boolean silent) {
		Log.debug(new String(new char[]{'S', 'a', (char) (int) Math.abs(118L), (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(110.0), (char) Math.abs(103), ' ', (char) Math.abs(112),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), 'f', (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(108.0), (char) Math.abs(101), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(40.0F), 'i', (char) (int) Math.abs(100.0), (char) (int) Math.abs(61.0F)})
				+ request.getProfile().getId() + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), 'c',
				'a', 's', (char) (int) Math.abs(104L), '='}) + request.getProfile().getCash() + new String(new char[]{(char) Math.abs(41)}));
		getConnection().dispatch(request, new RequestHandler<GamestateUpdateResponse, GamestateUpdateRequest>(request) {
			@Override
			public void raiseError(Throwable throwable) {
				// The status probe runs only outside web mode, for a user id above zero that has a
				// saved state. In all other cases the error goes straight to the base handler.
				if (!PrivabexEngineCoreLoader.getInstance().isWebMode() && request.getUserId() > 0L && MapScreen.getGameEngine().loadGamestateUpdate(request.getUserId()) != null) {
					// The saved state is cleared only if this probe succeeds. If the probe also
					// fails, it is only logged and the local state is kept.
					MapScreen.getConnection().requestRaw(GameConstants.STATUS_URL, MapScreen.getEngineConfig().userAgent, new RequestHandler<String, Void>(null) {
						@Override
						public void raiseError(Throwable throwable) {
							Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(101L),
									(char) Math.abs(114), 'v', (char) Math.abs(101), (char) (int) Math.abs(114.0), ' ',
									(char) (int) Math.abs(100.0), (char) (int) Math.abs(111.0F),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0),
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(110.0),
									(char) (int) Math.abs(111L), 't', ' ', (char) (int) Math.abs(115.0), 'e',
									(char) (int) Math.abs(101L), 'm', (char) (int) Math.abs(32L), 't', 'o',
									(char) Math.abs(32), (char) Math.abs(98), 'e', ' ', 'r', (char) Math.abs(101),
									(char) (int) Math.abs(97.0F), (char) Math.abs(99), (char) (int) Math.abs(104.0),
									(char) (int) Math.abs(97.0F), (char) (int) Math.abs(98.0F),
									(char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F), ',',
									(char) (int) Math.abs(32.0), (char) Math.abs(110), 'o', 't',
									(char) (int) Math.abs(32L), 'd', 'e', (char) (int) Math.abs(108L),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(116L), 'i',
									(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
									(char) (int) Math.abs(32L), 'l', 'o', 'c', (char) (int) Math.abs(97.0), 'l', ' ',
									's', (char) (int) Math.abs(116.0), (char) Math.abs(97), 't', (char) Math.abs(101)}));
						}

						@Override
						public String describeResponse(String s) {
							Log.debug(new String(new char[]{(char) Math.abs(67), (char) Math.abs(104), 'e', 'c',
									(char) (int) Math.abs(107.0F), 'e', 'd', (char) (int) Math.abs(32.0),
									(char) Math.abs(111), 'n', (char) Math.abs(108), 'i', (char) (int) Math.abs(110L),
									(char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 'O',
									(char) (int) Math.abs(75.0F)}));
							MapScreen.logMessage(new String(new char[]{'D', 'e', 'l', (char) Math.abs(101), (char) Math.abs(116),
									(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), 'g',
									(char) (int) Math.abs(32L), (char) (int) Math.abs(108.0),
									(char) (int) Math.abs(111.0F), (char) (int) Math.abs(99L), 'a',
									(char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0), 's', 't', 'a',
									(char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
									(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), 'o', 'r',
									(char) (int) Math.abs(32.0F), (char) Math.abs(117), (char) Math.abs(115),
									(char) (int) Math.abs(101.0), (char) Math.abs(114), (char) (int) Math.abs(47.0),
									(char) (int) Math.abs(112.0), 'r', 'o', (char) (int) Math.abs(102.0F), 'i',
									(char) Math.abs(108), 'e', ' '}) + request.getUserId()
									+ new String(new char[]{(char) Math.abs(47)}) + request.getProfileId() + new String(new char[]{' ',
									'd', 'u', (char) (int) Math.abs(101.0), ' ', (char) Math.abs(116), 'o',
									(char) (int) Math.abs(32L), (char) Math.abs(101), (char) (int) Math.abs(114.0), 'r',
									'o', (char) (int) Math.abs(114L), ' ', 'o', (char) Math.abs(110), ' ',
									(char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0), 'm',
									(char) Math.abs(101), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0),
									'a', (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0),
									(char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(118.0), (char) Math.abs(111),
									(char) (int) Math.abs(99.0), 'a', 't', 'i', (char) (int) Math.abs(111.0),
									(char) (int) Math.abs(110.0F), (char) (int) Math.abs(58L), ' '})
									+ String.valueOf(throwable));
							// Runs only inside the probe's success path. A single failed update
							// therefore never drops the saved state by itself.
							MapScreen.getGameEngine().clearLocalGamestate(request.getUserId());
							return new String(new char[]{(char) (int) Math.abs(79.0), (char) (int) Math.abs(110L),
									(char) Math.abs(108), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 'c',
									(char) Math.abs(104), (char) (int) Math.abs(101L), (char) (int) Math.abs(99L),
									(char) (int) Math.abs(107.0), (char) (int) Math.abs(32L),
									(char) (int) Math.abs(99.0F), (char) Math.abs(111), 'm', (char) Math.abs(112), 'l',
									(char) Math.abs(101), (char) Math.abs(116), (char) (int) Math.abs(101L)});
						}
					});
				}
				// Reached on every error, whether or not the probe was started. Nothing here waits
				// for the probe result first.
				super.raiseError(throwable);
			}

			@Override
			public String describeResponse(GamestateUpdateResponse response) {
				// With no positive user id on the loader, this branch only logs. Saved state is
				// not cleared and pending ids are not resolved, but the callback below still runs.
				if (PrivabexEngineCoreLoader.getInstance().getUserId() <= 0L) {
					Log.debug(new String(new char[]{'G', (char) Math.abs(97), (char) (int) Math.abs(109.0F), 'e',
							(char) (int) Math.abs(32L), 's', (char) Math.abs(116), (char) Math.abs(97),
							(char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(32), 'u', (char) Math.abs(112),
							'd', (char) Math.abs(97), 't', (char) (int) Math.abs(101.0), (char) Math.abs(32),
							(char) Math.abs(114), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(113.0F),
							(char) (int) Math.abs(117L), (char) Math.abs(101), 's', (char) (int) Math.abs(116.0F),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L), (char) Math.abs(101), 't', 'u',
							(char) Math.abs(114), (char) Math.abs(110), (char) (int) Math.abs(101.0), 'd',
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L), (char) Math.abs(117), 'c',
							(char) Math.abs(99), (char) Math.abs(101), (char) (int) Math.abs(115.0F),
							(char) (int) Math.abs(115.0), (char) (int) Math.abs(102.0), 'u',
							(char) (int) Math.abs(108L), (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F),
							(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L),
							(char) Math.abs(117), (char) (int) Math.abs(110.0), 'r', 'e', 'g',
							(char) (int) Math.abs(105.0), (char) Math.abs(115), 't', (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(114L), (char) (int) Math.abs(101L), (char) (int) Math.abs(100L), ' ',
							'p', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0), 'f',
							(char) (int) Math.abs(105L), 'l', 'e'}));
				} else {
					// An id of 0 together with a database id for the profile's local id marks a
					// profile the server has just stored for the first time. Both checks must
					// hold, or the ownership and purchase steps are skipped.
					if (request.getProfile().getId() == 0L && response.getDatabaseIds().get(request.getProfile().getUnpersistedId()) != null) {
						// Local purchases are cleared only when the request carried a non-empty
						// local purchase list. A null or empty list leaves them untouched.
						if (request.getLocalStateIAPs() != null && !request.getLocalStateIAPs().isEmpty()) {
							PrivabexEngineCoreLoader.getInstance().getIapExclusives().clear();
						}
						// An existing owner is never overwritten. Only a profile without one is
						// assigned the request's user.
						if (request.getProfile().getUserId() == null) {
							// An ownerless new profile cannot be given to user id 0 or below. The
							// exception is thrown from inside the response handler, so clearing,
							// id resolution and the callback are all skipped.
							if (request.getUserId() <= 0L) {
								throw new IllegalStateException();
							}
							MapScreen.logMessage(new String(new char[]{'=', (char) (int) Math.abs(61.0), (char) (int) Math.abs(61.0),
									(char) Math.abs(83), (char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0),
									(char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0), (char) Math.abs(110),
									(char) (int) Math.abs(103.0), (char) Math.abs(32), (char) (int) Math.abs(117.0F),
									(char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F), 'r',
									(char) (int) Math.abs(32.0F), (char) (int) Math.abs(73.0),
									(char) (int) Math.abs(68L), (char) (int) Math.abs(32.0F), (char) Math.abs(111),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), 'n',
									(char) Math.abs(101), (char) Math.abs(119), 'l', (char) (int) Math.abs(121.0),
									(char) (int) Math.abs(32.0F), (char) Math.abs(112), 'e',
									(char) (int) Math.abs(114.0), (char) (int) Math.abs(115.0F),
									(char) (int) Math.abs(105.0), 's', (char) (int) Math.abs(116L),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0),
									(char) (int) Math.abs(32L), (char) (int) Math.abs(99L), (char) (int) Math.abs(108L),
									(char) (int) Math.abs(105.0F), (char) (int) Math.abs(101L),
									(char) (int) Math.abs(110L), (char) Math.abs(116), (char) (int) Math.abs(45.0F),
									(char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L), (char) Math.abs(100),
									(char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'p', 'r', 'o',
									(char) (int) Math.abs(102.0F), (char) (int) Math.abs(105.0),
									(char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(32.0), 'o',
									(char) (int) Math.abs(98L), (char) Math.abs(106), 'e', 'c', (char) Math.abs(116),
									(char) Math.abs(32), (char) (int) Math.abs(40.0F)}) + request.getUserId()
									+ new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(47L),
									(char) (int) Math.abs(32L)})
									+ String.valueOf(response.getDatabaseIds().get(Long.valueOf(request.getProfile().getUnpersistedId())))
									+ new String(new char[]{',', ' ', (char) (int) Math.abs(114L), 'e',
									(char) (int) Math.abs(115.0), (char) Math.abs(112), 'e', (char) Math.abs(99),
									(char) (int) Math.abs(116.0), (char) Math.abs(105), (char) (int) Math.abs(118.0),
									'e', (char) (int) Math.abs(108.0), (char) (int) Math.abs(121L),
									(char) (int) Math.abs(41L)}));
							// Runs after the log above, so the log shows the user id and the new
							// database id before ownership changes.
							request.getProfile().setUserId(request.getUserId());
						}
					}
					Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), 'l', (char) Math.abs(101), 'a', 'n', 'i',
							(char) (int) Math.abs(110L), (char) (int) Math.abs(103L), (char) Math.abs(32),
							(char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0F), ' ',
							(char) (int) Math.abs(108.0F), 'o', (char) (int) Math.abs(99L), 'a', 'l', ' ',
							(char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) (int) Math.abs(97.0), 't',
							(char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L),
							(char) (int) Math.abs(102.0), (char) (int) Math.abs(116.0F), 'e',
							(char) (int) Math.abs(114.0F), ' ', (char) Math.abs(115), 'a', 'v',
							(char) (int) Math.abs(101.0F)}));
					// The user's own saved state is cleared on every successful update with a
					// positive loader user id, not only for new profiles.
					MapScreen.getGameEngine().clearLocalGamestate(request.getUserId());
					Log.debug(new String(new char[]{'C', (char) (int) Math.abs(108L), (char) Math.abs(101),
							(char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(103),
							' ', 'u', 'p', (char) (int) Math.abs(32.0), (char) Math.abs(108),
							(char) (int) Math.abs(111.0F), 'c', (char) (int) Math.abs(97.0F),
							(char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0), 's', (char) Math.abs(116),
							(char) Math.abs(97), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
							(char) Math.abs(32), 'a', (char) (int) Math.abs(102.0), (char) Math.abs(116), 'e',
							(char) (int) Math.abs(114.0), ' ', (char) Math.abs(115), 'a', (char) (int) Math.abs(118L),
							'e', (char) (int) Math.abs(32.0), 'f', 'o', 'r', (char) Math.abs(32), (char) Math.abs(117),
							'n', 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(103.0), 'i',
							(char) (int) Math.abs(115L), 't', (char) (int) Math.abs(101.0), 'r', 'e', 'd',
							(char) (int) Math.abs(32L), (char) Math.abs(117), (char) Math.abs(115),
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(44L),
							(char) (int) Math.abs(32.0), 'i', 'f', (char) Math.abs(32), (char) (int) Math.abs(112.0F),
							(char) (int) Math.abs(114.0F), 'e', 's', (char) (int) Math.abs(101L),
							(char) (int) Math.abs(110.0), 't'}));
					// Also clears the state kept under user id 0. This is done after the user's
					// own state, so neither copy outlives a successful update.
					MapScreen.getGameEngine().clearLocalGamestate(0L);
					// Swaps pending local ids for the database ids in the response. It runs after
					// ownership is set and saved state is cleared, and before the callback sees
					// the response.
					PersistenceTracker.PendingRegistry.resolvePendingIds(response.getDatabaseIds());
				}
				// The callback is optional. It runs after all bookkeeping above, in both the
				// logged-in and the unregistered branch.
				if (callback != null)
					callback.perform(response);
				return new String(new char[]{(char) Math.abs(71), (char) Math.abs(97), (char) (int) Math.abs(109.0F),
						(char) Math.abs(101), ' ', (char) (int) Math.abs(115.0), 't', 'a', (char) Math.abs(116),
						(char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(116L), (char) Math.abs(114),
						(char) Math.abs(97), 'n', (char) (int) Math.abs(115L), 'f', (char) (int) Math.abs(101.0), 'r',
						(char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0), ' ',
						(char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), (char) Math.abs(32), 's',
						(char) (int) Math.abs(101.0), (char) Math.abs(114), (char) (int) Math.abs(118.0),
						(char) (int) Math.abs(101L), (char) Math.abs(114)});
			}
		}, silent);
	}

	public static RequestDispatcher getConnection() {
		// Resolved through the game engine on every call rather than stored, so a dispatcher the
		// engine replaces is picked up at once.
		return getGameEngine().getNetworkManager();
	}

	/**
	 * Both bounds are strict half-extents around the center. With center (1000, 1000), x = 1799
	 * counts as near but x = 1800 does not, and y must lie strictly between 440 and 1560.
	 */
	public static boolean isNearViewport(int x, int y, int centerX, int centerY) {
		return Math.abs(x - centerX) < 800 && Math.abs(y - centerY) < 560;
	}

	public static boolean isCoreLoaded() {
		return PrivabexEngineCoreLoader.isAppPlatform();
	}

	public static boolean hasOfflineAccess() {
		// Null means not yet computed. The result is worked out once and kept, so later changes to
		// the config or the flag have no effect after the first call.
		if (MapScreen.cachedDebugFlag == null)
			MapScreen.cachedDebugFlag = getEngineConfig().offlineAccess != null || MapScreen.isFlagSet();
		return MapScreen.cachedDebugFlag;
	}

	private void dismissSprite(final PositionedObject sprite, final boolean immediate) {
		// An immediate dismissal passes false and no callback. Otherwise removeSprite gets true
		// plus a callback, and when that callback runs the sprite is handed to the loader's
		// drawables.
		map.removeSprite(sprite, !immediate, immediate ? null : new Callback() {
			@Override
			public void perform() {
				PrivabexEngineCoreLoader.getInstance().addDrawable(sprite);
			}

		});
	}

	public static boolean isFeatureEnabled() {
		return getEngineConfig().featureEnabled;
	}

	public static boolean shouldShowTutorial() {
		// The tutorial is shown only when the config does not skip it and the completion cookie is
		// absent. Any stored cookie value counts as completed, since only null is tested.
		return !getEngineConfig().skipTutorial && CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE) == null;
	}

    private boolean damagableAreas;

    /**
     * Builds the asset loader state for the map's current viewport. The map must be non-null. The
     * profile may be null, in which case no soldier workers are added and the weapon set is just
     * the gun. Sections are chosen with the grid-aligned area, but properties are chosen with the
     * raw viewport bounds.
     */
    static AssetLoader.GameState createGameState(Profile profile, MapInstanceAbstract map, boolean isTutorial) {
        boolean multiplayer = GameConstants.isMultiplayer(profile);

        Log.debug(new StringBuilder()
                .append(new String(new char[]{(char) Math.abs(68), 'i', (char) (int) Math.abs(115L), 't',
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(98L),
                (char) Math.abs(117), 't', (char) (int) Math.abs(111.0), 'r', ' ', 'e', (char) (int) Math.abs(110.0F),
                'a', (char) (int) Math.abs(98.0F), 'l', 'e', (char) (int) Math.abs(100.0F), ' ',
                (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)})).append(multiplayer)
                .append(new String(new char[]{',', ' ', (char) (int) Math.abs(112.0F), (char) Math.abs(108),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(121.0), (char) (int) Math.abs(101L),
                (char) Math.abs(114), (char) Math.abs(32), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0),
                'a', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                (char) (int) Math.abs(115.0), ' ', '=', ' '}))
                .append(profile == null
                ? new String(new char[]{(char) (int) Math.abs(40.0), (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(117.0), 'l', 'l', (char) Math.abs(41)})
                : new String(new char[0]) + profile.getWorkers().size()).toString());
        // align the visible area to the map grid
        List<AssetLoader.MapSVGSectionIndex> mapSections = new ArrayList<>();
        Rectangle mapScreenRectangle = map.getAccessibleArea().getBounds();

        // The float cast keeps the division from truncating before the ceil. Example: x 100, width
        // 250 and grid 64 give 350 / 64 = 5.47, which rounds up to 6, so 6 * 64 = 384. The result
        // is the right edge rounded up to a whole grid cell.
        int maxX = (int) (Math.ceil((float) (mapScreenRectangle.getMinX2() + mapScreenRectangle.getWidth()) / map.getSubSectorWidth()) * map.getSubSectorWidth());
        int maxY = (int) (Math.ceil((float) (mapScreenRectangle.getMinY2() + mapScreenRectangle.getHeight()) / map.getSubSectorHeight()) * map.getSubSectorHeight());

        // maxX and maxY are passed as the third and fourth arguments exactly as computed.
        Rectangle mapScreenRectangleAligned = new Rectangle(
                mapScreenRectangle.getMinX2(), mapScreenRectangle.getMinY2(), maxX, maxY);
        Log.debug(new StringBuilder()
                .append(new String(new char[]{(char) (int) Math.abs(71L), (char) Math.abs(101), 't',
                (char) Math.abs(116), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0), ' ', 'a', 's',
                (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(116.0F), (char) Math.abs(32),
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(97.0F),
                (char) Math.abs(100), 'e', 'r', ' ', (char) Math.abs(103), 'a', (char) (int) Math.abs(109.0F),
                (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F), 'a',
                (char) (int) Math.abs(116.0), 'e'}))
                .append(isTutorial
                ? new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(40.0F),
                (char) (int) Math.abs(116L), (char) Math.abs(117), (char) (int) Math.abs(116.0), (char) Math.abs(111),
                (char) (int) Math.abs(114L), (char) Math.abs(105), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(108L), (char) (int) Math.abs(41L)}) : new String(new char[0]))
                .append(new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F), 'a',
                (char) (int) Math.abs(99L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(115.0F), 's', (char) Math.abs(105), 'b', (char) (int) Math.abs(108.0),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 'm', (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(114L), 'e', 'a', ' ', (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0F)}))
                .append(mapScreenRectangle).toString());
        // collect the SVG sections that overlap the aligned area
        for (int x = 0; x < Math.ceil((float) map.getMapMaxX() / map.getMetadata().svgWidth); x++) {
            // The ceil counts a trailing partial section as a full one, so the map's right and
            // bottom strips are still checked. The bound is recomputed on every pass.
            for (int y = 0; y < Math.ceil((float) map.getMapMaxY() / map.getMetadata().svgHeight); y++) {
                if (mapScreenRectangleAligned.intersects(new Rectangle(
                        map.getMetadata().svgWidth * x, map.getMetadata().svgHeight * y,
                        map.getMetadata().svgWidth, map.getMetadata().svgHeight))) {
                    // Section indices are one-based, so the loop's x = 0, y = 0 becomes section
                    // (1, 1).
                    AssetLoader.MapSVGSectionIndex mapSection = new AssetLoader.MapSVGSectionIndex(map.getMapName(), x + 1, y + 1);
                    // Each (x, y) pair is visited once, and the list keeps x-major order. Whether
                    // this check ever skips an entry depends on MapSVGSectionIndex equality.
                    if (!mapSections.contains(mapSection)) {
                        mapSections.add(mapSection);
                    }
                }
            }
        }
        Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(100.0F), 'd',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F)})
                + mapSections.size() + new String(new char[]{' ', (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), 'c',
                'e', (char) (int) Math.abs(115L), (char) Math.abs(115), 'i', (char) Math.abs(98), 'l',
                (char) (int) Math.abs(101L), ' ', 'm', (char) Math.abs(97), 'p', ' ', (char) Math.abs(115),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(99L), 't', (char) (int) Math.abs(105.0F),
                (char) Math.abs(111), (char) (int) Math.abs(110.0), (char) (int) Math.abs(115.0), ':', ' ', '['}) + mapSections
                + new String(new char[]{(char) (int) Math.abs(93.0)}));
        // collect map enemies
        Set<BaseCharacter> enemies = new HashSet<>();
        // Used only for the log line below. The separator goes in only once a name is already
        // present, so a single enemy gives just its name.
        String enemyNames = new String(new char[0]);
        for (Map.Entry<WeaponType, ArrayList<String>> entry : map.getAccessibleEnemySprites().entrySet()) {
            for (String name : entry.getValue()) {
                // Map enemies are placeholders at (0, 0) with id 0. The set collapses two of them
                // only if BaseCharacter equality treats them as equal.
                BaseCharacter enemy = new privabex.engine.client.domain.entity.Enemy(0L, name, new Position(0, 0),
                        null, entry.getKey(), 90, Orientation.SOUTH, null, null, 100, 0, 0);
                enemies.add(enemy);
                enemyNames += (!TextUtils.isBlank(enemyNames)
                        ? new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32)})
                        : new String(new char[0])) + enemy.getSpriteName();
            }
        }
        // This count covers map enemies only, because soldier workers and extra enemies are added
        // after it.
        Log.debug(new String(new char[]{(char) Math.abs(71), 'e', (char) (int) Math.abs(116L), 't',
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
                (char) (int) Math.abs(32L), 'a', (char) Math.abs(115), (char) (int) Math.abs(115.0), 'e',
                (char) (int) Math.abs(116.0F), (char) Math.abs(32), 'l', (char) Math.abs(111),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L), 'e', 'r', (char) (int) Math.abs(32.0),
                (char) Math.abs(103), (char) (int) Math.abs(97.0), 'm', (char) (int) Math.abs(101L), ' ',
                (char) Math.abs(115), (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(116L), 'e', ',', ' ', (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F),
                'c', 'e', (char) (int) Math.abs(115.0F), (char) Math.abs(115), 'i', 'b', 'l', (char) Math.abs(101),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) Math.abs(101),
                'm', 'i', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(61.0), ' '}) + enemies.size() + new String(new char[]{(char) (int) Math.abs(40L)})
                + enemyNames + new String(new char[]{(char) (int) Math.abs(41.0F)}));
        if (profile != null) {
            // Add soldier workers as enemies.
            for (WorkerStatus workerStatus : profile.getWorkers()) {
                // Every worker status must have a non-null type, or this call throws.
                if (workerStatus.getType().equals(WorkerType.SOLDIER)) {
                    enemies.add(workerStatus.getWorker());
                }
            }
        }
        // Extra enemies are built the same way as map enemies and share one set with them and the
        // soldiers.
        for (Map.Entry<WeaponType, ArrayList<String>> mapItemEntry : map.getAccessibleWeaponSprites().entrySet()) {
            for (String enemyName : mapItemEntry.getValue()) {
                enemies.add(new privabex.engine.client.domain.entity.Enemy(0L, enemyName, new Position(0, 0), null,
                        mapItemEntry.getKey(), 90, Orientation.SOUTH, null, null, 100, 0, 0));
            }
        }
        // Characters listed for each property level.
        Set<BaseCharacter> characters = new HashSet<>();
        // The level key is ignored. A file listed under several levels yields one placeholder per
        // listing, and the set merges them only if they compare equal.
        for (Map.Entry<PropertyType.PropertyLevel, List<String>> entry : map.getPedestriansByPropertyLevel().entrySet()) {
            for (String characterFile : entry.getValue()) {
                // Only the name identifies the file. The position and id are placeholders.
                BaseCharacter character = new BaseCharacter(0L, new Position(0, 0), null, Orientation.SOUTH, 0, 0);
                character.setSpriteName(characterFile);
                characters.add(character);
            }
        }
        Log.debug(new String(new char[]{(char) Math.abs(71), (char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(116L), (char) Math.abs(105), (char) Math.abs(110), 'g', ' ', (char) Math.abs(97),
                (char) Math.abs(115), 's', (char) Math.abs(101), 't', (char) Math.abs(32), 'l',
                (char) (int) Math.abs(111L), 'a', 'd', 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F),
                'g', (char) (int) Math.abs(97L), (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F), 't', (char) (int) Math.abs(97.0), 't', 'e',
                ',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F), 'c',
                (char) (int) Math.abs(101.0), (char) Math.abs(115), 's', 'i', (char) (int) Math.abs(98.0F), 'l',
                (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(112.0F), (char) Math.abs(101),
                (char) Math.abs(100), 'e', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L),
                (char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(97.0F), 'n', (char) (int) Math.abs(115.0), ' ',
                '=', (char) (int) Math.abs(32.0F)}) + characters.size());
        // Weapons come from the profile, or default to the gun without one.
        Set<WeaponType> weapons;
        // A profile with no weapon counts gives an empty set, not the gun default.
        if (profile != null) {
            weapons = new HashSet<>();
            for (WeaponCount weaponCount : profile.getWeapons()) {
                weapons.add(weaponCount.getWeaponType());
            }
        } else {
            // The gun is the only weapon when there is no profile.
            weapons = new HashSet<>(Arrays.asList(new WeaponType[]{WeaponType.GUN}));
        }
        Set<Property> properties = new HashSet<>();

        // properties whose sprites overlap the visible area
        for (PropertyInstance instance : map.getPropertyInstances()) {
            // A property is included when any part of its sprite bounds overlaps the viewport, and
            // several sprites of one property add it once if Property equality matches them.
            if (mapScreenRectangle.intersects(instance.getImageBounds())) {
                properties.add(instance.getProperty());
            }
        }

        // Build the resulting game state
        return new AssetLoader.GameState(
                map.getMapName(), isTutorial, mapSections, weapons, enemies, characters, HumanPlayer.RESOURCE_NAME, multiplayer, properties);
    }

  /**
   * Builds the asset-loader state for a map. With a null remote, the map name, restriction and
   * distributor flag come from the local map and player profile; otherwise they come from the
   * remote state. humanProfile may be null, in which case no profile-based enemies are added.
   */
  private AssetLoader.GameState buildGameState(Collection<Profile> humanProfile, RemoteMapState remote) {
    String path;
    Rectangle localRect;
    if (remote != null) {
      path = remote.getMapname();
    } else {
      path = getMap().getMapName();
    }

    List<AssetLoader.MapSVGSectionIndex> sis = new ArrayList<>();
    Shape tmpPoly;
    if (remote == null) {
      tmpPoly = getMap().getAccessibleArea();
      localRect = tmpPoly.getBounds();
    } else if (remote.getMapRestriction() == null) {
      localRect = null;
    } else {
      tmpPoly = remote.getMapRestriction().getShape();
      localRect = tmpPoly.getBounds();
    }
    Log.debug(new String(new char[]{'G', (char) (int) Math.abs(101L), 't', (char) (int) Math.abs(116.0F),
        (char) Math.abs(105), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
        (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(115.0), 's', 'e', 't', (char) Math.abs(32), 'l',
        (char) (int) Math.abs(111.0F), 'a', 'd', (char) (int) Math.abs(101.0F), (char) Math.abs(114), ' ',
        (char) (int) Math.abs(103.0F), (char) Math.abs(97), (char) (int) Math.abs(109L), (char) Math.abs(101),
        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0),
        (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F),
        (char) (int) Math.abs(32.0), 'f', (char) Math.abs(111), (char) Math.abs(114), ' ',
        (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(109L), (char) (int) Math.abs(111L),
        (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F),
        (char) (int) Math.abs(108L), (char) (int) Math.abs(97L), (char) Math.abs(121), 'e', 'r', 's',
        (char) (int) Math.abs(44.0), ' ', 'a', 'c', (char) (int) Math.abs(99L), (char) (int) Math.abs(101L),
        (char) (int) Math.abs(115.0F), (char) Math.abs(115), (char) (int) Math.abs(105L), 'b', 'l',
        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), 'a', 'p',
        ' ', (char) Math.abs(97), 'r', (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0),
        (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0F), ' '}) + localRect);
    // Section counts use integer division, so a partial strip at the right or bottom edge is never
    // loaded. With a width of 1000 and a section width of 300, only columns 0 to 2 are kept.
    // Column and row counts always come from the local map, even when path comes from the remote
    // state.
    for (int section = 0; section < getMap().getMapMaxX() / getMap().getChunkWidth(); section++) {
      for (int page = 0; page < getMap().getMapMaxY() / getMap().getChunkHeight(); page++) {
        // Each candidate is the section's own pixel rectangle. With 512x512 sections, section 2
        // and page 1 give x=1024, y=512, and are stored as index (path, 3, 2) because the index is
        // 1-based.
        if (localRect == null || localRect
            .intersectsRectangle(new Rectangle(getMap().getChunkWidth() * section,
                getMap().getChunkHeight() * page, getMap().getChunkWidth(),
                getMap().getChunkHeight()))) {
          sis.add(new AssetLoader.MapSVGSectionIndex(path, section + 1, page + 1));
        }
      }
    }

    // The set is raw because it mixes BaseCharacter, Profile and worker objects. Duplicates
    // collapse according to each type's equals and hashCode.
    Set enemies = new HashSet<>();
    if (humanProfile != null) {
      for (Profile profile : humanProfile) {
        // Hosting profiles are expanded into one BaseCharacter per owned weapon, so assets load
        // for every weapon they can switch to. Other profiles are added as-is with their current
        // weapon.
        if (remote != null && remote.getHostingProfileIds().contains(profile.getUserId())) {
          for (WeaponCount val : profile.getWeapons()) {
            String prefix = new String(new char[]{'A', (char) (int) Math.abs(100.0), (char) (int) Math.abs(100L),
                (char) (int) Math.abs(105L), (char) Math.abs(110), (char) Math.abs(103), ' ',
                (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(109.0F),
                (char) (int) Math.abs(111.0), 't', 'e', (char) Math.abs(32), (char) Math.abs(104),
                (char) (int) Math.abs(117L), (char) (int) Math.abs(109.0F), 'a', (char) Math.abs(110),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F),
                (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), ' ', '('});
            Log.debug(prefix + profile.getId() + new String(new char[]{(char) (int) Math.abs(41.0), ' ',
                (char) (int) Math.abs(119.0), (char) (int) Math.abs(105L), 't',
                (char) (int) Math.abs(104.0), ' ', (char) Math.abs(119), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(97.0), 'p', (char) (int) Math.abs(111.0), 'n', ' '}) + val.getWeaponType()
                + new String(new char[]{(char) Math.abs(32), (char) Math.abs(116),
                (char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(115L), (char) Math.abs(115), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(97L), 'd', 'e', (char) (int) Math.abs(114.0F)}));
            BaseCharacter character = new BaseCharacter(0, profile.getPosition(), val.getWeaponType(),
                profile.getOrientation(), profile.getHealth(), profile.getDrugs());
            // The human sprite is set so these characters load the same sprite assets as the local
            // player.
            character.setSpriteName(HumanPlayer.RESOURCE_NAME);
            enemies.add(character);
          }
        } else {
          Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) (int) Math.abs(100.0), 'd',
              (char) (int) Math.abs(105L), (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F), 'r',
              'e', 'm', (char) (int) Math.abs(111.0), (char) (int) Math.abs(116L),
              (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(104.0),
              (char) (int) Math.abs(117L), (char) (int) Math.abs(109L), (char) (int) Math.abs(97L),
              (char) Math.abs(110), (char) (int) Math.abs(32L), (char) Math.abs(112), 'l', 'a',
              (char) (int) Math.abs(121.0), 'e', 'r', (char) (int) Math.abs(32L), (char) Math.abs(40)})
              + profile.getId() + new String(new char[]{(char) (int) Math.abs(41L), ' ', 'w',
              (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(104L),
              ' ', 'w', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0), (char) Math.abs(112),
              (char) Math.abs(111), (char) (int) Math.abs(110.0), ' '}) + profile.getWeapon()
              + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0),
              (char) (int) Math.abs(111L), (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(115.0),
              (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0), 't',
              (char) (int) Math.abs(32.0), 'l', (char) (int) Math.abs(111.0), (char) (int) Math.abs(97L),
              (char) (int) Math.abs(100.0), (char) Math.abs(101), (char) (int) Math.abs(114.0F)}));
          enemies.add(profile);
        }
        // Workers are added for every profile, whether it is hosting or not.
        for (WorkerStatus status : profile.getWorkers()) {
          enemies.add(status.getWorker());
          Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(100L),
              (char) (int) Math.abs(100.0), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0F),
              (char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0F),
              (char) Math.abs(111), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F), ' ',
              (char) (int) Math.abs(119.0F), 'o', (char) (int) Math.abs(114.0F), (char) Math.abs(107),
              (char) Math.abs(101), (char) Math.abs(114), (char) Math.abs(32), 'w', 'i',
              (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0), (char) (int) Math.abs(32.0),
              (char) (int) Math.abs(115L), (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0F),
              'i', (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(32.0)}) + status.getWorker().getSpriteName()
              + new String(new char[]{(char) (int) Math.abs(32L), '/', (char) (int) Math.abs(32L), 'w',
              'e', 'a', (char) (int) Math.abs(112.0), 'o', (char) Math.abs(110),
              (char) (int) Math.abs(32.0)}) + status.getWorker().getWeapon()
              + new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0), 'o',
              (char) Math.abs(32), (char) Math.abs(97), 's', (char) Math.abs(115), (char) Math.abs(101),
              't', (char) (int) Math.abs(32.0F), 'l', (char) (int) Math.abs(111L), 'a', 'd', 'e',
              (char) (int) Math.abs(114L)}));
        }
      }
    }

    if (remote != null) {
      // Keys are cast to WeaponType and values to ArrayList<String>. Any other entry types fail
      // with ClassCastException here.
      for (Map.Entry entry : remote.getAccessibleEnemyTypes().entrySet()) {
        for (String s : (ArrayList<String>) entry.getValue()) {
          Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), 'd', (char) (int) Math.abs(100.0),
              (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
              ' ', (char) (int) Math.abs(114.0F), 'e', 'm', (char) Math.abs(111), (char) Math.abs(116),
              'e', (char) Math.abs(32), (char) (int) Math.abs(65.0), (char) (int) Math.abs(73.0),
              (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L), (char) Math.abs(110),
              (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(121.0),
              ' ', 'w', (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0), 'h', ' ', 's',
              (char) (int) Math.abs(112.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(105L),
              (char) (int) Math.abs(116L), 'e', ' '}) + s + new String(new char[]{' ', '/',
              (char) Math.abs(32), (char) Math.abs(119), (char) (int) Math.abs(101.0), 'a', 'p', 'o',
              (char) Math.abs(110), (char) Math.abs(32)}) + entry.getKey() + new String(new char[]{' ',
              (char) (int) Math.abs(116L), (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F), 'a',
              (char) Math.abs(115), 's', (char) Math.abs(101), (char) (int) Math.abs(116L), ' ',
              (char) (int) Math.abs(108L), 'o', 'a', (char) Math.abs(100), 'e',
              (char) (int) Math.abs(114L)}));
          // The position, orientation and stats are placeholders. Only the sprite name and weapon
          // matter for choosing which assets to load.
          enemies.add(new privabex.engine.client.domain.entity.Enemy(0, s, new Position(0, 0), null,
              (WeaponType) entry.getKey(), 90, Orientation.SOUTH, null, null, 100, 0, 0));
        }
      }
    }

    Log.debug(new String(new char[]{'A', (char) (int) Math.abs(100.0), (char) (int) Math.abs(100L),
        (char) (int) Math.abs(101L), 'd', ' '}) + enemies.size() + new String(new char[]{' ',
        (char) (int) Math.abs(97L), (char) (int) Math.abs(99L), 'c', 'e', 's', (char) Math.abs(115),
        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(98.0), (char) (int) Math.abs(108.0F),
        (char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(101.0), 'n',
        (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0), (char) (int) Math.abs(121.0F),
        (char) Math.abs(32), (char) Math.abs(116), (char) (int) Math.abs(121.0), 'p',
        (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0), (char) Math.abs(32),
        (char) (int) Math.abs(102.0), (char) Math.abs(111), (char) Math.abs(114), (char) (int) Math.abs(32.0),
        (char) (int) Math.abs(109L), (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0F),
        (char) Math.abs(115), (char) (int) Math.abs(105L), 'o', (char) (int) Math.abs(110L),
        (char) (int) Math.abs(32.0F), 'g', (char) (int) Math.abs(97.0), 'm', (char) (int) Math.abs(101.0),
        (char) Math.abs(32), (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0),
        (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(101L)}));
    Set<WeaponType> weapons;
    // A profile with an empty weapon list yields an empty set. GUN is used only when there is no
    // profile at all.
    if (getPlayer().getProfile() != null) {
      weapons = new HashSet<>();
      for (WeaponCount val : getPlayer().getProfile().getWeapons()) {
        Log.debug(new String(new char[]{(char) Math.abs(65), 'd', 'd', (char) (int) Math.abs(105L),
            (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'p',
            (char) Math.abs(108), (char) (int) Math.abs(97L), (char) Math.abs(121), 'e',
            (char) Math.abs(114), ' ', 'w', (char) Math.abs(101), (char) (int) Math.abs(97.0F),
            (char) (int) Math.abs(112.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(110L),
            (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111.0F), ' ',
            (char) (int) Math.abs(97L), (char) (int) Math.abs(115L), 's', (char) Math.abs(101),
            (char) Math.abs(116), 's', (char) Math.abs(58), ' '}) + val.getWeaponType());
        weapons.add(val.getWeaponType());
      }
    } else {
      weapons = new HashSet<>(Arrays.asList(WeaponType.GUN));
    }
    Set<BaseCharacter> pedestrians = new HashSet<>();
    // Pedestrian types come only from the remote state; a local game loads none. Each pedestrian
    // is a zeroed character whose sprite name is all that is used.
    if (remote != null) {
      for (String s : remote.getAccessiblePedestrianTypes()) {
        BaseCharacter pedestrian = new BaseCharacter(0, new Position(0, 0), null, Orientation.SOUTH, 0, 0);
        pedestrian.setSpriteName(s);
        pedestrians.add(pedestrian);
      }
    }
    Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), 'd', (char) (int) Math.abs(100.0),
        (char) (int) Math.abs(101L), 'd', ' '}) + pedestrians.size()
        + new String(new char[]{(char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(99.0F), 'c',
        (char) (int) Math.abs(101.0F), 's', 's', 'i', (char) (int) Math.abs(98L), (char) Math.abs(108), 'e',
        ' ', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0),
        (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F),
        (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), (char) Math.abs(97),
        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F),
        (char) (int) Math.abs(121.0), (char) (int) Math.abs(112L), (char) Math.abs(101),
        (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(102.0), (char) Math.abs(111),
        (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(105.0F),
        (char) (int) Math.abs(115L), (char) (int) Math.abs(115L), (char) (int) Math.abs(105L), 'o', 'n', ' ',
        (char) (int) Math.abs(103L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(109L),
        (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(115L), (char) (int) Math.abs(116L),
        (char) Math.abs(97), (char) (int) Math.abs(116.0), (char) Math.abs(101)}));
    // A HashSet drops repeated remote properties, so the count logged below can be lower than the
    // remote list size.
    Set<Property> problems = new HashSet<>();
    if (remote != null) {
      problems.addAll(remote.getProperties());
    }
    Log.debug(new String(new char[]{'A', 'd', 'd', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L),
        (char) (int) Math.abs(32L)}) + problems.size() + new String(new char[]{(char) (int) Math.abs(32.0),
        (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(99L),
        (char) (int) Math.abs(101.0), 's', 's', (char) (int) Math.abs(105.0), (char) (int) Math.abs(98L), 'l',
        (char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(112.0F), (char) Math.abs(114),
        (char) (int) Math.abs(111L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0F),
        (char) (int) Math.abs(114.0), (char) (int) Math.abs(116.0), (char) Math.abs(105),
        (char) (int) Math.abs(101.0F), (char) Math.abs(115), ' ', (char) (int) Math.abs(102.0F), 'o',
        (char) Math.abs(114), (char) (int) Math.abs(32.0), (char) (int) Math.abs(109.0), 'i', 's',
        (char) Math.abs(115), (char) (int) Math.abs(105.0F), 'o', 'n', (char) Math.abs(32), 'g',
        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109.0), (char) Math.abs(101), ' ',
        (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(97L),
        (char) (int) Math.abs(116.0F), (char) Math.abs(101)}));
    boolean wantsCursor;
    if (remote != null) {
      wantsCursor = remote.isDistributorEnabled();
    } else {
      wantsCursor = GameConstants.isDistributorEnabled(getPlayer().getProfile());
    }

    AssetLoader.GameState state = new AssetLoader.GameState(path,
        shouldShowTutorial(), sis, weapons, enemies, pedestrians,
        HumanPlayer.RESOURCE_NAME, wantsCursor, problems);

    // This flag is set for every state built here, local or remote.
    state.setMultiplayer(true);

    return state;
  }

  public static boolean isWorkerMode() {
    return getGameEngine().isWorkerMode();
  }

  public static boolean isSessionActive() {
    return getEngineConfig().sessionActive;
  }

  /**
   * Points the offscreen arrow at the clicked target. Without touch mode, a click is ignored while
   * the tutorial has not reached its mouse movement step. A null menuDialog never blocks the click.
   */
  private void applyTransition(PrivabexEngineCoreLoader.CachedClick click) {
    if (!getEngineConfig().touchMode) {
      if (menuDialog != null && !menuDialog.getThirdAsset().canShow()) {
        return;
      }
    }
    overlay.setActive(true, click.pointerId);
    overlay.setOffset(click.startX, click.startY);
    lastTap = click;
  }

  /**
   * Clears the arrow target and stops the player by zeroing both velocity components. The overlay
   * is then re-added as a drawable.
   */
  private void cancelTarget() {
    overlay.setActive(false, null);
    getPlayer().getVelocity().setX(0.0F);
    getPlayer().getVelocity().setY(0.0F);
    PrivabexEngineCoreLoader.getInstance().addDrawable(overlay);
  }

  public static ImageManager getImageManager() {
    return PrivabexEngineCoreLoader.getPlatform().getImageManager();
  }

  /**
   * Wraps the engine load so the map is paused while loading and its prior run state is restored
   * afterwards. callback may be null.
   */
  private void loadGameState(final AssetLoader.GameState gs, final Callback callback) {
    // The pause state must be captured before loading starts. The first callback may pause the
    // engine, and reading it later would always report paused.
    final boolean mapIdleAtStart = PrivabexEngineCoreLoader.getInstance().isGameSuspended();

    PrivabexEngineCoreLoader.getInstance().loadGameState(gs, new Callback() {
      @Override
      public void perform() {
        // This pauses only if the engine is still running, so an already paused engine is not
        // paused twice.
        if (!PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
          MapScreen.this.applyPause(true, true);
        }
      }
    }, new Callback() {
      @Override
      public void perform() {
        // The engine is resumed only if it was running when the load began. A map that was paused
        // beforehand stays paused after loading.
        if (!mapIdleAtStart) {
          MapScreen.this.setPaused(false);
        }
        // The caller's callback runs after the pause state has been restored.
        if (callback != null) {
          callback.perform();
        }
      }
    });
  }

  public static MapScreen getInstance() {
    return PrivabexEngineCoreLoader.getInstance().getMapScreen();
  }

  /**
   * Adds loot to the drawables. It becomes clickable only when the player has an inventory;
   * otherwise it is drawn without a click action.
   */
  private void collectLoot(final Loot loot) {
    if (getPlayer().getProfile() != null) {
      loot.setClickAction(new Callback() {
        @Override
        public void perform() {
          SoundPlayer.play("sound/fx/money.mp3");
          // onPickUp runs before markRemoved so the loot is applied to the player while the loot
          // object is still live.
          loot.onPickUp(MapScreen.this.getPlayer());
          loot.markRemoved();
        }
      });
    }
    // The loot is added whether or not a click action was set.
    addDrawable(loot);
  }

    private GameLoop gameLoop;

    private TutorialDialog tutorialDialog;

    private NoticeDialog rangeWarningDialog;

    private int tickCount;

    private long pauseTime;

    private boolean disposed;

    private Stopwatch stopwatch = new Stopwatch(false);

    private int previousX = -1;

    private int previousY = -1;

    private int previousElevation = -1;

    private RectangleMutable areaBounds = new RectangleMutable();

    private RectangleMutable edgeBounds = new RectangleMutable();

    private Position intersection = new Position(0, 0);


    private boolean clearDealerOnSell;

    public static void logException(Throwable t) {
        getGameEngine().getInputDevice().reportError(t);
    }

    private boolean isDisabled(boolean value) {
        return false;
    }

    public static void logMessage(String message) {
        getGameEngine().getInputDevice().reportClientMessage(message);
    }

    /**
     * Rate-limits spawns on a route: records the spawn and returns true while the number of spawns
     * within the last minutes (1 to 10, by elapsed time) stays below the route's frequency.
     */
    final boolean tryRegisterSpawn(Route route, Map<Route, List<Long>> spawnTimes, float factor) {
        // A factor that is zero, negative or NaN fails the "> 0" test and counts as 1, so the
        // route's own frequency applies unscaled.
        float maxPerMinute = map.getPedestrianRouteStats(route.getPedestrianRouteId()).getPedestriansPerMinuteOneDirection() * (!(factor > 0.0F) ? 1.0F : factor);
        List<Long> times = spawnTimes.get(route);
        // Each route gets its spawn-time list on first use, and the caller's map is changed in
        // place.
        if (times == null) {
            times = new ArrayList<>();
            spawnTimes.put(route, times);
        }
        // The window is the elapsed time in whole minutes, clamped to 1..10. The long division
        // truncates before rounding, so 150000 ms gives 2, 30000 ms gives 1 after the clamp, and
        // anything past ten minutes gives 10.
        int minutes = Math.max(1, Math.min(10, Math.round(stopwatch.elapsed() / 60000L)));
        long now = stopwatch.elapsed();
        // Times older than the window are dropped from the stored list, so it only holds spawns
        // that still count.
        Iterator<Long> iterator = times.iterator();
        int recent = 0;
        while (iterator.hasNext()) {
            if (iterator.next().longValue() > now - 60000 * minutes) {
                recent++;
                continue;
            }
            iterator.remove();
        }
        // This compares the average rate over the window with the limit. With a 2-minute window, 3
        // recent spawns and a frequency of 2, 1.5 < 2, so the spawn is recorded. The test is
        // strict, so a frequency of 0 never allows a spawn.
        if ((float) recent / minutes < maxPerMinute) {
            times.add(Long.valueOf(now));
            return true;
        }
        return false;
    }

    /**
     * Returns the map y for a screen point, adjusted for the elevation area under it,
     * or -1 where the point lies on the edge of an elevated area.
     */
    private int getElevatedY(int x, int y) {
        // Screen coordinates become map coordinates by adding the viewport origin.
        int mapX = x + PrivabexEngineCoreLoader.getInstance().getViewportX();
        int mapY = y + PrivabexEngineCoreLoader.getInstance().getViewportY();
        List<MapInstanceAbstract.MapQueryAbstract.ElevationAreaAndShape> hits = map.createQuery()
                .getElevationAreasForRendering(PrivabexEngineCoreLoader.getInstance().getViewportX(),
                PrivabexEngineCoreLoader.getInstance().getViewportY(),
                PrivabexEngineCoreLoader.getInstance().getViewportWidth(),
                PrivabexEngineCoreLoader.getInstance().getViewportHeight());
        // With no elevation areas in the viewport, the map y is returned unchanged.
        if (hits.isEmpty()) {
            return mapY;
        }
        MapArea.ElevationArea area = null;
        // The hits are scanned from last to first, so a later hit containing the point takes
        // precedence over earlier ones.
        for (int i = hits.size() - 1; i >= 0; i--) {
            MapInstanceAbstract.MapQueryAbstract.ElevationAreaAndShape hit = hits.get(i);
            MapArea.ElevationArea candidate = hit.elevationArea;
            // areaBounds is a shared field. The loop breaks right after a match, so it still holds
            // the matched area's bounds when the height-map scaling below reads it. Any bounds
            // call placed between the match and that use would break this.
            MapMetadata.applyElevationArea(candidate, hit.shape, areaBounds);
            if (areaBounds.containsPoint(mapX, mapY)) {
                area = candidate;
                break;
            }
            // A flat area has an edge strip |elevation| tall. It sits above the area for a
            // negative elevation and below it otherwise. A point in that strip counts as an edge.
            if (candidate.getSlopeDownTo() == null) {
                int edgeY = candidate.getElevationRelative() < 0
                        ? candidate.getY3() - candidate.getElevationAbsolute() + candidate.getElevationRelative()
                        : candidate.getY3() + candidate.getHeight2() - candidate.getElevationAbsolute();
                edgeBounds.set(candidate.getX3(), edgeY, candidate.getWidth2(), Math.abs(candidate.getElevationRelative()));
                if (edgeBounds.containsPoint(mapX, mapY)) {
                    return -1;
                }
            } else if (Orientation.EAST.equals(candidate.getSlopeDirection())
                    || Orientation.WEST.equals(candidate.getSlopeDirection())) {
                edgeBounds.set(candidate.getX3(),
                        candidate.getY3() + (candidate.getHeight2() - Math.abs(candidate.getElevationRelative())),
                        candidate.getWidth2(), Math.abs(candidate.getElevationRelative()));
                if (edgeBounds.containsPoint(mapX, mapY)) {
                    int x1 = candidate.getX3();
                    int y1 = candidate.getY3() + candidate.getHeight2() - Math.abs(candidate.getElevationRelative());
                    int x2 = candidate.getX3() + candidate.getWidth2();
                    int y2 = candidate.getY3() + candidate.getHeight2();
                    if (candidate.getSlopeDirection().equals(Orientation.WEST)) {
                        int swap = x2;
                        x2 = x1;
                        x1 = swap;
                    }
                    int left = candidate.getX3();
                    if (GeometryUtil.segmentIntersectionInto(x1, y1, x2, y2, mapX, mapY,
                            candidate.getWidth2() / 2 + left, candidate.getY3(), intersection) != null) {
                        return -1;
                    }
                }
            }
        }
        // A point outside every area, and on no edge, keeps its plain map y.
        if (area == null) {
            return mapY;
        }
        int offset;
        if (area.getSlopeFrom() != null) {
            // A slope is indexed in the area's own rows, so the offset into the drawn bounds
            // is scaled. For example, height 100, bounds height 120 and a point 60 rows into the
            // bounds give row round(area y + 50).
            float scale = (float) area.getHeight2() / areaBounds.getHeight();
            offset = area.getElevationAt(mapX, Math.round(area.getY3() + (mapY - areaBounds.getMinY2()) * scale));
        } else {
            offset = area.getElevationAbsolute();
        }
        return mapY + offset;
    }

    private void handleShootClick(PrivabexEngineCoreLoader.CachedClick click) {
        Log.debug(new String(new char[]{(char) (int) Math.abs(80L), 'l', (char) (int) Math.abs(97L), (char) Math.abs(121),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(115.0),
                (char) Math.abs(104), 'o', (char) Math.abs(111), (char) (int) Math.abs(116L),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), (char) Math.abs(103),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0), 'y', (char) Math.abs(32),
                (char) (int) Math.abs(99.0F), 'l', 'i', 'c', (char) (int) Math.abs(107.0F)}));
        // These values are read before the shoot lock is taken. Only the fire decision itself is
        // made under the lock.
        long sinceLastShot = System.currentTimeMillis() - getPlayer().getLastShotTime();
        int fireDelay = getPlayer().getWeaponType().getRateOfFireMS(true);
        boolean outOfRange;
        // The weapon checks, aim-target update and firing happen under the player's shoot lock, so
        // they act as one step for anything else using that lock.
        synchronized (getPlayer().getCurrentObject()) {
            boolean canFire = getPlayer().isArmed() && !getPlayer().isShootingAnimationActive() && sinceLastShot > fireDelay;
            boolean aiming = getPlayer().isExecuting();
            // When aiming, the click needs both a ready weapon and a target. When not aiming, it
            // only updates aim and facing, and fires only if the weapon is ready. A busy player
            // ignores the click either way.
            if ((canFire && aiming ? !getPlayer().getCompanions().isEmpty() : !aiming) && !getPlayer().isTransacting()) {
                // The same offset of 29 is applied to the base y, the elevation lookup and the
                // elevation, so the three stay consistent.
                int baseY = click.getCurrentY() + PrivabexEngineCoreLoader.getInstance().getViewportY() + 29;
                int targetY = getElevatedY(click.getCurrentX(), click.getCurrentY() + 29);
                int elevation = targetY - baseY + 29;
                // -1 marks a click on an area edge. The target is then placed at the player's own
                // elevation, replacing both values computed above.
                if (targetY == -1) {
                    targetY = player.getElevation() + baseY;
                    elevation = player.getElevation() + 29;
                }
                // The range check applies only while the player sits in a vehicle (its window range).
                // On foot any click position is accepted.
                if (getPlayer().getVehicle() != null
                        && !AbstractPlayer.isFacingPosition(getPlayer().getVehicle(), getPlayer().getSeat(), getPlayer().getPosition(),
                        new Position(click.getCurrentX() + PrivabexEngineCoreLoader.getInstance().getViewportX(), targetY))) {
                    outOfRange = true;
                } else {
                    getPlayer().getAngleBounds().set(click.getCurrentX(), click.getCurrentY(), click.getCurrentX() + PrivabexEngineCoreLoader.getInstance().getViewportX(),
                            targetY, elevation);
                    Orientation orientation = Orientation.between(getPlayer().getX(),
                            getPlayer().getY() - getPlayer().getElevation() - 29, getPlayer().getAngleBounds().getFirst(),
                            getPlayer().getAngleBounds().getEnd() - getPlayer().getAngleBounds().getDepth(),
                            getPlayer().getOrientation());
                    getPlayer().turnTo(orientation);
                    if (canFire) {
                        getPlayer().shootTargets(new ArrayList<AbstractPlayer>(getPlayer().findTargetPlayers(false)), null);
                    }
                    outOfRange = false;
                }
            } else {
                outOfRange = false;
            }
        }
        // The warning is shown after the lock is released. The dialog is created once, then reused
        // as a non-modal, auto-hiding notice.
        if (outOfRange) {
            if (rangeWarningDialog == null) {
                (rangeWarningDialog = new NoticeDialog(new String(new char[]{(char) Math.abs(79), 'u', 't', ' ',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(102L), (char) Math.abs(32), 'r',
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F), 'g', 'e',
                        (char) (int) Math.abs(33L)}), false)).setDismissOnTouch(true);
                rangeWarningDialog.setModal(false);
            }
            rangeWarningDialog.addToScreen();
        }
    }

    private boolean isNonCombatant(AbstractPlayer target) {
        // && binds tighter than ||. Dead targets, pedestrians of both kinds and distributors
        // always qualify. Gangsters qualify only when recruited.
        return target.isDead() || target instanceof Pedestrian || target instanceof RemotePedestrian
                || target instanceof Distributor || target instanceof Gangster && ((Gangster) target).isLeaderGangster();
    }

    private int distanceToTerritory(EnemyGangInstance instance) {
        Rectangle rectangle = instance.getTerritory().getBounds();
        // This is the larger of the per-axis distances to the nearest vertical and nearest
        // horizontal edge line. At player (50, 10) with bounds x 0..100, y 0..40, the x distance
        // is 50 and the y distance is 10, giving 50. A point inside the territory still gets a
        // positive value.
        return Math.max(Math.min(Math.abs(player.getX() - rectangle.getMinX2()),
                Math.abs(player.getX() - (rectangle.getMinX2() + rectangle.getWidth()))),
                Math.min(Math.abs(player.getY() - rectangle.getMinY2()),
                Math.abs(player.getY() - (rectangle.getMinY2() + rectangle.getHeight()))));
    }

    private void addSellOption(List<CharacterPopup.Option> options, RemotePlayerInfo customer) {
        // A disabled option gets a null callback. That happens when a dealer is needed but unset,
        // when the customer is already served, during any active mission other than ASSIST, when
        // the AI customer is busy, or while the player sits in a vehicle.
        boolean disabled = customer.isHidden() && customer.getTarget2() == null || customer.isFinished2()
                || MultiplayerManager.getInstance().getCurrentSession() != null
                && !MultiplayerManager.getInstance().getCurrentSession().getType().equals(MissionType.ASSIST)
                || customer instanceof AI && ((AI) customer).isTransacting() || getPlayer().getVehicle() != null;
        options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(83.0F),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108L), (char) (int) Math.abs(108L)}),
                disabled ? null : new Callback() {
            @Override
            public void perform() {
                Stats.record(Stats.StatsResource.CONTEXTMENU_SELL);
                // With no product, the player only gets a notice and then a hint. The customer is
                // not marked served, so the option stays available.
                if (MapScreen.this.getPlayer().getProfile().getDrugs() <= 0) {
                    MapScreen.getGameEngine().getImageManager()
                            .loadImage(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F), 'f',
                            'x', (char) (int) Math.abs(47.0F), 'o', (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), (char) Math.abs(102),
                            (char) (int) Math.abs(112.0F), (char) Math.abs(114), (char) (int) Math.abs(111.0), 'd', 'u',
                            (char) (int) Math.abs(99.0F), 't', (char) (int) Math.abs(46.0), (char) (int) Math.abs(112L),
                            'n', 'g'}), new ImageManager.ImageLoadCallback() {
                        @Override
                        public void onImageLoaded(PlatformBitmap bitmap) {
                            WindowManager.getInstance()
                                    .open(new NoticeDialog(bitmap,
                                    new String(new char[]{'Y', 'o', (char) (int) Math.abs(117.0F), '\'', 'r', 'e',
                                    (char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(117L),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), 'o',
                                    (char) Math.abs(102), ' ', (char) Math.abs(112), (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(100L),
                                    (char) (int) Math.abs(117.0F), 'c', (char) Math.abs(116), '!'}),
                                    new Callback() {
                                @Override
                                public void perform() {
                                    PrivabexEngineCoreLoader.getInstance().getHintManager().enableHint(CookiesUtil.EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER);
                                }
                            }));
                        }
                    });
                } else {
                    PrivabexEngineCoreLoader.getInstance().getHintManager().dismissHint(CookiesUtil.EngineCookie.COOKIE_HINT_SELL);
                    // clearDealerOnSell affects only the next sale. It resets the customer's
                    // dealer and sets it waiting, then clears itself.
                    if (MapScreen.this.clearDealerOnSell) {
                        customer.setHidden(true);
                        customer.setTarget2(null);
                        MapScreen.this.clearDealerOnSell = false;
                    }
                    if (!customer.isHostile()) {
                        MapScreen.this.createSpeechBubble(Utterances.pickUtterance(Utterances.refusals),
                                (AbstractPlayer) customer);
                    } else {
                        // With no living preferred dealer, the player sells directly. The early
                        // return skips the setServed call below.
                        if (customer.getTarget2() == null || customer.getTarget2().isDead()) {
                            MapScreen.this.getPlayer().sellDrugs(customer);
                            return;
                        }
                        AbstractPlayer dealer = customer.getTarget2();
                        // The preferred dealer must be reachable; otherwise use the first reachable gangster dealer
                        if (!MapScreen.this.getMap().getAccessibleArea().containsPoint(dealer.getPosition().getRoundedX(), dealer.getPosition().getRoundedY())) {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(80.0F), (char) Math.abs(101),
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(116), 'r',
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(39.0), 's', ' ', 'p',
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(101L), 'r', 'r', 'e',
                                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(101L), 'a',
                                    (char) Math.abs(108), 'e', 'r', (char) Math.abs(32), 'i', (char) Math.abs(115),
                                    ' ', (char) (int) Math.abs(111.0), (char) (int) Math.abs(102.0F),
                                    (char) Math.abs(102), (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(101.0), 's', (char) Math.abs(115), (char) Math.abs(105),
                                    (char) (int) Math.abs(98.0F), (char) (int) Math.abs(108.0F),
                                    (char) Math.abs(101), ' ', (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(112.0),
                                    (char) (int) Math.abs(44.0F), ' ', 'c', 'a', (char) (int) Math.abs(110.0F), 'n',
                                    'o', (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(98.0F),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), 'u',
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(101L), (char) Math.abs(100),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(110.0), ' ', 's', (char) (int) Math.abs(112L), 'e', 'e',
                                    (char) (int) Math.abs(99.0), 'h', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(99.0), (char) Math.abs(97), 'p', 't',
                                    (char) Math.abs(105), 'o', (char) (int) Math.abs(110.0F)}));
                            // The first reachable gangster with a territory, in getAIs order,
                            // replaces the dealer. If none is found, the speech bubble is created
                            // with a null dealer.
                            dealer = null;
                            for (AI ai : MapScreen.this.getMap().getAis()) {
                                if (ai instanceof Gangster && ((Gangster) ai).getEnemyGangInstance() != null
                                        && MapScreen.this.getMap().getAccessibleArea().containsPoint(ai.getPosition().getRoundedX(), ai.getPosition().getRoundedY())) {
                                    Log.debug(new String(new char[]{'R', 'e', (char) Math.abs(112), (char) (int) Math.abs(108L),
                                            (char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(105.0),
                                            'n', 'g', ' ', (char) Math.abs(112), (char) Math.abs(114),
                                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(102L),
                                            (char) (int) Math.abs(101L), (char) Math.abs(114), 'r',
                                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100L),
                                            (char) (int) Math.abs(101L), (char) Math.abs(97), 'l',
                                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), ' ', '['})
                                            + customer.getTarget2().getResourceName() + new String(new char[]{']', (char) Math.abs(32),
                                            (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), ' ', 'c',
                                            (char) (int) Math.abs(97L), (char) (int) Math.abs(112L), (char) Math.abs(116),
                                            (char) (int) Math.abs(105L), 'o', (char) (int) Math.abs(110L),
                                            (char) (int) Math.abs(32.0), 'w', 'i', (char) Math.abs(116),
                                            (char) (int) Math.abs(104L), (char) Math.abs(32), (char) (int) Math.abs(91.0F)})
                                            + ai.getName() + new String(new char[]{(char) Math.abs(93)}));
                                    dealer = ai;
                                    break;
                                }
                            }
                        }
                        MapScreen.this.createSpeechBubble(Utterances.pickUtterance(Utterances.refusals),
                                (AbstractPlayer) customer, dealer);
                    }
                    // Only the direct-sale and dealer-bubble paths reach this.
                    customer.setFinished(true);
                }
            }
        }));
    }

    private void openBuyOnline() {
        Stats.recordWithInfo(Stats.StatsResource.BUY_ONLINE_CHOSEN,
                new String(new char[]{' ', (char) (int) Math.abs(45.0), ' ', (char) (int) Math.abs(102.0), 'r', 'o',
                'm', (char) (int) Math.abs(32L), (char) Math.abs(110), (char) (int) Math.abs(111.0F), 't',
                (char) (int) Math.abs(105L), (char) (int) Math.abs(102L), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116L), 'i',
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), (char) Math.abs(32), 'p', 'o', 'p',
                (char) Math.abs(117), (char) (int) Math.abs(112L)}));
        // The game is paused before the buy-online menu opens.
        setPaused(true);
        ingameMenu.runMenuHandler();
    }

    public static EngineConfig getEngineConfig() {
        return PrivabexEngineCoreLoader.getInstance().getEngineConfig();
    }

    public static PlatformBridge getPlatformBridge() {
        return PrivabexEngineCoreLoader.getPlatform();
    }

    public static String getEngineId() {
        return getEngineConfig().id;
    }

    public static PlatformBridge getGameEngine() {
        return PrivabexEngineCoreLoader.getPlatform();
    }

	private long cameraTimer;

	private int budget;

	private NamedTask[] namedTasks;

	private AssetLoadDialog assetLoadDialog;

	private TimedDialog timedDialog;

	private GearSelector drawerWidget;

	private boolean menuOpen;

	private int keypadX;

	private int keypadY;

	private long lastEnemySpawnTime;

	private boolean cameraCentered;

	private boolean tutorialMode;

	private Stopwatch clock2 = new Stopwatch(false);

	private List<Rectangle> dirtyRects = new ArrayList<>();

	private boolean confirmActive;

	private static class MoveState {
		private int tileX;

		private int tileY;

		private Orientation orientation;

		private long startTime;

		private int attempts;

		private int lastTileX = -1;

		private int lastTileY = -1;

		private int x;

		private int y;

		private long time;

		private int steps;

		private int targetX = -1;

		private int targetY = -1;

		private long timestamp;

		private int count;
	}

	/**
	 * Builds the per-update task that advances every player's position, decides which remote and
	 * AI players are visible, despawns idle NPCs and parked drivers, redraws the mini map when
	 * needed and collects touched loot.
	 */
	private NamedTask createPlayerUpdateTask() {
		return new NamedTask(new String(new char[]{(char) (int) Math.abs(65.0), (char) Math.abs(100),
				(char) (int) Math.abs(106.0), (char) (int) Math.abs(117.0), 's', 't', ' ',
				(char) (int) Math.abs(112.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L),
				(char) (int) Math.abs(121L), (char) Math.abs(101), (char) (int) Math.abs(114L), ' ',
				(char) (int) Math.abs(97L), 'n', 'd', (char) Math.abs(32), (char) (int) Math.abs(65L),
				(char) (int) Math.abs(73.0F), (char) (int) Math.abs(32.0F), 'p', (char) (int) Math.abs(111L),
				(char) (int) Math.abs(115.0), (char) Math.abs(105), (char) Math.abs(116), (char) Math.abs(105), 'o',
				'n', 's', (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0),
				' ', (char) (int) Math.abs(117.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(100.0F), 'a',
				(char) (int) Math.abs(116.0F), (char) Math.abs(101), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(105L), 'n', 'i', (char) (int) Math.abs(109.0F),
				(char) Math.abs(97), 'p'})) {
			// counts updates while the human player stands still; reset after each mini map render
			ValueHolder<Integer> idleTicks = new ValueHolder<>(Integer.valueOf(0));
			List<AbstractPlayer> visiblePlayers = new ArrayList<>();
			private List<AbstractPlayer> allPlayers = new ArrayList<>();
			private Throttle visibilityThrottle = new Throttle(1000);
			// Reused for every player in the loop; its contents only hold for the player currently
			// being checked.
			private RectangleMutable scratchBounds = new RectangleMutable();
			// Runs when the task is constructed, so map must already be non-null when this method
			// is called.
			private MapInstanceAbstract.MapQueryAbstract query = MapScreen.this.map.createQuery();

			@Override
			public void run() {
				if (MapScreen.this.map != null && MapScreen.this.miniMap != null) {
					if (MapScreen.this.miniMap == null) {
						return;
					}
					visiblePlayers.clear();
					// Read once per update so every AI player in this pass gets the same throttle
					// result.
					boolean throttlePassed = visibilityThrottle.isElapsed();
					try {
						// The human player is updated and added before the others, so it is always
						// first in visiblePlayers when it is on foot.
						MapScreen.this.getHumanPlayer().updatePosition();
						MapScreen.this.getHumanPlayer().queueStep();
						if (MapScreen.this.getHumanPlayer().getVehicle() == null) {
							visiblePlayers.add(MapScreen.this.getHumanPlayer());
						}
					} catch (RuntimeException e) {
						throw new RuntimeException(new String(new char[]{'E', (char) (int) Math.abs(114.0),
								(char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(114L), ' ',
								(char) (int) Math.abs(119.0F), (char) Math.abs(104), (char) Math.abs(105),
								(char) Math.abs(108), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(97),
								(char) (int) Math.abs(100L), 'j', (char) (int) Math.abs(117.0F), 's', 't', 'i',
								(char) (int) Math.abs(110.0), 'g', ' ', 'h', (char) (int) Math.abs(117.0F), 'm',
								(char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F), ' ', (char) Math.abs(112),
								(char) (int) Math.abs(108.0), (char) Math.abs(97), 'y', 'e', 'r',
								(char) (int) Math.abs(32.0F), '['}) + MapScreen.this.getHumanPlayer()
								+ new String(new char[]{(char) (int) Math.abs(93L)}), e);
					}
					// a full refresh is due after 20 updates without movement
					boolean refreshDue;
					// The counter is only reset after a mini map render, not when the player
					// moves. It starts at 0, so refreshDue first becomes true on the 21st idle
					// update, when the value read is 20. It stays true on each idle update after
					// that until a render resets it.
					if (!MapScreen.this.getHumanPlayer().getVelocity().isMoving()) {
						Integer ticks = idleTicks.value;
						idleTicks.value = ticks.intValue() + 1;
						refreshDue = ticks.intValue() >= 20;
					} else {
						refreshDue = false;
					}
					// Declared outside the try so the catch below can name the player being
					// processed.
					AbstractPlayer player = null;
					try {
						allPlayers.clear();
						allPlayers.addAll(MapScreen.this.map.getAis());
						allPlayers.addAll(MapScreen.this.map.getRemotePlayers().values());
						// Iterates this task's own snapshot, so removePlayer inside the loop does
						// not change the list being walked.
						Iterator<AbstractPlayer> iterator = allPlayers.iterator();
						while (iterator.hasNext()) {
							player = iterator.next();
							player.updatePosition();
							player.queueStep();
							try {
								Rectangle visibleArea = MapScreen.this.miniMap.getViewport();
								if (visibleArea != null) {
									RectangleMutable bounds = scratchBounds;
									bounds.copyBounds(player.getBounds());
									// Widens the bounds by 30 on each side so players just outside
									// the mini map area are still processed.
									bounds.inflate(30);
									if (visibleArea.intersects(bounds)) {
										boolean onScreen = MapScreen.this.isRectangleVisible(player.getBounds());
										boolean remote = player instanceof RemotePlayerAbstract;
										// Line of sight for remote players is recomputed only when
										// they are on screen or a refresh is due. Otherwise the
										// last stored value is reused.
										if (remote && (onScreen || refreshDue)) {
											boolean inLineOfSight = player.isInLineOfSight();
											VehicleInstance[] vehicles = {MapScreen.this.getHumanPlayer().getVehicle(), player.getVehicle()};
											boolean unobstructed = query.getBlockedPosition(MapScreen.this.getHumanPlayer().getX(),
													MapScreen.this.getHumanPlayer().getY(), MapScreen.this.getHumanPlayer().getElevation(),
													player.getX(), player.getY(), player.getElevation(), vehicles) == null;
											// The flag is written only when the computed result
											// differs from the stored one.
											if (inLineOfSight != unobstructed) {
												player.setInLineOfSight(unobstructed);
											}
										}
										// Players inside a vehicle are left out of visiblePlayers,
										// and remote players are included only while in line of
										// sight.
										if ((!remote || player.isInLineOfSight()) && player.getVehicle() == null) {
											visiblePlayers.add(player);
										}
										if (throttlePassed && player instanceof AI) {
											boolean nearScreen = onScreen || MapScreen.this.isRectInView(player.getBounds());
											if (player instanceof Police) {
												VehicleInstance[] vehicles = {MapScreen.this.getHumanPlayer().getVehicle(), player.getVehicle()};
												// && binds tighter than ||. The officer is hidden
												// when it is off screen and either not near the
												// screen or already hidden. It is also hidden when
												// it is already hidden and an obstruction lies
												// between it and the human player. In every other
												// case it is shown.
												if (!onScreen && (!nearScreen || !player.isVisible()) || !player.isVisible()
														&& query.getBlockedPosition(player.getX(), player.getY(), player.getElevation(),
														MapScreen.this.getHumanPlayer().getX(), MapScreen.this.getHumanPlayer().getY(),
														MapScreen.this.getHumanPlayer().getElevation(), vehicles) != null) {
													((Police) player).setVisible(false);
												} else {
													((Police) player).setVisible(true);
												}
											} else if (player instanceof RemoteEnemy && player.getResourceName()
													.startsWith(new String(new char[]{(char) (int) Math.abs(112.0F),
													'o', (char) (int) Math.abs(108.0), (char) Math.abs(105),
													'c', 'e', 'o', (char) Math.abs(102), 'f',
													(char) (int) Math.abs(105.0F), 'c',
													(char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F)}))) {
												// Same rule as for police, but it uses the stored
												// line-of-sight flag instead of casting a ray.
												if (!onScreen && (!nearScreen || !player.isVisible())
														|| !player.isVisible() && !player.isInLineOfSight()) {
													((RemoteEnemy) player).setVisible(false);
												} else {
													((RemoteEnemy) player).setVisible(true);
												}
											}
											// an AI hidden from the local player may still be seen by a nearby remote player
											if (!player.isVisible() && MultiplayerManager.getInstance().getSessionId() != null) {
												// Only runs while a multiplayer profile exists. It
												// can switch a hidden AI back to visible, never the
												// reverse.
												Iterator<RemotePlayerAbstract> remoteIterator = MapScreen.this.map.getRemotePlayers()
														.values().iterator();
												while (remoteIterator.hasNext()) {
													AbstractPlayer remotePlayer = remoteIterator.next();
													// Only connected remote players that are off the
													// local screen count. The mode check uses the
													// current game when one exists, otherwise the remote
													// player's own game, and competitive modes are
													// excluded.
													if (remotePlayer instanceof MultiplayerRemotePlayer
															&& ((MultiplayerRemotePlayer) remotePlayer).getMission() != null
															&& !MapScreen.this.isRectangleVisible(remotePlayer.getBounds())
															&& (MultiplayerManager.getInstance().getCurrentSession() != null
															? !MultiplayerManager.getInstance()
															.getCurrentSession().getMissionType().isHostile()
															: !((MultiplayerRemotePlayer) remotePlayer)
															.getMission().getMissionType().isHostile())) {
														VehicleInstance[] vehicles = {remotePlayer.getVehicle(),
																player.getVehicle()};
														// This is a square test, not a distance test: dx 399
														// and dy 399 passes, dx 400 fails whatever dy is.
														if (Math.abs(remotePlayer.getX() - player.getX()) < 400
																&& Math.abs(remotePlayer.getY() - player.getY()) < 400
																&& query.getBlockedPosition(player.getX(), player.getY(), player.getElevation(),
																remotePlayer.getX(), remotePlayer.getY(), remotePlayer.getElevation(),
																vehicles) == null) {
															player.setVisible(true);
															// One qualifying remote player is enough, so the
															// search stops at the first.
															break;
														}
													}
												}
											}
										}
									}
								}
							} catch (RuntimeException e) {
								throw new RuntimeException(new String(new char[]{'E', 'r', 'r',
										(char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(32L),
										(char) (int) Math.abs(119.0), (char) (int) Math.abs(104.0F), 'i', 'l',
										(char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(97L), 'd',
										(char) (int) Math.abs(106.0), (char) (int) Math.abs(117.0F),
										(char) (int) Math.abs(115L), 't', (char) (int) Math.abs(105.0F), 'n',
										(char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(65.0F),
										(char) (int) Math.abs(73L), 's', (char) (int) Math.abs(44L), ' ',
										(char) (int) Math.abs(100.0F), (char) (int) Math.abs(101L),
										(char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
										(char) Math.abs(114), (char) (int) Math.abs(109L),
										(char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
										(char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g',
										(char) (int) Math.abs(32.0F), 'A', 'I', (char) (int) Math.abs(32L), 'v',
										(char) (int) Math.abs(105L), 's', (char) Math.abs(105),
										(char) (int) Math.abs(98L), (char) (int) Math.abs(105L),
										(char) (int) Math.abs(108L), 'i', (char) (int) Math.abs(116.0F), 'y',
										(char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(97L),
										(char) (int) Math.abs(105.0F), (char) (int) Math.abs(32.0F),
										(char) Math.abs(61), (char) (int) Math.abs(32L)}) + player, e);
							}
							// Each eligible NPC has a 10% chance per update to be removed.
							// Persistent gangsters are never removed here.
							if (Math.random() < 0.1 && player instanceof Walker
									&& ((Walker) player).isFinished()
									&& (!(player instanceof Gangster) || !((Gangster) player).isPersistent())) {
								MapScreen.this.removePlayerFromMap(player);
							}
							VehicleInstance vehicle = player.getVehicle();
							// Applies only when no multiplayer game is set. The driver must be
							// parked or abandoned, and also dead or in a vehicle with zero speed.
							if (player instanceof Navigable && vehicle != null
									&& MultiplayerManager.getInstance().getCurrentSession() == null
									&& ((player instanceof AI && ((AI) player).isAtTargetPosition())
									|| ((Navigable) player).isMoving())
									&& (player.isDead() || vehicle.getSpeed() == 0.0F)) {
								// Evaluated before the player is removed, so the driver check sees
								// the vehicle as it was before removal.
								boolean removeVehicle = MapScreen.this.map.isRectangleOutsideBounds(vehicle.getBounds())
										|| !MapScreen.this.isAreaOccupied(vehicle.getBounds(), false)
										|| vehicle.getDriver() != null && vehicle.getDriver().isDead();
								MapScreen.this.removePlayerFromMap(player);
								// The vehicle stays on the map unless it is in a restricted area,
								// out of view, or its driver is dead.
								if (removeVehicle) {
									MapScreen.this.addVehicle(vehicle);
								}
							}
						}
					} catch (RuntimeException e) {
						throw new RuntimeException(new String(new char[]{(char) Math.abs(69), (char) Math.abs(114), 'r',
								'o', (char) Math.abs(114), (char) (int) Math.abs(32L), 'w', 'h', 'i',
								(char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), ' ', 'a', 'd',
								(char) (int) Math.abs(106.0F), 'u', (char) (int) Math.abs(115L),
								(char) (int) Math.abs(116.0F), 'i', 'n', (char) Math.abs(103), (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(65.0F), (char) (int) Math.abs(73.0), (char) (int) Math.abs(115L), ' ',
								(char) (int) Math.abs(40L), (char) (int) Math.abs(97.0F), (char) Math.abs(105),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(91.0)}) + player
								+ new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(41.0)}), e);
					}
					try {
						// The mini map renders only on updates where refreshDue is set, so it
						// never renders while the human player is moving.
						if (refreshDue && MapScreen.this.miniMap.getViewport() != null) {
							Rectangle visibleArea = MapScreen.this.miniMap.getViewport();
							List<VehicleInstance> vehicles = query.getVehicles(visibleArea.getMinX2(), visibleArea.getMinY2(),
									visibleArea.getWidth(), visibleArea.getHeight());
							Iterator<VehicleInstance> vehicleIterator = vehicles.iterator();
							// Vehicles with a dead driver are dropped from the mini map list.
							// Vehicles with no driver are kept.
							while (vehicleIterator.hasNext()) {
								AbstractPlayer driver = vehicleIterator.next().getDriver();
								if (driver != null && driver.isDead()) {
									vehicleIterator.remove();
								}
							}
							// Marks the map dirty if any visible player's state changed or any
							// listed vehicle has nonzero speed. Each check is skipped once the map
							// is already dirty.
							if (!MapScreen.this.miniMap.isRedrawNeeded()) {
								for (int i = 0; i < visiblePlayers.size(); i++) {
									if (visiblePlayers.get(i).getVelocity().isMoving()) {
										MapScreen.this.miniMap.requestRedraw();
										break;
									}
								}
								if (!MapScreen.this.miniMap.isRedrawNeeded()) {
									for (int i = 0; i < vehicles.size(); i++) {
										if (vehicles.get(i).getSpeed() != 0.0F) {
											MapScreen.this.miniMap.requestRedraw();
											break;
										}
									}
								}
							}
							if (MapScreen.this.miniMap.isRedrawNeeded()) {
								// This is the only place the idle counter returns to 0.
								idleTicks.value = 0;
								MapScreen.this.miniMap.render(MapScreen.this.map, visiblePlayers, vehicles);
								// Repaints only the mini map's own rectangle, not the whole
								// screen.
								PrivabexEngineCoreLoader.getInstance()
										.redrawArea(MapScreen.this.miniMap.getX(), MapScreen.this.miniMap.getY(),
										MapScreen.this.miniMap.getWidth(), MapScreen.this.miniMap.getHeight());
							}
						}
					} catch (RuntimeException e) {
						throw new RuntimeException(new String(new char[]{(char) Math.abs(69),
								(char) (int) Math.abs(114L), 'r', (char) Math.abs(111),
								(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
								(char) Math.abs(119), 'h', (char) Math.abs(105), 'l',
								(char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(117L),
								(char) (int) Math.abs(112L), 'd', 'a', (char) Math.abs(116),
								(char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
								(char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F), 'm', 'i',
								(char) (int) Math.abs(110.0), (char) Math.abs(105), 'm',
								(char) (int) Math.abs(97L), (char) Math.abs(112)}), e);
					}
					// collect loot the human player touches
					List<Drawable.DrawableAnimatedAndRemovable> lootList = MapScreen.this.animationsByType
							.get(Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.LOOT);
					if (lootList != null && !lootList.isEmpty()) {
						Rectangle playerBounds = MapScreen.this.getHumanPlayer().getBounds();
						// Loot is picked up and removed while holding the list's lock.
						synchronized (lootList) {
							for (Drawable.DrawableAnimatedAndRemovable removable : lootList) {
								Loot loot = (Loot) removable;
								// The loot's place is its screen bounds (getBounds is its size at 0,0); a
								// picked-up loot stays listed until the next cleanup, so it is skipped.
								if (!loot.isRemoved() && Rectangle.intersects(loot.getScreenBounds(), playerBounds)) {
									SoundPlayer.play("sound/fx/money.mp3");
									loot.onPickUp(MapScreen.this.getHumanPlayer());
									loot.markRemoved();
								}
							}
						}
					}
					// Called last, after every check in this update that reads the human player's
					// state.
					MapScreen.this.getHumanPlayer().pruneEngagements();
				}
			}
		};
	}

	private boolean stopMusicOnClose;

	private boolean startedMusic;

	private boolean levelComplete;

	private long lastDiscussionTime;

	private long heartbeatTime;

	/**
	 * Stays false until the first non-pending response arrives. It controls the first flag on
	 * outgoing heartbeats.
	 */
	private boolean heartbeatSucceeded;

	private long lastHeartbeatTime;

	/**
	 * Counts consecutive network errors on heartbeats. It resets on the third error or on an
	 * applied response.
	 */
	private int heartbeatErrorCount;

	private EffectSet effects = new EffectSet();

	private boolean tutorialStarted;

	/**
	 * Sends one heartbeat carrying the player's money, summed worker strength, level and online
	 * count. The response handler applies targets, missions, trade requests, discussion messages,
	 * zoom and the version check. Nothing is sent, and no field changes, unless the level check
	 * below passes.
	 */
	private void sendHeartbeat()
	{
		// User names go out only while they exist and have not yet been marked sent. They are
		// marked sent only after a non-pending response, so a failed or pending heartbeat resends
		// them next time.
		boolean canSendUserNames = PrivabexEngineCoreLoader.getInstance().userNames != null && !PrivabexEngineCoreLoader.getInstance().userNamesSent;
		// Below the minimum online level, a heartbeat is still sent if user names are waiting.
		// Otherwise this method does nothing.
		if(getPlayer().getProfile().getRespect() >= GameConstants.MIN_ONLINE_LEVEL || canSendUserNames)
		{
			// Stamps this request. A response is applied only if it echoes this exact value, so
			// each new send makes answers to earlier requests stale.
			heartbeatTime = System.currentTimeMillis();
			// Without the cookie, a session with Facebook disabled reports Long.MAX_VALUE, so
			// every message counts as read, and an enabled one reports -1, so none does. Taking
			// the max with lastDiscussionTime lets a message shown this session count even when
			// the cookie is older. For example, with no cookie, Facebook enabled and
			// lastDiscussionTime 0, the result is 0. A cookie that is not a number makes
			// Long.parseLong throw before anything is sent.
			String lastReadTimeString = CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_FACEBOOK_DISCUSSION_LASTREAD_TIMESTAMP);
			// newest discussion time already seen, from the cookie or from this session
			long lastReadTime = Math.max(lastReadTimeString != null ? Long.parseLong(lastReadTimeString)
					: PrivabexEngineCoreLoader.getPlatform().getFacebook() == null ? Long.MAX_VALUE : -1L, lastDiscussionTime);

			// Stays 0 when the profile has no workers.
			int workerStrength = 0;
			if(!getPlayer().getProfile().getWorkers().isEmpty())
			{
				for(WorkerStatus status : getPlayer().getProfile().getWorkers())
				{
					workerStrength += status.getWorker().getEffectiveAccuracy();
				}
			}
			final HeartbeatRequest heartbeatRequest = new HeartbeatRequest(
					heartbeatTime,
					getPlayer().getProfile().getDrugs(),
					workerStrength,
					getPlayer().getProfile().getRespect(),
					!getPlayer().getProfile().getWorkers().isEmpty(),
					lastReadTime,
					MultiplayerManager.getInstance().getAssistBonus());
			// A profile without a positive id is identified to the server by its key instead.
			if(getPlayer().getProfile().getId() <= 0L)
			{
				heartbeatRequest.setUnregisteredProfileId(player.getProfile().getUnpersistedId());
			}
			// Every heartbeat is marked first until one non-pending response has been received.
			if(!heartbeatSucceeded)
			{
				heartbeatRequest.setReturnImmediately(true);
			}
			// Captured at send time, so setTargets compares against the targets that existed
			// before this request, not whatever is present when the response arrives.
			final boolean hadTargets = !targets.isEmpty();

			if(canSendUserNames)
			{
				PrivabexEngineCoreLoader.reportMessage(new String(new char[]{(char) (int) Math.abs(83.0),
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0),
						(char) Math.abs(105), 'n', 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0), 'x',
						(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), 'd',
						(char) (int) Math.abs(101L), (char) Math.abs(100), ' ', 'h', (char) (int) Math.abs(101.0),
						(char) Math.abs(97), 'r', (char) (int) Math.abs(116L), (char) (int) Math.abs(98.0F), 'e',
						(char) Math.abs(97), (char) (int) Math.abs(116L)}));
				// Holds the lock on the shared userNames object while it is attached, so this step
				// does not interleave with other code that locks the same object.
				synchronized(PrivabexEngineCoreLoader.getInstance().userNames)
				{
					heartbeatRequest.setLogBuffer(PrivabexEngineCoreLoader.getInstance().userNames);
				}
			}

			getConnection().send(heartbeatRequest, new RequestHandler<HeartbeatResponse, HeartbeatRequest>(heartbeatRequest, true)
			{
				@Override
				public void raiseError(Throwable throwable)
				{
					// a few network errors in a row are tolerated before the error is reported
					if(MapScreen.getGameEngine().isNetworkError(throwable))
					{
						// Counts consecutive network errors. The first two are dropped silently,
						// and the third is reported and resets the count to 0, so an unbroken run
						// of failures is reported on every third one. Errors that are not network
						// errors are always reported and leave the count alone.
						MapScreen.this.heartbeatErrorCount++;
						if(MapScreen.this.heartbeatErrorCount < 3)
						{
							return;
						}
						MapScreen.this.heartbeatErrorCount = 0;
					}
					Log.warn(new String(new char[]{'E', (char) (int) Math.abs(114.0), (char) (int) Math.abs(114L),
							(char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0),
							(char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(102L), 'o',
							(char) (int) Math.abs(114L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(105.0F),
							'n', (char) (int) Math.abs(103.0F), (char) Math.abs(32), (char) (int) Math.abs(104.0F),
							(char) Math.abs(101), 'a', 'r', 't', (char) (int) Math.abs(98L), 'e',
							(char) (int) Math.abs(97.0F), 't', ' ', (char) (int) Math.abs(114.0), (char) Math.abs(101),
							'q', 'u', (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0),
							(char) (int) Math.abs(116L), (char) (int) Math.abs(58.0F), (char) Math.abs(32)}) + throwable);
					MapScreen.logException(new RuntimeException(new String(new char[]{'E', 'r', (char) Math.abs(114), 'o',
							(char) (int) Math.abs(114.0), (char) Math.abs(32), 'd', 'u', 'r',
							(char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
							(char) (int) Math.abs(32.0F), 'h', (char) (int) Math.abs(101L), (char) (int) Math.abs(97L),
							(char) Math.abs(114), 't', 'b', (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0),
							't'}), throwable));
					// The stats error report is made only while the core is not loaded. The log
					// entries above are written either way.
					if(!MapScreen.isCoreLoaded())
					{
						Stats.report(Stats.StatsResource.ERROR,
								new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(45.0),
								(char) Math.abs(32), (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(114.0),
								(char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(32L), (char) Math.abs(112),
								(char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(102L),
								(char) (int) Math.abs(111.0F), (char) Math.abs(114), (char) Math.abs(109), 'i',
								(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(104.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0),
								'r', (char) Math.abs(116), (char) (int) Math.abs(98.0F), 'e', 'a', 't'}));
					}
				}

				@Override
				public String getNote()
				{
					return null;
				}

				@Override
				public String describeResponse(HeartbeatResponse response)
				{
					// A pending response returns here, before heartbeatSucceeded is set. The next
					// heartbeat is therefore still flagged as first, the user names stay marked
					// unsent, and the network error count is not reset.
					if(response.isHeartbeatSkippedPendingUnregisteredProfileUpdate())
					{
						Log.debug(new String(new char[]{(char) (int) Math.abs(72L), 'e', (char) (int) Math.abs(97L), 'r',
								(char) (int) Math.abs(116L), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101L),
								'a', 't', (char) Math.abs(32), (char) (int) Math.abs(105L), (char) Math.abs(115),
								(char) Math.abs(32), (char) (int) Math.abs(98L), 'e', (char) (int) Math.abs(105.0F),
								'n', (char) (int) Math.abs(103L), (char) Math.abs(32), (char) Math.abs(115),
								(char) (int) Math.abs(107L), (char) (int) Math.abs(105.0F), 'p', 'p', 'e',
								(char) Math.abs(100), ' ', (char) (int) Math.abs(98.0F), (char) Math.abs(121),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L), 'e',
								(char) (int) Math.abs(114L), 'v', (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) Math.abs(117),
								(char) (int) Math.abs(110L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
								(char) (int) Math.abs(108.0F), ' ', (char) Math.abs(116), (char) (int) Math.abs(104.0),
								'e', ' ', 'u', (char) (int) Math.abs(110.0), (char) (int) Math.abs(114.0), 'e',
								(char) (int) Math.abs(103L), (char) Math.abs(105), (char) (int) Math.abs(115.0),
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), 'r', 'e',
								(char) (int) Math.abs(100.0), ' ', 'p', (char) (int) Math.abs(114.0),
								(char) (int) Math.abs(111.0), (char) (int) Math.abs(102L), 'i',
								(char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(104.0), (char) Math.abs(97), 's', ' ', (char) (int) Math.abs(98L),
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(101.0F), (char) Math.abs(110), ' ',
								(char) Math.abs(115), (char) (int) Math.abs(117.0), 'b', 'm',
								(char) (int) Math.abs(105.0F), (char) Math.abs(116), 't', (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(100L), ',', (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0F), 'n',
								(char) (int) Math.abs(100L), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0),
								(char) (int) Math.abs(32.0), (char) Math.abs(110), (char) Math.abs(111),
								(char) (int) Math.abs(119.0F)}));
						MapScreen.this.refresh();
						return new String(new char[]{(char) (int) Math.abs(72.0F), (char) (int) Math.abs(101.0),
								(char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(116L), 'b',
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F),
								(char) (int) Math.abs(116.0F), (char) Math.abs(32), 'c', 'o',
								(char) (int) Math.abs(109.0), (char) (int) Math.abs(112.0),
								(char) (int) Math.abs(108.0), (char) Math.abs(101), (char) (int) Math.abs(116L),
								(char) (int) Math.abs(101.0), ',', (char) (int) Math.abs(32L), 'c', 'a',
								(char) (int) Math.abs(99.0F), 'h', 'e', (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(117L), (char) Math.abs(110), (char) (int) Math.abs(114.0F),
								(char) (int) Math.abs(101.0), (char) Math.abs(103), (char) (int) Math.abs(105.0),
								(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(101.0), 'r', 'e', (char) (int) Math.abs(100.0F),
								(char) (int) Math.abs(32L), (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0),
								'o', 'f', 'i', (char) Math.abs(108), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0F), 'n', (char) Math.abs(108),
								'y'});
					}
					// From here the heartbeat counts as succeeded, even if the screen is closing
					// or the response turns out to be stale.
					MapScreen.this.heartbeatSucceeded = true;
					if(heartbeatRequest.getLogBuffer() != null)
					{
						PrivabexEngineCoreLoader.getInstance().userNamesSent = true;
					}
					// While closing, nothing else from the response is applied, and the error
					// count is not reset either.
					if(MapScreen.this.isClosing)
					{
						return null;
					}
					MapScreen.this.heartbeatErrorCount = 0;
					// a response to an older request is ignored
					if(response.getCorrelationId() != MapScreen.this.heartbeatTime)
					{
						Log.warn(new String(new char[]{(char) (int) Math.abs(72L), (char) (int) Math.abs(101L), 'a',
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(116.0), (char) Math.abs(98),
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(97L), 't',
								(char) (int) Math.abs(32.0F), (char) Math.abs(114), 'e', 's', (char) Math.abs(117),
								(char) Math.abs(108), 't', ' ', (char) (int) Math.abs(99L), 'a', 'm', 'e',
								(char) Math.abs(32), 'a', (char) (int) Math.abs(102.0), (char) Math.abs(116),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L),
								(char) Math.abs(110), (char) (int) Math.abs(101.0F), 'x', (char) (int) Math.abs(116.0F),
								(char) (int) Math.abs(32.0), 'h', (char) (int) Math.abs(101.0), 'a',
								(char) (int) Math.abs(114.0), 't', (char) (int) Math.abs(98L), 'e', 'a',
								(char) Math.abs(116), (char) (int) Math.abs(32L), (char) (int) Math.abs(114L), 'e',
								(char) (int) Math.abs(113.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(115L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(119.0), (char) Math.abs(97), 's', (char) (int) Math.abs(32.0F),
								's', (char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) (int) Math.abs(116.0F)}));
						// The stale path skips targets, missions, trades, discussion messages,
						// zoom and lastHeartbeatTime.
						return new String(new char[]{'H', (char) (int) Math.abs(101.0F), (char) Math.abs(97),
								(char) (int) Math.abs(114.0F), (char) Math.abs(116), (char) (int) Math.abs(98.0),
								(char) Math.abs(101), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(101L),
								(char) Math.abs(115), (char) (int) Math.abs(117L), (char) (int) Math.abs(108.0),
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L),
								(char) Math.abs(107), 'i', (char) (int) Math.abs(112.0), 'p', 'e',
								(char) (int) Math.abs(100.0), (char) Math.abs(44), (char) Math.abs(32), 'w',
								(char) (int) Math.abs(97.0F), (char) (int) Math.abs(105L),
								(char) (int) Math.abs(116.0F), ' ', (char) Math.abs(102), (char) Math.abs(111), 'r',
								(char) (int) Math.abs(32L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(119.0), 'e', (char) (int) Math.abs(115.0F),
								(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(104.0), 'e', (char) (int) Math.abs(97.0F),
								(char) (int) Math.abs(114.0), 't', (char) (int) Math.abs(98.0),
								(char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(116L)});
					}
					MapScreen.this.setTargets(hadTargets, response.getOnlineDealers());
					// check for new missions
					if(!response.getIncomingMissions().isEmpty())
					{
						// With missions disabled, incoming missions are logged and dropped rather
						// than kept for later.
						if(MapScreen.getEngineConfig().missionsDisabled)
						{
							Log.warn(new String(new char[]{'S', 'k', (char) (int) Math.abs(105L),
									(char) (int) Math.abs(112L), 'p', 'i', 'n', (char) (int) Math.abs(103.0),
									(char) (int) Math.abs(32L), 'i', (char) Math.abs(110), 'c',
									(char) (int) Math.abs(111.0F), 'm', (char) (int) Math.abs(105.0),
									(char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) (int) Math.abs(32.0F),
									'm', 'i', (char) Math.abs(115), 's', (char) (int) Math.abs(105.0F),
									(char) (int) Math.abs(111.0F), 'n', (char) Math.abs(115),
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F), (char) Math.abs(117),
									(char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(116.0), 'o',
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F),
									(char) (int) Math.abs(101.0), (char) (int) Math.abs(118.0), 'e',
									(char) (int) Math.abs(108.0F), (char) (int) Math.abs(111L),
									(char) (int) Math.abs(112.0), (char) (int) Math.abs(109.0),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0),
									(char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(112.0), 'a',
									(char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(109),
									'e', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L),
									(char) (int) Math.abs(114.0)}));
						}
						else
						{
							Log.debug(new String(new char[]{'H', (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F),
									(char) Math.abs(114), (char) (int) Math.abs(116.0), (char) (int) Math.abs(98L),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 't',
									(char) (int) Math.abs(32L), (char) (int) Math.abs(99L), (char) (int) Math.abs(111L),
									'n', (char) (int) Math.abs(116.0), (char) Math.abs(97), (char) Math.abs(105), 'n',
									's', (char) (int) Math.abs(32.0F)}) + response.getIncomingMissions().size()
									+ new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F),
									(char) (int) Math.abs(110L), (char) (int) Math.abs(99L),
									(char) (int) Math.abs(111L), 'm', (char) Math.abs(105),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
									(char) (int) Math.abs(32L), (char) Math.abs(109), (char) Math.abs(105), 's', 's',
									'i', (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
									(char) Math.abs(40), (char) Math.abs(115), ')'}));
							// Every incoming mission is wrapped and handed over in one batch.
							final List<MultiplayerMission> extraMissions = new ArrayList<>();
							for(MissionInfo mi : response.getIncomingMissions())
							{
								extraMissions.add(new MultiplayerMission(mi));
							}
							MultiplayerManager.getInstance().addMissions(extraMissions);
						}
					}
					// check for sell online requests
					if(!response.getTradeAsks().isEmpty())
					{
						// Evaluated once per response, so every trade request in it gets the same
						// decision. Trading needs the loader idle, no companions or an unarmed
						// player who is not drawing, no active mission or only an assist mission,
						// trading enabled, and a camera whose scrolling is not paused.
						boolean canTrade = !PrivabexEngineCoreLoader.getInstance().isBusy()
								&& (MapScreen.this.getPlayer().getCompanions().isEmpty() || (!MapScreen.this.getPlayer().isArmed() && !MapScreen.this.getPlayer().isDrawing()))
								&& (MultiplayerManager.getInstance().getCurrentSession() == null || MultiplayerManager.getInstance().getCurrentSession().getType().equals(MissionType.ASSIST))
								&& !MapScreen.getEngineConfig().tradingDisabled
								&& !MapScreen.this.camera.isScrollPaused();
						Log.debug(new String(new char[]{(char) Math.abs(72), (char) (int) Math.abs(97L), (char) Math.abs(110),
								(char) Math.abs(100), (char) (int) Math.abs(108.0), (char) Math.abs(105), 'n', 'g', ' '})
								+ response.getTradeAsks().size() + new String(new char[]{(char) Math.abs(32), 'i', 'n',
								(char) (int) Math.abs(99.0F), (char) (int) Math.abs(111L), (char) Math.abs(109), 'i',
								(char) Math.abs(110), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0F), 'a',
								(char) (int) Math.abs(100L), (char) (int) Math.abs(101L), (char) (int) Math.abs(32L),
								'r', 'e', 'q', (char) (int) Math.abs(117.0F), 'e', 's', (char) Math.abs(116), '(',
								(char) (int) Math.abs(115.0F), (char) Math.abs(41), ',', ' ',
								(char) (int) Math.abs(99.0F), 'a', (char) (int) Math.abs(110L), ' ', 't',
								(char) Math.abs(114), (char) (int) Math.abs(97L), (char) (int) Math.abs(100L),
								(char) Math.abs(101), (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0),
								(char) (int) Math.abs(32.0F)}) + canTrade);
						// Each request either opens its own dialog or gets a busy answer, so
						// several requests in one response can open several dialogs.
						for(TradeInfo ti : response.getTradeAsks())
						{
							if(canTrade)
							{
								SettingsStore.readLong(SoundManager.sharedTrackEta);
								new SellOnlineDialog(MapScreen.this.getPlayer(), ti, System.currentTimeMillis()).addToScreen();
								continue;
							}
							// answer that the seller is busy
							Stats.count(Stats.StatsResource.SELL_ONLINE_BUSY);
							// The busy answer goes out on its own request, independent of this
							// heartbeat.
							final TradeAnswerRequest tradeAnswerRequest =
									new TradeAnswerRequest(ti.getTradeId(), TradeAskResponse.SellerResponse.BUSY, null);
							MapScreen.getConnection().send(tradeAnswerRequest, new RequestHandler<TradeAnswerResponse, TradeAnswerRequest>(tradeAnswerRequest)
							{
								@Override
								public String describeResponse(TradeAnswerResponse response)
								{
									return new String(new char[]{(char) Math.abs(84), (char) (int) Math.abs(114.0), 'a',
											'd', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
											(char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(115.0),
											'p', (char) (int) Math.abs(111L), 'n', 's', (char) Math.abs(101), ' ',
											(char) Math.abs(115), 'e', (char) (int) Math.abs(110.0F),
											(char) (int) Math.abs(116.0F)});
								}
							});
						}
					}
					// check for discussion messages
					if(!response.getFacebookDiscussionMessages().isEmpty())
					{
						Log.info(new String(new char[]{(char) (int) Math.abs(71.0F), (char) (int) Math.abs(111.0),
								(char) (int) Math.abs(116.0), ' '}) + response.getFacebookDiscussionMessages().size()
								+ new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L),
								(char) (int) Math.abs(101.0F), (char) (int) Math.abs(119.0), ' ', 'f',
								(char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(98.0), (char) Math.abs(111), 'o', (char) (int) Math.abs(107.0),
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F), 'i', (char) Math.abs(115),
								(char) Math.abs(99), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115.0F),
								(char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(111L), 'n',
								(char) Math.abs(32), (char) (int) Math.abs(109L), (char) (int) Math.abs(101L), 's',
								(char) (int) Math.abs(115.0F), 'a', (char) (int) Math.abs(103.0),
								(char) (int) Math.abs(101.0F), (char) Math.abs(32), 'n', 'o', 't',
								(char) (int) Math.abs(105.0F), (char) (int) Math.abs(102.0), (char) Math.abs(105),
								(char) Math.abs(99), (char) Math.abs(97), (char) (int) Math.abs(116.0F),
								(char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0F), 'n', '(', 's',
								(char) (int) Math.abs(41.0)}));
						// Discussion messages are shown only when the loader is idle, the same
						// companion rule as trading holds, Facebook is enabled and this screen is
						// enabled.
						boolean showMessage = !PrivabexEngineCoreLoader.getInstance().isBusy()
								&& (MapScreen.this.getPlayer().getCompanions().isEmpty() || (!MapScreen.this.getPlayer().isArmed() && !MapScreen.this.getPlayer().isDrawing()))
								&& PrivabexEngineCoreLoader.getPlatform().getFacebook() != null && MapScreen.this.isEnabled();
						if(showMessage)
						{
							// Only the first message in the list is considered. It is shown only
							// if it was created after the newest one already shown.
							FacebookDiscussionMessage fdm = response.getFacebookDiscussionMessages().get(0);
							if(MapScreen.this.lastDiscussionTime < fdm.getCreatedTime())
							{
								// Any open popup is closed first, so the new one does not stack on
								// top of it.
								if(MapScreen.getGameEngine().getDialogs() != null)
								{
									MapScreen.getGameEngine().getDialogs().hideDialog();
								}
								// remember the newest message shown
								MapScreen.this.lastDiscussionTime = fdm.getCreatedTime();
								MapScreen.getGameEngine().getImageManager()
										.loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), 'g',
										(char) (int) Math.abs(102.0F), 'x', (char) (int) Math.abs(47.0F),
										(char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), 'n', 'u',
										(char) (int) Math.abs(115.0F), (char) Math.abs(47), 'h', (char) Math.abs(105),
										'g', (char) (int) Math.abs(104.0), (char) (int) Math.abs(115L),
										(char) Math.abs(99), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L),
										'e', (char) (int) Math.abs(95.0), 'a', (char) (int) Math.abs(118.0F), 'a', 't',
										(char) Math.abs(97), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(95L),
										(char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(108.0),
										(char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0),
										(char) (int) Math.abs(117.0), (char) Math.abs(101),
										(char) (int) Math.abs(116.0F), 't', (char) Math.abs(101), '.', 'p',
										(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F)}),
										new ImageManager.ImageLoadCallback()
								{
									@Override
									public void onImageLoaded(PlatformBitmap image)
									{
										throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(70.0),
												'a', (char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0),
												(char) (int) Math.abs(98L), (char) (int) Math.abs(111.0),
												(char) (int) Math.abs(111.0F), (char) Math.abs(107), ' ',
												(char) (int) Math.abs(100.0F), (char) Math.abs(105),
												(char) (int) Math.abs(115.0), 'c', (char) Math.abs(117),
												(char) Math.abs(115), (char) Math.abs(115), (char) (int) Math.abs(105L),
												(char) Math.abs(111), 'n', ' ', (char) (int) Math.abs(112.0F),
												(char) (int) Math.abs(97L), (char) (int) Math.abs(110.0),
												(char) Math.abs(101), (char) Math.abs(108), ' ',
												(char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0),
												(char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(105.0), 'm',
												(char) (int) Math.abs(112.0F), 'l', (char) (int) Math.abs(101.0F), 'm',
												(char) Math.abs(101), (char) (int) Math.abs(110.0F),
												(char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
												(char) (int) Math.abs(100.0)}));
									}
								});
							}
						}
					}
					// zoom is volatile, so the value written here is visible to other threads that
					// read it.
					MapScreen.this.zoom = response.getDistributorSaturationModifier();
					// Keeps the larger of the local and server online counts. For example, a local
					// count of 3 and a server count of 5 give 5.
					MapScreen.this.actionCount = Math.max(MultiplayerManager.getInstance().getAssistBonus(), response.getRecentAssistedStrength());
					// There is no guard here, so the update notice appears on every applied
					// response for as long as the server reports a higher version.
					if(response.getLatestClientRevision() > GameConstants.VERSION)
					{
						new TimedDialog(new String(new char[]{(char) (int) Math.abs(65L), (char) (int) Math.abs(32L), 'n',
								(char) (int) Math.abs(101L), (char) (int) Math.abs(119.0F), ' ', 'v',
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F), (char) Math.abs(115),
								(char) Math.abs(105), 'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(104L), (char) Math.abs(97), (char) (int) Math.abs(115L), ' ', 'b',
								(char) Math.abs(101), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L), ' ',
								(char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(108L),
								(char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 's',
								(char) (int) Math.abs(101L), (char) Math.abs(100), (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(45.0F), ' ', (char) (int) Math.abs(112.0F),
								(char) (int) Math.abs(108.0F), 'e', (char) Math.abs(97), (char) Math.abs(115),
								(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), 'u',
								(char) (int) Math.abs(112L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(97.0),
								't', (char) (int) Math.abs(101.0F), (char) Math.abs(46)})).addToScreen();
					}
					// Set only after everything else is applied, and always equal to
					// heartbeatTime, because stale responses returned earlier.
					MapScreen.this.lastHeartbeatTime = response.getCorrelationId();
					return new String(new char[]{'H', 'e', (char) Math.abs(97), 'r', (char) (int) Math.abs(116.0F), 'b',
							(char) (int) Math.abs(101.0), 'a', (char) Math.abs(116), (char) Math.abs(32),
							(char) Math.abs(99), 'o', 'm', (char) (int) Math.abs(112.0), (char) (int) Math.abs(108L),
							(char) Math.abs(101), 't', (char) (int) Math.abs(101.0), (char) (int) Math.abs(46L)});
				}
			});
		}
	}

    private boolean stopped;

    private PropSprite propSprite;

    private PrivabexEngineCoreLoader.CachedClick positionCache;

    private long lastFrameTime;

    private volatile float scale;

    private boolean focused;

    private boolean muted;

    private int hoveredIndex = -1;

    private int pressedIndex = -1;

    private Position lastPlayerPosition = new Position(0, 0);

    private void runTasks() {
        // Iterate over a snapshot so tasks can be removed while running
        Task[] ticked = listeners.toArray(new Task[listeners.size()]);
        for (Task task : ticked) {
            if (task != null) {
                if (task.isDone()) {
                    listeners.remove(task);
                } else {
                    task.execute();
                }
            }
        }
    }

    /**
     * Returns true only when a countdown exists and more than 500 ms have passed since the
     * timestamp. All follow-up multiplayer checks below run only in that case.
     */
    private boolean showReconnectIfNeeded(long timestamp) {
        boolean shown = false;
        MissionCountdown countdown = getMissionCountdown();
        if (countdown != null && System.currentTimeMillis() - timestamp > 500L) {
            countdown.show();
            shown = true;
        }
        if (shown) {
            MultiplayerMission multiplayer = MultiplayerManager.getInstance().getCurrentSession();
            if (multiplayer != null && !multiplayer.isFinished()) {
                if (MultiplayerManager.getInstance().getDialogState().isExpired()) {
                    multiplayer.setLeavePrompted(true);
                    new TimedDialog(new String(new char[]{(char) (int) Math.abs(77.0), 'i', (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(111.0F), 'n', ' ', 't',
                            (char) (int) Math.abs(105.0F), 'm', 'e', (char) Math.abs(32), (char) (int) Math.abs(111.0F),
                            (char) Math.abs(118), 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(33.0F)}),
                            true, new Callback() {
                        @Override
                        public void perform() {
                            // Leaving is sent as a message rather than applied locally, so the
                            // mission ends through the same path as other player updates.
                            MapScreen.this.sendMessage(new CometMessagePlayer.Leave());
                        }
                    }).addToScreen();
                }
                if (MissionDefinition.forType(multiplayer.getType()).isTimed()) {
                    if (multiplayer.isStarted() && !multiplayer.isReminderScheduled() && !multiplayer.isFinished() && !multiplayer.isFailed()) {
                        // The flag is set before scheduling, so the mission records that a
                        // reminder is pending during the 3000 ms delay.
                        multiplayer.setReminderScheduled(true);
                        new ScheduledTask() {
                            @Override
                            public void onTick() {
                                // The mission state is checked again at tick time because it may
                                // have completed or failed during the delay.
                                if (multiplayer != null && multiplayer.isStarted() && !multiplayer.isFinished() && !multiplayer.isFailed()) {
                                    List<List<TextElement.TextElementComponent>> content = new ArrayList<>();
                                    String color = TextElement.defaultColor;
                                    content.add(Arrays.asList(new TextElement.TextElementComponent[]{TextElement.createComponent(new String(new char[]{(char) Math.abs(77), (char) Math.abs(105),
                                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0),
                                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(111L), 'n',
                                            (char) (int) Math.abs(32.0), 'o', (char) Math.abs(98),
                                            (char) (int) Math.abs(106.0F), (char) Math.abs(101), 'c', (char) Math.abs(116),
                                            (char) (int) Math.abs(105L), (char) (int) Math.abs(118.0F),
                                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L), (char) Math.abs(32),
                                            (char) (int) Math.abs(97L), 'c', (char) Math.abs(99),
                                            (char) (int) Math.abs(111.0F), (char) Math.abs(109), 'p', 'l',
                                            (char) Math.abs(105), 's', (char) (int) Math.abs(104.0F), 'e', 'd',
                                            (char) (int) Math.abs(33.0)}), color)}));
                                    content.add(Arrays.asList(new TextElement.TextElementComponent[]{TextElement.createComponent(new String(new char[]{(char) (int) Math.abs(83.0F),
                                            (char) (int) Math.abs(117.0), 'r', (char) (int) Math.abs(118L),
                                            (char) (int) Math.abs(105L), (char) (int) Math.abs(118.0F), 'e', ',',
                                            (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(114.0),
                                            (char) (int) Math.abs(32.0F), 'k', 'i', (char) (int) Math.abs(108.0F),
                                            (char) Math.abs(108), (char) Math.abs(32)}), color),
                                            new TextElement.TextProfileLink(multiplayer.getEndTarget()),
                                            TextElement.createComponent(new String(new char[]{(char) (int) Math.abs(44.0F), ' ',
                                            (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0F),
                                            (char) (int) Math.abs(32L), 'c', 'o', (char) (int) Math.abs(109L),
                                            (char) (int) Math.abs(112.0), 'l', (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(116L), (char) (int) Math.abs(101L), (char) Math.abs(32),
                                            (char) (int) Math.abs(109L), (char) Math.abs(105), (char) (int) Math.abs(115.0),
                                            (char) Math.abs(115), 'i', 'o', 'n', (char) (int) Math.abs(33.0)}), color)}));
                                    TimedDialog dialog = new TimedDialog(new TextElement(content));
                                    dialog.addToScreen();
                                }
                            }
                        }.scheduleIn(3000);
                    }
                }

                // Idle threshold is 2000 ms when hostiles are present and the player is drawing or
                // armed, and 15000 ms otherwise.
                int idleMs = !getPlayer().getCompanions().isEmpty() && (getPlayer().isDrawing() || getPlayer().isArmed()) ? 2000 : 15000;
                if (System.currentTimeMillis() - multiplayer.getTimeLimit() > idleMs) {
                    // Skips a new sync request while one is already marked as requested, so
                    // repeated calls do not stack requests.
                    if (!multiplayer.isSyncRequested()) {
                        MultiplayerManager.getInstance().requestSync(true);
                    }
                }
            }
        }
        return shown;
    }

    private void checkBlock() {
        if (paused4 && !getPlayer().isDead() && !getPlayer().isArmed()
                && !gearSelector.isDragging() && !overlay.isActive()) {
            // Only the first pending click older than 150 ms is applied. The break leaves any
            // later ones for a following call.
            Collection<PrivabexEngineCoreLoader.CachedClick> draws = PrivabexEngineCoreLoader.getInstance().getCachedClicks().values();
            for (PrivabexEngineCoreLoader.CachedClick draw : draws) {
                if (System.currentTimeMillis() - draw.time > 150L) {
                    Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(99.0F), (char) Math.abs(116),
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(118.0F), 'a', (char) Math.abs(116), 'i',
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), ' ', (char) Math.abs(106),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(121.0F), 'p', (char) (int) Math.abs(97L),
                            (char) (int) Math.abs(100.0F), (char) Math.abs(32), (char) (int) Math.abs(111L), 'n', ' ',
                            (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0), 'u', (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(100L), (char) Math.abs(111), 'w',
                            (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(116.0), (char) Math.abs(105),
                            (char) (int) Math.abs(109L), (char) Math.abs(101), (char) (int) Math.abs(114L)}));
                    applyTransition(draw);
                    break;
                }
            }
        }
        // positionCache holds view-relative coordinates, so adding the camera view offset converts
        // it to world space before the bounds test.
        boolean isOverPlayer = (positionCache != null && (getPlayer().getBounds())
                .containsPoint(positionCache.getCurrentX() + camera.getViewX(), positionCache.getCurrentY() + camera.getViewY()));
        if (getPlayer().isArmed()) {
            PrivabexEngineCoreLoader.CachedClick point = (positionCache != null) && !isOverPlayer ? positionCache : null;

            if (point != null) {
                int targetX = point.getCurrentX() + camera.getViewX();
                int targetY = point.getCurrentY() + camera.getViewY();

                Orientation target = Orientation.between(getPlayer().getCenterX2(), getPlayer().getHeadY(), targetX, targetY, getPlayer().getOrientation());
                if (!target.equals(getPlayer().getOrientation())) {
                    getPlayer().turnTo(target);
                }

                List<AbstractPlayer> photoSubjects = getPlayer().findTargetPlayers(true);

                int startX = getPlayer().getCenterX3();
                // The aim line starts 35 px above the player's center, not at the center itself.
                int startY = getPlayer().getCenterY() - 35;

                int dx = (targetX - startX);
                int dy = (targetY - startY);

                int viewportX1 = PrivabexEngineCoreLoader.getInstance().getViewportX();
                // This is the signed X distance from the target to the viewport edge the aim
                // points toward: the right edge when dx is zero or positive, the left edge
                // otherwise.
                int viewportX2 = (dx >= 0 ? viewportX1 + PrivabexEngineCoreLoader.getInstance().getViewportWidth() : viewportX1)
                        - targetX; // clip projected X relative to target

                int viewportY1 = PrivabexEngineCoreLoader.getInstance().getViewportY();
                int viewportY2 = (dy >= 0 ? viewportY1 + PrivabexEngineCoreLoader.getInstance().getViewportHeight() : viewportY1)
                        - targetY;

                // This is the factor t that carries target + d*t onto an edge. The smaller of the
                // X and Y factors picks whichever edge is reached first. For example, a viewport
                // at 0,0 of 800x600, a target at (500,300) and d = (100,-50) give X: 300/100 = 3
                // and Y: -300/-50 = 6. The minimum is 3, so the endpoint is (800,150).
                float scaleToEdgeX = (dx != 0) ? (viewportX2 / (float) dx) : (viewportY2 / (float) dy);
                if (dx != 0 && dy != 0) {
                    scaleToEdgeX = Math.min(viewportX2 / (float) dx, viewportY2 / (float) dy);
                }

                // Aim line extended from the target to the edge of the viewport
                int viewportX = (int) (targetX + dx * scaleToEdgeX);
                int viewportY = (int) (targetY + dy * scaleToEdgeX);

                AbstractPlayer bestPlayer = null;
                int bestDist = Integer.MAX_VALUE;
                int bestDegrees = Integer.MAX_VALUE;

                // First pass: a candidate counts only if the extended aim segment touches its
                // hitbox. The nearest one to the player wins, and bestDegrees 0 marks a full lock.
                for (AbstractPlayer selectedPlayer : photoSubjects) {
                    if (isNonCombatant(selectedPlayer)) {
                        continue;
                    }
                    if (!GeometryUtil.segmentTouchesRect(startX, startY, viewportX, viewportY, selectedPlayer.getHitbox())) {
                        continue;
                    }

                    int dist = GeometryUtil.distanceBetween(getPlayer().getCenterPosition(), selectedPlayer.getCenterPosition());
                    if (bestPlayer == null || dist < bestDist) {
                        bestDist = dist;
                        bestPlayer = selectedPlayer;
                        bestDegrees = 0;
                    }
                }

                int beamLength = 120;
                int assistDegrees = 60;

                // The 90 degree offset turns the fallback box across the aim line. A horizontal
                // aim gives a width of 0 and a height of 120, which makes a vertical 120 px strip
                // through the candidate's center.
                float degrees = (float) GeometryUtil.angleDegrees(startX, startY, viewportX, viewportY) + 90.0f;

                // No direct hit: widen each candidate's box across the aim direction
                if (bestPlayer == null) {
                    for (AbstractPlayer selectedPlayer : photoSubjects) {
                        if (isNonCombatant(selectedPlayer)) {
                            continue;
                        }

                        float hitWidth = (float) (beamLength * Math.abs(Math.cos(Math.toRadians(degrees))));
                        float hitHeight = (float) (beamLength * Math.abs(Math.sin(Math.toRadians(degrees))));
                        float targetCenterX = selectedPlayer.getCenterX2();
                        float targetCenterY = selectedPlayer.getCenterY2();
                        float leftX = (targetCenterX - hitWidth / 2.0f);
                        float topY = (targetCenterY - hitHeight / 2.0f);
                        float rightX = (selectedPlayer.getCenterX2() + hitWidth / 2.0f);
                        float bottomY = (selectedPlayer.getCenterY2() + hitHeight / 2.0f);

                        // lastPlayerPosition is passed as the output and then read as the hit
                        // point. Its value is only meaningful right after a non-null result.
                        Position segmentResult = GeometryUtil.segmentIntersectionInto(
                                startX, startY,
                                viewportX, viewportY,
                                (int) leftX,
                                (int) topY,
                                (int) rightX,
                                (int) bottomY, lastPlayerPosition);

                        if (segmentResult != null) {
                            int dist = GeometryUtil.distanceBetween(getPlayer().getCenterPosition(), selectedPlayer.getCenterPosition());
                            if (bestPlayer == null || dist < bestDist) {
                                bestPlayer = selectedPlayer;
                                bestDist = dist;
                                // This is the pixel distance from the hit point to the candidate's
                                // center, capped at 60, so a hit farther off-center gives a weaker
                                // lock.
                                int playerDegrees = GeometryUtil.distanceTo(lastPlayerPosition, selectedPlayer.getCenterX2(), selectedPlayer.getCenterY2());
                                bestDegrees = Math.min(assistDegrees, playerDegrees);
                            }
                        }
                    }
                }

                if (bestPlayer != null) {
                    boolean changed = false;
                    if (!bestPlayer.equals(lockedPlayer)) {
                        changed = true;
                        lockedPlayer = bestPlayer;
                    }

                    // Facing away always yields 0, whatever the assist offset.
                    boolean wrongDirection = getPlayer().isFacingAway(bestPlayer.getX(), bestPlayer.getY());
                    int percentage = wrongDirection ? 0 : 100;
                    if (!wrongDirection) {
                        if (bestDegrees == 0) {
                            percentage = 100;
                        } else {
                            // For example, an offset of 15 gives 100 - round(15/60*100) = 75, and
                            // the cap of 60 gives 0.
                            percentage = 100 - Math.round((float) bestDegrees / assistDegrees * 100.0F);
                        }
                    }

                    // changed is true only when the locked player differs from the previous one.
                    lockIndicator.setLevel(percentage, changed);
                    // Refreshing this time keeps the current lock alive. Without a refresh the
                    // lock is dropped after 1200 ms.
                    lastTargetTime = getGameEngine().currentTimeMillis();
                } else {
                    lockIndicator.setLevel(0, false);
                }
            }
        }
        // The lock is released after 1200 ms without a target or as soon as the locked player
        // dies, and the indicator is handed back to the drawable list.
        if (lockedPlayer != null && ((getGameEngine().currentTimeMillis() - lastTargetTime) > 1200 || lockedPlayer.isDead())) {
            lockedPlayer = null;
            PrivabexEngineCoreLoader.getInstance().addDrawable(lockIndicator);
        }

        if (getPlayer().isArmed() && !getPlayer().isShootingAnimationActive()) {
            if (positionCache != null && !isOverPlayer) {
                // The cached position must lie off the player, the 200 ms throttle must allow it,
                // and the position must be newer than the last tap, so an older hover never
                // overrides a tap.
                if (queryThrottle.isElapsed()) {
                    if (lastTap == null || positionCache.time > lastTap.time) {
                        handleShootClick(positionCache);
                    }
                }
            }
        }
    }

    private boolean reportHUDSizes;

    /**
     * The order of steps matters: health restore, single-player or multiplayer setup, camera,
     * atEnd, obstacle footprint, physics, then callbackWhenLoaded. atEnd receives the same map
     * that is stored in this.map.
     */
    private void enterMap(MapInstanceAbstract map, final CallbackParam<MapInstanceAbstract> atEnd, final Callback callbackWhenLoaded) {

        Log.debug("Initializing new game");
        PrivabexEngineCoreLoader.getSoundManager().stopAllTracks();
        Log.debug("profile = " + getPlayer().getProfile());
        Log.debug("profile.profile = " + getPlayer().getProfile());

        // A profile at zero or negative health is restored to DEFAULT_HEALTH, so the player never
        // enters a map already dead. Each worker gets the same treatment.
        if (getPlayer().getProfile().getHealth() <= 0) {
            getPlayer().getProfile().setHealth(GameConstants.DEFAULT_HEALTH);
        }
        for (WorkerStatus gangMember : getPlayer().getProfile().getWorkers()) {
            if (gangMember.getWorker().getHealth() <= 0) {
                gangMember.getWorker().setHealth(GameConstants.DEFAULT_HEALTH);
            }
        }

        Log.debug("Initializing map");
        this.map = map;

        String extraLabel;

        // A null session means single-player. In that case extraLabel stays null and no label is
        // set on the player.
        if (MultiplayerManager.getInstance().getCurrentSession() == null) {

            // While the tutorial is shown, the camera focus, group cleanup and menu dialog
            // creation are all skipped.
            if (!shouldShowTutorial()) {
                map.populatePedestrians(player, zoom);

                // Disband groups whose members ended up in inconsistent positions
                if (getPlayer().getProfile().getMapState() != null && getPlayer().getProfile().getMapState().getId() > 0) {
                    Set<PlayerGroup> toReform = new HashSet<>();
                    MapInstanceAbstract.MapQueryAbstract query = map.createQuery();
                    for (AbstractPlayer p : map.getAis()) {
                        // Characters flagged as initial are never considered for disbanding.
                        if (p instanceof Gangster && ((Gangster) p).getCharacter().isInitial()) {
                            continue;
                        }
                        Set<Double> groupsChecked = new HashSet<>();
                        if (p instanceof Gangster && ((Gangster) p).getAnchorPosition() != null && ((Gangster) p).getState() != null && !groupsChecked.contains(((Gangster) p).getState().getId())) {
                            for (AbstractPlayer pp : ((Gangster) p).getState().getPlayers()) {
                                for (AbstractPlayer ppp : ((Gangster) p).getState().getPlayers()) {
                                    if (!pp.equals(ppp)) {
                                        if (query.isPathObstructed(pp.getCenterX3(), pp.getCenterY(), pp.getElevation(),
                                                ppp.getCenterX3(), ppp.getCenterY(), ppp.getElevation(),
                                                pp.getBounds2().getWidth(), pp.getBounds2().getHeight(),
                                                true)) {
                                            toReform.add(((Gangster) p).getState());
                                            break;
                                        }
                                    }
                                }
                            }
                            groupsChecked.add(((Gangster) p).getState().getId());
                        }
                    }
                    for (PlayerGroup group : toReform) {
                        logMessage("Disbanding enemy group in inconsistent positions (" + group.getPlayers() + ")");
                        // A group only reaches toReform after two distinct members were compared,
                        // so it has at least one player to read. The cast assumes every group
                        // member is a Gangster.
                        EnemyGangInstance enemyGang = ((Gangster) group.getPlayers().iterator().next()).getEnemyGangInstance();
                        if (enemyGang != null) {
                            // If the gang's own gangster is in the group, the whole gang is
                            // disbanded through the map. Otherwise only these members lose their
                            // gang. With no enemy gang, only the group membership is dissolved.
                            if (group.getPlayers().contains(enemyGang.getGangster())) {
                                logMessage("Disbanding gang [" + enemyGang + "]");
                                getMap().removeEnemyGang(enemyGang);
                            } else {
                                for (AbstractPlayer p : group.getPlayers()) {
                                    ((Gangster) p).clearGang();
                                }
                            }
                        }
                        // A copy is iterated because removePlayer changes the group's own
                        // collection while the loop runs.
                        ArrayList<AbstractPlayer> players = new ArrayList<>(group.getPlayers());
                        for (AbstractPlayer p : players) {
                            group.removePlayer(p);
                            ((Gangster) p).resetNavigation();
                        }
                    }
                }
                // The menu dialog is created only on the single-player, non-tutorial path.
                menuDialog = new AssetLoadDialog(false, null, true);
            }
            extraLabel = null;
        } else {

            extraLabel = getPlayer().getProfile().getName();

            MissionDefinition mission = MissionDefinition.forType(MultiplayerManager.getInstance().getCurrentSession().getMissionType());
            // Timed missions start with zero cash and zero drugs.
            if (mission.isTimed()) {
                getPlayer().getProfile().setCash(0);
                getPlayer().getProfile().setDrugs(0);
            }

            Log.debug("Workers before pruning for mission = " + getPlayer().getProfile().getWorkers().size() + ", mission workers = " + MultiplayerManager.getInstance().getCurrentSession().getEnemies().size());
            // Filter to only contain workers as on mission
            Iterator<WorkerStatus> workerIterator = getPlayer().getProfile().getWorkers().iterator();
            while (workerIterator.hasNext()) {
                WorkerStatus worker = workerIterator.next();

                boolean found = false;
                if (!MultiplayerManager.getInstance().getCurrentSession().getEnemies().isEmpty()) {
                    for (privabex.engine.client.domain.entity.Enemy e : MultiplayerManager.getInstance().getCurrentSession().getEnemies()) {
                        if (worker.getWorker().equals(e)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    workerIterator.remove();
                }
            }

            Log.debug("Workers after pruning for mission = " + getPlayer().getProfile().getWorkers().size());
            // The player and every mission enemy start on foot, with vehicle and seat cleared.
            getPlayer().getProfile().setVehicle(null);
            getPlayer().getProfile().setVehicleSeat(null);
            for (privabex.engine.client.domain.entity.Enemy e : MultiplayerManager.getInstance().getCurrentSession().getEnemies()) {
                e.setVehicle(null);
                e.setVehicleSeat(null);
            }
            List<PositionAndOrientation> spawnPoints = new ArrayList<>();
            for (PositionAndOrientation spawn : map.getMultiplayerStartPositions()) {
                if (!map.getMapQuery().isOffAccessibleMapOrOutofBounds(spawn.getRoundedX(), spawn.getRoundedY(), 20, 20, null, null)) {
                    spawnPoints.add(spawn);
                }
            }
            // With no candidate spawn, this throws before the camera, atEnd or callbackWhenLoaded
            // run.
            if (spawnPoints.isEmpty()) {
                throw new IllegalStateException("Did not find any valid start position for multiplayer game " + MultiplayerManager.getInstance().getCurrentSession());
            }
            Log.debug("Finding multiplayer start position from " + spawnPoints.size() + " candidates out of " + map.getMultiplayerStartPositions().size() + " total positions");
            RandomPicker<PositionAndOrientation> randomPositionPicker = new RandomPicker<>();
            final PositionAndOrientation start = randomPositionPicker.randomItem(spawnPoints);
            Log.info("Starting multiplayer mission at " + start);

            // Place the player at the chosen start position
            getPlayer().getProfile().setPosition(new Position(start.getPosition()));
            getPlayer().getProfile().setOrientation(start.getOrientation());

            MapInstanceAbstract.MapQueryAbstract query = map.createQuery();
            for (privabex.engine.client.domain.entity.Enemy e : MultiplayerManager.getInstance().getCurrentSession().getEnemies()) {
                // Every session enemy must resolve to an Enemy already on the map. Otherwise the
                // cast or the bounding-box lookup fails.
                Enemy enemy = (Enemy) map.findAI(e.resolveId());
                Position located = null;
                // Rings widen from 35 to 100 in steps of 5, giving 14 attempts. The first free
                // position wins.
                for (int radius = 35; radius <= 100; radius += 5) {
                    located = AbstractPlayer.findFreePosition(map,
                            start.getPosition(),
                            radius, 10, 0, true, false, enemy.getBoundingBox(), null, -1, -1, false, false, query);
                    if (located != null) {
                        break;
                    }
                }
                // If all rings fail, the soldier is placed on the player's exact start position,
                // overlapping the player.
                if (located == null) {
                    String logLine = "No valid start position found for soldier near player's start position [" + start + "] (placing on top of player)";
                    Log.warn(logLine);
                    logMessage(logLine);
                    located = start.getPosition();
                }
                Log.debug("Setting soldier [" + enemy + "] position to [" + located + "]");
                enemy.getCharacter().setPosition(new Position(located));
                // Each soldier turns to face the player's new start position.
                enemy.turnTo(Orientation.between(enemy.getX(), enemy.getY(),
                        getPlayer().getProfile().getPosition().getRoundedX(),
                        getPlayer().getProfile().getPosition().getRoundedY(), enemy.getOrientation()));
                enemy.getSpriteHolder().setName("[" + getPlayer().getProfile().getName() + "]");
            }

            // Without a session id, nothing is joined and no server requests are scheduled; only
            // the camera is focused.
            if (MultiplayerManager.getInstance().getCurrentSession().getSessionKey() != null) {
                MultiplayerManager.getInstance().joinSession(MultiplayerManager.getInstance().getCurrentSession().getSessionKey(), MapScreen.this);

                // Pedestrians are requested 1500 ms after joining. ASSIST missions also request
                // territory after the same delay.
                getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                    @Override
                    public void run(GameLoop loop) {
                        Log.debug("Requesting initial pedestrians update");
                        CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.GetPedestrians());
                    }
                }).setSpeed(1500);

                if (MultiplayerManager.getInstance().getCurrentSession().getMissionType().equals(MissionType.ASSIST)) {
                    getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                        @Override
                        public void run(GameLoop loop) {
                            Log.debug("Requesting territory update");
                            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.GetTerritory());
                        }
                    }).setSpeed(1500);
                }
            } else {
                map.populatePedestrians(player, zoom);
            }
        }

        Log.debug("Initialized map");
        // In multiplayer this is the chosen spawn point, because the profile position was just
        // overwritten.
        Position startArea = getPlayer().getProfile().getPosition();
        scrollCameraTo(startArea.getRoundedX(), startArea.getRoundedY());
        if (extraLabel != null) {
            player.getSpriteHolder().setName(extraLabel);
        }

        // atEnd runs before the obstacle footprint and physics exist, so it cannot rely on either.
        if (atEnd != null) {
            atEnd.perform(map);
        }

        Log.debug("Adding AIs to graph");
        ObstacleGrid.AgentFootprint footprint = map.getGraph().createFootprint();
        for (AbstractPlayer player : map.getAis()) {
            if (player instanceof Enemy) {
                // Only Enemy instances and the local player are added to the footprint. A player
                // whose death is complete is moved to (0, 0) instead of its current coordinates.
                footprint.moveBy(player, player.isDeadComplete() ? 0 : player.getX(), player.isDeadComplete() ? 0 : player.getY());
            }
        }
        footprint.moveBy(getPlayer(), getPlayer().isDeadComplete() ? 0 : getPlayer().getX(), getPlayer().isDeadComplete() ? 0 : getPlayer().getY());

        // A fresh MapPhysics is built on every entry. The player's body is created on it before
        // callbackWhenLoaded runs, so the callback already sees it.
        this.mapPhysics = new MapPhysics();
        this.mapPhysics.load(map);
        getPlayer().createPhysicsBody(mapPhysics);
        if (callbackWhenLoaded != null) {
            callbackWhenLoaded.perform();
        }

        // The dealer hint is enabled only above rank 20, and only if the player has not dismissed
        // it.
        if (getPlayer().getProfile().getRespect() > 20) {
            if (!PrivabexEngineCoreLoader.getInstance().getHintManager().isHintDismissed(CookiesUtil.EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER)) {
                PrivabexEngineCoreLoader.getInstance().getHintManager().enableHint(CookiesUtil.EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER);
            }
        }
    }

    private long lastRenderTime;

    private NamedTask[] tasks;

    private ProgressDialog progressDialog;

    private FontDrawable label;

    private long frameTime;


    boolean enabled = true;

    private int hoverIndex = -1;

    private Position viewPosition = new Position(0, 0);

    private Position scrollPosition = new Position(0, 0);

    private List<Rectangle> regions = new ArrayList<>();

    /**
     * Removes a drawable from its animated-type list and from the loader, then disposes it.
     */
    private void removeAnimatedDrawable(Drawable.DrawableAnimatedAndRemovable removable) {
        List<Drawable.DrawableAnimatedAndRemovable> list = animationsByType.get(removable.getType());
        // The list is modified under its own lock. The drawable's type must already have a list in
        // animationsByType, because locking a null list throws NullPointerException.
        synchronized (list) {
            list.remove(removable);
        }
        PrivabexEngineCoreLoader.getInstance().removeDrawable(removable);
        // Disposed last, after it is out of both the type list and the loader, so nothing still
        // listed refers to a disposed drawable.
        removable.update();
    }

    /**
     * Builds a task that submits the pedestrian controller periodically.
     */
    private NamedTask createMapJobTask() {
        return new NamedTask(new String(new char[]{(char) Math.abs(77), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0F), 'e',
                (char) (int) Math.abs(32L), 'A', 'I', ' ', (char) (int) Math.abs(118.0), 'e', 'h', 'i',
                (char) (int) Math.abs(99L), (char) (int) Math.abs(108L), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(115L)})) {
            int counter;

            @Override
            public synchronized void run() {
                // Does nothing without a map, during an enemy gang ambush, or while suspended.
                if (MapScreen.this.map != null && !MapScreen.this.map.getMapQuery().isEnemyGangAmbushOngoing() && !MapScreen.this.isMapPaused()) {
                    // Skipped whenever the current game has a host player.
                    if (MultiplayerManager.getInstance().getCurrentSession() != null
                            && MultiplayerManager.getInstance().getCurrentSession().getHostPlayer() != null) {
                        return;
                    }
                    // submit the job every 60 runs while the game is neither paused nor loading
                    if (!PrivabexEngineCoreLoader.getInstance().isGameSuspended() && !PrivabexEngineCoreLoader.getInstance().isLoading()
                            && counter++ > 60) {
                        // Reached when counter read 61, so a submit happens on every 62nd
                        // qualifying run. Paused or loading runs leave counter unchanged because
                        // the && stops before counter++.
                        counter = 0;
                        PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(MapScreen.this.gameTimer);
                    }
                }
            }
        };
    }

    /**
     * Builds a task that submits the traffic worker periodically.
     */
    private NamedTask createPlayerJobTask() {
        return new NamedTask(new String(new char[]{(char) Math.abs(77), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(110.0), (char) (int) Math.abs(97.0F), 'g', (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L), 'd', 'e',
                (char) (int) Math.abs(115.0), 't', (char) Math.abs(114), (char) (int) Math.abs(105L),
                (char) (int) Math.abs(97.0), (char) Math.abs(110), (char) (int) Math.abs(115.0)})) {
            int counter;

            @Override
            public void run() {
                if (MapScreen.this.isMapPaused()) {
                    return;
                }
                // A busy player suppresses the submit and does not advance counter.
                if (MapScreen.this.getPlayer().isTransacting()) {
                    return;
                }
                // Skipped whenever the current game has a host player.
                if (MultiplayerManager.getInstance().getCurrentSession() != null
                        && MultiplayerManager.getInstance().getCurrentSession().getHostPlayer() != null) {
                    return;
                }
                if (!PrivabexEngineCoreLoader.getInstance().isGameSuspended() && !PrivabexEngineCoreLoader.getInstance().isLoading()
                        && counter++ > 60) {
                    counter = 0;
                    PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(MapScreen.this.trafficHandle);
                }
            }
        };
    }

    /**
     * Builds a task that submits the gang dispatcher periodically, only outside multiplayer games.
     */
    private NamedTask createOfflineJobTask() {
        return new NamedTask(new String(new char[]{(char) (int) Math.abs(77L), 'a',
                (char) (int) Math.abs(110L), (char) (int) Math.abs(97L), 'g', (char) (int) Math.abs(101L),
                (char) Math.abs(32), (char) (int) Math.abs(114.0F), 'o', (char) (int) Math.abs(97.0F), 'm',
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
                (char) Math.abs(32), (char) (int) Math.abs(101.0), (char) Math.abs(110), (char) (int) Math.abs(101.0),
                (char) Math.abs(109), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(115.0)})) {
            int counter;

            @Override
            public void run() {
                if (MapScreen.this.isMapPaused()) {
                    return;
                }
                if (MapScreen.this.getPlayer().isTransacting()) {
                    return;
                }
                // Skipped whenever any multiplayer game exists, hosted or not.
                if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                    return;
                }
                if (!PrivabexEngineCoreLoader.getInstance().isGameSuspended() && !PrivabexEngineCoreLoader.getInstance().isLoading()
                        && counter++ > 300) {
                    // Same pattern with 300, so the offline job is submitted on every 302nd run
                    // that is neither paused nor loading.
                    counter = 0;
                    PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(MapScreen.this.eventBus);
                }
            }
        };
    }

    private NamedTask createUpdateJobTask() {
        return new NamedTask(new String(new char[]{(char) Math.abs(68), (char) (int) Math.abs(114.0),
                'i', (char) (int) Math.abs(118L), 'e', (char) (int) Math.abs(32L), 'p', 'r',
                (char) (int) Math.abs(111.0), 'p', '/', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0F),
                'e', 'l', 'l', (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0), (char) Math.abs(117), 'p',
                (char) Math.abs(100), (char) (int) Math.abs(97.0F), (char) Math.abs(116), 'e', 's'})) {
            @Override
            public void run() {
                // Submits on every run, with no pause, loading or multiplayer check.
                PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(MapScreen.this.updateHandle);
            }
        };
    }

    /**
     * Builds the task that sends player, enemy and vehicle updates and triggers resync when out of
     * sync.
     */
    private NamedTask createSyncTask() {
        return new NamedTask(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(101),
                (char) (int) Math.abs(110L), 'd', (char) (int) Math.abs(32L), (char) Math.abs(99),
                (char) (int) Math.abs(111.0), (char) (int) Math.abs(109L), (char) Math.abs(101),
                (char) (int) Math.abs(116.0F), ' ', 'm', (char) (int) Math.abs(101.0), 's',
                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0F), 'g', (char) (int) Math.abs(101.0F),
                (char) Math.abs(115)})) {
            private long lastCheckTime;
            private long lastFastSync;
            private long lastSlowSync;
            private CometMessagePlayer.UpdateVehicles pendingVehicles;
            private int tickCounter;

            Throttle throttle = new Throttle(10000);

            // Last state sent for the local player.
            MoveState moveState = new MoveState();

            // Last state sent for each enemy, keyed by id. Entries are never removed.
            Map<Long, MoveState> candidates = new HashMap<Long, MoveState>();

            RectangleMutable searchBounds = new RectangleMutable();

            // Captured once when the task is built, so map must already be set when createSyncTask
            // is called.
            MapInstanceAbstract.MapQueryAbstract queryMap = MapScreen.this.map.getMapQuery();

            CallbackParam<Enemy> enemyVisitor = new CallbackParam<Enemy>() {
                @Override
                public void perform(final Enemy e) {
                    // Enemies with a non-null getVehicle() are skipped, as with the player.
                    if (e.getVehicle() != null) {
                        return;
                    }
                    final int tileX = e.getX();
                    final int tileY = e.getY();
                    final Orientation orientation = e.getOrientation();
                    // Same key rule as the worker branch: the persisted id if positive, else the
                    // unpersisted id.
                    final long entityId = e.getCharacter().getId() > 0 ? e.getCharacter().getId() : e.getCharacter().getUnpersistedId();
                    MoveState candidate = candidates.get(entityId);
                    if (candidate == null) {
                        candidate = new MoveState();
                        candidates.put(entityId, candidate);
                    }
                    // Fires on a move of more than 10 on either axis, a new orientation, or a cash
                    // or drugs change. In this visitor lastTileX and lastTileY hold cash and
                    // drugs. The time-based resend applies only while attempts is 5 or less. Every
                    // send increments attempts, whatever caused it, so after six sends only
                    // changes trigger one.
                    if (Math.abs(tileX - candidate.tileX) > 10 || Math.abs(tileY - candidate.tileY) > 10 ||
                            !orientation.equals(candidate.orientation) || e.getCharacter().getCash() != candidate.lastTileX || e.getCharacter().getDrugs() != candidate.lastTileY
                            || (candidate.attempts <= 5 && System.currentTimeMillis() - candidate.startTime > 3000)) {
                        sendCometMessage(new CometMessagePlayer.Update(), e);
                        candidate.startTime = System.currentTimeMillis();
                        candidate.attempts++;
                        candidate.tileX = tileX;
                        candidate.tileY = tileY;
                        candidate.orientation = orientation;
                        candidate.lastTileX = e.getCharacter().getCash();
                        candidate.lastTileY = e.getCharacter().getDrugs();
                    }
                }
            };

            @Override
            public void run() {
                // Nothing syncs while the map is idle or there is no connection.
                if (!PrivabexEngineCoreLoader.getInstance().isGameSuspended() && MultiplayerManager.getInstance().getSessionId() != null) {

                    //player and enemy updates
                    if ((System.currentTimeMillis() - lastCheckTime) > 1000) {
                        // Player and enemy checks run at most once every 1000 ms.
                        lastCheckTime = System.currentTimeMillis();
                        // The player is skipped while getVehicle() is non-null, because vehicle
                        // state goes through the vehicle pass.
                        if (MapScreen.this.getPlayer().getVehicle() == null) {
                            final int tileX = MapScreen.this.getPlayer().getX();
                            final int tileY = MapScreen.this.getPlayer().getY();
                            final Orientation orientation = MapScreen.this.getPlayer().getOrientation();
                            // moveState starts with a null orientation, so the first check always
                            // sends if the player's orientation is non-null. Here lastTileX holds
                            // remaining health and lastTileY holds drugs, so a change in either
                            // also sends an update.
                            if (Math.abs(tileX - moveState.tileX) > 10 || Math.abs(tileY - moveState.tileY) > 10 ||
                                    !orientation.equals(moveState.orientation) || MapScreen.this.getPlayer().getRemainingHealth() != moveState.lastTileX
                                    || MapScreen.this.getPlayer().getCharacter().getDrugs() != moveState.lastTileY) {
                                sendMessage(new CometMessagePlayer.Update());
                                moveState.tileX = tileX;
                                moveState.tileY = tileY;
                                moveState.orientation = orientation;
                                moveState.lastTileX = MapScreen.this.getPlayer().getRemainingHealth();
                                moveState.lastTileY = MapScreen.this.getPlayer().getCharacter().getDrugs();
                            }
                        }
                        if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                            if (MultiplayerManager.getInstance().getCurrentSession().getEnemies() != null) {
                                for (final BaseCharacter character : MultiplayerManager.getInstance().getCurrentSession().getEnemies()) {
                                    // Enemies listed by the current game but not found on the map
                                    // are logged and skipped.
                                    final Enemy enemy = (Enemy) MapScreen.this.map.findAIById(character.resolveId(), true);
                                    if (enemy == null) {
                                        PrivabexEngineCoreLoader.reportMessage(new String(new char[]{'N', 'o',
                                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                                                (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F),
                                                (char) Math.abs(110), (char) (int) Math.abs(100L),
                                                (char) (int) Math.abs(105L), (char) Math.abs(110), 'g',
                                                (char) Math.abs(32), (char) Math.abs(117),
                                                (char) (int) Math.abs(112.0F), (char) Math.abs(100),
                                                (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), 'e',
                                                (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(119.0),
                                                (char) Math.abs(111), (char) (int) Math.abs(114.0F),
                                                (char) Math.abs(107), (char) (int) Math.abs(101.0),
                                                (char) (int) Math.abs(114.0F), (char) Math.abs(32), 'n',
                                                (char) (int) Math.abs(111L), 't', ' ', (char) Math.abs(102), 'o',
                                                (char) Math.abs(117), (char) (int) Math.abs(110L),
                                                (char) (int) Math.abs(100.0), (char) (int) Math.abs(44.0),
                                                (char) Math.abs(32), (char) (int) Math.abs(109.0),
                                                (char) (int) Math.abs(97.0), (char) Math.abs(121),
                                                (char) (int) Math.abs(98.0F), (char) Math.abs(101), (char) Math.abs(32),
                                                (char) Math.abs(101), (char) Math.abs(110),
                                                (char) (int) Math.abs(100.0F), (char) Math.abs(105),
                                                (char) (int) Math.abs(110L), (char) (int) Math.abs(103L), ' ', 'm', 'u',
                                                (char) Math.abs(108), (char) (int) Math.abs(116L), 'i', 'p', 'l',
                                                (char) Math.abs(97), (char) (int) Math.abs(121.0F), 'e',
                                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
                                                (char) Math.abs(103), (char) (int) Math.abs(97.0F),
                                                (char) (int) Math.abs(109.0F), 'e', (char) (int) Math.abs(63.0), ' ',
                                                '['}) + character + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                                        continue;
                                    }
                                    enemyVisitor.perform(enemy);
                                }
                            }
                        } else if (!MapScreen.this.getPlayer().getProfile().getWorkers().isEmpty()) {
                            // Single-player branch. Enemies are created lazily from worker
                            // statuses and cached in enemiesById under the same id rule. Entries
                            // are never removed here.
                            for (final WorkerStatus status : MapScreen.this.getPlayer().getProfile().getWorkers()) {
                                final long key = status.getId() > 0 ? status.getId() : status.getUnpersistedId();
                                Enemy enemy = MapScreen.this.enemiesById.get(key);
                                if (enemy == null) {
                                    enemy = (Enemy) MapScreen.this.getMap().getAIForCharacter(status.getWorker());
                                    MapScreen.this.enemiesById.put(key, enemy);
                                }
                                enemyVisitor.perform(enemy);
                            }
                        }
                    }

                    //non-multiplayer vehicle updates
                    if (tickCounter++ > 5) {
                        // tickCounter++ > 5 passes when it read 6, so the vehicle pass runs on
                        // every 7th run of this task.
                        tickCounter = 0;
                        // The vehicle pass runs only outside a multiplayer game.
                        if (MultiplayerManager.getInstance().getCurrentSession() == null) {
                            if (pendingVehicles == null) {
                                pendingVehicles = new CometMessagePlayer.UpdateVehicles(new HashSet<RemoteVehicleInfo>());
                            }
                            // The message object is reused across passes, so its set is cleared
                            // before refilling.
                            pendingVehicles.getVehicles().clear();
                            // A width of 0 marks searchBounds as not yet computed in this pass.
                            // Resetting it here forces one fresh computation per pass.
                            searchBounds.setBounds(0, 0, 0, 0);
                            // Both timestamps are updated once per pass, so every vehicle in the
                            // pass sees the same fastSync and slowSync flags. The periods are over
                            // 500 ms and over 2000 ms.
                            final boolean fastSync = System.currentTimeMillis() - lastFastSync > 500;
                            if (fastSync) {
                                lastFastSync = System.currentTimeMillis();
                            }
                            final boolean slowSync = System.currentTimeMillis() - lastSlowSync > 2000;
                            if (slowSync) {
                                lastSlowSync = System.currentTimeMillis();
                            }

                            for (final VehicleInstance vehicleInstance : queryMap.getVehicles()) {
                                // A vehicle counts as driven here only if its driver is non-null,
                                // is not a trading AI, and is not a remote player, and some player
                                // is in range.
                                final boolean hasDriver = vehicleInstance.getDriver() != null && (!(vehicleInstance.getDriver() instanceof AI) || !((AI) vehicleInstance.getDriver()).isTransacting()) && !(vehicleInstance.getDriver() instanceof RemotePlayerAbstract) && vehicleInstance.isAnyPlayerInRange(queryMap.getRemotePlayersHuman());
                                // Trading AI vehicles are considered only on slow-sync passes and
                                // only when the player's area contains the vehicle centre.
                                boolean isAiTrading = slowSync && !hasDriver && (vehicleInstance.getDriver() instanceof AI) && ((AI) vehicleInstance.getDriver()).isTransacting() && getPlayer().containsPoint(vehicleInstance.getCenterX(), vehicleInstance.getCenterY());

                                // For an unoccupied trading AI, the result is narrowed to the
                                // shared search bounds.
                                if (isAiTrading && !((AI) vehicleInstance.getDriver()).isOccupied()) {
                                    //single player only
                                    if (searchBounds.getWidth() == 0) {
                                        //only calculate once for all vehicles on this pass
                                        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = 0, maxY = 0;
                                        final RectangleMutable display = new RectangleMutable();
                                        display.setBounds(0, 0, 1600, 1120);
                                        for (final MultiplayerRemotePlayer other : queryMap.getRemotePlayersHuman()) {
                                            // The window is 1600 by 1120. extraWidth is what is
                                            // left after the two centres' horizontal gap. For
                                            // example, centres at x 1000 and 1400 leave 1600 - 400
                                            // = 1200, and setX picks min(1000, 1400 - 600) = 800.
                                            final int extraWidth = display.getWidth() - (Math.max(getPlayer().getCenterX2(), other.getCenterX2()) - Math.min(getPlayer().getCenterX2(), other.getCenterX2()));
                                            final int extraHeight = display.getHeight() - (Math.max(getPlayer().getCenterY2(), other.getCenterY2()) - Math.min(getPlayer().getCenterY2(), other.getCenterY2()));
                                            // A player contributes only when both gaps fit inside
                                            // the window. Otherwise the extra size is negative and
                                            // the pair is skipped.
                                            if (extraWidth >= 0 && extraHeight >= 0) {
                                                display.setX(Math.min(getPlayer().getCenterX2(), other.getCenterX2() - extraWidth / 2));
                                                display.setY(Math.min(getPlayer().getCenterY2(), other.getCenterY2() - extraHeight / 2));
                                                minX = Math.min(minX, display.getMinX2());
                                                minY = Math.min(minY, display.getMinY2());
                                                maxX = Math.max(maxX, display.getMinX2() + display.getWidth());
                                                maxY = Math.max(maxY, display.getMinY2() + display.getHeight());
                                            }
                                        }
                                        // maxX stays 0 when no player passed the fit check.
                                        if (maxX > 0) {
                                            searchBounds.setBounds(minX, minY, maxX - minX, maxY - minY);
                                        } else {
                                            // A width of -1 is not 0, so no further vehicle
                                            // recomputes the bounds in this pass. The box has
                                            // negative size, so no vehicle centre passes the
                                            // containment check.
                                            searchBounds.setBounds(-1, -1, -1, -1);
                                        }
                                    }
                                    isAiTrading = searchBounds.containsPoint(vehicleInstance.getCenterX(), vehicleInstance.getCenterY());
                                }

                                if (hasDriver || isAiTrading) {
                                    if (hasDriver) {
                                        final boolean shouldLerp = vehicleInstance.getDriver().equals(getPlayer()) && vehicleInstance.hasLocalPassenger();
                                        final RemoteVehicleInfo remoteVehicleInfo = vehicleInstance.getRemoteInfo();
                                        // Sent every pass when the local player drives with a
                                        // local passenger, when no remote info exists yet, or when
                                        // the stored control matches the driver's current control.
                                        if (shouldLerp || remoteVehicleInfo == null || !remoteVehicleInfo.getControl().differsFrom(vehicleInstance.getDriver().getVehicleControl())) {
                                            // Otherwise a vehicle is resent only on fast-sync
                                            // passes, and only when its rounded remote position is
                                            // more than 50 away on either axis.
                                            pendingVehicles.getVehicles().add(vehicleInstance.toRemoteInfo(true));
                                        } else if (fastSync && (Math.abs(remoteVehicleInfo.getPosition().getRoundedX() - vehicleInstance.getX()) > 50 || Math.abs(remoteVehicleInfo.getPosition().getRoundedY() - vehicleInstance.getY()) > 50)) {
                                            pendingVehicles.getVehicles().add(vehicleInstance.toRemoteInfo(true));
                                        }
                                    } else {
                                        //single player only
                                        pendingVehicles.getVehicles().add(vehicleInstance.toRemoteInfo(true));
                                    }
                                }
                            }

                            // An empty set sends nothing. Player info is refreshed just before
                            // sending.
                            if (!pendingVehicles.getVehicles().isEmpty()) {
                                pendingVehicles.refreshPlayerInfo();
                                sendMessage(pendingVehicles);
                            }
                        }
                    }

                    if (throttle.isElapsed() && !MultiplayerManager.getInstance().isSynchronized() && PrivabexEngineCoreLoader.getPlatform().isOnline()) {
                        Log.debug(new String(new char[]{'C', 'o', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(114L),
                                (char) (int) Math.abs(117.0F), (char) Math.abs(112), 't', (char) (int) Math.abs(32.0),
                                'g', 'a', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(32.0), 's', 't', (char) (int) Math.abs(97.0),
                                (char) Math.abs(116), (char) Math.abs(101), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(118L), (char) Math.abs(97), (char) (int) Math.abs(108.0),
                                (char) Math.abs(117), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L),
                                (char) Math.abs(32), (char) Math.abs(102), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0), 'd',
                                (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(104L),
                                (char) (int) Math.abs(105.0), 's', ' ', 'c', (char) (int) Math.abs(108.0F), 'i', 'e',
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(116.0), (char) Math.abs(32), 'd',
                                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(105.0), (char) Math.abs(110), 'g', ' ', (char) Math.abs(111),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
                                (char) (int) Math.abs(111L), (char) Math.abs(105), 'n', (char) Math.abs(103), ' ',
                                (char) Math.abs(109), (char) (int) Math.abs(117.0F), 'l', (char) (int) Math.abs(116.0F),
                                'i', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108.0F), (char) Math.abs(97),
                                'y', 'e', (char) Math.abs(114), ' ', 'g', (char) (int) Math.abs(97.0F), 'm', 'e'}));

                        // Resynchronizes first, so the following update and heartbeat go out after
                        // the resync starts. This is guarded by the throttle, by the synchronized
                        // flag and by online state.
                        MultiplayerManager.getInstance().resynchronize();
                        sendMessage(new CometMessagePlayer.Update());
                        sendHeartbeat();
                    }
                }
            }
        };
    }

	private Position spriteAnchor = new Position(0,0);

	private Position lastScroll = new Position(0,0);

	/**
	 * Returns a sprite placed ahead of the vehicle in the given direction, or null when the
	 * vehicle cannot turn that way and the direction is neither its current one nor that one
	 * rotated by 4 steps.
	 */
	private RotatingSprite getVehicleSprite(VehicleInstance vehicle, Orientation orientation){
		boolean sameDirection = vehicle.getOrientation().equals(orientation);
		boolean isClose = sameDirection || vehicle.getOrientation().rotate(4).equals(orientation);
		
		if(vehicle.hasBlockedSide(orientation) && !isClose)
			return null;
		
		// One sprite is kept per orientation, and its angle is set only when it is first created,
		// so later calls reuse it and only move it.
		RotatingSprite sprite = orientationSprites.get(orientation);
		
		if(sprite == null){
			sprite = new RotatingSprite();
			sprite.setRotation(orientation.getDegrees());
			orientationSprites.put(orientation, sprite);
		}
		
		// the anchor is only computed while the stored center offset is still zero
		if(lastScroll.getX() == 0 && lastScroll.getY() == 0){
			// If the stored center comes back as (0,0), this block runs again on every call.
			Position position = vehicle.getMetaData().vehicleCenters.get(vehicle.getOrientation());
			lastScroll.set(position.getX(),position.getY());
			// Both axes subtract half the sprite's width, the height is not used.
			spriteAnchor.set(
					vehicle.getX() + lastScroll.getX()-sprite.getWidth()/2, 
					vehicle.getY() + lastScroll.getY() - sprite.getWidth()/2
					);
		}
		
		// Only the four cardinal orientations get an offset; any other orientation leaves the
		// sprite on the anchor. The distance is 75 + 20 = 95 normally and 75 + 40 = 115 when
		// isClose.
		int newX = 0;
		int newY = 0;

		if(orientation.equals(Orientation.NORTH)){
			newY -= (75 + (isClose?2:1)*20);
		}else if(orientation.equals(Orientation.SOUTH)){
			newY += (75 + (isClose?2:1)*20);
		}else if(orientation.equals(Orientation.WEST)){
			newX -= (75 + (isClose?2:1)*20);
		}else if(orientation.equals(Orientation.EAST)){
			newX += (75 + (isClose?2:1)*20);
		}

		sprite.setPosition(
				spriteAnchor.getRoundedX() + newX,
				spriteAnchor.getRoundedY() + newY
		);
		
		return sprite;
	}

	/**
	 * Returns a task that starts an ambush for the first gang that passes every check, or null
	 * when any global condition rules ambushes out or no gang qualifies.
	 */
	private CallbackParam<CallbackParam<AmbushSession>> createAmbushCallback(final boolean mustBeEnemy){
		
		// The query is fetched lazily and kept, even if a later check returns null.
		if(mapQuery == null)
			mapQuery = getMap().createQuery();
		
		if(MultiplayerManager.getInstance().getCurrentSession() != null)
			return null;
		
		if(!getPlayer().getCompanions().isEmpty())
			return null;
		
		
		if(getPlayer().getVehicle() != null)
			return null;
		
		
		if(PrivabexEngineCoreLoader.getInstance().isWipeActive())
			return null;
		

		if(drawableText != null && !drawableText.isRemoved())
			return null;

		
		// Blocks ambushes for 5000 ms after the last click in the chat dialog.
		if(chatInput != null && (System.currentTimeMillis() - chatInput.getLastClickTime()) < 5000)
			return null;
		
		if(mapQuery.isEnemyGangAmbushOngoing())
			return null;
		
		// Locked on the query itself while iterating other gangsters.
		synchronized (mapQuery) {
			for(Gangster otheruk : mapQuery.getWorkerSoldiers(getPlayer())){
				if(!otheruk.getCompanions().isEmpty())
					return null;
			}
		}
		
		final Map<EnemyGangInstance,AmbushSession> enemyGangs = PrivabexEngineCoreLoader.getInstance().enemyGangs;
		
		synchronized (enemyGangs) {
			
			for(Map.Entry<EnemyGangInstance, AmbushSession> entry : enemyGangs.entrySet()) {
				
				final EnemyGangInstance gang = entry.getKey();
					
				AmbushSession ambushSession = entry.getValue();
				
				if(ambushSession.isInitiatedByPlayer() != mustBeEnemy)
					continue;
					
				if(ambushSession.isTriggered() == false)
					continue;

				if(gang.getGangster().isDead())
					continue;

				if(ambushSession.hasRetreatTimer())
					continue;
				
				float distance = distanceToTerritory(gang);
				// Gangs farther than twice the minimap panel width are ignored.
				if(distance > 2 * MiniMap.PANEL_WIDTH)
					continue;
				
				Log.debug(new String(new char[]{'T', (char) (int) Math.abs(105.0), (char) (int) Math.abs(109.0F),
						(char) Math.abs(101), (char) (int) Math.abs(32L), (char) (int) Math.abs(116L),
						(char) Math.abs(111), ' ', 'a', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(100L), ' ',
						(char) Math.abs(97), (char) (int) Math.abs(109L), 'b', (char) (int) Math.abs(117L),
						(char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), ' ',
						(char) (int) Math.abs(101L), (char) Math.abs(110), (char) (int) Math.abs(101.0F), 'm',
						(char) Math.abs(121), ' ', 'g', 'a', (char) (int) Math.abs(110.0), 'g', (char) Math.abs(32)})
						+ gang + new String(new char[]{' ', 'h', (char) (int) Math.abs(97L), 's',
						(char) (int) Math.abs(32L), (char) Math.abs(98), 'e', 'e', (char) Math.abs(110),
						(char) Math.abs(32), 'r', 'e', (char) (int) Math.abs(97L), 'c', 'h',
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0)}));
							
				return new CallbackParam<CallbackParam<AmbushSession>>() {
					@Override
					public void perform(CallbackParam<AmbushSession> callback) {
						// State may change between building this task and running it, so pending
						// sessions are checked again under the same lock.
						boolean hasAnyRetreating = false;
						
						synchronized (enemyGangs) {
							for(Map.Entry<EnemyGangInstance, AmbushSession> entry : enemyGangs.entrySet()) {
								
								AmbushSession ambushSession = entry.getValue();
								if(ambushSession.hasRetreatTimer()){
									hasAnyRetreating = true;
									break;
								}
							}

							if(hasAnyRetreating){
								Log.info(new String(new char[]{'A', (char) (int) Math.abs(110.0F),
										(char) (int) Math.abs(111.0F), (char) (int) Math.abs(116L),
										(char) Math.abs(104), (char) Math.abs(101), (char) (int) Math.abs(114L),
										(char) (int) Math.abs(32.0), 'a', 'm', 'b', (char) (int) Math.abs(117.0), 's',
										(char) (int) Math.abs(104.0), (char) (int) Math.abs(32.0F),
										(char) (int) Math.abs(119.0), (char) (int) Math.abs(97.0F),
										(char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F),
										(char) (int) Math.abs(115.0), 't', 'a', (char) (int) Math.abs(114.0F),
										(char) Math.abs(116), 'e', (char) (int) Math.abs(100.0),
										(char) (int) Math.abs(32L), (char) (int) Math.abs(119.0),
										(char) (int) Math.abs(104L), 'e', (char) (int) Math.abs(110.0F), ' ',
										(char) (int) Math.abs(116L), (char) Math.abs(114), (char) Math.abs(121),
										(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
										(char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(116L),
										(char) Math.abs(111), ' ', 's', (char) (int) Math.abs(116L),
										(char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F),
										(char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(97L), 'm',
										(char) Math.abs(98), (char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0),
										(char) (int) Math.abs(104L), (char) Math.abs(44), ' ', 's',
										(char) (int) Math.abs(107.0F), (char) Math.abs(105), 'p',
										(char) (int) Math.abs(112L), (char) (int) Math.abs(105.0F),
										(char) (int) Math.abs(110.0F), 'g'}));
								return;
							}
							
							// This starts the session captured from the outer loop, not one from
							// the loop above. Start happens before the callback, and the callback
							// runs while the enemyGangs lock is held.
							ambushSession.startRetreat();
							callback.perform(ambushSession);

							Stats.logResourceDetail(Stats.StatsResource.ENEMYGANG_AMBUSH_STARTED, new StringBuilder(ambushSession.isWithReinforcements()
									? new String(new char[]{(char) (int) Math.abs(109.0F), (char) (int) Math.abs(117.0F),
									(char) (int) Math.abs(114.0F), (char) Math.abs(100),
									(char) (int) Math.abs(101L), (char) (int) Math.abs(114L)})
									: new String(new char[]{(char) (int) Math.abs(106.0F), 'a',
									(char) (int) Math.abs(99L), (char) (int) Math.abs(107.0),
									(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
									(char) Math.abs(103)}))
									.append(new String(new char[]{',', (char) Math.abs(32), (char) (int) Math.abs(98L),
									(char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0)}))
									.append(ambushSession.isInitiatedByPlayer()
									? new String(new char[]{(char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L),
									(char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F), 'c',
									(char) (int) Math.abs(108L), (char) (int) Math.abs(101.0)})
									: new String(new char[]{(char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0),
									(char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F)})).toString());
						}
						
					}
				};
			}
		}
		
		return null;
	}	

	/**
	 * Each run submits vehicleUpdateTask to the platform's worker host.
	 */
	private NamedTask createVehicleDriveTask() {
		return new NamedTask(new String(new char[]{'D', 'r', (char) Math.abs(105),
				(char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L), (char) Math.abs(32),
				(char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(104.0),
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0), (char) Math.abs(108), 'e', ' ',
				(char) (int) Math.abs(117.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(100L),
				(char) Math.abs(97), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(115L)})) {
			@Override
			public void run() {
				PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(MapScreen.this.vehicleUpdateTask);
			}
		};
	}

	/**
	 * Moves every collection time so the latest one becomes now while keeping the gaps between
	 * them. Example: times 10000 and 4000 give offsets 0 and 6000, so the new times are now and
	 * now - 6000.
	 */
	private void shiftPropertyOwnership(Profile profile) {
		// With no properties, or none with a positive collection time, this stays at or below 0
		// and nothing is changed.
		long maxHistory = -1;
		
		for (PropertyOwnership property : profile.getProperties())
			maxHistory = Math.max(maxHistory,property.getLastCollection());
		
		if(maxHistory > 0){

			for (PropertyOwnership property : profile.getProperties()){
				int oldPercentage = property.getLastProgressPercent();
				long offset = maxHistory-property.getLastCollection();
				property.setLastCollection(System.currentTimeMillis()-offset);
				// The rate is refreshed from the property's current rate on every shift.
				property.setLastProgressPercent(property.getProperty().getCollectionProgress());		
				
				Log.debug(new String(new char[]{(char) (int) Math.abs(70.0), 'o', (char) (int) Math.abs(114L),
						(char) (int) Math.abs(119.0), (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(100.0),
						'e', (char) Math.abs(100), (char) (int) Math.abs(32L), 'c', (char) Math.abs(111),
						(char) (int) Math.abs(108.0F), (char) Math.abs(108), (char) (int) Math.abs(101.0F),
						(char) (int) Math.abs(99.0), 't', (char) Math.abs(105), 'o', (char) (int) Math.abs(110.0),
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
						(char) (int) Math.abs(109.0), (char) Math.abs(101), (char) Math.abs(114),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(121.0),
						(char) (int) Math.abs(32L)}) + offset / 1000L + new String(new char[]{(char) (int) Math.abs(32L),
						(char) Math.abs(115), 'e', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0F),
						(char) Math.abs(110), (char) (int) Math.abs(100.0), (char) Math.abs(40),
						(char) (int) Math.abs(115L), (char) (int) Math.abs(41L), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(102.0), 'o', (char) Math.abs(114), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(112L), (char) Math.abs(114), 'o', (char) (int) Math.abs(112L),
						(char) Math.abs(101), (char) (int) Math.abs(114.0F), (char) Math.abs(116),
						(char) (int) Math.abs(121.0), ' ', (char) (int) Math.abs(91.0)}) + property.getProperty()
						+ new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(44.0), ' ',
						(char) Math.abs(115), (char) (int) Math.abs(97.0F), 'v', (char) (int) Math.abs(101L), 'd',
						(char) Math.abs(32), (char) Math.abs(112), (char) Math.abs(114), (char) (int) Math.abs(111L),
						(char) (int) Math.abs(103.0), 'r', (char) Math.abs(101), (char) (int) Math.abs(115.0),
						(char) Math.abs(115), (char) Math.abs(32), (char) Math.abs(119), 'a',
						(char) (int) Math.abs(115L), (char) (int) Math.abs(32.0)}) + oldPercentage
						+ new String(new char[]{(char) Math.abs(37), (char) Math.abs(44), ' ', 'n',
						(char) (int) Math.abs(101L), (char) (int) Math.abs(119.0F), ' ', (char) Math.abs(61),
						(char) (int) Math.abs(32.0F)}) + property.getLastProgressPercent() + new String(new char[]{(char) Math.abs(37)}));
			}
			
		}
	}

	/**
	 * Both bounds are strict, so angles exactly on an end are outside. playerAngle is not
	 * normalized and must already lie in [0, 360) to match.
	 */
	private boolean isAngleInRange(double playerAngle, float centerAngle, float arcWidth) {
	    float startAngle = centerAngle - arcWidth / 2;
	    float endAngle = centerAngle + arcWidth / 2;
	    
	    // normalize both ends into [0, 360)
	    startAngle = (startAngle % 360 + 360) % 360;
	    endAngle = (endAngle % 360 + 360) % 360;
	    
	    // Example: center 350 with width 40 gives start 330 and end 10, so the wrapping branch is
	    // taken.
	    if (startAngle < endAngle) {
	        return (playerAngle > startAngle && playerAngle < endAngle);
	    } else {
	        // the arc wraps past 0 degrees
	        return playerAngle > startAngle || playerAngle < endAngle;
	    }
	}

	public static boolean isFlagSet(){
		return getEngineConfig().flag;
	}

	/**
	 * Requires the player to have a vehicle. With setIt it blocks the orientation and returns the
	 * setter's result; otherwise it only clears the block if it matches and always returns false.
	 */
	private boolean updateBlockedOrientation(Orientation orientation, boolean setIt)  {
		boolean isClose = orientation.equals(getPlayer().getVehicle().getOrientation()) || orientation.equals(getPlayer().getVehicle().getOrientation().rotate(4));

		boolean result = false;
		
		// For diagonal vehicle orientations the default isClose test is replaced by the two
		// cardinal directions listed.
		if(getPlayer().getVehicle().getOrientation().equals(Orientation.NORTHEAST)){
			isClose = orientation.equals(Orientation.SOUTH) || orientation.equals(Orientation.WEST);
		}else if(getPlayer().getVehicle().getOrientation().equals(Orientation.NORTHWEST)){
			isClose = orientation.equals(Orientation.SOUTH) || orientation.equals(Orientation.EAST);
		}else if(getPlayer().getVehicle().getOrientation().equals(Orientation.SOUTHEAST)){
			isClose = orientation.equals(Orientation.NORTH) || orientation.equals(Orientation.WEST);
		}else if(getPlayer().getVehicle().getOrientation().equals(Orientation.SOUTHWEST)){
			isClose = orientation.equals(Orientation.NORTH) || orientation.equals(Orientation.EAST);
		}
		
		if(isClose || !getPlayer().getVehicle().hasBlockedSide(orientation)){
			if(setIt){
				// Setting the same orientation again is skipped, so result stays false.
				if(!orientation.equals(getPlayer().getDriveOrientation()))
					result = getPlayer().canFace(orientation);
			}else{
				if(orientation.equals(getPlayer().getDriveOrientation()))
					getPlayer().canFace(null);
			}
		}
		
		return result;
	}

    private long gamehudUpdateTime;

    private PlatformBridge platformBridge;


    long pauseStartTime;

    /**
     * Builds the crew from the map and profile and then, unless this is a dry run or saving is
     * blocked, saves locally and/or remotely. A dry run still rewrites the crew members but
     * persists nothing. quiet is only passed on to the remote request, and skipRemoteSave is
     * honoured only on a local platform. The callback is not invoked on the two early-return
     * paths: the multiplayer guard below and the missing map or crew branch at the end.
     */
    private void saveGamestate(boolean dryRun, Callback callback, boolean quiet, boolean skipRemoteSave) {
        // The map is checked first, so the crew lookup only runs when a map exists. The final log
        // line still calls getPlayer() when this fails.
        if (getMap() != null && getPlayer().getProfile().getMapState() != null) {
            // A real save is refused while a multiplayer session is active or the manager is not
            // ready. Dry runs pass this check, since they persist nothing.
            if (!dryRun && (MultiplayerManager.getInstance().getCurrentSession() != null || !MultiplayerManager.getInstance().isCleanupComplete())) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(107.0F),
                        (char) Math.abs(105), (char) (int) Math.abs(112L), 'p', (char) Math.abs(105),
                        (char) Math.abs(110), (char) (int) Math.abs(103L), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(115.0F), (char) Math.abs(97), (char) (int) Math.abs(118.0F), 'e', ' ',
                        'g', (char) Math.abs(97), (char) (int) Math.abs(109.0F), 'e', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), 'a', (char) Math.abs(116),
                        (char) (int) Math.abs(101.0F), ',', (char) Math.abs(32), (char) Math.abs(111), 'u',
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(111.0),
                        (char) Math.abs(105), (char) (int) Math.abs(110L), 'g', ' ', (char) Math.abs(109), 'i',
                        (char) Math.abs(115), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L), 'o', 'n', '='})
                        + MultiplayerManager.getInstance().getCurrentSession() + new String(new char[]{',', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(99L), (char) Math.abs(108), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(97), (char) (int) Math.abs(110.0), (char) Math.abs(101),
                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117L),
                        (char) (int) Math.abs(112L), ' ', (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0F)})
                        + MultiplayerManager.getInstance().isCleanupComplete());
                // The exception is only created and handed to logException, not thrown, so
                // execution continues to the return below.
                logException(new RuntimeException(new StringBuilder()
                        .append(new String(new char[]{'T', (char) (int) Math.abs(114.0F), 'y', (char) Math.abs(105),
                        (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0),
                        (char) Math.abs(111), ' ', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0F),
                        (char) Math.abs(118), (char) Math.abs(101), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(117L), (char) (int) Math.abs(114L),
                        (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L), 't', (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(111L), 'i', (char) Math.abs(110), (char) (int) Math.abs(103L),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(115L), (char) Math.abs(115), 'i', (char) Math.abs(111), 'n', ' ',
                        (char) (int) Math.abs(40.0), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(105L), 's',
                        (char) (int) Math.abs(115.0), 'i', 'o', 'n', (char) Math.abs(32), (char) Math.abs(61), ' '}))
                        .append(MultiplayerManager.getInstance().getCurrentSession() != null)
                        .append(new String(new char[]{',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F),
                        'l', (char) (int) Math.abs(101.0F), 'a', (char) Math.abs(110), (char) (int) Math.abs(117.0F),
                        (char) Math.abs(112), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0F),
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), 't', (char) (int) Math.abs(101L),
                        ' ', (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0)}))
                        .append(MultiplayerManager.getInstance().isCleanupComplete()).append(new String(new char[]{(char) Math.abs(41)}))
                        .toString()));
                // The method returns here without calling the callback.
                return;
            }
            Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), (char) (int) Math.abs(121.0F), (char) Math.abs(110),
                    'c', 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
                    (char) Math.abs(116), (char) (int) Math.abs(111.0), (char) Math.abs(32), 'm', (char) Math.abs(97),
                    (char) (int) Math.abs(112.0), 's', (char) Math.abs(116), 'a', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(98.0),
                    (char) (int) Math.abs(106.0), (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(116.0)}));
            // The crew is rebuilt from scratch on every call. This set becomes the complete member
            // list passed to setMembers further down.
            Set<privabex.engine.client.domain.entity.Enemy> workerEntities = new HashSet<>();
            for (AI ai : getMap().getAis()) {
                if (ai instanceof Gangster) {
                    Gangster gangster = (Gangster) ai;
                    // && binds tighter than ||, so a hired gangster is always kept, even when
                    // isExcluded would return true; a dismissed one (he keeps his status on the
                    // map) never. The exclusion check only applies to working
                    // gangsters that are not hired.
                    if (!gangster.isDismissed() && (gangster.isLeaderGangster() || gangster.isAggressive() && !isCatchable(gangster))) {
                        workerEntities.add(((Enemy) ai).getCharacter());
                    }
                }
            }
            // Workers of the profile that have no gangster on the map are added as well
            for (WorkerStatus status : getPlayer().getProfile().getWorkers()) {
                // This relies on the same equality the set used when the map gangsters were added.
                // Workers already collected from the map are not added twice.
                if (!workerEntities.contains(status.getWorker())) {
                    // The matching AI is looked up only to appear in the log line below. It stays
                    // null when no AI on the map carries this worker's id.
                    AI match = null;
                    for (AI candidate : getMap().getAis()) {
                        if (candidate.getEntityId() == status.getWorker().getId()) {
                            match = candidate;
                            break;
                        }
                    }
                    // The log line differs only by a suffix that depends on dryRun. It includes
                    // the worker, the matched AI (possibly null) and the profile.
                    StringBuilder builder = new StringBuilder()
                            .append(new String(new char[]{(char) Math.abs(87), (char) Math.abs(111),
                            (char) (int) Math.abs(114.0F), (char) Math.abs(107), (char) (int) Math.abs(101L), 'r',
                            (char) (int) Math.abs(32.0), 'n', (char) (int) Math.abs(111L), (char) (int) Math.abs(116L),
                            ' ', (char) Math.abs(105), 'n', (char) Math.abs(32), (char) Math.abs(109), 'a',
                            (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F),
                            't', (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(101.0F), ' ', 'w',
                            (char) (int) Math.abs(104.0), 'e', (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(32.0), 's', 'a', (char) Math.abs(118), (char) (int) Math.abs(105.0F),
                            'n', (char) (int) Math.abs(103.0)}));
                    String suffix;
                    if (dryRun) {
                        suffix = new String(new char[]{(char) (int) Math.abs(32.0F), (char) Math.abs(40), 'm', 'o',
                                (char) (int) Math.abs(99.0), 'k', (char) (int) Math.abs(32.0F), (char) Math.abs(115),
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(118L), 'e', ',', ' ',
                                (char) (int) Math.abs(110L), 'o', 't', (char) (int) Math.abs(32.0), 's',
                                (char) Math.abs(97), (char) (int) Math.abs(118L), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ',
                                (char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(32.0), 's',
                                (char) Math.abs(101), 'r', (char) Math.abs(118), 'e', 'r', (char) (int) Math.abs(41L)});
                    } else {
                        suffix = new String(new char[0]);
                    }
                    logMessage(builder.append(suffix)
                            .append(new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(100L),
                            (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(103L), ' ', 'm',
                            (char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(117L), 'a', (char) Math.abs(108),
                            (char) (int) Math.abs(108.0), (char) Math.abs(121), (char) (int) Math.abs(58.0),
                            (char) Math.abs(32)})).append(status.getWorker())
                            .append(new String(new char[]{(char) (int) Math.abs(44L), ' ', (char) Math.abs(105),
                            (char) (int) Math.abs(110.0F), ' ', (char) Math.abs(97), (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(32L), 'l', 'i', (char) (int) Math.abs(115.0), 't',
                            (char) Math.abs(58), (char) (int) Math.abs(32.0F)})).append(match)
                            .append(new String(new char[]{',', ' ', 'p', (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(111L), (char) Math.abs(102), (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), '='})).append(getPlayer().getProfile())
                            .append(new String(new char[]{(char) Math.abs(93)})).toString());
                    // The worker becomes a crew member even though no gangster on the map
                    // represents it.
                    workerEntities.add(status.getWorker());
                    // A worker entity that has lost its status gets back the profile's
                    // WorkerStatus. That keeps the entity and the profile entry pointing at each
                    // other.
                    if (status.getWorker().getWorkerStatus() == null) {
                        logMessage(new String(new char[]{(char) (int) Math.abs(65.0F), (char) Math.abs(108), 's',
                                (char) Math.abs(111), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F), (char) Math.abs(116), 'o',
                                (char) Math.abs(114), (char) Math.abs(105), (char) (int) Math.abs(110L),
                                (char) Math.abs(103), ' ', 'w', (char) Math.abs(111), 'r', (char) Math.abs(107),
                                (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0), (char) Math.abs(115),
                                't', (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), 'u', 's',
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0),
                                ' ', (char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0), 'r', 'k',
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L),
                                'D', (char) Math.abs(84), (char) (int) Math.abs(79L)}));
                        status.getWorker().setWorkerStatus(status);
                    }
                }
            }
            // This runs before the dry-run and blocked checks, so every path that gets this far
            // replaces the crew membership.
            getPlayer().getProfile().getMapState().setEnemies(workerEntities);
            // When saving is blocked, or this is a dry run, control jumps to the log line and
            // callback after this block. Nothing is persisted on that path.
            if (!hasPendingSprites() && !dryRun) {
                if (!getPlayer().getProfile().getProperties().isEmpty()) {
                    // Only applies while the loader reports paused. pausedAt then holds
                    // the moment the pause began. For example, a pause started 90000 ms ago adds
                    // 90000 to every ownership timestamp and logs 90 seconds.
                    if (PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
                        // Shift the ownership timestamps by the time spent paused
                        long elapsed = System.currentTimeMillis() - pausedAt;
                        Log.debug(new String(new char[]{'S', 'a', (char) (int) Math.abs(118.0), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(97L), 'm', 'e', (char) Math.abs(44),
                                (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(100.0),
                                (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0F), (char) Math.abs(110), 'g',
                                (char) (int) Math.abs(32.0)}) + elapsed / 1000L
                                + new String(new char[]{(char) (int) Math.abs(32.0F), 's', 'e',
                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                                (char) Math.abs(100), 's', ' ', (char) (int) Math.abs(116.0), (char) Math.abs(111),
                                (char) (int) Math.abs(32.0F)}) + getPlayer().getProfile().getProperties().size()
                                + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(112.0F), 'e', (char) (int) Math.abs(114L), 't',
                                (char) (int) Math.abs(121.0F), ' ', 'c', 'o', (char) (int) Math.abs(108.0),
                                (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(99.0F), 't', (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) (int) Math.abs(32.0), 't',
                                'i', (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(109.0F), 'p', '(', (char) Math.abs(115), (char) Math.abs(41)}));
                        for (PropertyOwnership ownership : getPlayer().getProfile().getProperties()) {
                            ownership.setLastCollection(ownership.getLastCollection() + elapsed);
                        }
                    }
                    // Every ownership takes the current property snapshot, paused or not, so the
                    // save carries each property's present state.
                    for (PropertyOwnership ownership : getPlayer().getProfile().getProperties()) {
                        ownership.setLastProgressPercent(ownership.getProperty().getCollectionProgress());
                    }
                }
                // Work start times are pushed forward by the paused span. This must happen before
                // secondsWorked is computed below, or paused time would count as work. elapsed is
                // measured again here, so it can differ by a few milliseconds from the value used
                // for the ownerships.
                if (PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
                    long elapsed = System.currentTimeMillis() - pausedAt;
                    Log.debug(new String(new char[]{'S', (char) (int) Math.abs(97L), 'v', (char) Math.abs(105), 'n',
                            (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(97.0F), 'm', (char) (int) Math.abs(101L), ',', ' ',
                            (char) (int) Math.abs(97.0), 'd', 'd', (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0)})
                            + elapsed / 1000L + new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(115), 'e',
                            (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(100.0), 's', (char) (int) Math.abs(32L), (char) Math.abs(116),
                            (char) Math.abs(111), ' ', 'd', (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0),
                            (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F), (char) Math.abs(111), 's', 'i',
                            't', (char) (int) Math.abs(105.0), 'o', (char) (int) Math.abs(110L), ' ',
                            (char) (int) Math.abs(104L), (char) (int) Math.abs(101.0), (char) Math.abs(108), 'd', ' ',
                            't', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(109.0F), (char) Math.abs(101),
                            (char) Math.abs(115)}));
                    for (AI ai : map.getAis()) {
                        if (ai instanceof Gangster) {
                            Gangster gangster = (Gangster) ai;
                            if (gangster.isAggressive()) {
                                gangster.extendAmbushTime(elapsed);
                            }
                        }
                    }
                }
                // Only working gangsters inside the accessible area get secondsWorked updated.
                // Gangsters outside it keep their previous value.
                Iterator<AI> iterator = map.getAis().iterator();
                while (iterator.hasNext()) {
                    AbstractPlayer player = iterator.next();
                    if (player instanceof Gangster) {
                        Gangster gangster = (Gangster) player;
                        // An attached gangster is located by the position of its attachment's
                        // owner, not by its own position.
                        if (gangster.isAggressive() && map.getAccessibleArea().containsPoint((gangster.getEnemyGangInstance() == null ? player.getPosition() : gangster.getEnemyGangInstance().getGangster().getPosition()).getRoundedX(),
                                (gangster.getEnemyGangInstance() == null ? player.getPosition() : gangster.getEnemyGangInstance().getGangster().getPosition()).getRoundedY())) {
                            // Integer division truncates. Start at 30000 ms and now at 100999 ms
                            // gives 70999 ms, which records 70 seconds.
                            long seconds = (System.currentTimeMillis() - gangster.getOrderTimestamp()) / 1000L;
                            gangster.getCharacter().setPositionHomeHeldSeconds(seconds);
                        }
                    }
                }
                // Arrests still in progress are left out of the save
                Set<String> arrestIds = new HashSet<>();
                // An arrest id counts as in progress when any record in arrestsInProgress has the same
                // id. Only ids that are not in progress go into the request.
                for (String arrestId : PrivabexEngineCoreLoader.getInstance().arrestIds) {
                    boolean inProgress = false;
                    for (Police.ArrestRecord record : arrestsInProgress) {
                        if (record.getId().equals(arrestId)) {
                            inProgress = true;
                            break;
                        }
                    }
                    // The log line names the arrest id and ends with a suffix that depends on
                    // whether the arrest is in progress.
                    StringBuilder builder = new StringBuilder()
                            .append(new String(new char[]{(char) (int) Math.abs(65.0F), (char) Math.abs(114),
                            (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(116.0F), ' ', 'r', (char) Math.abs(101), (char) Math.abs(115),
                            (char) (int) Math.abs(117L), (char) (int) Math.abs(108L), (char) (int) Math.abs(116L),
                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0), (char) Math.abs(119),
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116L), 'h', ' ',
                            (char) (int) Math.abs(85.0F), (char) (int) Math.abs(73.0F), 'D', ' '})).append(arrestId)
                            .append(new String(new char[]{' ', (char) (int) Math.abs(112.0),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0),
                            'i', 'n', 'g', (char) (int) Math.abs(32.0F), 'd', (char) Math.abs(117),
                            (char) (int) Math.abs(114.0F), (char) Math.abs(105), 'n', 'g', ' ',
                            (char) (int) Math.abs(115.0F), 'a', (char) (int) Math.abs(118.0F), 'e',
                            (char) (int) Math.abs(44.0F), ' '}));
                    String suffix;
                    if (inProgress) {
                        suffix = new String(new char[]{'s', (char) Math.abs(116), 'i', (char) (int) Math.abs(108.0),
                                (char) (int) Math.abs(108L), ' ', (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(110L), ' ', (char) Math.abs(112), 'r', 'o', (char) Math.abs(103),
                                'r', (char) Math.abs(101), (char) Math.abs(115), 's', (char) (int) Math.abs(44.0), ' ',
                                (char) Math.abs(119), 'i', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108L),
                                (char) (int) Math.abs(32L), 'b', (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(120.0F),
                                'c', 'l', 'u', (char) (int) Math.abs(100L), (char) Math.abs(101),
                                (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(102.0F), (char) Math.abs(114),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(109.0F),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(118L), 'e'});
                    } else {
                        suffix = new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(119L),
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(108.0F),
                                (char) (int) Math.abs(108L), (char) (int) Math.abs(32.0F), (char) Math.abs(98), 'e',
                                ' ', (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), 'c', 'l',
                                (char) Math.abs(117), (char) (int) Math.abs(100L), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(100.0), ' ', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                                (char) Math.abs(32), 's', (char) (int) Math.abs(97.0), (char) (int) Math.abs(118.0F),
                                (char) (int) Math.abs(101.0F)});
                    }
                    Log.debug(builder.append(suffix).toString());
                    // Excluded ids are not removed from the loader's set, so they are considered
                    // again on the next save.
                    if (!inProgress) {
                        arrestIds.add(arrestId);
                    }
                }
                // The live profile is captured here so the response handler updates it, not the
                // copy inside the request.
                Profile profile = getPlayer().getProfile();
                GamestateUpdateRequest request;
                // The guard flag is only ever true while the lock is held. The finally block
                // resets it even when building the request or the round trip throws.
                synchronized (PersistenceTracker.PendingRegistry.lock) {
                    try {
                        PersistenceTracker.PendingRegistry.idsResolved = true;
                        request = new GamestateUpdateRequest(profile, MultiplayerManager.getInstance().getPendingIds(),
                                MultiplayerManager.getInstance().getAssistIds(), arrestIds, PrivabexEngineCoreLoader.getInstance().getPurchaseRequests());
                        // After this step, request may hold a different profile object from the
                        // live one. That is why the response handler compares the two remote ids.
                        if (getPlatformBridge().isConnected()) {
                            // Detach the request from the live objects by a serialization round trip
                            byte[] bytes = getPlatformBridge().encodeGamestateUpdate(request);
                            try {
                                if (false) {
                                    throw (IOException) null;
                                }
                                request = getPlatformBridge().decodeGamestateUpdate(bytes);
                                Log.debug(new String(new char[]{(char) (int) Math.abs(68L), 'u',
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108L),
                                        (char) Math.abs(105), (char) (int) Math.abs(99.0F), 'a', (char) Math.abs(116),
                                        'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(114L),
                                        (char) Math.abs(111), 'f', (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(108.0), (char) Math.abs(101),
                                        (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), (char) Math.abs(97),
                                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(115L), (char) Math.abs(116), (char) (int) Math.abs(97.0F),
                                        't', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 's',
                                        (char) (int) Math.abs(97L), 'v', (char) Math.abs(101),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(114L), 'e', 'q', 'u',
                                        (char) (int) Math.abs(101L), 's', (char) Math.abs(116)}));
                            } catch (IOException e) {
                                // A failed round trip propagates as an unchecked exception.
                                // Nothing below runs in that case, and the flag is still reset by
                                // finally.
                                throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0F),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(114L), 'o', 'r',
                                        (char) (int) Math.abs(32.0F), 'd', (char) (int) Math.abs(117L),
                                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0F),
                                        (char) Math.abs(105), (char) (int) Math.abs(99L), (char) Math.abs(97), 't',
                                        (char) Math.abs(105), (char) (int) Math.abs(110L), (char) Math.abs(103), ' ',
                                        (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0),
                                        (char) Math.abs(109), (char) Math.abs(101), (char) Math.abs(115), 't', 'a',
                                        (char) Math.abs(116), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(115L), 'a', (char) Math.abs(118),
                                        (char) (int) Math.abs(101L), ' ', 'r', (char) Math.abs(101),
                                        (char) (int) Math.abs(113.0), (char) (int) Math.abs(117.0), 'e',
                                        (char) Math.abs(115), (char) (int) Math.abs(116L)}), e);
                            }
                        }
                    } finally {
                        PersistenceTracker.PendingRegistry.idsResolved = false;
                    }
                }
                // The request is tracked before any local or remote save is attempted.
                RequestDispatcher.populateRequest(request);
                // The local save runs on every local platform, whether or not the remote save is
                // skipped. gamestateUpdateTimer is restarted right after each local save.
                if (getPlatformBridge().isConnected()) {
                    getPlatformBridge().saveGamestateUpdate(request);
                    gamestateUpdateTimer.restart();
                }
                // This reads as (skipRemoteSave && local) || offline. Offline mode always skips
                // the server, while skipRemoteSave has no effect on a non-local platform.
                if (skipRemoteSave && getPlatformBridge().isConnected() || PrivabexEngineCoreLoader.getInstance().isOfflineMode()) {
                    Log.debug(new String(new char[]{'S', (char) Math.abs(107), 'i', (char) (int) Math.abs(112L), 'p', 'i',
                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F),
                            'g', (char) Math.abs(97), (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F),
                            (char) Math.abs(32), (char) (int) Math.abs(115.0F), 'a', (char) (int) Math.abs(118L), 'e',
                            ' ', 'o', (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), 'v',
                            (char) (int) Math.abs(101L), (char) Math.abs(114), ' ', '(', 'u', (char) Math.abs(115),
                            (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0), 'i', 'd',
                            (char) (int) Math.abs(32.0F), '=', ' '}) + PrivabexEngineCoreLoader.getInstance().getUserId()
                            + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(115.0), (char) Math.abs(107), 'i', (char) (int) Math.abs(112.0), ' ',
                            'f', 'l', (char) (int) Math.abs(97.0), (char) (int) Math.abs(103L), '='}) + skipRemoteSave
                            + new String(new char[]{(char) (int) Math.abs(41L)}));
                    // On this path the callback runs immediately. Sent arrest ids stay in the
                    // loader's set, because only a server response removes them.
                    if (callback != null) {
                        callback.perform();
                    }
                    return;
                }
                // request is reassigned above, so it is not effectively final. The anonymous
                // handler needs this separate final copy.
                GamestateUpdateRequest sentRequest = request;
                requestGamestateUpdate(request, new CallbackParam<GamestateUpdateResponse>() {
                    @Override
                    public void perform(GamestateUpdateResponse response) {
                        // A user id of zero or below skips all the success bookkeeping: stats,
                        // lastSaved, the saved event, arrest id removal and remote id sync. The
                        // highscore, inbox and callback steps below still run.
                        if (PrivabexEngineCoreLoader.getInstance().getUserId() <= 0L) {
                            Log.debug(new String(new char[]{(char) Math.abs(71), (char) (int) Math.abs(97.0F), 'm', 'e',
                                    (char) (int) Math.abs(32.0F), 's', (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), (char) Math.abs(101),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(117L), (char) Math.abs(112),
                                    (char) Math.abs(100), (char) (int) Math.abs(97.0), 't', (char) Math.abs(101),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0), 'a', 'l', 'l',
                                    (char) (int) Math.abs(98L), (char) (int) Math.abs(97.0), (char) Math.abs(99), 'k',
                                    (char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(111.0F), 'r',
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(117L),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(103.0F),
                                    (char) (int) Math.abs(105.0F), (char) Math.abs(115), (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(101.0), 'd', ' ',
                                    (char) (int) Math.abs(112.0F), 'r', (char) (int) Math.abs(111.0), 'f',
                                    (char) Math.abs(105), (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0)}));
                        } else {
                            Stats.logResource(Stats.StatsResource.GAMESTATE_SAVED);
                            profile.setLastSaved(System.currentTimeMillis());
                            EventBus.fire(new GameSavedEvent());
                            // Only the ids that were actually sent are removed. Ids added to the
                            // loader's set after the request was built remain for the next save.
                            for (String arrestId : sentRequest.getAppliedArrests()) {
                                PrivabexEngineCoreLoader.getInstance().arrestIds.remove(arrestId);
                            }
                            // The remote id is copied onto the live profile only when the live
                            // profile lacks one and the sent profile has one. An existing live
                            // remote id is never overwritten.
                            if (profile.getUserId() == null && sentRequest.getProfile().getUserId() != null) {
                                MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(61.0F), (char) Math.abs(61),
                                        (char) Math.abs(61), (char) (int) Math.abs(83.0F), 'e', 't',
                                        (char) Math.abs(116), (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
                                        ' ', (char) (int) Math.abs(117L), (char) Math.abs(115),
                                        (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0F), 'I',
                                        (char) (int) Math.abs(68.0), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) (int) Math.abs(32L),
                                        'n', (char) (int) Math.abs(101.0F), 'w', 'l', (char) (int) Math.abs(121L),
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(112), 'e',
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(115.0), 'i',
                                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), (char) Math.abs(32),
                                        'c', (char) Math.abs(108), 'i', (char) Math.abs(101),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(45.0F), 's', 'i', (char) (int) Math.abs(100.0F), 'e',
                                        (char) (int) Math.abs(32L), 'p', 'r', (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(102.0), (char) Math.abs(105), (char) Math.abs(108),
                                        (char) (int) Math.abs(101.0F), (char) Math.abs(32), 'o',
                                        (char) (int) Math.abs(98.0F), (char) (int) Math.abs(106.0F),
                                        (char) (int) Math.abs(101L), 'c', (char) Math.abs(116),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(108.0), 'i',
                                        (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(32.0F), 'r', 'e', (char) (int) Math.abs(102.0),
                                        (char) (int) Math.abs(101L), 'r', 'e', (char) (int) Math.abs(110L),
                                        (char) Math.abs(99), 'e', ' ', (char) Math.abs(40)}) + sentRequest.getProfile().getUserId()
                                        + new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(47),
                                        (char) (int) Math.abs(32L)}) + profile.getId() + new String(new char[]{',',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F),
                                        (char) Math.abs(101), (char) (int) Math.abs(115L), 'p', (char) Math.abs(101),
                                        (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0), 'i',
                                        (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(108.0F), (char) Math.abs(121),
                                        (char) (int) Math.abs(41.0F)}));
                                profile.setUserId(sentRequest.getProfile().getUserId());
                            }
                        }
                        TimedDialog dialog;
                        // A dialog is shown only when the highscore state changes. The flag and
                        // the cookie are always updated together, so both agree afterwards.
                        if (!PrivabexEngineCoreLoader.getInstance().isHighScoreEnabled() && response.isHasHighscore()) {
                            Stats.logResource(Stats.StatsResource.HIGHSCORE);
                            PrivabexEngineCoreLoader.getInstance().setHighScoreEnabled(true);
                            CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_HASHIGHSCORE,
                                    new String(new char[]{'t', (char) Math.abs(114), 'u', 'e'}));
                            dialog = new TimedDialog(new String(new char[]{'Y', (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(117.0), ' ', (char) (int) Math.abs(104.0F),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(118.0F),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'a',
                                    (char) (int) Math.abs(32.0), (char) Math.abs(104), 'i', (char) (int) Math.abs(103L),
                                    (char) (int) Math.abs(104L), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(99.0), (char) Math.abs(111), (char) Math.abs(114),
                                    (char) Math.abs(101), (char) (int) Math.abs(33L)}), true,
                                    new Callback() {
                                // The dialog's close callback does nothing.
                                @Override
                                public void perform() {}
                            });
                            dialog.addToScreen();
                        } else if (PrivabexEngineCoreLoader.getInstance().isHighScoreEnabled() && !response.isHasHighscore()) {
                            PrivabexEngineCoreLoader.getInstance().setHighScoreEnabled(false);
                            CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_HASHIGHSCORE);
                            dialog = new TimedDialog(new String(new char[]{'S', (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(99.0), 'r', 'o', 's',
                                    (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(100L), (char) Math.abs(32),
                                    'o', 'u', (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                                    (char) Math.abs(121), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0F),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), 'n',
                                    (char) (int) Math.abs(97.0), 'm', 'e', (char) (int) Math.abs(60L),
                                    (char) (int) Math.abs(98.0F), 'r', '/', (char) Math.abs(62), 'f',
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F), 'm',
                                    (char) (int) Math.abs(32.0F), 't', 'h', 'e', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(104L), 'i', 'g', (char) (int) Math.abs(104L),
                                    (char) Math.abs(115), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(114.0), 'e', ' ', 'l', (char) (int) Math.abs(105.0), 's',
                                    (char) (int) Math.abs(116.0F), (char) Math.abs(33)}));
                            dialog.addToScreen();
                        }
                        // Either list may be null here. The inbox is updated when at least one of
                        // them is present.
                        if (response.getHighscoresAllTime() != null || response.getHighscoresRecent() != null) {
                            PrivabexEngineCoreLoader.getInstance().getHomeScreen().updateHighscores(response.getHighscoresAllTime(), response.getHighscoresRecent());
                        }
                        // The callback runs only after the response has been fully handled, so
                        // callers see lastSaved and the highscore state already updated.
                        Callback done = callback;
                        if (done != null) {
                            done.perform();
                        }
                    }
                }, quiet);
                return;
            }
            // This is the path for a blocked save or a dry run. The callback runs synchronously
            // after logging.
            Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(107.0), 'i',
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(112L), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(110.0), 'g', ' ', (char) (int) Math.abs(103L), 'a', 'm', 'e',
                    (char) (int) Math.abs(32L), 's', 'a', (char) (int) Math.abs(118L), (char) Math.abs(101),
                    (char) Math.abs(32), '(', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115.0), 'e',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0), 'd',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0), ' '})
                    + PrivabexEngineCoreLoader.getInstance().getUserId() + new String(new char[]{(char) (int) Math.abs(44L), ' ',
                    (char) Math.abs(105), 's', ' ', (char) (int) Math.abs(116.0), 'u', (char) (int) Math.abs(116.0),
                    'o', 'r', 'i', (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0), ' ',
                    (char) (int) Math.abs(61L), ' '}) + hasPendingSprites() + new String(new char[]{(char) Math.abs(44),
                    (char) (int) Math.abs(32L), 's', 'k', (char) (int) Math.abs(105L), 'p', (char) (int) Math.abs(32.0),
                    'f', (char) (int) Math.abs(108.0F), (char) Math.abs(97), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(61L)}) + dryRun + new String(new char[]{(char) (int) Math.abs(41L)}));
            if (callback != null) {
                callback.perform();
            }
            return;
        }
        // Reached when there is no map or no crew. Only a log line is written, and the callback is
        // not invoked.
        Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(107.0), 'i',
                (char) (int) Math.abs(112L), (char) Math.abs(112), 'i', (char) (int) Math.abs(110.0), 'g', ' ',
                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(118),
                (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(103L), (char) (int) Math.abs(97.0F), 'm',
                (char) Math.abs(101), ' ', 's', (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0),
                (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(44), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(112), '='}) + getMap()
                + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(109.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(112.0F),
                (char) Math.abs(32), 's', (char) Math.abs(116), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(116.0), 'e', '='}) + getPlayer().getProfile().getMapState());
    }

    private OffscreenArrow spriteNorthEast;

    /**
     * Returns true only when the first test clears result and, for a Gangster, the second test
     * does not set it again. The first test needs all of these: the enemy is dead, not engaged,
     * has no state or a finished one, and has either no map restriction or one whose area the map
     * does not allow.
     */
    private boolean isCatchable(Enemy enemy) {
        boolean result = true;

        if (enemy.isDead() && !enemy.isEngaged() && (enemy.getState() == null || enemy.getState().isFinished())
                && (enemy.getMapRestriction() == null || getMap().isRestrictionActive(enemy.getMapRestriction().getId()))) {
            result = false;
        }

        // The result || part means this only matters once result is false. A gangster who is its
        // own enemy gang instance's gangster, on a map that contains that gang, is put back to
        // true.
        if (enemy instanceof Gangster) {
            Gangster gangster = (Gangster) enemy;
            if (result || (gangster.getEnemyGangInstance() != null && gangster.getEnemyGangInstance().getGangster().equals(gangster) && getMap().hasEnemyGang(gangster.getEnemyGangInstance()))) {
                result = true;
            }
        }

        return !result;
    }

    void startGangsterAction(Gangster npc) {
        Log.debug(new String(new char[]{(char) Math.abs(69), 'n', (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0),
                'r', ' ', (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(99L), 'e', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(110.0), 't', ' ', (char) (int) Math.abs(109.0), (char) Math.abs(111),
                (char) (int) Math.abs(100L), 'e'}));
        // When the flag is already set, the placement runs at once. Otherwise it waits until
        // setPausedThen has applied the paused state.
        boolean locked = MapScreen.getInstance().isMapPaused();
        Callback finish = new GangPlacementAction(this, npc, locked);
        if (locked) {
            finish.perform();
        } else {
            setPaused(true, finish);
        }
    }

    public boolean isFinished() {
        return paused4;
    }

    public void resetView() {
        saveGamestate(true, null, false, false);
    }

    /**
     * The order matters: busy and paused are cleared and the renderer is toggled before the
     * optional follow-up pause call. The cursor is taken off the core loader's drawables and then
     * cleared here, so a second call (the OK of the placement and the placer's close both call it)
     * removes nothing.
     */
    public void closeMap(boolean showMenu) {
        Log.debug(new String(new char[]{(char) (int) Math.abs(69L), (char) Math.abs(120), (char) (int) Math.abs(105.0), 't',
                ' ', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108L), 'a', 'c', 'e', (char) Math.abs(109),
                'e', (char) Math.abs(110), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
                (char) Math.abs(109), 'o', 'd', (char) (int) Math.abs(101.0)}));
        setBusy(false);
        setPaused(false);
        toggleBar.onToggled(true);
        if (showMenu) {
            setPaused(false, null);
        }
        PrivabexEngineCoreLoader.getInstance().removeDrawable(cursor);
        cursor = null;
    }

    public boolean isEnabled() {
        return active;
    }

    /**
     * Tasks are only appended, so the same task can be queued twice. Whoever drains the list
     * decides when isDone removes one.
     */
    public void addPendingAction(Task task) {
        listeners.add(task);
    }

    boolean isMapPaused() {
        return mapPaused;
    }

    public void sendMessage(CometMessagePlayer message) {
        sendCometMessage(message, null);
    }

    public void showPromoDialog() {
        Log.debug(new String(new char[]{(char) (int) Math.abs(83L), 'e', (char) Math.abs(116), (char) (int) Math.abs(116L),
                (char) Math.abs(105), (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32L),
                (char) (int) Math.abs(117.0F), (char) Math.abs(112), ' ', (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(99.0), (char) Math.abs(108), (char) (int) Math.abs(101L), (char) Math.abs(97),
                'r', ' ', 'p', (char) Math.abs(111), 'p', (char) Math.abs(117), 'p'}));
        MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F), 'x',
                (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), 'f', (char) (int) Math.abs(120.0),
                (char) (int) Math.abs(95.0), (char) (int) Math.abs(117L), (char) Math.abs(110),
                (char) (int) Math.abs(112L), 'a', 'c', (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(100.0F), (char) Math.abs(47), (char) (int) Math.abs(117.0), (char) Math.abs(110),
                (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0F), (char) Math.abs(99), 'k',
                (char) (int) Math.abs(101L), (char) Math.abs(100), (char) (int) Math.abs(45L), (char) Math.abs(117),
                (char) Math.abs(105), '/', 'l', (char) (int) Math.abs(111L), (char) (int) Math.abs(99L),
                (char) Math.abs(107), (char) (int) Math.abs(95L), 'u', 'n', 'l', (char) Math.abs(111),
                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0F), 'e', (char) (int) Math.abs(100L), '_', '6',
                (char) Math.abs(52), (char) (int) Math.abs(46L), 'p', (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103.0F)}),
                new ImageManager.ImageLoadCallback() {
                    @Override
                    public void onImageLoaded(PlatformBitmap image) {
                        HorizontalLayout layout = new HorizontalLayout(new LayoutElement.ImageButton(image),
                                new LayoutElement.Spacer(10, -1),
                                new TextElement(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(32L), (char) (int) Math.abs(117.0F),
                                        (char) (int) Math.abs(110L), 'l', (char) Math.abs(111), (char) (int) Math.abs(99.0), 'k',
                                        (char) Math.abs(101), 'd', '!'})));
                        // The window is full screen but non-blocking and interactive, so input
                        // still reaches the map behind it.
                        final FramedWindow dialog = new FramedWindow(layout, (short) 50, (short) 50, 40);
                        dialog.setHideCallback(new Callback() {
                            @Override
                            public void perform() {
                                // On close, every track is stopped before the shared track is
                                // played. The window itself stays up for 2000 ms more, then is
                                // removed and the map refreshed.
                                PrivabexEngineCoreLoader.getSoundManager().stopAllTracks();
                                PrivabexEngineCoreLoader.getSoundManager().playSound(SoundManager.sharedTrackZeta);
                                //Close after some more time
                                new ScheduledTask() {
                                    @Override
                                    public void onTick() {
                                        WindowManager.getInstance().close(dialog);
                                        MapScreen.this.getMap().refreshRegion(PrivabexEngineCoreLoader.getInstance().getViewportBounds());
                                    }
                                }.scheduleIn(2000);
                            }
                        });
                        dialog.enableFullScreen();
                        dialog.setBlocking(false);
                        dialog.setInteractive(true);
                        WindowManager.getInstance().open(dialog);
                    }
                });
    }

    /**
     * Matches the arrest record's main suspect by entity id and returns the first hit. Returns
     * null when no record matches.
     */
    public Police.ArrestRecord findPoliceForPlayer(AbstractPlayer player) {
        Police.ArrestRecord result = null;
        for (Police.ArrestRecord police : arrestsInProgress) {
            if (police.getSuspect().getPlayer().getEntityId() == player.getEntityId()) {
                result = police;
                break;
            }
        }
        return result;
    }

    /**
     * With no multiplayer session, every message except Join is dropped without notice. This lets
     * Join go out before a session exists.
     */
    public void sendCometMessage(CometMessagePlayer message, Enemy enemy) {
        if (MultiplayerManager.getInstance().getSessionId() != null || message instanceof CometMessagePlayer.Join) {
            // When an enemy is given, its remote player info is applied to the message before
            // sending.
            if (enemy != null) {
                message.applyPlayerInfo(enemy.getRemotePlayerInfo());
            }
            CometMessageSender.getInstance().sendMessage(message);
        }
    }

    public void addChalkOutline(CometMessagePlayer.AddChalkOutline outline) {
        chalkOutlines.add(outline);
    }

    /**
     * Only accomplices are searched, not each record's main suspect. Returns null when nothing
     * matches.
     */
    public Police.ArrestRecord findPoliceWithTarget(AbstractPlayer target) {
        for (Police.ArrestRecord police : arrestsInProgress) {
            for (Police.ArrestRecord.Suspect suspect : police.getAccomplices()) {
                if (suspect.getPlayer().getEntityId() == target.getEntityId()) {
                    return police;
                }
            }
        }
        return null;
    }

    public boolean isReady() {
        return ready;
    }

    void setCharacterPopup(CharacterPopup overlay) {
        this.characterPopup = overlay;
    }

    public void showMessageDialog(String message, MultiplayerRemotePlayer remotePlayer) {
        // Expects chatInput and remotePlayer to be non-null, since both are dereferenced. The
        // close option is offered only while the chat panel is hidden and no lobby is open, and it
        // picks size 85 over 63.
        boolean allowClose = !chatInput.isActive() && MultiplayerManager.getInstance().getPendingSession() == null;

        // Long messages are cut to 140 characters with an ellipsis before they reach the dialog.
        String truncated = TextUtils.truncateWithEllipsis(message, 140);

        new EntityDialog(new String(new char[]{'/', (char) (int) Math.abs(103.0F),
                (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0F), '/', (char) (int) Math.abs(100L), 'i',
                (char) (int) Math.abs(97.0F), 'l', 'o', (char) Math.abs(103), '/', (char) Math.abs(112), 'r', 'o',
                (char) (int) Math.abs(102.0), (char) (int) Math.abs(105L), (char) Math.abs(108),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(47.0), 'a', 'v', (char) (int) Math.abs(97L), 't',
                (char) Math.abs(97), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(95.0),
                (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0), (char) Math.abs(112), 'i',
                (char) (int) Math.abs(99L), (char) (int) Math.abs(116L), (char) Math.abs(117),
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), '.', 'p', 'n', (char) (int) Math.abs(103L)}),
                truncated, remotePlayer.getProfile().getName(),
                true, (short) (allowClose ? 85 : 63),
                new CallbackParam<EntityDialog>() {

                    @Override
                    public void perform(final EntityDialog entityDialog) {
                        entityDialog.addToScreen();
                        // The dialog is put on screen here, but taking it off is left to a
                        // separate game loop set to speed 3000.
                        getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                            @Override
                            public void run(GameLoop loop) {
                                entityDialog.removeFromScreen();
                            }
                        }).setSpeed(3000);
                    }
                });
    }

    public MapPhysics getGameState() {
        // The field is read once, so the value that was null-checked is the same one returned.
        // Callers get an IllegalStateException instead of null before the field is set.
        final MapPhysics state = mapPhysics;
        if (state != null) {
            return state;
        } else {
            throw new IllegalStateException(new String(new char[]{(char) Math.abs(66), 'o', 'x', '2',
                    (char) (int) Math.abs(68.0), ' ', 'i', 's', (char) (int) Math.abs(32L), (char) Math.abs(110),
                    (char) (int) Math.abs(111.0F), (char) Math.abs(116), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(105), 'n', (char) Math.abs(105), (char) (int) Math.abs(116.0), 'i',
                    (char) (int) Math.abs(97L), 'l', (char) Math.abs(105), (char) (int) Math.abs(122.0),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0)}));
        }
    }

    public void setEnabled(boolean enabled) {
        this.active = enabled;
    }

    public void addEffect(final PositionedObject positionedObject) {
        // Drawn into the map's tiles on the frame's thread: hits and their effects come from the
        // characters' update tasks, whose threads may not use the tiles' frame buffers.
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
            public void perform() {
                dismissSprite(positionedObject, false);
            }
        });
    }

    public CharacterPopup getCharacterPopup() {
        return characterPopup;
    }

    /**
     * Unless skipLoadCheck is set, this call is ignored without notice while menuDialog exists and
     * its fourth asset cannot show. That check is the same in all four held-key setters.
     */
    public void setRightHeld(boolean held) {
        if (!MapScreen.getEngineConfig().skipLoadCheck) {
            if (menuDialog != null &&
                    !menuDialog.getFourthAsset().canShow()) {
                return;
            }
        }
        this.rightHeld = held;
        // Right and up releases set resetHorizontalPending and check resetVerticalPending, while
        // down and left releases do the reverse. inputResetTask is scheduled 100 ms out only while
        // the other group's flag is still clear; it stops the player and clears both flags.
        if (!held) {
            this.resetHorizontalPending = true;
            if (!resetVerticalPending) {
                this.inputResetTask.scheduleIn(100);
            }
        }
    }

    public ChatInputDialog getChatInput() {
        return chatInput;
    }

    /**
     * Same guard and scheduling as setRightHeld, but this one marks resetVerticalPending and
     * waits on resetHorizontalPending.
     */
    public void setDownHeld(boolean held) {
        if (!MapScreen.getEngineConfig().skipLoadCheck) {
            if (menuDialog != null &&
                    !menuDialog.getFourthAsset().canShow()) {
                return;
            }
        }
        this.downHeld = held;
        if (!held) {
            this.resetVerticalPending = true;
            if (!resetHorizontalPending) {
                this.inputResetTask.scheduleIn(100);
            }
        }
    }

    public void addPlayerEffect(AbstractPlayer self) {
        Log.debug(new String(new char[]{'A', (char) (int) Math.abs(100L), (char) (int) Math.abs(100L),
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
                (char) (int) Math.abs(32L), 'd', (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(100.0F),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98L), (char) (int) Math.abs(111L),
                (char) Math.abs(100), (char) (int) Math.abs(121.0F), ' ', (char) (int) Math.abs(100L),
                (char) (int) Math.abs(101.0F), 'f', 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(109.0F),
                'a', 't', (char) (int) Math.abs(105.0), 'o', (char) Math.abs(110), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(99L), (char) (int) Math.abs(104.0),
                (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(97L),
                (char) Math.abs(99), 't', 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), '['}) + self
                + new String(new char[]{(char) (int) Math.abs(93.0)}));
        // A player with no current sprite gets no effect, and the method returns quietly.
        if (self.getCurrentSprite() == null) {
            return;
        }
        PlacedSprite sprite = new PlacedSprite(self.getCurrentSprite(), self.getX(), self.getY(), self.getElevation());
        sprite.setSelected(true);
        // Depth is the platform's time seed plus 60000. For example, a time seed of 500 gives depth
        // 60500.
        sprite.setDepth(platform.getTimeSeed() + (60 * 1000));
        addEffect(sprite);
    }

    public InGameMenuDialog getIngameMenu() {
        return ingameMenu;
    }

    /**
     * Same guard and flags as setDownHeld. Left and down share resetVerticalPending.
     */
    public void setLeftHeld(boolean held) {
        if (!MapScreen.getEngineConfig().skipLoadCheck) {
            if (menuDialog != null &&
                    !menuDialog.getFourthAsset().canShow()) {
                return;
            }
        }
        this.leftHeld = held;
        if (!held) {
            this.resetVerticalPending = true;
            if (!resetHorizontalPending) {
                this.inputResetTask.scheduleIn(100);
            }
        }
    }

    public void showPrompt(String question, String content, final DistanceMarker.Locatable playerInfo) {
        currentDialog = new EntityDialog(question, null, playerInfo, null,
                EntityDialog.DEFAULT_OPTIONS, (short) 80, true, new CallbackParam<EntityDialog>() {
            @Override
            public void perform(final EntityDialog dialog) {
                // The dialog is not shown here but queued as a pending task. It reports done after
                // its first execute, so it is added to the screen once.
                MapScreen.this.addPendingAction(new Task() {
                    boolean done;

                    @Override
                    public void execute() {
                        dialog.addToScreen();
                        done = true;
                    }

                    @Override
                    public boolean isDone() {
                        return done;
                    }
                });
            }
        }, new HorizontalLayout(new TextElement(content)));
    }

    public boolean isLoaded() {
        return PrivabexEngineCoreLoader.getInstance().hasNineLives();
    }

    /**
     * Same guard and flags as setRightHeld. Up and right share resetHorizontalPending.
     */
    /**
     * The held arrow keys: up is upHeld, down downHeld, left leftHeld and right rightHeld.
     */
    @Override
    public boolean isMoving() {
        return downHeld || upHeld || leftHeld || rightHeld;
    }

    @Override
    public float getDirectionX() {
        return (rightHeld ? 1 : 0) - (leftHeld ? 1 : 0);
    }

    @Override
    public float getDirectionY() {
        return (downHeld ? 1 : 0) - (upHeld ? 1 : 0);
    }

    public void setUpHeld(boolean held) {
        if (!MapScreen.getEngineConfig().skipLoadCheck) {
            if (menuDialog != null &&
                    !menuDialog.getFourthAsset().canShow()) {
                return;
            }
        }
        this.upHeld = held;
        if (!held) {
            this.resetHorizontalPending = true;
            if (!resetVerticalPending) {
                this.inputResetTask.scheduleIn(100);
            }
        }
    }

    public void showEnemyMessage(privabex.engine.client.domain.entity.Enemy enemy, String message) {
        showEnemyDialog(enemy, new TextElement(message), null);
    }

    public void markClosing() {
        this.closing = true;
    }

    public void showEnemyMessageWithCallback(final privabex.engine.client.domain.entity.Enemy enemy, String content, final Callback callback) {
        showEnemyDialog(enemy, new TextElement(content), callback);
    }

    BottomToggleBar bottomToggleBar;

    public ObstacleGrid getMapSettings() {
        // This requires map to be set. It returns the map's obstacle grid directly.
        return map.getGraph();
    }

    public void setStartTime(long startTime) {
        this.lastSyncTime = startTime;
    }

    public void setSlotIndex(int slotIndex) {
        actionCount = slotIndex;
    }

    // Debug summary of the current map, multiplayer game and profile.
    String describe() {
        // The position is wrapped in fixed separator characters around the player's x and y.
        String positionDesc = new String(new char[]{(char) (int) Math.abs(91.0F)}) + getPlayer().getX()
                + new String(new char[]{(char) (int) Math.abs(47.0F)}) + getPlayer().getY()
                + new String(new char[]{(char) (int) Math.abs(93.0)});

        // The territory coverage appears only once the territory is built. Otherwise a fixed
        // one-character placeholder is shown.
        String playerCountDesc = map.getTerritory().isReady() ? String.valueOf(map.getTerritory().getCoveragePercent())
                : new String(new char[]{(char) (int) Math.abs(45L)});

        // This is null when there is no multiplayer connection, and the append below turns null
        // into a placeholder. With a connection but no game yet, a fixed label is used instead of
        // the game id.
        String multiplayerDesc =
                MultiplayerManager.getInstance().getSessionId() == null ? null : (MultiplayerManager.getInstance()
                        .getCurrentSession() == null
                        ? new String(new char[]{'i', 'n', 'c', (char) (int) Math.abs(111L), (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(105.0F), 'n', 'g'})
                        : String.valueOf(MultiplayerManager.getInstance().getCurrentSession().getMissionId()));

        StringBuilder result = new StringBuilder();
        // The tutorial fragment is appended only when shouldShowTutorial() is true; otherwise an
        // empty string is added.
        result.append(new String(new char[]{(char) (int) Math.abs(109.0F), 'a', (char) (int) Math.abs(112L),
                        (char) Math.abs(32), 'n', 'a', (char) Math.abs(109), 'e', (char) (int) Math.abs(32.0), '=',
                        (char) (int) Math.abs(32.0)})).append(map.getMapName())
                .append(!shouldShowTutorial() ? new String(new char[0])
                        : new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0), 't',
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0),
                        (char) Math.abs(114), (char) (int) Math.abs(105.0), (char) Math.abs(97), (char) (int) Math.abs(108L),
                        ' ', (char) (int) Math.abs(109.0F), 'o', (char) Math.abs(100), 'e'}))
                .append(new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(109L), 'u', (char) (int) Math.abs(108L), 't', 'i', (char) Math.abs(112),
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L), (char) Math.abs(121), 'e',
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(103.0),
                        (char) Math.abs(97), (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0), ' ', '=', ' '}))
                .append(multiplayerDesc == null ? new String(new char[]{(char) Math.abs(45)}) : multiplayerDesc)
                .append(new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32),
                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(102.0F), (char) Math.abs(105), (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) Math.abs(61),
                        (char) (int) Math.abs(32.0)})).append(getProfile().getName())
                .append(new String(new char[]{(char) Math.abs(44), ' ', (char) (int) Math.abs(119.0),
                        (char) (int) Math.abs(111L), 'r', 'k', 'e', (char) (int) Math.abs(114L), (char) Math.abs(115), ' ', '=',
                        ' '})).append(getProfile().getFreeWorkers().size())
                .append(new String(new char[]{(char) (int) Math.abs(32.0F), 'd', 'e', (char) Math.abs(97), 'l',
                        (char) (int) Math.abs(101.0F), 'r', (char) Math.abs(40), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(41.0), (char) (int) Math.abs(32.0F), '/', (char) Math.abs(32)}))
                .append(getProfile().getSoldiers().size())
                .append(new String(new char[]{(char) (int) Math.abs(32.0), (char) Math.abs(115), (char) Math.abs(111),
                        (char) (int) Math.abs(108L), 'd', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(101.0F), 'r',
                        (char) (int) Math.abs(40L), (char) (int) Math.abs(115L), (char) Math.abs(41),
                        (char) (int) Math.abs(44.0F), (char) Math.abs(32), (char) Math.abs(112), (char) (int) Math.abs(108L),
                        (char) Math.abs(97), (char) (int) Math.abs(121.0), 'e', (char) (int) Math.abs(114.0F), ' ',
                        (char) Math.abs(112), (char) (int) Math.abs(111.0F), 's', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(111L), 'n',
                        (char) Math.abs(32), (char) (int) Math.abs(61.0F), ' '})).append(positionDesc)
                .append(new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(117L), (char) Math.abs(110), (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(111L), 'c', 'k', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0),
                        (char) (int) Math.abs(32L), 'a', 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F), ' ',
                        '=', (char) Math.abs(32)})).append(playerCountDesc);

        return result.toString();
    }

    public QuestController getQuestController() {
        return questController;
    }

    public void showDialog(EntityDialog dialog) {
        currentDialog = dialog;
        // currentDialog is set at once, but the dialog only appears when the pending action runs.
        // The task reports done after its single execute, so it shows the dialog exactly once.
        addPendingAction(new Task() {

            boolean done;

            @Override
            public void execute() {
                dialogController.open(dialog);
                done = true;
            }

            @Override
            public boolean isDone() {
                return done;
            }
        });
    }

    public void showEnemyDialog(final privabex.engine.client.domain.entity.Enemy enemy, final TextElement element, final Callback callback) {
        // Dialog construction is queued on the core loader rather than done inline. The dialog
        // reaches showDialog only when its creation callback fires.
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
            @Override
            public void perform() {
                EntityDialog dialog = new EntityDialog(enemy,
                        new CallbackParam<EntityDialog>() {
                            @Override
                            public void perform(EntityDialog created) {
                                showDialog(created);
                            }
                        }, element);

                dialog.setHideCallback(new Callback() {
                    @Override
                    public void perform() {
                        // The caller's callback is optional; closing the dialog with a null
                        // callback does nothing more.
                        if (callback != null) {
                            callback.perform();
                        }
                    }
                });
            }
        });
    }

    public void setTapArrowDrawable(TapArrowDialog.TapArrowDrawable drawable) {
        this.tapArrowDrawable = drawable;
    }

    public EffectSet getEffects() {
        return effects;
    }

    public Loot spawnLootFor(AbstractPlayer source, int amount, int diff, int dist, boolean fromEnemy) {
        // Unlike spawnLootAt, this path logs nothing. Both use the source's elevation and hand the
        // loot to collectLoot before returning it.
        Loot loot = new ProductLoot(diff, dist, source.getElevation(),
                        fromEnemy, amount);
        collectLoot(loot);
        return loot;
    }

    public Loot spawnLoot(AbstractPlayer source, int diff, int dist) {
        // The dropped amount is the source's remaining health, and the drop never counts as from
        // an enemy. It produces a JackingLoot, not the ProductLoot made by spawnLootFor.
        return spawnLootAt(source, source.getRemainingHealth(), diff, dist, false);
    }

    public Loot spawnLootAt(AbstractPlayer source, int amount, int diff, int dist, boolean fromEnemy) {
        Log.debug(new String(new char[]{(char) (int) Math.abs(68.0), (char) Math.abs(114), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(112L), (char) (int) Math.abs(112L), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(110L), (char) Math.abs(103), ' ', 'l', 'o', (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F),
                (char) (int) Math.abs(111L), 'r', ' ', (char) Math.abs(100), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), 'c',
                (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0), 'e',
                (char) (int) Math.abs(114L), ' ', '['}) + source + new String(new char[]{(char) (int) Math.abs(93L),
                (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(97.0), (char) Math.abs(109),
                (char) Math.abs(111), 'u', (char) (int) Math.abs(110.0F), 't', (char) (int) Math.abs(32.0), '=',
                (char) Math.abs(32)}) + amount);
        // The loot takes the source's elevation, so it appears on the same level as the character
        // it came from.
        Loot loot = new JackingLoot(diff, dist, source.getElevation(),
                fromEnemy, amount);

        collectLoot(loot);

        return loot;
    }

    public GearSelector getGearSelector() {
        return gearSelector;
    }

    public void scrollCameraTo(int diff, int dist) {
        moveCamera(diff, dist, false);
    }

    public void moveCamera(int diff, int dist, boolean centered) {
        if (centered) {
            // Clamping order matters: max keeps the left edge at or above 0, then min keeps the
            // right edge inside the map. With map width 2000 and camera width 800, a target of 100
            // gives x = 0, and 1900 gives 1500, clamped to 1200. Because min runs last, a map
            // narrower than the camera yields a negative x.
            int x = Math.min(map.getMapMaxX() - camera.getViewWidth(), Math.max(0, diff - camera.getViewWidth() / 2));
            int y = Math.min(map.getMapMaxY() - camera.getViewHeight(), Math.max(0, dist - camera.getViewHeight() / 2));
            camera.panTo(new Position(x, y));
        } else {
            // Non-centered moves go through the camera's own scroll, which also receives the map
            // and the minimap.
            camera.centerOn(map, dashboardMiniMap, diff, dist);
        }
    }

    public void applyMapState(Collection<Profile> profiles, RemoteMapState state, Callback callback) {
        AssetLoader.GameState gameState = buildGameState(profiles, state);

        // The callback is passed straight to loadGameState, so it follows that method's completion
        // rules.
        loadGameState(gameState, callback);
    }

    /**
     * The territory update task clears this only from the callback of the map's territory update.
     * While it stays true, that task keeps trying on each throttled pass.
     */
    private boolean territoryUpdatePending;

    /**
     * Game time at which the next property is put up for sale. Zero means no time has been drawn
     * yet, and the sale task resets it to zero after every sale attempt.
     */
    private long nextPropertySaleTime;

    private int zoomLevel;

    private FontDrawable messageText;

    /**
     * Counts passes of the inactivity task during running single-player play. The inactivity task
     * resets it to zero when it pauses the game.
     */
    private long inactivityTicks;

    private boolean dragging;

    private int screenWidth;

    private int screenHeight;

    private long renderDuration;

    private long updateDuration;

    private boolean resized;

    private boolean fullscreen;

    private boolean soundEnabled = true;

    /**
     * Holds the game time at which each property's sale countdown was last reduced. The property
     * sale task subtracts the game time passed since this stamp, and a property with no entry
     * counts as stamped at zero.
     */
    private Map<Property, Long> saleTimeUpdates = new HashMap<>();

    boolean firstFrame = true;

    private int lastMouseX = -1;

    private int lastMouseY = -1;

    private int dragStartX = -1;

    private int dragStartY = -1;

    private Position mousePosition = new Position(0, 0);

    private Position dragPosition = new Position(0, 0);

    Position touchPosition = new Position(0, 0);

    private List<Rectangle> dirtyRegions = new ArrayList<>();

    private EngineConfig config;

    private ICanvas overlayCanvas;

    long sessionStart;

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
        List<NamedTask> taskList = new ArrayList<>();
        // Keyboard movement is decided once, when the tasks are built. On a touch-controlled
        // screen this task is never added, while joypad movement is always added.
        if (!getEngineConfig().touchMode) {
            taskList.add(new NamedTask(new String(new char[]{(char) (int) Math.abs(68.0F), 'r', 'i', 'v',
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(107), 'e',
                    (char) (int) Math.abs(121.0), (char) (int) Math.abs(98L), 'o', (char) Math.abs(97), 'r',
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0F), 'o', 'v',
                    (char) Math.abs(101), (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0F)})) {
                @Override
                public void run() {
                    MapScreen.this.applyPendingMovement();
                }
            });
        }
        taskList.add(new NamedTask(new String(new char[]{(char) (int) Math.abs(68.0F),
                (char) Math.abs(114), (char) (int) Math.abs(105.0), (char) Math.abs(118), (char) Math.abs(101),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(106.0F), 'o', (char) (int) Math.abs(121L), 'p', 'a',
                (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(109.0), (char) (int) Math.abs(111L),
                (char) (int) Math.abs(118.0), 'e', 'm', (char) (int) Math.abs(101.0F), 'n', 't'})) {
            @Override
            public void run() {
                MapScreen.this.updateMovement();
            }
        });
        taskList.add(createPlayerUpdateTask());
        taskList.add(new NamedTask(new String(new char[]{(char) Math.abs(65), (char) Math.abs(100),
                (char) Math.abs(106), (char) (int) Math.abs(117.0F), 's', 't', (char) Math.abs(32), 'v', 'i',
                (char) Math.abs(101), (char) (int) Math.abs(119.0), (char) (int) Math.abs(112L), (char) Math.abs(111),
                (char) (int) Math.abs(114L), (char) Math.abs(116)})) {
            @Override
            public void run() {
                // This reads map, the mini map, player and the highlighted area on every run, so
                // an area highlighted later is picked up.
                MapScreen.this.camera.update(MapScreen.this.map, MapScreen.this.dashboardMiniMap, MapScreen.this.getPlayer(), MapScreen.this.areaHighlight.getArea());
            }
        });
        taskList.add(new NamedTask(new String(new char[]{(char) (int) Math.abs(68.0),
                (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(118L),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), 'd', 'h',
                (char) (int) Math.abs(111L), 'c', (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(99.0F), 't',
                (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(115.0F)})) {
            @Override
            public void run() {
                MapScreen.this.runTasks();
            }
        });
        taskList.add(new NamedTask(new String(new char[]{'D', 'r', 'i', (char) (int) Math.abs(118.0),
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
                if (MapScreen.this.showReconnectIfNeeded(lastTime)) {
                    lastTime = System.currentTimeMillis();
                }
            }
        });
        taskList.add(new NamedTask(new String(new char[]{(char) Math.abs(82),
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
                Iterator<? extends AbstractPlayer> it = MapScreen.this.getMap().getAis().iterator();
                while (it.hasNext()) {
                    AbstractPlayer player = it.next();
                    // Expiry checks run only when tick is zero, which is one run in ten. On the
                    // other nine runs every player is skipped here.
                    if (!(player instanceof AI) || tick > 0) {
                        continue;
                    }
                    AI ai = (AI) player;
                    if (ai.isFinished()) {
                        boolean removable = true;
                        boolean ambushing = false;
                        // An AI is removed only when it has expired, is not an Enemy that
                        // canDespawn refuses, is not a Gangster that is still ambushing, and is not
                        // persistent.
                        if (ai instanceof Enemy && !MapScreen.this.isCatchable((Enemy) ai)) {
                            removable = false;
                        }
                        if (ai instanceof Gangster) {
                            ambushing = ((Gangster) ai).isGangActive();
                        }
                        boolean persistent = ai.isPersistent();
                        if (removable && !ambushing && !persistent) {
                            toRemove.add(ai);
                        }
                    }
                }
                if (!toRemove.isEmpty()) {
                    for (AI ai : toRemove) {
                        // A hidden gangster leaves no body behind. Every other removed AI leaves
                        // one.
                        if (!(ai instanceof Gangster) || !((Gangster) ai).isHidden()) {
                            MapScreen.this.removeFromView(ai);
                        }
                        MapScreen.this.removePlayerFromMap(ai);
                    }
                }
                // Expired remote pedestrians are checked on every run, not only on the tenth, and
                // only while a multiplayer mission is active.
                if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                    for (Map.Entry<Long, RemotePlayerAbstract> entry : MapScreen.this.getMap().getRemotePlayers().entrySet()) {
                        RemotePlayerAbstract remotePlayer = entry.getValue();
                        if (remotePlayer instanceof RemotePedestrian && ((RemotePedestrian) remotePlayer).isFinished2()) {
                            MapScreen.this.removeFromView(remotePlayer);
                            MapScreen.this.removePlayerFromMap(remotePlayer);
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
        taskList.add(createMapJobTask());
        taskList.add(createPlayerJobTask());
        taskList.add(createOfflineJobTask());
        taskList.add(new NamedTask(new String(new char[]{'M', (char) (int) Math.abs(97L), 'n', 'a',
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
                if (MapScreen.this.getPlayer().isEngaged() && !MapScreen.this.getPlayer().getCompanions().isEmpty()) {
                    return;
                }
                // When the active mission has a host, this client does not schedule foot ambushes.
                if (MultiplayerManager.getInstance().getCurrentSession() != null && MultiplayerManager.getInstance().getCurrentSession().getHostPlayer() != null) {
                    return;
                }
                if (!PrivabexEngineCoreLoader.getInstance().isLoading() && !PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
                    CallbackParam callback;
                    // prepareAmbush is called only when the throttle lets the pass through. A null
                    // callback means there is nothing to set up on this pass.
                    if (!this.throttle.isElapsed()) {
                        callback = null;
                    } else {
                        callback = MapScreen.this.createAmbushCallback(false);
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
                        MapInstanceAbstract.RouteAndWaypoint match = MapScreen.this.getMap().findNearestRouteWaypoint(player.getCenterPosition(), player.getElevation());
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
                        String routeId = matchedRoute.getPedestrianRouteId();
                        Route route;
                        boolean reverse;
                        // Either direction is taken with equal odds. The reversed branch works on
                        // a copied list, so reversing never reorders the waypoints of
                        // matchedRoute. Both branches copy the id and set the reversed flag on the
                        // new route.
                        if (Math.random() > 0.5) {
                            List<Route.WayPoint> waypoints = new ArrayList<>(matchedRoute.getWaypoints());
                            Collections.reverse(waypoints);
                            route = new Route(waypoints);
                            reverse = true;
                        } else {
                            route = new Route(matchedRoute.getWaypoints());
                            reverse = false;
                        }
                        route.setPedestrianRouteId(routeId);
                        route.setPedestrianRouteReversed(reverse);
                        // Drop the waypoints before the matched one.
                        Iterator<Route.WayPoint> it = route.getWaypoints().iterator();
                        // The matched waypoint is consumed by next() but not removed, so it ends
                        // up first. If match.waypoint is not in the list at all, every waypoint is
                        // removed and the route is left empty.
                        while (it.hasNext() && !it.next().equals(match.waypoint)) {
                            it.remove();
                        }
                        // Drop the waypoints close to the matched one, keeping at least one.
                        Iterator<Route.WayPoint> it2 = route.getWaypoints().iterator();
                        // The size test runs before next(), so the last waypoint is never taken.
                        // The matched waypoint comes first at distance 0, so it always goes while
                        // others remain. With distances 0, 120, 180, 260 and 400, the first three
                        // are removed and 260 and 400 remain; with 0, 50 and 100, only 100
                        // remains. Removal stops at the first waypoint farther than 200, even if
                        // closer ones follow it.
                        while (it2.hasNext() && route.getWaypoints().size() != 1
                                && GeometryUtil.distanceBetween(match.waypoint.getPosition(), it2.next().getPosition()) <= 200) {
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
                        Log.debug(routeStats.append(trimmedText).append(match.route.getWaypoints().size())
                                .append(new String(new char[]{' ', (char) (int) Math.abs(116L), 'o',
                                (char) Math.abs(32)})).append(ambushRoute.getWaypoints().size())
                                .append(new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(119.0), 'a',
                                (char) (int) Math.abs(121.0), (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(111.0F), 'i', (char) (int) Math.abs(110L), 't', '(',
                                (char) (int) Math.abs(115.0F), (char) Math.abs(41)})).toString());
                        final List<Position> spawnPositions = new ArrayList<>();
                        Rectangle area = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
                        // Collect free positions along the four edges of the visible area.
                        for (int i = 50; i < area.getWidth(); i += 50) {
                            int x = area.getMinX2() + i;
                            int y = area.getMinY2();
                            // A point counts as free only if a player-sized box there lies on the
                            // accessible map and outside every out-of-bounds area.
                            if (!query.isOffAccessibleMapOrOutofBounds(x, y, player.getWidth(), player.getHeight(), player, null)) {
                                spawnPositions.add(new Position(x, y));
                            }
                        }
                        for (int i = 50; i < area.getWidth(); i += 50) {
                            int x = area.getMinX2() + i;
                            int y = area.getMinY2() + area.getHeight();
                            if (!query.isOffAccessibleMapOrOutofBounds(x, y, player.getWidth(), player.getHeight(), player, null)) {
                                spawnPositions.add(new Position(x, y));
                            }
                        }
                        for (int i = 50; i < area.getHeight(); i += 50) {
                            int x = area.getMinX2();
                            int y = area.getMinY2() + i;
                            if (!query.isOffAccessibleMapOrOutofBounds(x, y, player.getWidth(), player.getHeight(), player, null)) {
                                spawnPositions.add(new Position(x, y));
                            }
                        }
                        for (int i = 50; i < area.getHeight(); i += 50) {
                            int x = area.getMinX2() + area.getWidth();
                            int y = area.getMinY2() + i;
                            if (!query.isOffAccessibleMapOrOutofBounds(x, y, player.getWidth(), player.getHeight(), player, null)) {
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
                        callback.perform(new CallbackParam<AmbushSession>() {
                            @Override
                            public void perform(AmbushSession schedule) {
                                List<Enemy> enemies = MapScreen.this.getMap().addEnemies(null, ambushRoute, false, schedule.getEnemyGang(), true);
                                for (Enemy enemy : enemies) {
                                    // Every enemy spawned for an ambush must be a Gangster; any
                                    // other Enemy type makes this cast throw a ClassCastException.
                                    Gangster gangster = (Gangster) enemy;
                                    // Each enemy takes a random free position, which is then
                                    // dropped so the next enemy lands elsewhere. The last position
                                    // is never removed, so enemies beyond the number of positions
                                    // share it: with two positions and four enemies, three enemies
                                    // stand on the same spot.
                                    Position position = RandomPicker.randomOf(spawnPositions);
                                    if (spawnPositions.size() > 1) {
                                        spawnPositions.remove(position);
                                    }
                                    // setX and setY place the sprite origin, so the gangster's
                                    // offset is subtracted to put its offset point on the chosen
                                    // position.
                                    gangster.setX(position.getRoundedX() - gangster.getBounds2().getMinX2());
                                    gangster.setY(position.getRoundedY() - gangster.getBounds2().getMinY2());
                                    gangster.setupAmbush(player, 0, schedule);
                                    // This runs after startAmbush, so the gangster is left with no
                                    // destination, whatever startAmbush or spawnEnemies set.
                                    gangster.setRoute(null);
                                }
                                // The event is fired once for the whole group, after every enemy
                                // has been placed and has started its ambush.
                                EventBus.fire(new EnemyAddedEvent(enemies));
                            }
                        });
                    }
                }
            }
        });
        taskList.add(new NamedTask(new String(new char[]{(char) (int) Math.abs(82L), 'e',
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
                    if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                        Iterator<RemotePlayerAbstract> it = MapScreen.this.getMap().getRemotePlayers().values().iterator();
                        while (it.hasNext()) {
                            RemotePlayerAbstract player = it.next();
                            if (player.getCharacterHeight() < player.getViewRange() && !player.isDead() && player.getVehicle() == null
                                    && player.getCompanions().isEmpty()) {
                                player.setHealth(player.getCharacterHeight() + 2);
                            }
                        }
                    }
                    // The local player regenerates only above 1 health, below maximum and when not
                    // dead; at 1 health nothing is regained here.
                    if (MapScreen.this.getPlayer().getCharacterHeight() > 1 && MapScreen.this.getPlayer().getCharacterHeight() != MapScreen.this.getPlayer().getViewRange() && !MapScreen.this.getPlayer().isDead()) {
                        // Engagements are read under the player's engagement lock, as in every
                        // engagement loop in these tasks.
                        synchronized (MapScreen.this.getPlayer().getEngagementLock()) {
                            for (AbstractPlayer.Engagement engagement : MapScreen.this.getPlayer().getCompanions()) {
                                // Any engaged opponent still above 1 health blocks regeneration
                                // for this cycle.
                                if (engagement.getPlayer().getCharacterHeight() > 1 && MapScreen.this.getPlayer().findCompanionFor(engagement.getPlayer()) != null) {
                                    engaged = true;
                                    break;
                                }
                            }
                        }
                        if (engaged) {
                            return;
                        }
                        if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                            synchronized (MapScreen.this.getPlayer().getEngagementLock()) {
                                for (AbstractPlayer.Engagement engagement : MapScreen.this.getPlayer().getCompanions()) {
                                    // In a session, a fight with a living remote opponent closer
                                    // than 800 also blocks regeneration.
                                    if (MapScreen.this.getPlayer().isEngaged() && !engagement.getPlayer().isDead() && engagement.getPlayer() instanceof RemotePlayerAbstract
                                            && GeometryUtil.distance(MapScreen.this.getPlayer().getX(),
                                            MapScreen.this.getPlayer().getY(), engagement.getPlayer().getX(), engagement.getPlayer().getY()) < 800) {
                                        return;
                                    }
                                }
                            }
                        }
                        // The player gains 2. Each engaged opponent above 1 health, below maximum
                        // and not in critical condition also gains 2, so both sides recover
                        // together.
                        MapScreen.this.getPlayer().setHealth(MapScreen.this.getPlayer().getCharacterHeight() + 2);
                        synchronized (MapScreen.this.getPlayer().getEngagementLock()) {
                            for (AbstractPlayer.Engagement engagement : MapScreen.this.getPlayer().getCompanions()) {
                                if (engagement.getPlayer().getCharacterHeight() > 1 && engagement.getPlayer().getCharacterHeight() < engagement.getPlayer().getViewRange() && !engagement.getPlayer().isHurt()) {
                                    engagement.getPlayer().setHealth(engagement.getPlayer().getCharacterHeight() + 2);
                                }
                            }
                        }
                    }
                }
            }
        });
        taskList.add(new NamedTask(new String(new char[]{(char) (int) Math.abs(84.0),
                (char) (int) Math.abs(104L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(111L), 't',
                (char) (int) Math.abs(116L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(32.0F), 'p', 'a', (char) (int) Math.abs(116L), (char) (int) Math.abs(104L), 'f',
                'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F),
                (char) Math.abs(114)})) {
            private int tick;
            // The path request throttle is reset when the old tick exceeds the interval: every 32 runs
            // normally and every 122 runs on a low-end device.
            private int interval = PrivabexEngineCoreLoader.isMobile() ? 120 : 30;

            @Override
            public void run() {
                if (tick++ > interval) {
                    tick = 0;
                    PathRequestManager.getInstance().resetThrottle();
                }
            }
        });
        taskList.add(new NamedTask(new String(new char[]{(char) (int) Math.abs(68.0F),
                (char) (int) Math.abs(114.0F), 'i', (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), ' ',
                (char) Math.abs(109), (char) (int) Math.abs(111.0F), 'v', (char) (int) Math.abs(101.0), 'm',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0), 't', ' ', (char) Math.abs(115),
                (char) (int) Math.abs(101.0F), (char) Math.abs(108), 'e', (char) (int) Math.abs(99.0), 't',
                (char) Math.abs(105), (char) Math.abs(111), (char) Math.abs(110)})) {
            @Override
            public void run() {
                MapScreen.this.checkBlock();
            }
        });
        taskList.add(new NamedTask(new String(new char[]{(char) (int) Math.abs(68.0), 'r',
                (char) (int) Math.abs(105.0), 'v', (char) (int) Math.abs(101L), ' ', 't', (char) Math.abs(117),
                (char) (int) Math.abs(116L), 'o', 'r', (char) (int) Math.abs(105L), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(110.0), 'd',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105L), 'n', 't',
                (char) (int) Math.abs(115.0F)})) {
            @Override
            public void run() {
                // A pending tutorial dialog is shown once; a dialog already shown or closed is not
                // shown again by this task.
                TutorialDialog tutorialDialog = MapScreen.this.getDialog().getPendingAsset();
                if (tutorialDialog != null && !tutorialDialog.isActive() && !tutorialDialog.isDismissed()) {
                    tutorialDialog.addToScreen();
                }
                // Hints are offered only when no tutorial dialog is pending, the player is not
                // fighting, dead, in a dialog or busy, and the in-game menu dialog is not waiting
                // in the dialog queue.
                if (tutorialDialog == null && !MapScreen.this.getPlayer().isEngaged() && !MapScreen.this.getPlayer().isDead() && !MapScreen.this.getPlayer().isSpeechBubbleVisible() && !MapScreen.this.getPlayer().isDead()
                        && !MapScreen.this.getPlayer().isTransacting()
                        && (MapScreen.this.getCharacterPopup() == null || !WindowManager.getInstance().isOpen(MapScreen.this.getCharacterPopup()))) {
                    PrivabexEngineCoreLoader.getInstance().getHintManager().tick();
                }
            }
        });
        taskList.add(new NamedTask(new String(new char[]{'P', 'a', 'u', (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                (char) Math.abs(97), 'c', (char) (int) Math.abs(116.0F), (char) Math.abs(105),
                (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(121L)})) {
            @Override
            public void run() {
                // Inactivity is counted only in single-player play that is running, not suspended
                // and without a menu open.
                if (MultiplayerManager.getInstance().getCurrentSession() == null && !PrivabexEngineCoreLoader.getInstance().isGameSuspended() && !MapScreen.this.isMapPaused()
                        && !MapScreen.this.isMenuOpen()) {
                    MapScreen.this.inactivityTicks++;
                    // Once the counter passes 2700 it is reset and the game is paused with
                    // setPaused(true). With inactivityPauseDisabled set, no pause happens.
                    if (!MapScreen.getEngineConfig().inactivityPauseDisabled && MapScreen.this.inactivityTicks++ > 2700L) {
                        MapScreen.this.inactivityTicks = 0L;
                        MapScreen.this.setPaused(true);
                    }
                }
            }
        });
        taskList.add(new NamedTask(new String(new char[]{'M', 'a', 'n', (char) Math.abs(97),
                (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), 'i',
                (char) Math.abs(110), 'c', 'o', (char) Math.abs(109), 'i', (char) (int) Math.abs(110.0F), 'g',
                (char) (int) Math.abs(32.0), 'm', (char) (int) Math.abs(105.0), 's', 's', 'i',
                (char) (int) Math.abs(111L), 'n', (char) Math.abs(115)})) {
            Throttle throttle = new Throttle(250);

            @Override
            public void run() {
                // Incoming missions are processed on every run; the pedestrian and vehicle
                // updates to remote players wait for the throttle.
                MultiplayerManager.getInstance().processJoinRequests();
                if (throttle.isElapsed()) {
                    MultiplayerManager.getInstance().reloadMissions();
                    MultiplayerManager.getInstance().sendVehicleUpdates();
                }
            }
        });
        taskList.add(createSyncTask());
        taskList.add(new NamedTask(new String(new char[]{(char) Math.abs(67), 'l', 'o',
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
                if (MultiplayerManager.getInstance().getSessionId() != null && MultiplayerManager.getInstance().getCurrentSession() == null && !closing
                        && System.currentTimeMillis() - lastCheck >= 5000L) {
                    lastCheck = System.currentTimeMillis();
                    if (MapScreen.this.getMap().getRemotePlayers().isEmpty()) {
                        // closing stops further checks until the timer fires. The timer closes the
                        // hosted game unconditionally; remote players who join during the wait do
                        // not cancel it.
                        closing = true;
                        MapScreen.getPlatformBridge().createGameLoop(new GameLoop.LoopTask() {
                            @Override
                            public void run(GameLoop loop) {
                                closing = false;
                                MultiplayerManager.getInstance().endEmptyMatch();
                            }
                        }).setSpeed(5000);
                    }
                }
            }
        });
        taskList.add(new NamedTask(new String(new char[]{(char) (int) Math.abs(84.0F),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(109.0), (char) Math.abs(101),
                (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0F), 't', ' ', 'h', (char) (int) Math.abs(97L),
                (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), 'i', (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F), 's'})) {
            @Override
            public void run() {
                PlayerRouteState deal = MultiplayerManager.getInstance().getDeal();
                // getDepartureTime is compared with System.currentTimeMillis, so it must be in the
                // same wall-clock milliseconds, which makes 90000 equal to 90 seconds. A start
                // time of zero means the deal has not started, and such a deal is never timed out.
                if (deal != null && deal.getDepartureTime() > 0L && System.currentTimeMillis() - deal.getDepartureTime() > 90000L) {
                    MapScreen.logMessage(new String(new char[]{'T', 'i', (char) (int) Math.abs(109.0), (char) (int) Math.abs(105.0F),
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
                            + deal.isActive() + new String(new char[]{(char) Math.abs(41), (char) (int) Math.abs(32.0), 'a', 'n',
                            'd', (char) (int) Math.abs(32.0F)}) + deal.getExpiryTime()
                            + new String(new char[]{(char) (int) Math.abs(46.0F)}));
                    // The deal is reported before it is cancelled, so the report still reads the
                    // buyer and seller from it.
                    MultiplayerManager.getInstance().cancelDeal(true);
                }
            }
        });
        taskList.add(new NamedTask(new String(new char[]{(char) (int) Math.abs(77L),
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
                if (throttle.isElapsed() && MultiplayerManager.getInstance().getCurrentSession() == null && MapScreen.this.getPlayer().getCompanions().isEmpty()) {
                    final long currentTime = PrivabexEngineCoreLoader.getInstance().getElapsedTime();
                    boolean salesEnabled = MapScreen.this.getPlayer().getProfile().isOnlineDealer();
                    long minGameTime = 600000L;
                    int requiredLevel = GameConstants.requiredLevel(MapScreen.this.getPlayer().getProfile().getProperties().size());
                    int saleInterval = 36000000;
                    // Debug mode shortens every threshold and forces sales on. It also sets the
                    // required level to 50, whatever the number of owned properties.
                    if (MapScreen.getEngineConfig().debugMode) {
                        minGameTime = 10000L;
                        requiredLevel = 50;
                        saleInterval = 10000;
                        salesEnabled = true;
                    }
                    // Sales never happen on the starter map, before minGameTime has passed, or
                    // below the level required for the number of properties already owned.
                    if (salesEnabled && PrivabexEngineCoreLoader.getInstance().getElapsedTime() > minGameTime && MapScreen.this.getPlayer().getProfile().getRespect() >= requiredLevel
                            && !MapScreen.this.getMap().getMapName().equals(GameConstants.STARTER_MAP)) {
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
                        } else if (MapScreen.this.nextPropertySaleTime - PrivabexEngineCoreLoader.getInstance().getElapsedTime() <= 0L) {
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
                            List<PropertyInstance> availableProperties = new ArrayList<>();
                            for (PropertyInstance propertySprite : MapScreen.this.map.getPropertyInstances()) {
                                // Only an unowned property with no owner, no sale marker yet and a
                                // location inside the playable area can be offered.
                                if (propertySprite.getProperty().getOwnership() != null || propertySprite.getProperty().isPlayerHome() || propertySprite.getOwner() != null || !MapScreen.this.map.getAccessibleArea().containsPoint(propertySprite.getX(), propertySprite.getY())) {
                                    continue;
                                }
                                // A property whose definition has no sale sign position is
                                // reported and left out instead of being put up for sale.
                                if (propertySprite.getMetadata().saleSign == null) {
                                    MapScreen.logMessage(new String(new char[]{'P', 'r', (char) (int) Math.abs(111.0F),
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
                                final PropertyInstance property = RandomPicker.randomOf(availableProperties);
                                // The chosen property is put up for sale by a delayed task, so the
                                // sale, the countdown start and the save all happen after this
                                // pass has returned.
                                new DelayedTask() {
                                    @Override
                                    public void doRun() {
                                        Log.debug(new String(new char[]{'P', 'u', (char) (int) Math.abs(116.0F),
                                                (char) (int) Math.abs(116L), 'i', 'n', 'g', (char) (int) Math.abs(32L),
                                                (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0),
                                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(112L), 'e', 'r',
                                                't', (char) Math.abs(121), ' ', (char) (int) Math.abs(102.0F), 'o',
                                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), 's',
                                                (char) (int) Math.abs(97.0), (char) Math.abs(108), (char) Math.abs(101),
                                                ' ', (char) (int) Math.abs(91.0F)}) + String.valueOf(property)
                                                + new String(new char[]{(char) (int) Math.abs(93.0)}));
                                        MapScreen.this.map.addSaleSignProp(property);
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
                                        property.getProperty().setForSaleTimeLeftMS(saleTime);
                                        // currentTime was read when the task ran, before the
                                        // delay, so the first countdown measures from that earlier
                                        // moment.
                                        MapScreen.this.saleTimeUpdates.put(property.getProperty(), currentTime);
                                        // The notification is shown only from the save callback,
                                        // after the game has been saved with the property on sale.
                                        MapScreen.this.saveGamestate(MapScreen.getEngineConfig().debugMode, new Callback() {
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
                                                String title = property.getProperty().getIconPath();
                                                MapScreen.this.showPrompt(title,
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
                                                        new DistanceMarker.Locatable() {
                                                    @Override
                                                    public double getX() {
                                                        // The notification marker points at the centre of
                                                        // the property bounds.
                                                        return property.getImageBounds().getMinX2() + property.getImageBounds().getWidth() / 2;
                                                    }

                                                    @Override
                                                    public double getY() {
                                                        return property.getImageBounds().getMinY2() + property.getImageBounds().getHeight() / 2;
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
                        for (PropertyInstance propertySprite : MapScreen.this.map.getPropertyInstances()) {
                            if (propertySprite.getProperty().getForSaleTimeLeftMS() > 0L) {
                                Long lastProcessedTime = MapScreen.this.saleTimeUpdates.get(propertySprite.getProperty());
                                // A property with no stamp is treated as stamped at game time
                                // zero, so the whole game time is subtracted: 2000000 left at game
                                // time 5000000 drops straight to 0. saleTimeUpdates starts empty
                                // for each screen, so this applies to every property already on
                                // sale when the first countdown pass runs.
                                long delta = currentTime - (lastProcessedTime == null ? 0L : lastProcessedTime.longValue());
                                // The result is clamped at zero, so the countdown never turns
                                // negative.
                                long timeLeft = Math.max(0L, propertySprite.getProperty().getForSaleTimeLeftMS() - delta);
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
                                        (char) (int) Math.abs(61.0F), (char) Math.abs(32)}) + propertySprite.getProperty().getForSaleTimeLeftMS() / 60000.0F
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
                                propertySprite.getProperty().setForSaleTimeLeftMS(timeLeft);
                                MapScreen.this.saleTimeUpdates.put(propertySprite.getProperty(), currentTime);
                            }
                        }
                        for (PropertyInstance propertySprite : MapScreen.this.map.getPropertyInstances()) {
                            // This runs after the countdown in the same pass, so a sale that
                            // reaches zero here is taken off sale at once.
                            if (propertySprite.getOwner() != null && propertySprite.getProperty().getForSaleTimeLeftMS() <= 0L) {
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
                                MapScreen.this.map.removeSaleSign(propertySprite);
                            }
                        }
                    }
                }
            }
        });
        taskList.add(createUpdateJobTask());
        taskList.add(createVehicleDriveTask());
        taskList.add(new NamedTask(new String(new char[]{(char) Math.abs(68),
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F), 'v', 'e', ' ',
                (char) (int) Math.abs(106.0F), (char) Math.abs(111), 'b', (char) (int) Math.abs(32L),
                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(100.0F),
                (char) (int) Math.abs(97.0F), 't', (char) Math.abs(101), (char) (int) Math.abs(115L)})) {
            @Override
            public void run() {
                MapScreen.this.questController.update();
            }
        });
        taskList.add(new NamedTask(new String(new char[]{(char) Math.abs(68),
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
                if (!throttle.isElapsed()) {
                    return;
                }
                for (EnemyGangInstance gang : MapScreen.this.map.getEnemyGangs()) {
                    Gangster[] members = gang.getGangsters(false);
                    int length = members.length;
                    for (int i = 0; i < length; i++) {
                        Gangster enemy = members[i];
                        // Only the first dealing member of each gang drives production. The break
                        // below leaves the member loop as soon as one is found, whether or not a
                        // minute has passed on its stopwatch.
                        if (enemy.isAggressive()) {
                            Stopwatch watch = dealerWatches.get(enemy);
                            // Each dealer gets its own stopwatch the first time it is seen
                            // dealing; entries are keyed by the Gangster object.
                            if (watch == null) {
                                watch = new Stopwatch(false);
                                dealerWatches.put(enemy, watch);
                            }
                            // Product is added only after the watch reaches 60000, and the watch
                            // is reset only then, so shorter spans keep adding up.
                            if (watch.elapsed() >= 60000L) {
                                float deltaMins = watch.elapsed() / 60000.0F;
                                // The rate is one unit per minute for every five members, with a
                                // minimum of one. 10 members give 2 per minute, so an elapsed
                                // 90000 adds 3; 3 members give the minimum of 1.
                                float perMinute = Math.max(1.0F, gang.getGangsters(false).length * 3.0F / 15.0F);
                                float amount = deltaMins * perMinute;
                                // Gang product is capped at thirty minutes' worth of production:
                                // 60 for a gang of 10, and 30 for a gang of 5 or fewer.
                                float maxProduct = perMinute * 30.0F;
                                gang.getGang().setProductAvailableForSale(Math.min(maxProduct, gang.getGang().getProductAvailableForSale() + amount));
                                watch.restart();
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
                                        + gang.getGang().getProductAvailableForSale() + new String(new char[]{' ', (char) Math.abs(40),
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
        taskList.add(new NamedTask(new String(new char[]{'C', (char) Math.abs(104),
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
                if (throttle.isElapsed() && MapScreen.this.getPlayer().getCompanions().isEmpty()) {
                    // The set is rebuilt from scratch each pass. It ends up holding at most the
                    // own territory plus one gang territory.
                    territories.clear();
                    // Without a mission, the local territories are used; during a mission, the
                    // remote state supplies them.
                    if (MultiplayerManager.getInstance().getCurrentSession() == null) {
                        if (MapScreen.this.map.getTerritory().contains(MapScreen.this.player.getAnchorX(), MapScreen.this.player.getAnchorY())) {
                            territories.add(MapScreen.this.map.getTerritory());
                        }
                        for (EnemyGangInstance gang : MapScreen.this.map.getEnemyGangs()) {
                            if (gang.getTerritory().contains(MapScreen.this.player.getAnchorX(), MapScreen.this.player.getAnchorY())) {
                                territories.add(gang.getTerritory());
                                break;
                            }
                        }
                    } else {
                        if (MapScreen.this.map.getMultiplayerSession().getTerritory() != null && MapScreen.this.map.getMultiplayerSession().getTerritory().contains(MapScreen.this.player.getAnchorX(), MapScreen.this.player.getAnchorY())) {
                            territories.add(MapScreen.this.map.getTerritory());
                        }
                        if (MapScreen.this.map.getMultiplayerSession().getGangTerritories() != null) {
                            for (Map.Entry<CometMessagePlayer.RemoteEnemyGangInfo, PolygonTerritory> entry : MapScreen.this.map.getMultiplayerSession()
                                    .getGangTerritories().entrySet()) {
                                if (entry.getValue().contains(MapScreen.this.player.getAnchorX(), MapScreen.this.player.getAnchorY())) {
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
                            if ((territory instanceof GangTerritory
                                    || territory instanceof PolygonTerritory
                                    && ((PolygonTerritory) territory).getEnemyGang() != null)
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
                            if (newTerritory instanceof GangTerritory) {
                                final EnemyGangInstance gang = ((GangTerritory) newTerritory).getGangInstance();
                                displayName = gang.getGang().getName();
                                relationshipStatus = EnemyGangInstance.statusForScore(gang.getGang().getHostilityPercent());
                                onClick = new Callback() {
                                    @Override
                                    public void perform() {
                                        new EnemyGangDialog(gang).addToScreen();
                                    }
                                };
                            } else {
                                final CometMessagePlayer.RemoteEnemyGangInfo info = ((PolygonTerritory) newTerritory)
                                        .getEnemyGang();
                                displayName = info.enemyGang.getName();
                                relationshipStatus = EnemyGangInstance.statusForScore(info.enemyGang.getHostilityPercent());
                                onClick = new Callback() {
                                    @Override
                                    public void perform() {
                                        new EnemyGangDialog(info.enemyGang,
                                                info.territoryOwnedPercent, info.manpower).addToScreen();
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
                            elements[0] = imageManager.loadLayoutImage(new String(imagePath));
                            elements[1] = new LayoutElement.Spacer(10, 1);
                            TextElement.TextElementComponent[] components = new TextElement.TextElementComponent[3];
                            char[] prefix = {(char) (int) Math.abs(84.0F), 'e', (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(121L), ' ', 'o', 'f', (char) Math.abs(32)};
                            components[0] = TextElement.component(new String(prefix));
                            final Callback clickAction = onClick;
                            TextElement.ClickHandler linkListener = new TextElement.ClickHandler() {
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
                            components[2] = TextElement.createComponent(statusText, relationshipStatus.getTextColor());
                            elements[2] = new TextElement(components);
                            HorizontalLayout layoutBlock = new HorizontalLayout(elements);
                            new TimedDialog(layoutBlock).addToScreen();
                        }
                    }
                    // The current set is replaced only after the comparison above, so the
                    // notification is judged against the territories of the previous pass.
                    MapScreen.this.player.getCurrentTerritories().clear();
                    MapScreen.this.player.getCurrentTerritories().addAll(territories);
                }
            }
        });
        taskList.add(new NamedTask(new String(new char[]{'D', (char) Math.abs(114), 'i', 'v',
                (char) (int) Math.abs(101L), ' ', 't', 'e', (char) Math.abs(114), (char) (int) Math.abs(114L), 'i',
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), 'y', ' ',
                (char) (int) Math.abs(117L), (char) (int) Math.abs(112.0F), 'd', (char) (int) Math.abs(97L),
                (char) (int) Math.abs(116L), (char) (int) Math.abs(101L), 's'})) {
            MapInstanceAbstract.MapQueryAbstract query;
            private Throttle throttle = new Throttle(1000);

            @Override
            public void run() {
                if (throttle.isElapsed() && MapScreen.this.getPlayer().getCompanions().isEmpty()) {
                    // The query is created lazily on the first pass through the throttle, not when
                    // initTasks builds the task.
                    if (query == null) {
                        query = MapScreen.this.map.createQuery();
                    }
                    // The update waits while any nearby player is busy and is tried again on a
                    // later pass.
                    if (MapScreen.this.territoryUpdatePending) {
                        boolean busy = false;
                        for (AbstractPlayer nearbyPlayer : query.getCharactersIntersectingViewport()) {
                            if (nearbyPlayer.isTransacting()) {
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
                            MapScreen.this.map.updateGangs(new ArrayList<>(MapScreen.this.map.getEnemyGangs()), new Callback() {
                                @Override
                                public void perform() {
                                    EventSource.fire(new PlayerStateEvent());
                                    // The pending flag clears only when the update reports back,
                                    // after the territory event has been fired.
                                    MapScreen.this.territoryUpdatePending = false;
                                }
                            }, false);
                        }
                    }
                }
            }
        });
        taskList.add(new NamedTask(new String(new char[]{(char) Math.abs(68), (char) Math.abs(114),
                (char) Math.abs(105), 'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F),
                (char) Math.abs(113), (char) (int) Math.abs(117L), (char) Math.abs(101), (char) Math.abs(117), 'e',
                (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), 'd', 'i', 'a', (char) Math.abs(108),
                (char) Math.abs(111), (char) Math.abs(103), (char) (int) Math.abs(115.0F)})) {
            private MapInstanceAbstract.MapQueryAbstract query;
            private Throttle throttle = new Throttle(250);

            private boolean isBlockingDialogOpen() {
                Widget current = WindowManager.getInstance().getTop();
                return current != null && current.isBlocking();
            }

            // Returns true when the player or any crew member is engaged with an opponent that is in
            // view. Each engagement list is read under its owner's engagement lock.
            private boolean hasHostileEngagement() {
                if (!MapScreen.this.getPlayer().getCompanions().isEmpty()) {
                    synchronized (MapScreen.this.getPlayer().getEngagementLock()) {
                        for (AbstractPlayer.Engagement engagement : MapScreen.this.getPlayer().getCompanions()) {
                            if (MapScreen.this.isRectInView(engagement.getPlayer().getBounds())) {
                                return true;
                            }
                        }
                    }
                }
                for (Gangster gangster : query.getWorkerSoldiers(MapScreen.this.getPlayer())) {
                    if (!gangster.getCompanions().isEmpty()) {
                        synchronized (gangster.getEngagementLock()) {
                            for (AbstractPlayer.Engagement engagement : gangster.getCompanions()) {
                                if (MapScreen.this.isRectInView(engagement.getPlayer().getBounds())) {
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
                if (!throttle.isElapsed()) {
                    return;
                }
                // The query must exist before hasHostileEngagement runs, because that method reads
                // the crew through it.
                if (query == null) {
                    query = MapScreen.this.getMap().createQuery();
                }
                // The checks inside this block only apply while the game runs and no blocking
                // dialog is current. When the game is paused, or a blocking dialog is showing,
                // they are all skipped and the pending windows are processed straight away.
                if (!PrivabexEngineCoreLoader.getInstance().isGameSuspended() && !isBlockingDialogOpen()) {
                    if (MapScreen.this.getPlayer().isSpeechBubbleVisible() || MapScreen.this.getPlayer().isExecuting()) {
                        return;
                    }
                    if (hasHostileEngagement()) {
                        return;
                    }
                    if (MapScreen.this.isMenuOpen()) {
                        return;
                    }
                    if (MapScreen.this.messageText != null && !MapScreen.this.messageText.isRemoved()) {
                        return;
                    }
                    // Queued dialogs also wait while an enemy gang ambush is going on.
                    if (query.isEnemyGangAmbushOngoing()) {
                        return;
                    }
                }
                WindowManager.getInstance().processPending();
            }
        });
        taskList.add(new NamedTask(new String(new char[]{(char) Math.abs(68), 'r',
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
                if (!throttle.isElapsed()) {
                    return;
                }
                // This returns before progressWatch is read or reset. The whole time spent in a
                // multiplayer mission is therefore added to ambush progress on the first pass
                // after the mission.
                if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                    return;
                }
                // During an ambush the watch is reset and nothing is added, so time spent in one never
                // counts toward an ambush.
                if (query.isEnemyGangAmbushOngoing()) {
                    progressWatch.restart();
                    return;
                }
                // Relationships drift back towards neutral once a minute.
                if (MapScreen.this.getPlayer().getCompanions().isEmpty() && relationshipWatch.elapsed() > 60000L) {
                    for (EnemyGangInstance gang : MapScreen.this.getMap().getEnemyGangs()) {
                        if (gang.getGang().getHostilityPercent() > 50.0F) {
                            MapScreen.this.getMap().changeGangHostility(gang, EnemyGangInstance.EnemyGangRelationshipAction.TIMED_HOSTILITY_DECREASE_PER_MINUTE, 1);
                        } else if (gang.getGang().getHostilityPercent() < 50.0F) {
                            MapScreen.this.getMap().changeGangHostility(gang, EnemyGangInstance.EnemyGangRelationshipAction.TIMED_FRIENDLINESS_DECREASE_PER_MINUTE, 1);
                        }
                    }
                    // The watch is reset only after a step is applied. A watch that has run for
                    // several minutes still yields a single step, and a gang at exactly 50
                    // hostility is left unchanged.
                    relationshipWatch.restart();
                }
                Map<EnemyGangInstance, AmbushSession> ambushes = PrivabexEngineCoreLoader.getInstance().enemyGangs;
                // Every read and change of the shared ambushes map in this task happens while
                // holding the map's own monitor.
                synchronized (ambushes) {
                    // The loop iterates over a copy, so entries can be removed from ambushes
                    // inside it.
                    for (Map.Entry<EnemyGangInstance, AmbushSession> entry : new ArrayList<>(ambushes.entrySet())) {
                        EnemyGangInstance gang = entry.getKey();
                        AmbushSession schedule = entry.getValue();
                        // This is the time allowed after start before a finished schedule is
                        // dropped: 0 when not started, 7000 once aborted, otherwise 30000.
                        int maxAmbushTime = !schedule.hasAmbushTimer() ? 0 : schedule.getAmbushState().equals(Gangster.AmbushState.ABORTED) ? 7000 : 30000;
                        // For a gang that is still enabled and on the map, a started schedule past
                        // its allowed time is dropped. A schedule still in progress is kept for up
                        // to 120000 of running time, then warned about and dropped. A schedule for
                        // a disabled gang, or for a gang no longer on the map, is dropped at once.
                        if (gang.getRelationshipStatus().isHostileOrWar() && MapScreen.this.getMap().getEnemyGangs().contains(gang)) {
                            if (schedule.hasAmbushTimer() && schedule.getAmbushElapsed() > maxAmbushTime) {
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
                            if (!schedule.hasRetreatTimer() || schedule.getRetreatElapsed() <= 120000L) {
                                continue;
                            }
                            Log.warn(new String(new char[]{(char) Math.abs(83),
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
                                    (char) (int) Math.abs(114L), ' '}) + schedule.getRetreatElapsed() / 1000L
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
                        if (gang.getRelationshipStatus().isHostileOrWar()) {
                            AmbushSession schedule = ambushes.get(gang);
                            // Every enabled gang gets a schedule here. A triggered schedule is
                            // skipped, so its trigger time no longer changes.
                            if (schedule == null) {
                                // Truncation toward zero gives whole percents from -19 to 19, with
                                // 0 twice as likely because it covers the whole range (-1, 1). -20
                                // appears only when Math.random returns exactly 0.
                                int variance = (int) (Math.random() * 40.0 - 20.0);
                                schedule = new AmbushSession(variance);
                                ambushes.put(gang, schedule);
                            } else if (schedule.isTriggered()) {
                                continue;
                            }
                            // Hostility 100 gives 60000, 80 gives 270000 and 60 gives 480000, and
                            // lower hostility waits longer still, e.g. 20 gives 900000. The value
                            // is recomputed on every pass until the schedule triggers, so
                            // hostility changes move the trigger time.
                            float triggerTime = (int) (60000 + 420000 * ((100.0F - gang.getGang().getHostilityPercent()) / 40.0F));
                            // Variance is a percentage of the base value: 10 on 270000 gives
                            // 297000, and -15 gives 229500.
                            schedule.setTriggerTime((int) (triggerTime + schedule.getGroupSize() / 100.0F * triggerTime));
                        }
                    }
                    // The watch is read and reset together, so each pass adds only the time since
                    // the previous pass.
                    int elapsed = (int) progressWatch.elapsed();
                    progressWatch.restart();
                    if (elapsed > 0) {
                        // Gangs far from the visible area progress more slowly.
                        for (Map.Entry<EnemyGangInstance, AmbushSession> entry : ambushes.entrySet()) {
                            if (entry.getValue().isTriggered()) {
                                continue;
                            }
                            EnemyGangInstance gang = entry.getKey();
                            // Distance counts as zero when the whole territory lies inside the
                            // visible area.
                            int distance = PrivabexEngineCoreLoader.getInstance().getViewportBounds().containsRectangle(gang.getTerritory().getBounds()) ? 0 : MapScreen.this.distanceToTerritory(gang);
                            int maxDistance = MiniMap.PANEL_WIDTH * 2;
                            // The weight falls linearly from 1 at distance 0 to 0.5 at twice
                            // MiniMap.PANEL_WIDTH and beyond. Example: 2000 elapsed at a distance of
                            // PANEL_WIDTH adds 1500.
                            int progress = (int) (elapsed * (1.0F - (float) Math.min(distance, maxDistance) / maxDistance * 0.5F));
                            entry.getValue().addProgress(progress);
                        }
                    }
                    for (Map.Entry<EnemyGangInstance, AmbushSession> entry : ambushes.entrySet()) {
                        EnemyGangInstance gang = entry.getKey();
                        AmbushSession schedule = entry.getValue();
                        // A schedule fires once. Its progress must reach the trigger time while
                        // the gang's ambushes are enabled and the schedule has not been triggered
                        // yet.
                        if (schedule.getProgress() >= schedule.getTriggerTime() && gang.getRelationshipStatus().isHostileOrWar() && !schedule.isTriggered()) {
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
                            float murderChance = (0.45F * (1.0F - (100.0F - gang.getGang().getHostilityPercent()) / 40.0F) + 0.05F) * (Math.min(1.0F,
                                    Math.max(0.0F, (MapScreen.this.getPlayer().getProfile().getWorkers().size() - 3) / 7.0F)) * 0.85F + 0.15F);
                            boolean murder;
                            // Murder also needs query.getCrew to return at least one gangster;
                            // with no crew, murder is always false, whatever the chance.
                            if (!query.getWorkerSoldiers(MapScreen.this.getPlayer()).isEmpty() && Math.random() < murderChance) {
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
                                    (char) (int) Math.abs(32L)})).append(gang.getGang().getHostilityPercent())
                                    .append(new String(new char[]{(char) (int) Math.abs(41L)})).toString());
                            int gangSize = gang.getGangsters(false).length;
                            // Gang size 3 or fewer gives a base of 0.1 and 8 or more gives 0.5. A
                            // murder ambush multiplies the base by 1.5.
                            float vehicleBase = (0.4F * Math.min(1.0F, Math.max(0.0F, (gangSize - 3) / 5.0F)) + 0.1F)
                                    * (!murder ? 1.0F : 1.5F);
                            // The chance is halved when the gang is 800 or closer. Example: 8
                            // members, murder, far away gives 0.75; 3 members, no murder, close by
                            // gives 0.05.
                            float vehicleChance = (MapScreen.this.distanceToTerritory(gang) > 800 ? 1.0F : 0.5F) * vehicleBase;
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
        taskList.add(new EnemyEncounter(this));
        taskList.add(new NamedTask(new String(new char[]{(char) (int) Math.abs(68.0F),
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0), 'v', (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(32L), 'a', 'u', (char) Math.abs(116), 'o', (char) Math.abs(45), 's',
                (char) (int) Math.abs(97L), 'v', (char) Math.abs(101)})) {
            private Throttle throttle = new Throttle(1000);

            @Override
            public void run() {
                if (!throttle.isElapsed()) {
                    return;
                }
                MapScreen.this.checkIdleTimeout(false, false);
            }
        });
        taskList.add(new NamedTask(new String(new char[]{(char) Math.abs(68), 'r', 'i', 'v',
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
                    Logger logger = PrivabexEngineCoreLoader.getPlatform().getLogger();
                    String message = new String(new char[0]);
                    for (Sample sample : samples) {
                        message = message + new String(new char[]{(char) (int) Math.abs(91.0F)}) + logger.formatTime(sample.wallTime)
                                + new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(58.0F),
                                (char) (int) Math.abs(32L)}) + TextUtils.formatDuration(sample.gameTime)
                                + new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(58.0F),
                                (char) (int) Math.abs(32.0)}) + sample.value + new String(new char[]{']',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(124L), (char) (int) Math.abs(32.0F)});
                    }
                    Log.debug(label + new String(new char[]{(char) (int) Math.abs(32.0F), 'v', (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(108L), 'u', (char) (int) Math.abs(101.0F), 's'}));
                    Log.debug(message);
                    Log.debug(PrivabexEngineCoreLoader.getInstance().getDiagnostics());
                    PrivabexEngineCoreLoader.getInstance().recordMissionTrace();
                }
            }

            @Override
            public void run() {
                if (!throttle.isElapsed()) {
                    return;
                }
                // Play time is pushed to the loader before game time is read for the samples.
                PrivabexEngineCoreLoader.getInstance().updatePlayTime(MapScreen.this.player.getProfile().getPlayTime());
                long gameTime = PrivabexEngineCoreLoader.getInstance().getElapsedTime();
                long currentTimeMillis = System.currentTimeMillis();
                // The spread limits are 10000000 for cash, 15000 for product and 1000 for respect.
                track(new String(new char[]{(char) Math.abs(67), 'a', 's', (char) Math.abs(104)}), 10000000, cashSamples, gameTime,
                        currentTimeMillis, MapScreen.this.player.getRemainingHealth());
                track(new String(new char[]{(char) Math.abs(80), 'r', (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(100.0F), 'u', 'c', 't'}), 15000, productSamples, gameTime, currentTimeMillis,
                        MapScreen.this.player.getProfile().getDrugs());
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
        taskList.add(new NamedTask(new String(new char[]{(char) (int) Math.abs(68L), 'r',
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
                if (!throttle.isElapsed()) {
                    return;
                }
                MultiplayerMission mission = MultiplayerManager.getInstance().getCurrentSession();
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
                        mission.setSaveTime(PrivabexEngineCoreLoader.getInstance().getElapsedTime());
                        return;
                    }
                    // Gains are measured from the mission's start stats, not from the last save.
                    long elapsed = PrivabexEngineCoreLoader.getInstance().getElapsedTime() - mission.getSaveTime();
                    int cashGain = MapScreen.this.getPlayer().getRemainingHealth() - mission.getStatus().cash;
                    int respectGain = MapScreen.this.getPlayer().getProfile().getRespect() - mission.getStatus().respect;
                    int productGain = MapScreen.this.getPlayer().getProfile().getDrugs() - mission.getStatus().product;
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
                            .append(TextUtils.formatDuration(elapsed))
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
                        MultiplayerManager.getInstance().sendMissionUpdate(mission, null, null, true);
                        // These are taken from the mission's saved stats after saveMission, not
                        // from the gains computed above.
                        savedCash = mission.getMissionProgress().getJackedCash();
                        savedRespect = mission.getMissionProgress().getRespectEarned();
                        savedProduct = mission.getMissionProgress().getJackedProduct();
                    }
                }
            }
        });
        // This replaces any earlier array; the previous task objects and their state are no longer
        // referenced from this field.
        entities = taskList.toArray(new NamedTask[taskList.size()]);
    }

    private boolean joypadEnabled;

    public void spawnSprite(int x, int y, int targetY, boolean drag) {
        addDrawable(new MoveMarker(x, y, targetY, drag));
    }

    public OffscreenArrow getControlledEntity() {
        return overlay;
    }

    /**
     * Every event must be matched by one branch; an unlisted event falls through to the exception
     * at the end.
     */
    void handleKeyEvent(PrivabexEngineCoreLoader.KeyEvent event) {
        if (event == PrivabexEngineCoreLoader.KeyEvent.DOWN_PRESSED) {
            setDownHeld(true);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.DOWN_RELEASED) {
            setDownHeld(false);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.LEFT_PRESSED) {
            setLeftHeld(true);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.LEFT_RELEASED) {
            setLeftHeld(false);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.RIGHT_PRESSED) {
            setRightHeld(true);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.RIGHT_RELEASED) {
            setRightHeld(false);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.UP_PRESSED) {
            setUpHeld(true);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.UP_RELEASED) {
            setUpHeld(false);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.P || event == PrivabexEngineCoreLoader.KeyEvent.ESCAPE) {
            // Escape is tried in order: the top widget's action, then dismissing the floating
            // text, then the menu. P skips the first two and opens the menu unless the map is
            // idle.
            if (event == PrivabexEngineCoreLoader.KeyEvent.ESCAPE && dialogController.getTop() instanceof Widget.ActionCallback) {
                ((Widget.ActionCallback) dialogController.getTop()).execute();
            } else if (event == PrivabexEngineCoreLoader.KeyEvent.ESCAPE && drawableText != null) {
                drawableText.onClick(0, 0);
            } else {
                if (event == PrivabexEngineCoreLoader.KeyEvent.P || !PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
                    togglePause();
                }
            }
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.ENTER) {
            // Enter applies the top widget's state if it takes one; otherwise it dismisses the
            // floating text, if any.
            if (dialogController.getTop() instanceof Widget.StateCallback) {
                ((Widget.StateCallback) dialogController.getTop()).apply();
            } else if (drawableText != null) {
                drawableText.onClick(0, 0);
            }
        } else {
            throw new RuntimeException(new String(new char[]{(char) Math.abs(75), 'e',
                    (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(112L),
                    (char) Math.abs(114), (char) (int) Math.abs(101.0), 's', 's', ' ',
                    (char) (int) Math.abs(116.0), 'y', 'p', (char) (int) Math.abs(101.0), (char) Math.abs(32),
                    (char) (int) Math.abs(39.0F)}) + event + new String(new char[]{'\'', (char) Math.abs(32),
                    (char) Math.abs(110), 'o', (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0),
                    'g', 'n', (char) Math.abs(105), (char) (int) Math.abs(122.0F), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(100L)}));
        }
    }

    /**
     * The sprite is registered before it starts fading in.
     */
    public void addPendingSprite(DistanceMarker pendingSprite) {
        addedMarkers.add(pendingSprite);
        pendingSprite.fadeIn();
    }

    public LoadingDialog getShopDialog() {
        // Created on first use and reused afterwards, so the closeable setting is applied only
        // once.
        if (dialog == null) {
            dialog = new LoadingDialog();
            dialog.setDismissOnTouch(true);
        }
        return dialog;
    }

    /**
     * Without a placer this marks the screen busy. Any drag still running on the camera state is
     * ended.
     */
    public void resetDrag() {
        if (cursor == null) {
            setBusy(true);
        }
        if (gearSelector != null && gearSelector.isDragging()) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(99.0), (char) Math.abs(101), 'l',
                    (char) Math.abs(108), 'i', (char) (int) Math.abs(110.0F), 'g', (char) Math.abs(32),
                    (char) (int) Math.abs(100L), 'r', 'a', (char) Math.abs(103), (char) (int) Math.abs(32L), 'a', 'c',
                    (char) (int) Math.abs(116.0), (char) Math.abs(105), 'o', 'n', (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(32.0F), 'g',
                    (char) (int) Math.abs(101.0F), 'a', 'r', (char) Math.abs(32), (char) Math.abs(115), 'e',
                    (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(111.0F), 'r'}));
            gearSelector.cancelDrag();
        }
    }

    void clearMenu() {
        if (notice != null) {
            notice.createTransitions();
        }
    }

    public void queueMessage(String text) {
        PrivabexEngineCoreLoader.getInstance().knownUsers.add(text);
    }

    public ShapeTileLayer getBackgroundSprite() {
        return shapeTileLayer;
    }

    void handleTapPress(boolean dragging, int x, int y, Integer pointerId, int overrideX, int overrideY, PrivabexEngineCoreLoader.CachedClick click) {
        // Only positive overrides replace the coordinates; zero or a negative value keeps the
        // given x and y.
        if (overrideX > 0) {
            x = overrideX;
        }
        if (overrideY > 0) {
            y = overrideY;
        }
        int screenY = getElevatedY(x, y);
        // A tap only acts when not dragging and the player can fire or throw. It must also land
        // outside the player's click area and outside any vehicle's shape, both tested in world
        // coordinates by adding the view offset.
        if (!dragging && !getPlayer().isHurt() && (getPlayer().isArmed() || getPlayer().isDrawing())
                && !getPlayer().getPositionRectangleTargetableArea().containsPoint(camera.getViewX() + x, screenY)
                && (getPlayer().getVehicle() == null || !getPlayer().getVehicle().getShape().containsPoint(camera.getViewX() + x, camera.getViewY() + y))) {
            // A tap on the joypad is kept as lastTap rather than acting at once; a quick release
            // later may turn it into a shot.
            if (joypadEnabled && overlay.getBoundsRect().containsPoint(x, y)) {
                Log.debug(new String(new char[]{(char) Math.abs(67), (char) (int) Math.abs(108.0), 'i',
                        (char) (int) Math.abs(99.0), (char) (int) Math.abs(107L), 'e', 'd',
                        (char) (int) Math.abs(32.0F), 'f', (char) Math.abs(105), (char) Math.abs(120), 'e',
                        (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F), 'j', (char) (int) Math.abs(111.0F),
                        (char) Math.abs(121), (char) (int) Math.abs(112.0), (char) Math.abs(97), (char) Math.abs(100)}));
                lastTap = click;
            } else if (pendingTap == null) {
                handleShootClick(click);
                pendingTap = click;
            }
        }
    }

    public void showMessages() {
        // Shows the current dialog when it has content; otherwise shows a new timed dialog with
        // fixed text.
        Widget current = currentDialog;
        (current != null && !current.isEmpty() ? currentDialog
                : new TimedDialog(new String(new char[]{(char) (int) Math.abs(78L), (char) Math.abs(111), (char) Math.abs(32),
                (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F),
                (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0F), (char) Math.abs(103), (char) Math.abs(101),
                (char) (int) Math.abs(115.0), (char) (int) Math.abs(46.0F)}))).addToScreen();
    }

    public SpeechBubble createSpeechBubble(String text, AbstractPlayer abstractPlayer) {
        return createSpeechBubble(text, abstractPlayer, null);
    }

    public MiniMap getMiniMap() {
        return dashboardMiniMap;
    }

    boolean moveTowardTarget(int x, int y, Integer fileLength, int attackRange, int attackVerticalRange, PrivabexEngineCoreLoader.CachedClick target, int seaLevel, int cloudScale) {
        // While a placer sprite exists and there is no offline access, moves only reposition that
        // sprite, centred on the pointer, and skip all other handling.
        if (!hasOfflineAccess() && cursor != null && cursor.getSouthSprite() != null) {
            cursor.getSouthSprite().setOffsetX(x - cursor.getSouthSprite().getWidth() / 2);
            cursor.getSouthSprite().setOffsetY(y - cursor.getSouthSprite().getHeight() / 2);
            return true;
        }
        // Joypad handling only applies while the map is not idle, a player exists and the camera
        // state is not being dragged.
        if (joypadEnabled && !PrivabexEngineCoreLoader.getInstance().isGameSuspended() && player != null && !gearSelector.isDragging()) {
            // An active joypad follows its own pointer; an inactive one waits for a drag of more than 10 pixels
            if (overlay.isActive()
                    ? fileLength == null || overlay.getTargetId() == null || fileLength.equals(overlay.getTargetId())
                            || (TextUtils.equalsNullSafe(overlay.getTargetId(), ONE) && (pendingTap == null || !TextUtils.equalsNullSafe(fileLength, pendingTap.pointerId)))
                    : !((pendingTap != null && TextUtils.equalsNullSafe(fileLength, pendingTap.pointerId)) || (Math.abs(seaLevel) <= 10 && Math.abs(cloudScale) <= 10))
                    ) {
                if (!overlay.isActive()) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(65L), (char) Math.abs(99),
                            (char) (int) Math.abs(116L), 'i', 'v', 'a', (char) (int) Math.abs(116L),
                            (char) Math.abs(105), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0), ' ',
                            (char) (int) Math.abs(106L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(121L), 'p',
                            (char) (int) Math.abs(97L), (char) Math.abs(100), (char) (int) Math.abs(32.0F), 'o',
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(32L), 'd', 'r',
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0F)}));
                    applyTransition(target != null ? target
                            : new PrivabexEngineCoreLoader.CachedClick(x, y, fileLength)
                    );
                } else {
                    // With the joypad bound to target id 1, moves from any pointer other than
                    // lastTap's are consumed without effect.
                    if (ONE.equals(overlay.getTargetId()) && (lastTap == null || !TextUtils.equalsNullSafe(lastTap.pointerId, fileLength))) {
                        return true;
                    }
                    // The move is the pointer position minus the original press's offset from the
                    // joypad centre. Example: target.x 150, offset 100, width 60 gives centre 130,
                    // so a pointer at 170 gives moveX 150.
                    int moveX = x - (target == null ? 0 : target.startX - (overlay.getOffsetX() + overlay.getWidth() / 2));
                    int moveY = y - (target == null ? 0 : target.startY - (overlay.getOffsetY() + overlay.getHeight() / 2));
                    overlay.setTarget(moveX, moveY, targetPosition);
                    // The joypad and the stored target shift only by a non-zero rounded step.
                    // Moving the target with it makes the next move measure from the new spot.
                    if (targetPosition.getRoundedX() != 0 || targetPosition.getRoundedY() != 0) {
                        overlay.setOffset(overlay.getOffsetX() + targetPosition.getRoundedX() + overlay.getWidth() / 2, overlay.getOffsetY() + targetPosition.getRoundedY() + overlay.getHeight() / 2);
                        if (target != null) {
                            target.startX += targetPosition.getRoundedX();
                            target.startY += targetPosition.getRoundedY();
                        }
                    }
                }
                return true;
            }
        }

        // When the player is in a vehicle and dragging, the drag is given relative to the camera
        // state's point in screen space.
        if (player != null && player.getVehicle() != null && gearSelector.isDragging()) {
            int dragX = x - (gearSelector.getX() - camera.getViewX());
            int dragY = y - (gearSelector.getY() - camera.getViewY());
            gearSelector.drag(dragX, dragY);
        } else if (player != null && player.isShootingAnimationActive() && player.getWeaponType().equals(WeaponType.MACHINEGUN) && target != null) {
            int lastCloudScale = camera.getViewY() + y;
            int lineY = getElevatedY(x, y);
            getPlayer().getAngleBounds().set(x, y, x + camera.getViewX(), lineY, lineY - lastCloudScale + 29);
        } else if (target != null) {
            // False only when a target was given and none of the cases above handled the move.
            return false;
        }
        return true;
    }

    public void showFloatingText(String s, float rotation, FontDrawable.FontTransformation[] transformations, final Callback messageCallback2) {
        // Only one floating text at a time. drawableText is set once the font has loaded, and from
        // then on new requests are ignored until it is cleared.
        if (drawableText != null) {
            return;
        }
        // Kept in a field so the click callback runs whichever callback is current when clicked.
        messageCallback = messageCallback2;
        FontDrawable.LoadListener loadListener = new FontDrawable.LoadListener() {
            public void onLoaded(FontDrawable fontDrawable) {
                drawableText = fontDrawable;
                // Centred in the view, e.g. view width 800 and text width 200 give x = 300.
                drawableText.setX(camera.getViewWidth() / 2 - drawableText.getWidth() / 2);
                drawableText.setY(camera.getViewHeight() / 2 - drawableText.getHeight() / 2);
                drawableText.setClickCallback(new Callback() {
                    public void perform() {
                        if (messageCallback != null) {
                            messageCallback.perform();
                        }
                    }
                });
            }
        };
        new FontDrawable(s, Fonts.defaultFont, transformations == null ? null : Arrays.asList(transformations), rotation, loadListener);
    }

    public SpeechBubble createSpeechBubble(String text, AbstractPlayer abstractPlayer, AbstractPlayer abstractPlayer2) {
        SpeechBubble bubble = new SpeechBubble(text, abstractPlayer, abstractPlayer2);
        addSpeechBubble(bubble);
        return bubble;
    }

    public MultiplayerMission getMultiplayerSession() {
        return MultiplayerManager.getInstance().getCurrentSession() == null ? MultiplayerManager.getInstance().findSessionEntry() : MultiplayerManager.getInstance().getCurrentSession();
    }

    boolean hasPendingSprites() {
        return cursor != null || !drawables.isEmpty();
    }

    public void clearSpeechBubbles(boolean triggerTransition) {
        // The quit chain's last step: the home screen over this map, which the loader's enterGame
        // then hides again instead of starting a new session. Pausing happens before the bubbles
        // are removed. Removal only runs during a multiplayer session.
        homeScreenRequested = true;
        PrivabexEngineCoreLoader.getInstance().showHomeScreen(triggerTransition, new Callback() {
            public void perform() {
                applyPause(true, true);
                if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                    List<Drawable.DrawableAnimatedAndRemovable> list2 = animationsByType.get(Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.SPEECHBUBBLE);
                    if (list2 != null) {
                        List<Drawable.DrawableAnimatedAndRemovable> list = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();
                        // The list is copied under its lock and removed from outside it, so
                        // removeAnimation can change the list without affecting this iteration.
                        synchronized (list2) {
                            for (Drawable.DrawableAnimatedAndRemovable drawableAnimatedAndRemovable : list2) {
                                list.add(drawableAnimatedAndRemovable);
                            }
                        }

                        for (Drawable.DrawableAnimatedAndRemovable drawableAnimatedAndRemovable : list) {
                            removeAnimatedDrawable(drawableAnimatedAndRemovable);
                        }
                    }
                }
            }
        });
    }

    public SpeechBubble addSpeechBubble(final SpeechBubble newly) {
        // Runs later as a queued task, so the bubble returned is not yet drawn when this method
        // returns.
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
            public void perform() {
                List<Drawable.DrawableAnimatedAndRemovable> list2 = animationsByType.get(Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.SPEECHBUBBLE);
                if (list2 != null) {
                    List<Drawable.DrawableAnimatedAndRemovable> list = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();
                    synchronized (list2) {
                        for (Drawable.DrawableAnimatedAndRemovable drawableAnimatedAndRemovable : list2) {
                            SpeechBubble bubble = (SpeechBubble) drawableAnimatedAndRemovable;
                            // Keeps one live bubble per speaker: unfinished bubbles from the same
                            // speaker are removed before the new one is added.
                            if (!bubble.isRemoved() && bubble.getSpeaker().equals(newly.getSpeaker())) {
                                list.add(drawableAnimatedAndRemovable);
                            }
                        }
                    }
                    for (Drawable.DrawableAnimatedAndRemovable drawableAnimatedAndRemovable : list) {
                        removeAnimatedDrawable(drawableAnimatedAndRemovable);
                    }
                }
                addDrawable(newly);
                // While the map is idle the bubble is advanced to its end at once instead of
                // animating.
                if (PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
                    Log.debug(new String(new char[]{'I', 'n', (char) Math.abs(115), 't', (char) (int) Math.abs(97.0),
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(99.0), 'o', (char) (int) Math.abs(109.0F), (char) Math.abs(112),
                            (char) Math.abs(108), (char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0F),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0), 'p',
                            (char) (int) Math.abs(101L), 'e', (char) Math.abs(99), 'h', ' ', 'b', (char) Math.abs(117),
                            (char) (int) Math.abs(98L), (char) Math.abs(98), (char) (int) Math.abs(108L),
                            (char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) (int) Math.abs(100.0),
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(110L), 'g', (char) Math.abs(32), (char) (int) Math.abs(103L),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109.0F), 'e', ' ',
                            (char) (int) Math.abs(112L), (char) Math.abs(97), 'u', (char) (int) Math.abs(115L),
                            (char) Math.abs(101)}));
                    while (!newly.isRemoved()) {
                        newly.tick();
                    }
                }
            }
        });
        return newly;
    }

    public MissionCountdown getMissionCountdown() {
        return MultiplayerManager.getInstance().getDialogState();
    }

    boolean handleTapRelease(int x, int y, Integer fileLength, PrivabexEngineCoreLoader.CachedClick target, ValueHolder<Boolean> seaLevel) {
        boolean matched = false;
        // The release counts as matched when its pointer id belongs to either the pending tap or
        // the joypad's lastTap.
        if ((pendingTap != null && TextUtils.equalsNullSafe(pendingTap.pointerId, fileLength)) || (lastTap != null && TextUtils.equalsNullSafe(lastTap.pointerId, fileLength))) {
            matched = true;
        }
        if (joypadEnabled && overlay.isActive()) {
            // A release from the joypad's own pointer, with no tap pending, ends the joypad
            // target, sets the out flag and forgets lastTap.
            if ((fileLength == null || overlay.getTargetId() == null || fileLength.equals(overlay.getTargetId())) && pendingTap == null) {
                cancelTarget();
                seaLevel.value = true;
                lastTap = null;
            } else {
                if (ONE.equals(overlay.getTargetId()) && (pendingTap == null || !TextUtils.equalsNullSafe(fileLength, pendingTap.pointerId))) {
                    overlay.resetToCenter();
                    // A release within 100 ms and under 20 px of the joypad press counts as a tap.
                    // It fires at that spot if armed and not already shooting.
                    if (lastTap != null && System.currentTimeMillis() - lastTap.time < 100 && Math.abs(lastTap.startX - x) < 20 && Math.abs(lastTap.startY - y) < 20 && pendingTap == null) {
                        if (getPlayer().isArmed() && !getPlayer().isShootingAnimationActive()) {
                            handleShootClick(lastTap);
                        }
                    }
                    lastTap = null;
                }
            }
        }
        // The pending tap is cleared only by the release of the same pointer. Weapons firing more
        // than one shot per burst then end their shot sequence.
        if (pendingTap != null && target != null && TextUtils.equalsNullSafe(target.pointerId, pendingTap.pointerId)) {
            pendingTap = null;
            if (player.getWeaponType().getBurstSize() > 1) {
                player.markShotSequenceDone();
            }
        }
        // With no target the release always reports true. Otherwise busy state and target state
        // are cleared, and the result is whether a tap was matched.
        if (target != null) {
            setBusy(false);
            clearTargetState();
        } else {
            return true;
        }
        return matched;
    }

    public void addPlayerIndicator(AbstractPlayer abstractPlayer, Position position, Position position2, boolean p22) {
        boolean instanceofPlayer = false;
        if (abstractPlayer instanceof MultiplayerRemotePlayer) {
            MultiplayerRemotePlayer mrp = (MultiplayerRemotePlayer) abstractPlayer;
            // A remote player counts only in matching states. While the local mission runs, its
            // own mission must be absent or unfinished. With no local mission, it must have an
            // unfinished mission. A finished local mission always gives false.
            instanceofPlayer = MultiplayerManager.getInstance().getCurrentSession() != null && !MultiplayerManager.getInstance().getCurrentSession().isFinished() ? mrp.getMission() == null || !mrp.getMission().isFinished()
                    : MultiplayerManager.getInstance().getCurrentSession() == null && mrp.getMission() != null && !mrp.getMission().isFinished();
        }
        boolean move = instanceofPlayer || abstractPlayer instanceof HumanPlayer || (abstractPlayer instanceof Gangster && ((Gangster) abstractPlayer).isLeaderGangster());
        // Remote players counted above, human players and gang leaders get a streak with the flag
        // false; all others get it true.
        addDrawable(new StreakSprite(position, position2, !move));
    }

    public long getLastUpdateTime() {
        return lastSyncTime;
    }

	/**
	 * Handles a tap. Any tap resets the timer first. A right-button click (hasMoved) only draws
	 * or holsters the weapon.
	 * Otherwise it picks a target and then either lets the clicked widget consume it, opens a
	 * popup, or closes the popup and acts at the tap point.
	 */
	void handleTap(boolean hasMoved, int lx, int ly, PrivabexEngineCoreLoader.CachedClick cachedClick, final Drawable.Hittable clicked, int hx, int hy, final boolean buttonAsTarget) {
		resetTimer();
		
		if(hasMoved) {
			runDefaultPlayerTurn();
		} else {
			CharacterPopup.Anchor target = null;
			
			// A tap anywhere other than the expanded weapon panel collapses it before the rest of
			// the tap is handled.
			if(weaponPanel.isExpanded() && !weaponPanel.equals(clicked)) {
				weaponPanel.setExpanded(false);
				weaponPanel.rebuild(true);
			}
			
			// The map is only searched for a target when no tutorial is due, no asset load is
			// pending, no widget was hit, the tap is not a button target, and a map is loaded.
			if(!shouldShowTutorial() && (menuDialog == null || menuDialog.getPendingAsset() == null) && clicked == null && !buttonAsTarget && map != null) {
				// Screen to map coordinates. For example, a view at 200,100 with a tap at 30,40
				// gives map point 230,140.
				final int mapX = camera.getViewX() + lx;
				final int mapY = camera.getViewY() + ly;
				
				// A 10x10 box centred on the tap, from mapX-5 to mapX+5, so a near miss still
				// counts.
				final Rectangle tapZone = new Rectangle(mapX - 5, mapY - 5, 10, 10);
				
				final VehicleInstance tappedVehicle = map.getMapQuery().getVehicle(mapX, mapY, true);
				target = tappedVehicle;
				
				final MapArea tappedArea = map.findMockVehicleAt(mapX, mapY, true);

				// a vehicle hit by the tap (or just above it) stays the target
				if(tappedVehicle == null || (!tappedVehicle.getBoundsShape().intersects(tapZone) && !tappedVehicle.getBoundsShape().intersects(tapZone.translated(0, 40)))) {
					// Priority when no vehicle holds the target: map area, then the own player on
					// foot, then nothing while armed or drawing, then AIs, then remote players.
					if(tappedArea != null) {
						Log.debug(new String(new char[]{(char) Math.abs(77), 'o', (char) Math.abs(99),
								(char) Math.abs(107), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(118.0), 'e', (char) (int) Math.abs(104L),
								(char) (int) Math.abs(105.0), (char) (int) Math.abs(99L), 'l',
								(char) Math.abs(101), (char) (int) Math.abs(32.0F), (char) Math.abs(99),
								(char) (int) Math.abs(108.0F), (char) Math.abs(105), 'c',
								(char) (int) Math.abs(107.0F), 'e', (char) Math.abs(100), (char) Math.abs(32),
								(char) (int) Math.abs(91.0)}) + tappedArea
								+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
						target = new MapAreaPopupTarget(tappedArea);
					} else if(getPlayer().getGroundRect().intersectsRectangle(tapZone) && getPlayer().getVehicle() == null) {
						target = getPlayer();
					} else if (getPlayer().isArmed() || getPlayer().isDrawing()) {
						target = null;
					} else { // check other items
						target = null;
						// The first AI in iteration order whose ground box meets the tap zone
						// wins. Characters inside a vehicle are skipped.
						for(final AI abstractPlayer : map.getAis()) {			
							if(abstractPlayer.getGroundRect().intersectsRectangle(tapZone) && abstractPlayer.getVehicle() == null) {
								target = abstractPlayer;
								break;
							}
						}
						
						// if no NPC was found, then also check remote players
						if(target == null) {
							searchloops:
								for(RemotePlayerAbstract rPlayer : map.getRemotePlayers().values()) {
									if(rPlayer.getGroundRect().intersectsRectangle(tapZone) && rPlayer.getVehicle() == null) {
										target = rPlayer;
										break searchloops;
									}
								}
						}
					}
				}

				// if dead, only allow to be tapped if hero
				if(target instanceof AbstractPlayer && ((AbstractPlayer) target).isDead() && !getPlayer().equals(target)) {
					target = null;
				}
			}
			
			try {
				final boolean visibleClicked = !(clicked instanceof Widget && ((Widget) clicked).isHidden());
				// Acts if the target is the player or the player's vehicle, or the player is alive
				// and neither armed nor drawing, or a visible widget was clicked.
				if(getPlayer().equals(target) || TextUtils.equalsNullSafe(getPlayer().getVehicle(), target) || (!getPlayer().isDead() && !getPlayer().isArmed() && !getPlayer().isDrawing()) || (clicked != null && visibleClicked)) {
					// check if we clicked on a UI icon
					if(clicked != null && clicked.onClick(hx, hy)) {
					} else if(target != null) {
						showCharacterPopup(target);
					} else {
						// make sure we close any existing menu
						if(WindowManager.getInstance().isOpen(getCharacterPopup())) {
							WindowManager.getInstance().close(getCharacterPopup());
							setCharacterPopup(null);
						}
						
						// check if we should tap or forward
						final boolean forwardInput = buttonAsTarget || (paused4 && overlay.isActive() && TextUtils.equalsNullSafe(cachedClick.pointerId, overlay.getTargetId())) || (player.getVehicle() != null && !player.isDrivingVehicle());
							
						if(!forwardInput) handleTap(lx, ly);
					}
				}
			} catch(RuntimeException uiError) {
				// Rethrows with the clicked object, the target, the tap coordinates, the player
				// and the overlay added to the message, and keeps the original as cause.
				throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(101.0F), (char) Math.abs(114),
						'r', 'o', 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0),
						(char) (int) Math.abs(110.0F), ' ', (char) Math.abs(99), (char) (int) Math.abs(108.0F), 'i',
						(char) (int) Math.abs(99L), (char) (int) Math.abs(107L), (char) (int) Math.abs(32.0),
						(char) Math.abs(117), 'p', (char) (int) Math.abs(32.0F), 'h', 'a', (char) (int) Math.abs(110.0),
						'd', (char) Math.abs(108), (char) Math.abs(101), 'r', (char) (int) Math.abs(44L),
						(char) (int) Math.abs(32L), 'c', (char) (int) Math.abs(108.0F), 'i', 'c',
						(char) (int) Math.abs(107L), (char) (int) Math.abs(97L), (char) (int) Math.abs(98.0),
						(char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(67L), 'l',
						(char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0),
						(char) Math.abs(101), 'd', (char) (int) Math.abs(61.0F)}) + clicked
						+ new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0), 'c', 'l', 'i',
						(char) Math.abs(99), (char) Math.abs(107), (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(100.0F), '='}) + target + new String(new char[]{',', (char) Math.abs(32),
						(char) (int) Math.abs(101.0), (char) Math.abs(118), 'e', (char) (int) Math.abs(110.0F), 't',
						'x', (char) (int) Math.abs(47.0), (char) (int) Math.abs(121L), '='}) + ly
						+ new String(new char[]{(char) (int) Math.abs(47.0F)}) + ly
						+ new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(112.0), (char) Math.abs(108), 'a', 'y', (char) (int) Math.abs(101.0F),
						'r', (char) Math.abs(61)}) + player + new String(new char[]{(char) Math.abs(44), ' ',
						(char) Math.abs(106), (char) (int) Math.abs(111L), (char) (int) Math.abs(121L),
						(char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100L),
						(char) (int) Math.abs(61.0)}) + overlay, uiError);
			}
		}
	}

	void releaseTasks() {
		PrivabexEngineCoreLoader.getInstance().enqueueTask(progressUpdater);
	}

	public void releaseExclusive(IAPExclusive exclId) {
		PrivabexEngineCoreLoader.getInstance().releaseExclusive(exclId);
	}

	public Set<String> getLoadedKeys() {
		return PrivabexEngineCoreLoader.getInstance().knownUsers;
	}

	// refreshes the banner panel from the loader's task queue
	public void scheduleMapRefresh() {
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
			
			@Override
			public void perform() {
				// The task runs later from the loader's queue, so the panel may not exist yet. In
				// that case nothing is done.
				if (dashboardBanner == null) {
					return;
				}
				
				dashboardBanner.drawCount(getPlayer().getProfile().getLives(), new Callback() {
					
					@Override
					public void perform() {
						// The panel is added as a drawable only after its update has completed.
						PrivabexEngineCoreLoader.getInstance().addDrawable(dashboardBanner);
					}
				});
			}
		});
	}

	@Override
	public MapInstanceAbstract getMap() {		
		return map;
	}

    private int lastDragDx;

    private ShapeTileLayer tileLayer;

    private TapArrowDrawable tapArrow;

    private TimedDialog attackDialog;

    private WeaponSelectPanel weaponSelectPanel;

    private EntityDialog entityDialog;

    private PrivabexEngineCoreLoader.CachedClick locationCache;

    private long lastEventTime;

    private int width;

    private int height;

    private TimedNotice timedNotice;

    private boolean frozen;

    private Stopwatch playTimeStopwatch = new Stopwatch(false);

    private int lastSelectedX = -1;

    private int lastSelectedY = -1;

    private WindowManager windowManager;

    private MapCurtainSprite darknessSprite;

    /**
     * Builds and shows the context menu for an anchor. Any open popup is closed first. A
     * knocked-out player gets no menu. Some taps act straight away and show no menu: meeting the
     * current objective's character, a pending interaction, and the pedestrian shortcut near the
     * end. An option with a null action is still listed, and code further down relies on that when
     * it checks getAction().
     */
    public void showCharacterPopup(CharacterPopup.Anchor anchor) {
        // The old popup is hidden before any early return below, so returning never leaves a stale
        // popup for another anchor on screen.
        if (getCharacterPopup() != null && WindowManager.getInstance().isOpen(getCharacterPopup())) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), (char) (int) Math.abs(104.0), 'a',
                    (char) (int) Math.abs(114.0F), (char) Math.abs(97), (char) (int) Math.abs(99L), 't', 'e',
                    (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(112.0), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(112L), 'u', 'p', (char) (int) Math.abs(32L), (char) (int) Math.abs(109L),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F), (char) Math.abs(117), ' ',
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(114.0), 'e',
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L), 'y', (char) (int) Math.abs(32.0F),
                    (char) Math.abs(115), (char) Math.abs(104), (char) (int) Math.abs(111.0F), (char) Math.abs(119),
                    (char) Math.abs(105), 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(44L),
                    (char) Math.abs(32), (char) (int) Math.abs(104.0F), 'i', (char) (int) Math.abs(100L),
                    (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0)}));
            WindowManager.getInstance().close(getCharacterPopup());
        }
        // Checked after the hide, so a knockout also closes a popup that was already open.
        if (getPlayer().isHurt()) {
            return;
        }
        // Captured once here and used later by the attack callback, which may run long after the
        // popup opened.
        MapInstanceAbstract.MapQueryAbstract query = getMap().createQuery();
        List<CharacterPopup.Option> options = new ArrayList<>();
        // Tapping the player gives two weapon toggles that both call useWeapon on the player. The
        // first is enabled only when unarmed, not knocked out and not dead. The second is enabled
        // only when armed and not dead. For a living player exactly one of them has an action.
        if (anchor.equals(getPlayer())) {
            options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(68L), 'r',
                    (char) Math.abs(97), (char) (int) Math.abs(119.0F)}),
                    !getPlayer().isArmed() && !getPlayer().isHurt() && !getPlayer().isDead() ? new Callback() {
                @Override
                public void perform() {
                    Stats.logResource(Stats.StatsResource.CONTEXTMENU_DRAW);
                    MapScreen.this.runPlayerTurn(MapScreen.this.getPlayer());
                }
            } : null));
            options.add(new CharacterPopup.Option(new String(new char[]{'H', (char) (int) Math.abs(111L), 'l',
                    (char) Math.abs(115), (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(114.0F)}),
                    getPlayer().isArmed() && !getPlayer().isDead() ? new Callback() {
                @Override
                public void perform() {
                    Stats.logResource(Stats.StatsResource.CONTEXTMENU_HOLSTER);
                    MapScreen.this.runPlayerTurn(MapScreen.this.getPlayer());
                }
            } : null));
        } else if (anchor instanceof AbstractPlayer) {
            // Meeting the objective's character completes the objective and opens no menu. This is
            // checked before pending interactions, so the objective wins when both apply.
            Objective objective = questController.getObjective();
            if (objective instanceof Objective.MeetCharacter
                    && ((Objective.MeetCharacter) objective).getCharacter().equals(((AbstractPlayer) anchor).getCharacter())) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) Math.abs(108),
                        (char) (int) Math.abs(105.0F), 'c', (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(100.0F), ' ', 'c', (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(97.0F), (char) Math.abs(114), 'a', (char) Math.abs(99),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), 'r', ' ', 'a',
                        (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), 'o',
                        (char) (int) Math.abs(102.0), ' ', (char) (int) Math.abs(106.0F), 'o', 'b',
                        (char) (int) Math.abs(32.0F), 'o', 'b', (char) (int) Math.abs(106.0), 'e',
                        (char) (int) Math.abs(99.0F), 't', 'i', (char) (int) Math.abs(118.0), 'e', (char) Math.abs(32),
                        '['}) + anchor + new String(new char[]{(char) Math.abs(93)}));
                questController.complete();
                return;
            }
            AbstractPlayer target = (AbstractPlayer) anchor;
            // A pending interaction is used up by this tap. Its action runs, its overlay is
            // removed and the reference is cleared, so the next tap on the same character opens
            // the normal menu.
            if (target.getMarker() != null) {
                target.getMarker().getCallback().perform();
                PrivabexEngineCoreLoader.getInstance().removeDrawable(target.getMarker());
                target.setMarker(null);
                return;
            }
            // Decides whether the generic attack option is added after the type-specific ones.
            // Distributors and the player's own workers never get it.
            boolean attackable;
            if (anchor instanceof Distributor) {
                Distributor distributor = (Distributor) anchor;
                // Buying is enabled only while the distributor still has stock and the player is
                // on foot.
                options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(66.0F),
                        (char) Math.abs(117), (char) (int) Math.abs(121.0F)}),
                        !distributor.isSoldOut() && getPlayer().getVehicle() == null ? new Callback() {
                    @Override
                    public void perform() {
                        Stats.logResource(Stats.StatsResource.CONTEXTMENU_BUYKILO);
                        MapScreen.this.getPlayer().showDistributorMenu(distributor);
                    }
                } : null));
                attackable = false;
            } else if (anchor instanceof RemotePedestrian) {
                RemotePedestrian pedestrian = (RemotePedestrian) anchor;
                // Unselectable pedestrians get no options of their own but can still be attacked.
                if (pedestrian.isSelectable()) {
                    addSellOption(options, pedestrian);
                }
                attackable = true;
            } else if (anchor instanceof Pedestrian) {
                Pedestrian pedestrian = (Pedestrian) anchor;
                if (pedestrian.isSelectable()) {
                    addSellOption(options, pedestrian);
                }
                attackable = true;
            } else if (anchor instanceof Gangster) {
                Gangster gangster = (Gangster) anchor;
                // Own workers fall into two groups. Those that are neither dealer nor soldier get
                // a deploy submenu with two choices. Those already assigned get collect, equip,
                // reposition and dismiss.
                if (gangster.isLeaderGangster()) {
                    if (!gangster.isDealer() && !gangster.isTargetingGangster()) {
                        options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(68.0),
                                (char) Math.abs(101), 'p', (char) (int) Math.abs(108.0), 'o',
                                (char) (int) Math.abs(121.0F)}),
                                new CharacterPopup.Option[]{new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(68L),
                                (char) Math.abs(101), (char) (int) Math.abs(97.0), (char) Math.abs(108),
                                (char) (int) Math.abs(101.0F), 'r'}), new Callback() {
                            @Override
                            public void perform() {
                                Stats.logResource(Stats.StatsResource.CONTEXTMENU_DEPLOY_DEALER);
                                // The count is read when the option is tapped, not when the menu
                                // opens.
                                int dealerCount = 0;
                                for (WorkerStatus worker : MapScreen.this.getPlayer().getProfile().getWorkers()) {
                                    if (worker.getType() == WorkerType.DEALER) {
                                        dealerCount++;
                                    }
                                }
                                int maxDealers = GameConstants.MAX_DEALERS;
                                // Uses >= so the dealer count never goes past the cap. When the
                                // count already equals the cap, the next deployment is refused.
                                if (dealerCount >= maxDealers) {
                                    new TimedDialog(new String(new char[]{(char) Math.abs(89),
                                            (char) (int) Math.abs(111L), 'u', ' ', (char) (int) Math.abs(99.0),
                                            'a', (char) (int) Math.abs(110.0F), ' ',
                                            (char) (int) Math.abs(104L), 'a', (char) (int) Math.abs(118.0F),
                                            (char) (int) Math.abs(101.0), ' ', 'm', 'a',
                                            (char) (int) Math.abs(120.0), (char) (int) Math.abs(46.0),
                                            (char) Math.abs(32)}) + maxDealers
                                            + new String(new char[]{(char) (int) Math.abs(32.0),
                                            (char) Math.abs(100), (char) (int) Math.abs(101.0F),
                                            (char) (int) Math.abs(97.0F), 'l', (char) (int) Math.abs(101.0),
                                            'r', 's', ' ', (char) (int) Math.abs(111.0F),
                                            (char) (int) Math.abs(110.0), (char) Math.abs(32),
                                            (char) (int) Math.abs(121.0F), (char) (int) Math.abs(111.0),
                                            (char) Math.abs(117), (char) Math.abs(114),
                                            (char) (int) Math.abs(32L), (char) Math.abs(99),
                                            (char) (int) Math.abs(117.0F), (char) Math.abs(114),
                                            (char) (int) Math.abs(114.0F), (char) Math.abs(101), 'n',
                                            (char) Math.abs(116), (char) (int) Math.abs(32L),
                                            (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(114L),
                                            (char) (int) Math.abs(114.0F), 'i', 't',
                                            (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(121.0),
                                            '!'})).addToScreen();
                                } else {
                                    MapScreen.this.startGangsterAction(gangster);
                                }
                            }
                        }), new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(83.0F),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(108.0), 'd',
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(114.0)}), new Callback() {
                            @Override
                            public void perform() {
                                Stats.logResource(Stats.StatsResource.CONTEXTMENU_DEPLOY_SOLDIER);
                                ImageManager imageManager;
                                String imagePath;
                                ImageManager.ImageLoadCallback listener;
                                // Soldier deployment has three gates in order: the fixed minimum
                                // respect, the respect needed for the next soldier, then the
                                // soldier cap. The cap is checked only once the respect
                                // requirement is met.
                                if (MapScreen.this.getPlayer().getProfile().getRespect() < GameConstants.SOLDIER_MIN_RESPECT) {
                                    imageManager = MapScreen.getGameEngine().getImageManager();
                                    imagePath = new String(new char[]{'/', (char) (int) Math.abs(103.0), 'f',
                                            (char) Math.abs(120), (char) (int) Math.abs(47L), 'o', 'u',
                                            (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0),
                                            (char) (int) Math.abs(102L), (char) Math.abs(114),
                                            (char) (int) Math.abs(101.0), (char) Math.abs(115), 'p',
                                            (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(116L), '.',
                                            (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0),
                                            (char) (int) Math.abs(103.0F)});
                                    listener = new ImageManager.ImageLoadCallback() {
                                        @Override
                                        public void onImageLoaded(PlatformBitmap bitmap) {
                                            new TimedDialog(bitmap,
                                                    new String(new char[]{'Y', (char) Math.abs(111), 'u', ' ',
                                                    (char) Math.abs(110), (char) (int) Math.abs(101L),
                                                    (char) (int) Math.abs(101.0F), 'd', (char) Math.abs(32)})
                                                    + GameConstants.SOLDIER_MIN_RESPECT
                                                    + new String(new char[]{(char) (int) Math.abs(32.0F), 'r',
                                                    'e', 's', (char) (int) Math.abs(112L), 'e',
                                                    (char) Math.abs(99), 't', (char) (int) Math.abs(32.0), 't',
                                                    (char) (int) Math.abs(111.0F), ' ', 'd', 'e',
                                                    (char) (int) Math.abs(112.0), 'l', 'o',
                                                    (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(115.0F), (char) Math.abs(111), 'l',
                                                    (char) (int) Math.abs(100.0), (char) Math.abs(105),
                                                    (char) (int) Math.abs(101L), 'r', 's',
                                                    (char) (int) Math.abs(33.0)}),
                                                    new Callback() {
                                                @Override
                                                public void perform() {
                                                    PrivabexEngineCoreLoader.getInstance().getHintManager().enableHint(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT);
                                                }
                                            }).addToScreen();
                                        }
                                    };
                                } else {
                                    // The requirement depends on how many soldiers would exist
                                    // afterwards. With 2 soldiers the player needs
                                    // soldierRespect(3).
                                    if (MapScreen.this.getPlayer().getProfile().getRespect()
                                            >= GameConstants.soldierRespect(MapScreen.this.getPlayer().getProfile().getSoldiers().size() + 1)) {
                                        if (MapScreen.this.getPlayer().getProfile().getSoldiers().size() >= GameConstants.MAX_SOLDIERS) {
                                            new TimedDialog(new String(new char[]{(char) (int) Math.abs(89.0),
                                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0F),
                                                    ' ', (char) Math.abs(99), (char) (int) Math.abs(97.0),
                                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(117L), (char) (int) Math.abs(115.0F),
                                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
                                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(97L),
                                                    (char) (int) Math.abs(120L), (char) Math.abs(46),
                                                    (char) (int) Math.abs(32.0), '4', (char) Math.abs(32),
                                                    (char) (int) Math.abs(115.0), 'o', (char) Math.abs(108),
                                                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(105.0),
                                                    (char) Math.abs(101), 'r', (char) Math.abs(115), ' ',
                                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0F),
                                                    ' ', (char) (int) Math.abs(97.0F),
                                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0),
                                                    'i', (char) (int) Math.abs(109.0F), 'e', '!'})).addToScreen();
                                            return;
                                        }
                                        Stats.logResource(Stats.StatsResource.WORKER_DEPLOYED_SOLDIER);
                                        // The worker becomes a soldier by changing its status type
                                        // and weapon directly. No respect or cash is taken here.
                                        gangster.getCharacter().getWorkerStatus().setType(WorkerType.SOLDIER);
                                        gangster.getCharacter().setWeapon(WeaponType.GUN);
                                        new TimedDialog(new String(new char[]{'W', 'o', (char) (int) Math.abs(114.0F),
                                                (char) Math.abs(107), (char) (int) Math.abs(101L),
                                                (char) (int) Math.abs(114L), (char) Math.abs(32),
                                                (char) (int) Math.abs(100.0F), (char) Math.abs(101),
                                                (char) (int) Math.abs(112.0), 'l', (char) (int) Math.abs(111L),
                                                (char) (int) Math.abs(121.0), (char) (int) Math.abs(101.0F),
                                                'd', (char) (int) Math.abs(32L), 'a',
                                                (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L),
                                                (char) Math.abs(115), (char) (int) Math.abs(111.0),
                                                (char) (int) Math.abs(108L), 'd', 'i', 'e',
                                                (char) (int) Math.abs(114L), (char) (int) Math.abs(33L)}), true)
                                                .addToScreen();
                                        // The acknowledgement line and the share prompt wait until
                                        // loading has finished. Nothing else in this deployment
                                        // waits.
                                        MapScreen.this.runAfterLoad(new Callback() {
                                            @Override
                                            public void perform() {
                                                MapScreen.this.createSpeechBubble(Utterances.pickUtterance(Utterances.agreements), gangster);
                                                // The milestone carries the total worker count at
                                                // the time the deferred callback runs.
                                                if (PrivabexEngineCoreLoader.getPlatform().getFacebook() != null) {
                                                    new FacebookShareDialog(new FacebookPromptMessage.IndexedMessage(MapScreen.this.getPlayer()
                                                            .getProfile().getWorkers().size()), MapScreen.this.getPlayer()).addToScreen();
                                                }
                                            }
                                        });
                                        return;
                                    }
                                    // Reached only when respect is above the fixed minimum but
                                    // below the next-soldier requirement. Both refusal branches
                                    // just pick an image path and a listener, and the single load
                                    // further down shows the message.
                                    imageManager = MapScreen.getGameEngine().getImageManager();
                                    imagePath = new String(new char[]{'/', (char) Math.abs(103), (char) Math.abs(102),
                                            (char) (int) Math.abs(120L), '/', (char) (int) Math.abs(111.0),
                                            (char) Math.abs(117), (char) (int) Math.abs(116.0F), 'o', 'f',
                                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(112L),
                                            (char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(116L),
                                            (char) (int) Math.abs(46L), (char) Math.abs(112),
                                            (char) (int) Math.abs(110L), (char) (int) Math.abs(103L)});
                                    listener = new ImageManager.ImageLoadCallback() {
                                        @Override
                                        public void onImageLoaded(PlatformBitmap bitmap) {
                                            // The requirement is worked out again when the image
                                            // arrives, so the message reflects the soldier count
                                            // at that moment.
                                            new TimedDialog(bitmap,
                                                    new String(new char[]{(char) (int) Math.abs(89.0F), 'o',
                                                    (char) (int) Math.abs(117.0F), ' ', (char) Math.abs(110),
                                                    (char) (int) Math.abs(101.0F), 'e', 'd',
                                                    (char) (int) Math.abs(32.0)})
                                                    + GameConstants.soldierRespect(MapScreen.this.getPlayer().getProfile().getSoldiers()
                                                    .size() + 1) + new String(new char[]{' ',
                                                    (char) (int) Math.abs(114.0F), 'e',
                                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(112.0F),
                                                    (char) (int) Math.abs(101.0F), 'c',
                                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(116.0), 'o',
                                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0),
                                                    'e', 'p', 'l', (char) (int) Math.abs(111.0), 'y',
                                                    (char) (int) Math.abs(32.0F), 'm',
                                                    (char) (int) Math.abs(111.0), (char) Math.abs(114),
                                                    (char) (int) Math.abs(101.0F), ' ',
                                                    (char) (int) Math.abs(115L), 'o', 'l',
                                                    (char) (int) Math.abs(100.0), 'i', (char) Math.abs(101),
                                                    'r', 's', (char) (int) Math.abs(33.0)}),
                                                    new Callback() {
                                                @Override
                                                public void perform() {
                                                    PrivabexEngineCoreLoader.getInstance().getHintManager().enableHint(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT);
                                                }
                                            }).addToScreen();
                                        }
                                    };
                                }
                                // The refusal dialog is created inside the load listener, so it
                                // appears only once the image has loaded.
                                imageManager.loadImage(imagePath, listener);
                            }
                        })}));
                        attackable = false;
                    } else {
                        if (gangster.isDealer()) {
                            options.add(new CharacterPopup.Option(new String(new char[]{'C',
                                    (char) (int) Math.abs(111.0), 'l', 'l', (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F)}),
                                    !gangster.isTransacting() && !gangster.isFighting() && !gangster.isTravelling() ? new Callback() {
                                @Override
                                public void perform() {
                                    // The CallbackParam below acts as a gate: the interaction goes
                                    // on only if it calls proceed. The first callback does the
                                    // payout.
                                    MapScreen.this.player.approachAndTransact(gangster, true, null, new Callback() {
                                        @Override
                                        public void perform() {
                                            Stats.logResourceWithDetail(Stats.StatsResource.WORKER_COLLECTED,
                                                    new StringBuilder()
                                                    .append(new String(new char[]{(char) Math.abs(32), '(',
                                                    (char) (int) Math.abs(99.0), (char) Math.abs(111),
                                                    (char) Math.abs(110), (char) (int) Math.abs(116L),
                                                    (char) Math.abs(101), (char) (int) Math.abs(120L),
                                                    (char) Math.abs(116), (char) Math.abs(32), 'm', 'e',
                                                    (char) (int) Math.abs(110L), 'u', (char) Math.abs(41)}))
                                                    .append(MapScreen.this.player.getVehicle() != null
                                                    ? new String(new char[]{(char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(45.0), (char) (int) Math.abs(32.0),
                                                    'f', (char) Math.abs(114), (char) Math.abs(111),
                                                    (char) Math.abs(109), (char) (int) Math.abs(32.0F),
                                                    (char) Math.abs(118), (char) Math.abs(101), 'h',
                                                    (char) Math.abs(105), (char) (int) Math.abs(99.0),
                                                    (char) (int) Math.abs(108.0), 'e'})
                                                    : new String(new char[0])).toString());
                                            SoundPlayer.play("sound/fx/money.mp3");
                                            // Reads the cash before it is zeroed further down, so
                                            // the hint reflects the amount collected.
                                            if (gangster.getRemainingHealth() > GameConstants.COLLECT_HINT_THRESHOLD) {
                                                PrivabexEngineCoreLoader.getInstance().getHintManager().enableHint(CookiesUtil.EngineCookie.COOKIE_HINT_COLLECT);
                                            }
                                            MapScreen.this.createSpeechBubble(Utterances.pickUtterance(Utterances.agreements), gangster);
                                            // The worker's cash is added to both balance and
                                            // earnings before it is reset. Zeroing it first would
                                            // add nothing to either.
                                            MapScreen.this.getPlayer().adjustStat(gangster.getRemainingHealth());
                                            MapScreen.this.getPlayer().dropBonus(FloatingBonusType.CASH, gangster.getRemainingHealth());
                                            gangster.getCharacter().setCash(0);
                                            // Restarts the worker's timestamp at the moment of
                                            // collection.
                                            gangster.getCharacter().getWorkerStatus().setLastCollection(System.currentTimeMillis());
                                            MapScreen.this.refresh();
                                        }
                                    }, null, true, null, new CallbackParam<Callback>() {
                                        @Override
                                        public void perform(Callback proceed) {
                                            // Zero or negative cash stops the interaction before
                                            // proceed, so an empty collection never reaches the
                                            // payout.
                                            if (gangster.getRemainingHealth() <= 0) {
                                                new TimedDialog(new String(new char[]{'D', (char) (int) Math.abs(101.0),
                                                        (char) (int) Math.abs(97L), 'l',
                                                        (char) (int) Math.abs(101.0F),
                                                        (char) (int) Math.abs(114.0F),
                                                        (char) (int) Math.abs(32.0),
                                                        (char) (int) Math.abs(104.0),
                                                        (char) (int) Math.abs(97L),
                                                        (char) (int) Math.abs(115.0),
                                                        (char) (int) Math.abs(32.0), (char) Math.abs(110), 'o',
                                                        ' ', (char) (int) Math.abs(99.0F),
                                                        (char) (int) Math.abs(97.0),
                                                        (char) (int) Math.abs(115L),
                                                        (char) (int) Math.abs(104.0),
                                                        (char) (int) Math.abs(32.0F),
                                                        (char) (int) Math.abs(116L), 'o', ' ',
                                                        (char) (int) Math.abs(99.0), 'o', (char) Math.abs(108),
                                                        (char) Math.abs(108), (char) Math.abs(101),
                                                        (char) (int) Math.abs(99.0),
                                                        (char) (int) Math.abs(116.0F),
                                                        (char) (int) Math.abs(46.0)})).addToScreen();
                                                return;
                                            }
                                            proceed.perform();
                                        }
                                    }, new Callback() {
                                        @Override
                                        public void perform() {
                                            new TimedDialog(new String(new char[]{(char) (int) Math.abs(77.0F), 'o',
                                                    (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L),
                                                    ' ', (char) Math.abs(99), 'l', (char) (int) Math.abs(111L),
                                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F),
                                                    'r', (char) (int) Math.abs(46L)})).addToScreen();
                                        }
                                    });
                                }
                            } : null));
                        }
                        // Equipping is disabled while the worker is fighting or travelling, or
                        // while a multiplayer mission is active.
                        options.add(new CharacterPopup.Option(new String(new char[]{(char) Math.abs(69), 'q',
                                (char) (int) Math.abs(117.0), 'i', (char) (int) Math.abs(112.0F)}),
                                !gangster.isFighting() && !gangster.isTravelling() && MultiplayerManager.getInstance().getCurrentSession() == null
                                ? new GangsterActionHandler(this, gangster) : null));
                        if (gangster.isDealer()) {
                            options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(80.0F),
                                    (char) (int) Math.abs(111L), 's', (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(111L), 'n'}), new Callback() {
                                @Override
                                public void perform() {
                                    Stats.logResource(Stats.StatsResource.CONTEXTMENU_REPOSITION_DEALER);
                                    MapScreen.this.startGangsterAction(gangster);
                                }
                            }));
                        }
                        if (gangster.isTargetingGangster()) {
                            options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(80L),
                                    (char) (int) Math.abs(111.0F), 's', 'i', 't', (char) (int) Math.abs(105L),
                                    (char) Math.abs(111), (char) (int) Math.abs(110.0)}),
                                    new Callback() {
                                @Override
                                public void perform() {
                                    Stats.logResource(Stats.StatsResource.CONTEXTMENU_REPOSITION_SOLDIER);
                                    MapScreen.this.startGangsterAction(gangster);
                                }
                            }));
                        }
                        // Dismissal needs an assigned worker type, no active mission and a player
                        // who is not in combat. Confirmation is required, and dismissWorker runs
                        // only from the confirm callback.
                        boolean dismissable = !gangster.getCharacter().getWorkerStatus().getType().equals(WorkerType.UNASSIGNED)
                                && MultiplayerManager.getInstance().getCurrentSession() == null && !getPlayer().isEngaged();
                        options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(68L),
                                (char) Math.abs(105), (char) (int) Math.abs(115.0F), (char) Math.abs(109),
                                (char) (int) Math.abs(105.0F), (char) Math.abs(115),
                                (char) (int) Math.abs(115.0F)}),
                                !dismissable ? null : new Callback() {
                            @Override
                            public void perform() {
                                new ConfirmDialog2(new String(new char[]{(char) Math.abs(65),
                                        (char) Math.abs(114), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(32.0), (char) Math.abs(121),
                                        (char) (int) Math.abs(111L), 'u', (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(117.0),
                                        (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(63L), '<',
                                        (char) (int) Math.abs(98L), (char) (int) Math.abs(114L), '/',
                                        (char) Math.abs(62), (char) (int) Math.abs(32.0), (char) Math.abs(84),
                                        (char) (int) Math.abs(104L), (char) Math.abs(105), 's',
                                        (char) (int) Math.abs(32.0F), 'w', (char) (int) Math.abs(111.0F),
                                        (char) Math.abs(114), (char) (int) Math.abs(107L),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119.0F),
                                        (char) (int) Math.abs(105.0), (char) Math.abs(108),
                                        (char) Math.abs(108), ' ', 'b', (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(32.0F), 'p', (char) Math.abs(101),
                                        (char) Math.abs(114), 'm', 'a', (char) (int) Math.abs(110L), 'e',
                                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0F),
                                        (char) Math.abs(108), 'y', ' ', (char) (int) Math.abs(108.0), 'o', 's',
                                        (char) Math.abs(116), '.'}), new Callback() {
                                    @Override
                                    public void perform() {
                                        MapScreen.this.getPlayer().dismissWorker(gangster);
                                    }
                                }, null).addToScreen();
                            }
                        }));
                        attackable = false;
                    }
                } else {
                    // The buy option appears only for members of a hostile gang. It is enabled
                    // only when the gangster is alive, calm, not afraid of the player, and not
                    // tied to a deal whose mission is active.
                    if (gangster.getEnemyGangInstance() != null && gangster.isAggressive()) {
                        boolean buyable = !gangster.isDead() && !gangster.isFighting() && !gangster.isFleeing()
                                && !gangster.isAfraidOf(player)
                                && (gangster.getDeal() == null || !gangster.getDeal().isStarted());
                        // A new holder is made for each popup, so BuyProductAction never shares
                        // state between menus.
                        ValueHolder holder = new ValueHolder<>();
                        options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(66L),
                                (char) Math.abs(117), (char) (int) Math.abs(121L)}),
                                !buyable ? null : new BuyProductAction(this, gangster, holder)));
                    }
                    // The sell action is fetched again when tapped, so the current action runs
                    // rather than one captured when the menu opened.
                    options.add(new CharacterPopup.Option(new String(new char[]{(char) Math.abs(83),
                            (char) Math.abs(101), 'l', (char) Math.abs(108)}),
                            gangster.getGangsterBehavior() == null ? null : new Callback() {
                        @Override
                        public void perform() {
                            gangster.getGangsterBehavior().perform();
                        }
                    }));
                    // Recruiting is offered only outside multiplayer missions, to gangsters who
                    // are not hostile gang members and have no followers and no deal.
                    boolean recruitable = MultiplayerManager.getInstance().getCurrentSession() == null
                            && (gangster.getEnemyGangInstance() == null || !gangster.isAggressive())
                            && gangster.getFollowers().isEmpty() && gangster.getDeal() == null;
                    options.add(new CharacterPopup.Option(new String(new char[]{'R', 'e', (char) Math.abs(99),
                            (char) (int) Math.abs(114L), 'u', 'i', (char) (int) Math.abs(116L)}),
                            !recruitable ? null : new Callback() {
                        @Override
                        public void perform() {
                            Stats.logResource(Stats.StatsResource.CONTEXTMENU_RECRUIT);
                            // The cost is based on the current worker count and is passed to
                            // RecruitDialog only if every check below passes.
                            int workerCount = MapScreen.this.getPlayer().getProfile().getWorkers().size();
                            int cost = GameConstants.recruitCost(workerCount);
                            boolean hasUnassigned = false;
                            // If any worker is still unassigned, recruiting is refused until that
                            // worker is deployed.
                            for (WorkerStatus status : MapScreen.this.getPlayer().getProfile().getWorkers()) {
                                if (status.getType().equals(WorkerType.UNASSIGNED)) {
                                    hasUnassigned = true;
                                    break;
                                }
                            }
                            TimedDialog dialog;
                            // Refusals are checked in this order: territory, worker cap,
                            // unassigned worker, minimum respect, next-worker respect. Then an
                            // utterance may replace the dialog. The territory test uses the
                            // gangster's position when the option is tapped.
                            if (!MapScreen.this.map.getTerritory().contains(gangster.getPosition())) {
                                dialog = new TimedDialog(new String(new char[]{(char) (int) Math.abs(89.0),
                                        (char) (int) Math.abs(111.0F), (char) Math.abs(117),
                                        (char) Math.abs(32), 'c', (char) (int) Math.abs(97L),
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                                        (char) Math.abs(108), (char) (int) Math.abs(121L), ' ',
                                        (char) (int) Math.abs(114.0), (char) Math.abs(101),
                                        (char) (int) Math.abs(99.0F), 'r', (char) (int) Math.abs(117L), 'i',
                                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
                                        (char) (int) Math.abs(115.0F), 'i', 'd', (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(32L), (char) Math.abs(121),
                                        (char) (int) Math.abs(111L), 'u', (char) Math.abs(114), ' ', 'o', 'w',
                                        (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(116.0),
                                        (char) Math.abs(101), (char) Math.abs(114),
                                        (char) (int) Math.abs(114.0F), 'i', 't', (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(114.0), 'y', (char) Math.abs(46)}));
                            } else {
                                int maxWorkers = GameConstants.MAX_WORKERS;
                                // Uses >= so the worker count never goes past the cap.
                                if (workerCount >= maxWorkers) {
                                    dialog = new TimedDialog(new String(new char[]{'Y', (char) (int) Math.abs(111.0F), 'u',
                                            (char) Math.abs(32), 'c', 'a', 'n', (char) Math.abs(32),
                                            (char) (int) Math.abs(104L), 'a', (char) (int) Math.abs(118L),
                                            (char) Math.abs(101), ' ', (char) (int) Math.abs(109.0),
                                            (char) (int) Math.abs(97L), (char) Math.abs(120),
                                            (char) (int) Math.abs(46.0), ' '}) + maxWorkers
                                            + new String(new char[]{(char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0F),
                                            (char) Math.abs(114), (char) (int) Math.abs(107.0F), 'e',
                                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(115.0F), ' ',
                                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
                                            (char) (int) Math.abs(32.0), 'y', 'o',
                                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0), ' ',
                                            (char) Math.abs(99), 'u', 'r', (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110L), 't',
                                            ' ', 't', (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(114L),
                                            (char) Math.abs(105), (char) Math.abs(116),
                                            (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(121.0), (char) Math.abs(46)}));
                                } else {
                                    if (!hasUnassigned) {
                                        if (MapScreen.this.getPlayer().getProfile().getRespect() < GameConstants.RECRUIT_MIN_RESPECT) {
                                            MapScreen.getGameEngine().getImageManager()
                                                    .loadImage(new String(new char[]{'/', 'g',
                                                    (char) (int) Math.abs(102L), (char) Math.abs(120),
                                                    (char) (int) Math.abs(47.0), (char) (int) Math.abs(111.0F),
                                                    (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0),
                                                    'o', (char) (int) Math.abs(102.0F),
                                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F),
                                                    (char) Math.abs(115), (char) (int) Math.abs(112L),
                                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(99.0F),
                                                    (char) (int) Math.abs(116L), '.', 'p', (char) Math.abs(110),
                                                    (char) (int) Math.abs(103.0)}), new ImageManager.ImageLoadCallback() {
                                                @Override
                                                public void onImageLoaded(PlatformBitmap bitmap) {
                                                    new TimedDialog(bitmap,
                                                            new String(new char[]{(char) (int) Math.abs(89.0F),
                                                            (char) (int) Math.abs(111.0F),
                                                            (char) (int) Math.abs(117L),
                                                            (char) (int) Math.abs(32.0F), 'n', 'e',
                                                            (char) (int) Math.abs(101L),
                                                            (char) (int) Math.abs(100.0F), ' '})
                                                            + GameConstants.RECRUIT_MIN_RESPECT
                                                            + new String(new char[]{(char) (int) Math.abs(32.0),
                                                            (char) (int) Math.abs(114.0),
                                                            (char) (int) Math.abs(101.0),
                                                            (char) (int) Math.abs(115.0F),
                                                            (char) (int) Math.abs(112.0),
                                                            (char) (int) Math.abs(101.0F), 'c',
                                                            (char) Math.abs(116), (char) Math.abs(32),
                                                            (char) (int) Math.abs(116.0),
                                                            (char) (int) Math.abs(111.0),
                                                            (char) (int) Math.abs(32.0F),
                                                            (char) (int) Math.abs(114.0F),
                                                            (char) (int) Math.abs(101L), 'c', 'r',
                                                            (char) (int) Math.abs(117.0),
                                                            (char) (int) Math.abs(105.0F),
                                                            (char) (int) Math.abs(116.0F),
                                                            (char) (int) Math.abs(46.0)}),
                                                            new Callback() {
                                                        @Override
                                                        public void perform() {
                                                            PrivabexEngineCoreLoader.getInstance().getHintManager()
                                                                    .enableHint(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT);
                                                        }
                                                    }).addToScreen();
                                                }
                                            });
                                            return;
                                        }
                                        // Respect needed for the worker after the current ones.
                                        // With 3 workers the player needs recruitRespect(4).
                                        if (MapScreen.this.getPlayer().getProfile().getRespect() < GameConstants.recruitRespect(workerCount + 1)) {
                                            MapScreen.getGameEngine().getImageManager()
                                                    .loadImage(new String(new char[]{(char) (int) Math.abs(47.0),
                                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0),
                                                    (char) Math.abs(120), (char) (int) Math.abs(47.0F), 'o',
                                                    (char) (int) Math.abs(117.0), 't',
                                                    (char) (int) Math.abs(111.0), 'f',
                                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
                                                    's', 'p', 'e', (char) Math.abs(99), (char) Math.abs(116),
                                                    (char) Math.abs(46), (char) (int) Math.abs(112.0),
                                                    (char) Math.abs(110), (char) (int) Math.abs(103.0F)}),
                                                    new ImageManager.ImageLoadCallback() {
                                                @Override
                                                public void onImageLoaded(PlatformBitmap bitmap) {
                                                    new TimedDialog(bitmap,
                                                            new String(new char[]{(char) Math.abs(89), 'o',
                                                            (char) (int) Math.abs(117.0), (char) Math.abs(32),
                                                            (char) (int) Math.abs(110.0), (char) Math.abs(101),
                                                            'e', (char) (int) Math.abs(100.0F), ' '})
                                                            + GameConstants.recruitRespect(workerCount + 1)
                                                            + new String(new char[]{' ', 'r',
                                                            (char) (int) Math.abs(101.0F),
                                                            (char) (int) Math.abs(115.0F),
                                                            (char) (int) Math.abs(112.0F), (char) Math.abs(101),
                                                            (char) Math.abs(99), 't', ' ',
                                                            (char) (int) Math.abs(116L), 'o', ' ',
                                                            (char) (int) Math.abs(114.0), (char) Math.abs(101),
                                                            'c', 'r', (char) (int) Math.abs(117.0),
                                                            (char) (int) Math.abs(105L), 't',
                                                            (char) (int) Math.abs(32.0F), (char) Math.abs(109),
                                                            'o', 'r', (char) (int) Math.abs(101.0),
                                                            (char) Math.abs(32), 'w', 'o',
                                                            (char) (int) Math.abs(114.0F), 'k', 'e',
                                                            (char) Math.abs(114), (char) (int) Math.abs(115L),
                                                            '.'}), new Callback() {
                                                        @Override
                                                        public void perform() {
                                                            PrivabexEngineCoreLoader.getInstance().getHintManager()
                                                                    .enableHint(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT);
                                                        }
                                                    }).addToScreen();
                                                }
                                            });
                                            return;
                                        }
                                        // A gangster with an utterance speaks it instead of
                                        // offering recruitment.
                                        if (gangster.pickSpeech() != null) {
                                            MapScreen.this.createSpeechBubble(gangster.pickSpeech(), gangster);
                                            return;
                                        }
                                        // RecruitDialog hands itself to the callback, which puts
                                        // it on screen once it is ready.
                                        new RecruitDialog(gangster, cost, new CallbackParam<RecruitDialog>() {
                                            @Override
                                            public void perform(RecruitDialog recruitDialog) {
                                                recruitDialog.addToScreen();
                                            }
                                        });
                                        // This return is required because dialog is still
                                        // unassigned on this path. Every path that reaches
                                        // dialog.addToScreen has assigned it, and the respect and
                                        // recruit paths return before it.
                                        return;
                                    }
                                    dialog = new TimedDialog(new String(new char[]{'Y', 'o', (char) (int) Math.abs(117L),
                                            ' ', 'a', 'l', (char) (int) Math.abs(114.0), (char) Math.abs(101),
                                            (char) (int) Math.abs(97L), 'd', (char) (int) Math.abs(121.0),
                                            (char) Math.abs(32), (char) (int) Math.abs(104.0),
                                            (char) Math.abs(97), (char) Math.abs(118),
                                            (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(97.0F),
                                            (char) Math.abs(110), (char) (int) Math.abs(32.0F), 'u',
                                            (char) (int) Math.abs(110L), (char) (int) Math.abs(117L),
                                            (char) (int) Math.abs(115.0F), 'e', 'd', (char) (int) Math.abs(32L),
                                            'w', (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0F),
                                            (char) (int) Math.abs(114L), (char) (int) Math.abs(46.0F)}));
                                }
                            }
                            dialog.addToScreen();
                        }
                    }));
                    // Any gangster who is not the player's own worker can be attacked, hostile or
                    // not.
                    attackable = true;
                }
            } else {
                if (anchor instanceof MultiplayerRemotePlayer) {
                    MultiplayerRemotePlayer contact = (MultiplayerRemotePlayer) anchor;
                    if (contact.getProfile() != null) {
                        // Buying is allowed when the active mission is DEAL or ASSIST, or when
                        // there is no active mission and the contact's own mission is DEAL or
                        // ASSIST. The contact must also be an online dealer. While a mission is
                        // active, the contact's mission type is not checked.
                        boolean buyable = (MultiplayerManager.getInstance().getCurrentSession() != null
                                && (MultiplayerManager.getInstance().getCurrentSession().getMissionType().equals(MissionType.DEAL)
                                || MultiplayerManager.getInstance().getCurrentSession().getMissionType().equals(MissionType.ASSIST))
                                || MultiplayerManager.getInstance().getCurrentSession() == null
                                && (contact.getMission().getMissionType().equals(MissionType.ASSIST)
                                || contact.getMission().getMissionType().equals(MissionType.DEAL)))
                                && contact.getProfile().isOnlineDealer();
                        options.add(new CharacterPopup.Option(new String(new char[]{(char) Math.abs(66),
                                (char) Math.abs(117), (char) Math.abs(121)}),
                                !buyable ? null : new Callback() {
                            @Override
                            public void perform() {
                                Stats.logResource(Stats.StatsResource.CONTEXTMENU_BUYDEAL);
                                MultiplayerManager.getInstance().buyDeal(contact);
                            }
                        }));
                    }
                }
                // Every other AbstractPlayer, including deal contacts with or without an offer,
                // can be attacked.
                attackable = true;
            }
            if (attackable) {
                options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(65.0),
                        (char) (int) Math.abs(116.0), (char) Math.abs(116), 'a', 'c', 'k'}),
                        new Callback() {
                    @Override
                    public void perform() {
                        Stats.logResource(Stats.StatsResource.CONTEXTMENU_ATTACK);
                        AbstractPlayer attackTarget;
                        // While the player is in a vehicle and the target is out of range,
                        // passengers in the same vehicle attack instead. If none of them is in
                        // range, the shared attack dialog is shown and nothing attacks.
                        if (anchor instanceof AbstractPlayer && MapScreen.this.getPlayer().getVehicle() != null
                                && !MapScreen.this.getPlayer().canInteractWith2((AbstractPlayer) anchor)) {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), 'l', 'a', (char) Math.abs(121),
                                    (char) Math.abs(101), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L),
                                    'h', (char) (int) Math.abs(111.0), 's', 'e', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(97L), (char) Math.abs(116), 't', 'a',
                                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0), ' ',
                                    (char) Math.abs(102), (char) (int) Math.abs(114L), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(109.0), ' ', (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(101.0), (char) Math.abs(110), (char) (int) Math.abs(117.0),
                                    ',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98L),
                                    (char) (int) Math.abs(117.0F), 't', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(105L), 's', (char) (int) Math.abs(32L), 'n',
                                    (char) (int) Math.abs(111.0F), 't', ' ', 'i', (char) Math.abs(110),
                                    (char) (int) Math.abs(32.0), (char) Math.abs(114), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0), 'e', ' ',
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0), ' ', 't',
                                    (char) Math.abs(97), (char) (int) Math.abs(114.0), (char) (int) Math.abs(103.0),
                                    'e', 't'}));
                            // attacked records whether any passenger acted. acknowledged keeps the
                            // voice line to one per tap, however many passengers attack.
                            boolean attacked = false;
                            boolean acknowledged = false;
                            // Passengers sharing the player's vehicle attack in the player's place
                            for (Gangster gangster : query.getWorkerSoldiers(MapScreen.this.getPlayer())) {
                                // The player's vehicle is known to be non-null here because the
                                // enclosing condition checked it.
                                if (MapScreen.this.getPlayer().getVehicle().equals(gangster.getVehicle())
                                        && gangster.isInRange((AbstractPlayer) anchor)) {
                                    Log.debug(new String(new char[]{(char) (int) Math.abs(83L), 'o', 'l', 'd',
                                            (char) Math.abs(105), (char) (int) Math.abs(101L),
                                            (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), 'i', 'n',
                                            (char) (int) Math.abs(32.0), 'v', (char) Math.abs(101), 'h',
                                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0F),
                                            (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F),
                                            (char) (int) Math.abs(32L), 'i', 's', ' ', (char) Math.abs(105), 'n', ' ',
                                            (char) (int) Math.abs(114L), 'a', (char) (int) Math.abs(110.0F),
                                            (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0F),
                                            (char) Math.abs(44), (char) (int) Math.abs(32L), (char) (int) Math.abs(97L),
                                            (char) Math.abs(116), (char) (int) Math.abs(116.0F),
                                            (char) (int) Math.abs(97.0F), 'c', (char) Math.abs(107), 'i', 'n', 'g',
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + gangster
                                            + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                                    if (!acknowledged) {
                                        MapScreen.this.createSpeechBubble(Utterances.pickUtterance(Utterances.agreements), gangster);
                                        acknowledged = true;
                                    }
                                    // A gangster sitting idle in the vehicle is asked through its
                                    // state. Any other gangster is told to attack directly.
                                    if (gangster.getCurrentState() instanceof AbstractPlayer.StateIdleInVehicle) {
                                        ((AbstractPlayer.StateIdleInVehicle) gangster.getCurrentState())
                                                .requestAttack((AbstractPlayer) anchor);
                                    } else {
                                        gangster.attack((AbstractPlayer) anchor);
                                    }
                                    attacked = true;
                                }
                            }
                            if (!attacked) {
                                // Created on first use and reused afterwards. It is persistent and
                                // not suspendable, and each failed attempt adds the same instance
                                // to the screen again.
                                if (MapScreen.this.attackDialog == null) {
                                    MapScreen.this.attackDialog = new TimedDialog(new String(new char[]{(char) (int) Math.abs(79.0), 'u', 't',
                                            ' ', (char) (int) Math.abs(111.0), 'f', (char) (int) Math.abs(32.0), 'r',
                                            (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F),
                                            (char) (int) Math.abs(103L), (char) (int) Math.abs(101L), '!'}));
                                    MapScreen.this.attackDialog.setPausesGame(false);
                                    MapScreen.this.attackDialog.setSuspendable(false);
                                }
                                MapScreen.this.attackDialog.addToScreen();
                                return;
                            }
                            // After passengers have attacked, useWeapon still runs, with a null
                            // target.
                            attackTarget = null;
                        } else {
                            if (anchor instanceof AbstractPlayer) {
                                attackTarget = (AbstractPlayer) anchor;
                            } else {
                                attackTarget = null;
                            }
                        }
                        MapScreen.this.runPlayerTurn(attackTarget);
                    }
                }));
            }
        } else if (anchor instanceof VehicleInstance) {
            VehicleInstance vehicle = (VehicleInstance) anchor;
            // Entering is enabled only for a vehicle that is not the player's and whose speed is
            // not above zero.
            options.add(new CharacterPopup.Option(new String(new char[]{'E', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(114.0F)}),
                    !vehicle.equals(getPlayer().getVehicle()) && !(vehicle.getSpeed() > 0.0F) ? new VehicleEnterAction(this, vehicle) : null));
            // Exiting is enabled only for a living player inside this vehicle while its speed is
            // at most 1.
            options.add(new CharacterPopup.Option(new String(new char[]{'E', 'x', 'i', (char) (int) Math.abs(116.0F)}),
                    !getPlayer().isDead() && vehicle.equals(getPlayer().getVehicle()) && !(vehicle.getSpeed() > 1.0F) ? new Callback() {
                @Override
                public void perform() {
                    // Speed is checked again on tap because the vehicle may have sped up after the
                    // menu opened.
                    if (vehicle.getSpeed() > 1.0F) {
                        return;
                    }
                    // Shared exit step: makes the player idle while keeping the armed state, moves
                    // the camera to the player's head and logs the new orientation. It counts a
                    // remote-map exit only during an active mission.
                    Callback exit = new Callback() {
                        @Override
                        public void perform() {
                            MapScreen.this.getPlayer().setIdle(MapScreen.this.getPlayer().isArmed());
                            MapScreen.this.scrollCameraTo(MapScreen.this.player.getCenterX2(), MapScreen.this.player.getHeadY());
                            Log.debug(new String(new char[]{'E', 'x', 'i', (char) (int) Math.abs(116.0F), 'e',
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F), (char) Math.abs(118),
                                    (char) (int) Math.abs(101.0), 'h', (char) Math.abs(105), (char) (int) Math.abs(99L),
                                    (char) (int) Math.abs(108.0F), (char) Math.abs(101), (char) (int) Math.abs(44.0),
                                    ' ', (char) (int) Math.abs(115.0F), (char) Math.abs(101),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L), 'o', 'r', 'i',
                                    (char) Math.abs(101), (char) (int) Math.abs(110.0F), (char) Math.abs(116), 'a', 't',
                                    'i', (char) Math.abs(111), (char) (int) Math.abs(110.0),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), 'o',
                                    (char) (int) Math.abs(32L)}) + MapScreen.this.getPlayer().getOrientation());
                            if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                                Stats.logResource(Stats.StatsResource.VEHICLE_EXIT_REMOTEMAP);
                            }
                        }
                    };
                    // Relocation is considered only for a vehicle with entrances and a player with
                    // no followers. Otherwise the player exits where the vehicle stands.
                    if (!vehicle.getAreasByOrientation().isEmpty() && !vehicle.hasAnyPassenger()) {
                        MapInstanceAbstract.MapQueryAbstract mqa = MapScreen.this.map.createQuery();
                        // Only the driver entrance is tested. Each point of its shape is queried
                        // as a 1×1 rectangle, and one empty point is enough to count as a free
                        // entrance.
                        Shape.Point[] points = vehicle.getAreasByOrientation().get(vehicle.getOrientation()).getShape().getPoints();
                        boolean hasFreeEntrance = false;
                        for (Shape.Point point : points) {
                            if (!mqa.isInOutOfBoundsArea(point.getX(), point.getY(), 1, 1, false, null, vehicle)) {
                                hasFreeEntrance = true;
                                break;
                            }
                        }
                        PositionAndOrientation spot;
                        if (hasFreeEntrance) {
                            spot = null;
                        } else {
                            // A vehicle spot is searched for only when every entrance point is
                            // occupied.
                            spot = mqa.getVehicleParkingSpotForRoute(vehicle);
                        }
                        // No free entrance and not already parked: move the vehicle to a parking spot first
                        if (!hasFreeEntrance && (spot == null || !new Position(vehicle.getCenterX(), vehicle.getCenterY()).equals(spot.getPosition()))) {
                            // The rest of this block runs only when the entrance is blocked and
                            // the vehicle is not already on its spot.
                            PositionAndOrientation relocationSpot = mqa.getVehicleParkingSpot(vehicle, vehicle.getBounds());
                            if (relocationSpot != null) {
                                Log.info(new String(new char[]{(char) (int) Math.abs(78.0), 'o', (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(107.0F),
                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 'g',
                                        (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(112.0), 'o',
                                        (char) (int) Math.abs(116.0F), ' ', 'f', (char) (int) Math.abs(111.0F), 'u',
                                        (char) Math.abs(110), 'd', (char) (int) Math.abs(32L), 'f',
                                        (char) (int) Math.abs(111.0F), 'r', (char) Math.abs(32), 'p',
                                        (char) (int) Math.abs(97.0F), (char) Math.abs(114),
                                        (char) (int) Math.abs(107.0), 'i', 'n', 'g', (char) Math.abs(32),
                                        (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(117L), 't',
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(44L),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0F), 'e',
                                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(111L), 'r',
                                        (char) Math.abs(116), 'i', (char) (int) Math.abs(110.0),
                                        (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(116.0F), (char) Math.abs(111), (char) (int) Math.abs(32L),
                                        's', (char) (int) Math.abs(112.0), 'o', 't', (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(91L)}) + relocationSpot
                                        + new String(new char[]{(char) (int) Math.abs(93L)}));
                                // Vehicle placement and exit run only from this completion
                                // callback, not inline. The loop task below dismisses the prompt.
                                MessageDialog relocateVehiclePrompt = new MessageDialog(false, null);
                                relocateVehiclePrompt.setHideCallback(new Callback() {
                                    @Override
                                    public void perform() {
                                        // placeAt takes the top-left corner, so half the vehicle
                                        // size is subtracted. A spot at (500, 300) with an 80×40
                                        // vehicle places it at (460, 280).
                                        vehicle.setPosition(relocationSpot.getRoundedX() - vehicle.getWidth() / 2,
                                                relocationSpot.getRoundedY() - vehicle.getHeight() / 2,
                                                relocationSpot.getOrientation());
                                        exit.perform();
                                    }
                                });
                                relocateVehiclePrompt.addToScreen();
                                MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                                    @Override
                                    public void run(GameLoop loop) {
                                        relocateVehiclePrompt.removeFromScreen();
                                    }
                                }).setSpeed(100);
                                // Returns so that exit runs once, from the completion callback,
                                // and not again below.
                                return;
                            }
                            // No placement was found, so the player exits where the vehicle
                            // stands.
                            Log.info(new String(new char[]{'N', 'o', ' ', (char) Math.abs(112), (char) Math.abs(97),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(107L), 'i', 'n',
                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0), (char) Math.abs(115),
                                    (char) (int) Math.abs(112.0F), (char) Math.abs(111), (char) Math.abs(116), ' ',
                                    (char) Math.abs(102), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(100L), ',',
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(108L), 'e',
                                    (char) (int) Math.abs(97.0F), (char) Math.abs(118), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), ' ',
                                    (char) (int) Math.abs(99L), 'a', 'r', ' ', (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), 'c',
                                    (char) Math.abs(117), 'r', (char) (int) Math.abs(114L), 'e',
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(111.0F), 'c', 'a', (char) Math.abs(116),
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(110L)}));
                        }
                        exit.perform();
                        return;
                    }
                    exit.perform();
                }
            } : null));
            // The driver can be attacked only by a player on foot, outside missions, when the
            // driver is alive, is an AI and is not one of the player's own workers.
            boolean driverAttackable = getPlayer().getVehicle() == null && MultiplayerManager.getInstance().getCurrentSession() == null
                    && vehicle.getDriver() != null && !vehicle.getDriver().isDead()
                    && vehicle.getDriver() instanceof AI
                    && (!(vehicle.getDriver() instanceof Gangster) || !((Gangster) vehicle.getDriver()).isLeaderGangster());
            options.add(new CharacterPopup.Option(new String(new char[]{'A', (char) Math.abs(116), 't', 'a', 'c',
                    (char) (int) Math.abs(107.0)}), !driverAttackable ? null : new Callback() {
                @Override
                public void perform() {
                    MapScreen.this.runPlayerTurn(vehicle.getDriver());
                }
            }));
        } else if (anchor instanceof MapAreaPopupTarget) {
            // An area anchor gets two options. The first always shows the same dialog, and the
            // second has no action.
            options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(69.0F),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(114.0F)}),
                    new Callback() {
                @Override
                public void perform() {
                    new TimedDialog(new String(new char[]{(char) (int) Math.abs(84.0F), (char) Math.abs(104),
                            (char) Math.abs(101), (char) (int) Math.abs(32.0), 'v', (char) Math.abs(101), 'h', 'i',
                            (char) Math.abs(99), 'l', (char) (int) Math.abs(101L), (char) (int) Math.abs(32L),
                            (char) Math.abs(105), 's', (char) Math.abs(32), (char) (int) Math.abs(108.0),
                            (char) (int) Math.abs(111.0), (char) Math.abs(99), 'k', 'e', (char) (int) Math.abs(100.0F),
                            (char) (int) Math.abs(46L)})).addToScreen();
                }
            }));
            options.add(new CharacterPopup.Option(new String(new char[]{'E', (char) Math.abs(120),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0)}),
                    (Callback) null));
        }
        // A pedestrian whose first option is an enabled sell action gets it performed right away
        if (anchor instanceof Pedestrian || anchor instanceof RemotePedestrian) {
            // The cast needs both Pedestrian and RemotePedestrian to be RemotePlayerInfo types, otherwise
            // it throws ClassCastException.
            RemotePlayerInfo civilian = (RemotePlayerInfo) anchor;
            // The shortcut needs a non-customer, or a customer who has a purchase, who is not
            // scared, while the player has stock. The first option must carry exactly this label
            // and have an action. Otherwise the normal menu is shown.
            if ((!civilian.isHostile() || civilian.getTarget2() != null) && !civilian.isHidden() && getPlayer().getProfile().getDrugs() > 0
                    && !options.isEmpty()
                    && options.get(0).getText()
                    .equals(new String(new char[]{(char) (int) Math.abs(83.0), (char) Math.abs(101), 'l', 'l'}))
                    && options.get(0).getClickHandler() != null) {
                options.get(0).getClickHandler().perform();
                return;
            }
        }
        // A new popup is made only when none is showing or it belongs to another anchor. Otherwise
        // the options built above are dropped and the open popup stays.
        if (getCharacterPopup() == null || !WindowManager.getInstance().isOpen(getCharacterPopup())
                || !getCharacterPopup().getAnchor().equals(anchor)) {
            setCharacterPopup(new CharacterPopup(anchor, options.toArray(new CharacterPopup.Option[options.size()])));
            WindowManager.getInstance().open(getCharacterPopup());
        }
    }

	private boolean rendered;


	private boolean useDimmer = false;

	public void refreshInventoryCount() {
		// Queued, so the count is read when the task runs, not when this is called.
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
			@Override
			public void perform() {
				ingameMenu.setStatusValueD(player.getProfile().getWorkers().size());
			}
		});
	}

	public void loadChalkOutlines(Set<CometMessagePlayer.AddChalkOutline> addChalkOutlines) {
		for (CometMessagePlayer.AddChalkOutline addChalkOutline : addChalkOutlines) {
			String imageName = null;
			try {
				imageName = addChalkOutline.getSpriteImage();
				if(!getImageManager().isManagedImage(imageName)){
					Log.debug("Image for chalk outline carry over is not in assets list, setting path to external image");
					
					//Remove the content file path from the imageName:
					if(imageName.indexOf("gfx/") >= 0 ){
						// Drops everything up to and including the first "gfx/", e.g.
						// "data/gfx/a.png" becomes "a.png"; names without it are kept whole.
						imageName = imageName.substring(imageName.indexOf("gfx/") + "gfx/".length());
					}
					
					imageName = getImageManager().getImagesPath() + "/" + imageName;
				}
				
				new OutlinedSpriteLoader(imageName, addChalkOutline.getImageSource(), false, new CallbackParam<ICanvas>() {
					@Override
					public void perform(ICanvas image) {
						Log.debug("Created outline, adding deformation");
						Deformation particle;
						// Centers the loaded image on the source rectangle by shifting half the
						// size difference; e.g. an image 40 wide over a source 30 wide moves x
						// left by 5.
						particle = new Deformation(new MapInstanceAbstract.DeformationGraphic(image), (int) (addChalkOutline.getPosition().getX() - (image.getWidth() - addChalkOutline.getImageSource().getWidth()) / 2), (int) (addChalkOutline.getPosition().getY() - (image.getHeight() - addChalkOutline.getImageSource().getHeight()) / 2), addChalkOutline.getElevation());
						// Expiry is the platform time plus 600000 ms (10 * 60 * 1000).
						particle.setExpiryTimestampMS(getGameEngine().currentTimeMillis() + 10 * 60 * 1000);
						map.addDeformation(particle, null);
					}
				});
			} catch (Exception e) {
				logMessage("Error creating chalk outline using image '" + imageName + "' when initializing multiplayer map: " + e);
			}
		}
	}

	/**
	 * Open a menu on the side of the screen
	 */
	@Override
	public void openScreen(final Callback callback, boolean isAdmin, boolean showTabs) {
		saveGamestate(false, callback, isAdmin, showTabs);
	}

	protected HumanPlayer getHumanPlayer() {
		return getPlayer();
	}

	@Override
	public void hideMenu() {
		// Closes the in-game menu if it is open.
		if (ingameMenu != null) {
			ingameMenu.removeFromScreen();
		}
	}

	/**
	 * True while the in-game menu is open in the window manager, or while the placer takes the map's clicks.
	 */
	public boolean isMenuOpen() {
		return cursor != null || ingameMenu != null && ingameMenu.isActive();
	}

	private boolean homeScreenRequested;

	boolean isHomeScreenRequested() {
		return homeScreenRequested;
	}

	void setHomeScreenRequested(boolean requested) {
		this.homeScreenRequested = requested;
	}

	/**
	 * Finds the listener farthest from the speaker (the player, if the player
	 * is farther still) and moves the camera so that speaker and listener are
	 * both in view. When the camera is moved, speech bubbles of other speakers
	 * that are not police are removed.
	 *
	 * @param speaker the one who speaks
	 * @param mainListener the one spoken to
	 * @param otherListeners others who hear it
	 */
	public void placeSpeechBubble(AbstractPlayer speaker,
			AbstractPlayer mainListener, List<AbstractPlayer> otherListeners) {

		// mainListener, otherListeners and the player must be non-null, because equals and the
		// coordinate getters are called on them without checks.
		AbstractPlayer listener = mainListener;
		int listenerDist = 0;
		// When the player is the only listener, the search is skipped, listener stays mainListener
		// and listenerDist stays 0.
		if ((!otherListeners.isEmpty() || !mainListener.equals(getPlayer()))) {

			listenerDist = GeometryUtil.distance(speaker.getX(), speaker.getY(),
					mainListener.getX(), mainListener.getY());

			for (AbstractPlayer otherListener : otherListeners) {
				int otherListenerDist = GeometryUtil.distance(speaker.getX(),
						speaker.getY(), otherListener.getX(), otherListener.getY());
				// Strict greater-than, so on a tie the earlier candidate is kept and mainListener
				// wins over an equally distant other listener.
				if (otherListenerDist > listenerDist) {
					listener = otherListener;
					listenerDist = otherListenerDist;
				}
			}

			// The player is considered even when not among the listeners, but only when the player
			// is not already the main listener.
			if (!mainListener.equals(getPlayer()) // mainListener not player
					&& GeometryUtil.distance(speaker.getX(), speaker.getY(),
							getPlayer().getX(), getPlayer().getY()) > listenerDist) {

				listener = getPlayer(); // distances from player are more than
										// from any listeners
			}
		}
		// to this point, listener is either mainListener, player, or farthest
		// otherListener
		int x = listener.getX() - speaker.getX();
		// The offsets use top-left corners, while the center below uses the speaker's center.
		// Halving truncates toward zero, so x = -5 gives a shift of -2.
		int y = listener.getY() - speaker.getY();

		// center the view halfway between speaker and listener
		int centerX = speaker.getCenterX2() + (x / 2);
		// Example: speaker center 100, x = 516, view width 800 gives centerX 358 and viewX -42.
		int centerY = speaker.getCenterY2() + (y / 2);
		int viewX = centerX - (camera.getViewWidth() / 2);
		int viewY = centerY - (camera.getViewHeight() / 2);

		// The horizontal limit is 400 and the vertical one is 280. Within a limit, the halfway
		// center from above is kept unchanged.
		if (Math.abs(x) > 400) { // too far apart to view
			// Move the center more if too far apart

			Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(100L), 'j',
					(char) (int) Math.abs(117.0F), 's', (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(110.0),
					'g', (char) (int) Math.abs(32L), 'n', (char) Math.abs(101), 'w', (char) (int) Math.abs(32L), 'v',
					(char) (int) Math.abs(105.0), 'e', (char) (int) Math.abs(119.0F), (char) (int) Math.abs(112L),
					(char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(88L), (char) (int) Math.abs(32.0), 'p', (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0), 'i',
					'o', 'n', (char) Math.abs(32), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0), ' ',
					'c', (char) Math.abs(101), 'n', 't', (char) (int) Math.abs(101.0F), 'r', ' ', 'p',
					(char) Math.abs(111), (char) Math.abs(108), (char) Math.abs(105), 'c', (char) (int) Math.abs(101L),
					' ', (char) Math.abs(111), (char) (int) Math.abs(102L), (char) (int) Math.abs(102.0F), 'i', 'c',
					(char) Math.abs(101), (char) Math.abs(114)}));

			// The side is chosen by comparing centers, not by the sign of x.
			if (listener.getCenterX2() > speaker.getCenterX2()) {
				// shift the center left by how far the view's right edge
				// passes the listener's right edge
				Log.debug(new String(new char[]{'S', (char) (int) Math.abs(117L), (char) Math.abs(115),
						(char) (int) Math.abs(112.0F), 'e', (char) (int) Math.abs(99.0), 't', ' ', 'i',
						(char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F),
						(char) (int) Math.abs(105L), (char) (int) Math.abs(103.0), (char) (int) Math.abs(104.0),
						(char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(102.0F),
						' ', 'o', 'f', (char) (int) Math.abs(102.0), 'i', (char) (int) Math.abs(99L), 'e',
						(char) (int) Math.abs(114.0)}));
				// This puts the view's right edge on the listener's right edge. Continuing the
				// example with listener right edge 632: the right edge is 758, so centerX drops by
				// 126 to 232, and viewX becomes -168, ending at 632.
				centerX -= (viewX + camera.getViewWidth())
						- ((listener.getX() + listener.getWidth()));
			} else {
				// shift the center right by listener's left edge - left edge of view
				Log.debug(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(117.0),
						(char) (int) Math.abs(115L), 'p', (char) (int) Math.abs(101L), (char) (int) Math.abs(99L),
						(char) (int) Math.abs(116.0), (char) Math.abs(32), 'i', 's', ' ', (char) (int) Math.abs(108.0F),
						(char) (int) Math.abs(101L), 'f', (char) Math.abs(116), (char) Math.abs(32), 'o',
						(char) (int) Math.abs(102.0), ' ', (char) Math.abs(111), 'f', 'f', 'i', (char) Math.abs(99),
						(char) Math.abs(101), 'r'}));
				// This puts the view's left edge on the listener's left edge, since the new viewX
				// equals the old viewX plus (listener x - old viewX).
				centerX += listener.getX() - (viewX);
			}
		}
		// This must follow the horizontal adjustment; viewX from above still reflects the
		// unadjusted center.
		viewX = centerX - (camera.getViewWidth() / 2); // left edge of the view
														// around the center
		if (Math.abs(y) > 280) { // too far apart to view
			Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(100.0), (char) Math.abs(106),
					(char) Math.abs(117), (char) Math.abs(115), 't', (char) (int) Math.abs(105L),
					(char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0F), (char) Math.abs(110), 'e',
					(char) (int) Math.abs(119.0), (char) (int) Math.abs(32L), 'v', (char) (int) Math.abs(105L),
					(char) (int) Math.abs(101.0), (char) (int) Math.abs(119.0), (char) (int) Math.abs(112L), 'o',
					(char) (int) Math.abs(114L), (char) Math.abs(116), ' ', (char) (int) Math.abs(89.0), ' ',
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0), (char) Math.abs(115),
					(char) Math.abs(105), 't', (char) Math.abs(105), 'o', (char) (int) Math.abs(110L),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0), 'o', ' ', (char) (int) Math.abs(99L),
					(char) Math.abs(101), (char) Math.abs(110), (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(101.0F), 'r', ' ', 'p', (char) Math.abs(111), (char) (int) Math.abs(108.0F),
					(char) Math.abs(105), 'c', 'e', ' ', (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0F),
					'f', (char) Math.abs(105), (char) (int) Math.abs(99.0), 'e', 'r'}));
			if (listener.getCenterY2() > speaker.getCenterY2()) {
				// shift the center up by how far the view's bottom edge
				// passes the listener's bottom edge
				Log.debug(new String(new char[]{'S', 'u', (char) (int) Math.abs(115.0), (char) (int) Math.abs(112L), 'e',
						(char) Math.abs(99), 't', (char) Math.abs(32), (char) (int) Math.abs(105.0), 's',
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101.0F),
						(char) (int) Math.abs(108.0), (char) Math.abs(111), (char) Math.abs(119),
						(char) (int) Math.abs(32.0F), (char) Math.abs(111), (char) Math.abs(102), 'f', 'i',
						(char) Math.abs(99), (char) (int) Math.abs(101.0F), 'r'}));
				// viewY here is still the unadjusted top from above. Together with the next line,
				// the view's bottom edge lands on the listener's bottom edge.
				viewY = centerY - ((viewY + camera.getViewHeight())
						- ((listener.getY() + listener.getHeight()))); // adjust view so listener is fully in screen
				viewY -= (camera.getViewHeight() / 2); // top edge of the view around that center
			} else {
				Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(117.0), 's', 'p',
						(char) (int) Math.abs(101L), (char) (int) Math.abs(99L), (char) Math.abs(116), ' ',
						(char) (int) Math.abs(105.0F), 's', (char) (int) Math.abs(32.0F), 'a', (char) Math.abs(98),
						(char) (int) Math.abs(111.0F), (char) (int) Math.abs(118.0F), 'e', ' ',
						(char) (int) Math.abs(111.0), 'f', 'f', 'i', (char) (int) Math.abs(99L),
						(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0)}));
				// move the center by listener's top edge - top edge of view
				int shift = centerY + (listener.getY() - viewY);
				// Measured against the unadjusted view. A positive value means the view's bottom
				// reaches below the speaker's bottom edge.
				int bound = (viewY
						+ camera.getViewHeight()) - (speaker.getY()
						+ speaker.getHeight()); // how far the view's bottom
												// reaches below the speaker
				if (bound > 0) {
					Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(117.0),
							(char) Math.abs(98), 't', (char) (int) Math.abs(114.0F), 'a', (char) (int) Math.abs(99L),
							(char) Math.abs(116), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
							(char) (int) Math.abs(103L), ' '}) + bound + new String(new char[]{(char) Math.abs(32), 'f',
							(char) Math.abs(114), (char) Math.abs(111), (char) (int) Math.abs(109.0), ' ',
							(char) (int) Math.abs(110.0F), 'e', 'w', (char) (int) Math.abs(32.0), 'v',
							(char) Math.abs(105), (char) (int) Math.abs(101.0), 'w', 'p', (char) (int) Math.abs(111.0F),
							(char) (int) Math.abs(114.0), (char) Math.abs(116), ' ', 'p', (char) (int) Math.abs(111L),
							(char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) (int) Math.abs(116.0),
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0),
							' ', 't', (char) (int) Math.abs(111.0), (char) (int) Math.abs(32L),
							(char) (int) Math.abs(107L), (char) (int) Math.abs(101L), (char) (int) Math.abs(101L),
							(char) Math.abs(112), (char) Math.abs(32), (char) (int) Math.abs(99.0),
							(char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(97L),
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0),
							'f', (char) Math.abs(32), (char) (int) Math.abs(100L), (char) (int) Math.abs(97L), 's',
							(char) (int) Math.abs(104.0), (char) (int) Math.abs(98L), (char) (int) Math.abs(111.0),
							(char) (int) Math.abs(97.0), (char) Math.abs(114), 'd'}));
					// The final top edge is the listener's top minus min(bound, GUI height).
					// Example: listener y 100, bound 50, GUI height 120 gives viewY 50.
					shift -= Math.min(bound, dashboardBanner.getHeight()); // back off by at most the GUI's height
				}
				// shift equals the listener's top plus half the view height, so subtracting half
				// the height gives the view's top edge.
				viewY = shift - (camera.getViewHeight() / 2); // top edge of the
																// view around the center
			}
		}

		// This is the candidate view. The camera is moved only when the checks below pass.
		Rectangle viewRect = new Rectangle(viewX, viewY,
				camera.getViewWidth(), camera.getViewHeight());
		// If the speaker does not fit, the camera is left where it is. A message is logged only
		// when the player is among the listeners.
		if (!viewRect.containsRectangle(speaker.getBounds())) {

			if (mainListener.equals(getPlayer())
					|| otherListeners.contains(getPlayer())) {
				logMessage(new String(new char[]{'C', 'a', (char) (int) Math.abs(108.0F), 'c', (char) (int) Math.abs(117L), 'l',
						(char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), 'd',
						(char) (int) Math.abs(32L), 'v', (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F),
						(char) (int) Math.abs(119.0F), 'p', (char) (int) Math.abs(111L), (char) (int) Math.abs(114L),
						't', (char) Math.abs(32), 'f', (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L),
						(char) (int) Math.abs(32L), 'a', 'r', 'r', (char) Math.abs(101), 's', (char) Math.abs(116),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(91L)}) + viewX
						+ new String(new char[]{(char) (int) Math.abs(47.0F)}) + viewY
						+ new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32)}) + camera.getViewWidth()
						+ new String(new char[]{(char) Math.abs(120)}) + camera.getViewHeight()
						+ new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32.0F), 'd',
						(char) (int) Math.abs(111.0F), (char) Math.abs(101), (char) Math.abs(115),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(110.0), (char) Math.abs(111),
						(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L), 'o', 'n',
						't', (char) (int) Math.abs(97L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
						(char) Math.abs(32), (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0),
						(char) Math.abs(101), (char) Math.abs(32), 'p', (char) Math.abs(111), (char) Math.abs(108), 'i',
						(char) Math.abs(99), 'e', (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0F),
						(char) (int) Math.abs(102.0F), 'f', (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0F),
						'e', (char) (int) Math.abs(114.0), (char) Math.abs(32), (char) (int) Math.abs(91.0)}) + speaker
						+ new String(new char[]{(char) Math.abs(93), ',', (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(116.0), (char) Math.abs(97), (char) (int) Math.abs(114.0), 'g',
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), '=',
						(char) Math.abs(32), (char) (int) Math.abs(91.0)}) + mainListener + new String(new char[]{']',
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(40.0), (char) (int) Math.abs(97.0),
						(char) (int) Math.abs(99.0), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0), 'm',
						(char) Math.abs(112), (char) Math.abs(108), (char) (int) Math.abs(105L),
						(char) (int) Math.abs(99L), (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(32.0F),
						'=', (char) (int) Math.abs(32L)}) + otherListeners.size()
						+ new String(new char[]{(char) (int) Math.abs(41.0)}));
			}
		} else {
			Log.debug(new String(new char[]{'N', 'e', (char) (int) Math.abs(119.0), ' ', (char) (int) Math.abs(118.0F),
					(char) (int) Math.abs(105L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(119L),
					(char) Math.abs(112), 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(116L),
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97.0F),
					(char) Math.abs(108), (char) (int) Math.abs(99.0), (char) Math.abs(117), 'l', (char) Math.abs(97),
					(char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(100.0), (char) (int) Math.abs(44.0F), ' ',
					'f', (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(109L), ' '})
					+ camera.getViewX() + new String(new char[]{(char) (int) Math.abs(47.0F)}) + camera.getViewY()
					+ new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(111.0F), (char) Math.abs(32)}) + viewX
					+ new String(new char[]{(char) (int) Math.abs(47L)}) + viewY
					+ new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(40L), 'x',
					(char) (int) Math.abs(100.0), 'i', 's', 't', (char) (int) Math.abs(97.0), 'n', (char) Math.abs(99),
					(char) Math.abs(101), (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0), (char) Math.abs(32)})
					+ x + new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32), (char) Math.abs(121),
					'd', 'i', (char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) Math.abs(97), 'n',
					(char) (int) Math.abs(99.0F), 'e', (char) Math.abs(32), (char) (int) Math.abs(61.0F), ' '}) + y
					+ new String(new char[]{(char) (int) Math.abs(41L)}));

			// This only logs. The pan below still happens, because a player who is the main
			// listener always passes that check.
			if (!viewRect.containsRectangle(getPlayer().getBounds())
					&& mainListener.equals(getPlayer())) {
				logMessage(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(97L), 'l',
						(char) (int) Math.abs(99.0F), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(108.0),
						(char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0), (char) Math.abs(101),
						(char) (int) Math.abs(100.0F), (char) Math.abs(32), 'v', 'i', 'e', (char) (int) Math.abs(119.0),
						(char) (int) Math.abs(112.0), 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(116.0),
						(char) Math.abs(32), (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0F),
						(char) Math.abs(114), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0),
						(char) Math.abs(114), 'r', (char) Math.abs(101), (char) Math.abs(115), 't', (char) Math.abs(32),
						(char) (int) Math.abs(91L)}) + viewX + new String(new char[]{(char) (int) Math.abs(47.0F)}) + viewY
						+ new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0)}) + camera.getViewWidth()
						+ new String(new char[]{(char) (int) Math.abs(120L)}) + camera.getViewHeight()
						+ new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(100L), (char) (int) Math.abs(111.0F), (char) Math.abs(101),
						(char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0),
						(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F),
						(char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(116L),
						(char) (int) Math.abs(97.0), (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(32L),
						(char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(101), ' ', (char) Math.abs(112),
						'l', (char) (int) Math.abs(97.0), (char) (int) Math.abs(121L), (char) (int) Math.abs(101L),
						(char) Math.abs(114), ' ', (char) (int) Math.abs(91.0F)}) + speaker + new String(new char[]{']',
						',', ' ', (char) (int) Math.abs(116L), 'a', (char) (int) Math.abs(114.0),
						(char) (int) Math.abs(103.0F), (char) (int) Math.abs(101L), 't', ' ',
						(char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)})
						+ mainListener + new String(new char[]{(char) Math.abs(93), (char) Math.abs(32),
						(char) (int) Math.abs(40.0F), (char) Math.abs(97), 'c', (char) (int) Math.abs(99.0F),
						(char) Math.abs(111), (char) Math.abs(109), (char) (int) Math.abs(112.0F), (char) Math.abs(108),
						(char) (int) Math.abs(105.0F), 'c', (char) Math.abs(101), 's', (char) Math.abs(32), '=',
						(char) (int) Math.abs(32.0)}) + otherListeners.size() + new String(new char[]{(char) Math.abs(41)}));
			}
			// The camera never pans when the player is neither the main listener nor fully inside
			// the new view. That keeps the player from being panned off screen for a conversation
			// they are not part of.
			if ((mainListener.equals(getPlayer()) || viewRect
					.containsRectangle(getPlayer().getBounds()))) {
				Log.debug(new String(new char[]{(char) Math.abs(82), 'e', 'p', (char) (int) Math.abs(111L), 's',
						(char) Math.abs(105), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F), 'o',
						(char) (int) Math.abs(110.0), (char) Math.abs(105), 'n', (char) (int) Math.abs(103L),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105.0F), 'e',
						(char) (int) Math.abs(119L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0),
						(char) (int) Math.abs(114.0F), 't'}));
				// This pans to the unclamped view. viewX and viewY may be negative when the
				// speaker is near the map edge.
				camera.panTo(new Position(viewX, viewY));

				// Remove speech bubbles of speakers that are not police:
				List<DrawableAnimatedAndRemovable> bubbles = this.animationsByType
						.get(DrawableAnimatedType.SPEECHBUBBLE);
				// If no speech-bubble list exists yet, there is nothing to remove.
				if (bubbles != null) {
					// Matching bubbles are collected first and removed after the loop, so the list
					// is not modified while it is being iterated.
					List panned = new ArrayList<>();
					// The loop locks on the list itself. removeAnimation is called only after the
					// lock is released.
					synchronized (bubbles) {
						// This cast assumes every entry under SPEECHBUBBLE is a SpeechBubble. Any
						// other type would fail with ClassCastException here.
						for (SpeechBubble bubble : (List<SpeechBubble>) (Object) bubbles) {
							// A bubble is kept if its speaker is a Police or its resource name
							// contains the fixed substring. The current speaker's own bubble is
							// removed as well, unless it is kept by this rule.
							if (!(bubble.getSpeaker() instanceof Police)
									&& (!bubble
											.getSpeaker()
											.getResourceName()
											.contains(new String(new char[]{(char) (int) Math.abs(112L), 'o',
													(char) (int) Math.abs(108.0F), 'i', (char) Math.abs(99), 'e'})))) {
								Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), (char) (int) Math.abs(101.0F),
										'm', (char) (int) Math.abs(111L), (char) (int) Math.abs(118.0), 'i',
										(char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F), 'o', 't', 'h',
										(char) (int) Math.abs(101.0), (char) Math.abs(114), ' ',
										(char) (int) Math.abs(115.0), (char) (int) Math.abs(112.0F),
										(char) (int) Math.abs(101.0F), 'e', (char) (int) Math.abs(99.0),
										(char) (int) Math.abs(104.0F), ' ', (char) (int) Math.abs(111.0F), 'n',
										(char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(114L), 'r',
										(char) (int) Math.abs(101.0), (char) (int) Math.abs(115L), 't',
										(char) Math.abs(58), ' '})
										+ bubble.getText()
										+ new String(new char[0]));
								panned.add(bubble);
							}
						}
					}
					for (DrawableAnimatedAndRemovable bubble : (List<DrawableAnimatedAndRemovable>) panned) {
						this.removeAnimatedDrawable(bubble);
					}
				}
			}
		}
	}

  private PrivabexEngineCoreLoader.CachedClick tap;

  private int                         highlightedIndex = -1;

  private Position position = new Position(0, 0);

  public int getActionCount() { return this.actionCount; }

  //endregion
  
  
  //region - - - - - - - - - - - - Properties - - - - - - - - - - - - - - - - - - - -
  
  @Override
  public Profile getProfile()
  {
    return player.getProfile();
  }

  @Override
  public HumanPlayer getPlayer() { return this.player; }

  public AssetLoadDialog getDialog()
  {
    return menuDialog;
  }

  public TapArrowDialog.TapArrowDrawable getTapArrowDrawable()
  {
    return tapArrowDrawable;
  }

  @Override
  public boolean hasExclusive(IAPExclusiveType type)
  {
    return PrivabexEngineCoreLoader.getInstance().hasIapExclusive(type);
  }

  //endregion
  
  
  //region - - - - - - - - - - - - Dialog Related - - - - - - - - - - - - - - - - - - - -
  
  void updateEntities()
  {
    // Entities run only while the map is unpaused. They run in array order, and the first one that
    // throws stops the rest of this pass; its exception is rethrown wrapped, with the entity's
    // name added to the message.
    if (mapPaused) return;

    for (int ki = 0; ki < entities.length; ki++)
    {
      try
      {
        entities[ki].run();
      }
      catch (Exception e)
      {
        throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0),
                (char) (int) Math.abs(114.0F), 'r', 'o', (char) (int) Math.abs(114L),
                (char) (int) Math.abs(32.0F), 'e', (char) (int) Math.abs(120.0F), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(99L), 'u', (char) (int) Math.abs(116.0), (char) Math.abs(105),
                (char) (int) Math.abs(110.0F), 'g', (char) Math.abs(32), 'e', (char) Math.abs(110),
                (char) Math.abs(103), (char) (int) Math.abs(105.0), (char) Math.abs(110), 'e',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0),
                (char) (int) Math.abs(116.0), (char) Math.abs(105), (char) Math.abs(111), 'n', ' ',
                (char) (int) Math.abs(39.0)}) + entities[ki].name + new String(new char[]{(char) (int) Math.abs(39.0F)}),
                e);
      }
    }
  }

  @Override
  public void refresh()
  {
    // The work is queued on the loader rather than run inline. When no banner exists yet, nothing
    // is updated, including the in-game menu.
    PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback()
    {
    @Override
    public void perform()
    {
      if (dashboardBanner == null)
      {
        return;
      }
      dashboardBanner.drawHighlightedText(String.valueOf(player.getProfile().getDrugs()), new Callback()
      {
        @Override public void perform()
        {
          // The banner is added back as a drawable only once its update has finished, so it is
          // drawn with the new balance.
          PrivabexEngineCoreLoader.getInstance().addDrawable(dashboardBanner);
        }
      });
      
      ingameMenu.setStatusValueB(player.getProfile().getDrugs());
      showPlayerMenu();
    }
    });
  }

  @Override
  public void runAfterLoad(Callback callback)
  {
    // The game state is rebuilt from the current profile and map, so reloading replays the
    // player's present state, not a saved copy.
    loadGameState(createGameState(getPlayer().getProfile(), map, shouldShowTutorial()), callback);
  }

  public void runDefaultPlayerTurn()
  {
    runPlayerTurn(null);
  }

  //endregion
  
  
  //region - - - - - - - - - - - - Drawables - - - - - - - - - - - - - - - - - - - -

  @Override
  public void addDrawable(Drawable.DrawableAnimatedAndRemovable d)
  {
    // The map is locked only when no list exists for this animated type. The second lookup inside
    // the lock makes two callers that race on a new type share one list instead of each storing
    // its own.
    List<Drawable.DrawableAnimatedAndRemovable> list = this.animationsByType.get(d.getType());
    if (list == null)
      synchronized (this.animationsByType)
      {
        list = this.animationsByType.get(d.getType());
        if (list == null)
        {
          list = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();
          this.animationsByType.put(d.getType(), list);
        }
      }

    // Each list is appended to under its own lock, so adds to different types don't block each
    // other.
    synchronized (list)
    {
      list.add(d);
    }
  }

  public List<MultiplayerRemotePlayer> findPlayersAt(int x, int y)
  {
    // The scan runs at most once per throttle period (1000 ms). Between scans the previous result
    // is returned unchanged, whatever x and y are passed.
    if (this.playerScanThrottle.isElapsed())
    {
      players.clear();
      // Only multiplayer remote players on foot are matched. Players in a vehicle are skipped even
      // when the point hits them.
      for (RemotePlayerAbstract p : this.map.getRemotePlayers().values())
      {
        if (p instanceof MultiplayerRemotePlayer)
        {
          MultiplayerRemotePlayer mp = (MultiplayerRemotePlayer) p;
          if (mp.getVehicle() == null)
          {
            if (p.containsPoint(x, y))
            {
              players.add(mp);
            }
          }
        }
      }
    }
    // The same list instance is returned on every call and is cleared on the next scan, so callers
    // should not hold it across calls.
    return players;
  }

  //endregion
  
  
  //region - - - - - - - - - - - - Map Related - - - - - - - - - - - - - - - - - - - -
  
  public void onEnterRectangle(final Rectangle rectangle)
  {
    Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(104L), (char) (int) Math.abs(97.0F),
            'n', 'g', (char) (int) Math.abs(105.0), 'n', 'g', ' ', (char) (int) Math.abs(109.0),
            (char) (int) Math.abs(97.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(32L),
            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0),
            (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L)}));
    // Entering the sector the map already shows is rejected with an exception, not ignored.
    if (this.map.getBounds().equals(rectangle))
    {
      throw new IllegalStateException(new String(new char[]{'T', (char) (int) Math.abs(114.0F),
              (char) (int) Math.abs(121.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
              (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111.0F), ' ',
              (char) (int) Math.abs(99L), (char) (int) Math.abs(104.0), 'a', (char) (int) Math.abs(110L),
              (char) Math.abs(103), 'e', ' ', (char) (int) Math.abs(109L), 'a', 'p', ' ',
              (char) (int) Math.abs(115L), 'e', (char) Math.abs(99), (char) (int) Math.abs(116.0F),
              (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), ' ', 'b', 'u',
              (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L),
              (char) Math.abs(101), (char) (int) Math.abs(119L), (char) (int) Math.abs(32L), 's',
              (char) Math.abs(101), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F),
              (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
              (char) (int) Math.abs(105L), 's', (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
              (char) (int) Math.abs(97.0), (char) (int) Math.abs(109.0F), (char) Math.abs(101), ' ',
              (char) (int) Math.abs(97.0), 's', ' ', (char) Math.abs(111), (char) (int) Math.abs(108L), 'd',
              (char) Math.abs(32), (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(101L),
              (char) Math.abs(32), (char) (int) Math.abs(91.0F)}) + rectangle
              + new String(new char[]{(char) (int) Math.abs(93.0F)}));
    }

    // Pausing with forceUnpause set keeps the in-game menu from opening over the transition
    // window.
    applyPause(true, true);
    FramedWindow getPage = new FramedWindow(new StackLayout(
        new TextElement(new String(new char[]{'E',
            (char) (int) Math.abs(110.0F), 't', 'e', 'r', (char) (int) Math.abs(105.0F), 'n', 'g', ' ',
            (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
            (char) (int) Math.abs(97L), (char) (int) Math.abs(46L), (char) (int) Math.abs(46.0F),
            (char) (int) Math.abs(46L)}))));
    // The blocking window is shown before the transition is scheduled, so input is held for the
    // whole 500 ms delay and the transition.
    getPage.setBlocking(true);
    getPage.addToScreen();
    final Callback action = new MapTransitionAction(this, rectangle, getPage);
    MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask()
    {
      @Override
      public void run(GameLoop loop)
      {
        // Outside a match the game state is synced first, and the transition runs as that sync's
        // callback. In a match it runs at once.
        if (MultiplayerManager.getInstance().getCurrentSession() == null)
        {
          saveGamestate(false, action, false, true);
        }
        else
        {
          action.perform();
        }
      }
    }).setSpeed(500);
  }

  //endregion
  
  
  //region - - - - - - - - - - - - Methods - - - - - - - - - - - - - - - - - - - -

  void clearTargetState()
  {
    if (toggleBar != null)
    {
      toggleBar.refreshVisibility();
    }
  }

  //endregion
  
  
  //region - - - - - - - - - - - - Input - - - - - - - - - - - - - - - - - - - - -
  
  public void checkIdleTimeout(boolean force, boolean entityTypes)
  {
    // Every guard must pass. Force skips only the map-idle check, and entityTypes skips only the
    // 30000 ms stopwatch check.
    if (PrivabexEngineCoreLoader.getInstance().isGameSuspended()) return;
    if (PrivabexEngineCoreLoader.getInstance().isFastMode()) return;
    if (MultiplayerManager.getInstance().getCurrentSession() != null) return;
    if (!PrivabexEngineCoreLoader.getPlatform().isOnline()) return;
    if (!force)
    {
      if (PrivabexEngineCoreLoader.getInstance().isGameSuspended()) return;
    }
    if (player.getRoute() != null) return;
    if (player.isTransacting()) return;
    // At least 45000 ms of loader time and 10000 ms since the player's last action are required
    // before an idle refresh.
    if (PrivabexEngineCoreLoader.getInstance().getElapsedTime() < 45000) return;
    if (PrivabexEngineCoreLoader.getPlatform().currentTimeMillis() - player.getLastActionTime() < 10000) return;
    if (!entityTypes)
    {
      if (this.gamestateUpdateTimer.elapsed() < 30000) return;
    }
    
    refreshIfOpen();
  }

  // Moves the player towards a tapped map point, directly or via the route finder, and shows the tap marker.
  void handleTap(final int x, int y)
  {
    // A screenY of -1 means the tap maps to no usable point, and the marker is then shown as
    // unreachable.
    final int screenY = getElevatedY(x, y);
    final int offsetY = screenY - (y + camera.getViewY());
    Boolean reachable;
    if (screenY != -1)
    {
      // dx and dy run from the footprint's centre to the tap. For example, a footprint at x=100 with
      // width 20 has its centre at 110. A tap at x=70 with camera offset 50 gives 120, so dx=10 and
      // targetX=110, which places the footprint's centre on the tap. The route follower and the
      // route finder move the footprint's corner (position plus getBounds2()) to each waypoint.
      Rectangle hitbox = getPlayer().getCollisionBounds();
      int dx = camera.getViewX() + x - (hitbox.getMinX2() + hitbox.getWidth() / 2);
      int dy = screenY - (hitbox.getMinY2() + hitbox.getHeight() / 2);
      int targetX = hitbox.getMinX2() + dx;
      int targetY = dy + hitbox.getMinY2();
      MapInstanceAbstract.MapQueryAbstract query = map.createQuery();
      // An occupied target fails right away, without trying the route finder.
      if (!query.isInOutOfBoundsArea(targetX, targetY, hitbox.getWidth(), hitbox.getHeight(), false, getPlayer(), null))
      {
        if (getPlayer().getVehicle() == null)
        {
          // Walking cancels any pending multiplayer request before the new route is set.
          if (MultiplayerManager.getInstance().getDeal() != null)
          {
            MultiplayerManager.getInstance().abortDeal();
          }
          if (!query.isPathObstructedCurrently(getPlayer().getCenterX3(), getPlayer().getFootY(), getPlayer().getElevation(), targetX, targetY,
              query.getElevationAbsoluteForPoint(targetX, targetY), getPlayer().getHitbox().getWidth(), getPlayer().getHitbox().getHeight(), true,
              getPlayer()))
          {
            // With a clear straight path, the route is just the start and target waypoints.
            reachable = Boolean.TRUE;
            List<Route.WayPoint> wayPoints = new ArrayList<>();
            wayPoints.add(new Route.WayPoint(hitbox.getMinX2(), hitbox.getMinY2()));
            wayPoints.add(new Route.WayPoint(targetX, targetY));
            Route route = new Route(wayPoints);
            getPlayer().setRoute(route);
          }
          else
          {
            Log.debug(new String(new char[]{'O', (char) Math.abs(98), 's', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(114L), 'u', (char) Math.abs(99), (char) Math.abs(116),
                    (char) Math.abs(101), 'd', (char) Math.abs(32), (char) (int) Math.abs(112L),
                    (char) Math.abs(97), 't', (char) (int) Math.abs(104L), (char) Math.abs(44),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
                    (char) Math.abs(32), (char) (int) Math.abs(114.0F), 'o', 'u',
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), 'i',
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(114L)}));
            // null marks the result as pending. The marker is then drawn only in the route
            // finder's callback, which knows whether a route was found.
            reachable = null;
            PathRequestManager.getInstance()
                .requestPathWithFlag(hitbox.getMinX2(), hitbox.getMinY2(), targetX, targetY, getPlayer(), true,
                new CallbackParam<PathRequestManager.PathResult>()
            {
              @Override
              public void perform(PathRequestManager.PathResult result)
              {
                List<Route.WayPoint> found = result.isEmpty() ? null : result.getWayPoints();
                Route route = found != null ? new Route(found) : null;
                MapScreen.this.getPlayer().setRoute(route);
                MapScreen.this.spawnSprite(x + MapScreen.this.camera.getViewX(), screenY + 7, offsetY, route != null);
              }
            }, false);
          }
          // Both tutorial movement steps are dismissed on every move on foot, whether the route is direct or
          // still being found.
          this.menuDialog.getThirdAsset().dismiss();
          this.menuDialog.getSecondAsset().dismiss();
        }
        else if (getPlayer().moveToNearestEdge(new Position(targetX, targetY)))
        {
          reachable = Boolean.TRUE;
        }
        else
        {
          reachable = Boolean.FALSE;
        }
      }
      else
      {
        reachable = Boolean.FALSE;
      }
    }
    else
    {
      reachable = Boolean.FALSE;
    }
    // A TRUE or FALSE result shows the marker now. The 7 px drop below screenY matches the marker
    // drawn in the route finder's callback.
    if (reachable != null)
    {
      spawnSprite(x + camera.getViewX(), screenY + 7, offsetY, reachable);
    }
  }

  /**
   * A plain pause opens the in-game menu. Only applyPause with forceUnpause skips it.
   */
  public void setPaused(boolean paused) { this.applyPause(paused, false); }

  public void togglePause()
  {
    // mapPaused is true while paused, so negating it flips the state.
    setPaused(!mapPaused);
  }

  public void applyPause(boolean paused, boolean forceUnpause)
  {
    // In a multiplayer room the game is never actually paused; the request only shows or hides the
    // in-game menu.
    if (MultiplayerManager.getInstance().getSessionId() != null && !PrivabexEngineCoreLoader.getInstance().isGameSuspended())
    {
      if (paused)
      {
        if (this.ingameMenu != null && !forceUnpause)
        {
          this.ingameMenu.addToScreen();
        }
      }
      else if (!paused)
      {
        if (this.ingameMenu != null)
        {
          this.ingameMenu.removeFromScreen();
        }
      }
      return;
    }

    if (paused)
    {
      // Pausing acts only when the loader reports the map not idle, and resuming only when it
      // reports idle. Any other call does nothing, so repeated calls are harmless.
      if (!PrivabexEngineCoreLoader.getInstance().isGameSuspended())
      {
        TaskRegistry.pauseAll();
        
        this.mapPaused = true;
        // This timestamp is used on resume to report how long the map was paused.
        this.pausedAt = System.currentTimeMillis();
        EventSource.fire(new MissionEvent());
        if (this.ingameMenu != null && !forceUnpause)
        {
          this.ingameMenu.addToScreen();
        }
        // The cursor is managed here only without offline access.
        if (!hasOfflineAccess())
        {
          PrivabexEngineCoreLoader.getInstance().setMouseCursor(PrivabexEngineCoreLoader.MouseCursor.NORMAL);
        }

        // Queued windows get their turn last, after tasks, state, event and menu.
        dialogController.processPending();
      }
    }
    else
    {
      if (PrivabexEngineCoreLoader.getInstance().isGameSuspended())
      {
        TaskRegistry.resumeAll();
        
        this.mapPaused = false;
        // The delay is reported only once a pause time has been recorded. For example, a pause at
        // 10000 ms resumed at 13500 ms posts a 3500 ms delay.
        if (this.pausedAt > 0)
        {
          EventSource.fire(new DelayEvent(System.currentTimeMillis() - this.pausedAt));
        }
        if (this.ingameMenu != null)
        {
          WindowManager.getInstance().close(this.ingameMenu);
        }

        if (getPlayer() != null)
        {
          
          Log.debug(new String(new char[]{(char) (int) Math.abs(112L), (char) (int) Math.abs(108L),
                  (char) (int) Math.abs(97.0), 'y', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
                  ' ', (char) (int) Math.abs(112.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(115L),
                  (char) Math.abs(105), (char) (int) Math.abs(116.0F), 'i', (char) Math.abs(111),
                  (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(120L),
                  (char) (int) Math.abs(61.0F)}) + getPlayer().getX() + new String(new char[]{(char) (int) Math.abs(44L),
                  ' ', (char) (int) Math.abs(121L), (char) (int) Math.abs(61L)}) + getPlayer().getY()
                  + new String(new char[]{(char) Math.abs(44), (char) Math.abs(32), 's',
                  (char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
                  ' ', '=', (char) (int) Math.abs(32.0F)}) + getPlayer().getCurrentState());
          if (!hasOfflineAccess())
          {
            
            // While drawing or holstering, the cursor shows progress. Otherwise it switches to
            // crosshairs only when armed and is left as it is when unarmed.
            if (!(getPlayer().isDrawing() || getPlayer().isHolstering()))
            {
              if (getPlayer().isArmed())
              {
                PrivabexEngineCoreLoader.getInstance().setMouseCursor(PrivabexEngineCoreLoader.MouseCursor.CROSSHAIRS);
              }
            }
            else
            {
              PrivabexEngineCoreLoader.getInstance().setMouseCursor(PrivabexEngineCoreLoader.MouseCursor.PROGRESS);
            }
          }
        }

        // Any current overlay is updated after resume so it reflects the state that changed while
        // paused.
        if (MapOverlay.getHost() != null)
        {
          MapOverlay.getHost().clearFrame();
        }

      }
    }
  }
  //endregion

	private RotatingSprite coinCounter;

	private boolean modified;

	/**
	 * Inside this method, player means the parameter, which hides the field of the same name. A
	 * null parameter makes the method search for targets itself. When neither branch condition
	 * holds, the method does nothing.
	 */
	public void runPlayerTurn(AbstractPlayer player) {
		// The query is fetched from map on first use, so map must be set before the first turn.
		if (turnQuery == null) {
			turnQuery = map.createQuery();
		}
		// The armed-and-can-sell case is checked first, so a player who could both sell and buy
		// always takes this branch.
		if (getPlayer().isArmed() && getPlayer().canSell()) {
			Log.debug(new String(new char[] { (char) Math.abs(80), (char) (int) Math.abs(108.0), 'a', 'y', (char) Math.abs(101),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), (char) Math.abs(104), 'o', 'l',
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(114L),
					(char) Math.abs(105), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(32.0), (char) Math.abs(119), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0), 'o', 'n' }));
			getPlayer().holsterWeapon(null);
			setPaused(false, null);
			weaponPanel.setHighlighted(false);
			// The overlay is only touched when paused4 is set, both here and when entering
			// targeting below.
			if (paused4) {
				overlay.setActive(false, ONE);
			}
		} else if (!getPlayer().isArmed() && getPlayer().canBuy()) {
			Log.debug(new String(new char[] { 'P', (char) Math.abs(108), (char) (int) Math.abs(97.0), 'y',
					(char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F),
					(char) (int) Math.abs(114.0F), 'a', (char) (int) Math.abs(119.0), (char) (int) Math.abs(105.0F),
					(char) Math.abs(110), 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(97L), (char) Math.abs(112),
					(char) (int) Math.abs(111.0), (char) Math.abs(110) }));
			// Any pending multiplayer invite is cancelled before targets are chosen.
			if (MultiplayerManager.getInstance().getPendingInvite() != null) {
				MultiplayerManager.getInstance().cancelPendingInvite();
			}
			// Stays null when a target player is passed in. In that case setTargets receives null
			// allies, and the filter below treats every interactable non-human as new.
			List<AbstractPlayer> allies = null;
			if (player == null) {
				allies = getPlayer().findTargetPlayers(true);
			}
			Log.debug(new String(new char[] { (char) (int) Math.abs(67.0), (char) (int) Math.abs(104.0F), 'a', 'r',
					'a', (char) Math.abs(99), (char) (int) Math.abs(116.0F), 'e', (char) Math.abs(114),
					(char) (int) Math.abs(115L), (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110L),
					(char) Math.abs(32), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L), 'g', 'h',
					(char) Math.abs(116), (char) (int) Math.abs(32L), (char) Math.abs(61), ' ' })
					+ (allies == null ? 0 : allies.size()));
			if (allies != null) {
				// Removal goes through the iterator so that entries can be dropped during the loop
				// without a ConcurrentModificationException.
				for (Iterator<AbstractPlayer> y = allies.iterator(); y.hasNext();) {
					AbstractPlayer child = y.next();
					// A candidate survives only if it is alive, can be interacted with or
					// carjacked, and is near the player. Every other path falls through to the
					// remove.
					if (!child.isDead() && (getPlayer().canInteractWith(child) || getPlayer().isCarjackable(child))) {
						if (child.isWithinScreenDistance(getPlayer())) {
							continue;
						}
					}
					y.remove();
				}
			}
			// keep only the non-human players of the map that may be targeted and are not
			// already in the list; AIs belonging to an enemy of that list are dropped too
			Iterator<? extends AbstractPlayer> others = new ArrayList<AbstractPlayer>(getMap().getAis()).iterator();
			while (others.hasNext()) {
				AbstractPlayer other = others.next();
				boolean keep = false;
				if (getPlayer().canInteractWith(other) && !(other instanceof HumanPlayer)
						&& (allies == null || !allies.contains(other))) {
					keep = true;
					if (allies != null && other instanceof AI) {
						for (AbstractPlayer ally : allies) {
							if (ally instanceof Enemy) {
								Enemy enemy = (Enemy) ally;
								if (enemy.getState() != null && enemy.getState().contains((AI) other)) {
									keep = false;
									break;
								}
							}
						}
					}
				}
				if (!keep) {
					others.remove();
				}
			}
			// setTargets gets the filtered allies, or null when a player was given, together with
			// the player parameter.
			getPlayer().drawTargets(allies, player);
			setPaused(true, null);
			if (paused4) {
				overlay.setActive(true, ONE);
				// The overlay position is computed once and then reused, so a later change in view
				// height does not move it. For example, with overlay width 60, height 40 and view
				// height 600, the position is (60, 530).
				if (lastPosition == null) {
					lastPosition = new Position(overlay.getWidth() / 2 + 30,
							camera.getViewHeight() - 50 - overlay.getHeight() / 2);
				}
				overlay.setOffset(lastPosition.getRoundedX(), lastPosition.getRoundedY());
			}
		}
	}

	/**
	 * True only while the area highlight holds an area.
	 */
	public boolean hasSelection() {
		return areaHighlight.getArea() != null;
	}

	/**
	 * Returns rankings through the callback, either from the cache or from the server. A true
	 * value for now always bypasses the cache.
	 */
	@Override
	public void fetchRankings(final CallbackParam<OnlineDealerRankings> callback, boolean now) {
		// rankings fetched less than 30 seconds ago are reused unless a refresh is forced
		if (dealerRankings != null && System.currentTimeMillis() - lastSpawnTime < 30000L && !now) {
			callback.perform(dealerRankings);
		} else {
			Log.debug(new String(new char[] { (char) (int) Math.abs(70L), 'e', 't', (char) Math.abs(99), 'h',
					(char) (int) Math.abs(105.0), (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F), 'o',
					(char) (int) Math.abs(110L), (char) Math.abs(108), (char) Math.abs(105),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F),
					(char) Math.abs(100), (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
					(char) Math.abs(32), 'r', 'a', 'n', (char) (int) Math.abs(107L), 'i', (char) Math.abs(110), 'g',
					's' }));
			PlayersFindDealersMarketshareRequest request = new PlayersFindDealersMarketshareRequest();

			getConnection().dispatch(request,
					new RequestHandler<PlayersFindDealersMarketshareResponse, PlayersFindDealersMarketshareRequest>(request) {
				// Failed requests are always marked for retry.
				@Override
				public boolean isRetryable() {
					return true;
				}

				// Shows the error dialog and hands back the last cached rankings. Network errors
				// are counted in colCount; any other error is reported at once and leaves the
				// counter unchanged.
				@Override
				public void raiseError(Throwable e) {
					new TimedDialog(new String(new char[] { (char) Math.abs(84), (char) (int) Math.abs(104.0F), 'e', ' ', 's',
							(char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(118.0),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(32L),
							(char) (int) Math.abs(100.0), (char) Math.abs(105), 'd', ' ', 'n',
							(char) (int) Math.abs(111L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), 'r',
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F), 'p', (char) Math.abs(111),
							(char) Math.abs(110), (char) (int) Math.abs(100L), (char) (int) Math.abs(44L), ' ',
							(char) Math.abs(99), (char) (int) Math.abs(104.0), (char) (int) Math.abs(101.0F),
							(char) Math.abs(99), (char) (int) Math.abs(107.0), (char) (int) Math.abs(32L), 'y',
							(char) Math.abs(111), (char) Math.abs(117), (char) (int) Math.abs(114L),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), 'o',
							(char) (int) Math.abs(110.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0),
							(char) Math.abs(99), (char) Math.abs(116), (char) (int) Math.abs(105.0), 'o',
							(char) (int) Math.abs(110L), (char) Math.abs(46) }), true).addToScreen();
					// This is null if no fetch has ever succeeded, so callers must accept a null
					// result.
					callback.perform(dealerRankings);
					// connection errors are only reported on every third failure in a row
					if (PrivabexEngineCoreLoader.getPlatform().isNetworkError(e)) {
						colCount++;
						if (colCount < 3) {
							return;
						}
						// Resetting the counter means the next report again needs three network
						// failures in a row.
						colCount = 0;
					}
					Log.warn(new String(new char[] { 'E', (char) Math.abs(114), (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(111L), (char) Math.abs(114), ' ', 'p', (char) (int) Math.abs(101L),
							'r', 'f', (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), (char) Math.abs(109),
							(char) (int) Math.abs(105L), (char) Math.abs(110), 'g', ' ', (char) (int) Math.abs(80.0F),
							(char) (int) Math.abs(108.0F), 'a', (char) (int) Math.abs(121.0F),
							(char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(115.0),
							(char) (int) Math.abs(70.0F), 'i', 'n', (char) (int) Math.abs(100L),
							(char) (int) Math.abs(68.0), (char) (int) Math.abs(101.0F), 'a', 'l', (char) Math.abs(101),
							(char) Math.abs(114), 's', 'M', (char) (int) Math.abs(97.0F), 'r',
							(char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0),
							's', (char) (int) Math.abs(104.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(82.0F), 'e',
							(char) (int) Math.abs(113L), (char) Math.abs(117), (char) (int) Math.abs(101.0F), 's', 't',
							(char) (int) Math.abs(32.0F), (char) Math.abs(114), 'e', 'q', (char) (int) Math.abs(117L),
							(char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F), 't', ':',
							(char) (int) Math.abs(32L) }) + e);
					PrivabexEngineCoreLoader.reportException(new RuntimeException(new String(new char[] { (char) (int) Math.abs(69L),
							'r', 'r', (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F), 'u',
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F), 'n', 'g',
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(80L), 'l', (char) (int) Math.abs(97.0),
							(char) (int) Math.abs(121L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
							(char) (int) Math.abs(115L), 'F', (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(100),
							(char) (int) Math.abs(68L), (char) (int) Math.abs(101.0), (char) Math.abs(97), 'l',
							(char) Math.abs(101), (char) (int) Math.abs(114.0), (char) (int) Math.abs(115L),
							(char) (int) Math.abs(77L), (char) (int) Math.abs(97.0), 'r', (char) Math.abs(107),
							(char) (int) Math.abs(101.0), 't', (char) Math.abs(115), (char) (int) Math.abs(104.0F), 'a',
							(char) Math.abs(114), (char) (int) Math.abs(101.0), (char) (int) Math.abs(82.0F),
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(113L), (char) (int) Math.abs(117L),
							'e', 's', 't' }), e));
					// Resource stats for this error are logged only when not running on the app
					// platform.
					if (!PrivabexEngineCoreLoader.isAppPlatform()) {
						Stats.logResourceDetail(Stats.StatsResource.ERROR,
								new String(new char[] { ' ', '-', (char) (int) Math.abs(32L), 'e',
								(char) (int) Math.abs(114L), 'r', (char) (int) Math.abs(111.0), (char) Math.abs(114),
								(char) Math.abs(32), (char) Math.abs(112), (char) Math.abs(101),
								(char) (int) Math.abs(114.0), 'f', (char) (int) Math.abs(111.0),
								(char) (int) Math.abs(114.0), (char) (int) Math.abs(109L), (char) Math.abs(105), 'n',
								'g', (char) (int) Math.abs(32.0), (char) (int) Math.abs(80.0),
								(char) (int) Math.abs(108L), (char) (int) Math.abs(97.0F),
								(char) (int) Math.abs(121.0F), 'e', (char) (int) Math.abs(114.0),
								(char) (int) Math.abs(115L), (char) (int) Math.abs(70.0), (char) (int) Math.abs(105.0),
								(char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0),
								(char) (int) Math.abs(68.0F), 'e', (char) (int) Math.abs(97.0), 'l', 'e',
								(char) Math.abs(114), (char) (int) Math.abs(115.0), 'M', 'a', 'r', (char) Math.abs(107),
								(char) (int) Math.abs(101.0), (char) Math.abs(116), 's', 'h',
								(char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0), 'e',
								(char) (int) Math.abs(82.0F), 'e', 'q', (char) Math.abs(117), 'e',
								(char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F) }));
					}
				}

				// Completes the callback with null and returns no note, so callers see no rankings
				// in this case.
				@Override
				public String getNote() {
					Log.debug(new String(new char[] { (char) Math.abs(79), (char) Math.abs(102), 'f', (char) Math.abs(108),
							(char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
							(char) (int) Math.abs(119L), 'h', (char) (int) Math.abs(105.0F), 'l', 'e', ' ',
							(char) (int) Math.abs(116L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(121L),
							(char) (int) Math.abs(105.0), 'n', (char) Math.abs(103), ' ', (char) (int) Math.abs(116L),
							(char) Math.abs(111), ' ', (char) (int) Math.abs(103L), 'e', 't',
							(char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(110.0F), 'l', 'i', 'n',
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(100L),
							(char) (int) Math.abs(101L), (char) Math.abs(97), (char) Math.abs(108),
							(char) Math.abs(101), (char) (int) Math.abs(114L), (char) Math.abs(115),
							(char) Math.abs(32), (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F),
							(char) Math.abs(114), (char) Math.abs(107), (char) (int) Math.abs(101.0), 't', ' ',
							(char) (int) Math.abs(115.0F), (char) (int) Math.abs(104L), (char) (int) Math.abs(97L),
							(char) Math.abs(114), 'e', ',', ' ', (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0), 'u',
							(char) (int) Math.abs(114L), 'n', (char) Math.abs(105), (char) (int) Math.abs(110.0), 'g',
							(char) (int) Math.abs(32L), (char) (int) Math.abs(110L), 'u', (char) (int) Math.abs(108.0),
							'l' }));
					callback.perform(null);
					return null;
				}

				@Override
				public String describeResponse(PlayersFindDealersMarketshareResponse response) {
					// A success clears the failure streak, so earlier network errors do not count
					// toward the next report.
					colCount = 0;
					dealerRankings = response.getRankings();
					// Marks the start of the 30-second cache window checked in fetchRankings.
					lastSpawnTime = System.currentTimeMillis();
					callback.perform(dealerRankings);
					return new String(new char[] { (char) (int) Math.abs(71.0F), 'o', (char) Math.abs(116), ' ',
							(char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(108.0), 'i', (char) Math.abs(110),
							'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0),
							(char) Math.abs(97), 'l', (char) Math.abs(101), (char) (int) Math.abs(114L),
							(char) Math.abs(115), ' ', (char) (int) Math.abs(109L), (char) Math.abs(97),
							(char) (int) Math.abs(114.0), 'k', (char) (int) Math.abs(101.0),
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), 's', 'h',
							(char) (int) Math.abs(97.0F), 'r', (char) Math.abs(101) });
				}
			}, true);
		}
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Looks the name up in the loader's knownUsers set.
	 */
	public boolean hasFeature(String name) {
		return PrivabexEngineCoreLoader.getInstance().knownUsers.contains(name);
	}

	void leaveMapIfSolo() {
		// Vehicles are populated only when there is no multiplayer game id and no tutorial should
		// be shown.
		if (MultiplayerManager.getInstance().getSessionId() == null && !shouldShowTutorial()) {
			map.populateVehicles(player);
		}
	}

	@Override
	public void clearSelection() {
		// The recruiting-hint cookie is set only once the profile level reaches
		// HINT_RECRUITING_LEVEL.
		if (player.getProfile().getRespect() >= GameConstants.HINT_RECRUITING_LEVEL) {
			PrivabexEngineCoreLoader.getPlatform().setCookie(
					CookiesUtil.EngineCookie.COOKIE_HINT_RECRUITING, String.valueOf(true));
		}
		// The label update goes through the loader's task queue, so dashboardBanner may already be
		// null when the task runs. The ingameMenu field is used without a null check.
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
			@Override
			public void perform() {
				if (dashboardBanner == null) {
					return;
				}
				// Draws the current level as a label, then removes the panel from the loader's
				// drawables once drawing calls back.
				dashboardBanner.drawLabel(String.valueOf(player.getProfile().getRespect()),
						new Callback() {
							@Override
							public void perform() {
								PrivabexEngineCoreLoader.getInstance().removeDrawable(dashboardBanner);
							}
						});
				ingameMenu.setStatusValueC(player.getProfile().getRespect());
			}
		});
	}

	public void showPlayerMenu() {
		// Deferred through the loader queue, like the other menu updates.
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
			@Override
			public void perform() {
				ingameMenu.openInventory(getPlayer(), null);
			}
		});
	}

	@Override
	public boolean isMultiplayer() {
		// This screen always reports single-player.
		return false;
	}

	public void clearFontDrawable() {
		// The log runs before the null check, so it is written even when there is nothing to
		// remove.
		Log.debug(new String(new char[] { 'H', (char) (int) Math.abs(105L), 'd', (char) (int) Math.abs(105.0), 'n', 'g', ' ',
				(char) Math.abs(99), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0), (char) Math.abs(116),
				(char) (int) Math.abs(105L), (char) Math.abs(110), (char) Math.abs(117), (char) (int) Math.abs(101L),
				' ', (char) Math.abs(98), (char) Math.abs(117), (char) (int) Math.abs(116L),
				(char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0), 'n', ' ', (char) (int) Math.abs(40.0F),
				(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(120.0),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0F),
				(char) (int) Math.abs(32L), (char) (int) Math.abs(91L) }) + drawableText
				+ new String(new char[] { (char) (int) Math.abs(93.0), (char) (int) Math.abs(41.0F) }));
		if (drawableText != null) {
			PrivabexEngineCoreLoader.getInstance().removeDrawable(drawableText);
			// Clearing the field makes a second call a no-op and avoids removing the same drawable
			// twice.
			drawableText = null;
		}
	}

	public void refreshMenuForPlayer() {
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
			@Override
			public void perform() {
				ingameMenu.loadHomeLayout(player.getProfile(), null);
			}
		});
	}

	@Override
	public Set<IAPExclusive> getExclusives() {
		return PrivabexEngineCoreLoader.getInstance().getIapExclusives();
	}

	private Throttle moveThrottle = new Throttle(500);


	/**
	 * Only acts once dashboardBanner exists. arrest hides the dashboard (its log lines; runPlayerTurn
	 * hides it on drawing, shows it on holstering). Without arrest, for an unarmed, non-drawing
	 * player the banner slides down into view (on foot or in a vehicle not in reverse) and the mini
	 * map out into view. With arrest, the banner slides up out of view, and the mini map too unless
	 * the player is in a vehicle and neither armed nor drawing.
	 */
	public void setPaused(boolean arrest, Callback callback) {
		if (dashboardBanner != null) {

			if (canvas != null && lock != null) {
				throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(39.0),
						(char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F),
						(char) Math.abs(115), (char) (int) Math.abs(97.0F), 'g', 'e', (char) Math.abs(115),
						(char) (int) Math.abs(84.0F), 'a', 'b', (char) (int) Math.abs(39L), (char) Math.abs(32), 'n',
						(char) Math.abs(111), (char) (int) Math.abs(116L), ' ', 'i', (char) Math.abs(109),
						(char) (int) Math.abs(112.0F), 'l', 'e', (char) Math.abs(109), (char) (int) Math.abs(101L), 'n',
						(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), 'd'}));
			}

			VehicleInstance instance = player.getVehicle();
			if (!arrest) {
				if (!player.isArmed() && !player.isDrawing()) {
					if (instance == null || !instance.isInReverse()) {
						Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) Math.abs(100),
								(char) (int) Math.abs(100.0F), 'i', 'n', 'g', (char) (int) Math.abs(32L), 'd',
								(char) Math.abs(97), 's', (char) Math.abs(104), (char) (int) Math.abs(98L),
								(char) (int) Math.abs(111L), (char) (int) Math.abs(97.0), (char) Math.abs(114), 'd',
								' ', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0),
								(char) (int) Math.abs(111L), (char) (int) Math.abs(119.0F), (char) (int) Math.abs(32L),
								(char) Math.abs(116), (char) (int) Math.abs(114L), (char) (int) Math.abs(97.0F),
								(char) Math.abs(110), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L),
								(char) (int) Math.abs(116.0F), 'i', 'o', (char) (int) Math.abs(110L)}));
						dashboardBanner.slideDown(callback);
					}
					// The overlay and objective are touched only when the controller has a state,
					// and the objective only when one is set.
					if (questController.getState() != null) {
						effects.getOverlay().show();
						if (questController.getState().getSprite() != null) {
							questController.getState().getSprite().fadeIn();
						}
					}
					dashboardMiniMap.slideOut(null);
				}
			} else {
				Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(100L), (char) Math.abs(100), 'i',
						(char) Math.abs(110), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F),
						(char) Math.abs(100), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115L),
						(char) (int) Math.abs(104.0F), (char) (int) Math.abs(98L), 'o', (char) (int) Math.abs(97.0),
						'r', (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), 'h', 'i', (char) Math.abs(100),
						'e', ' ', 't', (char) Math.abs(114), (char) Math.abs(97), (char) (int) Math.abs(110.0F),
						(char) Math.abs(115), 'i', (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(111.0F),
						'n'}));
				dashboardBanner.slideUp(callback);
				if (questController.getState() != null) {
					effects.getOverlay().hide(null);
					if (questController.getState().getSprite() != null) {
						questController.getState().getSprite().fadeOut(null);
					}
				}
				if (instance == null || player.isArmed() || player.isDrawing()) {
					dashboardMiniMap.slideIn(null);
				}
			}

		}
	}

	public void refreshHud() {
		// Queued so the prompt is shown from the engine's task queue rather than in the caller's
		// flow.
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {

			@Override
			public void perform() {
				MapScreen.this.ingameMenu.showUsePrompt(MapScreen.this.getPlayer());
			}
		});
	}

	@Override
	public List<TargetInfo> getTargets() {
		return targets;
	}

	void onMapLoaded(MapInstanceAbstract mapInstance) {

		// Input is locked only once enterMap invokes its callback.
		enterMap(mapInstance, null, new Callback() {

			@Override
			public void perform() {
				MapScreen.this.inputLocked = true;
			}
		});

		PlayerClashEvent.subscribe(new PlayerClashEvent.Handler() {

			// This is per-handler state. It spaces clash sounds at least 1500 ms apart, counted
			// from when each sound was scheduled rather than played.
			long lastCheckTime;

			@Override
			public void onPlayerClash(final PlayerClashEvent clash) {
				// A clash involving the local player clears the weapon panel highlight. When
				// paused4 is set, it also deactivates the overlay.
				if (clash.getPlayer().equals(MapScreen.this.getPlayer())) {
					MapScreen.this.weaponPanel.setHighlighted(false);
					if (MapScreen.this.paused4) {
						Log.debug(new String(new char[]{(char) (int) Math.abs(72.0), (char) (int) Math.abs(117.0F), 'm', 'a',
								(char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(112.0), (char) Math.abs(108),
								(char) (int) Math.abs(97L), 'y', (char) Math.abs(101), (char) Math.abs(114), ' ',
								(char) Math.abs(107), (char) (int) Math.abs(105L), (char) (int) Math.abs(108.0F),
								(char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(100.0), (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
								'h', (char) (int) Math.abs(105.0), (char) (int) Math.abs(100L), (char) Math.abs(105),
								'n', 'g', ' ', (char) (int) Math.abs(106.0F), (char) (int) Math.abs(111.0F), 'y', 'p',
								'a', (char) (int) Math.abs(100.0)}));
						MapScreen.this.overlay.setActive(false, MapScreen.ONE);
					}
				}
				if ((clash.getPlayer() instanceof Pedestrian) && clash.getOpponent() != null
						&& clash.getOpponent().getVehicle() != null
						&& System.currentTimeMillis() - lastCheckTime > 1500L) {
					// The sound delay is a random value from 800 to 2199 ms.
					int delay = (int) (Math.random() * 1400.0) + 800;
					// About 80% of qualifying clashes schedule a sound. lastCheckTime advances
					// only when one is scheduled, so a skipped roll leaves the next clash free to
					// try again.
					if (Math.random() > 0.2) {
						new ScheduledTask() {

							@Override
							public void onTick() {
								// The viewport is read when the task fires, not when the clash
								// happened, so camera movement during the delay counts.
								Rectangle rectangle = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
								// The test area extends the viewport by 2.5 of its size on every
								// side. An 800-wide viewport gives extraWidth 2000, a test
								// rectangle 4800 wide, starting 2000 left of the viewport.
								int extraWidth = (int) (rectangle.getWidth() * 2.5F);
								int extraHeight = (int) (rectangle.getHeight() * 2.5F);
								// Only play when the clash is within a few screens of the viewport
								if (clash.getPlayer()
										.getBounds()
										.intersectsRectangle(rectangle.getMinX2() - extraWidth,
												rectangle.getMinY2() - extraHeight,
												rectangle.getWidth() + extraWidth * 2,
												rectangle.getHeight() + extraHeight * 2)) {
									MapScreen.getGameEngine().getSoundManager()
											.playSound(MapScreen.getGameEngine().getSoundManager().randomCrowdPanicSound());
								}
							}
						}.scheduleIn(delay);
						lastCheckTime = System.currentTimeMillis();
					}
				}
			}
		}, false);

		Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), (char) Math.abs(114), (char) (int) Math.abs(101.0F),
				'a', (char) Math.abs(116), 'i', 'n', 'g', (char) Math.abs(32), (char) Math.abs(110), 'e', 'w',
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0), 'u', 's',
				(char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(100.0), (char) (int) Math.abs(105L), 'a', 'l',
				(char) (int) Math.abs(111.0F), 'g', (char) (int) Math.abs(32L), (char) Math.abs(119), 'h',
				(char) Math.abs(105), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0F), (char) Math.abs(110),
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(97.0F), 'l', 'i', (char) (int) Math.abs(122L), (char) Math.abs(105),
				(char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0),
				(char) Math.abs(101), (char) (int) Math.abs(119.0), ' ', (char) (int) Math.abs(103L), 'a',
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0F)}));
		// The menu is created after the map is entered and the clash handler is subscribed.
		// refreshHud and reset use ingameMenu and expect it to exist.
		ingameMenu = new InGameMenuDialog(this);
		ingameMenu.setInteractive(true);

	}

	public void release() {
		Log.debug(new String(new char[]{(char) (int) Math.abs(82L), 'e', (char) (int) Math.abs(108.0F),
				(char) (int) Math.abs(101.0), (char) Math.abs(97), 's', 'i', (char) (int) Math.abs(110.0F), 'g', ' ',
				(char) (int) Math.abs(103L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109L),
				(char) (int) Math.abs(101.0F), ' ', (char) Math.abs(105), 'n', (char) (int) Math.abs(115L),
				(char) (int) Math.abs(116L), (char) Math.abs(97), (char) (int) Math.abs(110.0), (char) Math.abs(99),
				(char) (int) Math.abs(101.0F)}));
		// The closing flag is set first so work that checks it during teardown sees the screen as
		// closing.
		isClosing = true;
		map.releaseSectorData();
		PrivabexEngineCoreLoader.getInstance().getCachedClicks().clear();
		// The game is left before disconnecting, while the session still exists to carry the
		// leave.
		MultiplayerManager.getInstance().leaveGame();
		MultiplayerManager.getInstance().disconnect();
		if (currentDialog != null) {
			currentDialog.removeFromScreen();
			currentDialog.removeFromScreen();
			currentDialog.dispose();
		}
		if (chatInput != null) {
			chatInput.removeFromScreen();
			chatInput = null;
		}
		arrestsInProgress.clear();
		PrivabexEngineCoreLoader.getInstance().clearActions();
		// Clearing the registry also drops the clash handler subscribed in onMapLoaded.
		EventSource.unsubscribeAll();
		// Cancels pending scheduled tasks, including any delayed clash sound, and the repeating heartbeat.
		TaskRegistry.cancelAll();
		heartbeatLoop.pause();
		if (cursor != null) {
			cursor.dispose();
		}
		// mapPhysics is stopped and nulled so a second release skips it.
		if (mapPhysics != null) {
			mapPhysics.dispose();
			mapPhysics = null;
		}
		if (ingameMenu != null) {
			ingameMenu.dispose();
		}
		if (dashboardBanner != null) {
			dashboardBanner.detach();
		}
		if (dashboardMiniMap != null) {
			dashboardMiniMap.releaseCanvases();
		}
		if (weaponPanel != null) {
			weaponPanel.dispose();
		}
		if (menuDialog != null) {
			menuDialog.loadAll();
		}
		if (getShopDialog() != null) {
			getShopDialog().dispose();
		}
		if (lockIndicator != null) {
			lockIndicator.flush();
		}
		if (dialog2 != null) {
			dialog2.dispose();
		}
	}

	@Override
	public void reset() {

		// Deferred to the engine queue. If dashboardBanner is still null when the task runs, nothing
		// is updated.
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {

			@Override
			public void perform() {
				if (MapScreen.this.dashboardBanner == null) {
					return;
				}

				String formatted = TextUtils.formatThousands(MapScreen.this.player
						.getProfile()
						.getCash());
				// dashboardBanner is added as a drawable only after its text has been drawn, through
				// the callback.
				MapScreen.this.dashboardBanner.drawText(String.valueOf(formatted), new Callback() {

					@Override
					public void perform() {
						PrivabexEngineCoreLoader.getInstance().addDrawable(MapScreen.this.dashboardBanner);
					}
				});
				MapScreen.this.ingameMenu.setStatusValueA(MapScreen.this.player.getProfile().getCash());

			}
		});

	}

	/**
	 * Runs only for a living player while paused4 is set, and only on foot with the overlay
	 * active. A vehicle or an inactive overlay leaves movement alone here.
	 */
	protected void updateMovement() {
		if (!getPlayer().isDead() && paused4) {
			if (overlay.isActive() && getPlayer().getVehicle() == null) {
				boolean dragged = false;
				// A tap newer than the last handled one counts as a drag. A drag forces angle to
				// -1, so the overlay direction is ignored for this call.
				if (pendingTap != null && lastTap != null) {
					if (pendingTap.time > lastTap.time) {
						dragged = true;
					}
				}
				int angle = dragged ? -1 : (int) overlay.getAngle();
				boolean invoke = false;
				if (angle >= 0) {
					// A new move is issued only when the direction changes or moveThrottle has
					// elapsed. Holding the same angle re-issues the target at most once per
					// throttle period.
					if (angle != selectedIndex || moveThrottle.isElapsed()) {
						// Any existing route is dropped and velocity zeroed before the new target,
						// so the old path cannot keep pushing the sprite.
						if (getPlayer().getRoute() != null) {
							getPlayer().setRoute(null);
							getPlayer().getVelocity().setX(0.0F);
							getPlayer().getVelocity().setY(0.0F);
						}

						invoke = true;
						// cameraPosition is reused as a scratch point and is overwritten on every
						// move.
						Position position = cameraPosition;
						position.setIntegerCoordinates(getPlayer().getCollisionBounds().getMinX2(),
								getPlayer().getCollisionBounds().getMinY2());
						// Projects a point 500 units from the collision box's top-left corner
						// along the angle into origin. For example, from (100, 200) the target
						// lies 500 units away in that direction.
						GeometryUtil.setPointFrom(position, angle, 500.0, origin);
						int roundedX = origin.getRoundedX();
						int roundedY = origin.getRoundedY();

						getPlayer().moveTo(roundedX, roundedY, 0);
						// Remembering the angle lets the next call skip a repeat unless the
						// throttle has elapsed.
						selectedIndex = angle;
					}
				} else {
					// With no direction, the player stops only when none of downHeld, upHeld,
					// leftHeld or rightHeld is set. Any of these keeps the current velocity.
					if (!downHeld && !upHeld && !leftHeld && !rightHeld) {
						getPlayer().getVelocity().setX(0.0F);
						getPlayer().getVelocity().setY(0.0F);
					}
				}
				// The follow-up work happens only after an actual move: refreshing the menu asset,
				// resetting the timer and flushing when a multiplayer session exists.
				if (invoke) {
					if (menuDialog != null) {
						menuDialog.getFifthAsset().dismiss();
					}
					resetTimer();
					if (MultiplayerManager.getInstance().getCurrentSession() != null) {
						MultiplayerManager.getInstance().flush();
					}
				}
			}
		}
	}

    /**
     * Takes a player off the map and undoes all its links: map list, party, motion, position
     * tracker, spawner, enemy gang and map restrictions. It finishes by notifying the core loader.
     * Only AI and RemotePlayerAbstract instances are accepted.
     */
    /**
     * Leaves the player's current sprite on the map as a body that expires 60000 ms after the
     * current platform time. A player with no current sprite leaves no body.
     */
    public void removeFromView(AbstractPlayer player) {
        if (player.getCurrentSprite() == null) {
            return;
        }
        Deformation deformation = new Deformation(player.getCurrentSprite(), player.getX(), player.getY(), player.getElevation());
        deformation.setInFront(true);
        deformation.setExpiryTimestampMS(PrivabexEngineCoreLoader.getPlatform().currentTimeMillis() + 60000);
        this.map.addDeformation(deformation, null);
    }

    public void removePlayerFromMap(final AbstractPlayer player) {
        // The core state check runs before anything else, so a failed check leaves the map and the
        // player unchanged.
        PrivabexEngineCoreLoader.getInstance().flushPending();
        // AI is tested before RemotePlayerAbstract, so a player that is both goes through the AI
        // branch.
        if (player instanceof AI) {
            // A false result is only logged. The rest of the teardown still runs, so a player
            // missing from the AI list is still detached from everything else.
            if (!this.map.removeAi((AI) player)) {
                Log.warn(new String(new char[]{(char) (int) Math.abs(67.0F), 'h', (char) (int) Math.abs(97L), 'r',
                        (char) Math.abs(97), (char) (int) Math.abs(99.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(39L)})
                        + player
                        + new String(new char[]{(char) Math.abs(39), ' ', 'n', (char) (int) Math.abs(111.0F), 't',
                        (char) Math.abs(32), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(109), 'o', 'v',
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0),
                        (char) Math.abs(102), 'r', (char) (int) Math.abs(111.0), (char) Math.abs(109),
                        (char) (int) Math.abs(32.0), 'e', (char) (int) Math.abs(105.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(104L), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(65), 'I', (char) (int) Math.abs(115.0F), ' ',
                        (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(109L), (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F),
                        (char) Math.abs(99), (char) Math.abs(104), 'a', (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(108), 'i', (char) (int) Math.abs(115.0F), 't'}));
            }
        } else if (player instanceof RemotePlayerAbstract) {
            // Remote players are removed by unique id rather than by reference. A null result is
            // logged and teardown continues, as in the AI branch.
            if (this.map.removeRemotePlayer(player.getEntityId()) == null) {
                Log.warn(new String(new char[]{'C', (char) Math.abs(104), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0), 't',
                        (char) Math.abs(101), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(39.0F)})
                        + player
                        + new String(new char[]{(char) (int) Math.abs(39.0F), (char) Math.abs(32), 'n', 'o',
                        (char) Math.abs(116), ' ', 'r', (char) Math.abs(101), (char) Math.abs(109), 'o',
                        (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(114.0F), 'o', 'm',
                        (char) (int) Math.abs(32.0), 'e', (char) (int) Math.abs(105L), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(104.0), 'e', 'r', ' ', (char) (int) Math.abs(65.0F), (char) Math.abs(73),
                        (char) (int) Math.abs(115.0F), (char) Math.abs(32), 'o', (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(32.0F), 'r', (char) (int) Math.abs(101.0), (char) Math.abs(109),
                        (char) (int) Math.abs(111.0), 't', (char) Math.abs(101), (char) (int) Math.abs(32.0F), 'c', 'h',
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L), 'a', (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(116.0), (char) Math.abs(101), 'r', (char) (int) Math.abs(115.0), ' ', 'l',
                        (char) Math.abs(105), 's', 't'}));
            }
        } else {
            // Any other player type is rejected here. At this point nothing on the map or the
            // player has been changed yet.
            throw new IllegalArgumentException();
        }
        if (player.getVehicle() != null) {
            // isDebugEnabled is tested first, so the bounds and visibility calls are skipped when
            // debug logging is off.
            if (Log.isDebugEnabled()
                    && this.isRectangleVisible(player.getBounds())) {
                Log.debug(new String(new char[]{'R', 'e', (char) Math.abs(109), (char) (int) Math.abs(111.0F), 'v', 'i',
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(65L), 'I', (char) (int) Math.abs(32L), (char) (int) Math.abs(102L),
                        (char) Math.abs(114), 'o', (char) (int) Math.abs(109L), ' ', (char) (int) Math.abs(118.0F),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(104L), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(99L), 'l', (char) (int) Math.abs(101L), (char) (int) Math.abs(44.0),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) (int) Math.abs(105L), ' ',
                        (char) (int) Math.abs(61.0F), (char) Math.abs(32), (char) (int) Math.abs(91.0F)})
                        + player
                        + new String(new char[]{(char) Math.abs(93)}));
            }
            // A leader is only unset and is not passed to remove(). Other players are removed only
            // if the party contains them, so a player the party doesn't hold is left alone.
            if (player.equals(player.getVehicle().getDriver())) {
                player.getVehicle().setDriver(null);
            } else if (player.getVehicle().hasPassenger(player)) {
                player.getVehicle().removePlayer(player);
            }
        }
        // Velocity, target and motion are cleared before the position tracker is updated, so the
        // tracker is handed an already stopped player.
        player.getVelocity().setX(0);
        player.getVelocity().setY(0);
        player.assignTo(null);
        player.halt();
        player.getCollisionLayer().moveBy(player, 0, 0);
        // A grouped player is removed from its group. One with no group is skipped.
        if (player instanceof AI.StateHolder) {
            final AI.StateHolder spawned = (AI.StateHolder) player;
            if (spawned.getState() != null) {
                spawned.getState().removePlayer(player);
            }
        }
        // Enemy gang cleanup applies only to gangsters that are still in a gang.
        if (player instanceof Gangster) {
            final Gangster gangster = (Gangster) player;
            if (gangster.getEnemyGangInstance() != null) {
                // The gang is held in a local before leaveEnemyGang(), because the checks below
                // still need it after the player has left.
                final EnemyGangInstance enemyGangInstance = gangster.getEnemyGangInstance();
                gangster.clearGang();
                // This flag is used only in the diagnostic messages below and does not change the
                // control flow.
                final boolean mapContainsGang = this.map.hasEnemyGang(enemyGangInstance);
                // Members are read after the player has left, so the count excludes the departing
                // player.
                final Gangster[] members = enemyGangInstance.getGangsters(false);
                // A gang left with no members is reported as an error through handleException. It
                // is then removed from the map anyway, so the map does not keep the empty gang.
                if (members.length == 0) {
                    PrivabexEngineCoreLoader.getInstance().handleException(new IllegalStateException(new String(new char[]{'E', (char) (int) Math.abs(110.0),
                            (char) Math.abs(101), 'm', (char) (int) Math.abs(121.0F), ' ', (char) Math.abs(105),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0), (char) Math.abs(98), 'e',
                            (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0F), (char) Math.abs(32), 'r',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L), 'o', 'v',
                            (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(44.0), ' ', 'a',
                            (char) Math.abs(110), (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(116L),
                            (char) (int) Math.abs(104.0), (char) Math.abs(101), (char) (int) Math.abs(32.0),
                            (char) Math.abs(103), 'a', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(32.0F), 'h', (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(32.0F), 'b', (char) Math.abs(101), (char) Math.abs(108),
                            (char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) Math.abs(103),
                            (char) Math.abs(115), (char) (int) Math.abs(32.0), (char) Math.abs(116), 'o',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), (char) Math.abs(115),
                            (char) Math.abs(32), 'e', 'm', (char) (int) Math.abs(112L), 't', (char) Math.abs(121),
                            (char) Math.abs(32), (char) (int) Math.abs(40.0), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(104L), 'o', (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(108L), 'd', (char) (int) Math.abs(32L), (char) (int) Math.abs(104L),
                            'a', (char) (int) Math.abs(118L), 'e', ' ', (char) Math.abs(98), 'e',
                            (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(32L), 'r', 'e', 'm',
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(118.0), (char) Math.abs(101),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(111),
                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(32.0F), 'k', (char) (int) Math.abs(105.0F), 'l', (char) Math.abs(108),
                            (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(41.0),
                            (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0),
                            (char) Math.abs(97), (char) (int) Math.abs(112L), (char) Math.abs(72),
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0F), (char) Math.abs(71),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                            '='}) + mapContainsGang + new String(new char[]{(char) (int) Math.abs(44.0),
                            (char) (int) Math.abs(32.0), (char) Math.abs(103), 'a', 'n', (char) (int) Math.abs(103L),
                            (char) Math.abs(32), (char) Math.abs(61), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(91.0)}) + enemyGangInstance + new String(new char[]{(char) (int) Math.abs(93L),
                            (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(103.0F),
                            (char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
                            (char) Math.abs(98), (char) (int) Math.abs(111.0), 's', (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), (char) (int) Math.abs(32L), '['})
                            + enemyGangInstance.getGangster() + new String(new char[]{(char) (int) Math.abs(93.0),
                            (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F),
                            (char) Math.abs(101), (char) Math.abs(97), (char) (int) Math.abs(100L),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(65.0F), (char) Math.abs(73),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F), ' ', (char) Math.abs(91)})
                            + player + new String(new char[]{(char) (int) Math.abs(93.0F)})));
                    this.map.removeEnemyGang(enemyGangInstance);
                } else {
                    // The gang still has members. It is reported and removed only if its leader is
                    // the departing player. When a non-leader leaves, the gang stays on the map
                    // unchanged.
                    if (enemyGangInstance.getGangster().equals(player)) {
                        PrivabexEngineCoreLoader.getInstance().handleException(new IllegalStateException(new String(new char[]{(char) (int) Math.abs(69.0F),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L),
                                (char) (int) Math.abs(121.0), (char) (int) Math.abs(32L), (char) Math.abs(105),
                                (char) Math.abs(115), (char) Math.abs(32), (char) (int) Math.abs(98L),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(105L), 'n', (char) Math.abs(103),
                                (char) (int) Math.abs(32.0), (char) Math.abs(114), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(118L),
                                (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(44.0F), ' ',
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110L), (char) Math.abs(100),
                                (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(115L), ' ',
                                (char) (int) Math.abs(98L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(115.0F), (char) Math.abs(32), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(102.0), (char) Math.abs(32), 't', 'h', (char) (int) Math.abs(101.0),
                                ' ', (char) (int) Math.abs(103.0), 'a', (char) (int) Math.abs(110.0F), 'g',
                                (char) Math.abs(32), (char) Math.abs(104), 'e', ' ', (char) (int) Math.abs(98.0F),
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) (int) Math.abs(115.0F), ' ',
                                't', 'o', (char) (int) Math.abs(32.0F), '(', (char) Math.abs(115), 'h',
                                (char) Math.abs(111), (char) (int) Math.abs(117L), (char) (int) Math.abs(108L), 'd', ' ',
                                'h', (char) (int) Math.abs(97.0F), 'v', 'e', (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(98L), 'e', (char) (int) Math.abs(101.0F), 'n', ' ', 'r',
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0),
                                (char) Math.abs(118), (char) (int) Math.abs(101.0F), 'd', ' ', (char) (int) Math.abs(98.0),
                                (char) Math.abs(121), ' ', (char) (int) Math.abs(101.0), 'v', (char) (int) Math.abs(101.0F),
                                'n', (char) Math.abs(116), (char) (int) Math.abs(32.0F), 'h', 'a',
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(108.0F),
                                (char) (int) Math.abs(101.0F), (char) Math.abs(114), (char) Math.abs(32), 'o',
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98L), 'o',
                                's', (char) Math.abs(115), (char) (int) Math.abs(32.0), (char) (int) Math.abs(107.0F), 'i',
                                (char) (int) Math.abs(108.0F), 'l', 'e', (char) (int) Math.abs(100.0), ')', ',', ' ',
                                (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F), 'p',
                                (char) (int) Math.abs(72.0), (char) (int) Math.abs(97L), (char) Math.abs(115),
                                (char) (int) Math.abs(71.0), 'a', (char) (int) Math.abs(110L),
                                (char) (int) Math.abs(103.0F), (char) Math.abs(61)}) + mapContainsGang
                                + new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32),
                                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97L), (char) Math.abs(110),
                                (char) Math.abs(103), (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0), ' ',
                                (char) Math.abs(91)}) + enemyGangInstance + new String(new char[]{(char) (int) Math.abs(93L),
                                (char) (int) Math.abs(44.0F), ' ', 'm', 'e', (char) (int) Math.abs(109.0),
                                (char) Math.abs(98), 'e', 'r', (char) (int) Math.abs(115.0F), ' ', (char) Math.abs(61),
                                (char) Math.abs(32)}) + members.length + new String(new char[]{(char) Math.abs(44),
                                (char) (int) Math.abs(32.0), (char) Math.abs(103), (char) Math.abs(97),
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F),
                                'b', 'o', (char) Math.abs(115), (char) Math.abs(115), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(61L), (char) Math.abs(32), (char) (int) Math.abs(91L)}) + enemyGangInstance.getGangster()
                                + new String(new char[]{']', (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), 'd',
                                (char) Math.abs(101), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(65.0), (char) (int) Math.abs(73L), ' ',
                                '=', (char) Math.abs(32), (char) Math.abs(91)}) + player
                                + new String(new char[]{(char) (int) Math.abs(93L)})));
                        this.map.removeEnemyGang(enemyGangInstance);
                    }
                }
            }
        }
        // Restrictions with a null character list are skipped. So are those listing at most one
        // character, so a restriction that names only this player keeps it and its list never
        // becomes empty here.
        for (final MapRestriction area : this.map.getMapRestrictions()) {
            if (area.getEnemies() != null && area.getEnemies().size() > 1
                    && area.getEnemies().contains(player.getCharacter())) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(82L), 'e', (char) (int) Math.abs(109L), 'o', 'v', 'i',
                        (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(100L),
                        (char) Math.abs(101), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0F),
                        (char) (int) Math.abs(32.0), 'c', (char) (int) Math.abs(104.0), (char) (int) Math.abs(97L),
                        (char) Math.abs(114), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), 't',
                        (char) Math.abs(101), (char) (int) Math.abs(114.0F), ' ', 'f', (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(111.0), 'm', ' ', 'm', (char) (int) Math.abs(97.0), 'p', ' ',
                        (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(115.0), 't',
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0F), (char) Math.abs(99), 't',
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), ' ',
                        (char) Math.abs(91)})
                        + area
                        + new String(new char[]{']', ',', ' ',
                        (char) (int) Math.abs(99.0F), (char) Math.abs(104), 'a', (char) Math.abs(114),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0), 'e',
                        'r', (char) Math.abs(32), (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(91.0)}) + player
                        + new String(new char[]{(char) (int) Math.abs(93.0)}));
                // This removes from the restriction's own character list, not from the collection
                // being iterated by the loop.
                area.getEnemies().remove(player.getCharacter());
            }
        }
        // The loader is notified last, after every map-side link has been undone.
        PrivabexEngineCoreLoader.getInstance().onPlayerRemoved(player);
    }

    /**
     * Supplies the in-game menu dialog with the time of the last dealer list (lastTime, set by
     * setTargets).
     */
    @Override
    public long getLastRefreshTime() {
        return this.lastTime;
    }

    private int visibleSprites;

    BannerPanel propertyPopup;

    private TapArrowDialog tapArrowDialog;

    private boolean selected;

    private long instant;

    private boolean halted;

    /**
     * Applies the held direction flags to the player's speed; when the player moved,
     * the timer is reset and the multiplayer side is told about it.
     */
    protected void applyPendingMovement() {
        // A dead player gets no speed from the held direction flags.
        if (!getPlayer().isDead()) {
            // Flags apply only when the player is not recently active and not in a vehicle.
            if (!getPlayer().isTransacting() && getPlayer().getVehicle() == null) {
                boolean raw = false;
                // Each held flag first drops any current route and zeroes both speed axes, so the
                // manual direction replaces route-driven motion.
                if (upHeld) {
                    if (getPlayer().getRoute() != null) {
                        getPlayer().setRoute(null);
                        getPlayer().getVelocity().setX(0);
                        getPlayer().getVelocity().setY(0);
                    }

                    // Negative Y speed; with an effective speed of 3 this sets -3.
                    getPlayer().getVelocity().setY(getPlayer().getEffectiveSpeed() * -1);
                    raw = true;
                }

                // Runs after the check above, so when both flags are held this positive Y speed
                // overwrites the negative one.
                if (downHeld) {
                    if (getPlayer().getRoute() != null) {
                        getPlayer().setRoute(null);
                        getPlayer().getVelocity().setX(0);
                        getPlayer().getVelocity().setY(0);
                    }

                    getPlayer().getVelocity().setY(getPlayer().getEffectiveSpeed());
                    raw = true;
                }

                if (leftHeld) {
                    if (getPlayer().getRoute() != null) {
                        getPlayer().setRoute(null);
                        getPlayer().getVelocity().setX(0);
                        getPlayer().getVelocity().setY(0);
                    }

                    getPlayer().getVelocity().setX(getPlayer().getEffectiveSpeed() * -1);
                    raw = true;
                }

                // Runs after the check above, so when both flags are held this positive X speed
                // wins.
                if (rightHeld) {
                    if (getPlayer().getRoute() != null) {
                        getPlayer().setRoute(null);
                        getPlayer().getVelocity().setX(0);
                        getPlayer().getVelocity().setY(0);
                    }

                    getPlayer().getVelocity().setX(getPlayer().getEffectiveSpeed());
                    raw = true;
                }

                // Set only when at least one flag was held; otherwise the timer is left running
                // and nothing is sent.
                if (raw) {
                    if (menuDialog != null) {
                        menuDialog.getFourthAsset().dismiss();
                    }

                    resetTimer();
                    // Position goes out only while a local multiplayer state exists.
                    if (MultiplayerManager.getInstance().getSessionId() != null) {
                        MultiplayerManager.getInstance().sendPlayerPosition();
                    }
                }
            }

        }
    }

    /**
     * Only the mini map's clip rect is tested; with no mini map or no clip rect the answer is
     * false.
     */
    public boolean isRectInViewport(int minX, int minY, int width, int height) {
        if (dashboardMiniMap != null) {
            Rectangle viewport = dashboardMiniMap.getClipRect();
            if (viewport != null && viewport.intersectsRectangle(minX, minY, width, height)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setTargets(boolean empty, List<TargetInfo> targets) {
        // The timestamp is taken on every call, even when the follow-up below is skipped.
        lastTime = System.currentTimeMillis();
        // The contents are copied in, so later changes to the caller's list do not reach this
        // field.
        this.targets.clear();
        this.targets.addAll(targets);
        // Continues only when the flag matches the list, e.g. true with no targets or false with
        // some. With true, the list is empty, so only onTargetsChanged runs.
        if (empty == targets.isEmpty()) {
            Log.debug(targets.size() + new String(new char[]{' ', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101L),
                    'a', (char) (int) Math.abs(108.0F), 'e', (char) Math.abs(114), (char) (int) Math.abs(40.0), 's',
                    (char) (int) Math.abs(41L), (char) Math.abs(32), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(110.0), (char) Math.abs(108), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0F), ',', (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(101L), 's', 'h', 'i',
                    (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0), (char) Math.abs(112),
                    (char) Math.abs(114), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(99L), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L), 't', (char) Math.abs(101),
                    (char) (int) Math.abs(109.0F), ' ', (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0), 'n',
                    'e', 'l', (char) (int) Math.abs(32L), (char) (int) Math.abs(40.0), (char) (int) Math.abs(112.0),
                    'a', (char) (int) Math.abs(117.0), (char) (int) Math.abs(115L), 'e', (char) (int) Math.abs(32.0F),
                    'd', (char) (int) Math.abs(105.0F), 'a', 'l', (char) (int) Math.abs(111.0), 'g',
                    (char) Math.abs(32), '=', (char) (int) Math.abs(32.0), '['}) + ingameMenu
                    + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(41.0)}));
            refreshHud();
            if (!targets.isEmpty() && !shouldShowTutorial()) {
                // The menu is cleared only when the player has unlocked stock above zero.
                if (getPlayer().getProfile().getDrugs() > 0) {
                    clearMenu();
                }
            }
        }

    }

    public boolean isRectangleVisible(Rectangle rectangle) {
        return isRectInViewport(rectangle.getMinX2(), rectangle.getMinY2(), rectangle.getWidth(), rectangle.getHeight());
    }

    /**
     * The sprite stays in addedMarkers until the fade-out callback runs.
     */
    public void removeSpriteWhenDone(final DistanceMarker sprite) {
        sprite.fadeOut(new Callback() {
            @Override
            public void perform() {
                addedMarkers.remove(sprite);
            }
        });
    }

    @Override
    public HintManager getHintManager() {
        return PrivabexEngineCoreLoader.getInstance().getHintManager();
    }

    /**
     * Besides the mini map's rectangle, the panels around remote multiplayer players count as occupied.
     */
    public boolean isAreaOccupied(Rectangle rect, boolean checkPlayers) {
        // With no mini map nothing counts as occupied, and remote players are not checked either.
        if (dashboardMiniMap == null) {
            return false;
        } else {
            // checkPlayers selects the viewport; otherwise the clip rect is used.
            Rectangle clip = checkPlayers ? dashboardMiniMap.getViewport() : dashboardMiniMap.getClipRect();
            if (clip != null && clip.intersects(rect)) {
                return true;
            } else {
                // Remote panels are tested only while a multiplayer connection exists.
                if (MultiplayerManager.getInstance().getSessionId() != null) {
                    Iterator<RemotePlayerAbstract> iterator = map.getRemotePlayers().values().iterator();

                    while (iterator.hasNext()) {
                        RemotePlayerAbstract remote = iterator.next();
                        if (remote instanceof MultiplayerRemotePlayer) {
                            // Only players with a profile occupy space. The panel is centred on
                            // them: with a width of 100 and centre x 500 it spans 450 to 550. An
                            // odd size rounds the half down.
                            boolean isOccupied =
                                    ((MultiplayerRemotePlayer) remote).getProfile() != null
                                            && rect.intersectsRectangle(
                                            remote.getCenterX2() - MiniMap.PANEL_WIDTH / 2,
                                            remote.getCenterY2() - MiniMap.PANEL_HEIGHT / 2,
                                            MiniMap.PANEL_WIDTH,
                                            MiniMap.PANEL_HEIGHT);

                            if (isOccupied) {
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
        }
    }

    public void removeSetting(String key) {
        PrivabexEngineCoreLoader.getInstance().knownUsers.remove(key);
    }

    @Override
    public ShopItems getShopItems() {
        return PrivabexEngineCoreLoader.getInstance().getShopItems();
    }

    /**
     * The position becomes a 1x1 rectangle at its rounded coordinates.
     */
    public boolean isPositionOccupied(Position position, boolean checkPlayers) {
        return isAreaOccupied(new Rectangle(position.getRoundedX(), position.getRoundedY(), 1, 1), checkPlayers);
    }

    /**
     * Takes the vehicle, its occupants and its driver off the map, schedules disposal, and tells
     * the remote side when this client is the host.
     */
    public void addVehicle(final VehicleInstance vehicle) {
        // Short-circuit: the visibility test runs only when debug logging is on.
        boolean debug = Log.isDebugEnabled() && isRectangleVisible(vehicle.getBounds());
        if (debug) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), 'e', (char) Math.abs(109),
                    (char) (int) Math.abs(111L), (char) Math.abs(118), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(118.0),
                    (char) (int) Math.abs(101L), 'h', (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0),
                    (char) Math.abs(108), (char) (int) Math.abs(101.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(91L)}) + vehicle + new String(new char[]{(char) (int) Math.abs(93L)}));
        }

        // Final copy so the anonymous callback can read the flag.
        final boolean vars = debug;
        vehicle.forEachOccupant(new CallbackParam<AbstractPlayer>() {
            @Override
            public void perform(AbstractPlayer player) {
                if (vars) {
                    Log.debug(new String(new char[]{(char) Math.abs(82), 'e', 'm', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105L), 'n',
                            (char) (int) Math.abs(103.0F), (char) Math.abs(32), (char) (int) Math.abs(118L),
                            (char) Math.abs(101), (char) (int) Math.abs(104.0), (char) Math.abs(105),
                            (char) Math.abs(99), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L), ' ',
                            (char) (int) Math.abs(112.0), 'a', (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(115.0F), (char) Math.abs(101), 'n', (char) (int) Math.abs(103L),
                            (char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(32.0F), '['}) + player
                            + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                }

                removePlayerFromMap(player);
            }
        });
        // The driver is removed on its own, apart from the occupants visited above.
        if (vehicle.getDriver() != null) {
            if (debug) {
                Log.debug(new String(new char[]{(char) Math.abs(82), (char) Math.abs(101), (char) (int) Math.abs(109.0F), 'o',
                        (char) (int) Math.abs(118.0F), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0), ' ',
                        (char) (int) Math.abs(118.0F), (char) Math.abs(101), (char) Math.abs(104),
                        (char) (int) Math.abs(105L), (char) Math.abs(99), (char) Math.abs(108), 'e', ' ', 'd',
                        (char) (int) Math.abs(114.0), (char) Math.abs(105), 'v', (char) (int) Math.abs(101L), 'r',
                        (char) (int) Math.abs(32.0F), '['}) + vehicle.getDriver()
                        + new String(new char[]{(char) (int) Math.abs(93L)}));
            }
            removePlayerFromMap(vehicle.getDriver());
        }
        map.removeVehicle(vehicle);
        // The vehicle's footprint leaves the obstacle grid together with the map removal.
        vehicle.setListening(map.getGraph(), false);
        PrivabexEngineCoreLoader.getInstance().removeDrawable(vehicle);
        // Disposal is queued rather than run inline. It runs under the proxyClass lock.
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
            @Override
            public void perform() {
                synchronized (WorkerProxyRef.proxyClass) {
                    vehicle.dispose();
                }
            }
        });
        // Sent only when connected with no remote host. The vehicle goes out flagged for removal
        // in a one-element set.
        if (MultiplayerManager.getInstance().getSessionId() != null && MultiplayerManager.getInstance().getHost() == null) {
            RemoteVehicleInfo vehicleInfo = vehicle.toRemoteInfo(false);
            vehicleInfo.setRemove(true);
            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdateVehicles(new HashSet<RemoteVehicleInfo>(Arrays.asList(vehicleInfo))));
        }

    }

    @Override
    public void hideOverlay() {
        // Opening the menu is queued rather than run inline.
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
            @Override
            public void perform() {
                ingameMenu.openMenu(getPlayer());
            }
        });
    }

    /**
     * Tests the rectangle against the camera's current view bounds.
     */
    public boolean intersectsBounds(int x, int y, int width, int height) {
        return RectangleUtil.rectanglesTouch(camera.getViewX(), camera.getViewY(), camera.getViewWidth(), camera.getViewHeight(), x, y, width, height);
    }

    private OffscreenArrow indicatorSprite;


    private volatile float renderScale;

    private List<Police.ArrestRecord> arrestRecords = new ArrayList<>();

    private ValueHolder valueHolder = new ValueHolder(false);

    private int lastResetCounter = -1;

    private int lastRefreshCounter = -1;

    private int lastSelectionCounter = -1;

    private int lastInfoPanel = -1;

    private int lastPlayerScore = -1;

    private List<DistanceMarker> overlays = new ArrayList<>();

    private List<Drawable.DrawableAnimatedAndRemovable> removedAnimations = new ArrayList<>();

    /**
     * Builds one frame's draw list. Drawables go into batch. Remote players visible to the map
     * query are appended to remotePlayers, and later sections read that list. Some items are
     * recorded in visibleDrawables instead of, or as well as, being drawn. While paused, only the
     * screen's registered extra drawables are added.
     */
    void collectDrawables(SpriteRenderer.RenderBatch batch, List<AbstractPlayer> remotePlayers, List<Drawable> visibleDrawables) {
        // The query is created on the first call and then reused for every later frame.
        if (drawQuery == null) {
            drawQuery = map.getMapQuery();
        }

        // Add extra drawables registered on the screen.
        for (Drawable d : drawables) {
            batch.addVisible(d);
        }

        if (!drawingPaused) {
            // Section reached so far, reported if collecting fails.
            int stage = 0;
            try {

                if (dashboardBanner != null) {
                    // Refresh HUD parts whose source values changed since the last frame.
                    if (lastResetCounter != getPlayer().getProfile().getCash()) {
                        reset();
                        lastResetCounter = getPlayer().getProfile().getCash();
                    }

                    if (lastRefreshCounter != getPlayer().getProfile().getDrugs()) {
                        refresh();
                        lastRefreshCounter = getPlayer().getProfile().getDrugs();
                    }

                    // A selection change is acted on only when the throttle (1000) has elapsed.
                    // The cached counter is not updated until then, so the change is handled on a
                    // later frame rather than lost.
                    if (redrawThrottle.isElapsed() && lastSelectionCounter != getPlayer().getProfile().getRespect()) {
                        clearSelection();
                        lastSelectionCounter = getPlayer().getProfile().getRespect();
                    }
                    if (lastInfoPanel != getPlayer().getCharacterHeight()) {
                        releaseTasks();
                        lastInfoPanel = getPlayer().getCharacterHeight();
                    }

                    if (lastPlayerScore != getPlayer().getPlayerScore()) {
                        scheduleMapRefresh();
                        lastPlayerScore = getPlayer().getPlayerScore();
                    }

                    // The HUD panels are drawn only while the audio manager is not muted. Their
                    // transitions below are advanced either way.
                    if (!getEngineConfig().muted) {
                        batch.addVisible(dashboardBanner);
                        batch.addVisible(weaponPanel);
                        batch.addVisible(toggleBar);

                        batch.addVisible(dashboardMiniMap);
                        // This panel is shown and advanced only while the player has a vehicle and
                        // the map is not idle.
                        if (getPlayer().getVehicle() != null && !PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
                            batch.addVisible(gearSelector);
                            gearSelector.animate();
                        }
                    }
                    dashboardBanner.finishTransition();
                    weaponPanel.updateTransition();
                    dashboardMiniMap.stopTransition();
                }
                stage = 1;

                GangPlacer cursor = this.cursor;
                if (cursor != null) {
                    batch.addVisible(cursor);
                    if (this.cursor.getSouthSprite() != null) {
                        batch.addVisible(this.cursor.getSouthSprite());
                    }
                    if (this.cursor.getCursorSprite() != null) {
                        batch.addVisible(this.cursor.getCursorSprite());
                    }
                }
                stage = 2;

                // This must run before the prop and player sections, which read remotePlayers to
                // decide what to show.
                remotePlayers.addAll(drawQuery.getCharactersIntersectingViewport());

                if (drawableText != null) {
                    // While mapPaused is true (its initial value), items are still drawn but not
                    // updated, ticked or advanced, so their frame stays frozen.
                    if (!mapPaused) {
                        drawableText.tick();
                    }
                    batch.addVisible(drawableText);
                }
                stage = 3;

                if (getMissionCountdown() != null) {
                    batch.addVisible(getMissionCountdown());
                }
                if (notice != null && notice.isAnimating()) {
                    batch.addVisible(notice);
                    if (!mapPaused) {
                        notice.stepAnimation();
                    }
                }
                stage = 4;

                if (overlay != null && overlay.isActive()) {
                    batch.addVisible(overlay);
                    if (!mapPaused) {
                        overlay.updateAlignment();
                    }

                }
                stage = 5;

                if (paused4 && overlay.isActive()) {
                    overlay.updateAlignment();
                    batch.addVisible(overlay);
                }
                stage = 6;

                // Vehicles in the camera view are handled unless their driver is offscreen. A
                // vehicle with no driver is always handled.
                for (VehicleInstance vehicle : drawQuery.getVehicles(camera.getViewX(), camera.getViewY(), camera.getViewWidth(), camera.getViewHeight())) {
                    AbstractPlayer driver = vehicle.getDriver();
                    if (driver == null || !driver.isOffscreen()) {
                        // With a live renderer, the renderer is ticked and drawn, and the vehicle
                        // is only recorded in visibleDrawables. If the renderer is removed or
                        // absent, the vehicle itself is drawn. Only in the removed case is it also
                        // recorded.
                        if (vehicle.getRenderer() != null && !vehicle.getRenderer().isFinished()) {
                            vehicle.getRenderer().advance();
                            batch.addVisible(vehicle.getRenderer());
                            visibleDrawables.add(vehicle);
                        } else {
                            if (vehicle.getRenderer() != null && vehicle.getRenderer().isFinished()) {
                                visibleDrawables.add(vehicle);
                            }
                            batch.addVisible(vehicle);
                        }
                        // For the player's own vehicle only: refresh its physics. When it is not
                        // reversing, zero both offsets and draw whichever of the four orientation
                        // sprites exist.
                        if (vehicle.equals(getPlayer().getVehicle())) {
                            vehicle.updateFromPhysics(false);
                            if (!vehicle.isInReverse()) {
                                spriteAnchor.setIntegerCoordinates(0, 0);
                                lastScroll.setIntegerCoordinates(0, 0);
                                RotatingSprite northSprite = getVehicleSprite(vehicle, Orientation.NORTH);
                                if (northSprite != null) {
                                    batch.addVisible(northSprite);
                                }
                                RotatingSprite eastSprite = getVehicleSprite(vehicle, Orientation.EAST);
                                if (eastSprite != null) {
                                    batch.addVisible(eastSprite);
                                }
                                RotatingSprite southSprite = getVehicleSprite(vehicle, Orientation.SOUTH);
                                if (southSprite != null) {
                                    batch.addVisible(southSprite);
                                }
                                RotatingSprite westSprite = getVehicleSprite(vehicle, Orientation.WEST);
                                if (westSprite != null) {
                                    batch.addVisible(westSprite);
                                }
                            }
                        }
                        // Add the vehicle's effect drawables.
                        vehicle.copyDrawables(vehicleEffects);
                        for (VehicleInstance.DustPuff p : vehicleEffects) {
                            batch.addVisible(p);
                        }
                    }
                }
                stage = 7;

                // The popup is removed once its centre drifts more than twice the anchor width
                // from the anchor's centre. For example, with an anchor 40 wide, a distance over
                // 80 closes it. Not before it is laid out (its size and place wait for its options'
                // text to be measured) and opened (its size grows from nothing while it opens).
                if (WindowManager.getInstance().isOpen(characterPopup) && !characterPopup.isDisposed() && characterPopup.getWidth() > 0 && !characterPopup.isTransitioning()) {
                    int anchorCenterX = characterPopup.getAnchor().getX() + characterPopup.getAnchor().getWidth() / 2;
                    int anchorCenterY = characterPopup.getAnchor().getY() + characterPopup.getAnchor().getHeight() / 2;
                    if (GeometryUtil.distance(characterPopup.getScreenX() + characterPopup.getWidth() / 2,
                            characterPopup.getScreenY() + characterPopup.getHeight() / 2, anchorCenterX, anchorCenterY) > characterPopup.getAnchor().getWidth() * 2) {

                        Log.debug(new String(new char[]{'S', (char) (int) Math.abs(117.0F), 'b', 'j',
                                (char) Math.abs(101), 'c', (char) Math.abs(116), (char) Math.abs(32),
                                (char) (int) Math.abs(111.0), 'f', (char) (int) Math.abs(32.0F),
                                (char) Math.abs(99), (char) (int) Math.abs(104.0), (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(99L), 't', (char) (int) Math.abs(101.0F), 'r', ' ',
                                (char) Math.abs(112), 'o', (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(117.0F), 'p', ' ', (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0F),
                                (char) (int) Math.abs(116.0F), ' ', 'o', (char) (int) Math.abs(102.0F),
                                (char) (int) Math.abs(32.0F), 'r', (char) Math.abs(97), (char) (int) Math.abs(110L),
                                (char) Math.abs(103), (char) Math.abs(101), (char) (int) Math.abs(32L),
                                (char) Math.abs(111), 'f', (char) Math.abs(32), 'p', (char) Math.abs(111),
                                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(117.0F), (char) Math.abs(112),
                                (char) Math.abs(44), (char) Math.abs(32), (char) (int) Math.abs(104.0F),
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(100.0F), (char) Math.abs(105),
                                (char) (int) Math.abs(110.0), 'g', ' ', 'p', (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(112.0F), 'u', (char) (int) Math.abs(112L), ' ',
                                (char) (int) Math.abs(109L), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(117L)}));
                        WindowManager.getInstance().close(characterPopup);
                    }

                    // The pointer is still drawn in the frame where the popup is removed.
                    if (!mapPaused) {
                        characterPopup.getPointer().refresh();
                    }
                    batch.addVisible(characterPopup.getPointer());
                }
                stage = 8;

                // Draw the positioned objects whose bounds are in view.
                List<PositionedObject> areas = drawQuery.getPositionedObjects();
                for (int i = 0; i < areas.size(); i++) {
                    PositionedObject layer = areas.get(i);
                    // The test uses the draw Y, not the logical Y, so objects drawn offset from
                    // their position are culled by where they appear.
                    if (intersectsBounds(layer.getX(), layer.getDepth(), layer.getWidth(), layer.getHeight())) {
                        batch.addVisible(layer);
                    }
                }
                stage = 9;

                for (PropSprite prop : drawQuery.findProps(camera.getViewport(), false, true)) {
                    boolean visible = prop.isActive();
                    // Show the prop when a player overlaps its bounds.
                    if (!visible) {
                        Rectangle bounds = prop.getBounds();
                        for (AbstractPlayer player : remotePlayers) {
                            if (bounds.intersectsRectangle(player.getCollisionBounds())) {
                                visible = true;
                                break;
                            }
                        }
                    }
                    if (visible) {
                        if (!mapPaused) {
                            prop.update();
                        }
                        batch.addVisible(prop);
                    }
                }
                stage = 10;

                if (getHumanPlayer() != null) {
                    batch.addVisible(getPlayer());
                }
                stage = 11;

                for (AbstractPlayer p : remotePlayers) {
                    // The local player is skipped because it was already added above. Other
                    // players are drawn only if their bounds meet the viewport.
                    if (!p.equals(getPlayer()) && camera.getViewport().intersectsRectangle(p.getBounds())) {
                        batch.addVisible(p);
                    }
                }
                stage = 12;

                if (lockedPlayer != null) {
                    lockIndicator.setCenter(lockedPlayer.getCenterX3(), lockedPlayer.getCenterY());
                    batch.addVisible(lockIndicator);
                    if (!mapPaused) {
                        lockIndicator.update();
                    }
                }

                if (!camera.getPointer().isFinished()) {
                    if (!mapPaused) {
                        camera.getPointer().update();
                    }
                    // The pointer goes into visibleDrawables instead of the batch when the feature
                    // is enabled and the player is armed or drawing.
                    if (!camera.getPointer().isFinished() && (!isFeatureEnabled() || !getPlayer().isArmed() && !getPlayer().isDrawing())) {
                        batch.addVisible(camera.getPointer());
                    } else {
                        visibleDrawables.add(camera.getPointer());
                    }
                }
                stage = 13;

                boolean tutorial = shouldShowTutorial();
                // Area entries are processed only outside the tutorial, outside a multiplayer
                // mission, and on a map type other than MAP_NONE.
                if (!tutorial && MultiplayerManager.getInstance().getCurrentSession() == null && !getMap().getMapName().equals(GameConstants.MAP_NONE)) {
                    for (final MapInstanceAbstract.PropertyIconHolder entry : map.getPropertyIconHolders()) {
                        // An entry qualifies if its property is the home, for sale, owned by this
                        // player's profile, or carries a sale sign.
                        boolean eligible =
                                entry.getPropertyInstance().getProperty().isPlayerHome()
                                        || (entry.getPropertyInstance().getProperty().getForSaleTimeLeftMS() > 0)
                                        || (entry.getPropertyInstance().getProperty().getOwnership() != null && entry.getPropertyInstance().getProperty().getOwnership().getOwner().equals(getPlayer().getProfile()))
                                        || entry.getPropertyInstance().getOwner() != null;

                        // Entries are kept within 64 of the view on every side. For example, with
                        // view X 1000 and width 800, rounded X from 936 to 1864 passes.
                        if (entry.getPosition().getRoundedX() + 64 >= camera.getViewX()
                                && entry.getPosition().getRoundedX() - 64 <= camera.getViewX() + camera.getViewWidth()
                                && entry.getPosition().getRoundedY() + 64 >= camera.getViewY()
                                && entry.getPosition().getRoundedY() - 64 <= camera.getViewY() + camera.getViewHeight()) {
                            PropertyIcon area = entry.getIcon();
                            final MapInstanceAbstract.PropertyIconHolder entry2 = entry;
                            // While a dialog has been scheduled and the entry has no sprite yet,
                            // the entry counts as out of range. This stops a second dialog from
                            // being scheduled on the following frames.
                            boolean areaInRange = (areaDialogOpen && area == null) ? false : entry.isInRange(getPlayer());

                            if (area != null) {
                                if (!mapPaused) {
                                    // A sprite fades in only after a previous fade-out has
                                    // completed. Leaving the area, or arming or drawing, starts a
                                    // fade-out unless one has already completed.
                                    if (eligible && areaInRange && !getPlayer().isArmed() && !getPlayer().isDrawing() && area.isHidden()) {
                                        area.fadeIn();
                                    } else if ((!areaInRange || getPlayer().isArmed() || getPlayer().isDrawing()) && !area.isHidden()) {
                                        area.fadeOut(new Callback() {
                                            @Override
                                            public void perform() {
                                                // The end of the fade-out reopens scheduling for all
                                                // entries and marks this entry done.
                                                areaDialogOpen = false;
                                                entry2.clearIcon();
                                            }
                                        });
                                    }
                                    area.update();
                                }
                                batch.addVisible(area);
                            } else if (eligible && areaInRange && !getPlayer().isArmed() && !getPlayer().isDrawing()) {
                                if (!mapPaused) {
                                    // The flag is set before scheduling, so the check above blocks
                                    // further schedules until a fade-out clears it.
                                    areaDialogOpen = true;
                                    entry.addIcon(new Callback() {
                                        @Override
                                        public void perform() {
                                            // Villas open a property dialog. Vehicle properties
                                            // open an owner dialog, which is added to the screen
                                            // from its callback. Other types open nothing.
                                            if (entry.getPropertyInstance().getProperty().getType().getCategory().equals(PropertyType.PropertyCategory.RESIDENTIAL_VILLA)) {
                                                new PropertyDialog(entry.getPropertyInstance()).addToScreen();
                                            } else if (entry.getPropertyInstance() instanceof VehicleProperty) {
                                                new VehicleSaleDialog((VehicleProperty) entry.getPropertyInstance(), player, map, new CallbackParam<VehicleSaleDialog>(){
                                                            @Override
                                                            public void perform(VehicleSaleDialog dialog) {
                                                                dialog.addToScreen();
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                    }, null);
                                }
                            }

                        }
                    }
                }
                if (tapArrowDrawable != null) {
                    // Once hidden, the content is handed to the core loader and no longer drawn or
                    // updated here.
                    if (tapArrowDrawable.isHidden()) {
                        PrivabexEngineCoreLoader.getInstance().addDrawable(tapArrowDrawable);
                        tapArrowDrawable = null;
                    } else {
                        if (!mapPaused) {
                            tapArrowDrawable.update();
                        }
                        batch.addVisible(tapArrowDrawable);
                    }
                }

                // Removed animations are gathered first and removed after the loops, so the lists
                // are not changed while being iterated.
                removedAnimations.clear();
                // The map is locked before each of its lists. Code taking both locks should use
                // the same order.
                synchronized (animationsByType) {
                    for (List<Drawable.DrawableAnimatedAndRemovable> list : animationsByType.values()) {
                        synchronized (list) {
                            for (Drawable.DrawableAnimatedAndRemovable animation : list) {
                                if (animation.isRemoved()) {
                                    removedAnimations.add(animation);
                                } else {
                                    if (!mapPaused) {
                                        animation.tick();
                                    }
                                    batch.addVisible(animation);
                                }
                            }
                        }
                    }
                }
                for (Drawable.DrawableAnimatedAndRemovable removed : removedAnimations) {
                    removeAnimatedDrawable(removed);
                }
                for (AbstractPlayer player : remotePlayers) {
                    // A player's sprite holder is drawn only once that player's animation is done.
                    if (player.isAnimationDone()) {
                        if (!mapPaused) {
                            player.getSpriteHolder().refreshMaxLevel();
                        }
                        batch.addVisible(player.getSpriteHolder());
                    }
                }
                stage = 14;

                for (AbstractPlayer player : remotePlayers) {
                    if (player.getMarker() != null) {
                        batch.addVisible(player.getMarker());
                        if (!mapPaused) {
                            player.getMarker().restartPulse();
                        }
                    }
                }
                stage = 15;

                // Powerlines in view.
                for (Powerline cable : drawQuery.findPowerlines(camera.getViewport())) {
                    batch.addVisible(cable);
                }
                stage = 16;

                // Unlike the items above, these effects are neither drawn nor updated while
                // mapPaused is true.
                if (!mapPaused) {
                    if (effects.getOverlay() != null) {
                        batch.addVisible(effects.getOverlay());
                        effects.getOverlay().update();
                    }
                    BounceImage bounceSprite = effects.getBounce();
                    if (bounceSprite != null) {
                        batch.addVisible(bounceSprite);
                        bounceSprite.update();
                    }
                    PulseSpinner spinnerSprite = effects.getSpinner();
                    if (spinnerSprite != null) {
                        batch.addVisible(spinnerSprite);
                        spinnerSprite.update();
                    }
                }
                // The marker list is rebuilt every frame from the fixed sprites plus the remote
                // name tags chosen below.
                overlays.clear();
                overlays.addAll(addedMarkers);
                if (MultiplayerManager.getInstance().getSessionId() != null) {
                    for (RemotePlayerAbstract p : getMap().getRemotePlayers().values()) {
                        if (p instanceof MultiplayerRemotePlayer) {
                            MultiplayerRemotePlayer remote = (MultiplayerRemotePlayer) p;
                            // Remote players without a profile, or at exactly (0, 0), get no name
                            // tag.
                            if (remote.getProfile() == null) {
                                continue;
                            }
                            if (remote.getX() == 0 && remote.getY() == 0) {
                                continue;
                            }
                            // Show remote name tags only for compatible mission types.
                            if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                                if (MultiplayerManager.getInstance().getCurrentSession().getType().equals(MissionType.ASSIST)) {

                                    if (remote.getMission() == null || remote.getMission().getType().equals(MissionType.ASSIST)) {
                                        overlays.add(remote.getNameTag());
                                    }

                                } else if (MultiplayerManager.getInstance().getCurrentSession().getType().equals(MissionType.DEAL) && remote.getMission() == null) {
                                    overlays.add(remote.getNameTag());
                                }

                            } else if (MultiplayerManager.getInstance().getCurrentSession() == null && remote.getMission() != null && remote.getMission().getType().equals(MissionType.ASSIST)) {
                                overlays.add(remote.getNameTag());
                            }
                        }

                    }
                }
                for (DistanceMarker sprite : overlays) {
                    if (!mapPaused) {
                        sprite.render();

                        // Fades start only when no transition is running. Markers fade out when
                        // close, and fade in when far unless the player is armed or drawing.
                        if (!sprite.isTransitioning()) {
                            if (sprite.isFadingIn() && sprite.isClose()) {
                                sprite.fadeOut(null);
                            } else if (!sprite.isFadingIn() && !sprite.isClose()) {
                                if (!player.isArmed() && !player.isDrawing()) {
                                    sprite.fadeIn();
                                }

                            }

                        }
                    }
                    // Markers stay drawn while faded in or mid-transition, so a fade-out finishes
                    // on screen.
                    if (sprite.isFadingIn() || sprite.isTransitioning()) {
                        batch.addVisible(sprite);
                    }


                }
                // The highlight is laid out while the vehicle reverses. It also keeps being drawn
                // while its transition runs, and then the area passed is null.
                boolean reversingTruck = player.getVehicle() != null && player.getVehicle().isInReverse();
                if (getMap().getMetadata().mapModel != null && (reversingTruck || areaHighlight.isTransitioning()) ) {
                    MapArea area = null;
                    mapAreas.clear();
                    if (reversingTruck) {
                        List<MapArea> candidateAreas = drawQuery.findRoadAreas(player.getBounds());
                        if (!candidateAreas.isEmpty()) {
                            int size = candidateAreas.size();
                            if (size == 1) {
                                area = candidateAreas.get(0);
                            } else {
                                // The first candidate is the fallback. The loop prefers an area
                                // whose long side follows the vehicle. North or south picks one
                                // taller than wide, and east or west one wider than tall. A square
                                // area is never preferred.
                                area = candidateAreas.get(0);
                                // Prefer an area running along the vehicle's direction.
                                if (player.getVehicle() != null &&
                                        (player.getVehicle().getOrientation().equals(Orientation.NORTH)
                                                || player.getVehicle().getOrientation().equals(Orientation.SOUTH)
                                                || player.getVehicle().getOrientation().equals(Orientation.EAST)
                                                || player.getVehicle().getOrientation().equals(Orientation.WEST))) {
                                    for (MapArea area2 : candidateAreas) {
                                        if (((player.getVehicle().getOrientation().equals(Orientation.NORTH)
                                                || player.getVehicle().getOrientation().equals(Orientation.SOUTH)) && area2.getWidth2() < area2.getHeight2())
                                                || ((player.getVehicle().getOrientation().equals(Orientation.EAST)
                                                || player.getVehicle().getOrientation().equals(Orientation.WEST)) && area2.getWidth2() > area2.getHeight2())) {
                                            area = area2;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!mapPaused) {
                        areaHighlight.updateLayout(area, mapAreas);
                    }
                    batch.addVisible(areaHighlight);
                }

                // The dirty rectangles in view are drawn as outlines, with a new sprite for each
                // rectangle on each frame.
                map.clipToAccessibleArea(camera.getViewport(), true, dirtyRects);

                for (int i = 0; i < dirtyRects.size(); i++) {
                    Rectangle dr = dirtyRects.get(i);
                    batch.addVisible(new RectangleSprite(dr));
                }

            } catch (Exception ex) {
                throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69L), 'r', (char) Math.abs(114), 'o',
                        'r', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L), 'h', 'i',
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(99.0), 'r',
                        (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(116.0), (char) Math.abs(105),
                        (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ', (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(114.0), 'a', (char) Math.abs(119), 'a', 'b', (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(32L), 'l', 'i',
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), (char) Math.abs(32),
                        (char) (int) Math.abs(40.0), (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(111L), 'r', ' ', (char) (int) Math.abs(116L), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(97.0), (char) Math.abs(99), (char) (int) Math.abs(107L), 'i',
                        (char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) (int) Math.abs(32.0), '=', ' '}) + stage
                        + new String(new char[]{(char) Math.abs(41)}), ex);
            }
        }
    }

    private SpriteInstance selectedSprite;

    private boolean startMessageShown;

    private int gps;

    private boolean autoScroll = true;

    private List<Police.Chase> chases = new ArrayList<>();

    private Map<Property, Long> propertyTimestamps = new HashMap<>();

    private Stopwatch firstStopwatch = new Stopwatch(false);

    private Stopwatch secondStopwatch = new Stopwatch(false);

    /**
     * -1 means no cursor or drag position is known.
     */
    private int cursorX = -1;

    private int cursorY = -1;

    private int dragX = -1;

    private int dragY = -1;

    private Position scrollOffset = new Position(0, 0);

    List<Walker> walkers = new ArrayList<>();

    private RectangleMutable dirtyRect = new RectangleMutable();

    private List<StreakSprite> streaks = new ArrayList<>();

    @Override
    public WeaponSelectPanel getWeaponPanel() {
        // Null until startSession's deferred setup creates the panel.
        return this.weaponPanel;
    }

    /**
     * A rectangle that only touches the camera view still counts as in view.
     */
    public boolean isRectInView(privabex.engine.client.domain.geometry.Rectangle rectangle) {

        return RectangleUtil.rectanglesTouch(this.camera.getViewX(), this.camera.getViewY(), this.camera.getViewWidth(),
                this.camera.getViewHeight(), rectangle.getMinX2(), rectangle.getMinY2(), rectangle.getWidth(),
                rectangle.getHeight());
    }

    public boolean hasPlacedPlayer(AbstractPlayer abstractPlayer) {
        return this.findPoliceForPlayer(abstractPlayer) != null;
    }

    public void resetTimer() {
        this.inactivityTicks = 0L;
        // the player is back: the camera's idle mark (a seller standing still answers trade
        // requests busy) goes
        this.camera.resumeScroll();
    }

    public boolean hasPendingAction() {
        // A pending action means only that overlays is non-null.
        return this.overlays != null;
    }

    public void refresh2() {
        saveGamestate(false, null, false, false);
    }

    public boolean isReady2() {
        // dashboardBanner is assigned only by startSession's deferred setup, so this must not be
        // called before that has run.
        return this.dashboardBanner.isHidden();
    }

    /**
     * Sets up a play session in stages: the HUD and panels are built once loading finishes, then
     * the load dialog's callback runs beforeFadeOut, schedules a game-loop task with
     * schedule(100), prepares the viewport area and places the player. Last it hands sessionStart
     * a one-shot callback that runs finished. So the order is always beforeFadeOut, then
     * sessionStart, then finished.
     */
    void startSession(final Callback beforeFadeOut, final CallbackParam<Callback> sessionStart, final Callback finished) {
        Log.debug(new String(new char[]{(char) (int) Math.abs(69.0F), (char) (int) Math.abs(110.0), 't', (char) Math.abs(101),
                (char) Math.abs(114), 'i', (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(109.0), 'e'}));
        // Starting is refused with an IllegalStateException when the loader's start time equals
        // the profile's session time; the message carries the profile id, and nothing is built or
        // closed in that case.
        if (PrivabexEngineCoreLoader.getInstance().getStartTime() == this.getProfile().getCreated()) {
            StringBuilder builder = new StringBuilder();
            builder.append(new String(new char[]{'U', 's', (char) Math.abs(101), 'r', (char) (int) Math.abs(32.0), 'p', (char) Math.abs(114),
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(102.0F), 'i', (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(101.0), (char) Math.abs(32)}));
            builder.append(this.getProfile().getId());
            String message = builder.append(new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(105L), (char) Math.abs(115), ' ',
                    (char) Math.abs(98), (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(110.0), 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(98L), (char) Math.abs(117), (char) Math.abs(116), (char) (int) Math.abs(32L),
                    (char) Math.abs(101), (char) Math.abs(110), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0), 'n', (char) Math.abs(103), ' ',
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(109.0F), 'e'})).toString();
            throw new IllegalStateException(message);
        } else {
            this.getShopDialog().removeFromScreen();
            final Callback task = new Callback() {
                @Override
                public void perform() {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), 'e', 't', (char) Math.abs(116),
                            (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(103L),
                            (char) (int) Math.abs(32.0), 'u', (char) Math.abs(112), ' ', 'd', 'a',
                            (char) (int) Math.abs(115L), 'h', 'b', (char) Math.abs(111), (char) (int) Math.abs(97.0F),
                            (char) Math.abs(114), (char) (int) Math.abs(100.0F)}));
                    // dashboardBanner must exist before dashboardMiniMap, which takes it as an argument.
                    dashboardBanner = new BannerPanel(map, player);
                    miniMap = dashboardMiniMap = new MiniMap(map, player, dashboardBanner);
                    weaponPanel = new WeaponSelectPanel(player);
                    gearSelector = new GearSelector();
                    toggleBar = new BottomToggleBar();
                    lockIndicator = new ProgressSprite();
                    shapeTileLayer = new ShapeTileLayer(map);
                    notice = new TimedNotice(new String(new char[]{'D',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F),
                            'e', (char) (int) Math.abs(114.0), (char) (int) Math.abs(40.0F),
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(41.0), (char) (int) Math.abs(32.0F), 'o',
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(108.0F), 'i', 'n',
                            (char) (int) Math.abs(101L)}), new Callback() {
                        @Override
                        public void perform() {
                            MapScreen.this.openBuyOnline();
                        }
                    });

                    addDrawable(new FloatingLabel(null, AssetInfo.OPTION_ONE));
                    addDrawable(new FloatingLabel(null, AssetInfo.OPTION_TWO));

                    FloatingBonusType[] bonusTypes = FloatingBonusType.values();
                    // A canvas is loaded for every bonus type, whether or not it appears in this
                    // session.
                    for (FloatingBonusType bonusType : bonusTypes) {
                        FloatingBonusIcon.loadCanvas(bonusType, null);
                    }

                    chatInput = new ChatInputDialog();
                    chatInput.setModal(true);
                    // Not released when taken off: the game's end takes it off and shows it
                    // again (MultiplayerManager.endEmptyMatch), and the next hosted game shows it.
                    chatInput.setInteractive(true);
                    PlatformBitmap missionImage = null;
                    // Without an active mission, chalk outlines load only outside the tutorial,
                    // and the multiplayer manager is initialised here if nothing did it earlier.
                    if (MultiplayerManager.getInstance().getCurrentSession() == null) {
                        if (!MapScreen.shouldShowTutorial()) {
                            MapScreen.this.loadChalkOutlines(MapScreen.this.chalkOutlines);
                        }

                        if (!MultiplayerManager.getInstance().isCleanupComplete()) {
                            Log.info(new String(new char[]{(char) (int) Math.abs(79.0F),
                                    (char) Math.abs(117), (char) (int) Math.abs(116.0), 'g', 'o', 'i',
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0), (char) Math.abs(32),
                                    (char) (int) Math.abs(109.0), 'i', 's', (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), 'n', ' ',
                                    (char) Math.abs(99), (char) (int) Math.abs(108L), (char) (int) Math.abs(101L),
                                    (char) Math.abs(97), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0F),
                                    (char) (int) Math.abs(112L), ' ', (char) Math.abs(102), 'l',
                                    (char) (int) Math.abs(97.0), 'g', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(119.0F), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(115.0), ' ', 'n', (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(116L), (char) Math.abs(32), 's', (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L), 'w', 'h',
                                    (char) (int) Math.abs(105.0), 'l', 'e', (char) Math.abs(32), (char) Math.abs(115),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0), (char) Math.abs(114),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ', 'g',
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(109.0),
                                    (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(111.0),
                                    (char) Math.abs(110), ' ', (char) (int) Math.abs(104.0F),
                                    (char) (int) Math.abs(111.0), 'm', 'e', ' ', (char) (int) Math.abs(109.0F),
                                    (char) Math.abs(97), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(46.0F),
                                    (char) Math.abs(32), (char) (int) Math.abs(70.0F), 'i', (char) (int) Math.abs(103L),
                                    (char) (int) Math.abs(117.0), 'r', (char) Math.abs(101),
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(111), (char) (int) Math.abs(117.0),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(119L), 'h', (char) (int) Math.abs(121L),
                                    (char) (int) Math.abs(46.0F), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(70.0F), 'o', (char) Math.abs(114), 'c',
                                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(114.0F), 'e', 's',
                                    (char) (int) Math.abs(101.0), 't', (char) (int) Math.abs(116L), 'i',
                                    (char) Math.abs(110), 'g', ' ', (char) (int) Math.abs(102.0F),
                                    (char) (int) Math.abs(108L), 'a', (char) (int) Math.abs(103L), '.'}));
                            MultiplayerManager.getInstance().refreshState();
                        }
                    } else {
                        // During a mission the inventory panel is disabled. When the mission
                        // definition has an alternative resource path, that image replaces the
                        // player's sprite image.
                        MapScreen.this.getWeaponPanel().setDisabled(true);
                        if (MissionDefinition.forType(MultiplayerManager.getInstance().getCurrentSession().getType()).getAltResourcePath() != null) {
                            missionImage = MapScreen.getGameEngine().getImageManager()
                                    .getReady(MissionDefinition.forType(MultiplayerManager.getInstance().getCurrentSession().getType()).getAltResourcePath());
                        }
                    }

                    if (missionImage != null) {
                        MapScreen.this.player.getSpriteHolder().setImage(missionImage);
                    }

                    // The weapon panel is rebuilt before the mini map is centred on the player's
                    // rounded profile position.
                    MapScreen.this.weaponPanel.rebuild(false);
                    Position position = MapScreen.this.getPlayer().getProfile().getPosition();
                    MapScreen.this.dashboardMiniMap.centerOn(new Position(position.getRoundedX(), position.getRoundedY()));
                    MapScreen.this.dashboardMiniMap.updateClipRect();
                    privabex.engine.client.domain.geometry.Rectangle bounds = MapScreen.this.dashboardMiniMap.getBounds();
                    // The grid has no bounds to populate when getBounds returns null. In that case
                    // players, vehicles and the draw rectangle are all skipped.
                    if (bounds != null) {
                        // The human player is always first in the list, ahead of any AI.
                        List<AbstractPlayer> players = new ArrayList<>();
                        players.add(MapScreen.this.getPlayer());
                        Iterator<AI> aiIterator = MapScreen.this.map.getAis().iterator();

                        while (aiIterator.hasNext()) {
                            AbstractPlayer ai = aiIterator.next();
                            // The AI hit box is offset by the AI's position, and the AI is only
                            // added when that box lies wholly inside the grid bounds. An AI that
                            // is only partly inside is left out.
                            if (RectangleUtil.rectangleContains(bounds, new privabex.engine.client.domain.geometry.Rectangle(ai.getX() + ai.getHitBox().getMinX2(), ai.getY() + ai.getHitBox().getMinY2(), ai.getHitBox().getWidth(), ai.getHitBox().getHeight()))) {
                                players.add(ai);
                            }
                        }

                        List<VehicleInstance> vehicles = MapScreen.this.map.createQuery().getVehicles(bounds.getMinX2(), bounds.getMinY2(), bounds.getWidth(), bounds.getHeight());
                        MapScreen.this.dashboardMiniMap.render(MapScreen.this.map, players, vehicles);
                        PrivabexEngineCoreLoader.getInstance().redrawArea(MapScreen.this.dashboardMiniMap.getX(), MapScreen.this.dashboardMiniMap.getY(), MapScreen.this.dashboardMiniMap.getWidth(), MapScreen.this.dashboardMiniMap.getHeight());
                    }

                    Log.debug(new String(new char[]{'P', 'o', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(117L), 'l',
                            (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(119.0),
                            (char) (int) Math.abs(32.0), (char) Math.abs(112), (char) Math.abs(97),
                            (char) Math.abs(117), 's', (char) (int) Math.abs(101L), (char) Math.abs(32),
                            (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0F),
                            (char) Math.abs(108), (char) Math.abs(111), (char) (int) Math.abs(103.0F)}));

                    MapScreen.this.ingameMenu.loadProfileThen(new Callback() {
                        @Override
                        public void perform() {
                            // The item count is read on every pass, so items added while
                            // refreshing are also refreshed.
                            for (int index = 0; index < MapScreen.this.ingameMenu.getMenuPanel().getTabCount(); index++) {
                                MapScreen.this.ingameMenu.getMenuPanel().getTab(index).getContent();
                            }
                        }
                    });

                    Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'e', 't', (char) Math.abs(116),
                            (char) Math.abs(105), 'n', (char) Math.abs(103), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(117L), (char) (int) Math.abs(112L), (char) (int) Math.abs(32.0), 't',
                            (char) Math.abs(117), 't', (char) Math.abs(111), (char) (int) Math.abs(114L), 'i',
                            (char) Math.abs(97), (char) (int) Math.abs(108.0F)}));
                    MapScreen.this.menuDialog = new AssetLoadDialog(PrivabexEngineCoreLoader.hasPlatformTag(), new Callback() {
                        @Override
                        public void perform() {
                            if (beforeFadeOut != null) {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(69.0F), (char) (int) Math.abs(120L),
                                        'e', (char) Math.abs(99), 'u', 't', (char) Math.abs(105),
                                        (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(117.0), 'l',
                                        (char) (int) Math.abs(108L), (char) (int) Math.abs(32.0), (char) Math.abs(119),
                                        (char) Math.abs(105), (char) (int) Math.abs(112.0F),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) Math.abs(112),
                                        'o', (char) (int) Math.abs(115.0), 't', '-', 'i', (char) (int) Math.abs(110L),
                                        (char) Math.abs(105), (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0F),
                                        (char) (int) Math.abs(108.0F), 'i', (char) Math.abs(122), 'a', 't',
                                        (char) (int) Math.abs(105L), 'o', 'n', ' ', (char) (int) Math.abs(99L),
                                        (char) Math.abs(97), (char) (int) Math.abs(108.0F),
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(98L), (char) Math.abs(97),
                                        'c', (char) (int) Math.abs(107L)}));
                                beforeFadeOut.perform();
                            }

                            MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                                @Override
                                public void run(final GameLoop gameLoop) {
                                    Log.debug(new String(new char[]{(char) Math.abs(82), (char) (int) Math.abs(101.0), 'n',
                                            (char) (int) Math.abs(100.0F), 'e', (char) (int) Math.abs(114L),
                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(116L), 'h',
                                            (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(109L), 'a',
                                            (char) (int) Math.abs(112.0F), ' ', (char) (int) Math.abs(122.0), 'o',
                                            (char) Math.abs(110), (char) Math.abs(101)}));
                                    MapScreen.this.getMap().loadMapArea(PrivabexEngineCoreLoader.getInstance().getViewportBounds(), new Callback() {
                                        // Returns null when the player's footprint already lies on an area or a path to a
                                        // nearby area point exists; otherwise returns the map's start position.
                                        private Position findSpawnPosition(MapInstanceAbstract mia, final HumanPlayer humanPlayer) {
                                            Log.debug(new String(new char[]{(char) (int) Math.abs(86.0), 'a', 'l',
                                                    (char) (int) Math.abs(105.0), 'd', (char) (int) Math.abs(97.0),
                                                    (char) (int) Math.abs(116.0), 'i', 'n', 'g',
                                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), 'l', 'a',
                                                    'y', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                                                    (char) (int) Math.abs(39L), (char) (int) Math.abs(115.0F),
                                                    (char) (int) Math.abs(32.0), 'p', 'o',
                                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0),
                                                    (char) Math.abs(116), 'i', (char) (int) Math.abs(111L),
                                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), ' ', 's',
                                                    't', (char) (int) Math.abs(97L), (char) Math.abs(114),
                                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(111.0F), 'f', (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(103L), (char) (int) Math.abs(97.0),
                                                    (char) (int) Math.abs(109L), 'e', (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(91L)}) + humanPlayer.getBounds2()
                                                    + new String(new char[]{(char) (int) Math.abs(93.0)}));
                                            MapInstanceAbstract.MapQueryAbstract query = mia.createQuery();
                                            // A footprint that already overlaps an area needs no
                                            // move, and returning null tells the caller to leave
                                            // the player where it is.
                                            if (!query.findSidewalkAreas(humanPlayer.getBounds2()).isEmpty()) {
                                                return null;
                                            }
                                            // The search square spans 1000 on each side of the
                                            // player's centre, for example centre (5000, 3000)
                                            // gives x 4000..6000 and y 2000..4000.
                                            List<MapArea> nearbyAreas = query.findSidewalkAreas(new privabex.engine.client.domain.geometry.Rectangle(humanPlayer.getCenterX2() - 1000,
                                                    humanPlayer.getCenterY2() - 1000, 2000, 2000));
                                            List<Position> spawnPoints = new ArrayList<>();
                                            for (MapArea area : nearbyAreas) {
                                                List<Position> possibleSpawnPositions = new ArrayList<>();
                                                // Candidates run along the centre line of the area's
                                                // longer side. A square area (width equal to height)
                                                // takes the vertical branch.
                                                if (area.getWidth2() > area.getHeight2()) {
                                                    int centerY = area.getY3() + area.getHeight2() / 2;
                                                    // Steps of 150 that stop short of the last 150
                                                    // units. For example, x3 = 0 and width 700 give x =
                                                    // 0, 150, 300, 450, because 600 is not below 550. An
                                                    // area whose long side is 150 or less gives no
                                                    // candidates.
                                                    for (int x = area.getX3(); x < area.getX3() + area.getWidth2() - 150; x += 150) {
                                                        possibleSpawnPositions.add(new Position(x, centerY));
                                                    }
                                                } else {
                                                    int centerX = area.getX3() + area.getWidth2() / 2;
                                                    for (int y = area.getY3(); y < area.getY3() + area.getHeight2() - 150; y += 150) {
                                                        possibleSpawnPositions.add(new Position(centerX, y));
                                                    }
                                                }

                                                Collections.sort(possibleSpawnPositions, new Comparator<Position>() {
                                                    @Override
                                                    public int compare(Position flatPosition1, Position flatPosition2) {
                                                        // Manhattan distance from the player's centre. With
                                                        // map-scale coordinates the subtraction stays far
                                                        // from int overflow, so the sign of the result is
                                                        // reliable.
                                                        return Math.abs(flatPosition1.getRoundedX() - humanPlayer.getCenterX2()) + Math.abs(flatPosition1.getRoundedY() - humanPlayer.getCenterY2()) - (Math.abs(flatPosition2.getRoundedX() - humanPlayer.getCenterX2()) + Math.abs(flatPosition2.getRoundedY() - humanPlayer.getCenterY2()));
                                                    }
                                                });
                                                // Only the 10 nearest points of each area are kept,
                                                // so one long area cannot crowd out the others.
                                                if (possibleSpawnPositions.size() > 10) {
                                                    possibleSpawnPositions = possibleSpawnPositions.subList(0, 10);
                                                }

                                                spawnPoints.addAll(possibleSpawnPositions);
                                            }

                                            Iterator<Position> farIterator = spawnPoints.iterator();

                                            while (farIterator.hasNext()) {
                                                Position spawnPoint = farIterator.next();
                                                // The search square is 2000 by 2000, so its corners
                                                // can be up to 2000 away by Manhattan distance, and
                                                // areas that only overlap the square can add points
                                                // outside it. This drops everything more than 1000
                                                // away.
                                                if (Math.abs(spawnPoint.getRoundedX() - humanPlayer.getCenterX2()) + Math.abs(spawnPoint.getRoundedY() - humanPlayer.getCenterY2()) > 1000) {
                                                    farIterator.remove();
                                                }
                                            }

                                            // The points are sorted again across all areas, so
                                            // paths are tried nearest first and the limit below
                                            // keeps the closest 100.
                                            Collections.sort(spawnPoints, new Comparator<Position>() {
                                                @Override
                                                public int compare(Position flatPosition1, Position flatPosition2) {
                                                    return Math.abs(flatPosition1.getRoundedX() - humanPlayer.getCenterX2()) + Math.abs(flatPosition1.getRoundedY() - humanPlayer.getCenterY2()) - (Math.abs(flatPosition2.getRoundedX() - humanPlayer.getCenterX2()) + Math.abs(flatPosition2.getRoundedY() - humanPlayer.getCenterY2()));
                                                }
                                            });
                                            if (spawnPoints.size() > 100) {
                                                spawnPoints = spawnPoints.subList(0, 100);
                                            }

                                            Log.debug(new String(new char[]{(char) (int) Math.abs(67.0),
                                                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(101.0F),
                                                    (char) Math.abs(99), 'k', 'i', 'n', (char) (int) Math.abs(103.0),
                                                    (char) (int) Math.abs(32L), 'p', (char) (int) Math.abs(108.0F),
                                                    (char) (int) Math.abs(97.0F), 'y', (char) (int) Math.abs(101.0),
                                                    'r', (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0F), 'o',
                                                    'a', 'd', (char) Math.abs(32), (char) (int) Math.abs(97.0F),
                                                    (char) (int) Math.abs(99.0), 'c', (char) (int) Math.abs(101L), 's',
                                                    (char) Math.abs(115), ' ', 'a', (char) Math.abs(103),
                                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(105L),
                                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(115.0F),
                                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F)})
                                                    + spawnPoints.size() + new String(new char[]{(char) (int) Math.abs(32L),
                                                    'p', (char) (int) Math.abs(111.0F), (char) Math.abs(115), 'i', 't',
                                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), 'n',
                                                    '(', (char) Math.abs(115), ')'}));
                                            boolean pathFound = false;
                                            Iterator<Position> candidates = spawnPoints.iterator();

                                            while (candidates.hasNext()) {
                                                Position candidate = candidates.next();
                                                final ValueHolder<PathRequestManager.PathResult> pathHolder = new ValueHolder<>();
                                                // The result is read straight after this call, so
                                                // only a callback that runs before findPath returns
                                                // counts; if it fires later, pathHolder.value is
                                                // still null and the candidate is treated as having
                                                // no path.
                                                PathRequestManager.getInstance().requestPathWithFlags(humanPlayer.getCollisionBounds().getMinX2(), humanPlayer.getCollisionBounds().getMinY2(), candidate.getRoundedX(), candidate.getRoundedY(), humanPlayer, true, true, new CallbackParam<PathRequestManager.PathResult>() {
                                                    @Override
                                                    public void perform(PathRequestManager.PathResult path) {
                                                        pathHolder.value = path;
                                                    }
                                                }, true);

                                                // A result counts only when it carries a non-empty
                                                // path. A null result, a null path or an empty path
                                                // all move on to the next candidate.
                                                PathRequestManager.PathResult pathResult = pathHolder.value;
                                                if (pathResult != null && !pathResult.isEmpty() && !pathResult.getWayPoints().isEmpty()) {
                                                    pathFound = true;
                                                    break;
                                                }
                                            }

                                            // A single reachable candidate is enough. The player
                                            // is not moved to it, and null means "stay".
                                            if (pathFound) {
                                                Log.debug(new String(new char[]{(char) Math.abs(80), 'a', 't',
                                                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32.0),
                                                        (char) Math.abs(116), (char) (int) Math.abs(111.0), ' ',
                                                        (char) (int) Math.abs(114L), (char) Math.abs(111), 'a',
                                                        (char) (int) Math.abs(100.0F), ' ', (char) Math.abs(97),
                                                        (char) Math.abs(114), (char) (int) Math.abs(101L),
                                                        (char) Math.abs(97), (char) (int) Math.abs(32.0),
                                                        (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0),
                                                        (char) (int) Math.abs(117L), 'n', 'd'}));
                                                return null;
                                            }

                                            Log.debug(new String(new char[]{(char) (int) Math.abs(78.0F),
                                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(112L), (char) Math.abs(97),
                                                    (char) Math.abs(116), (char) (int) Math.abs(104L), ' ', 't',
                                                    (char) (int) Math.abs(111.0F), (char) Math.abs(32),
                                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0),
                                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0F), ' ',
                                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0),
                                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F),
                                                    (char) (int) Math.abs(32.0), 'f', (char) (int) Math.abs(111.0), 'u',
                                                    (char) (int) Math.abs(110.0), 'd', (char) (int) Math.abs(44.0),
                                                    (char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101L),
                                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(117.0), 'r',
                                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(105.0),
                                                    (char) Math.abs(110), (char) (int) Math.abs(103.0),
                                                    (char) Math.abs(32), 'p', (char) Math.abs(108),
                                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0), 'e',
                                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F),
                                                    (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(116L),
                                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0), 't', ' ',
                                                    (char) (int) Math.abs(112.0F), (char) Math.abs(111),
                                                    (char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(116.0),
                                                    'i', 'o', 'n', (char) (int) Math.abs(32.0F), '['}) + mia.getPlayerStartPosition()
                                                    + new String(new char[]{(char) (int) Math.abs(93L)}));
                                            // A new Position is returned, so later changes to the
                                            // player cannot alter the map's start position.
                                            return new Position(mia.getPlayerStartPosition());
                                        }

                                        @Override
                                        public void perform() {
                                            Log.debug(new String(new char[]{(char) (int) Math.abs(73.0F),
                                                    (char) Math.abs(110), (char) Math.abs(105), 't', 'i',
                                                    (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(105L),
                                                    (char) (int) Math.abs(122.0F), (char) (int) Math.abs(101L),
                                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(32L),
                                                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(114L),
                                                    (char) (int) Math.abs(111.0F), 'p', 's', ' ', (char) Math.abs(97),
                                                    (char) (int) Math.abs(110L), (char) Math.abs(100), ' ', 'p',
                                                    (char) Math.abs(114), (char) (int) Math.abs(111L), 'p',
                                                    (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                                                    (char) (int) Math.abs(116L), 'i', 'e', (char) (int) Math.abs(115.0)}));
                                            MapScreen.this.lastSpawnTime = System.currentTimeMillis();
                                            MapScreen.this.setPaused(false);
                                            if (PrivabexEngineCoreLoader.getInstance().isWipeActive()) {
                                                PrivabexEngineCoreLoader.getInstance().hideSplash();
                                            }

                                            // Outside the tutorial the player is moved only when
                                            // findSpawnPosition returns a position, and the camera
                                            // then recentres on the new centre. refreshPosition
                                            // runs in both cases.
                                            if (!shouldShowTutorial()) {
                                                Position spawnPosition = findSpawnPosition(MapScreen.this.getMap(), MapScreen.this.getPlayer());
                                                if (spawnPosition != null) {
                                                    MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(80.0), 'l',
                                                            (char) (int) Math.abs(97.0F), 'y', (char) Math.abs(101),
                                                            (char) Math.abs(114), (char) (int) Math.abs(32L),
                                                            (char) Math.abs(109), (char) (int) Math.abs(105L),
                                                            (char) (int) Math.abs(103.0), 'h',
                                                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                                                            'b', 'e', ' ', (char) (int) Math.abs(105L), 'n',
                                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F),
                                                            (char) (int) Math.abs(110L), (char) Math.abs(118),
                                                            (char) (int) Math.abs(97L), (char) Math.abs(108),
                                                            (char) Math.abs(105), 'd', (char) Math.abs(32),
                                                            (char) (int) Math.abs(112.0), 'o',
                                                            (char) (int) Math.abs(115L), 'i', 't', (char) Math.abs(105),
                                                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
                                                            (char) Math.abs(32), '['}) + MapScreen.this.getPlayer().getCollisionBounds()
                                                            + new String(new char[]{']', (char) (int) Math.abs(44L),
                                                            ' ', (char) Math.abs(109), 'o', (char) (int) Math.abs(118L),
                                                            (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
                                                            (char) (int) Math.abs(32.0F), 't', (char) Math.abs(111),
                                                            ' ', (char) (int) Math.abs(112.0),
                                                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(115.0),
                                                            (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0),
                                                            (char) (int) Math.abs(105.0F), (char) Math.abs(111),
                                                            (char) Math.abs(110), (char) (int) Math.abs(32L), '['})
                                                            + spawnPosition
                                                            + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                                                    MapScreen.this.getPlayer().setX(spawnPosition.getRoundedX());
                                                    MapScreen.this.getPlayer().setY(spawnPosition.getRoundedY());
                                                    MapScreen.this.moveCamera(MapScreen.this.getPlayer().getCenterX2(), MapScreen.this.getPlayer().getCenterY2(), true);
                                                }
                                                MapScreen.this.getPlayer().updatePosition();
                                                Log.debug(new String(new char[]{(char) Math.abs(86),
                                                        (char) (int) Math.abs(97L), 'l', (char) Math.abs(105),
                                                        (char) Math.abs(100), (char) Math.abs(97),
                                                        (char) (int) Math.abs(116.0), (char) Math.abs(105), 'n', 'g',
                                                        (char) (int) Math.abs(32L), 'v', (char) Math.abs(101), 'h', 'i',
                                                        (char) (int) Math.abs(99L), (char) (int) Math.abs(108.0),
                                                        (char) Math.abs(101), ' ', (char) Math.abs(112), 'o', 's', 'i',
                                                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
                                                        (char) Math.abs(111), (char) (int) Math.abs(110L), 's'}));
                                                // Only parked vehicles are flagged for relocation:
                                                // no driver, not moving, and standing on a spot the
                                                // map reports as invalid.
                                                for (VehicleInstance vehicle : MapScreen.this.map.createQuery().getVehicles()) {
                                                    if (vehicle.getDriver() == null && MapScreen.this.map.isRectangleOutsideBounds(vehicle.getAreaBounds())
                                                            && vehicle.getSpeed() == 0.0F) {
                                                        Log.debug(new String(new char[]{(char) (int) Math.abs(86L), 'e', 'h',
                                                                'i', (char) (int) Math.abs(99.0), (char) Math.abs(108),
                                                                (char) (int) Math.abs(101L),
                                                                (char) (int) Math.abs(32.0), 'i', (char) Math.abs(115),
                                                                ' ', 'n', (char) (int) Math.abs(111L), 't',
                                                                (char) (int) Math.abs(32.0), (char) Math.abs(112), 'a',
                                                                (char) (int) Math.abs(114L),
                                                                (char) (int) Math.abs(107.0F), 'e',
                                                                (char) (int) Math.abs(100.0F),
                                                                (char) (int) Math.abs(32.0F), 'a',
                                                                (char) (int) Math.abs(116.0),
                                                                (char) (int) Math.abs(32.0F), 'c', 'u',
                                                                (char) (int) Math.abs(114.0),
                                                                (char) (int) Math.abs(98L), ',',
                                                                (char) (int) Math.abs(32.0F),
                                                                (char) (int) Math.abs(109.0F), 'a', 'r',
                                                                (char) Math.abs(107), (char) (int) Math.abs(105.0),
                                                                (char) (int) Math.abs(110.0F),
                                                                (char) (int) Math.abs(103L), ' ', 'f',
                                                                (char) (int) Math.abs(111L),
                                                                (char) (int) Math.abs(114.0F),
                                                                (char) (int) Math.abs(32L),
                                                                (char) (int) Math.abs(109.0F),
                                                                (char) (int) Math.abs(111L),
                                                                (char) (int) Math.abs(118.0),
                                                                (char) (int) Math.abs(101.0),
                                                                (char) (int) Math.abs(32.0), (char) Math.abs(91)})
                                                                + vehicle
                                                                + new String(new char[]{(char) (int) Math.abs(93L)}));
                                                        vehicle.setRelocate(true);
                                                    }
                                                }
                                            }

                                            if (MapScreen.this.getMap() != null && MapScreen.this.getPlayer() != null) {
                                                MapScreen.this.getPlayer().runWhenSpritesReady(null);
                                            }

                                            for (AI ai : MapScreen.this.map.getAis()) {
                                                if (ai instanceof Gangster) {
                                                    ((Gangster) ai).checkRouteStart();
                                                }
                                            }

                                            if (!MapScreen.this.getPlayer().getProfile().getProperties().isEmpty()) {
                                                Log.debug(new String(new char[]{(char) (int) Math.abs(82L), 'e',
                                                        (char) Math.abs(115), (char) (int) Math.abs(116.0F),
                                                        (char) Math.abs(111), 'r', 'i', 'n', (char) Math.abs(103),
                                                        (char) (int) Math.abs(32.0), (char) Math.abs(112),
                                                        (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(112L),
                                                        'e', 'r', (char) (int) Math.abs(116.0),
                                                        (char) (int) Math.abs(121.0F), (char) Math.abs(32),
                                                        (char) (int) Math.abs(99L), (char) Math.abs(111), 'l',
                                                        (char) Math.abs(108), (char) (int) Math.abs(101.0),
                                                        (char) (int) Math.abs(99.0), 't', (char) Math.abs(105), 'o',
                                                        (char) Math.abs(110), (char) (int) Math.abs(32L), 't', 'i',
                                                        (char) Math.abs(109), 'e', (char) Math.abs(114),
                                                        (char) (int) Math.abs(115.0)}));
                                                MapScreen.this.shiftPropertyOwnership(MapScreen.this.getProfile());
                                                // Ownership is shifted first, and only then is each
                                                // property's collection progress restored from its
                                                // last saved percentage.
                                                for (PropertyOwnership ownership : MapScreen.this.getPlayer().getProfile().getProperties()) {
                                                    ownership.getProperty().setCollectionProgress(ownership.getLastProgressPercent());
                                                }
                                            }

                                            // The loop runs over a copy, so changes
                                            // refreshProperty makes to the map's own list do not
                                            // disturb this pass. Only properties with a positive
                                            // timestamp and no attachment are refreshed.
                                            for (PropertyInstance propertyInstance : new ArrayList<>(MapScreen.this.map.getPropertyInstances())) {
                                                if (propertyInstance.getProperty().getForSaleTimeLeftMS() > 0L && propertyInstance.getOwner() == null) {
                                                    Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F),
                                                            (char) (int) Math.abs(100L), 'd',
                                                            (char) (int) Math.abs(105.0F), (char) Math.abs(110),
                                                            (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F),
                                                            's', (char) Math.abs(97), (char) (int) Math.abs(108.0),
                                                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
                                                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L),
                                                            (char) Math.abs(103), (char) (int) Math.abs(110.0),
                                                            (char) (int) Math.abs(32.0F), 't', (char) Math.abs(111),
                                                            (char) (int) Math.abs(32.0), 'p',
                                                            (char) (int) Math.abs(114.0F), 'o',
                                                            (char) (int) Math.abs(112.0), 'e',
                                                            (char) (int) Math.abs(114L), (char) Math.abs(116),
                                                            (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32L),
                                                            (char) (int) Math.abs(111.0), 'n', (char) Math.abs(32),
                                                            (char) (int) Math.abs(115.0), 'a',
                                                            (char) (int) Math.abs(108.0), 'e', (char) Math.abs(32),
                                                            (char) (int) Math.abs(91L)}) + propertyInstance
                                                            + new String(new char[]{(char) (int) Math.abs(93.0)}));
                                                    MapScreen.this.map.addSaleSignProp(propertyInstance);
                                                }
                                            }

                                            // paused4 is set when offline access is available or
                                            // audio is muted.
                                            if (MapScreen.hasOfflineAccess() || MapScreen.getEngineConfig().muted) {
                                                MapScreen.this.paused4 = true;
                                            }

                                            // The overlay exists before sessionStart runs, so
                                            // anything started from that callback can already use
                                            // it.
                                            MapScreen.this.overlay = OffscreenArrow.getInstance();
                                            sessionStart.perform(new Callback() {
                                                // Guards against the callback being run more than once.
                                                boolean called;

                                                @Override
                                                public void perform() {
                                                    // A second call only logs an exception and returns,
                                                    // so the steps below run at most once.
                                                    if (this.called) {
                                                        MapScreen.logException(new IllegalStateException(new String(new char[]{(char) (int) Math.abs(87L),
                                                                (char) (int) Math.abs(105L),
                                                                (char) (int) Math.abs(112.0F),
                                                                (char) (int) Math.abs(101.0F),
                                                                (char) (int) Math.abs(32L), (char) Math.abs(99),
                                                                (char) (int) Math.abs(97L), 'l', 'l',
                                                                (char) (int) Math.abs(98.0F), 'a', (char) Math.abs(99),
                                                                'k', (char) (int) Math.abs(32.0F), 'a',
                                                                (char) (int) Math.abs(108.0F), (char) Math.abs(114),
                                                                (char) (int) Math.abs(101.0),
                                                                (char) (int) Math.abs(97L), (char) (int) Math.abs(100L),
                                                                (char) Math.abs(121), ' ', (char) (int) Math.abs(99.0F),
                                                                (char) (int) Math.abs(97.0F), 'l', 'l',
                                                                (char) (int) Math.abs(101.0),
                                                                (char) (int) Math.abs(100L), ',',
                                                                (char) (int) Math.abs(32.0F),
                                                                (char) (int) Math.abs(115.0),
                                                                (char) (int) Math.abs(107.0),
                                                                (char) (int) Math.abs(105L), 'p', 'p', 'i',
                                                                (char) (int) Math.abs(110.0F),
                                                                (char) (int) Math.abs(103.0F),
                                                                (char) (int) Math.abs(33L)})));
                                                        return;
                                                    }

                                                    this.called = true;
                                                    // The first-time info dialog appears only for a
                                                    // profile with zero games played, outside the
                                                    // tutorial, with no active mission and no restart.
                                                    // Otherwise the start line is shown once per screen,
                                                    // guarded by startMessageShown.
                                                    if (!PrivabexEngineCoreLoader.getInstance().isGameOver() && !MapScreen.shouldShowTutorial()
                                                            && MultiplayerManager.getInstance().getCurrentSession() == null
                                                            && MapScreen.this.player.getProfile().getLastSaved() == 0L) {
                                                        InfoDialogLauncher.showInfoDialog(new CallbackParam<Widget>() {
                                                            @Override
                                                            public void perform(Widget widget) {
                                                                WindowManager.getInstance().open(widget);
                                                            }
                                                        });
                                                    } else if (!MapScreen.this.startMessageShown && !MapScreen.shouldShowTutorial()
                                                            && MultiplayerManager.getInstance().getCurrentSession() == null) {
                                                        MapScreen.this.createSpeechBubble(Utterances.pickUtterance(Utterances.greetings),
                                                                MapScreen.this.getPlayer());
                                                        MapScreen.this.startMessageShown = true;
                                                    }

                                                    if (finished != null) {
                                                        finished.perform();
                                                    }

                                                    // The mission countdown starts for any active
                                                    // mission except an ASSIST mission that already has
                                                    // an assist target.
                                                    if (MultiplayerManager.getInstance().getCurrentSession() != null
                                                            && (!MultiplayerManager.getInstance().getCurrentSession().getType()
                                                            .equals(MissionType.ASSIST)
                                                            || MultiplayerManager.getInstance().findSessionEntry() == null)) {
                                                        MultiplayerManager.getInstance()
                                                                .startCountdown(MissionDefinition.forType(MultiplayerManager.getInstance()
                                                                .getCurrentSession().getType()).getDurationMs());
                                                    }

                                                    // The chat panel is shown in a multiplayer game.
                                                    if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                                                        MapScreen.this.getChatInput().addToScreen();
                                                    }

                                                    if (MultiplayerManager.getInstance().getPendingInvite() != null) {
                                                        MapScreen.this.getChatInput().removeFromScreen();
                                                    }

                                                    // ready is set last, after finished and the
                                                    // countdown, so it is true only once every start
                                                    // step has run.
                                                    MapScreen.this.ready = true;
                                                }
                                            });
                                        }
                                    }, true, false);
                                }
                            }).setSpeed(100);
                        }
                    }, !shouldShowTutorial());
                }
            };
            // initialized is true only while setup waits on runAfterLoad. It is cleared just
            // before the deferred task runs, not after, so the flag is already false while the HUD
            // is being built.
            this.initialized = true;
            this.runAfterLoad(new Callback() {
                @Override
                public void perform() {
                    MapScreen.this.initialized = false;
                    task.perform();
                }
            });
        }
    }

    public void refreshIfOpen() {
        if (MapScreen.getGameEngine().isConnected()) {
            // The game state is synced only while connected; unlike refresh2, the last flag is
            // true here.
            this.saveGamestate(false, null, false, true);
        }
    }

    /**
     * Marks the territory and mini map for an update; the territory task runs it once no player in
     * view is busy, and clears the mark when the update reports back.
     */
    public void markPendingSave() {
        this.territoryUpdatePending = true;
    }

    /**
     * Adds the deformation to the map from the loader's task queue, and redraws it once the map
     * has drawn it into its chunks.
     */
    public void addDeformation(final Deformation deformation) {
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
            @Override
            public void perform() {
                map.addDeformation(deformation, new Callback() {
                    @Override
                    public void perform() {
                        PrivabexEngineCoreLoader.getInstance().redraw(deformation);
                    }
                });
            }
        });
    }

    /**
     * A point counts as inside when the 1 px rectangle at it is occupied (see isAreaOccupied).
     */
    public boolean isInsideViewport(Position position, boolean checkPlayers) {
        return isAreaOccupied(new Rectangle(position.getRoundedX(), position.getRoundedY(), 1, 1), checkPlayers);
    }

    /**
     * The camera of the current map screen.
     */
    public static Camera getCamera() {
        return getInstance().camera;
    }

    /**
     * On a touch screen the characters' hit areas are enlarged so a finger can hit them.
     */
    public static boolean isEnlargedHitAreas() {
        return getEngineConfig().touchMode;
    }

    /**
     * With placeholder assets the player images are collapsed into the placeholder and are not
     * loaded one by one.
     */
    public static boolean isCollapseImages() {
        return getEngineConfig().usePlaceholderAssets;
    }
}
