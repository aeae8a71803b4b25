/*
 * Builds the per-frame engine actions and helpers for a top-down game client. One action keeps
 * prop and cartridge physics bodies in step with the Box2D world, marking each as active or
 * inactive by whether it touches the camera bounds. A second action sends throttled multiplayer
 * updates: the local player's and workers' positions, nearby vehicle states, and a one-time
 * corrupt-state report. The ambush helper checks a chain of guards and returns a deferred starter
 * callback for a scheduled enemy gang ambush. The vehicle marker helper places cached
 * per-orientation sprites around a stored anchor. They share the map, camera, animated drawables
 * and player state.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import privabex.engine.client.box2d.Box2D;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Cartridge;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.sprite.Sprite2;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dialog.AssetsLoadingDialogSimulated;
import privabex.engine.client.ui.dialog.ChatDialogFixed;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.timer.GametimeTracker;

public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {

    private boolean awaitingResponse;

    private GameUi joypad;

    private boolean joypadEnabled;

    private Position lastPosition;

    private MapInstanceAbstract.MapQueryAbstract mapQuery;

    private AssetsLoadingDialogSimulated loadingDialog;

    privabex.engine.client.ui.dashboard.DashboardPanel dashboardPanel;

    private Tutorial tutorial;

    private TutorialHitTarget.TutorialTarget tutorialTarget;

    private DashboardV4 dashboard;

    private MiniMap miniMap;

    private ICanvas canvas;

    private ICanvas overlayCanvas;

    private FontDrawable fontDrawable;

    private long lastUpdateTime;

    private ChatDialogFixed chatDialog;

    private boolean active2;

    private Box2D physicsWorld;

    private boolean paused;

    private boolean active3;

    /**
     * Animated drawables grouped by type. The vehicle update action reads the CARTRIDGE list and
     * locks on that list while walking it.
     */
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>>();

    private JobEngine jobEngine = new JobEngine();

    private GametimeTracker gametimeTracker = new GametimeTracker(false);

    boolean firstFrame = true;

    private int selectedIndex = -1;

    private int cachedHealth = -1;

    private int hoveredIndex = -1;

    /**
     * Worker AIs cached by persisted id, or by unpersisted id when the persisted id is not
     * positive. Filled lazily by the comet send action when no multiplayer game is running.
     */
    private Map<Long, Enemy> enemiesById = new HashMap<Long, Enemy>();

    private List<NavigationPointer> navigationPointers2 = new ArrayList<NavigationPointer>();

    private Position lastCenter = new Position(0, 0);

    private RectangleMutable viewportRectangle = new RectangleMutable();

    /**
     * One marker sprite per orientation, created on first use in getVehicleMarker and reused
     * afterwards.
     */
    private Map<Orientation, Sprite2> orientationSprites = new HashMap<Orientation, Sprite2>();

    /**
     * Marker anchor in map coordinates, computed in getVehicleMarker the first time targetPosition
     * is found at (0, 0).
     */
    private Position lastPosition2 = new Position(0, 0);

    /**
     * Vehicle center offset for the marker; a value of (0, 0) means it is not set yet.
     */
    private Position targetPosition = new Position(0, 0);

    private List<Rectangle> blockedAreas = new ArrayList<Rectangle>();

    private MapInstanceAbstract map;

    private privabex.engine.client.ui.MapCamera viewport;

    private privabex.engine.client.sprite.SpriteSelector cursorSprite;

    long startTime;

    private Timer gameTimer;

    private boolean loaded;

    /**
     * Values from the last update sent for one character. orientation starts null, so the first
     * orientation comparison always differs and the first check always sends. cash and drugs start
     * at -1.
     */
    private static class LastSentUpdateValues {

        private Orientation orientation;

        private long sentTimestamp;

        private int sentTotal;

        private int x;

        private int y;

        private int cash = -1;

        private int drugs = -1;
    }

    /**
     * Props are synced on every run, but cartridges only when the CARTRIDGE list is non-empty. map
     * must be non-null when this is called, because the query field initializer calls
     * map.getQuery().
     */
    private EngineAction createVehicleUpdateAction() {
        return new EngineAction("Drive prop/shells updates") {

            MapInstanceAbstract.MapQueryAbstract query = map.getQuery();

            @Override
            public void perform() {
                // With no physics world, neither props nor cartridges are synced.
                if (physicsWorld == null) {
                    return;
                }
                for (PropInstance prop : query.getProps(null, false, false)) {
                    boolean activeBox2DRegion = viewport.getBounds().intersects(prop.getX(), prop.getYWithElevation(), prop.getWidth(), prop.getHeight());
                    // A prop off camera is normally still synced, as inactive. It is skipped only
                    // while the player has a weapon drawn and is fighting, and the prop also lies
                    // outside the minimap clip bounds (tested without elevation).
                    if (!activeBox2DRegion && getPlayer().isWeaponDrawn() && !getPlayer().getFights().isEmpty()) {
                        if (!miniMap.getClipBounds().intersects(prop.getX(), prop.getY(), prop.getWidth(), prop.getHeight())) {
                            continue;
                        }
                    }
                    // activeBox2DRegion is passed to both the path graph update and the body sync.
                    prop.updateGraphPosition(getPathGraph(), activeBox2DRegion);
                    prop.getBody().syncToBox2D(activeBox2DRegion);
                }
                List<Drawable.DrawableAnimatedAndRemovable> cartridges = animatedDrawables.get(Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.CARTRIDGE);
                // A missing or empty list ends the run, so no lock is taken.
                if (cartridges == null || cartridges.isEmpty()) {
                    return;
                }
                // The lock guards the iteration against other code that holds the same list lock.
                synchronized (cartridges) {
                    for (Iterator<Drawable.DrawableAnimatedAndRemovable> iterator = cartridges.iterator(); iterator.hasNext(); ) {
                        Drawable.DrawableAnimatedAndRemovable cartridge = iterator.next();
                        // Cartridge activity uses the same camera test as props. Every entry in
                        // the CARTRIDGE list must be a Cartridge, or the cast below throws.
                        boolean activeBox2DRegion = viewport.getBounds().intersects(cartridge.getX(), cartridge.getYWithElevation(), cartridge.getWidth(), cartridge.getHeight());
                        ((Cartridge) cartridge).getBody().syncToBox2D(activeBox2DRegion);
                    }
                }
            }
        };
    }

    /**
     * Each run does three things. Position updates go out at most once per second. Vehicle updates
     * run on every seventh call. A corrupt-state check runs whenever its throttle is ready.
     */
    private EngineAction createCometSendAction() {
        return new EngineAction("Send comet messages") {

            // Reused between vehicle rounds; its vehicle set is cleared at the start of each
            // round.
            CometMessagePlayer.UpdateVehicles message;

            // Timestamp gating the 2000 ms pedestrian-vehicle pass.
            long throttleUpdatePedestrianVehiclesNearMultipleHumanPlayers;

            // Timestamp gating the 500 ms drift resend for vehicles whose remote control differs.
            long throttleUpdateVehicles;

            // Time of the last position round; another round starts only after more than 1000 ms.
            long timestampLastSent;

            // Call counter that gates the vehicle round.
            private int vehicleUpdateThrottle;

            // Governs the corrupt-state check through isReady.
            Throttle throttleControlledValuesCheck = new Throttle(10 * 1000);

            LastSentUpdateValues lastSentPlayer = new LastSentUpdateValues();

            // Last sent values per worker, keyed like enemiesById.
            Map<Long, LastSentUpdateValues> workersLastSent = new HashMap<Long, LastSentUpdateValues>();

            RectangleMutable combinedUnifiedViewports = new RectangleMutable();

            MapInstanceAbstract.MapQueryAbstract query = map.getQuery();

            // Workers in a vehicle are skipped. An update is sent when x or y moved more than 10,
            // or orientation, cash or drugs changed. Also, while at most 5 have been sent, a
            // resend goes out once more than 3000 ms pass since the last one. Example: last sent
            // at (95, 100) and now at (100, 100), with nothing else changed: 5 is not over 10, so
            // no send unless that time rule applies.
            CallbackParam<Enemy> sendWorkerMovement = new CallbackParam<Enemy>() {

                @Override
                public void perform(Enemy o) {
                    if (o.getVehicle() != null) {
                        return;
                    }
                    int x = o.getX();
                    int y = o.getY();
                    Orientation orientation = o.getOrientation();
                    long id = o.getDTO().getId();
                    long id1 = 0;
                    // Persisted ids are positive; otherwise the unpersisted id keys the entry.
                    if (id > 0) {
                        id1 = o.getDTO().getId();
                    } else {
                        id1 = o.getDTO().getUnpersistedId();
                    }
                    LastSentUpdateValues lastSent = workersLastSent.get(id1);
                    if (lastSent == null) {
                        lastSent = new LastSentUpdateValues();
                        workersLastSent.put(id1, lastSent);
                    }
                    if (Math.abs(x - lastSent.x) > 10 || Math.abs(y - lastSent.y) > 10 || !orientation.equals(lastSent.orientation) || o.getDTO().getCash() != lastSent.cash || o.getDTO().getDrugs() != lastSent.drugs || (lastSent.sentTotal <= 5 && System.currentTimeMillis() - lastSent.sentTimestamp > 3000)) {
                        sendPlayerMessageTo(new CometMessagePlayer.Update(), o);
                        lastSent.sentTimestamp = System.currentTimeMillis();
                        lastSent.sentTotal++;
                        lastSent.x = x;
                        lastSent.y = y;
                        lastSent.orientation = orientation;
                        lastSent.cash = o.getDTO().getCash();
                        lastSent.drugs = o.getDTO().getDrugs();
                    }
                }
            };

            @Override
            public void perform() {
                // Offline play or no connection means nothing is sent and no throttle state
                // changes.
                if (PrivabexEngineCoreLoader.getInstance().isOffline()) {
                    return;
                }
                if (MultiplayerManager.getInstance().getConnection() == null) {
                    return;
                }
                if (System.currentTimeMillis() - timestampLastSent > 1000) {
                    timestampLastSent = System.currentTimeMillis();
                    // Only an on-foot player gets a position update here. Unlike workers, the
                    // player has no periodic resend, only change-driven sends.
                    if (getPlayer().getVehicle() == null) {
                        int x = getPlayer().getX();
                        int y = getPlayer().getY();
                        Orientation orientation = getPlayer().getOrientation();
                        if (Math.abs(x - lastSentPlayer.x) > 10 || Math.abs(y - lastSentPlayer.y) > 10 || !orientation.equals(lastSentPlayer.orientation) || getPlayer().getCash() != lastSentPlayer.cash || getPlayer().getDTO().getDrugs() != lastSentPlayer.drugs) {
                            sendPlayerMessage(new CometMessagePlayer.Update());
                            lastSentPlayer.x = x;
                            lastSentPlayer.y = y;
                            lastSentPlayer.orientation = orientation;
                            lastSentPlayer.cash = getPlayer().getCash();
                            lastSentPlayer.drugs = getPlayer().getDTO().getDrugs();
                        }
                    }
                    // In a multiplayer game, workers come from the game's worker list and are
                    // looked up on the map. Otherwise they come from the player's gang worker
                    // statuses via the enemiesById cache.
                    if (MultiplayerManager.getInstance().getMultiplayerGame() != null) {
                        if (MultiplayerManager.getInstance().getMultiplayerGame().getWorkers() != null) {
                            for (Iterator<privabex.engine.client.domain.entity.Enemy> iterator = MultiplayerManager.getInstance().getMultiplayerGame().getWorkers().iterator(); iterator.hasNext(); ) {
                                privabex.engine.client.domain.entity.Enemy enemy = iterator.next();
                                Enemy worker = (Enemy) map.findAIById(enemy.getCharacterId(), true);
                                if (worker == null) {
                                    PrivabexEngineCoreLoader.logDebug("Not sending update, worker not found, maybe ending multiplayer game? [" + enemy + "]");
                                    continue;
                                }
                                sendWorkerMovement.perform(worker);
                            }
                        }
                    } else if (!getPlayer().getGangStatus().getWorkerStatuses().isEmpty()) {
                        for (WorkerStatus workerStatus : getPlayer().getGangStatus().getWorkerStatuses()) {
                            long id = 0;
                            if (workerStatus.getId() > 0) {
                                id = workerStatus.getId();
                            } else {
                                id = workerStatus.getUnpersistedId();
                            }
                            // The lookup through getAIForCharacter happens only on a cache miss;
                            // its result is stored for later rounds.
                            Enemy worker = enemiesById.get(id);
                            if (worker == null) {
                                worker = (Enemy) getMap().getAIForCharacter(workerStatus.getCharacter());
                                enemiesById.put(id, worker);
                            }
                            sendWorkerMovement.perform(worker);
                        }
                    }
                }
                // The post-increment compares the old value. Values 0 to 5 skip, and 6 passes and
                // resets to 0, so the round runs on every seventh call.
                if (vehicleUpdateThrottle++ > 5) {
                    vehicleUpdateThrottle = 0;
                    // Vehicle updates are sent only outside a multiplayer game.
                    if (MultiplayerManager.getInstance().getMultiplayerGame() == null) {
                        if (message == null) {
                            message = new CometMessagePlayer.UpdateVehicles(new HashSet<RemoteVehicleInfo>());
                        }
                        message.getVehicles().clear();
                        // A width of 0 marks the union as not computed, so it is built at most
                        // once per round and only if some vehicle needs it.
                        combinedUnifiedViewports.setBounds(0, 0, 0, 0);
                        boolean updateVehicles = false;
                        if (System.currentTimeMillis() - throttleUpdateVehicles > 500) {
                            throttleUpdateVehicles = System.currentTimeMillis();
                            updateVehicles = true;
                        }
                        boolean updatePedestrianVehiclesNearMultipleHumanPlayers = false;
                        if (System.currentTimeMillis() - throttleUpdatePedestrianVehiclesNearMultipleHumanPlayers > 2000) {
                            throttleUpdatePedestrianVehiclesNearMultipleHumanPlayers = System.currentTimeMillis();
                            updatePedestrianVehiclesNearMultipleHumanPlayers = true;
                        }
                        for (VehicleInstance vehicle : query.getVehicles()) {
                            // Selected when the vehicle has a driver that is neither an AI on a
                            // vehicle route nor a remote player, and the vehicle is near any
                            // remote human player.
                            boolean driverPedestrianUpdate = vehicle.getDriver() != null && !(vehicle.getDriver() instanceof AI && ((AI) vehicle.getDriver()).isDrivingVehicleRoute()) && !(vehicle.getDriver() instanceof RemotePlayerAbstract) && vehicle.isNearAny(query.getRemotePlayersHuman());
                            // Candidate only in a 2000 ms round, for AI route drivers near the
                            // local player that were not already selected above.
                            boolean inViewport = updatePedestrianVehiclesNearMultipleHumanPlayers && !driverPedestrianUpdate && (vehicle.getDriver() instanceof AI && ((AI) vehicle.getDriver()).isDrivingVehicleRoute() && getPlayer().isInVicinityOf(vehicle.getCenterX(), vehicle.getCenterY()));
                            // Route vehicles whose route is interrupted skip the union test and
                            // stay selected.
                            if (inViewport && !((AI) vehicle.getDriver()).isDrivingVehicleRouteInterrupted()) {
                                if (combinedUnifiedViewports.getWidth() == 0) {
                                    // Union of the viewports shared by the local player and each remote human player
                                    RectangleMutable viewport = new RectangleMutable();
                                    // Each local and remote player pair is assumed to share a 1600
                                    // by 1120 view.
                                    viewport.setBounds(0, 0, 1600, 1120);
                                    int unionX1 = Integer.MAX_VALUE;
                                    int unionY1 = Integer.MAX_VALUE;
                                    int unionX2 = 0;
                                    int unionY2 = 0;
                                    for (Iterator<RemotePlayer> iterator = query.getRemotePlayersHuman().iterator(); iterator.hasNext(); ) {
                                        RemotePlayer player = iterator.next();
                                        // Overlap is the view size minus the distance between the
                                        // two anchors. Example: anchors at x 1000 and 1400 give
                                        // 1600 - 400 = 1200. A negative overlap on either axis
                                        // means the pair is skipped.
                                        int overlapWidth = viewport.getWidth() - (Math.max(getPlayer().getAnchorX(), player.getAnchorX()) - Math.min(getPlayer().getAnchorX(), player.getAnchorX()));
                                        int overlapHeight = viewport.getHeight() - (Math.max(getPlayer().getAnchorY(), player.getAnchorY()) - Math.min(getPlayer().getAnchorY(), player.getAnchorY()));
                                        if (overlapWidth < 0 || overlapHeight < 0) {
                                            continue;
                                        }
                                        // Continuing the example: min(1000, 1400 - 600) = 800
                                        // becomes the pair view's left edge.
                                        int x = Math.min(getPlayer().getAnchorX(), player.getAnchorX() - overlapWidth / 2);
                                        int y = Math.min(getPlayer().getAnchorY(), player.getAnchorY() - overlapHeight / 2);
                                        viewport.setX(x);
                                        viewport.setY(y);
                                        unionX1 = Math.min(unionX1, viewport.getX());
                                        unionY1 = Math.min(unionY1, viewport.getY());
                                        unionX2 = Math.max(unionX2, viewport.getX() + viewport.getWidth());
                                        unionY2 = Math.max(unionY2, viewport.getY() + viewport.getHeight());
                                    }
                                    // unionX2 stays 0 when every pair was skipped. The -1 bounds
                                    // then have a non-zero width, so the union is not rebuilt
                                    // again this round.
                                    if (unionX2 > 0) {
                                        combinedUnifiedViewports.setBounds(unionX1, unionY1, unionX2 - unionX1, unionY2 - unionY1);
                                    } else {
                                        combinedUnifiedViewports.setBounds(-1, -1, -1, -1);
                                    }
                                }
                                inViewport = combinedUnifiedViewports.contains(vehicle.getCenterX(), vehicle.getCenterY());
                            }
                            if (!driverPedestrianUpdate && !inViewport) {
                                continue;
                            }
                            if (driverPedestrianUpdate) {
                                // True when the local player drives a vehicle that this client
                                // controls.
                                boolean isNotVehicleDriverInfo = vehicle.getDriver().equals(getPlayer()) && vehicle.isControlledLocally();
                                RemoteVehicleInfo o = vehicle.getRemoteInfo();
                                // If remote info exists and its control differs from the driver's
                                // current control, the vehicle is sent only in a 500 ms round and
                                // only if it drifted more than 50 on an axis. Example: remote x
                                // 200 against actual 260 gives 60, so it is sent. Otherwise it is
                                // skipped.
                                if (!isNotVehicleDriverInfo && o != null && !o.getControl().matches(vehicle.getDriver().getVehicleControl())) {
                                    if (updateVehicles && (Math.abs(o.getPosition().getX() - vehicle.getX()) > 50 || Math.abs(o.getPosition().getY() - vehicle.getY()) > 50)) {
                                        message.getVehicles().add(vehicle.toRemoteInfo(true));
                                    }
                                    continue;
                                }
                                message.getVehicles().add(vehicle.toRemoteInfo(true));
                            } else if (inViewport) {
                                message.getVehicles().add(vehicle.toRemoteInfo(true));
                            }
                        }
                        // Player info is filled in just before sending, and only when at least one
                        // vehicle was added.
                        if (!message.getVehicles().isEmpty()) {
                            message.populatePlayerInfo();
                            sendPlayerMessage(message);
                        }
                    }
                }
                if (throttleControlledValuesCheck.isReady()) {
                    // Marking the game corrupt first stops this report from repeating on later
                    // checks; an update and a heartbeat follow the mark.
                    if (!MultiplayerManager.getInstance().isMarkedCorrupt() && PrivabexEngineCoreLoader.getInstance().hasCorruptGameStateValues()) {
                        Logger2.info("Corrupt game state values found in this client during ongoing multiplayer game");
                        MultiplayerManager.getInstance().markCorrupt();
                        sendPlayerMessage(new CometMessagePlayer.Update());
                        sendHeartbeat();
                    }
                }
            }
        };
    }

    /**
     * Returns null when any guard blocks an ambush. Otherwise it returns a callback for the first
     * tracker, in map iteration order, whose vehicle flag equals the vehicle argument. That
     * tracker must have an ambush scheduled but not started, its gang must be hostile, and the
     * gang must lie within two minimap viewport widths. The ambush starts only when the caller
     * runs that callback.
     */
    private CallbackParam<CallbackParam<PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker>> findEnemyGangAmbush(boolean vehicle) {
        // The query is cached on first call, even when a guard then returns null.
        if (mapQuery == null) {
            mapQuery = getMap().getQuery();
        }
        if (MultiplayerManager.getInstance().getMultiplayerGame() != null) {
            return null;
        }
        if (!getPlayer().getFights().isEmpty()) {
            return null;
        }
        if (getPlayer().getVehicle() != null) {
            return null;
        }
        if (PrivabexEngineCoreLoader.getInstance().isAmbushBlocked()) {
            return null;
        }
        if (fontDrawable != null && !fontDrawable.isFinished()) {
            return null;
        }
        // No ambush within 5000 ms of the last chat message.
        if (chatDialog != null && System.currentTimeMillis() - chatDialog.getLastMessageTime() < 5000) {
            return null;
        }
        if (mapQuery.isEnemyGangAmbushOngoing()) {
            return null;
        }
        // Any fighting worker soldier blocks the ambush; iteration holds the query lock.
        synchronized (mapQuery) {
            for (Gangster soldier : mapQuery.getWorkerSoldiers(getPlayer())) {
                if (!soldier.getFights().isEmpty()) {
                    return null;
                }
            }
        }
        final Map<EnemyGangInstance, PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker> tracking = PrivabexEngineCoreLoader.getInstance().enemyGangAmbushTimeTrackers;
        // The tracker map is read under its own lock; the returned callback takes the same lock
        // again.
        synchronized (tracking) {
            for (Map.Entry<EnemyGangInstance, PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker> entry : tracking.entrySet()) {
                EnemyGangInstance enemyGang = entry.getKey();
                final PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker timeTracker = entry.getValue();
                if (timeTracker.isAmbushScheduledVehicleAmbush() != vehicle) {
                    continue;
                }
                if (timeTracker.isAmbushScheduled() && enemyGang.getStanding().isHostile() && !timeTracker.isStarted()) {
                    if (distanceToEnemyGang(enemyGang) <= MiniMap.VIEWPORT_WIDTH * 2) {
                        Logger2.info("Time to add ambush for enemy gang " + enemyGang + " has been reached");
                        return new CallbackParam<CallbackParam<PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker>>() {

                            @Override
                            public void perform(CallbackParam<PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker> o) {
                                // State may change between returning and running. Under the lock,
                                // the callback rechecks whether any tracker has started and skips
                                // if so. Otherwise it starts this tracker, hands it to the
                                // caller's callback, then records the ambush type.
                                synchronized (tracking) {
                                    boolean someStarted = false;
                                    for (Iterator<Map.Entry<EnemyGangInstance, PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker>> iterator = tracking.entrySet().iterator(); iterator.hasNext(); ) {
                                        Map.Entry<EnemyGangInstance, PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker> entry = iterator.next();
                                        if (entry.getValue().isStarted()) {
                                            someStarted = true;
                                            break;
                                        }
                                    }
                                    if (someStarted) {
                                        Logger2.warn("Another ambush was started when trying to start ambush, skipping");
                                        return;
                                    }
                                    timeTracker.start();
                                    o.perform(timeTracker);
                                    Stats.record(Stats.StatsResource.ENEMYGANG_AMBUSH_STARTED, (timeTracker.isAmbushScheduledMurder() ? "murder" : "jacking") + ", by " + (timeTracker.isAmbushScheduledVehicleAmbush() ? "vehicle" : "foot"));
                                }
                            }
                        };
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the exit marker sprite for an orientation, or null when the vehicle can't be exited
     * that way and the orientation is off its heading axis.
     */
    private Sprite2 getVehicleMarker(VehicleInstance driving, Orientation orientation) {
        boolean driverPointsToOrientation = driving.getHeading().equals(orientation);
        // True when the orientation lies along the vehicle's heading, forwards or backwards
        boolean driverPointsToOrientation2 = driverPointsToOrientation || driving.getHeading().rotate(4).equals(orientation);
        if (!driving.canExitTowards(orientation) && !driverPointsToOrientation2) {
            return null;
        }
        // Sprites are cached per orientation, so repeated calls move the same instance.
        Sprite2 sprite = orientationSprites.get(orientation);
        if (sprite == null) {
            sprite = new Sprite2();
            sprite.setup(orientation.getKey());
            orientationSprites.put(orientation, sprite);
        }
        // The anchor is set once, from the vehicle's center for its current heading, offset by
        // half the sprite width on both axes. Later calls reuse it while targetPosition is
        // non-zero; a center of exactly (0, 0) leaves it unset, so it is recomputed on each call.
        if (targetPosition.getX() == 0 && targetPosition.getY() == 0) {
            Position center = driving.getVehicleType().vehicleCenters.get(driving.getHeading());
            targetPosition.set(center.getX(), center.getY());
            lastPosition2.set(driving.getX() + targetPosition.getX() - sprite.getWidth() / 2, driving.getYWithElevation() + targetPosition.getY() - sprite.getWidth() / 2);
        }
        // Offsets are 75 plus 20, doubled to 40 along the heading axis. Example: NORTH along the
        // heading gives y = -115, and EAST otherwise gives x = 95. Other orientations get no
        // offset.
        int x = 0;
        int y = 0;
        if (orientation.equals(Orientation.NORTH)) {
            y = -75 - (driverPointsToOrientation2 ? 2 : 1) * 20;
        } else if (orientation.equals(Orientation.SOUTH)) {
            y = 75 + (driverPointsToOrientation2 ? 2 : 1) * 20;
        } else if (orientation.equals(Orientation.WEST)) {
            x = -75 - (driverPointsToOrientation2 ? 2 : 1) * 20;
        } else if (orientation.equals(Orientation.EAST)) {
            x = 75 + (driverPointsToOrientation2 ? 2 : 1) * 20;
        }
        sprite.setPosition(lastPosition2.getX() + x, lastPosition2.getY() + y);
        return sprite;
    }

}
