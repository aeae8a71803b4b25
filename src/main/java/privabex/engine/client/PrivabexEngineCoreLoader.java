/*
 * Runs one game session through a single eagerly created instance. setPlatform and setConfig each
 * accept one value, setCanvas and setupViewport build the camera and sprite renderer, and
 * startEngine installs a fixed-step main loop whose steps call renderFrame. renderFrame collects
 * windows, overlays, the home screen or map screen and scene drawables into a render batch, runs
 * queued MapScreen tasks and cross-thread callbacks, then hands everything to the renderer.
 * Pointer handlers hit-test the renderer's tracked drawables in screen coordinates and pass
 * unclaimed input to the current map screen. Map switches take mapLock with loadingMap set, column
 * wipes are sequenced through DeferredTask completions, and per-user client states, purchase
 * exclusives and cookie-held credentials make up the local state the sync, login and logout paths
 * read and refill.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.ambush.AmbushSession;
import privabex.engine.client.ambush.EnemyEncounter;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.AmmoCount;
import privabex.engine.client.domain.entity.ClientState;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.IAPExclusive;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.entity.PersistenceTracker;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.command.ConfigurationGetRequest;
import privabex.engine.client.domain.message.command.ConfigurationGetResponse;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.domain.message.command.GamestateUpdateResponse;
import privabex.engine.client.domain.message.command.UserGetInAppPurchasesRequest;
import privabex.engine.client.domain.message.command.UserGetInAppPurchasesResponse;
import privabex.engine.client.domain.message.command.UserSaveInAppPurchaseRequest;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.ActionEvent;
import privabex.engine.client.event.model.DelayEvent;
import privabex.engine.client.event.model.NoticeEvent;
import privabex.engine.client.event.model.TrafficEvent;
import privabex.engine.client.event.worker.WorkerMessageEvent;
import privabex.engine.client.integration.facebook.FacebookLoginFlowAbstract;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.ExceptionReporter;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBridge;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.social.SocialBridge;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.ui.dialog.DialogManager;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.CharBuilderUtils;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.snapshot.SnapshotFormat;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.FadingOverlay;
import privabex.engine.client.camera.StatusLabel;
import privabex.engine.client.ui.dashboard.GearSelector;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.progress.HomeScreen;
import privabex.engine.client.progress.ProgressBar;
import privabex.engine.client.transition.ColumnWipe;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.worker.message.fromworker.MouseCursorSetMessage;

/**
 * Central coordinator of a game session: owns the main loop, rendering,
 * pointer and key input, map switching and the locally tracked client state.
 */
public class PrivabexEngineCoreLoader {
    
    /**
     * Cursor kinds that setMouseCursor wraps in a MouseCursorSetMessage and that onMouseCursorSet
     * passes to the platform.
     */
    public enum MouseCursor {
        NORMAL, CROSSHAIRS, PROGRESS
    }
    
    /**
     * Key actions that onKeyEvent forwards to the current map screen. The four directions each
     * come as a pressed and released pair; the remaining keys arrive as one event each.
     */
    public enum KeyEvent {
        UP_PRESSED, UP_RELEASED, DOWN_PRESSED, DOWN_RELEASED, 
        LEFT_PRESSED, LEFT_RELEASED, RIGHT_PRESSED, RIGHT_RELEASED, 
        P, ENTER, ESCAPE
    }
    
    /**
     * Three-character tag built from character codes when the class loads; isAppPlatform compares
     * it with the configured container to decide whether the client runs as an app.
     */
    public static final String platformTag = new String(new char[]{(char) (int) Math.abs(97.0), (char) (int) Math.abs(112.0),
            (char) (int) Math.abs(112.0F)});
    
    /**
     * Static flag read by isDebugMode and isDebugOrTestMode; it is private and no method of this
     * class assigns it, so it keeps its default false.
     */
    private static boolean debugMode;
    
    /**
     * The one instance every static accessor goes through; it is created in the static
     * initializer, so getInstance returns it from the first use of the class on.
     */
    private static PrivabexEngineCoreLoader instance;
    
    /**
     * Public static id read by trackSessionState: when set and the client info carries the
     * required capability, an extra ASM state pairing the platform version with this id is
     * recorded.
     */
    public static String secondaryUserId;
    
    static {
        new String(new char[]{(char) (int) Math.abs(98.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(111L),
                (char) (int) Math.abs(119.0F), 's', 'e', (char) (int) Math.abs(114.0F)});
        // The private constructor does nothing, so the instance starts with the declared field
        // defaults; platform, config, canvas and viewport come later through their setters, and
        // most accessors dereference them without checks.
        instance = new PrivabexEngineCoreLoader();
    }
    
    /**
     * Set true by the wipe's cover callback in startWipe and back to false by completeWipe just
     * before its task completes; startWipe's error message and isSplashShown report it.
     */
    private boolean shownSplash;
    
    /**
     * Engine configuration, accepted once by setConfig; a second call throws, so the value never
     * changes after start-up.
     */
    private EngineConfig platformConfig;
    
    /**
     * Platform services (images, sound, network, worker host, message queue); accepted once by
     * setPlatform, which throws on a second call.
     */
    private PlatformBridge platformBridge;
    
    /**
     * Drawing surface given by setCanvas; setupViewport translates it and builds the renderer on
     * it, so setCanvas has to come first.
     */
    private ICanvas canvas;
    
    /**
     * Null until setupViewport runs; renderFrame and both pointer handlers call it without a null
     * check, so they depend on the viewport having been set up.
     */
    private SpriteRenderer renderer;
    
    /**
     * Camera made by setupViewport. getViewportBounds tolerates null, getViewportWidth and
     * getViewportHeight throw IllegalStateException, while getViewportX, getViewportY and the
     * redraw helpers dereference it directly.
     */
    private Camera viewport;
    
    /**
     * Holder of the current profile; setProfile replaces it with a new holder each time, and
     * building a holder fires a NoticeEvent and resets the multiplayer sessions.
     */
    ProfileHolder playerProfile;
    
    /**
     * While its value is true the main loop still consumes accumulated time but skips renderFrame,
     * so nothing is drawn and neither queued MapScreen tasks nor pending callbacks run.
     */
    ValueHolder<Boolean> paused = new ValueHolder<>(Boolean.FALSE);
    
    /**
     * Wipe in progress: set by startWipe, released and cleared by the wipe's own game loop once it
     * reports finished. startWipe throws while it is non-null, so at most one wipe exists at a
     * time.
     */
    private ColumnWipe splashScreen;

    /**
     * The notice window the configuration load shows while the game starts offline.
     */
    FramedWindow noticeWindow;
    
    /**
     * Loading progress bar created by startEngine unless the loading screen is skipped; every
     * frame requests its redraw and adds it to the batch.
     */
    ProgressBar gameMenu;
    
    /**
     * This instance answers getModalWindow and forEachWindow in the pointer handlers and
     * getWindowManager, whereas renderFrame, window closing, scrolling and dragging go through
     * WindowManager.getInstance().
     */
    private WindowManager windowManager = new WindowManager();
    
    HintManager hintManager;
    
    /**
     * Press recorded by onPointerDown per pointer id; onPointerMove updates its current position
     * and onPointerUp removes it, so an entry lives from press to release of that pointer.
     */
    private Map<Integer, CachedClick> cachedClicks = new HashMap<>();
    
    /**
     * Monitor that setMapInstance holds while it replaces currentMap and that getMapScreen takes
     * to read it, so a reader waits for a switch in progress.
     */
    private Object mapLock = new Object();
    
    /**
     * Map screen being played; input goes to it, renderFrame draws it in web mode and updates its
     * entities after each render. Null before the first map and while setMapInstance is loading.
     */
    MapScreen currentMap;
    
    /**
     * When non-null, renderFrame draws this screen instead of currentMap and getMapScreen returns
     * it before consulting currentMap.
     */
    MapScreen pendingMap;
    
    /**
     * Set once startMainLoop hands the loop to the platform; it prevents a second installation and
     * is what isReady reports.
     */
    private boolean mainLoopStarted;
    
    /**
     * True from the start of enterGame until its ready callback has finished; a second enterGame
     * meanwhile throws IllegalStateException.
     */
    private boolean enteringGame;
    
    /**
     * Label created on the first frame that has a platform status message and reused afterwards,
     * with its text replaced each frame.
     */
    private StatusLabel stateRenderer;
    
    /**
     * Callbacks queued by enqueueTask, possibly from other threads; every access synchronizes on
     * the list itself, and renderFrame or flushPending drain it.
     */
    private List<Callback> pendingTasks = new ArrayList<>();
    
    /**
     * Public flag that, like web mode, lets pointer events through; with both false the pointer
     * handlers ignore input.
     */
    public boolean engineDebugMode;
    
    /**
     * True only while setMapInstance holds mapLock building a map, cleared in a finally block;
     * isLoading, isBusy and getMapScreen read it without the lock.
     */
    private boolean loadingMap;
    
    /**
     * One-way flag set by setGameOver; once set, trackSessionState records an RTD state for the
     * user.
     */
    private boolean gameOver;
    
    ShopItems shopItems;
    
    boolean languageFilterEnabled;
    
    HomeScreen homeScreen;
    
    /**
     * Package-visible map from gang instance to its ambush session, for use by other classes of
     * this package.
     */
    Map<EnemyGangInstance, AmbushSession> enemyGangs = new HashMap<>();
    
    /**
     * One TrackedEntity per encounter variant, created lazily by getTrackedEntity; onLogin resets
     * all of them after rebuilding the map for a new profile.
     */
    private Map<EnemyEncounter.EncounterVariant, TrackedEntity> trackedEntities = new HashMap<>();
    
    /**
     * Names collected from the log history by requestUserNames; isUserNamesLoaded is true once it
     * holds at least one.
     */
    List<String> userNames;
    
    boolean userNamesRequested;
    
    boolean userNamesSent;
    
    /**
     * Client states per user id, kept in insertion order; writers and multi-step readers
     * synchronize on this map. addClientState allows repeated state ids, so callers that want one
     * entry test hasClientState first.
     */
    private Map<Long, List<ClientState>> clientStates = new HashMap<>();
    
    Set<String> knownUsers = new HashSet<String>();
    
    /**
     * Ids of arrests applied to this profile that the next game-state save reports to the server;
     * the save removes those the server took.
     */
    Set<String> arrestIds = new HashSet<String>();
    
    boolean highScoreEnabled;
    
    long lastUpdateTime;
    
    boolean sessionStarted;
    
    /**
     * Websocket support reported by the detection callback; false until the callback answers and,
     * because launchSession skips detection offline, false for an offline session.
     */
    private boolean websocketsSupported;
    
    boolean webMode;
    
    private boolean shopLoaded;
    
    /**
     * Mirrors websocketsSupported: the detection callback sets both from the same result.
     */
    private boolean realtimeAvailable;
    
    boolean fastMode;
    
    /**
     * Becomes true when any TrafficEvent reaches the handler setupViewport subscribes; nothing
     * here sets it back.
     */
    boolean cheatEnabled;
    
    /**
     * Recomputed for every fixed step: true when the game is running and more than one further
     * step of time is still owed, and passed to renderFrame as its skipBackground argument.
     */
    private boolean skipFrame;
    
    /**
     * Set when the worker host's pending count exceeds 80% of its queue size; while set the main
     * loop returns early until that backlog reaches zero.
     */
    private boolean throttled;
    
    /**
     * Wall-clock start of the play clock in milliseconds; zero means not started, in which case
     * getElapsedTime returns zero, and updatePlayTime sets it only while it is zero.
     */
    long startTime;
    
    boolean musicDisabled;
    
    private boolean multiplayerEnabled;
    
    /**
     * Drawables added from outside the map screen (banners, arrows, placement helpers); each frame
     * adds them to the batch until removeDrawable takes them out.
     */
    private List<Drawable> sceneDrawables = new ArrayList<>();
    
    private FacebookLoginFlowAbstract.FacebookLoginInfo facebookLoginInfo;
    
    private List<AbstractPlayer> players = new ArrayList<>();
    
    private List<Drawable> drawQueue = new ArrayList<>();
    
    /**
     * Array reused for the renderer's redraw list; renderFrame grows it whenever drawQueue reaches
     * its length, so one slot after the last entry is always free for the null end marker.
     */
    private Drawable[] _drawBuffer = new Drawable[1000];

    /**
     * Frame-local copy of pendingTasks, so the callbacks run without holding that list's lock and
     * any task they enqueue waits for the next frame.
     */
    private List<Callback> toDo = new ArrayList<>();
    
    /**
     * MapScreen tasks that renderFrame executes once per frame until each reports done, then
     * removes.
     */
    private List<MapScreen.Task> actions = new ArrayList<>();
    
    /**
     * Purchase exclusives owned by the current user: filled from the server after login, from the
     * stored local state for user id zero, cleared on logout; hasNineLives and hasIapExclusive
     * scan it.
     */
    private Set<IAPExclusive> iapExclusives = new HashSet<IAPExclusive>();
    
    /**
     * Purchase save requests found in the stored local state of an unregistered user (id zero),
     * exposed through getPurchaseRequests.
     */
    private List<UserSaveInAppPurchaseRequest> purchaseRequests = new ArrayList<>();
    
    /**
     * Either this flag or tutorialDone being true stops canSyncGameState from allowing a sync.
     */
    private boolean inTutorial;
    
    boolean tutorialDone;
    
    boolean offlineMode;
    
    /**
     * Frame rate measured by the main loop from consecutive platform ticks; it starts at 60 and
     * controls how much time each loop call adds to the accumulator.
     */
    private float fps = 60.0F;
    
    /**
     * Window visitor built on the first frame and reused for all later frames instead of
     * allocating one per frame.
     */
    private Mapper<Widget, Boolean> _windowDrawer;
    
    
    /**
     * Only the static initializer calls this, so exactly one instance exists.
     */
    private PrivabexEngineCoreLoader() {
        
    }
    
    /**
     * @return the singleton instance
     */
    public static PrivabexEngineCoreLoader getInstance() {
        return instance;
    }
    
    /**
     * Asks the comet sender to connect and, when its callback answers, stores the result as both
     * websocket support and realtime availability. The answer arrives asynchronously, so both
     * flags stay false until then; retry only affects the statistics.
     */
    final void detectWebsockets(boolean retry) {
        Log.warn(new String(new char[]{'D', (char) (int) Math.abs(101L), 't', 'e', 'c',
                (char) (int) Math.abs(116L), (char) Math.abs(105), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), 'w', (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(98L), (char) (int) Math.abs(115.0), 'o', 'c', (char) Math.abs(107),
                (char) (int) Math.abs(101.0F), (char) Math.abs(116), (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(117.0),
                (char) (int) Math.abs(112L), (char) Math.abs(112), 'o', (char) Math.abs(114),
                (char) (int) Math.abs(116L)}));
        System.currentTimeMillis();
        CometMessageSender.getInstance().connect(new CallbackParam<Boolean>() {
            @Override
            public void perform(Boolean supported) {
                // Both flags come from the same boolean, so a later reader sees websockets and
                // realtime either both available or both not.
                PrivabexEngineCoreLoader.this.setWebsocketsSupported(supported);
                Log.warn(new String(new char[]{(char) (int) Math.abs(87.0),
                        (char) (int) Math.abs(101L), 'b', (char) (int) Math.abs(115.0), 'o',
                        (char) (int) Math.abs(99.0), 'k', (char) Math.abs(101), 't', 's', (char) (int) Math.abs(32.0),
                        (char) Math.abs(115), (char) Math.abs(117), (char) (int) Math.abs(112L),
                        (char) (int) Math.abs(112L), 'o', (char) (int) Math.abs(114L), 't', 'e',
                        (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0)})
                        + supported);
                PrivabexEngineCoreLoader.this.setRealtimeAvailable(supported);
                // Only a success reached on a retry is counted, giving a statistic of clients that
                // needed a second attempt.
                if (PrivabexEngineCoreLoader.this.isWebsocketsSupported() && retry) {
                    Stats.increment(Stats.StatsResource.WEBSOCKETS_DETECTED_AFTER_RETRYING);
                }
            }
        }, true);
    }
    
    /**
     * Sound, config, client info and platform accessors all go through the singleton and
     * dereference its platform or config, so they need setPlatform and setConfig to have run.
     */
    public static SoundManager getSoundManager() {
        return instance.getPlatformBridge().getSoundManager();
    }
    
    public static String getClientInfo() {
        return getConfig().clientInfo;
    }
    
    public static EngineConfig getConfig() {
        return instance.getEngineConfig();
    }
    
    public static PlatformBridge getPlatform() {
        return instance.getPlatformBridge();
    }
    
    /**
     * Builds one frame: collects windows, the shade, the progress bar, the wipe, the home screen
     * or map screen, scene drawables and the status label into the batch in that order, runs due
     * MapScreen tasks and queued callbacks, then renders and updates the map's entities.
     */
    private void renderFrame(boolean skipBackground) {
        SpriteRenderer.RenderBatch batch = renderer.getBatch();
        // skipBackground is the main loop's skipFrame, true while it is working through a backlog
        // of steps.
        batch.prepare(skipBackground);
        
        // Refilled below by the map screen's collectDrawables, so the list only ever holds the
        // players of the frame being built.
        players.clear();
        
        // Lets the window manager apply its pending changes before its windows are visited for
        // this frame.
        WindowManager.getInstance().processPending();
        if (_windowDrawer == null) {
            _windowDrawer = new Mapper<Widget, Boolean>() {
                
                @Override
                public Boolean perform(Widget window) {
                    // While the home screen shows, only blocking or modal windows are drawn over
                    // it; every other window is left out of the batch for that frame.
                    if (PrivabexEngineCoreLoader.this.isHomeScreenVisible() && !(window.isBlocking() || window.isModal())) {
                        return false;
                    }
                    batch.addVisible(window);
                    return false;
                }
                
            };
        }
        WindowManager.getInstance().forEachWindow(_windowDrawer);
        
        // The shade advances one step per frame before it is added, so its fade progresses at the
        // frame rate.
        FadingOverlay topWindow = WindowManager.getInstance().getShade();
        if (topWindow != null) {
            topWindow.advance();
            batch.addVisible(topWindow);
        }
        
        if (this.gameMenu != null) {
            this.gameMenu.requestRedraw();
            batch.addVisible(gameMenu);
        }
        
        if (this.splashScreen != null) {
            // A finished wipe is drawn through the direct redraw list rather than the batch; an
            // unfinished one is added to the batch and started again on every frame.
            if (this.splashScreen.isFinished()) {
                drawQueue.add(this.splashScreen);
            }
            else {
                batch.addVisible(splashScreen);
                splashScreen.start();
            }
        }
        // The home screen's seven drawables are added only when the configuration does not place
        // the home screen outside the engine; their animations are released afterwards on each
        // such frame.
        if (this.isHomeScreenVisible() && !getEngineConfig().externalHomeScreen) {
            batch.addVisible(homeScreen.backgroundDrawable);
            batch.addVisible(homeScreen.logoDrawable);
            batch.addVisible(homeScreen.bannerDrawable);
            batch.addVisible(homeScreen.forumLinkDrawable);
            batch.addVisible(homeScreen.settingsButton);
            batch.addVisible(homeScreen.monthList);
            batch.addVisible(homeScreen.allTimeList);
            homeScreen.releaseAnimations();
        }
        else if ((isWebMode() && this.currentMap != null) || (pendingMap != null)) {
            MapScreen screen = pendingMap;
            if (screen == null) {
                screen = currentMap;
            }
            screen.collectDrawables(batch, players, drawQueue);
        }
        
        // addDrawable and removeDrawable change this list under the same lock, so iteration cannot
        // interleave with them.
        synchronized (sceneDrawables) {
            for (Drawable drawable : sceneDrawables) {
                batch.addVisible(drawable);
            }
        }
        
        // The platform returns null when it has no status to show, in which case no label is
        // drawn.
        String statusMessage = platformBridge.getStatusMessage();
        if (statusMessage != null) {
            if (stateRenderer == null) {
                stateRenderer = new StatusLabel();
            }
            stateRenderer.setText(statusMessage);
            batch.addVisible(stateRenderer);
        }
        
        // Each task executes once per frame until it reports done; the done check comes first, so
        // a finished task is removed without running again.
        if (!actions.isEmpty()) {
            Iterator<MapScreen.Task> it = actions.iterator();
            while (it.hasNext()) {
                MapScreen.Task a = it.next();
                if (a.isDone()) {
                    it.remove();
                }
                else {
                    a.execute();
                }
            }
        }
        
        // run the tasks queued from other threads
        synchronized (pendingTasks) {
            if (!pendingTasks.isEmpty()) {
                // The swap happens under the lock, but the callbacks themselves run below after it
                // is released.
                toDo.clear();
                toDo.addAll(pendingTasks);
                pendingTasks.clear();
            }
        }
        // Tasks run in the order they were queued.
        while (!toDo.isEmpty()) {
            toDo.remove(0).perform();
        }
        
        // Grown when the queue fills the whole array, leaving room for the end marker: with 1000
        // queued entries the array becomes 1001 long.
        if (_drawBuffer.length <= drawQueue.size()) {
            _drawBuffer = new Drawable[drawQueue.size() + 1];
        }
        this.drawQueue.toArray(_drawBuffer);
        // toArray fills the front only, and older entries can sit beyond it from earlier frames,
        // so the null marks where this frame's list ends.
        _drawBuffer[drawQueue.size()] = null;
        // Cleared once copied, so redraw requests apply to exactly one frame.
        this.drawQueue.clear();
        // The current map and its player are passed when a map exists and null otherwise, even
        // when a pending map was drawn above.
        renderer.render(batch, players, this.currentMap != null ? this.currentMap.getMap() : null, currentMap != null ? currentMap.getPlayer() : null, _drawBuffer);
        if (this.currentMap != null) {
            // Entities are updated after the frame is rendered, so the next frame shows their new
            // state.
            currentMap.updateEntities();
        }
    }

    /**
     * Applies a mouse cursor change requested through a worker message.
     * @param msg
     */
    private void onMouseCursorSet(MouseCursorSetMessage msg) {
        // setMouseCursor reaches here indirectly: the worker message subscriber that startEngine
        // registers passes each MouseCursorSetMessage to this method.
        PlatformBridge extension = getPlatform();
        extension.setCursor(msg.getType());
    }

    public static boolean isMobile() {
        return getConfig().mobile;
    }
    
    public static boolean isEmbedded() {
        return getConfig().embedded;
    }

    /**
     * On mobile the engine renders 800 pixels wide whatever the screen width, and the result is
     * scaled to the screen.
     */
    public static boolean isScaledViewport() {
        // Scaled rendering is tied to the mobile flag alone.
        return isMobile();
    }
    
    /**
     * Replaces the current map screen with one built on the map instance
     * supplied by the given loader.
     * @param mapLoader creates the new map instance
     */
    public final void setMapInstance(Supplier<MapInstanceAbstract> mapLoader) {
        
        Log.info(new String(new char[]{'S', 'e', (char) (int) Math.abs(116L),
                (char) Math.abs(116), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 'g', ' ',
                (char) (int) Math.abs(110.0), (char) Math.abs(101), 'w', ' ', 'g', (char) (int) Math.abs(97.0), 'm',
                (char) Math.abs(101), (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(110L),
                (char) (int) Math.abs(115.0), (char) Math.abs(116), (char) (int) Math.abs(97.0F), (char) Math.abs(110),
                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101L)}));
        
        // A load already in progress is only logged; the call then goes on to take mapLock.
        if (loadingMap) {
            Log.warn(new String(new char[]{(char) (int) Math.abs(84L),
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(115.0F), 'w', (char) (int) Math.abs(105L), 't', (char) (int) Math.abs(99.0),
                    (char) Math.abs(104), (char) (int) Math.abs(32.0), (char) (int) Math.abs(109L), 'a',
                    (char) Math.abs(112), ' ', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111L), 'c',
                    (char) Math.abs(107), (char) (int) Math.abs(32L), (char) (int) Math.abs(119L),
                    (char) (int) Math.abs(97.0), 's', (char) Math.abs(32), (char) (int) Math.abs(104L),
                    (char) Math.abs(101), (char) (int) Math.abs(108.0), (char) (int) Math.abs(100.0),
                    (char) (int) Math.abs(32L), 'w', 'h', (char) (int) Math.abs(105L), (char) (int) Math.abs(108L),
                    (char) Math.abs(101), ' ', 't', (char) Math.abs(114), (char) (int) Math.abs(121.0), 'i',
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), 't',
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), 'e', 't',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0), 'e', (char) (int) Math.abs(119.0),
                    (char) (int) Math.abs(32.0F), 'g', (char) Math.abs(97), 'm', 'e', (char) Math.abs(32),
                    (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0),
                    (char) Math.abs(97), (char) (int) Math.abs(110.0F), (char) Math.abs(99), (char) Math.abs(101),
                    (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0), 'p', 'o', 's',
                    (char) (int) Math.abs(115.0), 'i', 'b', (char) (int) Math.abs(108L), (char) (int) Math.abs(101L),
                    (char) Math.abs(32), (char) (int) Math.abs(100.0), (char) (int) Math.abs(101L), 'a',
                    (char) (int) Math.abs(100.0), 'l', 'o', 'c', (char) (int) Math.abs(107L)}));
        }
        
        synchronized (mapLock) {
            // Set inside the lock and cleared in the finally block, so it drops back to false even
            // when the loader or image registration throws.
            loadingMap = true;
            try {
            // The old screen is released before the new map is built, so during loading currentMap
            // is null and isGameSuspended and getMapInstance treat the game as having no map.
            if (currentMap != null) {
                currentMap.release();
                currentMap = null;
                // Pending persistence entries are discarded except those of the current profile;
                // this reads playerProfile, so a profile must have been set before the first map
                // switch that has an old map.
                PersistenceTracker.PendingRegistry.discardPendingExcept(playerProfile.profile);
            }
            // The supplier runs while mapLock is held, so getMapScreen callers wait for it to
            // finish.
            MapInstanceAbstract created = mapLoader.perform();
            // The built-in (old) map takes the backwards-compatible image set, which the image manager
            // accepts only for LEGACY_MAP_NAME; every other map registers its images by metadata.
            if (created.getMetadata().mapName.equals(GameConstants.LEGACY_MAP_NAME)) {
                getImageManager().addMapDependentImagesOldMap(created);
            }
            else {
                getImageManager().addMapDependentImages(created.getMetadata());
            }
            // The new screen is bound to the current profile and becomes currentMap before the
            // lock is released and loadingMap clears.
            MapScreen screen = currentMap = new MapScreen(created, playerProfile.profile);
            }
            finally {
                loadingMap = false;
            }
        }
    }

    /**
     * Builds a fresh local profile with id zero, named from the Facebook login info or a random
     * fallback, holding a single gun and default settings. Nine lives come from the argument;
     * non-release builds then force 10,000,000 cash and 9 lives, and promo mode finally sets cash
     * to 2,500,000, so a non-release promo build ends with 2,500,000.
     */
    public static Profile createProfile(boolean nineLives) {
        FacebookLoginFlowAbstract.FacebookLoginInfo info = PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo();
        String ownername;
        // Facebook info is used only when it carries a display name or an email; otherwise the
        // random fallback name is built.
        if (info != null && (info.getDisplayName() != null || info.getEmail() != null)) {
            // On mobile the display name is cut before the first separator character, but only
            // when that character occurs after index 0; a name starting with it is kept whole.
            if (isMobile() && info.getDisplayName() != null) {
                ownername = info.getDisplayName();
                if (ownername.indexOf(new String(new char[]{(char) Math.abs(32)})) > 0) {
                    ownername = ownername.substring(0, ownername.indexOf(new String(new char[]{(char) (int) Math.abs(32L)})));
                }
            }
            else if (info.getDisplayName() != null) {
                ownername = info.getDisplayName();
            }
            else {
                ownername = info.getEmail();
            }
        }
        else {
            // The fallback number is Math.random() times 89999 plus 10000, truncated: 0.0 gives
            // 10000 and values just below 1.0 give 99998, so it always has five digits.
            ownername = new String(new char[]{'P', 'l', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121L),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F)})
                    + (int) (Math.random() * 89999.0 + 10000.0);
        }
        Log.info(new StringBuilder()
                .append(new String(new char[]{'C', (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(97L), 't', 'i', (char) (int) Math.abs(110L), 'g', ' ', 'n', (char) Math.abs(101),
                (char) Math.abs(119), ' ', (char) (int) Math.abs(112.0), (char) (int) Math.abs(114L), 'o', 'f',
                (char) (int) Math.abs(105L), 'l', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(119L), 'i', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0F),
                (char) Math.abs(32), 'n', (char) (int) Math.abs(97.0), (char) Math.abs(109),
                (char) (int) Math.abs(101.0), ' ', '\''})).append(ownername)
                .append(new String(new char[]{(char) Math.abs(39)})).toString());
        // The weapon set starts with one count of a single gun, and the player starts at position
        // (0, 0) facing south.
        Profile profile = new Profile(0L, ownername, 0, 0,
                new HashSet<>(Arrays.asList(new WeaponCount[]{
                    new WeaponCount(0L, WeaponType.GUN, 1)
                })), new HashSet<>(),
                null, new Position(0, 0), Orientation.SOUTH,
                new ArrayList<>(), new ArrayList<>(), 0,
                GameConstants.DEFAULT_PROFILE_SETTING,
                3, WeaponType.GUN);
        if (nineLives) {
            profile.setLives(9);
        }
        // Applied after the nine-lives check, so non-release builds get 9 lives whatever the
        // argument.
        if (!getConfig().release) {
            profile.setCash(10000000);
            profile.setLives(9);
        }
        // Applied last, so promo cash replaces the non-release amount.
        if (getConfig().promoMode) {
            profile.setCash(2500000);
        }
        return profile;
    }

    public static void onLoaderIdle() {}

    /**
     * Requests are dispatched through the platform's network manager.
     */
    public static RequestDispatcher getRequestDispatcher() {
        return getPlatform().getNetworkManager();
    }

    /**
     * True on mobile, or when the configured container equals platformTag.
     */
    public static boolean isAppPlatform() {
        return platformTag.equals(getConfig().container) || isMobile();
    }

    /**
     * Unlike isAppPlatform, any configured container counts here, whatever its value.
     */
    public static boolean hasPlatformTag() {
        return getConfig().container != null || isMobile();
    }

    /**
     * Installs the platform main loop callback once; later calls return at once. Each call of the
     * callback measures the frame rate from platform ticks and runs fixed steps of 1/60 s, each
     * rendering one frame unless the game is paused or the worker queue is backed up.
     */
    private void startMainLoop() {
        // the loop is only started once
        if (mainLoopStarted) {
            return;
        }
        Log.info(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(101.0F),
                (char) Math.abs(116), (char) Math.abs(116), 'i', 'n', 'g', (char) (int) Math.abs(32L), 'u',
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0F), 'a', 'i',
                (char) (int) Math.abs(110L), (char) Math.abs(32), (char) (int) Math.abs(103L),
                (char) (int) Math.abs(97L), 'm', (char) Math.abs(101), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(108.0F), 'o', (char) (int) Math.abs(111.0F), (char) Math.abs(112)}));
        // The callback keeps its own timing state between calls: step is the fixed 1/60 s,
        // accumulator the time not yet consumed by steps.
        Callback task = new Callback() {
        	
        	float step = 1f/60f;
        	
        	float accumulator;
        	
        	// Remembers that the message queue was not ready, so each transition between not ready
        	// and ready is logged once instead of on every call.
        	boolean warnedMissing;
        	
        	// Tick count seen on the previous call; zero until the first ready call, which
        	// therefore leaves fps unchanged.
        	private int lastCount;
        	
            @Override
            public void perform() {
                // Until the platform message queue is ready nothing is measured, rendered or
                // accumulated.
                if (!getPlatform().getMessageQueue().isReady()) {
                    if (!warnedMissing) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(77.0), 'a',
                                (char) (int) Math.abs(105.0F), 'n', ' ', 'm', (char) Math.abs(111), 'd', 'u',
                                (char) (int) Math.abs(108.0F), (char) Math.abs(101), ' ', (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(115.0F), ' ', (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(108L),
                                (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(103), (char) Math.abs(32), 'u', 'n',
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(97.0), 'd', 'y', (char) Math.abs(44), ' ', 'm', 'a',
                                (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(32.0), 'l',
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(111.0), (char) Math.abs(112),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L), 'k', 'i', 'p',
                                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(105L), (char) Math.abs(110), 'g'}));
                    }
                    warnedMissing = true;
                    return;
                }
                if (warnedMissing) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(77.0), 'a',
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), ' ',
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(111.0), (char) Math.abs(100), 'u',
                            (char) Math.abs(108), (char) Math.abs(101), ' ', (char) (int) Math.abs(105.0F), 's',
                            (char) (int) Math.abs(32.0), 'n', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(108L), 'o',
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0),
                            (char) Math.abs(114), ' ', (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(103L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(97.0F),
                            'l', 'i', 'n', (char) Math.abs(103), (char) (int) Math.abs(32L), 'u',
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F),
                            (char) Math.abs(97), (char) (int) Math.abs(100L), (char) (int) Math.abs(121.0),
                            (char) Math.abs(44), (char) (int) Math.abs(32L), 'm', 'a', 'i',
                            (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(108L),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(111L), (char) Math.abs(112), ' ', 'r',
                            (char) Math.abs(101), 's', (char) (int) Math.abs(117L), 'm', (char) Math.abs(105), 'n',
                            (char) Math.abs(103)}));
                }
                warnedMissing = false;
                int currentCount = getInstance().getPlatformBridge().getCurrentTick();
                int rate = 0;
                // The tick difference is treated as milliseconds: ticks 1000 and then 1016 give
                // rate 16 and fps 62.5. The first call and an unchanged tick leave rate at 0 and
                // fps as it was.
                if ((lastCount > 0) && lastCount != currentCount) {
                    rate = currentCount - lastCount;
                    fps = (1000.0f / rate);
                }
                lastCount = currentCount;
                // A gap of more than 10000 ticks is not replayed: an unpaused map gets a
                // DelayEvent carrying the gap, and the accumulated time is discarded.
                if (rate > 10000) {
                    if (currentMap != null && !currentMap.isMapPaused()) {
                        EventSource.fire(new DelayEvent(rate));
                    }
                    accumulator = 0;
                    return;
                }
            	
                // fixed-step update: catch up on elapsed time in steps of 1/60 s
                try {
                    PrivabexEngineCoreLoader.this.skipFrame = false;
                    // The accumulator grows by one frame at the measured rate. At fps 62.5 it adds
                    // 0.016, below the step of about 0.01667, so no step runs; the next call
                    // reaches 0.032, runs one step and keeps about 0.0153.
                    accumulator += 1/fps; 
                    // Strictly greater, so time exactly equal to one step waits for the next call.
                    while (accumulator > step) {
	                    // A paused game skips the body, but the accumulator below still decreases,
	                    // so pausing does not build up a backlog.
	                    if (!PrivabexEngineCoreLoader.this.paused.value.booleanValue()) {
	                        int buffered = PrivabexEngineCoreLoader.getPlatform().getWorkerHost().getPendingCount();
	                        // The limit is 80% of the worker host's queue size, truncated: with a
	                        // queue of 100, more than 80 pending messages trigger throttling.
	                        if (buffered > (int) (PrivabexEngineCoreLoader.getPlatform().getWorkerHost().getQueueSize() * 0.8)) {
	                            // The first overload only sets the flag and returns, leaving the
	                            // accumulated time for a later call.
	                            if (!PrivabexEngineCoreLoader.this.throttled) {
	                                PrivabexEngineCoreLoader.this.throttled = true;
	                                return;
	                            }
	                        }
	                        // While throttled every call returns until the worker has no pending
	                        // messages, which then clears the flag and lets rendering resume.
	                        if (PrivabexEngineCoreLoader.this.throttled) {
	                            if (buffered != 0) {
	                                return;
	                            }
	                            PrivabexEngineCoreLoader.this.throttled = false;
	                        }
	                        // The background is skipped when the game is running and more than one
	                        // further step is owed: with about 0.04 s accumulated, 0.04 - 0.0167 =
	                        // 0.0233 exceeds one step, so this frame skips it.
	                        PrivabexEngineCoreLoader.this.skipFrame = PrivabexEngineCoreLoader.this.isGameSuspended() == false && (accumulator - step > step);
	                        PrivabexEngineCoreLoader.this.renderFrame(PrivabexEngineCoreLoader.this.skipFrame);
	                    }
                    	// Decremented for every step, paused or not.
                    	accumulator -= step;
                    }
                }
                catch (Throwable t) {
                    // Any throwable from a step is wrapped and handed to the exception reporter
                    // instead of escaping into the platform loop; the remaining accumulated time
                    // stays for the next call.
                    PrivabexEngineCoreLoader.this.handleException(new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0),
                            (char) (int) Math.abs(114L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(100L), (char) Math.abs(117), 'r',
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
                            ' ', (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(110.0), 'd',
                            (char) (int) Math.abs(101L), 'r', 'i', 'n', (char) Math.abs(103),
                            (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(112L), 'e', 'r', 'a',
                            (char) (int) Math.abs(116.0F), 'i', 'o', (char) (int) Math.abs(110.0F)}), t));
                }
            }
        };
        // The flag is set before the platform receives the loop, so isReady turns true as soon as
        // it is installed.
        this.mainLoopStarted = true;
        getPlatform().setMainLoop(task);
    }

    /**
     * True once the main loop runs, so windows and dialogs can be drawn.
     */
    public static boolean isReady() {
        return instance.mainLoopStarted;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }
    
    public static ImageManager getImageManager() {
        return getInstance().getPlatformBridge().getImageManager();
    }

    public static boolean isDebugOrTestMode() {
        // True when the static debug flag is set or the platform reports a debug build.
        return debugMode || getPlatform().isDebugBuild();
    }
    
    /**
     * Starts the wipe transition; the task completes once the wipe covers the screen.
     * 
     * @param task completed when the screen is covered
     */
    private void startWipe(DeferredTask task) {
        // Only one wipe may exist; starting another while one is set throws, with the shown-splash
        // flag and the current wipe in the message.
        if (this.splashScreen != null) {
            throw new IllegalStateException(new StringBuilder()
                    .append(new String(new char[]{'T', (char) (int) Math.abs(114L), (char) (int) Math.abs(121.0F),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0F), 't',
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0F), (char) Math.abs(115),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(116.0F), ' ', (char) Math.abs(119), (char) Math.abs(105),
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(119.0F), 'h',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L),
                    (char) Math.abs(111), (char) Math.abs(110), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(32.0), 'a', (char) Math.abs(108), (char) (int) Math.abs(114L), 'e',
                    (char) (int) Math.abs(97.0F), (char) Math.abs(100), (char) Math.abs(121),
                    (char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32.0F), '(', 'w', 'i', (char) (int) Math.abs(112.0F), 'e',
                    (char) Math.abs(32), 'r', (char) Math.abs(101), (char) (int) Math.abs(109.0), (char) Math.abs(111),
                    'v', (char) Math.abs(105), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(61L), ' '})).append(shownSplash)
                    .append(new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(119.0), 'i', 'p', (char) (int) Math.abs(101L), ' ', '=',
                    (char) (int) Math.abs(32.0F)})).append(splashScreen)
                    .append(new String(new char[]{(char) (int) Math.abs(41.0)})).toString());
        }
        Log.info(new String(new char[]{(char) (int) Math.abs(83L), 't', 'a',
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L),
                (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0), 'w', 'i', (char) (int) Math.abs(112.0),
                (char) (int) Math.abs(101.0)}));
        // The cover callback marks the splash as shown and then completes the caller's task, whose
        // then-callback does its work while the screen is covered.
        splashScreen = new ColumnWipe(new Callback() {
            @Override
            public void perform() {
                Log.info(new String(new char[]{(char) (int) Math.abs(87L), 'i',
                        (char) Math.abs(112), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0), 'v', 'e', 'r',
                        (char) (int) Math.abs(105.0F), (char) Math.abs(110), 'g', (char) Math.abs(32),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(114L),
                        (char) Math.abs(101), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F)}));
                Log.info(new String(new char[]{'W', (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(107L), (char) Math.abs(101),
                        (char) (int) Math.abs(114.0F), ' ', 'g', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(101.0), 's', 's', (char) (int) Math.abs(97.0), 'g', 'e',
                        (char) Math.abs(32), (char) Math.abs(116), 'h', (char) Math.abs(97),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), 'w', 'i',
                        (char) (int) Math.abs(112L), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(102),
                        (char) (int) Math.abs(117.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0F),
                        (char) Math.abs(121), ' ', (char) (int) Math.abs(111L), (char) (int) Math.abs(98L),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(99L), (char) (int) Math.abs(117L),
                        (char) Math.abs(114), (char) (int) Math.abs(101L), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0F), (char) Math.abs(104), 'e',
                        (char) Math.abs(32), (char) Math.abs(115), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(112.0F),
                        'r', 'o', (char) (int) Math.abs(99.0), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(101.0), 'd', (char) Math.abs(105), (char) (int) Math.abs(110.0), 'g'}));
                shownSplash = true;
                // Completing the task runs the callback registered with then, or stores the
                // completion for a then that comes later.
                task.complete();
            }
        });
        
        // A separate platform game loop polls the wipe at frame rate 16: once the wipe reports
        // finished it pauses itself and releases and clears the wipe, which lets the next
        // startWipe proceed.
        getPlatformBridge().createGameLoop(new GameLoop.LoopTask() {
            
            StringBuilder buffer = new StringBuilder();
            String lastText = new String(new char[0]);

            @Override
            public void run(GameLoop loop) {
                if (PrivabexEngineCoreLoader.this.splashScreen.isFinished()) {
                    Log.info(new String(new char[]{'W', (char) Math.abs(105),
                            (char) (int) Math.abs(112.0F), 'e', (char) Math.abs(32), (char) (int) Math.abs(105L), 's',
                            (char) (int) Math.abs(32.0), 'f', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(105L), (char) Math.abs(115), 'h', 'e', 'd',
                            (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F), 'r',
                            (char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(111L), 'v', 'i',
                            (char) (int) Math.abs(110.0), 'g'}));
                    // Pausing the loop before clearing the field stops it from running again
                    // against a null wipe.
                    loop.pause();
                    splashScreen.release();
                    splashScreen = null;
                }
                else {
                    // The buffer is emptied and refilled with the wipe's identity text on every
                    // run before it is compared with lastText.
                    buffer.delete(0, buffer.length());
                    splashScreen.appendIdentity(buffer);
                    if (!CharBuilderUtils.equalsChars(buffer, lastText)) {
                        lastText = lastText.toString();
                    }
                    // An unfinished wipe is started again on every run of this loop, as
                    // renderFrame does for each frame.
                    splashScreen.start();
                }
            }

        }).setFrameRate(16);
    }
    
    /**
     * Passes default-map metadata to loader: the current map's own metadata when it already is the
     * default map, otherwise metadata fetched from the server. It reads currentMap without a
     * check, so a map must be loaded.
     */
    private void loadDefaultMapMetadata(CallbackParam<MapMetadata> loader) {
        MapMetadata metadata = this.currentMap.getMap().getMetadata();
        String mapName = metadata.mapName;
        final String theConf = GameConstants.DEFAULT_MAP_NAME;
        if (!mapName.equals(theConf)) {
            Log.info(new String(new char[]{'L', 'o', (char) (int) Math.abs(97.0F), 'd', 'i',
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0), 'f', (char) Math.abs(97),
                    (char) (int) Math.abs(117.0), 'l', (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), 'm',
                    'a', 'p', (char) (int) Math.abs(32.0F), 'm', (char) Math.abs(101), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(100.0), (char) Math.abs(97),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0F), ' ', (char) (int) Math.abs(102.0), 'o',
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), 'g', 'a', (char) (int) Math.abs(109L),
                    (char) Math.abs(101), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0), 'e', 's',
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F), 't'}));
            // The request names the default map and carries user id -1 instead of the logged-in
            // user's id.
            final ConfigurationGetRequest request = new ConfigurationGetRequest(theConf, null);
            request.setUserId(-1L);
            getRequestDispatcher().send(request, new RequestHandler<ConfigurationGetResponse, ConfigurationGetRequest>(request, true) {
                
                @Override
                public String describeResponse(ConfigurationGetResponse response) {
                    // The loader runs inside describeResponse, when the response arrives, before
                    // the log text is returned.
                    loader.perform(response.getMetadata());
                    return new String(new char[]{'F', 'e', (char) (int) Math.abs(116L), (char) (int) Math.abs(99.0),
                            'h', (char) (int) Math.abs(101.0), (char) Math.abs(100), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F), 'f', 'a',
                            (char) (int) Math.abs(117.0F), 'l', (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(112L),
                            (char) Math.abs(32), (char) Math.abs(100), 'a', (char) (int) Math.abs(116.0),
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(32L), (char) Math.abs(102), 'o', 'r',
                            (char) Math.abs(32), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L), (char) Math.abs(97), 'r',
                            (char) Math.abs(116), ' ', 'w', (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0F),
                            (char) Math.abs(104), (char) (int) Math.abs(32.0), (char) Math.abs(110),
                            (char) Math.abs(101), 'w', ' ', 'p', (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(102.0), (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(108.0), 'e'});
                }
            });
        }
        else {
            // Already on the default map, the loader runs synchronously with no request sent.
            loader.perform(metadata);
        }
    }

    /**
     * Errors and client messages go to the platform's input device, which also serves as the
     * exception reporter.
     */
    public static void reportException(Throwable t) {
        getPlatform().getInputDevice().reportError(t);
    }

    public static void reportMessage(String log) {
        getPlatform().getInputDevice().reportClientMessage(log);
    }
    
    /**
     * Handles the release of pointer id. The map screen may consume it first; otherwise drawables
     * under the pointer are hit-tested, the click (short releases only) and release delivered,
     * dismissible windows closed, and an uncaptured tap passed to the map. Ignored unless web mode
     * or engine debug mode is on.
     */
    public void onPointerUp(boolean isDown, int x, int y, Integer id, int screenX, int screenY) {
        if (!(this.isWebMode() || this.engineDebugMode)) {
            Log.info(new String(new char[]{(char) (int) Math.abs(73.0), (char) Math.abs(103),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(105.0F),
                    (char) Math.abs(110), 'g', (char) Math.abs(32), (char) (int) Math.abs(99.0), 'l', 'i', 'c',
                    (char) (int) Math.abs(107.0F), (char) Math.abs(47), (char) (int) Math.abs(116.0), 'o', 'u',
                    (char) (int) Math.abs(99.0F), 'h', (char) (int) Math.abs(32.0F), 'u', (char) (int) Math.abs(112.0),
                    ' ', (char) (int) Math.abs(98L), (char) (int) Math.abs(101.0F), 'c', 'a',
                    (char) (int) Math.abs(117L), 's', (char) (int) Math.abs(101.0F), ' ', (char) Math.abs(101),
                    (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(105), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(101.0), (char) Math.abs(32), (char) Math.abs(105), 's', ' ',
                    (char) (int) Math.abs(110.0), (char) Math.abs(111), 't', ' ', (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(110L), 'i', (char) Math.abs(116), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(122L), 'e', (char) (int) Math.abs(100.0F)}));
        }
        else {
            // The press is removed here, so a second release for the same id finds no cached
            // press.
            CachedClick click = cachedClicks.remove(id);
            // The drawer drag state is read before the map's release handler runs, which can
            // change it.
            boolean drawerOpen = this.currentMap != null && this.currentMap.getGearSelector() != null && currentMap.getGearSelector().isDragging();
            // handleTapRelease may set this flag; its value is then passed on to handleTap.
            ValueHolder<Boolean> flag = new ValueHolder<>(Boolean.FALSE);
            // When the map's release handler returns true the release is fully consumed and
            // nothing below runs.
            if (!(this.currentMap != null && currentMap.handleTapRelease(x, y, id, click, flag))) {
                // Non-positive screen coordinates fall back to x and y, the opposite of
                // onPointerDown, which prefers positive screen coordinates.
                if (screenX<=0) screenX =x;
                if (screenY<=0) screenY =y;
                
                // the step reached is reported if the handler fails
                int step = 0;
                try {
                    // A movement of more than 5 pixels on either axis counts as a drag: a delta of
                    // (3, 6) is a drag, (5, 5) is not. A drag still gets the release but no click.
                    boolean large = Math.abs(click.getDeltaX()) > 5 || Math.abs(click.getDeltaY()) > 5;
                    step=1;
                    // The modal window at release time decides below which candidates may receive
                    // the click and whether the map gets the tap.
                    Widget original = windowManager.getModalWindow();

                    step=2;
                    final List<Drawable.Hittable> candidates = new ArrayList<>();
                    // Hit box in screen space is the drawable's position plus its bounds offset
                    // minus the viewport origin, inclusive on every edge: at x 500 with bounds
                    // offset 10 and width 40, and the viewport at x 300, it spans 210 to 250.
                    for (final Drawable.Hittable candidate : this.renderer.getTrackedDrawables()) {
                        // an open drawer takes clicks outside its click area as well
                        boolean include = candidate.getBounds() != null && 
                                ((screenX >= candidate.getX() + 
                                        candidate.getBounds().getMinX2() - getViewportX()) &&
                                (screenX <= candidate.getX() + 
                                candidate.getBounds().getMinX2() + candidate.getBounds().getWidth() - getViewportX()) &&
                               (screenY >= candidate.getY() + 
                                candidate.getBounds().getMinY2() - getViewportY()) && 
                               (screenY <= candidate.getY() + 
                                candidate.getBounds().getMinY2() + candidate.getBounds().getHeight() - getViewportY())
                                || candidate instanceof GearSelector && currentMap.getGearSelector().isDragging());
                        if (include) {
                            candidates.add(candidate);
                        }
                    }

                    Drawable.Hittable clicked = null;
                    int a = -1;
                    int b = -1;
                    boolean captured = false;
                    step=3;
                    if (!candidates.isEmpty()) {
                        int i = -1;
                        try {
                            // Candidates are sorted by depth and then tried from the end of the
                            // list, so the one the sort places last gets the first chance.
                            SpriteRenderer.sortByDepth(candidates);
                            for (i = candidates.size() - 1; i >= 0; i--) {
                                try {
                                    clicked = candidates.get(i);
                                    // a and b are the pointer position relative to the drawable's
                                    // own origin on screen, the coordinates the click and release
                                    // handlers receive.
                                    a = screenX - (clicked.getX() - getViewportX());
                                    b = screenY - (clicked.getY() - getViewportY());
                                    Log.info(new String(new char[]{(char) (int) Math.abs(67.0),
                                            (char) (int) Math.abs(108.0F), 'i', (char) (int) Math.abs(99.0), 'k',
                                            (char) (int) Math.abs(97.0F), (char) Math.abs(98),
                                            (char) (int) Math.abs(108.0), 'e', ' ', (char) (int) Math.abs(99.0F),
                                            'l', 'i', 'c', (char) Math.abs(107), (char) (int) Math.abs(32.0), 'u',
                                            'p', (char) Math.abs(32), (char) (int) Math.abs(40L), 'r', 'e', 'l',
                                            (char) (int) Math.abs(97.0), 't', 'i', (char) (int) Math.abs(118.0F),
                                            (char) (int) Math.abs(101.0), ' ', 'c', (char) Math.abs(111),
                                            (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
                                            (char) (int) Math.abs(100L), (char) (int) Math.abs(115.0),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L),
                                            (char) Math.abs(32)}) + a + new String(new char[]{(char) Math.abs(47)})
                                            + b + new String(new char[]{(char) Math.abs(44), (char) Math.abs(32),
                                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(118L), 'e',
                                            (char) (int) Math.abs(110L), 't', (char) (int) Math.abs(32.0F),
                                            (char) Math.abs(61), (char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(91.0)}) + screenX
                                            + new String(new char[]{(char) (int) Math.abs(47L)}) + screenY
                                            + new String(new char[]{(char) (int) Math.abs(93.0F),
                                            (char) (int) Math.abs(44L), ' ', 'v', (char) Math.abs(105),
                                            (char) Math.abs(101), (char) (int) Math.abs(119.0),
                                            (char) (int) Math.abs(112L), (char) (int) Math.abs(111.0F), 'r',
                                            (char) Math.abs(116), (char) (int) Math.abs(32.0), '=',
                                            (char) (int) Math.abs(32.0F), '['}) + getViewportX()
                                            + new String(new char[]{(char) (int) Math.abs(47.0)}) + getViewportY()
                                            + new String(new char[]{(char) (int) Math.abs(93.0F),
                                            (char) (int) Math.abs(41.0), (char) (int) Math.abs(58.0), ' ', '['})
                                            + clicked
                                            + new String(new char[]{' ', 'a', 't', (char) (int) Math.abs(32L)})
                                            + clicked.getX() + new String(new char[]{(char) (int) Math.abs(47.0)})
                                            + clicked.getY() + new String(new char[]{(char) (int) Math.abs(93L)}));
                                    // Skipped are plain world drawables while a map is in play
                                    // with no menu or home screen, and, while a modal window is
                                    // open, anything other than it that is not a widget deeper
                                    // than it: with the modal at depth 5, a widget at depth 6 is
                                    // tried and one at depth 5 is not.
                                    if (!(clicked instanceof Widget) && !(clicked instanceof GearSelector)
                                            && !(clicked instanceof WeaponSelectPanel) && !isHomeScreenVisible()
                                            && currentMap != null && !currentMap.isMenuOpen()
                                            || original != null && !clicked.equals(original)
                                            && (!(clicked instanceof Widget) || ((Widget) clicked).getDepth() <= original.getDepth())) {
                                        continue;
                                    }
                                    // Clicks go only to short releases; a drag never triggers
                                    // onClick.
                                    if (!large) {
                                        Log.info(new String(new char[]{(char) (int) Math.abs(84L),
                                                (char) (int) Math.abs(114.0F), (char) Math.abs(101), 'a', 't',
                                                (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0F),
                                                (char) (int) Math.abs(32.0), 'a', 's', (char) (int) Math.abs(32.0),
                                                'c', (char) (int) Math.abs(108L), (char) (int) Math.abs(105L),
                                                (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0F),
                                                (char) Math.abs(32), '(', (char) Math.abs(110),
                                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0F),
                                                (char) Math.abs(32), (char) Math.abs(100),
                                                (char) (int) Math.abs(114L), (char) Math.abs(97), 'g',
                                                (char) (int) Math.abs(41L)}));
                                        captured = clicked.onClick(a, b);
                                    }
                                    // Pressables receive the release even for a drag, so a pressed
                                    // state is always cleared.
                                    if (clicked instanceof Drawable.Pressable) {
                                        ((Drawable.Pressable) clicked).onRelease(a, b);
                                    }
                                    // The search stops at the first drawable whose click handler
                                    // reports the click handled; otherwise the next candidate is
                                    // tried.
                                    if (captured) {
                                        Log.info(new String(new char[]{(char) (int) Math.abs(67.0F),
                                                (char) (int) Math.abs(108.0F), 'i', 'c', (char) (int) Math.abs(107L),
                                                (char) Math.abs(97), 'b', (char) (int) Math.abs(108.0),
                                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 'h', 'a',
                                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0), 'l',
                                                (char) (int) Math.abs(101.0F), (char) Math.abs(100),
                                                (char) (int) Math.abs(32L), (char) (int) Math.abs(116L),
                                                (char) (int) Math.abs(104.0), (char) Math.abs(101),
                                                (char) (int) Math.abs(32L), (char) (int) Math.abs(99L), 'l', 'i',
                                                (char) (int) Math.abs(99L), (char) Math.abs(107)}));
                                        break;
                                    }
                                }
                                catch (Exception e) {
                                    // A failure for one candidate is rethrown with the candidate
                                    // list, index, current drawable and handled state; the
                                    // enclosing handlers wrap it again with more context.
                                    throw new RuntimeException(new String(new char[]{'E',
                                            (char) (int) Math.abs(114.0F), 'r', (char) Math.abs(111),
                                            (char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(105.0), 'n',
                                            ' ', 'c', (char) (int) Math.abs(108L), (char) Math.abs(105), 'c',
                                            (char) Math.abs(107), (char) (int) Math.abs(32.0F), 'u', 'p', ' ',
                                            (char) (int) Math.abs(104.0), (char) (int) Math.abs(97L),
                                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0),
                                            (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(114.0),
                                            (char) (int) Math.abs(32.0), (char) Math.abs(100),
                                            (char) (int) Math.abs(117.0F), 'r', (char) (int) Math.abs(105L),
                                            'n', (char) (int) Math.abs(103.0), ' ', 'l', 'o',
                                            (char) Math.abs(111), (char) (int) Math.abs(112.0),
                                            (char) (int) Math.abs(44L), ' ', (char) Math.abs(99),
                                            (char) (int) Math.abs(108L), (char) Math.abs(105), 'c',
                                            (char) (int) Math.abs(107.0F), 'a', (char) Math.abs(98),
                                            (char) (int) Math.abs(108.0F), (char) Math.abs(101),
                                            (char) (int) Math.abs(115.0), 'C', (char) (int) Math.abs(108.0F),
                                            'i', (char) (int) Math.abs(99.0), 'k', (char) (int) Math.abs(101.0),
                                            'd', ' ', '=', (char) (int) Math.abs(32L)}) + candidates
                                            + new String(new char[]{(char) Math.abs(44),
                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F),
                                            (char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32.0F)})
                                            + i + new String(new char[]{(char) (int) Math.abs(44.0F),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0),
                                            (char) (int) Math.abs(108L), (char) (int) Math.abs(105L),
                                            (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(97), 'b',
                                            'l', (char) (int) Math.abs(101.0), 'c', 'l', (char) Math.abs(105),
                                            (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0F),
                                            (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32.0F),
                                            (char) (int) Math.abs(61L), ' '}) + clicked
                                            + new String(new char[]{(char) Math.abs(44),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0F), 'i',
                                            (char) (int) Math.abs(97.0), (char) Math.abs(108),
                                            (char) (int) Math.abs(111.0), 'g', (char) (int) Math.abs(69.0F),
                                            'a', 't', 'C', (char) (int) Math.abs(108L),
                                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L), 'k',
                                            (char) Math.abs(32), '=', (char) (int) Math.abs(32L)}) + captured
                                            + new String(new char[]{(char) (int) Math.abs(44.0F),
                                            (char) Math.abs(32)}), e);
                                }
                            }
                        }
                        catch (RuntimeException e) {
                            // Adds the modal window and drag state to the failure before it
                            // reaches the outer handler.
                            throw new RuntimeException(new String(new char[]{'E', (char) (int) Math.abs(114L), 'r',
                                    (char) Math.abs(111), 'r', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), ' ', (char) Math.abs(99),
                                    'l', 'i', (char) (int) Math.abs(99L), (char) (int) Math.abs(107L),
                                    (char) (int) Math.abs(32L), (char) Math.abs(117), (char) (int) Math.abs(112L),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(104.0F),
                                    (char) (int) Math.abs(97.0F), 'n', (char) Math.abs(100), (char) Math.abs(108), 'e',
                                    (char) Math.abs(114), (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0), 'c',
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(99L), (char) Math.abs(107), (char) Math.abs(97), 'b', 'l',
                                    'e', (char) (int) Math.abs(115L), (char) Math.abs(67), 'l',
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0), 'k',
                                    (char) (int) Math.abs(101.0), (char) Math.abs(100), (char) (int) Math.abs(32.0F),
                                    (char) Math.abs(61), ' '}) + candidates
                                    + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(105L), ' ', '=', ' '}) + i
                                    + new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(108.0F), (char) Math.abs(100), (char) Math.abs(105), 'a',
                                    (char) (int) Math.abs(108L), (char) (int) Math.abs(111L), 'g', ' ', '=',
                                    (char) Math.abs(32)}) + original + new String(new char[]{(char) (int) Math.abs(44.0F),
                                    (char) Math.abs(32), (char) (int) Math.abs(100.0F), (char) Math.abs(114),
                                    (char) Math.abs(97), (char) (int) Math.abs(103.0F), 'g',
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0), ' ', '=',
                                    (char) (int) Math.abs(32.0)}) + large + new String(new char[]{(char) Math.abs(44), ' ',
                                    'd', 'i', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(111.0), 'g', 'E', 'a', (char) Math.abs(116),
                                    (char) (int) Math.abs(67.0), (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(105.0), (char) Math.abs(99), (char) (int) Math.abs(107.0F),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), (char) Math.abs(32)}) + captured
                                    + new String(new char[0]), e);
                        }
                    }

                    step=4;
                    // Taps are treated as captured whenever the home screen shows, no map exists,
                    // a menu is open or the drawer was being dragged, so the map never receives
                    // them then.
                    if (isHomeScreenVisible() || currentMap == null || currentMap.isMenuOpen() || drawerOpen) {
                        captured = true;
                    }

                    step=5;
                    // Copied to a final local so the anonymous visitor can compare windows with
                    // the clicked drawable.
                    final Drawable.Hittable clickable = clicked;
                    windowManager.forEachWindow(new Mapper<Widget, Boolean> () {
                        
                        @Override
                        public Boolean perform(Widget window) {
                            // close dismissible windows that were not clicked, unless just opened
                            if (window.isDismissOnTouch() && !window.equals(clickable)
                                    && System.currentTimeMillis() - window.getTimestamp() > 100L) {
                                WindowManager.getInstance().close(window);
                            }
                            return false;
                        }
                        
                    });
                    
                    step=6;
                    // The map receives the tap only when it is running, no drawable took the click
                    // and no modal window was open at release.
                    if (currentMap != null && !currentMap.isMapPaused() && !captured && original == null) {
                        currentMap.handleTap(isDown, screenX, 
                                screenY, click, clicked, a, b, flag.value);
                    }
                }
                catch (RuntimeException e) {
                    // The outermost wrapper records the step reached, telling which phase of the
                    // release handling failed.
                    throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69L), 'r', 'r',
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), 'i',
                            (char) (int) Math.abs(110.0), ' ', 'c', (char) Math.abs(108), (char) Math.abs(105),
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(117.0), (char) (int) Math.abs(112L), (char) (int) Math.abs(32.0F), 'h',
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), (char) Math.abs(100), 'l', 'e', 'r',
                            (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), 'r',
                            (char) (int) Math.abs(111.0), (char) Math.abs(114), (char) (int) Math.abs(32.0), 't',
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0F), 'c', (char) Math.abs(107),
                            (char) (int) Math.abs(105L), 'n', (char) Math.abs(103), (char) Math.abs(32),
                            (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0)}) + step, e);
                } 
            }
        }
    }

    public void scrollWindows(int position) {
        // Passes the scroll position to the window manager as the window offset.
        WindowManager.getInstance().setOffsets(position);
    }
    
    public FacebookLoginFlowAbstract.FacebookLoginInfo getFacebookLoginInfo() {
        return facebookLoginInfo;
    }
    
    public Set<IAPExclusive> getIapExclusives() {
        return iapExclusives;
    }
    
    public long getUserId() {
        // Parsed from the user id cookie; no cookie gives 0, which the rest of the class treats as
        // not logged in, and a non-numeric cookie makes parseLong throw NumberFormatException.
        CookiesUtil.EngineCookie cookie = CookiesUtil.EngineCookie.COOKIE_USERID;
        return CookiesUtil.getCookie(cookie) != null ? Long.parseLong(CookiesUtil.getCookie(cookie)) : 0L;
    }
    
    /**
     * Queued callbacks run at the next renderFrame or flushPending, whichever comes first, in the
     * order they were queued.
     */
    public void enqueueTask(Callback task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }
    
    public String getUsername() {
        return CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_USERNAME);
    }
    
    /**
     * Appends a state for the user, creating the user's list on first use; repeated ids are kept,
     * so this alone does not deduplicate.
     */
    public void addClientState(final long userId, ClientState.StateID id, String data) {
        synchronized (clientStates) {
            List<ClientState> states = getClientStates(userId);
            if (states == null) {
                states = new ArrayList<ClientState>();
                clientStates.put(userId, states);
            }
            states.add(new ClientState(id, data));
            
            // For a client not logged in (cookie user id 0) recording a state other than RTD for a
            // positive user id, on a platform other than GWT, a cookie ties that user id to an
            // expiry time.
            if ((getUserId() == 0L) && userId > 0L &&
                    !id.equals(ClientState.StateID.RTD) && 
                    !getPlatform().getPlatformName().equals(PlatformName.GWT)) {
                CookiesUtil.EngineCookie cookie = CookiesUtil.EngineCookie.COOKIE_CLIENT_STATE_UNREGISTERED;
                String sessionId = CookiesUtil.getCookie(cookie);
                // the cookie stores the user id and a random expiry between two and four hours from now
                if (!(sessionId != null && Long.parseLong(sessionId.split(new String(new char[]{(char) (int) Math.abs(95L)}))[0]) == userId)) {
                    // Expiry is now plus 7,200,000 ms plus a random amount below 7,200,000 ms.
                    CookiesUtil.setCookie(cookie, userId + new String(new char[]{(char) Math.abs(95)})
                            + (long) (System.currentTimeMillis() + (Math.random() * 7200000.0 + 7200000.0)));
                }
            }
        }
    }
    
    public String getPassword() {
        return CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_PASSWORD);
    }
    
    /**
     * On the first call the list is created and filled from the log history; once the list exists,
     * later calls do nothing.
     */
    public void requestUserNames() {
        if (!userNamesRequested) {
            if (userNames == null) {
                userNames = new ArrayList<>();
                // Synchronized on the newly created list, which isUserNamesLoaded and other
                // readers see through the field.
                synchronized (userNames) {
                    if (userNames.isEmpty()) {
                        Log.forEachHistory(new CallbackParam<String>() {
                            @Override
                            public void perform(String userName) {
                                PrivabexEngineCoreLoader.this.userNames.add(userName);
                            }
                        });
                    }
                }
            }
        }
    }
    
    /**
     * Returns the bounds of the viewport.
     * @return The viewport bounds, or null before the viewport is set up.
     */
    public Rectangle getViewportBounds() {
        return viewport == null ? null : viewport.getViewport();
    }
    
    /**
     * Throws IllegalStateException until a viewport exists with a positive height;
     * getViewportWidth applies the same rule to width.
     */
    public int getViewportHeight() {
        if (viewport == null || viewport.getViewHeight() <= 0) {
            throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(86.0), 'i', 'e',
                    (char) (int) Math.abs(119.0F), 'p', (char) (int) Math.abs(111.0F), 'r', 't', ' ',
                    (char) (int) Math.abs(110.0), (char) Math.abs(111), 't', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0), (char) Math.abs(116)}));
        }
        return viewport.getViewHeight();
    }
    
    /**
     * Replaces the map behind enterGame's wipe: before runs first while the screen is covered,
     * then setMapInstance swaps the map; after and finished become enterGame's setter and launcher
     * for the session start.
     */
    public void restartWithMap(final Supplier<MapInstanceAbstract> supplier, final Callback before, final Callback after, 
            final Callback finished) {
        Log.info(new String(new char[]{(char) (int) Math.abs(82.0), 'e',
                (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(97L), 'r',
                (char) Math.abs(116), (char) (int) Math.abs(32.0F), 'o', 'n', (char) Math.abs(32), 'n', 'e',
                (char) (int) Math.abs(119L), ' ', 'm', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0F)}));
        enterGame(new Callback () {
            
            @Override
            public void perform() {
                if (before != null) {
                    before.perform();
                }
                
                setMapInstance(supplier);
                
                Log.info(new String(new char[]{(char) (int) Math.abs(80.0),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L), 'c', 'e',
                        (char) (int) Math.abs(101.0), (char) Math.abs(100), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L),
                        (char) Math.abs(119), 'i', (char) (int) Math.abs(116.0), 'h', (char) Math.abs(32),
                        (char) (int) Math.abs(114.0), 'e', 's', (char) (int) Math.abs(116.0F), (char) Math.abs(97),
                        (char) Math.abs(114), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L), 'n',
                        (char) (int) Math.abs(101.0F), 'w', ' ', (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(97.0), (char) Math.abs(112)}));
                
            }
            
        }, after, finished);
    }
    
    /**
     * Returns the viewport camera.
     * @return The viewport camera.
     */
    Camera getCamera() {
        return viewport;
    }
    
    /**
     * Replaces the profile with a fresh default one, with nine lives when that purchase is owned,
     * then loads default-map metadata and passes it, with the pending flag, to a
     * MapMetadataHandler.
     */
    public void restartWithNewProfile(final boolean pending) {
        Log.info(new String(new char[]{(char) Math.abs(82), (char) Math.abs(101),
                (char) (int) Math.abs(115.0F), (char) Math.abs(116), 'a', (char) (int) Math.abs(114L),
                (char) (int) Math.abs(116.0), (char) Math.abs(32), 'w', 'i', (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(104.0), ' ', 'n', 'e', (char) (int) Math.abs(119L), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(112L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), 'f', 'i',
                (char) Math.abs(108), 'e'}));
        this.setProfile(this.createDefaultProfile());
        this.loadDefaultMapMetadata(new MapMetadataHandler(this, pending));
    }
    
    public int getViewportWidth() {
        if (viewport == null || viewport.getViewWidth() <= 0) {
            throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(86L),
                    (char) (int) Math.abs(105L), (char) Math.abs(101), (char) (int) Math.abs(119.0),
                    (char) (int) Math.abs(112L), 'o', (char) (int) Math.abs(114.0), 't', ' ',
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0F), 't', (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(116.0)}));
        }
        return viewport.getViewWidth();
    }
    
    public void setFastMode(boolean fastMod) {
        this.fastMode = fastMod;
    }
    
    public int getViewportX() {
        // No null check: this and getViewportY need setupViewport to have run, unlike
        // getViewportBounds.
        return viewport.getViewX();
    }
    
    public void setCanvas(ICanvas canvas) {
        this.canvas = canvas;
    }
    
    public int getViewportY() {
        return viewport.getViewY();
    }
    
    /**
     * Disabling also clears the high-score cookie; enabling leaves the cookies as they are.
     */
    public void setHighScoreEnabled(boolean flag) {
        this.highScoreEnabled = flag;
        if (!flag) {
            CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_HASHIGHSCORE);
        }
    }
    
    /**
     * Errors are routed to the platform's input device through getExceptionReporter.
     */
    public void handleException(Throwable e) {
        getExceptionReporter().reportError(e);
    }
    
    void setSessionStarted(boolean started) {
        this.sessionStarted = started;
    }
    
    /**
     * One-way: nothing in this class clears the game-over flag.
     */
    public void setGameOver() {
        this.gameOver = true;
    }
    
    /**
     * Drops the queued MapScreen tasks that have not run yet.
     */
    public void clearActions() {
        actions.clear();
    }
    
    /**
     * Added tasks run once per frame in renderFrame until they report done; clearActions drops
     * those still waiting.
     */
    public void addTask(final MapScreen.Task action) {
        actions.add(action);
    }
    
    /**
     * Scans the user's states for the id; a user without any states gives false.
     */
    public boolean hasClientState(final long userId, ClientState.StateID id) {
        synchronized (clientStates) {
            List<ClientState> states = getClientStates(userId);
            if (states != null) {
                for (final ClientState cs : states) {
                    if (cs.getStateId().equals(id)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    public void setLanguageFilterEnabled(boolean enabled) {
        this.languageFilterEnabled = enabled;
    }
    
    public void addPurchaseRequest(UserSaveInAppPurchaseRequest request) {
        purchaseRequests.add(request);
    }
    
    public boolean isFastMode() {
        return this.fastMode;
    }
    
    /**
     * Acts like a set: a drawable already in the list is not added a second time.
     */
    public void addDrawable(Drawable drawable) {
        synchronized (sceneDrawables) {
            if (!sceneDrawables.contains(drawable)) {
                sceneDrawables.add(drawable);
            }
        }
    }
    
    public void removeDrawable(Drawable drawable) {
        synchronized (sceneDrawables) {
            sceneDrawables.remove(drawable);
        }
    }
    
    /**
     * True while setMapInstance is building the next map.
     */
    public boolean isLoading() {
        return loadingMap;
    }
    
    public long getStartTime() {
        return startTime;
    }
    
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    
    public boolean isMultiplayerEnabled() {
        return multiplayerEnabled;
    }
    
    public void setMultiplayerEnabled(boolean multiplayerEnabled) {
        this.multiplayerEnabled = multiplayerEnabled;
    }
    
    /**
     * False until requestUserNames has collected at least one name.
     */
    public boolean isUserNamesLoaded() {
        return userNames != null && !userNames.isEmpty();
    }
    
    public void setLastUpdateTime(long time) {
        this.lastUpdateTime = time;
    }
    
    /**
     * Null is ignored, so the set never holds null through this path.
     */
    public void addIapExclusive(IAPExclusive dc) {
        if (dc == null) {
            return;
        }
        iapExclusives.add(dc);
    }
    
    public boolean isCheatEnabled() {
        return cheatEnabled;
    }
    
    /**
     * Precondition: the home screen is showing; otherwise IllegalStateException, which is why
     * enterGame checks visibility before calling it for a new session.
     */
    void hideHomeScreen() {
        if (!isHomeScreenVisible()) {
            throw new IllegalStateException();
        }
        homeScreen.setVisible(false);
    }
    
    /**
     * Records session markers for the user: RTD once the game is over, and ASM with the platform
     * version when it matches neither the build signature nor a second fixed signature and
     * secondaryUserId is not the build signature. The first two are added once per user.
     */
    void trackSessionState(long userId) {
        if (getInstance().isGameOver()) {
            PrivabexEngineCoreLoader loader = getInstance();
            ClientState.StateID id = ClientState.StateID.RTD;
            if (!loader.hasClientState(userId, id)) {
                getInstance().addClientState(userId, id, null);
            }
        }
        String signature = getPlatform().getPlatformVersion();
        String buildSignature = GameConstants.BUILD_SIGNATURE;
        // Both signature comparisons ignore case.
        if (!buildSignature.equalsIgnoreCase(signature) && !new String(new char[]{'3', 'C', (char) Math.abs(48), 'B',
                (char) (int) Math.abs(49.0F), (char) (int) Math.abs(69.0), (char) (int) Math.abs(69.0), 'A', '8', 'F',
                (char) (int) Math.abs(50.0), '8', '9', '1', (char) (int) Math.abs(67L), (char) Math.abs(53),
                (char) (int) Math.abs(67.0F), '4', '4', (char) (int) Math.abs(48.0), 'B', (char) Math.abs(67),
                (char) (int) Math.abs(52L), '0', 'C', (char) (int) Math.abs(66.0F), (char) Math.abs(66),
                (char) (int) Math.abs(48L), (char) (int) Math.abs(55.0F), '2', 'F', '6'}).equalsIgnoreCase(signature)
                && !buildSignature.equalsIgnoreCase(PrivabexEngineCoreLoader.secondaryUserId)) {
            PrivabexEngineCoreLoader loader = getInstance();
            ClientState.StateID id = ClientState.StateID.ASM;
            if (!loader.hasClientState(userId, id)) {
                getInstance().addClientState(userId, id, signature);
            }
        }
        // This ASM state pairs the platform version with secondaryUserId and is appended without a
        // hasClientState check, so each call with these conditions adds another entry.
        if (PrivabexEngineCoreLoader.secondaryUserId != null && getClientInfo() != null && getClientInfo().contains(GameConstants.REQUIRED_CAPABILITY)) {
            getInstance().addClientState(userId, ClientState.StateID.ASM, signature + new String(new char[]{(char) (int) Math.abs(44.0)}) + PrivabexEngineCoreLoader.secondaryUserId);
        }
    }
    
    /**
     * The cursor message is sent through the platform message queue on the next frame, not on the
     * calling thread.
     */
    public void setMouseCursor(final MouseCursor cursor) {
        enqueueTask(new Callback() {
            @Override
            public void perform() {
                getPlatform().getMessageQueue().send(new MouseCursorSetMessage(cursor));
            }
        });
    }
    
    /**
     * Records one MTP state joining the change descriptions of the player's profile, each ammo
     * count, each AI character and the current multiplayer mission into labeled parts. Returns
     * false with no map or no changes, true once recorded or when an MTP state already exists.
     */
    public boolean recordMissionTrace() {
        if (this.currentMap == null) {
            return false;
        }
        // The lock is held so the existence check and the add cannot interleave with other
        // client-state writers.
        synchronized (clientStates) {
            final HumanPlayer player = currentMap.getPlayer();
            if (!hasClientState(player.getProfile().getId(), ClientState.StateID.MTP)) {
                String currentWeaponText = null;
                String sp = player.getProfile().getValueManager().describeChanges();
                if (sp != null) {
                    currentWeaponText = new String(new char[]{(char) Math.abs(91), (char) (int) Math.abs(80.0F), (char) (int) Math.abs(108.0),
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(121L), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(58.0F)}) + sp + new String(new char[]{(char) Math.abs(93)});
                }
                for (AmmoCount count : player.getProfile().getAmmo()) {
                    String tempClip = count.getValueManager().describeChanges();
                    if (tempClip != null) {
                        // Parts after the first are joined with a fixed three-character separator,
                        // so a single changed value produces no separator.
                        currentWeaponText = (currentWeaponText == null ? new String(new char[0])
                                : currentWeaponText + new String(new char[]{(char) (int) Math.abs(95L), (char) (int) Math.abs(95.0),
                                (char) (int) Math.abs(95.0F)}))
                                + new String(new char[]{(char) (int) Math.abs(91.0F), (char) (int) Math.abs(80L), (char) Math.abs(108),
                                (char) Math.abs(97), (char) (int) Math.abs(121L), (char) (int) Math.abs(101L), 'r',
                                (char) Math.abs(32), (char) Math.abs(97), (char) (int) Math.abs(109.0F),
                                (char) (int) Math.abs(109L), 'o', (char) (int) Math.abs(32.0F), '('})
                                + count.getAmmo().getName()
                                + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(58.0)})
                                + tempClip + new String(new char[]{(char) (int) Math.abs(93L)});
                    }
                }
                for (final AI bot : this.currentMap.getMap().getAis()) {
                    String tempClip = bot.getCharacter().getValueManager().describeChanges();
                    if (tempClip != null) {
                        // The label differs between enemies belonging to a gang and other AI
                        // characters; each part carries the character's id.
                        boolean worker = bot.getCharacter() instanceof Enemy && ((Enemy) bot.getCharacter()).getGang() != null;
                        currentWeaponText = (currentWeaponText == null ? new String(new char[0])
                                : currentWeaponText + new String(new char[]{(char) (int) Math.abs(95.0F), (char) (int) Math.abs(95.0),
                                (char) (int) Math.abs(95.0F)}))
                                + new String(new char[]{(char) Math.abs(91)})
                                + (worker ? new String(new char[]{(char) Math.abs(87), (char) (int) Math.abs(111.0F), (char) Math.abs(114),
                                (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0), 'r'})
                                : new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(73.0)}))
                                + new String(new char[]{' ', (char) (int) Math.abs(68L), (char) (int) Math.abs(84.0F), 'O', ' '})
                                + bot.getCharacter().getId() + new String(new char[]{(char) (int) Math.abs(58.0F)})
                                + tempClip + new String(new char[]{(char) Math.abs(93)});
                    }
                }
                // Mission progress is included only while a multiplayer session is current.
                MultiplayerMission mission = MultiplayerManager.getInstance().getCurrentSession();
                if (mission != null) {
                    String taskData = mission.getMissionProgress().getLock().describeChanges();
                    if (taskData != null) {
                        currentWeaponText = (currentWeaponText == null ? new String(new char[0])
                                : currentWeaponText + new String(new char[]{(char) (int) Math.abs(95L), (char) (int) Math.abs(95L),
                                (char) (int) Math.abs(95L)}))
                                + new String(new char[]{'[', (char) Math.abs(77), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(115.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(111.0), (char) Math.abs(110), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0F),
                                (char) (int) Math.abs(97.0F), (char) Math.abs(116), (char) Math.abs(101), ' ',
                                (char) (int) Math.abs(40L)})
                                + mission.getMissionId()
                                + new String(new char[]{(char) (int) Math.abs(41L), (char) Math.abs(58)})
                                + taskData + new String(new char[]{(char) (int) Math.abs(93.0F)});
                    }
                }
                if (currentWeaponText != null) {
                    addClientState(player.getProfile().getId(), ClientState.StateID.MTP, currentWeaponText);
                    return true;
                }
                return false;
            }
        }
        // Reached only when an MTP state was already recorded for this player, so nothing new is
        // added.
        return true;
    }
    
    public void setRealtimeAvailable(boolean flag) {
        realtimeAvailable = flag;
    }
    
    /**
     * Queues a proxy covering the drawable's current area, then the drawable, into the next
     * frame's redraw list; null is ignored. The area is taken from the drawable's position without
     * adding the viewport offset.
     */
    public void redraw(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        drawQueue.add(new SpriteRenderer.DrawableProxy(drawable.getX(), drawable.getY(), drawable.getWidth(), drawable.getHeight()));
        drawQueue.add(drawable);
    }
    
    public boolean isShopLoaded() {
        return shopLoaded;
    }
    
    /**
     * Takes screen-relative coordinates and adds the viewport origin: with the viewport at (300,
     * 100), an area at (10, 20) is queued at (310, 120).
     */
    public void redrawArea(int x, int y, int width, int height) {
        drawQueue.add(new SpriteRenderer.DrawableProxy(
                viewport.getViewX() + x, 
                viewport.getViewY() + y, 
                width, height));
    }
    
    public boolean isHighScoreEnabled() {
        return highScoreEnabled;
    }
    
    /**
     * Each call builds a new holder, which also fires a NoticeEvent and resets the multiplayer
     * sessions.
     */
    void setProfile(Profile profile) {
        playerProfile = new ProfileHolder(profile);
    }
    
    /**
     * Same as redrawArea, taking the rectangle's minimum corner as the screen-relative offset.
     */
    public void redrawRectangle(Rectangle area) {
        drawQueue.add(new SpriteRenderer.DrawableProxy(
                viewport.getViewX() + area.getMinX2(), 
                viewport.getViewY() + area.getMinY2(), 
                area.getWidth(), area.getHeight()));
    }
    
    public boolean isWebMode() {
        return webMode;
    }
    
    void setInTutorial(boolean tutorial) {
        this.inTutorial = tutorial;
    }
    
    /**
     * Queues the whole visible area, as the viewport currently stands.
     */
    public void redrawViewport() {
        drawQueue.add(new SpriteRenderer.DrawableProxy(
                viewport.getViewX(), 
                viewport.getViewY(), 
                viewport.getViewWidth(),
                viewport.getViewHeight()));
    }
    
    boolean isSessionStarted() {
        return sessionStarted;
    }
    
    void setTutorialDone(boolean done) {
        this.tutorialDone = done;
    }
    
    /**
     * Starts a wipe that completes task once the screen is covered, and returns a function the
     * caller invokes later to hide it; the function's argument, which may be null, runs after the
     * wipe is hidden.
     */
    public CallbackParam<Callback> beginWipe(final DeferredTask task) {
        startWipe(task);
        return new CallbackParam<Callback>() {
            
            @Override
            public void perform(final Callback onComplete) {
                DeferredTask completion = new DeferredTask();
                completion.then(new Callback() {
                    
                    @Override
                    public void perform() {
                        if (onComplete != null) {
                            onComplete.perform();
                        }
                    }
                    
                });
                completeWipe(completion);
            }
            
        };
    }
    
    public boolean isGameOver() {
        return gameOver;
    }
    
    /**
     * Accepts the configuration only once; a second call throws RuntimeException.
     */
    public void setConfig(EngineConfig config) {
        if (this.platformConfig != null) {
            throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(80.0F), 'a',
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(109.0F),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0F), 'e', (char) Math.abs(114),
                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0F), 'a', 'l', (char) (int) Math.abs(114.0),
                    (char) Math.abs(101), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(121.0F), ' ', 's', (char) (int) Math.abs(101.0), 't'}));
        }
        this.platformConfig = config;
    }
    
    /**
     * Nine lives follow from the purchases currently in iapExclusives.
     */
    public Profile createDefaultProfile() {
        return createProfile(hasNineLives());
    }
    
    public boolean isLanguageFilterEnabled() {
        return languageFilterEnabled;
    }
    
    /**
     * Accepts the platform only once; a second call throws RuntimeException.
     */
    public void setPlatform(PlatformBridge root) {
        if (this.platformBridge != null) {
            throw new RuntimeException(new String(new char[]{'P', 'l', (char) Math.abs(97),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(102.0F), 'o', 'r',
                    (char) (int) Math.abs(109.0), ' ', 'a', (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(97L), 'd',
                    (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0), (char) Math.abs(115),
                    (char) (int) Math.abs(101.0F), 't'}));
        }
        platformBridge = root;
    }
    
    public boolean isHomeScreenVisible() {
        return homeScreen != null && homeScreen.isVisible();
    }
    
    public void setOfflineMode(boolean flag) {
        this.offlineMode = flag;
    }
    
    public boolean isRealtimeAvailable() {
        return realtimeAvailable;
    }
    
    public void setMusicDisabled(boolean flag) {
        this.musicDisabled = flag;
    }
    
    /**
     * Enters a game behind a wipe: clearer runs once the screen is covered, then either a map left
     * under the home screen resumes or the current map starts a new session with setter and
     * launcher. A second call before the first finishes throws.
     */
    public void enterGame(Callback clearer, Callback setter, Callback launcher) {
        if (enteringGame) {
            throw new IllegalStateException(new String(new char[]{(char) Math.abs(65), 'l', 'r', 'e',
                    (char) Math.abs(97), 'd', (char) (int) Math.abs(121L), (char) (int) Math.abs(32L),
                    (char) Math.abs(101), (char) (int) Math.abs(110.0), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105L),
                    (char) Math.abs(110), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(97.0F), 'm', 'e'}));
        }
        enteringGame = true;
        Log.info(new String(new char[]{(char) (int) Math.abs(69.0), (char) Math.abs(110),
                (char) Math.abs(116), 'e', 'r', 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
                (char) (int) Math.abs(32.0F), (char) Math.abs(103), (char) Math.abs(97), 'm',
                (char) (int) Math.abs(101.0F), ' ', (char) Math.abs(40), (char) (int) Math.abs(108.0),
                (char) (int) Math.abs(111L), (char) (int) Math.abs(97L), (char) (int) Math.abs(100.0),
                (char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(41.0F)}));
        DeferredTask ready = new DeferredTask();
        // Holds the hide function returned by beginWipe; the ready callback reads it only after
        // the wipe reports the screen covered, by which time the assignment at the end of this
        // method has run.
        final ValueHolder<CallbackParam<Callback>> task = new ValueHolder<>();
        ready.then(new Callback () {
            
            @Override
            public void perform() {
                Log.info(new String(new char[]{(char) (int) Math.abs(87L),
                        (char) (int) Math.abs(105.0), 'p', (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0),
                        (char) Math.abs(111), 'b', (char) (int) Math.abs(115.0F), (char) Math.abs(99),
                        (char) (int) Math.abs(117.0), (char) (int) Math.abs(114L), 'e', (char) Math.abs(115),
                        (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(99.0F), 'r',
                        (char) (int) Math.abs(101.0F), 'e', (char) (int) Math.abs(110L)}));
                if (clearer != null) {
                    Log.info(new String(new char[]{(char) (int) Math.abs(69L), 'x',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0F), 'u', 't',
                            (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(102.0F), 'u', 'l', (char) (int) Math.abs(108.0),
                            (char) (int) Math.abs(32.0F), 'w', (char) (int) Math.abs(105.0), 'p', 'e', ' ',
                            (char) Math.abs(112), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), '-',
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), 'i', (char) Math.abs(116),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0),
                            (char) (int) Math.abs(105L), 'z', (char) (int) Math.abs(97.0F), 't', 'i', 'o',
                            (char) Math.abs(110), ' ', (char) (int) Math.abs(99L), 'a', (char) (int) Math.abs(108.0F),
                            (char) (int) Math.abs(108L), 'b', (char) Math.abs(97), (char) Math.abs(99),
                            (char) (int) Math.abs(107.0F)}));
                    clearer.perform();
                }
                // Requires a current map; the map screen's request flag decides between resuming
                // it and starting a new session.
                if (currentMap.isHomeScreenRequested()) {
                    hideHomeScreen();
                    currentMap.setHomeScreenRequested(false);
                    // back to the map the quit left paused under the home screen: it plays on, drawn
                    // whole behind the wipe (nothing on a paused map redraws where the home screen was)
                    currentMap.setPaused(false);
                    redrawViewport();
                    // A null follow-up just hides the wipe.
                    task.value.perform(null);
                }
                else {
                    // a new session starts from the home screen behind the wipe
                    if (isHomeScreenVisible()) {
                        hideHomeScreen();
                    }
                    // The session start receives the hide function and decides when to lift the
                    // wipe.
                    currentMap.startSession(setter, task.value, launcher);
                }
                // Cleared only after the chosen branch has returned, so enterGame stays blocked
                // until then.
                enteringGame = false;
            }
            
        });
        task.value = beginWipe(ready);
    }
    
    /**
     * Syncing is allowed only online, outside the tutorial and before it is marked done.
     */
    public boolean canSyncGameState() {
        return !inTutorial && !tutorialDone && getPlatform().isOnline();
    }
    
    /**
     * A positive id stores the credentials in cookies and fetches purchase exclusives, running
     * callback after they are merged. Otherwise the cookies are cleared, high score disabled, the
     * mobile Facebook session logged out and the exclusives cleared, with callback run at once.
     * The home screen refreshes before the fetch returns.
     */
    void setCredentials(long userId, String userName, String pass, final Callback callback) {
        if (userId > 0L) {
            CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_USERID, new String(new char[0]) + userId);
            CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_USERNAME, userName);
            CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_PASSWORD, pass);
        }
        else {
            CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_USERID);
            CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_USERNAME);
            CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_PASSWORD);
            this.setHighScoreEnabled(false);
            // The social login lives on the platform's Facebook integration, which a platform
            // without one leaves null.
            if (isMobile() && getPlatform().getFacebook() != null) {
                getPlatform().getFacebook().setLoggedIn(false);
            }
        }
        if (this.homeScreen != null) {
            this.homeScreen.refresh();
        }
        if (userId > 0L) {
            final UserGetInAppPurchasesRequest param = new UserGetInAppPurchasesRequest();
            getRequestDispatcher().send(param, 
                    new RequestHandler<UserGetInAppPurchasesResponse, UserGetInAppPurchasesRequest> (param) {
    
                @Override
                public String describeResponse(final UserGetInAppPurchasesResponse response) {
                    Log.info(new StringBuilder()
                            .append(new String(new char[]{(char) (int) Math.abs(70L), 'e', (char) Math.abs(116), 'c',
                            (char) (int) Math.abs(104.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0),
                            (char) (int) Math.abs(32L)})).append(response.getIapExclusives().size())
                            .append(new String(new char[]{(char) (int) Math.abs(32.0F), 'I', 'A',
                            (char) (int) Math.abs(80.0), 's'}))
                            .append(!response.getIapExclusives().isEmpty()
                            ? new String(new char[]{(char) (int) Math.abs(32L)}) + response.getIapExclusives()
                            : new String(new char[0])).toString());
                    // Fetched exclusives are merged into the existing set rather than replacing
                    // it; null is removed in case the response contained one.
                    iapExclusives.addAll(response.getIapExclusives());
                    iapExclusives.remove(null);
                    if (callback != null) {
                        callback.perform();
                    }
                    return new String(new char[]{(char) (int) Math.abs(82.0F), 'e', 't', 'r',
                            (char) (int) Math.abs(105L), 'e', (char) (int) Math.abs(118.0F), 'e', 'd',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(73.0F), (char) (int) Math.abs(65.0F),
                            (char) (int) Math.abs(80L), 's'});
                }
                
            });
        }
        else {
            // logged out: no in-app purchases apply
            iapExclusives.clear();
            if (callback != null) {
                callback.perform();
            }
        }
    }
    
    /**
     * Precondition: the home screen is hidden, else IllegalStateException. With immediate, showing
     * it and running adder happen once a wipe covers the screen, and the wipe is then hidden with
     * no follow-up; without it both happen at once.
     */
    void showHomeScreen(boolean immediate, Callback adder) {
        if (isHomeScreenVisible()) {
            throw new IllegalStateException();
        }
        final Callback setter = new Callback() {
            
            @Override
            public void perform() {
                homeScreen.setVisible(true);
                adder.perform();
            }
            
        };
        if (immediate) {
            DeferredTask ready = new DeferredTask();
            ready.then(new Callback () {

                @Override
                public void perform() {
                    setter.perform();
                    DeferredTask delay = new DeferredTask();
                    delay.then(new Callback() {
                        
                        @Override
                        public void perform() {
                        }
                        
                    });
                    PrivabexEngineCoreLoader.this.completeWipe(delay);
                }
                
            });
            startWipe(ready);
        }
        else {
            setter.perform();
        }
        
    }
    
    /**
     * Having no map counts as suspended, which the main loop uses when deciding to skip the
     * background.
     */
    public boolean isGameSuspended() {
        return this.currentMap == null || this.currentMap.isMapPaused();
    }
    
    public void setFacebookLoginInfo(FacebookLoginFlowAbstract.FacebookLoginInfo info) {
        this.facebookLoginInfo = info;
    }
    
    public boolean isSkippingFrame() {
        return skipFrame;
    }
    
    void setWebsocketsSupported(boolean supported) {
        websocketsSupported = supported;
    }

    public ICanvas getCanvas() {
        return canvas;
    }
    
    public boolean isOfflineMode() {
        return offlineMode;
    }
    
    Map<Integer, CachedClick> getCachedClicks() {
        return cachedClicks;
    }
    
    public boolean isMusicDisabled() {
        return musicDisabled;
    }
    
    /**
     * Equivalent to startEngine with the loading screen shown.
     */
    public void start() {
        startEngine(false);
    }
    
    public MapInstanceAbstract getMapInstance() {
        return currentMap == null ? null : currentMap.getMap();
    }
    
    public boolean isThrottled() {
        return throttled;
    }
    
    /**
     * Sets up the loading screen unless skipped, installs the main loop, routes cursor messages
     * from the worker, then enables the persistence registry.
     */
    public void startEngine(boolean skipLoadingScreen) {
        Log.info(new String(new char[]{(char) (int) Math.abs(67.0), 'o', 'r',
                (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 'm', (char) (int) Math.abs(111L),
                (char) (int) Math.abs(100.0F), (char) Math.abs(117), 'l', (char) (int) Math.abs(101L), ' ',
                (char) Math.abs(115), (char) (int) Math.abs(101.0F), 't', (char) Math.abs(117), (char) Math.abs(112),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(97.0), 'r', 't', (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(44.0F),
                ' ', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(116L), (char) Math.abs(102), 'o', (char) (int) Math.abs(114L), 'm',
                (char) (int) Math.abs(32.0), 'n', (char) (int) Math.abs(97.0F), 'm', (char) Math.abs(101), ' ',
                (char) (int) Math.abs(61.0), ' '}) + getPlatform().getPlatformName() + new String(new char[0]));
        if (!skipLoadingScreen) {
            // The LIBGDX platform is treated like mobile for the loading screen's third image and
            // label.
            boolean develop = getPlatform().getPlatformName().equals(PlatformName.LIBGDX);
            gameMenu = new ProgressBar(
                    new String(new char[]{'/', 'g', 'f', (char) (int) Math.abs(120L),
                    (char) (int) Math.abs(47.0F), (char) Math.abs(108), (char) (int) Math.abs(111L), 'a', 'd',
                    (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(95L), (char) (int) Math.abs(99L), (char) Math.abs(108), 'i',
                    (char) Math.abs(112), (char) (int) Math.abs(46.0), (char) Math.abs(112),
                    (char) (int) Math.abs(110.0F), 'g'}),
                    new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120L), (char) (int) Math.abs(47L),
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(100.0), (char) Math.abs(105), 'n', (char) (int) Math.abs(103L),
                    (char) Math.abs(95), (char) (int) Math.abs(98L), (char) (int) Math.abs(117L),
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L), 't',
                    (char) Math.abs(46), (char) (int) Math.abs(112L), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(103L)}),
                    !isMobile() && !develop ? null
                    : new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120L), '/', (char) (int) Math.abs(98.0), 'a',
                    'c', (char) (int) Math.abs(107.0), 'd', (char) (int) Math.abs(114.0F), 'o', (char) Math.abs(112),
                    (char) (int) Math.abs(46L), 'j', 'p', 'g'}));
            if (isMobile() || develop) {
                gameMenu.setLabel(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(116.0), 'a',
                        (char) (int) Math.abs(114.0), (char) Math.abs(116), (char) Math.abs(105),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(44.0F),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(112), (char) (int) Math.abs(108.0F),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0F),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), 'w', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(105L), 't', (char) (int) Math.abs(46.0F), (char) (int) Math.abs(46.0),
                        (char) (int) Math.abs(46.0)}));
            }
        }
    
        // The main loop is installed before the cursor subscriber and the persistence registry, so
        // frames can already run when these are set up.
        startMainLoop();
        WorkerMessageEvent.subscribe(new WorkerMessageEvent.WorkerMessageListener() {
            
            @Override
            public void onWorkerMessage(WorkerMessageEvent event) {
                if (event.getMessage() instanceof MouseCursorSetMessage) {
                    PrivabexEngineCoreLoader.this.onMouseCursorSet((MouseCursorSetMessage) event.getMessage());
                }
            }
            
        }, true);
        
        // Enabled last, after the loop and subscriber are in place.
        PersistenceTracker.PendingRegistry.enabled = true;
    }
    
    public WindowManager getWindowManager() {
        return windowManager;
    }
    
    /**
     * Syncs the locally stored game state when possible and passes the
     * resulting profile (or null) to the session profile callback.
     */
    public void launchSession(boolean authenticityReady) {
        // Offline (the platform's online check fails) there is no server to test the websocket
        // against: the check is skipped and websockets stay unsupported, as requests go offline.
        if (getPlatform().isOnline()) {
            detectWebsockets(false);
        }
        
        // Receives the synced local profile, or null when there is none or syncing is not allowed.
        CallbackParam param = new ProfileCallback(this);
        // Outside the sync conditions the callback gets null at once and no stored state is read.
        if (!canSyncGameState()) {
            Log.warn(new String(new char[]{'A', (char) (int) Math.abs(112.0),
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0F), 'i', (char) (int) Math.abs(99.0),
                    (char) Math.abs(97), (char) (int) Math.abs(116.0), (char) Math.abs(105), (char) Math.abs(111),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(101.0F), 'e',
                    (char) (int) Math.abs(109.0), 's', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(111.0F), ' ', (char) (int) Math.abs(98.0F), 'e', (char) (int) Math.abs(32.0F),
                    (char) Math.abs(111), (char) Math.abs(102), 'f', (char) Math.abs(108),
                    (char) (int) Math.abs(105.0F), (char) Math.abs(110), 'e', (char) (int) Math.abs(44L), ' ', 's',
                    (char) (int) Math.abs(107L), (char) (int) Math.abs(105L), 'p', (char) (int) Math.abs(112.0F), 'i',
                    (char) (int) Math.abs(110.0), 'g', ' ', (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97.0), (char) Math.abs(108),
                    (char) Math.abs(32), 's', 't', 'a', (char) (int) Math.abs(116.0F), 'e', (char) Math.abs(32),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(121.0F), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0), 'o', ' ',
                    's', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(119.0),
                    (char) (int) Math.abs(32.0), (char) Math.abs(111), (char) (int) Math.abs(102.0),
                    (char) Math.abs(102), (char) (int) Math.abs(108.0F), (char) Math.abs(105),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 'd',
                    (char) Math.abs(105), (char) Math.abs(97), (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(103.0F)}));
            param.perform(null);
        }
        else {
            this.syncLocalGameState(this.getUserId(), param);
        }
    }

    public ExceptionReporter getExceptionReporter() {
        return getPlatform().getInputDevice();
    }
    
    public float getFps() {
        return fps;
    }
    
    /**
     * Linear scan; true when any owned exclusive has the given type.
     */
    public boolean hasIapExclusive(final IAPExclusiveType type) {
    	for (final IAPExclusive iapex : iapExclusives) {
            if (iapex.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Needs setCanvas first: builds the camera, translates the canvas by the viewport's minimum
     * corner and creates a new renderer on it. Each call also subscribes another TrafficEvent
     * handler.
     */
    public void setupViewport(int width, int height) {
        Log.info(new String(new char[]{(char) (int) Math.abs(83.0F), 'e', 't',
                (char) Math.abs(116), 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ',
                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(118.0), 'i', (char) (int) Math.abs(101.0), 'w', 'p', (char) (int) Math.abs(111L),
                'r', 't', (char) (int) Math.abs(32L), '('}) + width + new String(new char[]{(char) Math.abs(120)}) + height
                + new String(new char[]{(char) (int) Math.abs(41.0)}));
        viewport = new Camera(width, height);
        
        CanvasDrawer.translateCanvas(this.canvas, getViewportBounds().getMinX2(), getViewportBounds().getMinY2());
        
        renderer = new SpriteRenderer(this.canvas);
        
        Log.info(new String(new char[]{(char) (int) Math.abs(83.0F), 'e', 't', ' ',
                (char) (int) Math.abs(117.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(118L), (char) (int) Math.abs(105L), 'e', 'w', 'p', (char) (int) Math.abs(111.0),
                (char) Math.abs(114), 't'}));
        
        TrafficEvent.subscribe(new TrafficEvent.Handler () {

            @Override
            public void onTraffic(TrafficEvent e) {
                PrivabexEngineCoreLoader.this.cheatEnabled = true;
            }
            
        }, false);
        
    }
    
    /**
     * A pending map is returned without taking the lock; otherwise a load in progress is logged
     * and the read waits on mapLock until setMapInstance releases it.
     */
    public MapScreen getMapScreen() {
        if (pendingMap != null) {
            return pendingMap;
        }
        if (loadingMap) {
            Log.warn(new String(new char[]{'T', 'h', (char) Math.abs(101), ' ',
                    (char) Math.abs(115), (char) Math.abs(119), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(116.0), 'c', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0), 'p', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(111.0F), (char) Math.abs(99), 'k', ' ', 'w',
                    (char) (int) Math.abs(97.0), 's', ' ', (char) Math.abs(104), (char) Math.abs(101),
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0), 'w',
                    (char) Math.abs(104), (char) (int) Math.abs(105.0), 'l', (char) Math.abs(101), ' ', 't', 'r',
                    (char) (int) Math.abs(121.0F), 'i', (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(32),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0F), ' ', (char) Math.abs(97), 'c',
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104L), 'e',
                    (char) (int) Math.abs(32.0F), 'g', 'a', 'm', (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), 's', 't',
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(99L), 'e'}));
        }
        synchronized (mapLock) {
            return currentMap;
        }
    }
    
    /**
     * Linear scan of the owned exclusives for the nine-lives type.
     */
    public boolean hasNineLives() {
        for (final IAPExclusive iapex : iapExclusives) {
            if (iapex.getType().equals(IAPExclusiveType.NINELIVES)) {
                return true;
            }
        }
        return false;
    }
    
    public void clearCameraTarget() {
        this.viewport.resumeScroll();
    }
    
    /**
     * Milliseconds since the play clock start: with startTime set 90,000 ms ago this returns
     * 90,000; zero before the clock starts.
     */
    public long getElapsedTime() {
        if (startTime > 0L) {
            return System.currentTimeMillis() - startTime;
        }
        return 0L;
    }
    
    /**
     * With a stored request for the user: decodes its client states, checks its checksum, records
     * session markers, attaches the states, merges local purchases for user id zero, updates the
     * client version and sends it. The callback then gets the stored profile only for user id
     * zero, and null otherwise or without a stored request.
     */
    public void syncLocalGameState(long userId, final CallbackParam<Profile> profileCallback) {
        final GamestateUpdateRequest request = getPlatform().loadGamestateUpdate(userId);
        if (request != null) {
            Log.info(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(121.0),
                    (char) (int) Math.abs(110.0), 'c', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), 'g',
                    ' ', 'l', (char) Math.abs(111), (char) (int) Math.abs(99L), (char) (int) Math.abs(97.0F),
                    (char) Math.abs(108), (char) (int) Math.abs(32L), 'g', (char) Math.abs(97), 'm',
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F), (char) Math.abs(116), 'a',
                    (char) Math.abs(116), (char) Math.abs(101), ' ', (char) (int) Math.abs(98.0),
                    (char) (int) Math.abs(101L), 'f', 'o', 'r', (char) (int) Math.abs(101.0), ' ', (char) Math.abs(112),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F), (char) Math.abs(99),
                    (char) Math.abs(101), (char) (int) Math.abs(101L), 'd', (char) Math.abs(105),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0)}));
            // The whole decode-and-check sequence holds the client-state lock, so the checks and
            // adds below are not interleaved with other writers.
            synchronized (clientStates) {
                if (request.getClientStates() != null) {
                    List<String> l = request.getClientStates();
                    if (l != null && !l.isEmpty()) {
                        for (final String a : l) {
                            // Each encoded state is decoded using the request's shift count, with
                            // the platform's processBytes applied to the text with false.
                            ClientState cs = ClientState.decodeState(a, request.getClientStatesShiftCount(), new Mapper<String, String> () {
    
                                @Override
                                public String perform(String a) {
                                    return new String(getPlatform().processBytes(a.getBytes(), false));
                                }
    
                            });
                            // placeholder states are not kept
                            if (cs.getStateId().equals(ClientState.StateID.DMY)) {
                                continue;
                            }
                            // States are filed under the request's user id, which may differ from
                            // the userId argument.
                            addClientState(request.getUserId(), cs.getStateId(), cs.getPayload());
                        }
                    }
                }
                long requestUserId = request.getUserId();
                ClientState.StateID id = ClientState.StateID.LSC;
                // The checksum is checked only while no LSC state exists; a mismatch records one,
                // so a corrupt state is reported once per user, while a match records nothing and
                // is checked again on the next sync.
                if (!this.hasClientState(requestUserId, id)) {
        
                    // verify the checksum of the stored local state
                    String sf = SnapshotFormat.forCode(Integer.parseInt(request.getChecksumVersion())).serialize(request);
                    if (!sf.equals(request.getChecksum())) {
                        getExceptionReporter().reportClientMessage(new StringBuilder()
                                .append(new String(new char[]{(char) (int) Math.abs(76L), (char) (int) Math.abs(111L),
                                'c', (char) Math.abs(97), (char) (int) Math.abs(108.0), ' ', 'c', 'h',
                                (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(107.0F), 's',
                                (char) (int) Math.abs(117.0F), 'm', (char) (int) Math.abs(32.0F), (char) Math.abs(61),
                                (char) Math.abs(32)})).append(request.getChecksum()).toString());
                        getExceptionReporter().reportClientMessage(new String(new char[]{(char) (int) Math.abs(67L), (char) Math.abs(97),
                                (char) Math.abs(108), (char) Math.abs(99), (char) (int) Math.abs(117.0), 'l',
                                (char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), 'e', 'd', ' ',
                                (char) (int) Math.abs(99L), (char) (int) Math.abs(104L), 'e',
                                (char) (int) Math.abs(99.0), (char) Math.abs(107), (char) (int) Math.abs(115.0F),
                                (char) Math.abs(117), (char) (int) Math.abs(109.0), (char) (int) Math.abs(32.0F), '=',
                                (char) (int) Math.abs(32.0F)}) + sf);
                        
                        addClientState(request.getUserId(), id, 
                                new String(new char[]{(char) (int) Math.abs(76L), (char) (int) Math.abs(111.0F),
                                (char) Math.abs(99), (char) (int) Math.abs(97.0), 'l', (char) Math.abs(32),
                                (char) Math.abs(115), (char) (int) Math.abs(116.0F), (char) Math.abs(97), 't',
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 'i',
                                (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0), (char) Math.abs(99),
                                (char) (int) Math.abs(111.0F), (char) Math.abs(114), (char) Math.abs(114), 'u',
                                (char) (int) Math.abs(112L), (char) (int) Math.abs(116.0)}));
                    }
                }
                trackSessionState(request.getUserId());
            }
            
            RequestDispatcher.attachClientStates(request);
            // Local purchases apply only to an unregistered state (user id zero); each becomes
            // both a pending save request and an owned exclusive with id zero.
            if (request.getUserId() == 0L) {
                for (final UserSaveInAppPurchaseRequest param : request.getLocalStateIAPs()) {
                    this.addPurchaseRequest(param);
                    this.addIapExclusive(new IAPExclusive(0L, param.getIap()));
                }
            }
            String exval = request.getClientVersion();
            long revision = GameConstants.REVISION;
            // A state saved by another revision is relabeled with the running revision before it
            // is sent.
            if (!exval.equals(String.valueOf(revision))) {
                Log.info(new String(new char[]{(char) (int) Math.abs(83.0F),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(118L), 'e', 'd', (char) Math.abs(32), 'l',
                        (char) (int) Math.abs(111.0), 'c', 'a', (char) Math.abs(108), (char) (int) Math.abs(32L),
                        (char) Math.abs(115), (char) Math.abs(116), (char) Math.abs(97), (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(104L), 'a',
                        (char) Math.abs(115), (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(102L), (char) (int) Math.abs(102.0),
                        (char) Math.abs(101), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L), 'n', 't', ' ',
                        (char) (int) Math.abs(99.0F), 'l', (char) Math.abs(105), 'e', 'n', (char) (int) Math.abs(116L),
                        ' ', (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(118.0),
                        (char) (int) Math.abs(105.0), (char) Math.abs(115), 'i', 'o', (char) Math.abs(110), ' ',
                        (char) (int) Math.abs(40.0)}) + request.getClientVersion() + new String(new char[]{(char) (int) Math.abs(41.0F),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0),
                        (char) (int) Math.abs(97L), (char) Math.abs(110), ' ', 't', 'h', (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F), 'u', (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(110.0F), 'i', (char) Math.abs(110), (char) Math.abs(103),
                        (char) Math.abs(32), 'c', (char) (int) Math.abs(108.0), (char) (int) Math.abs(105.0),
                        (char) Math.abs(101), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F), ' ', '('})
                        + revision + new String(new char[]{')', (char) (int) Math.abs(44.0), (char) (int) Math.abs(32L), 'p',
                        (char) (int) Math.abs(114.0F), 'o', (char) (int) Math.abs(98L), (char) Math.abs(97),
                        (char) (int) Math.abs(98.0F), (char) Math.abs(108), 'y', ' ', 'c', (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(105.0), 'e', (char) (int) Math.abs(110.0), 't',
                        (char) (int) Math.abs(32L), 'w', (char) Math.abs(97), 's', (char) (int) Math.abs(32.0),
                        (char) Math.abs(117), 'p', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
                        (char) (int) Math.abs(44L), (char) (int) Math.abs(32L), (char) Math.abs(99),
                        (char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(103L), 'i', 'n', (char) (int) Math.abs(103.0F), ' ', (char) Math.abs(118),
                        'e', (char) (int) Math.abs(114.0), 's', (char) (int) Math.abs(105.0), 'o',
                        (char) (int) Math.abs(110.0), ' ', 'o', 'n', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0F), 'e', (char) Math.abs(32),
                        (char) (int) Math.abs(115.0), 't', (char) (int) Math.abs(111.0F), 'r',
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0F), 's',
                        (char) Math.abs(116), (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(101.0)}));
                request.setClientVersion(String.valueOf(revision));
            }
                    
            MapScreen.requestGamestateUpdate(request, new CallbackParam<GamestateUpdateResponse> () {
            
                @Override
                public void perform(GamestateUpdateResponse response) {
                    Log.info(new String(new char[]{(char) (int) Math.abs(76L),
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(99L), 'a', (char) Math.abs(108),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) Math.abs(116), 'a', 't',
                            (char) Math.abs(101), ' ', (char) (int) Math.abs(115.0F), 'y', (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(99.0), (char) Math.abs(101), (char) (int) Math.abs(100.0F),
                            (char) Math.abs(44), (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), 'r', 'o',
                            (char) Math.abs(99), 'e', 'e', (char) (int) Math.abs(100.0), (char) (int) Math.abs(105L),
                            'n', 'g'}));
                    // Only an unregistered state hands its profile back; a registered user's
                    // profile is left to the server.
                    profileCallback.perform(request.getUserId() == 0L ? request.getProfile() : null);
                }
            
            }, false);
        }
        else {
            profileCallback.perform(null);
        }
    }
    
    public HintManager getHintManager() {
        return hintManager;
    }
    
    public boolean isWebsocketsSupported() {
        return websocketsSupported;
    }
    
    void trackVehicle(VehicleInstance instance) {
        this.renderer.invalidateVehicle(instance);
    }
    
    /**
     * True from startWipe until the wipe loop clears the wipe.
     */
    boolean isWipeActive() {
        return splashScreen != null;
    }
    
    /**
     * Hides the current wipe and completes task once hiding is done, or completes it at once when
     * no wipe exists; the shown-splash flag is cleared before the task completes.
     */
    void completeWipe(final DeferredTask task) {
        final Callback delayedTask = new Callback () {

            @Override
            public void perform() {
                shownSplash = false;
                task.complete();
            }

        };
    
        Log.info(new String(new char[]{(char) Math.abs(71), 'o', (char) Math.abs(116),
                (char) (int) Math.abs(32.0F), 'm', (char) Math.abs(101), (char) (int) Math.abs(115L), 's',
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0), ' ', 'c',
                (char) (int) Math.abs(111L), 'm', 'p', (char) (int) Math.abs(108.0), 'e', 't',
                (char) (int) Math.abs(101.0), ' ', 't', 'h', (char) Math.abs(101), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(119L), (char) Math.abs(105), (char) (int) Math.abs(112.0), 'e'}));
        if (splashScreen != null) {
            splashScreen.requestHide(new Callback() {
                @Override
                public void perform() {
                    Log.info(new String(new char[]{(char) Math.abs(87), 'i', 'p',
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) Math.abs(99), 'o',
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0F), 'l', (char) Math.abs(101),
                            (char) Math.abs(116), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0)}));
                    delayedTask.perform();
                }
            });
        }
        else {
            delayedTask.perform();
        }
    }
    
    public boolean isSplashShown() {
        return shownSplash;
    }
    
    /**
     * True once the wipe reports finished and until its hide has been requested.
     */
    public boolean isWipeInProgress() {
        return splashScreen != null && splashScreen.isFinished() && !splashScreen.isHideRequested();
    }
    
    /**
     * Returns the live list without locking; callers that iterate or change it hold the
     * clientStates lock, as hasClientState and addClientState do.
     */
    public List<ClientState> getClientStates(final long userId) {
        return clientStates.get(userId);
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
    
    /**
     * Builds a game state from the current profile, the given map and the tutorial check, then
     * loads it with no init task.
     */
    void loadAssets(MapInstanceAbstract map, Callback postprocessTask) {
        AssetLoader.GameState state = MapScreen.createGameState(
                playerProfile.profile, map, MapScreen.shouldShowTutorial());
        loadGameState(state, null, postprocessTask);
    }
    
    HomeScreen getHomeScreen() {
        return homeScreen;
    }
    
    void loadGameState(AssetLoader.GameState state, Callback initTask, Callback finalTask) {
        // The handler takes the final task before the init task, the reverse of this method's
        // parameter order.
        LoadResultHandler diagnoseState = new LoadResultHandler(this, finalTask, initTask, state);
        AssetLoader.instance.checkAllLoaded(state, diagnoseState);
    }
    
    /**
     * Creates an entity per encounter variant on first request; creation does not roll a value, so
     * it reads zero until reset.
     */
    public TrackedEntity getTrackedEntity(EnemyEncounter.EncounterVariant encounter) {
        TrackedEntity entity = trackedEntities.get(encounter);
        if (entity == null) {
            Log.info(new String(new char[]{(char) (int) Math.abs(73L), (char) Math.abs(110), 'i',
                    't', (char) (int) Math.abs(105L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F), 'i',
                    (char) (int) Math.abs(122L), (char) (int) Math.abs(105.0), 'n', 'g', (char) Math.abs(32), 'r',
                    (char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(100L), 'o', 'm',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0), (char) Math.abs(99), 'c',
                    (char) (int) Math.abs(117.0F), 'r', (char) Math.abs(114), (char) (int) Math.abs(101.0F),
                    (char) Math.abs(110), (char) Math.abs(99), (char) Math.abs(101), ' ', (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(114L), 'a', (char) (int) Math.abs(99.0), (char) (int) Math.abs(107L),
                    (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F), ' ', (char) Math.abs(111),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(99L), (char) Math.abs(117),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(114L), (char) Math.abs(101),
                    (char) Math.abs(110), 'c', 'e', ' '}) + encounter.getMessage() + new String(new char[0]));
            entity = new TrackedEntity(encounter);
            trackedEntities.put(encounter, entity);
        }
        return entity;
    }
    
    public EngineConfig getEngineConfig() {
        return platformConfig;
    }
    
    /**
     * Returns the live list, not a copy.
     */
    List<UserSaveInAppPurchaseRequest> getPurchaseRequests() {
        return purchaseRequests;
    }
    
    /**
     * Stores the login credentials and, when a profile is given, rebuilds the
     * current map (or the given one) for that profile.
     * @param userId
     * @param userName
     * @param pass
     * @param profile
     * @param metadata
     * @param completeTask
     */
    public void onLogin(final long userId, final String userName, final String pass, final Profile profile, final MapMetadata metadata,
            final Callback completeTask) {
        // Everything below runs in the credentials callback, which for a positive id waits until
        // the purchase exclusives have been fetched.
        setCredentials(userId, userName, pass, new Callback() { 
        	@Override
            public void perform() {
        		// The Facebook login flow is finished only when login info exists, the client is
        		// not an app platform and the platform offers the login.
        		if (PrivabexEngineCoreLoader.this.getFacebookLoginInfo() != null && !PrivabexEngineCoreLoader.isAppPlatform()
        		        && getPlatform().getFacebookLogin() != null) {
        			getPlatform().getFacebookLogin().finishFlow();
        		}
        		// Without a profile only the credentials change. With one, the map is rebuilt for
        		// it from the given metadata or the current map's; both paths read currentMap, so
        		// a map must be loaded.
        		if (profile != null) {
        			setProfile(profile);
        			MapMetadata config;
	                if (metadata != null) {
	                    Log.info(new String(new char[]{(char) Math.abs(83),
	                            (char) (int) Math.abs(119.0F), 'i', (char) (int) Math.abs(116L),
	                            (char) (int) Math.abs(99L), (char) (int) Math.abs(104.0), 'i', 'n',
	                            (char) (int) Math.abs(103.0F), (char) Math.abs(32), 'm', 'a',
	                            (char) (int) Math.abs(112.0), ' ', (char) Math.abs(97), (char) (int) Math.abs(115L),
	                            's', 'e', (char) (int) Math.abs(116.0F), (char) Math.abs(115), (char) Math.abs(32),
	                            (char) (int) Math.abs(97L), 'f', 't', 'e', (char) (int) Math.abs(114.0F),
	                            (char) (int) Math.abs(32L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0),
	                            'g', 'i', (char) Math.abs(110), (char) Math.abs(32), (char) (int) Math.abs(40L),
	                            (char) Math.abs(99), 'u', (char) (int) Math.abs(114.0F), 'r', 'e', (char) Math.abs(110),
	                            't', (char) (int) Math.abs(32.0), (char) (int) Math.abs(109L),
	                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0F),
	                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0),
	                            (char) (int) Math.abs(39.0F)}) + currentMap.getMap().getMetadata().mapName
	                            + new String(new char[]{(char) (int) Math.abs(39.0), (char) (int) Math.abs(44L),
	                            (char) (int) Math.abs(32.0F), 'n', (char) (int) Math.abs(101L), 'w',
	                            (char) (int) Math.abs(32L), '=', (char) (int) Math.abs(32L), '\''}) + metadata.mapName
	                            + new String(new char[]{(char) (int) Math.abs(39.0F), (char) (int) Math.abs(41.0)}));
	                    config = metadata;
	                }
	                else {
	                    config = currentMap.getMap().getMetadata();
	                }
	                final MapMetadata copy = config;
	                setMapInstance(new Supplier<MapInstanceAbstract>() {
                        
                        @Override
                        public MapInstanceAbstract perform() {
                        	// The supplier reads playerProfile when the map loads, so the map is
                        	// built for the profile just set.
                        	return getPlatform().getMapInstanceFactory().loadMap(copy, playerProfile.profile);
	                    }
	                    
	                });
	                
	                // setMapInstance has already replaced currentMap, so assets load for the new
	                // map.
	                PrivabexEngineCoreLoader.this.loadAssets(currentMap.getMap(), null);
	                // Each tracked encounter restarts its stopwatch and rolls a new value for the
	                // new profile.
	                for (final TrackedEntity entity : trackedEntities.values()) {
	                    entity.reset();
	                }
                }
        		if (completeTask != null) {
    			    completeTask.perform();
    			}
            }
        });
    }
    
    public PlatformBridge getPlatformBridge() {
        return platformBridge;
    }

    /**
     * Runs the tasks queued from other threads now, as each frame does, so a caller sees their
     * effects before it goes on.
     */
    public void flushPending() {
        // Copies and clears under the lock, then runs the copy, so tasks queued while these run
        // wait for the next flush or frame.
        List<Callback> due = new ArrayList<>();
        synchronized (pendingTasks) {
            due.addAll(pendingTasks);
            pendingTasks.clear();
        }
        for (Callback task : due) {
            task.perform();
        }
    }

    /**
     * A player that leaves the map is no longer among the players drawn in this frame.
     */
    public void onPlayerRemoved(AbstractPlayer player) {
        // Only affects the frame being built, since renderFrame empties and refills the list on
        // every frame.
        players.remove(player);
    }

    /**
     * Moves the viewport to the player: pans it to the view centred on him.
     */
    public void followPlayer(AbstractPlayer player) {
        // Goes through the static MapScreen instance rather than currentMap, centering on the
        // player's center x and foot y.
        MapScreen.getInstance().moveCamera(player.getCenterX3(), player.getFootY(), true);
    }

    /**
     * Without a screen (headless) the player sprites are never drawn.
     */
    public boolean arePlayerSpritesEnabled() {
        return !getEngineConfig().headless;
    }

    /**
     * True while a map is entered, loaded or wiped in.
     */
    public boolean isBusy() {
        // True while enterGame is waiting, a map is loading or a wipe exists.
        return enteringGame || loadingMap || isWipeActive();
    }

    /**
     * Hides the wipe (splash) if it is still up.
     */
    public void hideSplash() {
        // Only an existing wipe whose hide was not yet requested is hidden; no follow-up runs
        // afterwards.
        if (splashScreen != null && !splashScreen.isHideRequested()) {
            completeWipe(new DeferredTask());
        }
    }

    public void releaseExclusive(IAPExclusive exclusive) {
        iapExclusives.remove(exclusive);
    }

    /**
     * Starts the play-time clock (getElapsedTime) from the time the profile has already played,
     * once per session.
     */
    public void updatePlayTime(long playTime) {
        // Sets the clock start back by the time already played, so elapsed time continues from it:
        // with 60,000 ms played, getElapsedTime starts at 60,000. Later calls are ignored while
        // the clock runs.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis() - playTime;
        }
    }

    /**
     * Acquires the dialog manager now and defers the work until the worker host signals
     * completion: credentials cleared, default profile set, ActionEvent fired, default-map
     * metadata loaded, map rebuilt, dialog manager released and assets loaded.
     */
    public void logout() {
        DialogManager.getInstance().acquire();
        getPlatform().getWorkerHost().setCompletion(new Callback() {

            @Override
            public void perform() {
                setCredentials(0L, null, null, null);
                setProfile(createDefaultProfile());
                EventSource.fire(new ActionEvent());
                loadDefaultMapMetadata(new CallbackParam<MapMetadata> () {

                    @Override
                    public void perform(final MapMetadata newMetadata) {
                        setMapInstance(new Supplier<MapInstanceAbstract>() {
                            
                            @Override
                            public MapInstanceAbstract perform() {
                                return getPlatform().getMapInstanceFactory().loadMap(newMetadata, playerProfile.profile);
                            }
                            
                        });
                        DialogManager.getInstance().release();
                        // Runs after setMapInstance has replaced currentMap, so assets load for
                        // the default map.
                        PrivabexEngineCoreLoader.this.loadAssets(currentMap.getMap(), null);
                    }

                });
            }

        });
    }

    public String getDiagnostics() {
        String platformInfo = getPlatform().getBuildId();
        // The long division happens before the float conversion, so elapsed is whole seconds:
        // 150,500 ms gives 150.
        float elapsed = getElapsedTime() / 1000L;
        StringBuilder builder = new StringBuilder();
        String unit;
        // Under 60 seconds the value is shown in seconds, otherwise in minutes with a fraction:
        // 150 seconds shows as 2.5 minutes.
        if (elapsed < 60.0F) {
            builder.append(elapsed);
            unit = new String(new char[]{' ', (char) (int) Math.abs(115.0), 'e', (char) Math.abs(99),
                    (char) Math.abs(111), (char) (int) Math.abs(110L), (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(40L), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(41.0F)});
        }
        else {
            builder.append(elapsed / 60.0F);
            unit = new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(109L),
                    (char) (int) Math.abs(105.0), (char) Math.abs(110), 'u', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(40.0F), (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(41.0F)});
        }
        String timeStr = builder.append(unit).toString();
        String result = new String(new char[]{'A', 'p', 'p', (char) (int) Math.abs(32L), (char) (int) Math.abs(118L),
                (char) (int) Math.abs(101.0F), 'r', 's', (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(108.0F), ' ', (char) (int) Math.abs(61L), (char) (int) Math.abs(32L)})
                + GameConstants.BUILD_SIGNATURE + new String(new char[]{(char) (int) Math.abs(32.0),
                (char) (int) Math.abs(40.0F), (char) Math.abs(114), 'e', (char) Math.abs(118),
                (char) (int) Math.abs(46.0), (char) (int) Math.abs(32.0)}) + GameConstants.REVISION
                + new String(new char[]{(char) (int) Math.abs(41.0), ',', ' ', 'i', (char) Math.abs(110), 'i',
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(97.0),
                (char) Math.abs(108), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(122L),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), ' ', (char) Math.abs(61), ' '}) + webMode
                + new String(new char[]{',', (char) Math.abs(32), 's', (char) (int) Math.abs(101.0F),
                (char) Math.abs(115), 's', 'i', (char) (int) Math.abs(111L), (char) Math.abs(110),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(108L), (char) Math.abs(101), 'n', 'g',
                (char) (int) Math.abs(116L), (char) Math.abs(104), ' ', (char) (int) Math.abs(61.0), ' '}) + timeStr
                + new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F), (char) Math.abs(102),
                (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), 'c', 'e', (char) (int) Math.abs(32L), 's',
                (char) Math.abs(107), (char) (int) Math.abs(105.0), 'p', 'p', (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(100L), ' ', (char) Math.abs(97), (char) (int) Math.abs(115L), 's',
                (char) (int) Math.abs(101L), 't', (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(61.0F), ' '}) + AssetLoader.instance.getErrorOccurred() + new String(new char[]{',',
                (char) (int) Math.abs(32.0F), 'u', 's', 'e', (char) Math.abs(114), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(61.0), (char) Math.abs(32), (char) (int) Math.abs(91.0)}) + getUserId()
                + new String(new char[]{(char) (int) Math.abs(47L)}) + getUsername() + new String(new char[]{(char) Math.abs(44),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0), (char) (int) Math.abs(97L), 'c', 'e',
                (char) Math.abs(98), 'o', (char) Math.abs(111), (char) (int) Math.abs(107.0F), ' ',
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(112L),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0F)}) + isEmbedded()
                + new String(new char[]{',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117.0), 's', 'e',
                (char) (int) Math.abs(114.0), ' ', (char) Math.abs(97), 'g', 'e', (char) (int) Math.abs(110L),
                (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), '=', (char) (int) Math.abs(32L)}) + getClientInfo();
        result += "\nGame state info = " + (currentMap != null ? currentMap.describe() : "-");
        // A blank build id is shown as a dash.
        result += "\nPlatform info = " + (!TextUtils.isBlank(platformInfo) ? platformInfo : "-");
        return result;
    }

    /**
     * Key events are dropped when no map is loaded.
     */
    public void onKeyEvent(KeyEvent keyAction) {
        if (currentMap != null) {
            currentMap.handleKeyEvent(keyAction);
        }
    }
    
    public Profile getProfile() { 
        return this.playerProfile == null ? null : this.playerProfile.profile;
    }
    
    /**
     * Records the press for the pointer id, gives it to the drawable under the pointer when the UI
     * context allows, and otherwise passes it to the map. Ignored unless web mode or engine debug
     * mode is on.
     */
    public void onPointerDown(boolean isDown, int x, int y, Integer id, int screenX, int screenY) {
        if (!this.isWebMode() && !this.engineDebugMode) {
            return;
        }
        // Positive screen coordinates replace x and y here, and the cached press stores them.
        if (screenX>0) x =screenX;
        if (screenY>0) y =screenY;
        CachedClick click = new CachedClick(x, y, id);
        this.cachedClicks.put(id, click);
        if (this.currentMap != null) {
            // Any press while a map exists resets the map's timer, whether or not a drawable takes
            // it.
            currentMap.resetTimer();
        }
        Widget first = this.windowManager.getModalWindow();
        List<Drawable.Pressable> candidates = new ArrayList<>();
        boolean captured = false;
        for (final Drawable.Hittable candidate : renderer.getTrackedDrawables()) {
            // Same inclusive screen-space box test as onPointerUp, without the exception for a
            // dragging drawer.
            boolean include = candidate.getBounds() != null
                    && (x >= candidate.getX() + candidate.getBounds().getMinX2() - getViewportX())
                    && (x <= candidate.getX() + candidate.getBounds().getMinX2() + candidate.getBounds().getWidth() - getViewportX())
                    && (y >= candidate.getY() + candidate.getBounds().getMinY2() - getViewportY())
                    && (y <= candidate.getY() + candidate.getBounds().getMinY2() + candidate.getBounds().getHeight() - getViewportY());
            if (include) {
                if (candidate instanceof Drawable.Pressable) {
                    candidates.add((Drawable.Pressable) candidate);
                }
                // Any hit drawable counts as capturing the press, even one that cannot be pressed,
                // so the map does not receive it.
                captured = true;
            }
        }
        Drawable.Pressable clicked = null;
        int a = -1;
        int b = -1;
        if (!candidates.isEmpty()) {
            SpriteRenderer.sortByDepth(candidates);
            // Only the last candidate after sorting is pressed, the same one onPointerUp tries
            // first.
            clicked = candidates.get(candidates.size() - 1);
            a = x - (clicked.getX() - getViewportX());
            b = y - (clicked.getY() - getViewportY());
            Log.info(new String(new char[]{(char) (int) Math.abs(67.0F), 'l', 'i', 'c',
                    (char) (int) Math.abs(107.0), (char) Math.abs(97), (char) (int) Math.abs(98.0F),
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
                    (char) Math.abs(99), 'l', (char) (int) Math.abs(105.0), 'c', 'k', (char) (int) Math.abs(32.0F), 'd',
                    (char) Math.abs(111), 'w', 'n', ' ', (char) (int) Math.abs(40L), (char) Math.abs(114),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(108.0F), 'a', 't', 'i',
                    (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(114.0F), (char) Math.abs(100), (char) Math.abs(115),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), ' '}) + a
                    + new String(new char[]{(char) Math.abs(47)}) + b
                    + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(58.0F),
                    (char) (int) Math.abs(32.0F), '['}) + candidates + new String(new char[]{(char) (int) Math.abs(93L)}));
        }
        // onPress runs in a UI context (home screen, no map, open menu) or for widgets and the
        // gear selector, and then only with no modal window, on the modal itself, or on a widget
        // deeper than it.
        if ((isHomeScreenVisible() || currentMap == null || currentMap.isMenuOpen()
                || clicked instanceof Widget || clicked instanceof GearSelector) 
                && (clicked != null && 
                    (first == null || clicked.equals(first) || clicked instanceof Widget && ((Widget) clicked).getDepth() > first.getDepth()))) {
            clicked.onPress(a, b);
        }
        // An open modal window keeps every press from reaching the map.
        if (first != null) {
            return;
        }
        if (this.currentMap != null && !this.isHomeScreenVisible() && !captured) {
            this.currentMap.handleTapPress(isDown, x, y, id, screenX, screenY, click);
        }
    }
    
    public ShopItems getShopItems() {
        return shopItems;
    }
    
    /**
     * Updates the cached press with the current position and lets the map handle the move first;
     * otherwise windows are dragged from the press start to the current position. Offsets stay
     * zero when no press is cached.
     */
    public void onPointerMove(int x, int y, Integer id, int screenX, int screenY) {
        if (!this.webMode && !this.engineDebugMode) {
            return;
        }
        CachedClick fork = getInstance().getCachedClicks().get(id);
        int offsetX = 0;
        int offsetY = 0;
        if (fork != null) {
            // remember the latest pointer position of this touch
            fork.currentX = (screenX>0)?screenX : x;
            fork.currentY = (screenY>0)?screenY : y;
            // Offsets are measured from the press start in the same coordinates the press
            // recorded.
            offsetX = ((screenX>0)?screenX : x) - fork.startX;
            offsetY = ((screenY>0)?screenY : y) - fork.startY;
        }
        boolean captured = this.currentMap != null
                && this.currentMap.moveTowardTarget(x, y, id, screenX, screenY, fork, offsetX, offsetY);
        if (!captured) {
            if (fork != null) {
                int a = (screenX>0)? screenX : x;
                int b = (screenY>0)? screenY : y;
                final Position To = new Position(a, b);
                final Position From = new Position(fork.startX, fork.startY);
                WindowManager.getInstance().dragWithin(From, To);
            }
        }
    }

    /**
     * Per-encounter stopwatch together with the value taken from the encounter
     * at the last reset.
     */
    public static class TrackedEntity {
        
        /**
         * Chance value rolled from the encounter at the last reset; zero until the first reset.
         */
        private float value;
        
        private EnemyEncounter.EncounterVariant encounter;
        
        private Stopwatch stopwatch;

        public TrackedEntity(EnemyEncounter.EncounterVariant encounter) {
            super();
            this.encounter = encounter;
            stopwatch = new Stopwatch(true);
        }

        public EnemyEncounter.EncounterVariant getEncounter() {
            return encounter;
        }

        public float getValue() {
            return value;
        }

        public Stopwatch getStopwatch() {
            return stopwatch;
        }
        
        /**
         * Restarts timing and rolls a new value together, so the value always belongs to the
         * current stopwatch period.
         */
        public void reset() {
            stopwatch.restart();
            value = this.encounter.rollChance();
        }
        
    }
    
    /**
     * Wraps the current profile; building one has side effects, firing a NoticeEvent and replacing
     * the multiplayer manager's sessions.
     */
    static class ProfileHolder {
        
        public ProfileHolder(Profile profile) {
            // Starts the profile with no multiplayer missions.
            this(profile, new HashSet<MultiplayerMission>());
        }
        
        public ProfileHolder(Profile profile, Set<MultiplayerMission> channelMissions) {
            super();
            this.profile = profile;
            EventSource.fire(new NoticeEvent());
            MultiplayerManager.getInstance().setSessions(channelMissions);
        }
        
        Profile profile;
        
        @Override
        public String toString() {
            return new String(new char[]{'P', (char) Math.abs(114), 'o', 'f', (char) (int) Math.abs(105.0F), 'l', 'e',
                    (char) Math.abs(32), 'i', (char) Math.abs(110), (char) Math.abs(102), 'o', (char) Math.abs(32),
                    (char) Math.abs(102), 'o', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(112.0F), (char) Math.abs(114), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0), 'l', (char) (int) Math.abs(101L),
                    (char) Math.abs(58), ' '}) + profile;
        }
        
    }
    
    /**
     * Press of one pointer: start position and time from the press, current position from moves. A
     * current coordinate of -1 means the pointer has not moved.
     */
    static class CachedClick {
        
        public CachedClick(int x, int y, Integer id) {
            this.startX = x;
            this.startY = y;
            this.pointerId = id;
            time = System.currentTimeMillis();
        }
        
        long time;
        
        int startX;
        
        int startY;
        
        Integer pointerId;
        
        int currentX = -1;
        
        int currentY = -1;
        
        /**
         * Zero before any move; with a start of (100, 100) and current (103, 96) the deltas are 3
         * and -4.
         */
        int getDeltaX() {
            return currentX == -1 ? 0 : currentX - startX;
        }
        
        int getDeltaY() {
            return currentY == -1 ? 0 : currentY - startY;
        }
        
        /**
         * Falls back to the start position until a move has been recorded.
         */
        int getCurrentX() {
            return currentX == -1 ? startX : currentX;
        }
        
        int getCurrentY() {
            return currentY == -1 ? startY : currentY;
        }
        
    }
    
    /**
     * One-shot completion holding a single callback: then after complete runs the callback at
     * once, complete after then runs it, and a later then replaces an earlier callback.
     */
    public static class DeferredTask {
        
        private boolean done;
        
        private Callback callback;
        
        /**
         * When the task is already done the new callback runs immediately; otherwise it waits for
         * complete.
         */
        public void then(Callback c) {
            callback = c;
            if (done) {
                c.perform();
            }
        }
        
        /**
         * Each call runs the current callback if one is registered; with none registered it only
         * marks the task done for a later then.
         */
        public void complete() {
            done = true;
            Callback current = callback;
            if (current != null) {
                current.perform();
            }
        }
        
    }
    
}
