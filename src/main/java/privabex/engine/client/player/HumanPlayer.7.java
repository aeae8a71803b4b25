package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.AmmoCount;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.domain2.Territory;
import privabex.engine.client.gameplay.GameConstants;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.resource.SpriteDecorator;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ToggleTimer;

public class HumanPlayer extends AbstractPlayer
    implements AbstractPlayer.PlayerHandle, AbstractPlayer.AttackRecordHolder {

    public static final String RESOURCE_NAME = new String(new char[]{'p', (char) Math.abs(108), (char) Math.abs(97), 'y',
            (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(48.0F),
            (char) (int) Math.abs(49L)});

    /**
     * Keeps its own copy of the worker's centre at creation time, so later movement of the worker
     * does not change it. routeComplete is set by the route's completion callback.
     */
    private static class HumanStateExecutionRunToSpot extends StateIdle {

        private Gangster worker;
        private boolean routeComplete;
        private Position workerOriginalPosition_;

        public HumanStateExecutionRunToSpot(
            AbstractPlayer player, Gangster worker) {

            super(player);
            this.worker = worker;
            this.workerOriginalPosition_ =
                new Position(worker.getCenterPosition());
        }

    }

    @Override
    public String getResourceName() {
        return RESOURCE_NAME;
    }

    public static class AngleRange {
        private int first;
        private int second;
        private int depth;

        public int getDepth() {
            return depth;
        }

        public int getFirst() {
            return first;
        }

        public int getEnd() {
            return second;
        }

        public void set(int start, int end, int first, int second, int depth) {
            this.first = first;
            this.second = second;
            this.depth = depth;
        }
    }

    private int armour;
    /**
     * Volatile so a value set from another thread is seen without locking. The same holds for
     * activeTracker.
     */
    private volatile PlayerAssigner<AbstractPlayer> callbackTarget;
    private AbstractPlayer activePlayer;
    private AbstractPlayer targetPlayer;
    private ToggleTimer actionLock;
    private boolean attacking;

    private int health;

    private boolean actionsDisabled;

    private CountdownDialog executor;

    private volatile AttackRecord activeTracker;

    private Profile profile;

    private AngleRange aimBounds = new AngleRange();

    private Map<Long, Integer> costCache = new HashMap<Long, Integer>();
    private Set<Territory> visitedTerritories = new HashSet<Territory>();

    private int pendingStateIndex;

    private long lastSyncTime;

    /**
     * Every instance returns the same shared rectangle, so callers must not modify it.
     */
    @Override
    public Rectangle getBoundingBox() {
        return SpriteDecorator.bounds;
    }

    public void setCallbackTarget(PlayerAssigner<AbstractPlayer> callback) {
        this.callbackTarget = callback;
    }

    /**
     * Returns null while inactive, even if an active player was assigned.
     */
    @Override
    public AbstractPlayer getPlayer() {
        return isActive() ? activePlayer : null;
    }

    @Override
    public boolean canInteractWith(AbstractPlayer player) {
        // A plain Enemy always qualifies. A Gangster needs to not be the leader, and either have
        // no enemy gang instance or belong to a gang that is not neutral.
        if (player instanceof Enemy) {
            if (player instanceof Gangster) {
                if (!((Gangster) player).isLeaderGangster()
                    && (((Gangster) player).getEnemyGangInstance() == null
                    || !((Gangster) player).getEnemyGangInstance().getGang().isNeutral()))
                    return true;
            } else {
                return true;
            }
        }
        // With no local mission, or with a non-hostile local mission, a remote player qualifies
        // only while on a mission other than ASSIST. A hostile local mission makes every remote
        // player a valid target.
        if (player instanceof MultiplayerRemotePlayer) {
            if (MultiplayerManager.getInstance().getActiveMission() == null &&
                ((MultiplayerRemotePlayer) player).getMission() != null &&
                !((MultiplayerRemotePlayer) player).getMission().getType().equals(
                    MissionType.ASSIST)) {
                return true;
            } else if (MultiplayerManager.getInstance().getActiveMission() != null &&
                MultiplayerManager.getInstance()
                    .getActiveMission().getType().isHostile()) {
                return true;
            } else if (MultiplayerManager.getInstance().getActiveMission() != null &&
                !MultiplayerManager.getInstance()
                    .getActiveMission().getType().isHostile()) {
                if (((MultiplayerRemotePlayer) player).getMission() != null &&
                    !((MultiplayerRemotePlayer) player).getMission().getType().
                        equals(MissionType.ASSIST)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the lock state, both players and the armour and health values in one call.
     */
    public void assign(
        boolean active, AbstractPlayer player, AbstractPlayer target,
        int armour, int health) {

        actionLock.setActive(active);
        this.activePlayer = player;
        this.targetPlayer = target;
        this.armour = armour;
        this.health = health;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    /**
     * The killer must be a MultiplayerRemotePlayer, or the cast throws. A mission already marked
     * handled is only logged, and executor is not finished in that case.
     */
    void handleMissionTarget() {
        MultiplayerMission activeMission = ((MultiplayerRemotePlayer)
            getKiller()).getMission();
        if (activeMission.handled) {
            privabex.engine.client.MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(100L),
                    (char) (int) Math.abs(105L), 'e', (char) (int) Math.abs(67.0), (char) (int) Math.abs(111.0F), 'm',
                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108L), (char) Math.abs(101),
                    (char) Math.abs(116), (char) (int) Math.abs(101.0F), 'd', 'I', (char) (int) Math.abs(110.0), 'c',
                    'o', 'm', (char) (int) Math.abs(105L), (char) Math.abs(110), (char) Math.abs(103),
                    (char) Math.abs(77), 'i', 's', (char) (int) Math.abs(115L), 'i', (char) Math.abs(111), 'n',
                    (char) Math.abs(68), 'r', 'o', 'p', (char) (int) Math.abs(76.0F), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F), '(', (char) (int) Math.abs(41L), ' ',
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F), (char) Math.abs(100), ' ',
                    (char) (int) Math.abs(101.0F), 'v', 'e', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(104L), 'o', (char) (int) Math.abs(117.0),
                    (char) (int) Math.abs(103L), (char) Math.abs(104), ' ', (char) (int) Math.abs(97.0), 'l',
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(100.0), 'y',
                    ' ', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0),
                    ' ', (char) (int) Math.abs(102.0), (char) Math.abs(111), (char) (int) Math.abs(114.0F), ' ',
                    (char) (int) Math.abs(109L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0), 'n',
                    (char) (int) Math.abs(32.0F), (char) Math.abs(91)}) + activeMission
                    + new String(new char[]{(char) (int) Math.abs(93L)}));
            return;
        }

        MissionDefinition mdef =
            MissionDefinition.forType(activeMission.getType());
        if (mdef.isTimed()) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(68L), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(100L), (char) Math.abs(117), 'c', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(32.0F), (char) Math.abs(99), 'a', 's', (char) Math.abs(104), ' ',
                    (char) Math.abs(102), 'r', (char) (int) Math.abs(111.0), (char) Math.abs(109), ' ',
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(121L), (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                    (char) Math.abs(32), 'k', (char) Math.abs(105), 'l', (char) Math.abs(108), (char) Math.abs(101),
                    'd', (char) (int) Math.abs(32L), (char) (int) Math.abs(98L), (char) (int) Math.abs(121L),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
                    (char) Math.abs(109), 'o', 't', (char) Math.abs(101), (char) Math.abs(32),
                    (char) (int) Math.abs(112.0F), 'l', 'a', 'y', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) (int) Math.abs(111.0F), 'n', ' ',
                    (char) (int) Math.abs(104.0F), 'o', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(105L), 'l', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'm',
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0F), (char) Math.abs(115),
                    (char) (int) Math.abs(105L), (char) Math.abs(111), 'n'}));
            // The loss depends on remaining health, the mission reward and the profile's total
            // value. It is applied as a negative amount to both the stat and the cash, and
            // reported to the mission as a positive amount.
            int loss = GameConstants.computeLoss(getRemainingHealth(),
                activeMission.getReward().getAmount(),
                getProfile().getTotalValue());
            adjustStat(-loss);
            dropCash(-1 * loss);
            activeMission.registerLoss(this, loss);
        } else {
            Stats.logResourceDetail(
                Stats.StatsResource.
                    MULTIPLAYER_NONHOSTILEMISSION_TARGETPLAYER_KILLED,
                activeMission.getType().toString());
        }

        // Reached for both timed and untimed missions.
        executor.finish();
    }

    public void cancel() {

        this.attacking = true;
    }

    /**
     * Ignored unless the player is idle. Pathing is asynchronous, so the state change happens
     * later in the callback.
     */
    public void orderRunToSpot(final Gangster gangster) {
        if (!(getCurrentState() instanceof StateIdle))
            return;
        Log.debug(new String(new char[]{(char) (int) Math.abs(68L), 'i', 's', (char) Math.abs(109), 'i', 's',
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(103.0F), (char) Math.abs(32), 'w', (char) Math.abs(111),
                    (char) (int) Math.abs(114.0), 'k', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(91L)}) + gangster
                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        // If no approach position is found, nothing is requested and the player stays idle.
        Position target = computeApproachPositionDefault(gangster,
            60, 45, false, false, true);
        if (target != null) {

            // Both ends are offset by the bounding box minimum, so the path is planned for that
            // corner rather than for the sprite origin.
            PathRequestManager.getInstance().requestPath(getX() +
                getBounds2().getMinX2(),
                getY() + getBounds2().getMinY2(),
                target.getRoundedX() +
                    getBounds2().getMinX2(), target.getRoundedY() +
                    getBounds2().getMinY2(), this, true,
                    new CallbackParam<PathRequestManager.
                        PathResult>() {
                @Override
                public void perform(PathRequestManager.PathResult
                    info) {

                    List<Route.WayPoint> wayPoints =
                        info.getWayPoints();
                    // With no waypoints the player simply stays in its current state.
                    if (wayPoints != null) {
                        final HumanStateExecutionRunToSpot spot;
                        synchronized (routeLock) {
                            final Route route = new Route(
                                wayPoints);
                            Log.debug(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(116L), (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), 'g',
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0F), 'o',
                                        (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(114.0F), 'u', (char) Math.abs(110),
                                        (char) (int) Math.abs(32L), 'u', 'p', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(116.0F), 'o', (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(114.0F), (char) Math.abs(107),
                                        (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0F),
                                        (char) Math.abs(32), (char) (int) Math.abs(112.0F),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L), 'r',
                                        (char) (int) Math.abs(109.0F), ' ', (char) (int) Math.abs(101.0F), 'x', 'e',
                                        (char) (int) Math.abs(99.0), (char) Math.abs(117),
                                        (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(110.0)}));
                            // The state is built before the route is set, because the completion
                            // callback writes into it.
                            spot = new HumanStateExecutionRunToSpot(
                                HumanPlayer.this, gangster);
                            route.setCompletionCallback(
                                new privabex.engine.client.util.Callback() {
                                @Override
                                public void perform() {
                                    spot.routeComplete = true;
                                }
                            });
                            setRoute2(route);
                        }
                        // Runs after routeLock is released, so the state change is not made while
                        // holding the route lock.
                        transitionTo(spot);
                    }
                }
            }, false);
        }
    }

    /**
     * Removes from the caller's list every target that taunt returns true for, so the list must
     * support removal. The shooting state is still created even if the list ends up empty.
     */
    public void shootTargets(
        List<AbstractPlayer> targets, ShotSequence shotSequence) {

        Iterator<AbstractPlayer> it = targets.iterator();
        while (it.hasNext()) {
            if (taunt(it.next()))
                it.remove();
        }
        // A null state means no shot is taken and the current state is kept.
        IStateShooting state = createShootingState(targets, shotSequence);
        if (state != null) {
            transitionTo((CharacterState) state);
        }
    }

    public void drawTargets(List<AbstractPlayer> targets,
        AbstractPlayer leadTarget) {
        IStateDrawing drawing = createDrawingState(targets,
            leadTarget, null, false, false);
        // Same rule as shooting: no transition when no drawing state is produced.
        if (drawing != null)
            transitionTo((CharacterState) drawing);
    }

    /**
     * Also reports done whenever the active multiplayer mission's definition has an alternative
     * resource path, whatever the animation's progress.
     */
    @Override
    public boolean isAnimationDone() {
        if (super.isAnimationDone())
            return true;
        return
            MultiplayerManager.getInstance().getActiveMission() != null &&
            MissionDefinition.forType(MultiplayerManager.getInstance()
                    .getActiveMission().getType()).getAltResourcePath() != null;
    }

    /**
     * A true result means this target is skipped and the shot is a forced miss. Only non-leader
     * Enemy targets can be skipped. The checks are tried in order and the first one that matches
     * wins.
     */
    public boolean taunt(AbstractPlayer target) {

        if (!(target instanceof Enemy))
            return false;

        if (target instanceof Gangster) {
            if (((Gangster) target).isLeaderGangster()
                )
                return false;

        }

        String taunt = null;
        AbstractPlayer.CharacterState state = target.getCurrentState();

        final Cooldown cooldown = target.stateMachine;

        // A gun shot within 200 ticks of the engine clock after the target's cooldown started
        // always misses.
        if (cooldown != null &&
            privabex.engine.client.MapScreen.getGameEngine().getTime() -
            cooldown.startTime <
            200 && getWeaponType().equals(WeaponType.GUN)) {

            taunt = new String(new char[]{(char) (int) Math.abs(70.0), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(114.0F), 'c', 'e', ' ', (char) (int) Math.abs(109.0F),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0F),
                        ' ', 'p', (char) (int) Math.abs(108.0F), 'a', (char) (int) Math.abs(121.0F),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(39.0),
                        (char) Math.abs(115), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(104.0), 'o', (char) (int) Math.abs(116.0), (char) Math.abs(32),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(100.0), 'o', (char) Math.abs(100), 'g', 'i',
                        (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0), (char) Math.abs(101), 'n',
                        (char) Math.abs(101), (char) (int) Math.abs(109L), 'y'});
        } else if (state instanceof AbstractPlayer.IStateShooting &&
            ((AbstractPlayer.IStateShooting) state)
                .isMinimalAnimationComplete() == false
            && Math.random() < .35f) {
                taunt = new String(new char[]{(char) Math.abs(70), (char) Math.abs(111), 'r', (char) (int) Math.abs(99.0),
                        (char) Math.abs(101), (char) (int) Math.abs(32.0), 'm', (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(112L),
                        (char) (int) Math.abs(108.0F), 'a', 'y', (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(114.0), '\'', (char) (int) Math.abs(115L), ' ', (char) Math.abs(115),
                        (char) (int) Math.abs(104L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(32.0), (char) Math.abs(97), 't', ' ', 's', (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(111.0F), 'o', 't', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                        'g', (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L), (char) Math.abs(110), 'e',
                        (char) (int) Math.abs(109.0), 'y'});

        } else if (state instanceof AbstractPlayer.StateInjuryFlynching
            && ((AbstractPlayer.StateInjuryFlynching) state)
            .isMinimalAnimationComplete() == false
            && Math.random() < .35f) {

            taunt = new String(new char[]{(char) (int) Math.abs(70.0F), (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(114L), (char) Math.abs(99), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(32), 'm', 'i', 's', (char) Math.abs(115), (char) (int) Math.abs(32.0F), 'p',
                        (char) (int) Math.abs(108L), (char) Math.abs(97), 'y', (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(39.0F), 's', (char) Math.abs(32),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111L),
                        (char) Math.abs(116), (char) Math.abs(32), (char) Math.abs(97), 't', ' ',
                        (char) (int) Math.abs(102.0F), (char) (int) Math.abs(108L), (char) (int) Math.abs(121L),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104L),
                        (char) Math.abs(105), 'n', (char) Math.abs(103), ' ', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(110.0), 'e', (char) (int) Math.abs(109.0), 'y'});
        } else {

            // A target that is moving and has a companion is also missed.
            if (target.getSpriteSet().isPlaying()
                && !target.isAnimating() &&
                findCompanionFor(target) != null) {

                taunt = new String(new char[]{(char) (int) Math.abs(70L), (char) (int) Math.abs(111L),
                        (char) Math.abs(114), 'c', 'e', (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(105.0F), 's', (char) (int) Math.abs(115L), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(121L), 'e', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(39.0),
                        (char) Math.abs(115), (char) (int) Math.abs(32.0F), 's', 'h', 'o', (char) Math.abs(116), ' ',
                        (char) Math.abs(97), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(109L), 'o', 'v', (char) (int) Math.abs(105.0), 'n', 'g', ' ',
                        (char) Math.abs(101), (char) (int) Math.abs(110.0), (char) (int) Math.abs(101L), 'm',
                        (char) (int) Math.abs(121.0F)});
            }
        }

        if (taunt == null)
            return false;

        Log.debug(taunt);
        return true;
    }

    /**
     * The first entry matching the type is used. If no entry matches, the count is 0.
     */
    public int getAmmoCount(AmmoType type) {
        for (AmmoCount qty : getProfile().getAmmo()) {
            if (qty.getAmmo().equals(type))
                return qty.getCount();
        }
        return 0;
    }

    public void arrangeWorkers() {
        // Cleared first so workers that now have ammo or have left the profile lose their old
        // angle.
        costCache.clear();
        List<WorkerStatus> standing =
            new ArrayList<WorkerStatus>();

        // Only workers without ammo are placed. Armed ones get no angle entry.
        for (WorkerStatus w :
            getProfile().getWorkers()) {
            if (!w.hasAmmo())
                standing.add(w);
        }
        Collections.sort(standing, new Comparator<WorkerStatus>() {
            @Override
            public int compare(WorkerStatus o1,
                               WorkerStatus o2) {
                // Sorts by effective id, highest first, so the same set of workers always gets the
                // same slots.
                return (int) (o2.getEffectiveId() - o1.getEffectiveId());
            }
        });

        // With no unarmed workers the angle map stays empty and pendingStateIndex keeps its
        // previous value.
        if (standing.isEmpty())
            return;

        // angle increment
        int increment;
        int offset;
        // Up to four workers share a half circle starting at 90, e.g. 3 workers step by 180 / 2 =
        // 90 and get 90, 180, 270, while 4 get 90, 150, 210, 270. A single worker gets 90, and the
        // size check avoids dividing by zero.
        if (standing.size() <= 4) {
            increment = standing.size() > 1
                ? 180 / (standing.size() - 1) : 0;
            offset = 90;
        } else {
            increment = 360 / standing.size();
            offset = increment / 2;
        }
        for (int i = 0; i < standing.size(); i++) {
            costCache.put(standing.get(i).getWorker().resolveId(),
                i * increment + offset);
        }

        // Grows by 4 per placed worker from a base of 60, e.g. 5 workers give 80. From 23 workers
        // upward it is capped at 150.
        pendingStateIndex =
            Math.min(150, (standing.size() * 4 + 60));
    }

    @Override
    public void setAttackRecord(AttackRecord tracker) {
        this.activeTracker = tracker;
    }

    public AngleRange getAngleBounds() {
        return aimBounds;
    }

    /**
     * The callback runs on the calling thread while the cars lock is held. Other code that takes
     * that lock cannot change the cars during the loop.
     */
    public void forEachVehicle(CallbackParam<Vehicle> callback) {
        synchronized (getProfile().getLockCars()) {
            for (Vehicle car : profile.getCars()) {
                callback.perform(car);
            }
        }
    }
}
