package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.MapClearedPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.event.model.DelayEvent;
import privabex.engine.client.events.player.PlayerClashEvent;
import privabex.engine.client.events.player.PlayerPairEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.enemy.BruteGangster;
import privabex.engine.client.player.enemy.EnemyGangster;
import privabex.engine.client.player.enemy.HeavyGangster;
import privabex.engine.client.player.enemy.SniperGangster;
import privabex.engine.client.player.enemy.ThugGangster;
import privabex.engine.client.player.policeunits.PoliceUnitA;
import privabex.engine.client.player.policeunits.PoliceUnitB;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;

public abstract class Enemy extends AI implements AI.StateHolder {
    private volatile AbstractPlayer target;
    private volatile int cooldownTimer;
    private volatile int aimTicks;
    private volatile int dodgeCooldown;
    private Throttle routeCheckThrottle = new Throttle(10000);
    private Throttle approachThrottle = new Throttle(5000);
    private Map<AbstractPlayer, Chase> chaserInfo = new HashMap<AbstractPlayer, Chase>();
    private Throttle moveThrottle = new Throttle(1000);
    /**
     * Keeps the slots ordered by ascending key.
     */
    private Map<Integer, AbstractPlayer> playerSlots = new TreeMap<Integer, AbstractPlayer>(new Comparator<Integer>() {
        @Override
        public int compare(Integer integer, Integer integer1) {
            return integer - integer1;
        }
    });
    private Throttle attackThrottle2 = new Throttle(250);
    private List<AbstractPlayer> nearbyPlayers2 = new ArrayList<AbstractPlayer>();
    private Map<Long, Integer> attackCountsById = new HashMap<Long, Integer>();
    private privabex.engine.client.domain.entity.Enemy entity;
    private int rangeLimit;
    private Map<AbstractPlayer, Long> lastSeenTimes;
    private Map<AbstractPlayer, Long> noticeTimes;

    private PlayerGroup behavior;

    private int frameRate;
    private int idleTicks;
    private boolean enabled;
    private Route route3;
    private Route mainRoute;

    Enemy(privabex.engine.client.domain.entity.Enemy character, PlayerGroup behavior, MapInstanceAbstract mapInstance) {
        super(character, new AbstractPlayer.StateIdle(null), mapInstance);
        this.entity = character;
        this.rangeLimit = getWeaponType().getRateOfFireMS(false);
        this.lastSeenTimes = new HashMap<>();
        this.noticeTimes = new HashMap<>();

        this.behavior = behavior;
        if (behavior != null) behavior.addPlayer(this);

        // Counts after this enemy has joined its group above, so a group that already held 2
        // players gives 3 * 25000 = 75000. Enemies without a group use 1 * 25000.
        this.frameRate = (behavior != null ? behavior.getPlayerCount() : 1) * 25000;
        // A random start in [0, frameRate) keeps enemies of one group from all acting on the same
        // tick.
        this.idleTicks = (int)(Math.random() * this.frameRate);
        this.enabled = true;

        addListener(PlayerClashEvent.register(new PlayerClashEvent.Handler() {
            @Override
            public void onPlayerClash(PlayerClashEvent event) {
                // Chase data is dropped only for non-pedestrian players, local or remote;
                // pedestrian clashes only leave the chase map untouched.
                if (!(event.getPlayer() instanceof Pedestrian) && !(event.getPlayer() instanceof RemotePedestrian)) {
                    chaserInfo.remove(event.getPlayer());
                    scanForAttackers();
                }
            }
        }, false));

        addListener(PlayerPairEvent.register(new PlayerPairEvent.Handler() {
            @Override
            public void onPlayerPair(PlayerPairEvent event) {
                scanForAttackers();
            }
        }, false));

        addListener(DelayEvent.register(new DelayEvent.Handler() {
            @Override
            public void onDelay(DelayEvent event) {
                // Same lock as updateThreats and clearThreatTimes, so a delay shift never runs
                // alongside an expiry pass or a clear.
                synchronized (lastSeenTimes) {
                    // Works on a snapshot of the entries, so the puts below never write into the
                    // map while its own entry set is being walked.
                    Object[] entries = lastSeenTimes.entrySet().toArray(new Object[0]);
                    for (int i = 0; i < entries.length; i++) {
                        Map.Entry<AbstractPlayer, Long> entry = (Map.Entry<AbstractPlayer, Long>)entries[i];
                        // shift each last-seen time by the reported delay
                        lastSeenTimes.put(entry.getKey(), entry.getValue() + event.getDelay());
                    }
                }
            }
        }, false));
    }

    /**
     * The route must have at least one waypoint, because the start position is its first one.
     * Without a dealer spot the home position is (-1, -1) and the area is null.
     */
    Enemy(DealerSpot dealerSpot, Route route, WeaponType weaponType, int characterSkill, String enemyName, MapInstanceAbstract mapInstance) {
        this(new privabex.engine.client.domain.entity.Enemy(0L, enemyName, new Position(route.getWayPoints().get(0).getX(), route.getWayPoints().get(0).getY()), new Position(dealerSpot != null ? dealerSpot.getPosition().getX() : -1, dealerSpot != null ? dealerSpot.getPosition().getY() : -1), weaponType, characterSkill,
                Orientation.EAST, dealerSpot != null ? dealerSpot.getArea() : null, null, 0, 0, 0), null, mapInstance);

        this.enabled = true;

        // A fresh list, so later edits to route3's waypoints do not reach mainRoute.
        route3 = new Route(new ArrayList<Route.WayPoint>(route.getWayPoints()));
        route3.setMode(route.getMode());
        route3.setOptions(route.getOptions());

        mainRoute = route;
        // When the main route finishes, the enemy pauses instead of looping or idling.
        mainRoute.setOnFinished(new Callback() {
            @Override
            public void perform() {
                setPaused(true);
            }
        });

        mainRoute.setMode(route3.getMode());
        mainRoute.setOptions(route3.getOptions());

        setRoute2(mainRoute);
    }

    private boolean isMultiplayerSession() {
        return MultiplayerManager.getInstance().getSession() != null;
    }

    private boolean isLeaderGangster() {
        return this instanceof Gangster && ((Gangster)this).isLeaderGangster();
    }

    private boolean isFlankingGangster() {
        return this instanceof Gangster && ((Gangster)this).isFlankingGangster();
    }

    private boolean isTargetingGangster() {
        return this instanceof Gangster && ((Gangster)this).isTargetingGangster();
    }

    private void sendPedestrianUpdate() {
        if (MultiplayerManager.getInstance().getSession() != null) {
            // Updates are sent only in a session with no host, and never for a leader gangster.
            if (MultiplayerManager.getInstance().getHost() == null && !isLeaderGangster()) {
                RemotePedestrianInfo info = MultiplayerManager.getInstance().createPedestrianInfo(this);
                CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdatePedestrians(new HashSet<RemotePedestrianInfo>(Arrays.asList(info))));

                // Logging is limited to enemies whose bounds are inside the viewport.
                if (PrivabexEngineCoreLoader.getInstance().getViewportRectangle().intersectsRectangle(getBounds())) {
                    Log.debug(new String(new char[]{'B', (char) Math.abs(114), 'o', (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(100.0), (char) (int) Math.abs(99.0F), 'a', (char) Math.abs(115),
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), 'n', 'g',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(109L), (char) (int) Math.abs(121L),
                            (char) Math.abs(32), (char) Math.abs(99), (char) (int) Math.abs(104.0F),
                            (char) (int) Math.abs(97.0F), 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0F), 't', (char) Math.abs(101),
                            (char) Math.abs(32), '['}) + info + new String(new char[]{(char) (int) Math.abs(93L)}));
                }
            }
        }
    }

    private void updateThreats() {
        // Both expiry passes and the companion check run at most once per second.
        if (!moveThrottle.isElapsed()) return;

        for (Iterator<Map.Entry<AbstractPlayer, Long>> it = noticeTimes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<AbstractPlayer, Long> entry = it.next();
            // Notice entries expire once they are older than the dodge timeout.
            if (System.currentTimeMillis() - entry.getValue() > getDodgeTimeout()) {
                it.remove();
            }
        }

        synchronized (lastSeenTimes) {
            for (Iterator<Map.Entry<AbstractPlayer, Long>> it = lastSeenTimes.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<AbstractPlayer, Long> entry = it.next();

                // Players in a vehicle are forgotten after the decision interval instead of the
                // idle timeout.
                long idleTimeout = entry.getKey().getVehicle2() == null ? getIdleTimeout() : getDecisionInterval();
                if (System.currentTimeMillis() - entry.getValue() > idleTimeout) {
                    // drop the stale entry unless a companion is still found for it
                    if (findCompanionFor(entry.getKey()) == null) {
                        Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101.0F), 'm', 'o',
                                (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105L), (char) Math.abs(110),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L), 'o',
                                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(100.0), ' ', 'a', 'g',
                                (char) (int) Math.abs(103L), (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(32L), (char) Math.abs(97), 'g', (char) Math.abs(97),
                                (char) Math.abs(105), 'n', (char) Math.abs(115), 't', ' ', (char) Math.abs(91)})
                                + entry.getKey() + new String(new char[]{(char) (int) Math.abs(93.0), (char) Math.abs(32),
                                (char) (int) Math.abs(40L), (char) (int) Math.abs(109L), 'e', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(61.0), ' '}) + this
                                + new String(new char[]{(char) (int) Math.abs(41.0F)}));
                        it.remove();
                    }
                }
            }
        }

        // The companion check is limited further to once every 10 seconds, and only when there are
        // companions.
        if (!getCompanions().isEmpty() && routeCheckThrottle.isElapsed()) {
            checkCompanions();
        }
    }

    private boolean isReadyToMove() {
        return isArmed() && !isDrawing() && !isHolstering() && !isShootingAnimating() && !isHurt();
    }

    private void ensurePathGroup() {
        // A group is built only once, from a copy of the controlled players, so later changes to
        // that collection do not alter it.
        if (getPlayerGroup() == null) {
            Log.debug(new String(new char[]{'C', (char) (int) Math.abs(114L), (char) Math.abs(101),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), 'g', (char) Math.abs(114),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117L), 'p', ' ', (char) (int) Math.abs(102.0F),
                    'i', 'g', (char) (int) Math.abs(104L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L), 'r', ' ', (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0F), 'y',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(91.0F)}) + this
                    + new String(new char[]{(char) (int) Math.abs(93L)}));
            // build the group from the controlled players
            PlayerAssigner assignments = new PlayerAssigner(new ArrayList<AbstractPlayer>(getControlledPlayers()));
            assignments.update();
            addGroupListener(assignments);
        }
    }

    private void updateEvasion() {
        // A dodge fires only once the aim tick has been reached in game time, the cooldown has run
        // out, and the enemy is armed, on foot, with no route4 set. Resetting aimTicks to 0 next
        // allows one dodge per scheduled aim tick.
        if (hasWayPoints() && isArmed() && getRoute4() == null && getVehicle2() == null && aimTicks > 0 && MapScreen.getGameEngine().getGameTime() - aimTicks >= 0 && dodgeCooldown <= 0) {
            aimTicks = 0;
            cooldownTimer = MapScreen.getGameEngine().getGameTime();

            DodgeRoute dodgeRoute = null;

            // first try a nearby position if the current area is flagged
            if (mapQuery2.isAreaThreatened(getX() + getBoundingBox2().getMinX2(), getY() + getBoundingBox2().getMinY2(), getBoundingBox2().getWidth(), getBoundingBox2().getHeight(), true, null, null)) {
                Position approachPosition = computeApproachPositionDefault(this, 50, 30, true, true, false);
                if (approachPosition != null) {
                    dodgeRoute = new DodgeRoute(Arrays.asList(new Route.WayPoint(approachPosition.getX() + getBoundingBox2().getMinX2(), approachPosition.getY() + getBoundingBox2().getMinY2())));
                }
            }

            // Random sampling runs only when the flagged-area attempt above gave no route, and
            // never for targeting gangsters.
            if (dodgeRoute == null && !isTargetingGangster()) {
                // need to find a new spot that works
                int moveAttempts = 0;

                // Runs at most 7 times, because the check is moveAttempts++ < 6 after each pass. A
                // continue also jumps to this check, so a rejected spot uses up an attempt.
                do {
                    Rectangle viewport = PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
                    int range = 2;
                    int sx = getAdjustedBounds().getWidth() * range;
                    int sy = getAdjustedBounds().getHeight() * range;
                    int width = viewport.getWidth() / 5 - sx;
                    int height = viewport.getHeight() / 5 - sy;
                    // The offset always lies between sx and viewport width / 5, whichever is
                    // larger. For a 40-wide enemy in a 1280-wide viewport: sx = 80, width = 256 -
                    // 80 = 176, so dx is in [80, 256]. If width is negative, dx falls between
                    // viewport/5 and sx instead.
                    int dx = (int)(Math.round(Math.random() * width) + sx);
                    int dy = (int)(Math.round(Math.random() * height) + sy);

                    int oldx = getX();
                    int oldy = getY();

                    // randomize x/y directions to move to, relative to this enemy
                    oldx += dx * (Math.random() > 0.5 ? -1 : 1);
                    oldy += dy * (Math.random() > 0.5 ? -1 : 1);

                    // The allowed drift from the anchor shrinks as the state holds more players.
                    // For example, 4 players give 400 / 4 = 100. With no state the limit is 400.
                    int allowDistance = 400 / (getState() != null ? getState().getPlayers().size() : 1);
                    if (getAnchorPosition() != null && GeometryUtil.distance(getAnchorPosition().getX(), getAnchorPosition().getY(), oldx, oldy) > allowDistance) {
                        // stay close to the anchor position
                        continue;
                    }

                    // skip spots beyond both the right and the bottom edge of the viewport
                    if (oldx - viewport.getMinX2() > (viewport.getWidth() - (getWidth() + 140)) && oldy - viewport.getMinY2() > (viewport.getHeight() - (getHeight() + 100))) continue;

                    boolean canMoveAwayFrom;

                    AbstractPlayer seenPlayer = null;

                    if (MultiplayerManager.getInstance().getSession() != null) {
                        // first remote player among the companions
                        synchronized (companionsLock) {
                            for (AbstractPlayer.CompanionInfo enemy : getCompanions()) {
                                if (enemy.getPlayer() instanceof RemotePlayerAbstract) {
                                    seenPlayer = ((RemotePlayerAbstract)enemy.getPlayer());
                                    break;
                                }
                            }
                        }
                    }

                    // With no remote companion, the whole candidate box must fit in the viewport.
                    // Otherwise it must be within 800 of the current target, or of that first
                    // remote companion when there is no target.
                    if (seenPlayer == null) {
                        canMoveAwayFrom = viewport.contains(oldx, oldy, getWidth(), getHeight());
                    } else {
                        if (target != null) seenPlayer = target;
                        canMoveAwayFrom = GeometryUtil.distance(oldx, oldy, seenPlayer.getX(), seenPlayer.getY()) < 800;
                    }

                    if (canMoveAwayFrom) {
                        // With no companions both stay at MAX_VALUE, so the 140 spacing rule
                        // passes.
                        int myMinDistance = Integer.MAX_VALUE;
                        int leaderMinDistance = Integer.MAX_VALUE;

                        BaseCharacter leader = isTargetingGangster() ? getCharacter().getWorkerStatus().getLeader() : null;

                        synchronized (companionsLock) {
                            for (AbstractPlayer.CompanionInfo seenEnemy : getCompanions()) {
                                myMinDistance = Math.min(myMinDistance, GeometryUtil.distance(seenEnemy.getPlayer().getX(), seenEnemy.getPlayer().getY(), oldx, oldy));
                                if (leader != null) {
                                    leaderMinDistance = Math.min(leaderMinDistance, GeometryUtil.distance(seenEnemy.getPlayer().getX(), seenEnemy.getPlayer().getY(), leader.getPosition().getX(), leader.getPosition().getY()));
                                } else {
                                    // reset value if we are not targeting anyone
                                    leaderMinDistance = 0;
                                }
                            }
                        }

                        // don't get too close
                        boolean canMoveNear = myMinDistance >= 140;
                        boolean canMoveCloser = !isTargetingGangster() || myMinDistance <= leaderMinDistance;

                        if (canMoveNear && canMoveCloser) {
                            // elevation at the center of the candidate spot
                            int elevation = mapQuery2.getElevationAt(getBoundingBox2().getMinX2() + oldx + getBoundingBox2().getWidth() / 2, getBoundingBox2().getMinY2() + oldy + getBoundingBox2().getHeight() / 2);
                            boolean canMoveInto = !mapQuery2.isBlocked(getCollisionBounds().getMinX2(), getCollisionBounds().getMinY2(), getElevation(), getBoundingBox2().getMinX2() + oldx, getBoundingBox2().getMinY2() + oldy, elevation, getBoundingBox2().getWidth(), getBoundingBox2().getHeight(), true, this);

                            if (canMoveInto) {
                                // The float cast avoids integer division. For example, height 60
                                // and view range 120 give 0.5, so no companion sight line is
                                // needed. At 0.6 or more, at least one companion must have an
                                // unobstructed line to the spot's centre.
                                boolean canMoveFarFrom = (float)getCharacterHeight() / getViewRange() < 0.6;
                                boolean canMoveAroundInto = false;

                                if (!canMoveFarFrom) {
                                    // slot 0 holds the companion's vehicle, slot 1 our own
                                    VehicleInstance[] vehicles = new VehicleInstance[2];
                                    vehicles[1] = getVehicle2();
                                    synchronized (companionsLock) {
                                        for (AbstractPlayer.CompanionInfo companion : getCompanions()) {
                                            vehicles[0] = companion.getPlayer().getVehicle2();
                                            if (mapQuery2.findObstruction(companion.getPlayer().getCenterX3(), companion.getPlayer().getCenterY(), companion.getPlayer().getElevation(), oldx + getBoundingBox2().getMinX2() + getBoundingBox2().getWidth() / 2, getBoundingBox2().getMinY2() + oldy + getBoundingBox2().getHeight() / 2, elevation, vehicles) == null) {
                                                canMoveAroundInto = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if ((canMoveFarFrom || canMoveAroundInto) && !(isTargetingGangster() && GeometryUtil.distance(oldx, oldy, leader.getPosition().getX(), getCharacter().getWorkerStatus().getLeader().getPosition().getY()) > myMinDistance)) {
                                    dodgeRoute = new DodgeRoute(Arrays.asList(new Route.WayPoint(oldx + getBoundingBox2().getMinX2(), oldy + getBoundingBox2().getMinY2())));

                                    if (dodgeRoute != null) break;
                                }
                            }
                        }
                    }
                } while (moveAttempts++ < 6);
            }

            if (dodgeRoute != null) {
                synchronized (routeLock) {
                    setRoute2(dodgeRoute);
                    // The effect is set under routeLock together with the new route. The factor
                    // steps with the entity value: below 40 gives 1.2, below 60 gives 1.3, below
                    // 80 gives 1.4, otherwise 1.5. For example, 55 gives 1.3.
                    tryStartEffect(0, 200, getEntityValue() <  40 ? 1.2f : getEntityValue() < 60 ? 1.3f : getEntityValue() < 80 ? 1.4f : 1.5f);
                }
            }
        }
    }

    private void clearThreatTimes() {
        synchronized (lastSeenTimes) {
            lastSeenTimes.clear();
        }
    }

    static SpriteSheet createResource(String name, float completedPercent) {
        Log.debug(new String(new char[]{'C', (char) (int) Math.abs(114L), 'e', 'a', (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103L), ' ', 's',
                (char) (int) Math.abs(112.0F), (char) Math.abs(114), 'i', 't', (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(39.0)}) + name
                + new String(new char[]{(char) (int) Math.abs(39.0), ',', (char) (int) Math.abs(32.0), 's',
                (char) Math.abs(112), (char) (int) Math.abs(101.0), (char) Math.abs(101), (char) (int) Math.abs(100.0),
                ' ', '=', (char) (int) Math.abs(32L)}) + completedPercent);
        // Prefixes are tested in this order and the first match wins. Every type is built at scale
        // 0.75, and an unmatched name throws IllegalArgumentException.
        if (name.startsWith(ThugGangster.variantSuffix)) return ThugGangster.createAnimation(name, 0.75f, completedPercent);
        else if (name.startsWith(SniperGangster.variantSuffix)) return SniperGangster.createAnimation(name, 0.75f, completedPercent);
        else if (name.startsWith(BruteGangster.variantSuffix)) return BruteGangster.createAnimation(name, 0.75f, completedPercent);
        else if (name.startsWith(HeavyGangster.variantSuffix)) return HeavyGangster.createAnimation(name, 0.75f, completedPercent);
        else if (name.startsWith(EnemyGangster.spriteSuffix)) return EnemyGangster.createSprite(name, 0.75f, completedPercent);
        else if (name.startsWith(PoliceUnitA.unitName)) return PoliceUnitA.createResource(name, 0.75f, completedPercent);
        else if (name.startsWith(PoliceUnitB.unitName)) return PoliceUnitB.createResource(name, 0.75f, completedPercent);
        else throw new IllegalArgumentException(new String(new char[]{(char) Math.abs(85), 'n', 'r', 'e',
                (char) (int) Math.abs(99L), 'o', (char) (int) Math.abs(103L), 'n', (char) (int) Math.abs(105L),
                (char) Math.abs(122), (char) Math.abs(101), (char) (int) Math.abs(100L), ' ', 'e',
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101L), 'm', 'y', (char) Math.abs(32),
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(121L), (char) (int) Math.abs(112.0),
                (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(39.0)}) + name
                + new String(new char[]{(char) (int) Math.abs(39.0F)}));
    }

    private void addClearedSpot() {
        Log.debug(new String(new char[]{(char) (int) Math.abs(73.0F), 'n', (char) Math.abs(105), (char) (int) Math.abs(116.0),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F),
                (char) Math.abs(32), (char) (int) Math.abs(101L), (char) Math.abs(110), (char) (int) Math.abs(101.0),
                'm', (char) (int) Math.abs(121L), ' ', (char) (int) Math.abs(107.0), (char) (int) Math.abs(105.0), 'l',
                'l', (char) (int) Math.abs(101.0F), (char) Math.abs(100), (char) (int) Math.abs(44.0F),
                (char) (int) Math.abs(32L), (char) Math.abs(97), 'd', 'd', (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(116L), (char) Math.abs(111), ' ', (char) Math.abs(99),
                (char) (int) Math.abs(108.0F), 'e', (char) Math.abs(97), 'r', (char) (int) Math.abs(101L),
                (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(112.0), 'o', 's', 'i',
                (char) (int) Math.abs(116L), 'i', 'o', 'n', (char) Math.abs(115)}));
        // Requires an anchor position. The cleared spot is the bounding box centre at the anchor.
        // For example, anchor (100, 200), box min (10, 20), size 40x60 gives (130, 250).
        int centerX = getAnchorPosition().getX() + getBoundingBox2().getMinX2() + getBoundingBox2().getWidth() / 2;
        int centerY = getAnchorPosition().getY() + getBoundingBox2().getMinY2() + getBoundingBox2().getHeight() / 2;
        MapScreen.getInstance().getPlayer().getGameState().getMapProgress().getClearedPositions().add(new MapClearedPosition(0L, new Position(centerX, centerY)));
    }

    /**
     * A separate Route type holding the single-waypoint routes made by updateEvasion.
     */
    private static class DodgeRoute extends Route {
        private static final long serialVersionUID = 1L;

        public DodgeRoute(List<Route.WayPoint> wayPoints) {
            super(wayPoints);
        }
    }
}
