/*
 * Part of the client engine core: the constructor pulls its collaborators from the loader
 * singleton, installs the player-state provider used for multiplayer messages, registers handlers
 * for property, arrest, territory and story events, and starts a repeating heartbeat timer. Arrest
 * handlers add and remove entries in the shared arrests list. Territory handlers repaint map cells
 * and rebuild the accessible-area shadow. Private helpers limit pedestrian spawns per route
 * against a moving time window, turn a screen point into an elevation-adjusted map y (or -1 where
 * the player would fall), and decide which players are excluded as traffic.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.bus.EventBus;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.Persistable;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.event.arrest.ArrestInitiatedEvent;
import privabex.engine.client.event.arrest.ArrestRemoveEvent;
import privabex.engine.client.event.arrest.ArrestWarningEvent;
import privabex.engine.client.event.general.PropertyPurchasedEvent;
import privabex.engine.client.event.general.PropertyUpgradedEvent;
import privabex.engine.client.event.general.StoryProgressionEvent;
import privabex.engine.client.event.general.TerritoryUnlockedEvent;
import privabex.engine.client.event.general.UserEnteredGameEvent;
import privabex.engine.client.event.ui.TerritoryUpdatedEvent;
import privabex.engine.client.integration.facebook.old.FacebookPublishDialog2;
import privabex.engine.client.integration.facebook.old.Story;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.map.MapRenderable;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.Parameters;
import privabex.engine.client.platform.Platform;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.sprite.AccessibleAreaShadow;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteSelector;
import privabex.engine.client.ui.PlacementCanvas;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dialog.AssetsLoadingDialogSimulated;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TestFunctions;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.DelayedTask;
import privabex.engine.client.util.timer.GametimeTracker;

public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {

	/**
	 * Boxed constant passed as the second argument when the constructor hides the joypad.
	 */
	private static final Integer ONE = 1;

    private AccessibleAreaShadow accessibleAreaShadow;
    private boolean          awaitingResponse;
    private long             lastRefreshTime;
    private GameUi           joypad;
    private boolean          joypadEnabled;
    private Position         savedPosition;
    private AssetsLoadingDialogSimulated loadingDialog;
    MapInstanceAbstract.MapQueryAbstract mapQuery;
    DashboardPanel dashboardPanel;
    private EngineAction[] engineActions;
    private Tutorial tutorial;
    private TutorialHitTarget.TutorialTarget tutorialTarget;

    private DashboardV4 dashboard;
    private MiniMap miniMap;
    private ICanvas canvas;
    private ICanvas overlayCanvas;
    private MapInstanceAbstract.MapQueryAbstract cachedMapQuery;

    private long             lastEventTime;
    private long             currentTick;
    private int              counter;
    PlacementCanvas placementCanvas;
    private long             lastUpdateTime;
    private boolean          paused;
    private boolean          stopped;

    /**
     * Animated drawables grouped by their animation type.
     */
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<>();
    private List<AdhocEngineAction> adhocActions = new ArrayList<>();
    /**
     * Arrests in progress: ArrestInitiatedEvent adds entries and ArrestRemoveEvent removes them.
     */
    private List<Police.Arrest> arrests = new ArrayList<>();
    private Throttle fastThrottle = new Throttle(200);
    private JobEngine jobEngine = new JobEngine();
    /**
     * Its elapsed time supplies both the window length and the timestamps used by
     * tryConsumeSpawnSlot.
     */
    private GametimeTracker gametimeTracker2 = new GametimeTracker(false);
    boolean firstRun = true;
    private int lastSectorX = -1;
    private int lastSectorY = -1;
    private int lastViewportX = -1;
    private int lastViewportY = -1;
    private Map<Long, Enemy> enemies = new HashMap<>();
    private List<Drawable.DrawableAnimatedAndRemovable> pendingDrawables = new ArrayList<>();
    private Throttle slowThrottle = new Throttle(1000);
    private List<Rectangle> rectangles = new ArrayList<>();

    private MapInstanceAbstract map;

    private Parameters parameters;

    private Platform platform;
    private privabex.engine.client.ui.MapCamera viewport;

    private ICanvas backCanvas;
    private DialogManager dialogManager;
    private HumanPlayer player;

    private SpriteSelector cursorSprite;

    private boolean          cameraMoved;

    long startTime;

    private Timer gameTimer;
    private boolean loaded;

    /**
     * Forwards the message to the platform logger's remote-server sink.
     */
    public static void sendRemoteLog(String message) {
        getPlatform().getLogger().logToRemoteServer(message);
    }

    /**
     * Parameters, platform, viewport, back canvas and dialog manager all come from the loader
     * singleton, so the loader must be set up before this constructor runs. The human player is
     * taken from the given map.
     */
    PrivabexEngineCore(final MapInstanceAbstract map, final Profile profile) {
        this.map = map;
        parameters = PrivabexEngineCoreLoader.getInstance().getParameters();
        platform = PrivabexEngineCoreLoader.getPlatform();
        viewport = PrivabexEngineCoreLoader.getInstance().getViewport();
        backCanvas = PrivabexEngineCoreLoader.getInstance().getBackCanvas();
        dialogManager = PrivabexEngineCoreLoader.getInstance().getDialogManager();
        player = map.getHumanPlayer();

        // Replaces the static provider, so every CometMessagePlayer built afterwards reads player
        // data through the newest engine instance.
        CometMessagePlayer.playerInfoProvider = new CometMessagePlayer.PlayerInfoProvider() {
            @Override
            public String getGameId() {
                return MultiplayerManager.getInstance().getGameId();
            }

            @Override
            public long getMultiplayerId() {
                long profileId = getPlayer().getProfileEntity().getId();

                Persistable info = getPlayer().getProfileEntity();

                // A profile with a positive persisted id uses that id; otherwise the unpersisted
                // id is used. For example, a new profile with id 0 is reported by its unpersisted
                // id.
                return profileId > 0 ? info.getId() : info.getUnpersistedId();
            }

            @Override
            public long getProfileId() {
                return getPlayer().getProfileEntity().getId();
            }

            @Override
            public CometMessagePlayer.RemotePlayerState getplayerState() {
                Route currentRoute = getPlayer().getCurrentRoute();
                // Destination is null when the player has no current route.
                Route.WayPoint destination = currentRoute == null ? null : currentRoute.getDestination();

                // Snapshot of the local player: the weapon id is boxed only while the weapon is
                // drawn and is null otherwise, and the vehicle definition id is 0 when the player
                // has no vehicle.
                return new CometMessagePlayer.RemotePlayerState(
                        getPlayer().getIncarnation(),
                        getPlayer().getX(),
                        getPlayer().getY(),
                        getPlayer().getOrientation(),
                        getPlayer().getHealth(),
                        getPlayer().isWeaponDrawn() ? Long.valueOf(getPlayer().getWeapon().getId()) : null,
                        getPlayer().getCash(),
                        getPlayer().getDTO().getAppearance(),
                        destination,
                        false,
                        getPlayer().getVehicle() == null ? 0L : getPlayer().getVehicle().getDefinition().getId(),
                        getPlayer().getVehicleSeat()
                );
            }

            @Override
            public long getBossId() {
                // Returns the fixed value -1 for every call.
                return -1L;
            }
        };

        // Engine actions are set up before the joypad check and before initNewGame.
        setUpEngineActions();

        Logger2.debug("Initialize new game state on engine instance construction");
        // The joypad is hidden only when it is enabled, because joypad is not assigned otherwise.
        if (joypadEnabled) {
            joypad.setVisible(false, ONE);
        }


        cursorSprite = new SpriteSelector(viewport);

        // Replaces the list created by the field initializer with an empty one for this game.
        adhocActions = new ArrayList<AdhocEngineAction>();

        cameraMoved = false;
        startTime = System.currentTimeMillis();

        // Runs after the cursor sprite, action list and start time are in place.
        initNewGame(map);

        PropertyPurchasedEvent.register(new PropertyPurchasedEvent.PropertyPurchasedEventHandler() {
            @Override
            public void handle(PropertyPurchasedEvent event) {
                Logger2.debug("Handling property purchased event");

                // Clearing cameraMoved lets the camera be positioned again after the purchase.
                cameraMoved = false;

                getMiniMap().refresh(getMap());

                // The pause dialog opens only when no multiplayer game is running.
                if (MultiplayerManager.getInstance().getCurrentGame() == null) {
                    //Show only if we're not in multiplayer mode
                    showPauseDialogForPlayer();
                }
            }
        }, false);

        PropertyUpgradedEvent.register(new PropertyUpgradedEvent.PropertyUpgradedEventHandler() {
            @Override
            public void handle(PropertyUpgradedEvent event) {
                Logger2.debug("Handling property upgraded event");

                cameraMoved = false;

                getMiniMap().refresh(getMap());

                if (MultiplayerManager.getInstance().getCurrentGame() == null) {
                    //Show only if we're not in multiplayer mode
                    showPauseDialogForPlayer();
                }

                // Upgrades whose definition affects territory also open the human-player dialog,
                // so in single player both dialogs may be requested for one upgrade.
                if (event.getProperty().getDefinition().affectsTerritory()) {
                    showPauseDialogForHumanPlayer();
                }

                PrivabexEngineCoreLoader.getInstance().refreshUi();
            }
        }, false);

        ArrestInitiatedEvent.register(new ArrestInitiatedEvent.ArrestInitiatedEventHandler() {
            @Override
            public void handle(ArrestInitiatedEvent event) {
                Logger2.debug("Registering arrest in progress [" + event.getArrest() + "]");

                // Adds the arrest to the in-progress list that ArrestRemoveEvent later removes it
                // from.
                arrests.add(event.getArrest());

            }
        }, false);

        ArrestWarningEvent.register(new ArrestWarningEvent.ArrestWarningEventHandler() {
            @Override
            public void handle(ArrestWarningEvent event) {
                Logger2.debug("Arrest event received, updating viewport position");

                Police.Arrest arrest = event.getArrest();

                // The flag makes the viewport re-center only once per arrest, even when several
                // warnings arrive.
                if (arrest.isViewportRepositioned()) {
                    Logger2.debug("Viewport already repositioned for this arrest");
                    return;
                }

                arrest.setViewportRepositioned(true);

                // Gathers the accomplice characters so the viewport can frame them together with
                // the officer and the suspect.
                List<AbstractPlayer> accomplices = new ArrayList<AbstractPlayer>();
                for (Police.Arrest.ArrestTarget target : arrest.getAccomplices()) {
                    accomplices.add(target.getCharacter());
                }

                centerViewportOnArrest(arrest.getOfficer(), arrest.getSuspect().getCharacter(), accomplices);
            }
        }, false);

        ArrestRemoveEvent.register(new ArrestRemoveEvent.ArrestRemoveEventHandler() {
            @Override
            public void handle(ArrestRemoveEvent event) {
                Logger2.debug("Removing arrest from list of arrests in progress [" + event.getArrest() + "]");

                // Removal goes by equals; if the arrest is not in the list, only a warning with
                // the current list size is logged.
                if (!arrests.remove(event.getArrest())) {
                    Logger2.warn("Arrest object [" + event.getArrest() + "] was not removed from arrests in progress (" + arrests.size() + ")");
                }
            }
        }, false);

        // Uses bindHandler rather than register. In multiplayer the handler does nothing.
        TerritoryUpdatedEvent.bindHandler(new TerritoryUpdatedEvent.TerritoryUpdatedEventHandler() {
            @Override
            public void handle(TerritoryUpdatedEvent event) {
                if (MultiplayerManager.getInstance().getCurrentGame() == null) {
                    //Show only if we're not in multiplayer mode
                    Logger2.debug("Territory updated, updating profile overview");

                    showPauseDialogForHumanPlayer();
                }
            }
        }, false);

        // Invalidate the tiles covered by the accessible area shadow.
        TerritoryUnlockedEvent.register(new TerritoryUnlockedEvent.TerritoryUnlockedEventHandler() {
            @Override
            public void handle(TerritoryUnlockedEvent event) {
                Logger2.debug("Handling territory unlocked event, removing accessible area shadow shape");

                // A set is used so a cell covered by several shadow rectangles is invalidated only
                // once.
                Set<Object> cellsToRepaint = new HashSet<Object>();

                // Get the tiles that have the accessible area shadow.
                for (Rectangle rect : accessibleAreaShadow.getRectangles()) {
                    // Each shadow rectangle is mapped onto the rendered sections, using the
                    // sub-sector sizes, to find the tiles it covers.
                    for (Object tile : ICanvasUtil.computeTiles(
                            getMap().getSectorData().getRenderedSections(),
                            getMap().getSubSectorHeight(),
                            getMap().getSubSectorWidth(),
                            rect.getX(),
                            rect.getY(),
                            rect.getWidth(),
                            rect.getHeight()
                    )) {
                        ICanvasUtil.RenderPosition pos = (ICanvasUtil.RenderPosition) tile;
                        Object mapRenderable = pos.renderable;
                        // Tiles without a renderable have nothing to repaint and are skipped.
                        if (mapRenderable == null) {
                            continue;
                        }

                        cellsToRepaint.add(mapRenderable);
                    }
                }

                // Invalidate all their renderings so they paint again.
                for (Object cell : cellsToRepaint) {
                    MapRenderable mapRenderable = (MapRenderable) cell;
                    mapRenderable.invalidate();
                }

                // Rebuild the shadow.
                accessibleAreaShadow = new AccessibleAreaShadow(getMap());

                Logger2.debug("Handling territory unlocked event, check if should show share dialog");
                // Offers the share dialog, whose story carries the current territory size.
                if (isFacebookPublishingShouldAsk()) {
                    new FacebookPublishDialog2(new Story.TerritoryIncreased(getMap().getTerritory().getSize()), getPlayer()).show();
                }


            }
        }, false);

        StoryProgressionEvent.register(new StoryProgressionEvent.StoryProgressionEventHandler() {
            @Override
            public void handle(StoryProgressionEvent event) {
                Logger2.info("Story event: " + event.getStoryEvent());

                // Records the story event in the profile's story progress before the restriction
                // check.
                getPlayer().getProfileEntity().getStoryProgress().addEvent(event.getStoryEvent());

                MapRestriction mapRestriction = getMap().getActiveRestriction();

                // Only when a map restriction is active: tracks the restriction's bounding box and
                // shows the area-clear popup after a delay of 2000.
                if (mapRestriction != null) {
                    Stats.track(Stats.StatsResource.TERRITORY_UNLOCKED, " - bounds = [" + mapRestriction.getShape().getBoundingBox() + "]");

                    new DelayedTask() {
                        @Override
                        public void doRun() {
                            showAreaClearPopup();
                        }
                    }.schedule(2000);
                }
            }
        }, false);

        gameTimer = PrivabexEngineCoreLoader.getInstance().getScheduler().createTimer(new Timer.TimerRunnable() {
            @Override
            public void run(Timer timer) {
                // A heartbeat is sent only when the game is not paused, lastEventTime equals
                // currentTick, and no response is pending.
                if (!PrivabexEngineCoreLoader.getInstance().isPaused() && lastEventTime == currentTick && !awaitingResponse) {
                    sendHeartbeat();
                }
            }
        });

        // The heartbeat check repeats every 2000 for as long as the timer is scheduled.
        gameTimer.scheduleRepeating(2000);

        // In development the map is reloaded in a deferred step: each cell's canvas is cleared and
        // the cell invalidated, and then the sections load again.
        if (getParameters().isDevelopment) {
            PrivabexEngineCoreLoader.getInstance().getScheduler().scheduleDeferred(new VoidCallback() {
                @Override
                public void perform() {
                    PrivabexEngineCoreLoader.logToConsole("-------------- loading map");
                    for (int i = 0; i < map.getCells().length; i++) {
                        for (int j = 0; j < map.getCells()[i].length; j++) {
                            MapRenderable cell = map.getCells()[i][j];
                            // The cell grid can contain nulls, which are skipped.
                            if (cell == null) {
                                continue;
                            }
                            if (cell.hasCanvas()) {
                                cell.getCanvas().clearRect(0.0, 0.0, cell.getBounds().getWidth(), cell.getBounds().getHeight());
                            }
                            cell.invalidate();
                        }

                    }

                    map.loadSections(PrivabexEngineCoreLoader.getInstance().getRenderContext(), null, false, false);
                }
            });

        }

        // The test context is cleared only outside development when auto-save is not disabled. In
        // every other case a context is installed that can cancel and resume rendering and expose
        // the map, back canvas and asset list.
        if (!getParameters().isDevelopment && !isAutoSaveDisabled(true)) {
            TestFunctions.setTestContext(null);
        } else {
            TestFunctions.setTestContext(new TestFunctions.TestContext() {
                @Override
                public void cancelRendering() {
                    PrivabexEngineCoreLoader.getInstance().renderingCancelled.value = true;
                }

                @Override
                public List<AssetLoader.AssetDefinition> getAssetsToLoad() {
                    // Returns null when there is no map to build an asset list from.
                    if (map != null) {
                        return TestFunctions.buildAssetList(map.getMapMetadata(), map.getSectorData());
                    } else {
                        return null;
                    }
                }

                @Override
                public ICanvas getCanvas() {
                    return backCanvas;
                }

                @Override
                public MapInstanceAbstract getMap() {
                    return PrivabexEngineCore.this.getMap();
                }

                @Override
                public boolean isMockEnvironment() {
                    return isAutoSaveDisabled(true);
                }

                @Override
                public void resumeRendering() {
                    PrivabexEngineCoreLoader.getInstance().renderingCancelled.value = false;
                }
            });
        }

        // An unsaved profile (id 0 or less) outside multiplayer is marked loaded and saving is
        // turned off.
        if (profile.getId() <= 0L && MultiplayerManager.getInstance().getCurrentGame() == null) {
            loaded = true;
            PrivabexEngineCoreLoader.getInstance().setSaveEnabled(false);
        }

        // Runs after the guest check, so a profile at or above the level threshold has saving
        // turned back on even when the check above turned it off.
        if (getProfile().getLevel() >= GameConstants.PROFILE_LEVEL_THRESHOLD) {
            PrivabexEngineCoreLoader.getInstance().setSaveEnabled(true);
        }

        // UserEnteredGameEvent fires only for a profile with a positive login count.
        if (profile != null && profile.getLoginCount() != null && profile.getLoginCount() > 0) {
            EventBus.fire(new UserEnteredGameEvent(profile));
        }
    }

    /**
     * Returns true and records a spawn time when the route's recent spawn rate is below its
     * allowed per-minute rate. Route timestamps are kept in the caller's map, and a list is
     * created the first time a route is seen.
     */
    private boolean tryConsumeSpawnSlot(Route route, Map<Route, List<Long>> throttledSpawnsPerMinute, float densityMultiplier) {
        // Allowed rate is the route's one-direction pedestrians per minute times the density
        // multiplier. A multiplier of zero or less counts as 1.
        float routeMinuteRate = map.getPedestrianRouteStats(route.getPedestrianRouteId()).getPedestriansPerMinuteOneDirection() * (densityMultiplier > 0.0F ? densityMultiplier : 1.0F);
        List<Long> routeTimers = null;
        if ((routeTimers = throttledSpawnsPerMinute.get(route)) == null) {
            routeTimers = new ArrayList<Long>();
            throttledSpawnsPerMinute.put(route, routeTimers);
        }


        // The window length in minutes is the elapsed time divided by 60000, clamped to 1..10. The
        // long division truncates before rounding: 150000 gives 2, 30000 gives 0 and becomes 1,
        // and 900000 gives 15 and becomes 10.
        int minutes = Math.max(1, Math.min(10, (int) Math.round(gametimeTracker2.getElapsedTime() / (60000L))));

        long currentTime = gametimeTracker2.getElapsedTime();

        Iterator<Long> iterator = routeTimers.iterator();

        int recentTimerCount = 0;

        // Counts the timestamps still inside the window and removes older ones, so the list cannot
        // grow past one window of spawns.
        while (iterator.hasNext()) {
            if (iterator.next() > (currentTime - minutes * 60000)) {
                recentTimerCount++;
            } else {
                iterator.remove();
            }
        }

        // Example: a 2-minute window with 5 recent spawns gives 2.5 per minute. With an allowed
        // rate of 3 the slot is granted and the time appended; with a rate of 2 it is refused.
        float routeMinuteRateRecent = recentTimerCount / (float) minutes;

        if (routeMinuteRateRecent < routeMinuteRate) {
            routeTimers.add(currentTime);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reused scratch rectangle. After the match in getElevationOffsetAt it still holds the matched
     * area's visual bounds, which the slope calculation reads.
     */
    private RectangleMutable viewportRectangle = new RectangleMutable();
    private RectangleMutable scratchRectangle2 = new RectangleMutable();
    /**
     * Passed to getLineIntersection as its output buffer.
     */
    private Position cameraPosition = new Position(0, 0);
    private Position targetPosition = new Position(0, 0);

    /**
     * Turns a viewport-relative point into map coordinates and returns that map y plus the
     * elevation of the topmost area containing it. It returns -1 when the point lies in a cliff's
     * fall strip or crosses a slope edge, and the plain map y when no area matches.
     */
    private int getElevationOffsetAt(int x, int y) {
        x += PrivabexEngineCoreLoader.getInstance().getViewportX();
        y += PrivabexEngineCoreLoader.getInstance().getViewportY();

        // Only elevation areas within the current viewport are considered.
        List<MapInstanceAbstract.MapQueryAbstract.ElevationAreaAndShape> elevationAreas = map.getQuery().getElevationAreasForRendering(PrivabexEngineCoreLoader.getInstance().getViewportX(), PrivabexEngineCoreLoader.getInstance().getViewportY(), PrivabexEngineCoreLoader.getInstance().getViewportWidth(), PrivabexEngineCoreLoader.getInstance().getViewportHeight());
        if (elevationAreas.isEmpty()) {
            return y;
        }

        MapArea.ElevationArea elevationArea = null;

        // Searched from last to first, so later areas win where they overlap.
        for (int i = elevationAreas.size() - 1; i >= 0; i--) {
            MapInstanceAbstract.MapQueryAbstract.ElevationAreaAndShape elevationAreaAndShape = elevationAreas.get(i);

            MapArea.ElevationArea currentElevationArea = elevationAreaAndShape.elevationArea;

            //Determine whether we've found area that player is standing on
            MapMetadata.convertElevationAreaFromMetadataToVisual(currentElevationArea, elevationAreaAndShape.shape, viewportRectangle);

            if (viewportRectangle.contains(x, y)) {
                elevationArea = currentElevationArea;
                break;
            } else {
                //Determine if we're at a cliff that causes falling
                //Only for cliffs, we track the y at which the cliff begins to test if we are at the edge of the cliff
                if (currentElevationArea.getSlopeDownTo() == null) {
                    //No slope

                    // Adjust for the relative value to get the elevationOffset:
                    int elevationOffset = (currentElevationArea.getElevationRelative() < 0) ?
                            currentElevationArea.getShapeY() - currentElevationArea.getElevationAbsolute() + currentElevationArea.getElevationRelative() :
                            currentElevationArea.getShapeY() + currentElevationArea.getShapeHeight() - currentElevationArea.getElevationAbsolute();

                    //Note: height will always be positive, but directionality is handled by having the original y offset be higher or lower
                    scratchRectangle2.set(currentElevationArea.getShapeX(), elevationOffset, currentElevationArea.getShapeWidth(), Math.abs(currentElevationArea.getElevationRelative()));

                    if (scratchRectangle2.contains(x, y)) {
                        //We are in the area that causes us to fall to the lower elevation
                        return -1;
                    }
                } else if (Orientation.EAST.equals(currentElevationArea.getSlopeDirectionHighToLow()) || Orientation.WEST.equals(currentElevationArea.getSlopeDirectionHighToLow())) {
                    //Slope, done differently for east-west vs north-south:
                    scratchRectangle2.set(currentElevationArea.getShapeX(), currentElevationArea.getShapeY() + (currentElevationArea.getShapeHeight() - Math.abs(currentElevationArea.getElevationRelative())), currentElevationArea.getShapeWidth(), Math.abs(currentElevationArea.getElevationRelative()));

                    if (scratchRectangle2.contains(x, y)) {
                        //Player is in area that might cause falling if not on the slope, determine if we're on the slope:
                        int p1x = currentElevationArea.getShapeX();
                        int p1y = currentElevationArea.getShapeY() + currentElevationArea.getShapeHeight() - Math.abs(currentElevationArea.getElevationRelative());
                        int p2x = currentElevationArea.getShapeX() + currentElevationArea.getShapeWidth();
                        int p2y = currentElevationArea.getShapeY() + currentElevationArea.getShapeHeight();

                        // For a westward slope the x ends are swapped, so the diagonal runs the
                        // other way.
                        if (currentElevationArea.getSlopeDirectionHighToLow().equals(Orientation.WEST)) {
                            int xTemp = p1x;
                            p1x = p2x;
                            p2x = xTemp;
                        }

                        // Intersects the band diagonal with the line from the point to the
                        // top-center of the shape. A hit means the point is off the slope.
                        Position intersection = GeometryUtil.getLineIntersection(p1x, p1y, p2x, p2y, x, y, currentElevationArea.getShapeWidth() / 2 + currentElevationArea.getShapeX(), currentElevationArea.getShapeY(), cameraPosition);

                        if (intersection != null) {
                            return -1;
                        }
                    }
                }
            }
        }

        // No containing area means no elevation adjustment.
        if (elevationArea == null) {
            return y;
        }

        int elevationOffset;
        // On a slope, the point's offset from the top of the visual bounds is scaled to the
        // shape's height and shifted to the shape's y. Example: shapeHeight 40, visual height 80,
        // shapeY 200, visual top 300 and y 340 give slopeY 40 times 0.5 plus 200, which is 220.
        if (elevationArea.getSlopeFrom() != null) {
            //Convert the given point to a Y on the slope:
            float slope = elevationArea.getShapeHeight() / ((float) viewportRectangle.getHeight());

            // Adjust our y by the start of the slope
            float slopeY = (y - (viewportRectangle.getY()));

            // Make sure our y takes into account the possible scaling of the slope
            // vs. the original height:
            slopeY *= slope;

            // Now we can adjust our y to be relative to the top of the elevation according to where
            // we stand on the slope
            slopeY += elevationArea.getShapeY();


            elevationOffset = elevationArea.getElevationAbsoluteForPointOnSlope(x, Math.round(slopeY));
        } else {
            // Flat areas use their absolute elevation unchanged.
            elevationOffset = elevationArea.getElevationAbsolute();
        }

        y += elevationOffset;

        return y;
    }

    /**
     * The parameter shadows the field, so this.player below means the local human player.
     */
    private boolean isNonTrafficPlayer(AbstractPlayer player) {
        // True for dead players, pedestrians, remote pedestrians, distributors and worker
        // gangsters. It is also true for remote players on a non-hostile mission who are not
        // currently fighting the local player.
        return
                player.isDead()
                        || player instanceof Pedestrian
                        || player instanceof RemotePedestrian
                        || player instanceof Distributor
                        || (player instanceof Gangster && ((Gangster) player).isWorker())
                        // Remote players on a non-hostile mission count only while fighting the local player
                        || (player instanceof RemotePlayer && ((RemotePlayer) player).isOnNonHostileMission() && this.player.getFightWith(player) == null)
                ;
    }
}
