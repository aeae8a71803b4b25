/*
 * Runs the client's per-frame game logic: aiming and automatic target choice while a weapon is
 * drawn, setting up a freshly loaded map for a single-player or multiplayer session, and periodic
 * engine actions that hand AI vehicle, pedestrian and roaming-enemy work to the game's worker
 * executor. updateTargeting turns the held click from screen to world coordinates through the
 * viewport offsets, picks the nearest target along the aim line, stores it in activePlayer with
 * the time in activeIndex, and may fire. initializeGame sets the shared map field, positions the
 * player and soldiers, then builds the path graph entries and a new physics world for that map.
 * The three periodic actions skip work while paused, in a menu or in some multiplayer sessions,
 * and count their calls between dispatches.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.ajax.comet.CometClient;
import privabex.engine.client.box2d.Box2D;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.Mission;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.pathfinder.GraphForMap;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.GangsterGroup;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.AimIndicator;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.OrientationSprite;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.MapCamera;
import privabex.engine.client.ui.PlacementCanvas;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.GearSelector;
import privabex.engine.client.ui.dialog.hints.Hints;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.collection.RandomPicker;

public class PrivabexEngineCore
        implements PauseDialog.GameInstanceInterface {
    private static Boolean cachedFlag;
    /**
     * Platform time of the last call that found a target; updateTargeting drops activePlayer once
     * 1200 time units pass without a new find.
     */
    private int activeIndex;
    private int counter;
    private GameUi joypad;
    private boolean joypadEnabled;
    DashboardPanel dashboardPanel;
    private Tutorial tutorial;
    private GearSelector gearSelector;
    private ICanvas primaryCanvas;
    private ICanvas secondaryCanvas;
    /**
     * Click currently held, in screen coordinates; world coordinates are got by adding the
     * viewport offsets.
     */
    private PrivabexEngineCoreLoader.ClickInfo clickInfo;
    /**
     * Click compared by timestamp before firing, so only a click newer than this one can shoot.
     */
    private PrivabexEngineCoreLoader.ClickInfo previousClick;
    PlacementCanvas placementCanvas;
    /**
     * Volatile so reads see the latest write from any thread; passed to the map's initialize call.
     */
    private volatile float scale;
    /**
     * Replaced with a new world on every initializeGame call.
     */
    private Box2D physicsWorld;
    /**
     * Receives accuracy values from 0 to 100 while aiming and is removed from the scene when the
     * aimed target expires.
     */
    private AimIndicator effectsManager;
    private boolean started;
    /**
     * Target last picked by updateTargeting; a change of target is reported to effectsManager as a
     * switch.
     */
    private AbstractPlayer activePlayer;
    /**
     * One list per animated type; removeDrawable locks the list of the drawable's type while
     * removing from it.
     */
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<>();
    /**
     * Limits firing from a held click to one shot per 200-unit interval.
     */
    private Throttle throttle = new Throttle(200);
    boolean pauseEnabled = true;
    private int selectedIndex = -1;
    private Position collectPlayerActionPosition = new Position(0, 0);
    /**
     * Reused output buffer for GeometryUtil.lineIntersection; the second targeting pass reads the
     * hit point from here rather than from a fresh object.
     */
    private Position shotHitPoint = new Position(0, 0);
    private RectangleMutable scratchRect = new RectangleMutable();
    private List<NavigationPointer> navigationPointers = new ArrayList<>();
    private Map<Orientation, OrientationSprite> orientationSprites = new HashMap<>();
    private Position targetPosition = new Position(0, 0);
    private MapInstanceAbstract map;
    private MapCamera viewport;
    private HumanPlayer player;
    private boolean loaded;

    /**
     * Called each frame: it may start a joypad touch, turns the player toward a held click, picks
     * a target and accuracy for the aim indicator, expires a stale target, and fires. Hovering the
     * click over the player suppresses both aiming and firing.
     */
    private void updateTargeting() {
        // The joypad starts only when it is enabled, the player is alive with no weapon drawn,
        // gear is not being dragged and the joypad is idle; any active click held longer than 150
        // ms starts one touch, and the labeled break stops after that first click.
        mouseDownCheck:
        {
            if (joypadEnabled && !getPlayer().isDead() && !getPlayer().isWeaponDrawn() && !gearSelector.isDragging()
                    && !joypad.isActive()) {
                for (PrivabexEngineCoreLoader.ClickInfo c : PrivabexEngineCoreLoader.getInstance().getActiveClicks().values()) {
                    if (System.currentTimeMillis() - c.timestamp > 150) {
                        Logger2.debug("Activating joypad on mouse down timer");
                        startTouch(c);
                        break mouseDownCheck;
                    }
                }
            }
        }

        // False when no click is held, so the hover test never blocks aiming or firing in that
        // case.
        boolean mouseHoverOnPlayer = clickInfo != null ? getPlayer().getPositionRectangle()
                .contains(clickInfo.getXCurrent() + viewport.getOffsetX(), clickInfo.getYCurrent() + viewport.getOffsetY()) : false;
        if (getPlayer().isWeaponDrawn()) {
            if (clickInfo != null) {
                if (!mouseHoverOnPlayer) {
                    int worldX = clickInfo.getXCurrent() + viewport.getOffsetX();
                    int worldY = clickInfo.getYCurrent() + viewport.getOffsetY();
                    // The direction is measured from the player's anchor with elevation, and the
                    // orientation is only set when it actually changes.
                    Orientation newOrientation = Orientation.fromPoints(getPlayer().getAnchorX(), getPlayer().getAnchorYWithElevation(), worldX,
                            worldY, getPlayer().getOrientation());
                    if (!newOrientation.equals(getPlayer().getOrientation())) {
                        getPlayer().setOrientation(newOrientation);
                    }
                    List<AbstractPlayer> players = getPlayer().getTargetCandidates(true);
                    int x = getPlayer().getFootLocationX();
                    // The aim line starts 35 units above the player's feet, not at the anchor used
                    // for orientation.
                    int y = getPlayer().getFootLocationY() - 35;
                    int deltaX = worldX - x;
                    int deltaY = worldY - y;
                    int right;
                    // The bounds edge is picked in the direction of travel: the right edge when
                    // deltaX is zero or positive, otherwise the left edge; the same rule picks
                    // bottom or top below.
                    int minX = PrivabexEngineCoreLoader.getInstance().getBoundsX();
                    if (deltaX >= 0) {
                        right = minX + PrivabexEngineCoreLoader.getInstance().getBoundsWidth();
                    } else {
                        right = minX;
                    }
                    // Extend the aim line from the click point to the edge of the bounds.
                    int maxX = right - worldX;
                    int minY = PrivabexEngineCoreLoader.getInstance().getBoundsY();
                    int bottom;
                    if (deltaY >= 0) {
                        bottom = minY + PrivabexEngineCoreLoader.getInstance().getBoundsHeight();
                    } else {
                        bottom = minY;
                    }
                    int maxY = bottom - worldY;
                    // Scale that carries the click point to the first bounds edge reached.
                    // Example: worldX 100, deltaX 50, bounds 0 to 400 give maxX 300 and 6; worldY
                    // 100, deltaY -20 give bottom 0, maxY -100 and 5; the minimum 5 puts the end
                    // at (350, 0).
                    float maxMultiplier;
                    // When one delta is zero, only the other axis's multiplier is used, so no
                    // division by that zero delta happens.
                    if (deltaX == 0) {
                        maxMultiplier = maxY / (float) deltaY;
                    } else if (deltaY == 0) {
                        maxMultiplier = maxX / (float) deltaX;
                    } else {
                        float maxXMultiplier = maxX / (float) deltaX;
                        float maxYMultiplier = maxY / (float) deltaY;
                        maxMultiplier = Math.min(maxXMultiplier, maxYMultiplier);
                    }
                    int endX = (int) (worldX + (deltaX * maxMultiplier));
                    int endY = (int) (worldY + (deltaY * maxMultiplier));
                    // Stays 0 for a direct hit; the fallback pass stores how far the line passes
                    // from the target's center, capped at 60.
                    int bestDistance = Integer.MAX_VALUE;
                    int bestMustBendBullet = Integer.MAX_VALUE;
                    AbstractPlayer bestPlayer = null;
                    // First pass: among candidates not excluded by isNonTrafficPlayer, the nearest
                    // by foot distance whose targetable rectangle the aim line crosses.
                    for (AbstractPlayer p : players) {
                        if (isNonTrafficPlayer(p)) {
                            continue;
                        }
                        if (GeometryUtil.intersectsRectangle(x, y, endX, endY, p.getPositionRectangleTargetableArea())) {
                            int distance = GeometryUtil.distanceBetween(getPlayer().getFootPosition(), p.getFootPosition());
                            if (bestPlayer == null || distance < bestDistance) {
                                bestDistance = distance;
                                bestPlayer = p;
                                bestMustBendBullet = 0;
                            }
                        }
                    }
                    // Degrees, as the value goes through Math.toRadians below. Example: a
                    // horizontal aim line gives 90, so width is 0 and height 120, a vertical
                    // segment 120 long centered on the target's anchor.
                    float targetAngle = (float) GeometryUtil.angle(x, y, endX, endY) + 90;
                    if (bestPlayer == null) {
                        // No direct hit: take the nearest player whose crosswise spread line is crossed by the aim line.
                        for (AbstractPlayer p : players) {
                            if (isNonTrafficPlayer(p)) {
                                continue;
                            }
                            double targetWidthSpreadAtFullGrabCover = 120;
                            double width = targetWidthSpreadAtFullGrabCover * Math.abs(Math.cos(Math.toRadians(targetAngle)));
                            double height = targetWidthSpreadAtFullGrabCover * Math.abs(Math.sin(Math.toRadians(targetAngle)));
                            float halfWidth = (float) width / 2.0F;
                            float halfHeight = (float) height / 2.0F;
                            float primaryX1 = p.getAnchorX() - halfWidth;
                            float primaryY1 = p.getAnchorY() - halfHeight;
                            float primaryX2 = p.getAnchorX() + halfWidth;
                            float primaryY2 = p.getAnchorY() + halfHeight;
                            Position intersection = GeometryUtil
                                    .lineIntersection(x, y, endX, endY, (int) primaryX1, (int) primaryY1, (int) primaryX2, (int) primaryY2,
                                            shotHitPoint);
                            if (intersection != null) {
                                int distance = GeometryUtil.distanceBetween(getPlayer().getFootPosition(), p.getFootPosition());
                                if (bestPlayer == null || distance < bestDistance) {
                                    // How far the hit point lies from the anchor, capped at 60 so
                                    // the accuracy formula never goes below 0.
                                    int distanceFromCenter = GeometryUtil.distanceTo(shotHitPoint, p.getAnchorX(), p.getAnchorY());
                                    distanceFromCenter = Math.min(60, distanceFromCenter);
                                    bestMustBendBullet = distanceFromCenter;
                                    bestDistance = distance;
                                    bestPlayer = p;
                                }
                            }
                        }
                    }
                    if (bestPlayer != null) {
                        boolean playerSwitchedFromLastTimeWeCheckedWhichPlayerWeAreAimingAt;
                        if (!bestPlayer.equals(activePlayer)) {
                            activePlayer = bestPlayer;
                            playerSwitchedFromLastTimeWeCheckedWhichPlayerWeAreAimingAt = true;
                        } else {
                            playerSwitchedFromLastTimeWeCheckedWhichPlayerWeAreAimingAt = false;
                        }
                        // The further the aim line passes from the target's center, the lower the value.
                        int coverAmount = getPlayer().isTargetBlocked(bestPlayer) ? 0
                                : bestMustBendBullet == 0 ? 100
                                        : 100 - Math.round((bestMustBendBullet / (float) 60) * 100f);

                        effectsManager.setAccuracy(coverAmount, playerSwitchedFromLastTimeWeCheckedWhichPlayerWeAreAimingAt);

                        // Records when a target was last found; the expiry check below measures
                        // from this time.
                        activeIndex = getPlatform().getTime();
                    } else {
                        // No target: accuracy shows 0 but activePlayer is kept until the expiry
                        // check clears it.
                        effectsManager.setAccuracy(0, false);
                    }
                }
            }
        }
        // A dead target, or one not found again for more than 1200 time units, is dropped and the
        // aim indicator taken out of the scene.
        if (activePlayer != null && (getPlatform().getTime() - activeIndex > 1200 || activePlayer.isDead())) {
            activePlayer = null;
            PrivabexEngineCoreLoader.getInstance().removeFromScene(effectsManager);
        }

        // Fire at the held click, at most once per throttle interval and only for a newer click than the last one.
        if (getPlayer().isWeaponDrawn() && !getPlayer().isShooting() && clickInfo != null && !mouseHoverOnPlayer
                && throttle.tryAcquire()) {
            if (previousClick == null || clickInfo.timestamp > previousClick.timestamp) {
                shootByClick(clickInfo);
            }
        }
    }

    /**
     * Prepares a loaded map before play, in this order: reset dialogs, revive characters with no
     * health, set the map, run the single-player or multiplayer setup, center the view, call
     * onMapReady, register positions in the path graph, build physics, call onInitialized, then
     * maybe show a hint. Both callbacks may be null.
     */
    private void initializeGame(MapInstanceAbstract mapInstance, CallbackParam<MapInstanceAbstract> onMapReady,
            VoidCallback onInitialized) {
        Logger2.debug("Initializing new game");
        DialogManager.getInstance().reset();
        Logger2.debug("profile = " + getPlayer().getProfile());
        Logger2.debug("profile.profile = " + getPlayer().getProfile());
        // Any profile or worker with zero or negative health is restored to INITIAL_HEALTH, so no
        // character starts the map already dead.
        if (getPlayer().getProfile().getHealth() <= 0) {
            getPlayer().getProfile().setHealth(GameConstants.INITIAL_HEALTH);
        }
        for (WorkerStatus status : getPlayer().getProfile().getWorkers()) {
            if (status.getCharacter().getHealth() <= 0) {
                status.getCharacter().setHealth(GameConstants.INITIAL_HEALTH);
            }
        }
        Logger2.debug("Initializing map");
        map = mapInstance;
        MultiplayerSession session = MultiplayerManager.getInstance().getSession();
        String caption = null;
        // Single-player. In passive mode the map field is still set but neither initialize nor the
        // tutorial runs.
        if (session == null) {
            if (!isPassiveMode()) {
                mapInstance.initialize(player, scale);
                // The group consistency check only runs when a saved game with a positive id is
                // being resumed.
                if (getPlayer().getProfile().getSavedGame() != null && getPlayer().getProfile().getSavedGame().getId() > 0L) {
                    // Groups whose members cannot reach each other get disbanded.
                    Set<GangsterGroup> inconsistentGroups = new HashSet<>();
                    MapInstanceAbstract.MapQueryAbstract mapQuery = mapInstance.getQuery();
                    for (AbstractPlayer ai : mapInstance.getAis()) {
                        boolean isGangster = ai instanceof Gangster;
                        // Immobile gangsters are skipped, so their groups are never checked
                        // through them.
                        if (isGangster && ((Gangster) ai).getDTO().isImmobile()) {
                            continue;
                        }
                        Set<Object> checkedGroupIds = new HashSet<>();
                        if (isGangster) {
                            Gangster gangster = (Gangster) ai;
                            if (gangster.getHomePosition() != null && gangster.getGroup() != null
                                    && !checkedGroupIds.contains(gangster.getGroup().getId())) {
                                // Every ordered pair of distinct members is tested with the first
                                // member's footprint; one obstructed path marks the group, and the
                                // set keeps each group once.
                                for (AbstractPlayer member : gangster.getGroup().getMembers()) {
                                    for (AbstractPlayer other : gangster.getGroup().getMembers()) {
                                        if (member.equals(other) || !mapQuery.isPathObstructed(member.getFootLocationX(),
                                                member.getFootLocationY(), member.getElevation(),
                                                other.getFootLocationX(), other.getFootLocationY(),
                                                other.getElevation(), member.getFootprint().getWidth(),
                                                member.getFootprint().getHeight(), true)) {
                                            continue;
                                        }
                                        inconsistentGroups.add(gangster.getGroup());
                                        break;
                                    }
                                }
                                checkedGroupIds.add(gangster.getGroup().getId());
                            }
                        }
                    }
                    for (GangsterGroup group : inconsistentGroups) {
                        logEvent("Disbanded enemy group in inconsistent positions (" + group.getMembers() + ")");
                        // Relies on every group member being a Gangster and the group having at
                        // least one member, since the gang is read from the first.
                        EnemyGangInstance gang = ((Gangster) group.getMembers().iterator().next()).getGang();
                        if (gang != null) {
                            // If the gang leader is in the group the whole gang is disbanded;
                            // otherwise only these members leave the gang.
                            if (group.getMembers().contains(gang.getLeader())) {
                                logEvent("Disbanding gang [" + gang + "]");
                                getMap().disbandGang(gang);
                            } else {
                                for (AbstractPlayer member : group.getMembers()) {
                                    ((Gangster) member).removeFromGang();
                                }
                            }
                        }
                        // A copy is iterated because group.remove changes the member collection.
                        for (AbstractPlayer member : new ArrayList<>(group.getMembers())) {
                            group.remove(member);
                            ((Gangster) member).undeployDealer();
                        }
                    }
                }
                tutorial = new Tutorial(false, null, true);
            }
        } else {
            // Multiplayer; the caption is the player's profile name, set above the player after
            // the view is centered.
            caption = getPlayer().getProfile().getName();
            // Hostile missions start with no money and no product.
            if (Mission.getByType(MultiplayerManager.getInstance().getSession().getMissionType()).isHostile()) {
                getPlayer().getProfile().setMoney(0);
                getPlayer().getProfile().setProduct(0);
            }
            Logger2.debug("Workers before pruning for mission = " + getPlayer().getProfile().getWorkers().size() + ", mission workers = "
                    + MultiplayerManager.getInstance().getSession().getSoldiers().size());
            // Keeps only workers whose character equals one of the session's soldiers; an empty
            // soldier list removes every worker.
            Iterator<WorkerStatus> workerIterator = getPlayer().getProfile().getWorkers().iterator();
            while (workerIterator.hasNext()) {
                WorkerStatus status = workerIterator.next();
                if (MultiplayerManager.getInstance().getSession().getSoldiers().isEmpty()) {
                    workerIterator.remove();
                    continue;
                }
                boolean inMission = false;
                for (privabex.engine.client.domain.entity.Enemy soldier : MultiplayerManager.getInstance().getSession()
                        .getSoldiers()) {
                    if (status.getCharacter().equals(soldier)) {
                        inMission = true;
                        break;
                    }
                }
                if (!inMission) {
                    workerIterator.remove();
                }
            }
            Logger2.debug("Workers after pruning for mission = " + getPlayer().getProfile().getWorkers().size());
            // Equipped item and gear are cleared for the player and every soldier.
            getPlayer().getProfile().setEquippedItem(null);
            getPlayer().getProfile().setEquippedGear(null);
            for (BaseCharacter character : MultiplayerManager.getInstance().getSession().getSoldiers()) {
                character.setEquippedItem(null);
                character.setEquippedGear(null);
            }
            // Start positions whose 20 by 20 area is obstructed are dropped; if none remain the
            // game cannot start and an IllegalStateException is thrown.
            List<PositionAndOrientation> candidates = new ArrayList<>();
            for (PositionAndOrientation candidate : mapInstance.getStartPositions()) {
                if (!mapInstance.isObstructed(candidate.getX(), candidate.getY(), 20, 20)) {
                    candidates.add(candidate);
                }
            }
            if (candidates.isEmpty()) {
                throw new IllegalStateException("Did not find any valid start position for multiplayer game "
                        + MultiplayerManager.getInstance().getSession());
            }
            Logger2.debug("Finding multiplayer start position from " + candidates.size() + " candidates out of "
                    + mapInstance.getStartPositions().size() + " total positions");
            PositionAndOrientation start = (PositionAndOrientation) new RandomPicker<PositionAndOrientation>()
                    .pick(candidates);
            Logger2.info("Starting multiplayer mission at " + start);
            // A copy of the chosen position is stored so later changes to the profile position do
            // not touch the start list entry.
            getPlayer().getProfile().setPosition(new Position(start.getPosition()));
            getPlayer().getProfile().setOrientation(start.getOrientation());
            MapInstanceAbstract.MapQueryAbstract mapQuery = mapInstance.getQuery();
            for (privabex.engine.client.domain.entity.Enemy soldier : MultiplayerManager.getInstance().getSession()
                    .getSoldiers()) {
                Enemy soldierPlayer = (Enemy) mapInstance.getPlayerById(soldier.getCharacterId());
                Position position = null;
                // Tries radii 35, 40 and so on up to 100, 14 tries in all, keeping the first free
                // spot; if all fail the soldier is placed on the player's start position.
                for (int radius = 35; radius <= 100; radius += 5) {
                    position = AbstractPlayer.getPositionNear(mapInstance, start.getPosition(), radius, 10, 0, true, false,
                            soldierPlayer.getFootprint(), null, -1, -1, false, false, mapQuery);
                    if (position != null) {
                        break;
                    }
                }
                if (position == null) {
                    String message = "No valid start position found for soldier near player's start position [" + start
                            + "] (placing on top of player)";
                    Logger2.warn(message);
                    logEvent(message);
                    position = start.getPosition();
                }
                Logger2.debug("Setting soldier [" + soldierPlayer + "] position to [" + position + "]");
                soldierPlayer.getDTO().setPosition(new Position(position));
                // Each soldier is turned to face the player's start position.
                soldierPlayer.setOrientation(Orientation.fromPoints(soldierPlayer.getX(), soldierPlayer.getY(),
                        getPlayer().getProfile().getPosition().getX(), getPlayer().getProfile().getPosition().getY(),
                        soldierPlayer.getOrientation()));
                soldierPlayer.getOverheadInfo().setCaption("[" + getPlayer().getProfile().getName() + "]");
            }
            // With a remote player the map is not initialized locally; instead the connection is
            // made and, 1500 units later, pedestrians are requested, plus the territory for ASSIST
            // missions.
            if (MultiplayerManager.getInstance().getSession().getRemotePlayer() != null) {
                MultiplayerManager.getInstance().connect(MultiplayerManager.getInstance().getSession().getRemotePlayer(), this);
                getPlatform().createTimer(new Timer.TimerRunnable() {
                    @Override
                    public void run(Timer timer) {
                        Logger2.debug("Requesting initial pedestrians update");
                        CometClient.getInstance().send(new CometMessagePlayer.GetPedestrians());
                    }
                }).schedule(1500);
                if (MultiplayerManager.getInstance().getSession().getMissionType().equals(MissionType.ASSIST)) {
                    getPlatform().createTimer(new Timer.TimerRunnable() {
                        @Override
                        public void run(Timer timer) {
                            Logger2.debug("Requesting territory update");
                            CometClient.getInstance().send(new CometMessagePlayer.GetTerritory());
                        }
                    }).schedule(1500);
                }
            } else {
                mapInstance.initialize(player, scale);
            }
        }
        Logger2.debug("Initialized map");
        // Read after the multiplayer branch so the view centers on the chosen start position.
        Position position = getPlayer().getProfile().getPosition();
        centerViewOn(position.getX(), position.getY());
        if (caption != null) {
            player.getOverheadInfo().setCaption(caption);
        }
        if (onMapReady != null) {
            onMapReady.perform(mapInstance);
        }
        Logger2.debug("Adding AIs to graph");
        // Enemies and the player are registered in the path graph; those whose dying is complete
        // are placed at (0, 0).
        GraphForMap.GraphQuery graphQuery = mapInstance.getGraph().getQuery();
        for (AI ai : mapInstance.getAis()) {
            if (ai instanceof Enemy) {
                graphQuery.updatePlayerPosition(ai, ai.isDeadDyingComplete() ? 0 : ai.getX(),
                        ai.isDeadDyingComplete() ? 0 : ai.getY());
            }
        }
        graphQuery.updatePlayerPosition(getPlayer(), getPlayer().isDeadDyingComplete() ? 0 : getPlayer().getX(),
                getPlayer().isDeadDyingComplete() ? 0 : getPlayer().getY());
        // The world is initialized with the map before the player's body is created in it.
        physicsWorld = new Box2D();
        physicsWorld.init(mapInstance);
        getPlayer().getBox2dBody(physicsWorld);
        if (onInitialized != null) {
            onInitialized.perform();
        }
        // The dealer hint is shown once the player has more than 20 money, unless it was already
        // shown.
        if (getPlayer().getProfile().getMoney() > 20) {
            Hints hints = getHints();
            CookiesUtil.EngineCookie cookie = CookiesUtil.EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER;
            if (!hints.wasShown(cookie)) {
                getHints().show(cookie);
            }
        }
    }

    /**
     * Builds an action that, on each call outside cutscenes, passive mode, pause and menus, counts
     * calls and on every 62nd one (the counter reaches 61 and is reset) submits the AI vehicle
     * task to the worker executor, so the work runs off this thread. Sessions with a remote player
     * skip it.
     */
    private EngineAction createManageAiVehiclesAction() {
        return new EngineAction("Manage AI vehicles") {
            int timerAdd;

            @Override
            public synchronized void perform() {
                if (PrivabexEngineCore.this.map != null && PrivabexEngineCore.this.map.getCutscene() == null
                        && !PrivabexEngineCore.isPassiveMode()) {
                    if (MultiplayerManager.getInstance().getSession() != null
                            && MultiplayerManager.getInstance().getSession().getRemotePlayer() != null) {
                        return;
                    }
                    if (!PrivabexEngineCoreLoader.getInstance().isPaused() && !PrivabexEngineCoreLoader.getInstance().isInMenu()) {
                        if (timerAdd++ > 60) {
                            timerAdd = 0;
                            PrivabexEngineCoreLoader.getInstance().getGame().getWorkerExecutor()
                                    .execute(PrivabexEngineCore.this.aiVehiclesTask);
                        }
                    }
                }
            }
        };
    }

    /**
     * Assumes a list is registered for the drawable's type; synchronizing on a null list throws
     * NullPointerException. The drawable leaves its list and the scene before release is called.
     */
    private void removeDrawable(Drawable.DrawableAnimatedAndRemovable drawable) {
        List<Drawable.DrawableAnimatedAndRemovable> list = animatedDrawables.get(drawable.getAnimatedDrawableType());
        synchronized (list) {
            list.remove(drawable);
        }
        PrivabexEngineCoreLoader.getInstance().removeFromScene(drawable);
        drawable.release();
    }

    /**
     * Same counting as the vehicle action, dispatching the pedestrian task every 62nd counted
     * call, but also skipped while the player's weapon is drawn; the counter only advances when
     * not paused and not in a menu, because of short-circuit evaluation.
     */
    private EngineAction createManagePedestriansAction() {
        return new EngineAction("Manage pedestrians") {
            int timerAdd;

            @Override
            public void perform() {
                if (PrivabexEngineCore.isPassiveMode()) {
                    return;
                }
                if (PrivabexEngineCore.this.getPlayer().isWeaponDrawn()) {
                    return;
                }
                if (MultiplayerManager.getInstance().getSession() != null
                        && MultiplayerManager.getInstance().getSession().getRemotePlayer() != null) {
                    return;
                }
                if (!PrivabexEngineCoreLoader.getInstance().isPaused() && !PrivabexEngineCoreLoader.getInstance().isInMenu()
                        && timerAdd++ > 60) {
                    timerAdd = 0;
                    PrivabexEngineCoreLoader.getInstance().getGame().getWorkerExecutor()
                            .execute(PrivabexEngineCore.this.pedestriansTask);
                }
            }
        };
    }

    /**
     * Dispatches the roaming-enemy task every 302nd counted call; unlike the other actions it is
     * skipped in any multiplayer session, with or without a remote player, and while a weapon is
     * drawn.
     */
    private EngineAction createManageRoamingEnemiesAction() {
        return new EngineAction("Manage roaming enemies") {
            int timerAdd;

            @Override
            public void perform() {
                if (PrivabexEngineCore.isPassiveMode()) {
                    return;
                }
                if (PrivabexEngineCore.this.getPlayer().isWeaponDrawn()) {
                    return;
                }
                if (MultiplayerManager.getInstance().getSession() != null) {
                    return;
                }
                if (!PrivabexEngineCoreLoader.getInstance().isPaused() && !PrivabexEngineCoreLoader.getInstance().isInMenu()
                        && timerAdd++ > 300) {
                    timerAdd = 0;
                    PrivabexEngineCoreLoader.getInstance().getGame().getWorkerExecutor()
                            .execute(PrivabexEngineCore.this.roamingEnemiesTask);
                }
            }
        };
    }
}
