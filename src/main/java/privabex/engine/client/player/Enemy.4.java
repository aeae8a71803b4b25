package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import privabex.engine.client.GameClient;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Scheduler;
import privabex.engine.client.util.Throttle;

public abstract class Enemy extends AI implements AI.StateHolder {
    private Throttle scanThrottle = new Throttle(2000);
    private long creationTime;
    private volatile int burstCount;
    private volatile int dodgeCooldown;
    private PlayerGroup behavior;
    private Throttle attackThrottle = new Throttle(2000);
    List<AbstractPlayer> enemies = new ArrayList<AbstractPlayer>() {
        @Override
        public boolean add(AbstractPlayer player) {
            if (player == null) {
                PrivabexEngineCoreLoader.reportError(new RuntimeException("null being added to enemies list"));
                return false;
            }
            return super.add(player);
        }
    };

    private Map<AbstractPlayer, Chase> chaserInfo = new HashMap<>();
    private boolean enabled;
    private volatile AbstractPlayer target;
    private List<AbstractPlayer> groupMembers = new ArrayList<>();
    private Map<Integer, AbstractPlayer> playerSlots = new TreeMap<>(new Comparator<Integer>() {
        @Override
        public int compare(Integer integer, Integer integer1) {
            return integer - integer1 ;
        }
    });
    private Throttle attackThrottle2 = new Throttle(250);
    private volatile int attackDelay;
    /**
     * game time until which no holstering is attempted
     */
    private volatile int cooldownEnd;
    private Map<AbstractPlayer, Long> lastSeenTimes;
    private Map<AbstractPlayer, Long> noticeTimes;

    @Override
    protected AbstractPlayer.BodyBounds computeSearchWindow(List<AbstractPlayer> players) {
        // Stamps the current game time; guns add a random 50–199 ms on about 35% of calls and drop
        // the current route under routeLock so movement stops.
        attackDelay = GameClient.getTimer().getTime();
        if (getWeaponType().equals(WeaponType.GUN)
                && Math.random() > 0.65) {
            attackDelay += (int) (Math.random() * 150 + 50);
            synchronized (routeLock) {
                setRoute(null);
            }
        }
        AbstractPlayer target = this.target;
        AbstractPlayer.BodyBounds startEnd = null;
        if (target != null) {
            recordIgnoredPlayer(target);
            AbstractPlayer.Engagement keeper = findCompanionFor(target);
            if (keeper != null) {
                keeper.setTertiaryTime(System.currentTimeMillis());
            }
        }
        // With no target the method aims at itself so the code below always has a non-null target;
        // line 130 then rules out the hit branch.
        if (target == null) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(84.0), (char) (int) Math.abs(97.0F),
                    (char) Math.abs(114), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(102), 'o',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), 's', 'h', 'o', (char) Math.abs(116),
                    (char) (int) Math.abs(32.0), (char) Math.abs(105), 's', (char) Math.abs(32),
                    (char) (int) Math.abs(110.0F), 'u', (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(102.0), 'i', 'r',
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F), 't', ' ', 'g', (char) Math.abs(114),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0F),
                    (char) Math.abs(114), (char) (int) Math.abs(32.0), (char) Math.abs(99), 'h',
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0), (char) Math.abs(101), 'r',
                    (char) Math.abs(32), '['}) + this + new String(new char[]{(char) Math.abs(93)}));
            target = this;
        } else if (behavior != null) {
            behavior.trackTarget(target, target.getFootprint());
        }

        int targetDistance = GeometryUtil.distance(target.getCenterX2(), target.getCenterY2(), getCenterX2(), getCenterY2());
        // targetSkew acts as a percentage: line 129 fires at the target's body with probability
        // targetSkew/100, so 30 gives about a 30% chance.
        int targetSkew = getEntityValue();
        boolean targetDrawn = target.getSpriteSet().isMoving() && !target.isCrouching();
        boolean allowInvert = false;
        if (target instanceof HumanPlayer) {
            // Current game time minus the target's getX2 value; below 50 it counts like a moving
            // or aiming target, above 2000 it raises the skew.
            int absDX = GameClient.getTimer().getTime() - target.getX2();
            if ((targetDrawn
                    || (GameClient.getInstance().isAimingMode()
                    && GameClient.getInstance().getAimState().getProgress() >= 0)
                    || absDX < 50)
                    && GameClient.getTimer().getTime() - target.getY2() > 200
                    && target.getVehicle() == null) {
                // Cuts the chance to a tenth (40 becomes 4) and enables the cover-aiming branch
                // below.
                targetSkew = (int) Math.round(targetSkew * .10D);
                allowInvert = true;
            } else if (absDX > 2000) {
                // Raises the chance by half and caps it at 100, so 80 becomes 120 and is clamped
                // to 100.
                targetSkew = Math.min(100, (int) Math.round(targetSkew * 1.5D));
            }
        } else if (isTargetingGangster()) {
            if (targetDrawn
                    || target.getCharacterState() instanceof IStateShooting) {
                // Gangster targets that are moving upright or shooting get the same tenfold cut
                // but never the cover branch.
                targetSkew = (int) Math.round(targetSkew * .10D);
            }
        }
        boolean shootFromPlayer = Math.random() * 100D <= targetSkew;
        shootFromPlayer = target == this ? false : shootFromPlayer;
        Rectangle playerBounds = target.getCollisionBox();
        if (shootFromPlayer) {
            // Aims at the hit box centre shifted 29 down, at the target's elevation plus 29.
            startEnd = new AbstractPlayer.BodyBounds(target.getHitBox().getCenterX(), target.getHitBox().getCenterY() + 29, target.getElevation() + 29);
            startEnd.setOwner(target);
            // A body shot ends any run of cover shots.
            burstCount = 0;
        } else {
            // Spread grows with distance and shrinks with skew, never below 8: distance 300 and
            // skew 20 give 300/6-20 = 30, so each drift is 1 to 31.
            int fw = Math.max(8, targetDistance / 6 - targetSkew);
            int xDrift = (int) Math.round(Math.random() * fw) + 1;
            // An odd drift lands left of the collision box and an even one right of it; line 141
            // does the same above or below.
            int dx = xDrift % 2 == 1 ? target.getX() + playerBounds.getMinX2() - xDrift : target.getX() + playerBounds.getMinX2() + playerBounds.getWidth() + xDrift;
            int yDrift = (int) Math.round(Math.random() * fw) + 1;
            int dy = yDrift % 2 == 1 ? target.getY() + playerBounds.getMinY2() - yDrift : target.getY() + playerBounds.getMinY2() + playerBounds.getHeight() + yDrift;
            startEnd = new AbstractPlayer.BodyBounds(dx, dy, target.getElevation() + 29);
            if (allowInvert) {
                // Counts consecutive misses that may be redirected at cover; any other outcome
                // resets it to 0.
                burstCount++;
                Rectangle cover = null;
                // Checks at most the first five cover spots and stops at the first one more than
                // 100 away. A spot at distance 0 is kept only if nothing was chosen yet.
                for (int idx2 = 0; idx2 < Math.min(5, target.getCoverSpots() == null ? 0 : target.getCoverSpots().length); idx2++) {
                    Rectangle near = target.getCoverSpots()[idx2];
                    if (near != null) {
                        int distance = GeometryUtil.distance(near.getMinX2(), near.getMinY2(), target.getFootprint().getMinX2(), target.getFootprint().getMinY2());
                        if (distance > 100) {
                            break;
                        } else if (cover == null || distance > 0) {
                            cover = near;
                        }
                    }
                }
                if (cover != null) {
                    List<AbstractPlayer> sims = Arrays.asList(target);
                    // A non-null trace means the miss point would still reach the target, so the
                    // shot is pulled short along the line to the cover instead.
                    if (Velocity.traceShot(getCenterX3(), getCenterY(), getElevation() + 29, startEnd.getStart(), startEnd.getEnd(), target.getElevation() + 29, null, sims) != null) {
                        Position go = new Position(0, 0);
                        // Ends 30 to 60 short of the target distance; at distance 200 the point
                        // lands 140 to 170 away.
                        GeometryUtil.project(getCenterX3(), getCenterY(), cover.getCenterX(), cover.getCenterY(), (int) (targetDistance - (Math.random() * 30D + 30D)), go);
                        return new AbstractPlayer.BodyBounds(go.getRoundedX(), go.getRoundedY(), target.getElevation() - 2);
                    } else {
                        // Aims at the cover centre, at an elevation from 5 below to 15 above the
                        // target's.
                        return new AbstractPlayer.BodyBounds(cover.getCenterX(), cover.getCenterY(), (int) (target.getElevation() + (Math.random() * 20D - 5D)));
                    }
                }
            } else {
                burstCount = 0;
            }
        }
        return startEnd;
    }

    boolean isAggressive() {
        return true;
    }

    @Override
    public Rectangle getBoundingBox() {
        return HumanPlayer.DEFAULT_BOUNDS;
    }

    @Override
    IStateShooting createShootingState(List<AbstractPlayer> playerList, AbstractPlayer.ShotSequence sequence) {
        if (target != null) {
            // Faces the target before the shooting state starts.
            turnTo(Orientation.between(getCenterX2(), getCenterY2(), target.getCenterX2(), target.getCenterY2(), getOrientation()));
        }
        return super.createShootingState(playerList, sequence);
    }

    /**
     * Holsters the weapon once no companion needs to be fought anymore.
     */
    protected void planAttack() {
        boolean canAttack = false;
        boolean targetInVehicle = false;
        // targetInVehicle is set only when the local player's weapon is drawn and not being
        // holstered.
        AbstractPlayer player = GameClient.getInstance().getLocalPlayer();
        if (player.isWeaponDrawn() && !player.isHolstering()) {
            targetInVehicle = true;
        }
        if (isReadyToMove()) {
            // true when none of the companions can be interacted with
            boolean companionsOutOfReach = false;
            if (isLeaderGangster()
                    && getVehicle() != null) {
                boolean waitingForDriver = SeatPosition.BACK_LEFT.equals(getSeat())
                        && getVehicle().isOccupiedBy(this, null)
                        && targetInVehicle;
                if (!waitingForDriver) {
                    companionsOutOfReach = true;
                    synchronized (companionsLock) {
                        for (AbstractPlayer.Engagement canInteract : getCompanions()) {
                            if (canInteractWith2(canInteract.getPlayer())) {
                                companionsOutOfReach = false;
                                break;
                            }
                        }
                    }
                }
            }
            if (!isLeaderGangster() || !targetInVehicle || companionsOutOfReach) {
                // Ends true only when every companion is down and at least one is dead. An empty
                // companion list leaves it false.
                boolean allDead = false;
                synchronized (companionsLock) {
                    for (AbstractPlayer.Engagement companion : getCompanions()) {
                        if (!companion.getPlayer().isDown()) {
                            allDead = false;
                            break;
                        }
                        if (companion.getPlayer().isDead()) {
                            allDead = true;
                        }
                    }
                }
                if (!allDead) {
                    boolean driverWentUnresponsive = false;
                    if (getVehicle() != null
                            && (!isLeaderGangster() || targetInVehicle)) {
                        // With no companions this stays 0, so the 10 s window below never blocks.
                        long lastAgro = 0;
                        synchronized (companionsLock) {
                            for (AbstractPlayer.Engagement a : getCompanions()) {
                                lastAgro = Math.max(lastAgro, a.getTertiaryTime());
                                lastAgro = Math.max(lastAgro, a.getSecondaryTime());
                                lastAgro = Math.max(lastAgro, a.getStartTime());
                            }
                        }
                        // Any companion engagement stamped within the last 10 s blocks holstering.
                        driverWentUnresponsive = System.currentTimeMillis() - lastAgro < 10_000;
                    }
                    // cooldownEnd is pushed 3000 ahead when a shot sequence ends, so holstering
                    // waits until then.
                    if (!driverWentUnresponsive
                            && !isDrawingWeapon()
                            && !isHolstering()
                            && scanThrottle.isElapsed()
                            && GameClient.getTimer().getTime() > cooldownEnd) {
                        // Resetting here limits scans to one per 2000 ms.
                        scanThrottle.reset();
                        AbstractPlayer.Engagement[] engagements;
                        synchronized (companionsLock) {
                            // The list is copied under the lock because disengage below can change
                            // it during the loop.
                            engagements = getCompanions().toArray(new AbstractPlayer.Engagement[getCompanions().size()]);
                        }
                        canAttack = true;
                        for (AbstractPlayer.Engagement ghoul : engagements) {
                            if (ghoul.getPlayer().isDown()) {
                                disengage(ghoul.getPlayer());
                            } else if (ghoul.getPlayer().isWeaponDrawn()
                                    || GeometryUtil.distance(getX(), getY(), ghoul.getPlayer().getX(), ghoul.getPlayer().getY()) < getAttackRange()) {
                                if (!companionsOutOfReach
                                        && (!isLeaderGangster() || getVehicle() == null || targetInVehicle || player.isDown())) {
                                    canAttack = false;
                                    break;
                                }
                            }
                        }
                    } else {
                        canAttack = false;
                    }
                }
            }
        }
        if (canAttack) {
            // Group members holster after a random delay of 1 to size*200+700 ms, so four members
            // wait up to 1500 ms, staggering the group.
            int holsterClippingPrevention = 700;
            int size;
            if (behavior != null) {
                size = behavior.getMemberCount();
            } else if (isTargetingGangster()) {
                size = getCharacter().getGangMember().getGang().getWorkers().size();
            } else {
                size = 1;
            }
            if (size > 1) {
                new Scheduler.ScheduledTask() {
                    @Override
                    public void run() {
                        synchronized (Enemy.this.hitLock) {
                            // State may change during the delay, so readiness is checked again
                            // under hitLock.
                            if (isReadyToMove()) {
                                IStateHolstering state = beginHolstering(false);
                                transitionTo((AbstractPlayer.CharacterState) state);
                            }
                        }
                    }
                }.schedule((int) (Math.random() * (size * 200 + holsterClippingPrevention)) + 1);
            } else {
                IStateHolstering state = beginHolstering(false);
                transitionTo((AbstractPlayer.CharacterState) state);
            }
        }
    }

    void recordNotice(AbstractPlayer player) {
        noticeTimes.put(player, System.currentTimeMillis());
    }

    /**
     * Joins the first armed ally whose fight involves one of this enemy's own companions. Returns
     * true only if a chase was started.
     */
    boolean alertAllies() {
        Collection<AbstractPlayer> notified = null;
        if (getState() != null) {
            notified = getState().getPlayers();
        } else if (isTargetingGangster()) {
            // groupMembers is reused, so it is cleared before being filled again.
            groupMembers.clear();
            for (WorkerStatus status : ((Gangster) this).getWorkerPlayer().getProfile().getWorkers()) {
                groupMembers.add(getMapInstance().findPlayer(status.getWorker()));
            }
            notified = groupMembers;
        }
        // Bails out when already armed or drawing, already chasing, or with no companions.
        if (notified == null
                || isWeaponDrawn()
                || isDrawingWeapon()
                || !chaserInfo.isEmpty()
                || getCompanions().isEmpty()) {
            return false;
        }
        boolean notifiedAlly = false;
        for (AbstractPlayer player : notified) {
            if ((player.isWeaponDrawn() || player.isDrawingWeapon())
                    && !player.getCompanions().isEmpty()) {
                AbstractPlayer.Engagement[] engagements;
                synchronized (player.companionsLock) {
                    engagements = player.getCompanions().toArray(new AbstractPlayer.Engagement[getCompanions().size()]);
                }
                for (AbstractPlayer.Engagement possible : engagements) {
                    if (findCompanionFor(possible.getPlayer()) != null) {
                        Log.debug(new String(new char[]{'J', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(105.0F),
                                (char) Math.abs(110), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'g', 'r', (char) Math.abs(111),
                                'u', (char) Math.abs(112), (char) (int) Math.abs(32.0), (char) (int) Math.abs(109.0F), 'e',
                                (char) (int) Math.abs(109.0), 'b', (char) (int) Math.abs(101L), 'r', (char) Math.abs(32),
                                'b', (char) Math.abs(121), (char) (int) Math.abs(32.0F), 'd', (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(97.0F), 'w', (char) Math.abs(105), (char) (int) Math.abs(110L),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L), 'w', (char) (int) Math.abs(101L),
                                'a', 'p', (char) (int) Math.abs(111L), 'n', ' ', 'i', (char) (int) Math.abs(110.0),
                                (char) Math.abs(32), 'f', 'i', (char) (int) Math.abs(103.0F), 'h', 't', (char) Math.abs(32),
                                (char) Math.abs(97), (char) (int) Math.abs(103.0), 'a', (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(115.0), 't', ' ',
                                (char) (int) Math.abs(91.0)}) + possible.getPlayer() + new String(new char[]{(char) (int) Math.abs(93.0)}));
                        Chase chaser = addPendingTarget(possible.getPlayer());
                        if (chaser != null) {
                            chaser.active = true;
                        }
                        notifiedAlly = true;
                        break;
                    }
                }
                if (notifiedAlly) {
                    break;
                }
            }
        }
        return notifiedAlly;
    }

    protected FollowPlayerRoute buildFollowRoute(AbstractPlayer player, Position next2) {
        synchronized (routeLock) {
            // The waypoint is offset by the bounding box minimum so the box corner, not its
            // origin, reaches the point.
            FollowPlayerRoute follow = new FollowPlayerRoute(Arrays.asList(new Route.WayPoint(next2.getRoundedX() + getBoundingBox().getMinX2(), next2.getRoundedY() + getBoundingBox().getMinY2())), player);
            setRoute(follow);
            Callback callback = follow.getCompletionCallback();
            // The completion callback is detached while updateRoute runs and then put back, so the
            // first update cannot fire it.
            follow.setCompletionCallback(null, true);
            updateRoute();
            follow.setCompletionCallback(callback);
            return follow;
        }
    }

    void refreshEnemies() {
        // Cleared first because collectEnemies appends; the list reports and rejects nulls.
        enemies.clear();
        boolean haveEnemies = collectEnemies(enemies, true);
        onEnemiesRefreshed(enemies, haveEnemies);
    }


    /**
     * Pending pursuit of one player; active is set when the chase is joined through an ally.
     */
    static class Chase {
        boolean active;
        boolean engaged;
        AbstractPlayer player;
        long dueTime;

        private Chase(AbstractPlayer pendingTarget, long dueTime) {
            this.player = pendingTarget;
            this.dueTime = dueTime;
        }
    }

    static class FollowPlayerRoute extends Route {
        private static final long serialVersionUID = 1L;
        private Position playerPosition;

        private FollowPlayerRoute(List<WayPoint> waypoints, AbstractPlayer chasing) {
            super(waypoints);
            // Keeps its own copy of the chased player's position taken at creation.
            playerPosition = new Position(chasing.getCharacter().getPosition());
        }

        @Override
        public boolean isRouteClosed() {
            return true;
        }
    }

    void addGroupListener(PlayerAssigner<AbstractPlayer> assigner) {
        if (getState() != null) {
            getState().setTargets(assigner);
        }
    }


    @Override
    protected void onShotSequenceEnd(AbstractPlayer.ShotSequence sequence) {
        super.onShotSequenceEnd(sequence);
        if (sequence.isLegacyEnabled()) {
            synchronized (routeLock) {
                if (getRoute() != null) {
                    // Stops movement at once so the enemy does not keep sliding after firing.
                    setRoute(null);
                    getSpriteSet().setVelocityX(0.0F);
                    getSpriteSet().setVelocityY(0.0F);
                }
            }
            cooldownEnd = GameClient.getTimer().getTime() + 3000; //wait after finishing
            // Captured as a local so the delayed task sees the value at sequence end.
            boolean engaged = sequence.isLocked();
            if (isRouteClosed()) {
                new Scheduler.ScheduledTask() {
                    @Override
                    public void run() {
                        if (engaged) {
                            // stay silent if a group member reacted within the last second
                            boolean someoneSaw = false;
                            if (!isLeaderGangster()) {
                                if (getState() != null) {
                                    for (AbstractPlayer dude : getState().getPlayers()) {
                                        // creationTime is overwritten with the time of the last
                                        // speech on line 464, so this checks for speech within the
                                        // last second.
                                        if (System.currentTimeMillis() - ((Enemy) dude).getCreationTime() < 1000) {
                                            someoneSaw = true;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // A leader stays silent if the local player spoke within the last
                                // second.
                                if (!(System.currentTimeMillis() - GameClient.getInstance().getLocalPlayer().getLastSpeechTime() < 1000)) {
                                    for (WorkerStatus status : GameClient.getInstance().getGang().getWorkers()) {
                                        Enemy member = (Enemy) GameClient.getInstance().getMap().findPlayer(status.getWorker());
                                        if (System.currentTimeMillis() - member.getCreationTime() < 1000) {
                                            someoneSaw = true;
                                            break;
                                        }
                                    }
                                } else {
                                    someoneSaw = true;
                                }
                            }
                            if (!someoneSaw) {
                                // Speaks 800 ms after the sequence ends and stamps the time so
                                // group members stay quiet for the next second.
                                GameClient.getInstance().sendCometMessage(speak(getSoundNames()), Enemy.this);
                                Enemy.this.creationTime = System.currentTimeMillis();
                            }
                        }
                    }
                }.schedule(800);
            }
        }
    }

    abstract boolean onEnemiesRefreshed(List<AbstractPlayer> enemies, boolean force);

    public void setPaused2(boolean paused) {
        this.enabled = paused;
    }
}
