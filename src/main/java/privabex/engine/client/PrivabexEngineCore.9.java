/*
 * Runs the engine core's vehicle step. A factory builds an EngineAction whose perform() first
 * turns key, tap and joypad input into control values for the vehicle the human player drives. It
 * then steps the Box2D world and walks every vehicle in the map query. For each vehicle it may
 * mark it for removal or tow it to a parking spot (single player only, limited by throttles), then
 * updates and redraws it and stamps its tyre and blood skidmarks onto the map as expiring
 * deformations. Marked vehicles are gathered in the shared vehicles list and detached from the
 * garage, the player and their occupants only after the walk ends.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.box2d.Box2D;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.platform.Platform;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Sprite2;
import privabex.engine.client.sprite.SpriteLayer;
import privabex.engine.client.sprite.damage.Deformation;
import privabex.engine.client.sprite.damage.Deformation2;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.MapCamera;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dashboard.NotificationOnline;
import privabex.engine.client.ui.dialog.ChatDialogFixed;
import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Throttle;

/**
 * Holds the engine's shared game state. In the code shown, its input flags, joypad, viewport,
 * mini-map, canvases and vehicles list are read and written by the action built in
 * createVehicleUpdateAction2.
 */
public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {

    /**
     * The vehicle update action reads this flag as the down input. It picks the tap-timing branch
     * for down, selects SOUTH in directional mode, and sets the down control when no map is
     * loaded.
     */
    private boolean paused;

    private NotificationOnline notificationOnline;

    private Tutorial tutorial;

    private TutorialHitTarget.TutorialTarget tutorialTarget;

    private static Boolean cachedBoolean;

    private ChatDialogFixed chatDialog;

    /**
     * Its clip bounds keep off-screen vehicles in the vehicle update while the player is fighting
     * with a weapon drawn.
     */
    private MiniMap miniMap;

    private QuickMessageDialog quickMessageDialog;

    private MessagePopup messagePopup;

    /**
     * When the map is loaded, its touch state, angle and throttle become the vehicle's controls.
     */
    private GameUi joypad;

    private AbstractPlayer activePlayer;

    /**
     * The vehicle update action reads these as input flags: active for right or EAST, active2 for
     * up or NORTH, and active3 for left or WEST.
     */
    private boolean active, active2, active3;

    private EngineAction[] engineActions;

    private volatile float cameraZoom;

    /**
     * While this is null, the vehicle update action returns at once, so no input handling, physics
     * step or vehicle update takes place.
     */
    private Box2D physicsWorld;

    private long lastFrame;

    private PrivabexEngineCoreLoader.ClickInfo clickInfo;
    private boolean joypadEnabled;

    private boolean firstFrame;

    private Throttle throttle = new Throttle(200);

    private FontDrawable fontDrawable;

    private MapInstanceAbstract map;

    private Platform platform;

    DashboardPanel dashboardPanel;

    private Position lastPosition;

    private OnlineDealerRankings dealerRankings;

    private JobEngine jobEngine = new JobEngine();

    private List<Drawable> drawables = new ArrayList<>();

    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<>();

    private SpriteLayer effectsManager;

    /**
     * The tyre skidmark image, loaded on first use by the vehicle update action. Its larger
     * dimension sets the side of overlayCanvas.
     */
    private LoadedImage platformCanvasA;

    /**
     * overlayCanvas and overlayCanvas2 are square scratch canvases that hold the current rotated
     * tyre and blood skidmark images. Each is created together with its image, and every
     * deformation built from it gets that same canvas object.
     */
    private ICanvas canvas, overlayCanvas, overlayCanvas2;

    private MapInstanceAbstract.MapQueryAbstract mapQuery2;

    private boolean active4;

    private long lastRefreshTime;

    private long inactivityTicks;

    private long lastVisibleCheckTime;

    boolean enabled = true;

    private int selectedIndex = -1;

    private int hoveredIndex = -1;

    private int pendingIndex = -1;

    private Set<CometMessagePlayer.AddChalkOutline> chalkOutlines = new HashSet<>();

    private Position lastCenter = new Position(0, 0);

    private Position intersectionPoint = new Position(0, 0);

    /**
     * Refilled on each vehicle update step with the vehicles marked for removal. It is cleared at
     * the start of the step and processed after the walk over all vehicles.
     */
    private List<VehicleInstance> vehicles = new ArrayList<>();

    private Position lastPosition2 = new Position(0, 0);

    private Map<Orientation, Sprite2> orientationSprites = new HashMap<>();

    private Position targetPosition = new Position(0, 0);

    private Position startPosition = new Position(0, 0);

    /**
     * Rotation last drawn onto the skidmark canvas.
     */
    private double closestDistance = Float.MAX_VALUE;

    /**
     * Rotation last drawn onto the blood skidmark canvas.
     */
    private double closestDistance2 = Float.MAX_VALUE;

    private List<Rectangle> blockedAreas = new ArrayList<>();

    List<MapArea> mapAreas = new ArrayList<>();

    /**
     * Its bounds decide whether a vehicle counts as on screen during the vehicle update step.
     */
    private MapCamera viewport;

    /**
     * Compared with a vehicle's driver to decide whether input steers that vehicle. Also used for
     * owned-vehicle checks, towing and removing garage entries.
     */
    private HumanPlayer player;

    private boolean loaded;

    private boolean readyFlag;

    /**
     * The blood skidmark image, loaded on first use. Its larger dimension sets the side of
     * overlayCanvas2.
     */
    private LoadedImage bloodSkidmarkImage;

    /**
     * Creates the engine action that steers the player's vehicle, updates all vehicles,
     * lays their skidmarks and removes or tows stray vehicles.
     */
    private EngineAction createVehicleUpdateAction2() {
        // The anonymous action calls map.getQuery() when it is constructed, so map must already be
        // set when this method is called. That query and both throttles then live as long as the
        // action.
        return new EngineAction("Drive vehicle updates") {

            private MapInstanceAbstract.MapQueryAbstract query = PrivabexEngineCore.this.map.getQuery();

            // Limits how often destroyed or out-of-range vehicles are marked for removal. It is
            // checked once per step, not once per vehicle.
            private Throttle throttleHarvestVehicles = new Throttle(1000);

            // Limits how often stray parked vehicles are considered for towing, using a longer
            // interval than the harvesting throttle.
            private Throttle throttleTowVehicles = new Throttle(3000);

            // Turns input into controls for the vehicle the player drives. A null vehicle skips
            // all input handling, including tap timing; this happens when there is no vehicle or
            // the player is not its driver. Tap detection compares press and release times against
            // a 300 ms window, and the chosen mode then fills up, down, left and right.
            public void engineActionVehicleUpdateControl(
                    VehicleInstance instance) {
                if (instance == null) {
                    return;
                }

                // Stays null unless a double tap is seen, becoming 1 for down and 2 for up. If
                // both happen in one step, the down check runs later and wins.
                Integer simpleClick = null;

                // two taps of the up or down key within 300 ms
                if (!isMapLoaded()) {
                    // While active2 is false, the up key counts as released. The first such step
                    // stamps upReleased, and a hold shorter than 300 ms is a tap. Example: pressed
                    // at 1000 and released at 1200 gives 200, which is a tap; if there was no tap
                    // in the last 300 ms, upTapped becomes the current time.
                    if (!active2) {

                        if (getPlayer().getVehicleControl().upReleased == 0) {
                            getPlayer().getVehicleControl().upReleased = System.currentTimeMillis();
                        }

                        if (getPlayer().getVehicleControl().upReleased - getPlayer().getVehicleControl().upPressed < 300) {
                            if (System.currentTimeMillis() - getPlayer().getVehicleControl().upTapped < 300) {
                                // double click
                                simpleClick = 2;
                            } else {
                                getPlayer().getVehicleControl().upTapped = System.currentTimeMillis();
                            }
                        }

                        // Zeroing upPressed means later released steps compute upReleased minus 0,
                        // which is far above 300. So one release counts as a tap only once.
                        getPlayer().getVehicleControl().upPressed = 0;
                    } else {

                        // The pressed side mirrors the released side. A press that starts under
                        // 300 ms after the last release, while upTapped is under 300 ms old, is a
                        // double tap. Continuing the example, a press at 1400 gives 1400 - 1200 =
                        // 200 and about 200 ms since upTapped, so simpleClick becomes 2 on the
                        // second press, not on its release.
                        if (getPlayer().getVehicleControl().upPressed == 0) {
                            getPlayer().getVehicleControl().upPressed = System.currentTimeMillis();
                        }

                        if (getPlayer().getVehicleControl().upPressed - getPlayer().getVehicleControl().upReleased < 300) {
                            if (System.currentTimeMillis() - getPlayer().getVehicleControl().upTapped < 300) {
                                // double click
                                simpleClick = 2;
                            } else {
                                getPlayer().getVehicleControl().upTapped = System.currentTimeMillis();
                            }
                        }

                        // Zeroing upReleased stops the same press from being counted again on
                        // later steps while it is held.
                        getPlayer().getVehicleControl().upReleased = 0;
                    }

                    // Applies the same timing scheme to the down key, with paused as its held
                    // flag. A double tap here sets simpleClick to 1.
                    if (!paused) {
                        if (getPlayer().getVehicleControl().downReleased == 0) {
                            getPlayer().getVehicleControl().downReleased = System.currentTimeMillis();
                        }
                        if (getPlayer().getVehicleControl().downReleased - getPlayer().getVehicleControl().downPressed < 300) {
                            if (System.currentTimeMillis() - getPlayer().getVehicleControl().downTapped < 300) {
                                // double click
                                simpleClick = 1;
                            } else {
                                getPlayer().getVehicleControl().downTapped = System.currentTimeMillis();
                            }
                        }

                        getPlayer().getVehicleControl().downPressed = 0;
                    } else {

                        if (getPlayer().getVehicleControl().downPressed == 0) {
                            getPlayer().getVehicleControl().downPressed = System.currentTimeMillis();
                        }
                        if (getPlayer().getVehicleControl().downPressed - getPlayer().getVehicleControl().downReleased < 300) {
                            if (System.currentTimeMillis() - getPlayer().getVehicleControl().downTapped < 300) {
                                // double click
                                simpleClick = 1;
                            } else {
                                getPlayer().getVehicleControl().downTapped = System.currentTimeMillis();
                            }
                        }

                        getPlayer().getVehicleControl().downReleased = 0;
                    }
                }

                // Sends the double tap to the vehicle. In directional mode without a loaded map,
                // that same step then sets no direction.
                if (simpleClick != null) {
                    if (simpleClick == 1) {
                        instance.doubleTapDown();
                    } else if (simpleClick == 2) {
                        instance.doubleTapUp();
                    } else {
                        throw new UnsupportedOperationException("" + simpleClick);
                    }
                }

                // Directional mode tries the orientations in the order SOUTH, NORTH, EAST, WEST
                // and stops at the first call that returns true.
                if (getPlayer().isDirectionalControl()) {

                    // With a loaded map, the joypad picks the orientation. Arcs of width 90
                    // centred on 90, 270, 0 and 180 degrees map to SOUTH, NORTH, EAST and WEST. An
                    // untouched joypad or a negative angle passes false for every orientation.
                    if (isMapLoaded()) {

                        // the first orientation the joypad points to that allows moving wins
                        boolean s = canMoveTowards(Orientation.SOUTH, joypad.isTouched() && joypad.getAngle() >= 0 && isAngleInArc(joypad.getAngle(), 90, 90));

                        if (!s) {
                            s = canMoveTowards(Orientation.NORTH, joypad.isTouched() && joypad.getAngle() >= 0 && isAngleInArc(joypad.getAngle(), 270, 90));
                        }

                        if (!s) {
                            s = canMoveTowards(Orientation.EAST, joypad.isTouched() && joypad.getAngle() >= 0 && isAngleInArc(joypad.getAngle(), 0, 90));
                        }

                        if (!s) {
                            canMoveTowards(Orientation.WEST, joypad.isTouched() && joypad.getAngle() >= 0 && isAngleInArc(joypad.getAngle(), 180, 90));
                        }

                    } else {

                        // Without a loaded map, the key flags choose the orientation, but only in
                        // steps with no double tap.
                        if (simpleClick == null) {

                            boolean s = canMoveTowards(Orientation.SOUTH, paused);

                            if (!s) {
                                s = canMoveTowards(Orientation.NORTH, active2);
                            }

                            if (!s) {
                                s = canMoveTowards(Orientation.EAST, active);
                            }

                            if (!s) {
                                s = canMoveTowards(Orientation.WEST, active3);
                            }
                        }
                    }

                } else if (!isMapLoaded()) {
                    // Non-directional mode without a loaded map sets each control to exactly 0 or
                    // 1 from its key flag.
                    getPlayer().getVehicleControl().down = paused ? 1 : 0;
                    getPlayer().getVehicleControl().up = active2 ? 1 : 0;
                    getPlayer().getVehicleControl().right = active ? 1 : 0;
                    getPlayer().getVehicleControl().left = active3 ? 1 : 0;

                } else {

                    // joypad directions relative to the vehicle's heading
                    float playerAngle = (float) ((Math.toDegrees(instance.getAngle()) + 180) % 360 + 360) % 360;

                    // playerAngle is the heading in degrees plus 180, folded into 0 to 360 by the
                    // double modulo, because Java's % keeps the sign of a negative value. Each arc
                    // is 135 degrees wide while the centres are 90 apart, so neighbouring arcs
                    // overlap and one joypad angle can set two controls at once, such as up and
                    // right.
                    float arcWidth = 135;
                    // Example: a heading of -π/2 gives -90 + 180 = 90. That centres down on 180,
                    // right on 90, left on 270 and up on (270 + 90) % 360 = 0.
                    float downAngle = (playerAngle + 90) % 360;
                    float rightAngle = playerAngle % 360;
                    float leftAngle = (180 + playerAngle) % 360;
                    float upAngle = (270 + playerAngle) % 360;

                    getPlayer().getVehicleControl().down = (joypad.isTouched() && joypad.getAngle() >= 0 && isAngleInArc(joypad.getAngle(), downAngle, arcWidth)) ? 1f : 0f;

                    // Up is the only analog control here. It takes joypad.getThrottle for the
                    // vehicle's speed, while the other three are 1 or 0.
                    getPlayer().getVehicleControl().up = (joypad.isTouched() && joypad.getAngle() >= 0 && isAngleInArc(joypad.getAngle(), upAngle, arcWidth)) ? joypad.getThrottle(instance.getSpeed()) : 0f;

                    getPlayer().getVehicleControl().right = (joypad.isTouched() && joypad.getAngle() >= 0 && isAngleInArc(joypad.getAngle(), rightAngle, arcWidth)) ? 1f : 0f;
                    getPlayer().getVehicleControl().left = (joypad.isTouched() && joypad.getAngle() >= 0 && isAngleInArc(joypad.getAngle(), leftAngle, arcWidth)) ? 1f : 0f;

                }

                // resetLastCheckTime is called only in steps where at least one control is above
                // zero. With all four at zero it is not called.
                if (getPlayer().getVehicleControl().down > 0
                        || getPlayer().getVehicleControl().left > 0
                        || getPlayer().getVehicleControl().right > 0
                        || getPlayer().getVehicleControl().up > 0) {
                    resetLastCheckTime();
                }
            }

            @Override
            public void perform() {
                if (PrivabexEngineCore.this.physicsWorld == null) {
                    return;
                }

                // Only the player's own driving counts. If the player's vehicle has another
                // driver, input handling gets null and the vehicle is updated like any other.
                VehicleInstance active = PrivabexEngineCore.this.getPlayer().getVehicle();

                if (active != null && !PrivabexEngineCore.this.player.equals(active.getDriver())) {
                    active = null;
                }

                // Input is applied before physicsWorld.step, so this step's controls take effect
                // in the same step.
                engineActionVehicleUpdateControl(
                        active);

                PrivabexEngineCore.this.physicsWorld.step();

                // single-player only
                boolean allowVehicleHarvesting = MultiplayerManager.getInstance().getMultiplayerGame() == null
                        && throttleHarvestVehicles.check();

                // Each throttle is checked only when no multiplayer game exists, because &&
                // short-circuits. Each result is taken once per step and applies to every vehicle
                // in this pass.
                boolean allowTowedVehicles = MultiplayerManager.getInstance().getMultiplayerGame() == null
                        && throttleTowVehicles.check();

                // Emptied each step so it holds only the vehicles marked in this pass.
                PrivabexEngineCore.this.vehicles.clear();

                for (VehicleInstance thiz : query.getVehicles()) {

                    // onScreen is passed to update and hasChanged below and also feeds the fight
                    // skip.
                    boolean onScreen = PrivabexEngineCore.this.viewport.getBounds()
                            .intersects(thiz.getX(),
                                    thiz.getY(), thiz.getWidth(),
                                    thiz.getHeight());

                    // While the player has a weapon drawn and at least one fight, a vehicle
                    // outside both the viewport and the mini-map clip is skipped entirely. It gets
                    // no harvesting, towing, update or skidmarks.
                    if (!onScreen && PrivabexEngineCore.this.getPlayer().isWeaponDrawn() &&
                            !PrivabexEngineCore.this.getPlayer().getFights().isEmpty()
                            && !PrivabexEngineCore.this.miniMap.getClipBounds().intersects(thiz.getX(), thiz.getY(), thiz.getWidth(), thiz.getHeight())) {
                        continue;
                    }

                    boolean moveExpired = false;

                    // Two removal cases are computed, and a vehicle that matches either one is
                    // marked moveExpired.
                    if (allowVehicleHarvesting) {

                        // destroyed vehicles that are empty or driven by AI, and not the player's own
                        boolean harvestDestroyedVehicle =
                                thiz.getHealth() <= 0 && (thiz.getDriver() == null && !thiz.isReserved() || thiz.getDriver() instanceof AI)
                                        && !(!thiz.getVehicleData().isNpc()
                                        && PrivabexEngineCore.this.player
                                        .getProfile().getOwnedVehicles().contains(thiz.getVehicleData()))
                                        && !PrivabexEngineCore.this.getPlayer().isInVicinityOf(thiz.getCenterX(), thiz.getCenterY())
                                        && !thiz.isNearAny(query.getRemotePlayersHuman());

                        // Only NPC vehicles with no driver, no reservation and no ownership by the
                        // player qualify. allowVehicleHarvesting already requires that there is no
                        // multiplayer game, so the distance test decides: the player and every
                        // remote human must be away from the vehicle.
                        boolean harvestDriveableOutOfRange = !harvestDestroyedVehicle
                                && thiz.getDriver() == null && !thiz.isReserved() && thiz
                                        .getVehicleData().isNpc()
                                && !PrivabexEngineCore.this.player.getProfile().getOwnedVehicles().contains(thiz.getVehicleData())
                                && (MultiplayerManager.getInstance().getMultiplayerGame() != null
                                || !PrivabexEngineCore.this.getPlayer().isInVicinityOf(thiz.getCenterX(), thiz.getCenterY())
                                && !thiz.isNearAny(query.getRemotePlayersHuman()));

                        moveExpired = harvestDestroyedVehicle || harvestDriveableOutOfRange;
                    }

                    // Towing considers only vehicles that are not already marked, have no driver,
                    // are unreserved, stray, unused for over 60000 ms and not in use, with nobody
                    // near them.
                    if (allowTowedVehicles && !moveExpired
                            && thiz.getDriver() == null && !thiz.isReserved() && thiz.isStray()
                            && System.currentTimeMillis() - thiz.getLastUsedTime() > 60000 && !thiz.isInUse(false)
                            && !PrivabexEngineCore.this.getPlayer().isInVicinityOf(thiz.getCenterX(), thiz.getCenterY())
                            && !thiz.isNearAny(query.getRemotePlayersHuman())) {

                        Logger2.info("Empty vehicle is not parked at curb, moving [" + thiz + "]");
                        // Asks for a parking spot fitted to the vehicle's bounds; a null result
                        // means none was found.
                        PositionAndOrientation ppo = PrivabexEngineCore.this.map
                                .getQuery()
                                .getVehicleParkingSpot(thiz,
                                        thiz
                                                .getBounds());

                        if (ppo != null) {
                            // relocate takes a top-left corner, so half the vehicle's size is
                            // subtracted from the spot. Example: a spot at (500, 300) for a 40 by
                            // 20 vehicle places it at (480, 290).
                            thiz.relocate(ppo.getX() - thiz.getWidth() / 2, ppo.getY() - thiz.getHeight() / 2, ppo
                                    .getOrientation());
                        } else {

                            // When there is no spot, the vehicle is handled only if the player
                            // does not own it, or owns it and it is within mini-map range of the
                            // player's anchor. An owned vehicle out of that range stays where it
                            // is.
                            boolean ownedByPlayer = PrivabexEngineCore.this.player.ownsVehicle(thiz, true);
                            boolean vehicleRemoved = false;

                            if (!ownedByPlayer || isWithinMiniMapRange(PrivabexEngineCore.this.player.getAnchorX(),
                                    PrivabexEngineCore.this.player.getAnchorY(), thiz.getCenterX(), thiz.getCenterY())) {
                                // An owned non-NPC vehicle is sent home. An NPC vehicle is marked
                                // for removal, and the tow message appears only if the player
                                // owned it. A non-NPC vehicle the player does not own is left
                                // untouched.
                                if (ownedByPlayer && !thiz.getVehicleData().isNpc()) {
                                    Logger2.warn("No parking spot found for moving player's stray vehicle, moving to home");
                                    PrivabexEngineCore.this.player.moveVehicleToHome(thiz);
                                    vehicleRemoved = true;
                                } else if (thiz.getVehicleData().isNpc()) {
                                    Logger2.warn("No parking spot found for moving stray vehicle, removing from map");
                                    moveExpired = true;
                                    vehicleRemoved = ownedByPlayer;
                                }
                            }

                            if (vehicleRemoved) {
                                new QuickMessageDialog("Your car was towed.").show();
                            }
                        }
                    }

                    // Marked vehicles are collected here but are still updated and redrawn below
                    // in this step. Removal waits until the walk ends.
                    if (moveExpired) {
                        PrivabexEngineCore.this.vehicles.add(thiz);
                    }

                    AbstractPlayer p = thiz.getDriver();

                    // Skips update and skidmarks for a driven vehicle whose driver is off screen,
                    // and for a driverless vehicle for which intersectsMiniMapOrRemotePlayers
                    // returns false. This check comes after collection, so marked vehicles are
                    // still removed.
                    if (p != null && p.isOffscreen()
                            || p == null && !PrivabexEngineCore.this.intersectsMiniMapOrRemotePlayers(thiz.getBounds(), false)) {
                        continue;
                    }

                    thiz.update(PrivabexEngineCore.this.getPathGraph(), onScreen);

                    // A changed vehicle is redrawn through the loader, and the player's driven
                    // vehicle also gets onPlayerVehicleChanged. An unchanged vehicle gets
                    // onUnchanged instead.
                    if (thiz.hasChanged(onScreen)) {
                        PrivabexEngineCoreLoader.getInstance().redrawVehicle(thiz);
                        if (thiz.equals(active)) {
                            thiz.onPlayerVehicleChanged();
                        }

                    } else {
                        thiz.onUnchanged();
                    }

                    // Marked vehicles lay no skidmarks and keep their pending ones, since
                    // clearSkidmarks is not reached for them.
                    if (moveExpired) {
                        continue;
                    }

                    for (Skidmark skidmark : thiz.getSkidmarks()) {

                        // The image and its canvas are created together on first use. The canvas
                        // is a square whose side is the image's larger dimension. Example: a 64 by
                        // 16 image gives a 64 by 64 canvas, with the image drawn at (0, 24).
                        if (PrivabexEngineCore.this.platformCanvasA == null) {
                            PrivabexEngineCore.this.platformCanvasA = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/skidmarks.png");
                            PrivabexEngineCore.this.overlayCanvas = ICanvasUtil.createCanvas(Math.max(PrivabexEngineCore.this.platformCanvasA.getWidth(), PrivabexEngineCore.this.platformCanvasA.getHeight()), Math.max(PrivabexEngineCore.this.platformCanvasA.getWidth(), PrivabexEngineCore.this.platformCanvasA.getHeight()));
                        }

                        // Drops the mark when isAreaCovered returns true for the canvas-sized area
                        // centred on it.
                        boolean exists = PrivabexEngineCore.this
                                .map.isAreaCovered(skidmark.getPosition().getX() - PrivabexEngineCore.this.overlayCanvas.getWidth() / 2,
                                        skidmark.getPosition().getY() - PrivabexEngineCore.this.overlayCanvas.getHeight() / 2,
                                        PrivabexEngineCore.this.overlayCanvas.getWidth(),
                                        PrivabexEngineCore.this.overlayCanvas.getHeight());

                        if (exists) {
                            continue;
                        }

                        double rotation = skidmark.getRotation();

                        // Intensity up to 2 gives alpha 0.1, above 2 up to 4 gives 0.2, and above
                        // 4 gives 0.3. Example: intensity 3 gives 0.2.
                        double alpha = skidmark.getIntensity() <= 2 ? 0.1F : skidmark.getIntensity() <= 4 ? 0.2F : 0.3f;

                        // redraw the rotated skidmark image only when the rotation changed
                        if (rotation != PrivabexEngineCore.this.closestDistance) {

                            // The start value Float.MAX_VALUE makes the first mark always draw.
                            // The transform is reset first so the translate and rotate below start
                            // from identity rather than stacking on an earlier transform.
                            PrivabexEngineCore.this.overlayCanvas
                                    .setTransform(1,
                                            0,
                                            0,
                                            1,
                                            0,
                                            0);

                            ICanvasUtil.clearCanvas(PrivabexEngineCore.this.overlayCanvas);

                            // Rotates about the canvas centre: move the origin to the centre,
                            // rotate, then move it back.
                            PrivabexEngineCore.this.overlayCanvas
                                    .translate(
                                            (PrivabexEngineCore.this.overlayCanvas.getWidth() / 2),
                                            (PrivabexEngineCore.this.overlayCanvas.getHeight() / 2));

                            PrivabexEngineCore.this.overlayCanvas
                                    .rotate(rotation);

                            PrivabexEngineCore.this.overlayCanvas
                                    .translate(
                                            -PrivabexEngineCore.this.overlayCanvas.getWidth() / 2,
                                            -PrivabexEngineCore.this.overlayCanvas.getHeight() / 2);

                            // Draws the image centred. Math.max(0, ...) keeps the offset at zero
                            // along the side where image and canvas have equal length.
                            PrivabexEngineCore.this.overlayCanvas.drawImage(
                                    PrivabexEngineCore.this.platformCanvasA, Math.max(0, (PrivabexEngineCore.this.overlayCanvas.getWidth() - PrivabexEngineCore.this.platformCanvasA.getWidth()) / 2), Math.max(0, (PrivabexEngineCore.this.overlayCanvas.getHeight() - PrivabexEngineCore.this.platformCanvasA.getHeight()) / 2));

                            // Applies the inverse of the centre rotation, which brings the canvas
                            // transform back to identity.
                            PrivabexEngineCore.this.overlayCanvas
                                    .translate(
                                            (PrivabexEngineCore.this.overlayCanvas.getWidth() / 2),
                                            (PrivabexEngineCore.this.overlayCanvas.getHeight() / 2));

                            PrivabexEngineCore.this.overlayCanvas
                                    .rotate(-rotation);

                            PrivabexEngineCore.this.overlayCanvas
                                    .translate(
                                            -PrivabexEngineCore.this.overlayCanvas.getWidth() / 2,
                                            -PrivabexEngineCore.this.overlayCanvas.getHeight() / 2);
                            // Remembers the drawn rotation so later marks with the same rotation
                            // reuse the canvas unchanged.
                            PrivabexEngineCore.this.closestDistance = rotation;

                        }

                        // The deformation is given the absolute elevation at the mark's own point.
                        int elevationAbsPx =
                                query
                                        .getElevationAbsoluteForPoint(skidmark.getPosition().getX(), skidmark
                                                .getPosition().getY());

                        MapInstanceAbstract.DeformationGraphic graphic = new MapInstanceAbstract.DeformationGraphic(PrivabexEngineCore.this.overlayCanvas);
                        graphic.setAlpha(alpha);

                        // Positioned so the canvas centre sits on the skidmark position.
                        Deformation2 deformation = new Deformation(
                                graphic,
                                skidmark.getPosition().getX() - PrivabexEngineCore.this.overlayCanvas
                                        .getWidth()
                                        / 2,
                                skidmark.getPosition().getY() - PrivabexEngineCore.this.overlayCanvas
                                        .getHeight()
                                        / 2,
                                elevationAbsPx);

                        // Lets tyre marks overlap other deformations of the same type, so marks
                        // can stack.
                        deformation.setAllowOverlappingOfSameType(true);

                        // The tyre mark expires 10 * 1000 ms after the current platform time.
                        deformation.setExpiryTimestampMS(PrivabexEngineCore.this.platform.getTimeMillis()
                                + 10 * 1000);

                        addDeformation(deformation);

                    }

                    for (Skidmark skidmark : thiz.getBloodSkidmarks()) {

                        if (PrivabexEngineCore.this.bloodSkidmarkImage == null) {

                            PrivabexEngineCore.this.bloodSkidmarkImage = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/skidmarks_blood.png");

                            PrivabexEngineCore.this.overlayCanvas2 = ICanvasUtil.createCanvas(Math.max(PrivabexEngineCore.this.bloodSkidmarkImage.getWidth(), PrivabexEngineCore.this.bloodSkidmarkImage.getHeight()), Math.max(PrivabexEngineCore.this.bloodSkidmarkImage.getWidth(), PrivabexEngineCore.this.bloodSkidmarkImage.getHeight()));
                        }

                        double rotation = skidmark.getRotation();

                        // Alpha comes straight from the mark rather than from intensity bands.
                        double alpha = skidmark.getAlpha();

                        // Blood marks use their own canvas and their own cached rotation, so they
                        // never change the tyre mark canvas. The rotation stays on this canvas
                        // after drawing; the setTransform reset at the next redraw starts it over.
                        if (rotation != PrivabexEngineCore.this.closestDistance2) {

                            PrivabexEngineCore.this.overlayCanvas2
                                    .setTransform(1,
                                            0,
                                            0,
                                            1,
                                            0,
                                            0);

                            ICanvasUtil.clearCanvas(PrivabexEngineCore.this.overlayCanvas2);

                            PrivabexEngineCore.this.overlayCanvas2
                                    .translate(
                                            (PrivabexEngineCore.this.overlayCanvas2.getWidth() / 2),
                                            (PrivabexEngineCore.this.overlayCanvas2.getHeight() / 2));

                            PrivabexEngineCore.this.overlayCanvas2
                                    .rotate(rotation);

                            PrivabexEngineCore.this.overlayCanvas2
                                    .translate(
                                            -PrivabexEngineCore.this.overlayCanvas2.getWidth() / 2,
                                            -PrivabexEngineCore.this.overlayCanvas2.getHeight() / 2);

                            PrivabexEngineCore.this.overlayCanvas2.drawImage(
                                    PrivabexEngineCore.this.bloodSkidmarkImage, Math.max(0, (PrivabexEngineCore.this.overlayCanvas2.getWidth() - PrivabexEngineCore.this.bloodSkidmarkImage.getWidth()) / 2), Math.max(0, (PrivabexEngineCore.this.overlayCanvas2.getHeight() - PrivabexEngineCore.this.bloodSkidmarkImage.getHeight()) / 2));

                            PrivabexEngineCore.this.closestDistance2 = rotation;

                        }

                        int elevationAbsPx =
                                query
                                        .getElevationAbsoluteForPoint(skidmark.getPosition().getX(), skidmark
                                                .getPosition().getY());

                        MapInstanceAbstract.DeformationGraphic graphic = new MapInstanceAbstract.DeformationGraphic(PrivabexEngineCore.this.overlayCanvas2);
                        graphic.setAlpha(alpha);

                        Deformation2 deformation = new Deformation(
                                graphic,
                                skidmark.getPosition().getX() - (PrivabexEngineCore.this.overlayCanvas2
                                        .getWidth()
                                        / 2),
                                skidmark.getPosition().getY() - (PrivabexEngineCore.this.overlayCanvas2
                                        .getHeight()
                                        / 2),
                                elevationAbsPx);
                        // Blood marks last 60 * 1000 ms, six times as long as tyre marks, and are
                        // not set to overlap same-type deformations.
                        deformation.setExpiryTimestampMS(PrivabexEngineCore.this.platform.getTimeMillis()
                                + 60 * 1000);

                        addDeformation(deformation);

                    }

                    // Clears the vehicle's pending marks so each one is stamped only once.
                    thiz.clearSkidmarks();

                }

                // Removal runs after the walk, so no vehicle leaves the map while others are still
                // being processed. Each marked vehicle loses its garage entry and is released by
                // the player. It then has every occupant's vehicle and seat cleared and is
                // removed.
                if (!PrivabexEngineCore.this.vehicles.isEmpty()) {
                    for (VehicleInstance thiz : PrivabexEngineCore.this.vehicles) {

                        PrivabexEngineCore.this.player.getProfile().getGarage().getVehicles().remove(thiz.getVehicleData());

                        PrivabexEngineCore.this.player.releaseVehicle(thiz);

                        thiz.forEachOccupant(new CallbackParam<AbstractPlayer>() {

                            @Override
                            public void perform(AbstractPlayer p) {
                                // Clears the occupant's DTO links so none of them still points at
                                // the removed vehicle.
                                p.getDTO().setVehicle(
                                        null);
                                p.getDTO().setSeat(null);
                            }
                        });

                        PrivabexEngineCore.this.removeVehicle(thiz);

                    }

                }

            }
        };
    }

}
