package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.VehicleControl;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBridge;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.scheduling.ScheduledTask;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.effect.PlacedSprite;
import privabex.engine.client.ui.dialog.EntityDialog;
import privabex.engine.client.ui.dialog.LoadingDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDrawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.drawer.TimedNotice;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.tasks.WindowManager;

/**
 * Screen that hosts the in-game menu and owns the per-tick vehicle update task below. The fields
 * dirty, downHeld, paused and active4 hold the up, down, right and left input states, as the key
 * mapping in applyControls shows.
 */
public class MapScreen implements InGameMenuDialog.InGameMenuHost {
    private static Boolean cachedDebugFlag;
    private boolean paused;
    private int lastTargetTime;
    private boolean gamePaused;
    private boolean mapDirty;
    private ShapeTileLayer cursorSprite;
    private int showRadar;
    private long nextRandomEventTime;
    private OffscreenArrow offscreenArrow;
    private Position jLastPosition;
    private boolean viewRectDirty;
    private int selectedTab;
    private LoadingDialog loadingDialog;
    BottomToggleBar mapRenderer;
    private NamedTask[] onscreenVehicles;
    private AssetLoadDialog selectionRectDrawable;
    private TapArrowDrawable cachedRectDrawable;
    private BannerPanel bannerPanel;
    private MiniMap miniMap;
    private WeaponSelectPanel lastTimerUpdate;
    private ICanvas canvas;
    private EntityDialog currentDialog;
    private SpriteInstance skidSprite;
    private long nextUpdateTime;
    private SpriteInstance lightSkidSprite;
    private boolean showSettingsDialog;
    private long lastCheckTime;
    private int gateInstance;
    private int lastTileX;
    private long lastTickTime;
    private TimedNotice loadMsg;
    private boolean dirty;
    private MapPhysics fogOfWar;
    private boolean downHeld;
    private boolean active4;
    private List<Task> loadTasks = new ArrayList<>();
    private List<Drawable> visualParts = new ArrayList<>();
    boolean collectGate = true;
    private int lastRandInitialColor = -1;
    private int lastRandFinalColor = -1;
    private int lastRandGates = -1;
    private Map<Long, Enemy> overlayBuildingName = new HashMap<>();
    private List<VehicleInstance> overlayGunDrawable = new ArrayList<>();
    private RectangleMutable lastCameraPosition = new RectangleMutable();
    private List<Rectangle> scratchRect = new ArrayList<>();
    MapInstanceAbstract map;
    private PlatformBridge designOptions;
    private Camera camera;
    private WindowManager dialogController;
    HumanPlayer player;
    private boolean inputLocked;
    private boolean busy;
    /**
     * The task is created and scheduled when the field is initialised, so it can fire before the
     * map, camera, miniMap or player are assigned. The fogOfWar null check at the start of each
     * tick is what keeps those early runs from touching them.
     */
    private ScheduledTask vehicleUpdateTask = PrivabexEngineCoreLoader.getEngineRoot().getScheduler()
            .schedule(new Callback() {
        private MapInstanceAbstract.MapQueryAbstract mapQuery;
        // The three throttles gate the single-player passes at relative periods of 1000, 3000 and
        // 30000. They are fast cleanup, stuck-vehicle relocation and pending map movement.
        private Throttle fastThrottle = new Throttle(1000);
        private Throttle mediumThrottle = new Throttle(3000);
        private Throttle slowThrottle = new Throttle(30000);

        @Override
        public synchronized void perform() {
            // Until fogOfWar is set, a tick does nothing at all, including loading sprites and
            // reading input.
            if (MapScreen.this.fogOfWar != null) {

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
                            .loadImage(new String(new char[]{(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102.0),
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
                            .loadImage(new String(new char[]{(char) (int) Math.abs(47L), (char) Math.abs(103), 'f',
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
                VehicleInstance playerVehicle = MapScreen.this.getPlayer().getCurrentVehicle();
                if (playerVehicle != null && !MapScreen.this.player.equals(playerVehicle.getDriver())) {
                    drivenVehicle = null;
                } else {
                    drivenVehicle = playerVehicle;
                }
                // Controls are applied before the physics step so the step uses this tick's input.
                applyControls(drivenVehicle);
                MapScreen.this.fogOfWar.step();
                boolean fastCleanup;
                // Both cleanup passes run only without a multiplayer session. Because of the
                // short-circuit, isElapsed is not even evaluated while a session exists.
                if (MultiplayerManager.getInstance().getSession() == null && this.fastThrottle.isElapsed()) {
                    fastCleanup = true;
                } else {
                    fastCleanup = false;
                }
                boolean mediumCleanup;
                if (MultiplayerManager.getInstance().getSession() == null && this.mediumThrottle.isElapsed()) {
                    mediumCleanup = true;
                } else {
                    mediumCleanup = false;
                }
                // This list is reused as the per-tick removal list. It is cleared first so
                // vehicles collected last tick are not processed again.
                MapScreen.this.overlayGunDrawable.clear();
                for (VehicleInstance vehicle : this.mapQuery.getVehicles()) {
                    boolean vehicleVisible = MapScreen.this.camera.getViewport().intersectsRectangle(vehicle.getX(), vehicle.getY(), vehicle.getWidth(), vehicle.getHeight());
                    // offscreen vehicles are skipped while the armed player has companions, unless the minimap area holds them
                    if (!vehicleVisible && MapScreen.this.getPlayer().isArmed() && !MapScreen.this.getPlayer().getCompanions().isEmpty() && MultiplayerManager.getInstance().getConnection() == null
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
                                && !(!vehicle.getVehicleEntity().isTransient() && MapScreen.this.player.getProfile().getOwnedVehicles().contains(vehicle.getVehicleEntity()))
                                && !MapScreen.this.getPlayer().containsPoint(vehicle.getCenterX(), vehicle.getCenterY()) && !vehicle.isAnyPlayerInRange(this.mapQuery.getPlayers())) {
                            deadOrAbandoned = true;
                        } else {
                            deadOrAbandoned = false;
                        }
                        // Second rule: an empty transient vehicle the player does not own. With a
                        // session it goes regardless of where players are. Otherwise it goes only
                        // while the player is off it and no player is in range.
                        if (!deadOrAbandoned && vehicle.getDriver() == null && !vehicle.hasAnyPassenger() && vehicle.getVehicleEntity().isTransient()
                                && !MapScreen.this.player.getProfile().getOwnedVehicles().contains(vehicle.getVehicleEntity())
                                && (MultiplayerManager.getInstance().getSession() != null
                                || !MapScreen.this.getPlayer().containsPoint(vehicle.getCenterX(), vehicle.getCenterY()) && !vehicle.isAnyPlayerInRange(this.mapQuery.getPlayers()))) {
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
                        PositionAndOrientation posOrient = MapScreen.this.map.getMapQuery().findParkingSpot(vehicle, vehicle.getBounds());
                        if (posOrient != null) {
                            // placeAt takes the top-left corner, so half the size is subtracted. A
                            // 40x20 vehicle at spot (100, 200) is placed at (80, 190).
                            vehicle.placeAt(posOrient.getX() - vehicle.getWidth() / 2, posOrient.getY() - vehicle.getHeight() / 2, posOrient.getOrientation());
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
                                        .show();
                            }
                        }
                    }
                    // Vehicles to remove are only collected here. They are processed after the
                    // loop, once every vehicle has been visited.
                    if (deadOrAbandoned) {
                        MapScreen.this.overlayGunDrawable.add(vehicle);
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
                        vehicle.setUpdating(false);
                    }
                    if (!inactive) {
                        vehicle.setListening(MapScreen.this.getMapSettings(), vehicleVisible);
                        // When the animation update reports true, the vehicle is registered with
                        // the engine. Blocked directions are recomputed only for the vehicle the
                        // player drives. When it reports false, all players on the vehicle are
                        // stopped.
                        if (vehicle.updateAnimation(vehicleVisible)) {
                            PrivabexEngineCoreLoader.getInstance().addVehicle(vehicle);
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
                                if (!MapScreen.this.map.isAreaBlocked(skidmark.getPosition().getRoundedX(), skidmark.getPosition().getRoundedY(), MapScreen.this.skidSprite.getSprite().getWidth(), MapScreen.this.skidSprite.getSprite().getHeight())) {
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
                                    PlacedSprite skidDecal = new PlacedSprite(MapScreen.this.skidSprite, skidmark.getPosition().getRoundedX() - (MapScreen.this.skidSprite.getSprite().getWidth() / 2), skidmark.getPosition().getRoundedY() - (MapScreen.this.skidSprite.getSprite().getHeight() / 2), this.mapQuery.getLevelAt(skidmark.getPosition().getRoundedX(), skidmark.getPosition().getRoundedY()));
                                    skidDecal.setScale((float) scale);
                                    skidDecal.setDirty(true);
                                    // Skid decals sit at cache size plus 10000 and blood decals at
                                    // cache size plus 60000. The two kinds therefore keep a fixed
                                    // depth order relative to each other.
                                    skidDecal.setDepth(MapScreen.this.designOptions.getCacheSize() + 10000);
                                    MapScreen.this.dismissSprite(skidDecal, true);
                                }
                            }
                            for (Skidmark skidmark2 : vehicle.computeSkidmarks()) {
                                double alpha = skidmark2.getBloodAlpha();
                                PlacedSprite bloodDecal = new PlacedSprite(MapScreen.this.lightSkidSprite, skidmark2.getPosition().getRoundedX() - (MapScreen.this.lightSkidSprite.getSprite().getWidth() / 2), skidmark2.getPosition().getRoundedY() - (MapScreen.this.lightSkidSprite.getSprite().getHeight() / 2), this.mapQuery.getLevelAt(skidmark2.getPosition().getRoundedX(), skidmark2.getPosition().getRoundedY()));
                                // The blood alpha is used as the decal scale.
                                bloodDecal.setScale((float) alpha);
                                bloodDecal.setDepth(MapScreen.this.designOptions.getCacheSize() + 60000);
                                MapScreen.this.dismissSprite(bloodDecal, true);
                            }
                            vehicle.updateDustPuffs();
                        }
                    }
                }
                if (!MapScreen.this.overlayGunDrawable.isEmpty()) {
                    for (VehicleInstance vehicle2 : MapScreen.this.overlayGunDrawable) {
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
                        MapScreen.this.player.getProfile().getVehicleStorage().getEntries().remove(vehicle2.getVehicleEntity());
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
                // Pending map movement is applied at the slowest period, and only without a
                // multiplayer session.
                if (MultiplayerManager.getInstance().getSession() == null && this.slowThrottle.isElapsed()) {
                    MapScreen.this.map.applyPendingMovement();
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
                    MapScreen.this.offscreenArrow.setSnapAngles(true);
                } else if (!MapScreen.this.dirty) {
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
                        vehicle.handleDoubleTapDown();
                    } else if (responseType.intValue() == 2) {
                        vehicle.handleDoubleTapUp();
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
                                handled = MapScreen.this.updateBlockedOrientation(Orientation.NORTH, MapScreen.this.dirty);
                            }
                            if (!handled) {
                                handled = MapScreen.this.updateBlockedOrientation(Orientation.EAST, MapScreen.this.paused);
                            }
                            if (!handled) {
                                MapScreen.this.updateBlockedOrientation(Orientation.WEST, MapScreen.this.active4);
                            }
                        }
                    } else if (!MapScreen.this.updateBlockedOrientation(Orientation.SOUTH, MapScreen.this.offscreenArrow.isActive() && MapScreen.this.offscreenArrow.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.offscreenArrow.getAngle(), 90.0f, 90.0f))) {
                        if (!MapScreen.this.updateBlockedOrientation(Orientation.NORTH, MapScreen.this.offscreenArrow.isActive() && MapScreen.this.offscreenArrow.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.offscreenArrow.getAngle(), 270.0f, 90.0f))) {
                            if (!MapScreen.this.updateBlockedOrientation(Orientation.EAST, MapScreen.this.offscreenArrow.isActive() && MapScreen.this.offscreenArrow.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.offscreenArrow.getAngle(), 0.0f, 90.0f))) {
                                MapScreen.this.updateBlockedOrientation(Orientation.WEST, MapScreen.this.offscreenArrow.isActive() && MapScreen.this.offscreenArrow.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.offscreenArrow.getAngle(), 180.0f, 90.0f));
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
                        if (MapScreen.this.offscreenArrow.isActive() && MapScreen.this.offscreenArrow.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.offscreenArrow.getAngle(), (vehicleAngle + 90.0f) % 360.0f, 135.0f)) {
                            // Forward and reverse use proximity along the vehicle's orientation,
                            // with 90 for forward and 40 for reverse. Turning uses angular weight
                            // toward the orientation rotated by 2 or 6 steps.
                            proximity = MapScreen.this.offscreenArrow.getProximity(vehicle.getOrientation().opposite(), 40);
                        }
                        newLeft.down = proximity;
                        VehicleControl vc = MapScreen.this.getPlayer().getVehicleControl();
                        float proximity2 = 0.0f;
                        if (MapScreen.this.offscreenArrow.isActive() && MapScreen.this.offscreenArrow.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.offscreenArrow.getAngle(), forwardAngle, 135.0f)) {
                            proximity2 = MapScreen.this.offscreenArrow.getProximity(vehicle.getOrientation(), 90);
                        }
                        vc.up = proximity2;
                        VehicleControl vc2 = MapScreen.this.getPlayer().getVehicleControl();
                        float proximity3 = 0.0f;
                        if (MapScreen.this.offscreenArrow.isActive() && MapScreen.this.offscreenArrow.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.offscreenArrow.getAngle(), vehicleAngle2, 135.0f)) {
                            proximity3 = MapScreen.this.offscreenArrow.getAngularWeight(vehicle.getOrientation().rotate(2));
                        }
                        vc2.right = proximity3;
                        VehicleControl vc3 = MapScreen.this.getPlayer().getVehicleControl();
                        float angularWeight = 0.0f;
                        if (MapScreen.this.offscreenArrow.isActive() && MapScreen.this.offscreenArrow.getAngle() >= 0.0 && MapScreen.this.isAngleInRange(MapScreen.this.offscreenArrow.getAngle(), backAngle, 135.0f)) {
                            angularWeight = MapScreen.this.offscreenArrow.getAngularWeight(vehicle.getOrientation().rotate(6));
                        }
                        vc3.left = angularWeight;
                    } else {
                        // Keyboard mapping: downHeld drives down, dirty drives up, paused drives
                        // right and active4 drives left. Each value is either 0 or 1.
                        MapScreen.this.getPlayer().getVehicleControl().down = MapScreen.this.downHeld ? 1.0f : 0.0f;
                        MapScreen.this.getPlayer().getVehicleControl().up = MapScreen.this.dirty ? 1.0f : 0.0f;
                        MapScreen.this.getPlayer().getVehicleControl().right = MapScreen.this.paused ? 1.0f : 0.0f;
                        MapScreen.this.getPlayer().getVehicleControl().left = MapScreen.this.active4 ? 1.0f : 0.0f;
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
                MapScreen.this.offscreenArrow.setSnapAngles(false);
            }
        }
    });
}
