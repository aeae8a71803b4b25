package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;

public abstract class Enemy extends AI implements AI.StateHolder {
    static class FollowPlayerRoute extends Route {
        private static final long serialVersionUID = 1L;
        private Position playerPosition;

        private FollowPlayerRoute(final List<WayPoint> path, final AbstractPlayer player) {
            super(path);
            // A new Position is built from the player's position at the moment the route is
            // created.
            playerPosition = new Position(player.getCharacter().getPosition());
        }

        @Override
        public boolean isRouteClosed() {
            // Follow routes always report themselves as closed.
            return true;
        }
    }

    private static class DodgeRoute extends Route {
        private static final long serialVersionUID = 1L;

        public DodgeRoute(final List<WayPoint> path) {
            super(path);
        }
    }

    abstract static class StateManagerEnemy extends StateManagerAI {
        abstract CharacterState manageState(CharacterState currentState, EnemyStateIdleAnimationPlaying state);
    }

    static class EnemyStateIdleAnimationPlaying extends StateIdle implements StateHasIdleAnimation {
        public EnemyStateIdleAnimationPlaying(final AbstractPlayer player) {
            super(player);
        }
    }

    private PlayerGroup behavior;
    private int idleTicks;
    private boolean enabled;
    private boolean alerted;
    private int frameRate;
    List<AbstractPlayer> enemies = new ArrayList<AbstractPlayer>() {

        // Null entries are rejected and reported, and false is returned instead of throwing.
        @Override
        public boolean add(final AbstractPlayer player) {
            if (player == null) {
                PrivabexEngineCoreLoader.reportError(new RuntimeException("null being added to enemies list"));
                return false;
            }

            return super.add(player);
        }
    };

    /**
     * This player's target
     */
    private volatile AbstractPlayer target;
    private privabex.engine.client.domain.entity.Enemy entity;
    private CometMessagePlayer.PlayerInfoProvider cometListener;
    private long creationTime;
    private Route route3;

    private Route mainRoute;

    long getIdleTimeout() {
        return 90000L;
    }

    StateIdle createIdleState(final boolean calculateTransitions) {
        // An idle state is only built when there is no current route and the enemy is not enabled.
        // A null return means no idle state is offered.
        if (calculateTransitions && getRoute4() == null && !enabled) {
            turnTo(getCharacter().getIdleOrientation());

            if (!MapScreen.hasOfflineAccess()) {
                final EnemyStateIdleAnimationPlaying enemyIdle;
                AnimationSequence animSequence;

                if (getOrientationLockFlag() == null) {
                    enemyIdle = new EnemyStateIdleAnimationPlaying(Enemy.this);
                    enemyIdle.addAfterEnterCallback(new CallbackParam<CharacterState>() {
                        @Override
                        public void perform(final CharacterState ignored) {
                            setDrawWeaponOverride(true);
                            // Entering the initial idle animation restarts the tick count that
                            // gates the random idle variants.
                            idleTicks = 0;
                        }
                    });
                    animSequence = new AnimationSequence(getCachedResource().getInitialIdleFrames(), null);
                } else if (idleTicks++ > frameRate / 60 && Math.random() < 0.005) {
                    enemyIdle = new EnemyStateIdleAnimationPlaying(Enemy.this);
                    enemyIdle.addAfterEnterCallback(new CallbackParam<CharacterState>() {
                        @Override
                        public void perform(final CharacterState ignored) {
                            setDrawWeaponOverride(getOrientationLockFlag() != null && !getOrientationLockFlag());
                            turnTo(getCharacter().getIdleOrientation());
                        }
                    });
                    // In this branch the lock flag is non-null because the null case was handled
                    // above, so unboxing it is safe.
                    animSequence = new AnimationSequence(getOrientationLockFlag() ? getCachedResource().getFlaggedIdleFrames()
                            : getCachedResource().getUnflaggedIdleFrames(), null);
                } else {
                    // Too few ticks have passed or the random roll failed, so the current state is
                    // kept.
                    return null;
                }

                enemyIdle.setSequence(animSequence);

                return enemyIdle;
            }
        }

        return null;
    }

    @Override
    public void setState(final PlayerGroup state) {
        // Group membership is updated before the field is replaced, so a null state removes this
        // enemy from the group it was in.
        if (state != null) {
            state.addPlayer(this);
        } else {
            behavior.removePlayer(this);
        }

        behavior = state;

        // The character stores its group as the id in string form, or null when ungrouped.
        getCharacter().setGroup(state != null ? String.valueOf(state.getId()) : null);
    }

    int getDecisionInterval() {
        return 20000;
    }

    boolean hasController() {
        return getState() != null;
    }

    @Override
    public PlayerGroup getState() {
        return behavior;
    }

    @Override
    CharacterState resolveTransition(final CharacterState previousState, final CharacterState mostRecentState) {
        final CharacterState transition = applyStateTransition(previousState, mostRecentState, stateManager);

        // When the enemy transition gives no result, the default resolution applies.
        return transition == null ? super.resolveTransition(previousState, mostRecentState) : transition;
    }

    @Override
    public CharacterState updateOffscreenState(final AbstractPlayer player, final PositionAndElevation positionAndElevation) {
        // A dodge route is dropped while updates arrive offscreen. Velocity is zeroed so the
        // sprite does not keep drifting along it.
        synchronized (routeLock) {
            if (getRoute4() instanceof DodgeRoute) {
                setRoute2(null);
                getSpriteSet().setVelocityX(0.0F);
                getSpriteSet().setVelocityY(0.0F);
            }
        }

        // This runs after the route lock is released.
        recordIgnoredPlayer(player);

        return super.updateOffscreenState(player, positionAndElevation);
    }

    @Override
    protected void moveAlongRoute() {
        synchronized (routeLock) {
            if (getRoute4() instanceof DodgeRoute) {
                setRoute2(null);
                getSpriteSet().setVelocityX(0.0F);
                getSpriteSet().setVelocityY(0.0F);
            } else if (!(getRoute4() instanceof FollowPlayerRoute)
                    || PrivabexEngineCoreLoader.getInstance().getViewportRectangle().intersects(getHitbox())) {
                super.moveAlongRoute();
            } else {
                setRoute2(null);
                getSpriteSet().setVelocityX(0.0F);
                getSpriteSet().setVelocityY(0.0F);
            }
        }
    }

    protected boolean canTargetPlayers(final AbstractPlayer player, final AbstractPlayer thisPlayer,
            final AbstractPlayer weapon) {
        return false;
    }

    @Override
    CharacterState createAttackState(final AbstractPlayer player, final PositionAndElevation source,
            final VehicleInstance projectile, int projectileId) {
        // Math.round(random * 5) gives 0..5 and max(1, ...) folds 0 into 1. The result is 1 about
        // 30% of the time, 2 to 4 about 20% each, and 5 about 10%.
        if (projectile != null && projectile.getDriver() instanceof Navigable
                && ((Navigable) projectile.getDriver()).isBlocked()) {
            // Random count between 1 and 5 while the vehicle's driver is blocked
            projectileId = Math.max(1, (int) Math.round(Math.random() * 5.0));
        }

        // behavior is read once so that the null check and the use see the same group.
        final PlayerGroup group = behavior;
        if (group != null) {
            group.putRectangle(player, player.getCollisionBounds());
        }

        return super.createAttackState(player, source, projectile, projectileId);
    }

    public CometMessagePlayer.PlayerInfoProvider getRemotePlayerInfo() {
        // Created on first use and then reused for the life of this enemy.
        if (cometListener == null) {
            cometListener = new CometMessagePlayer.PlayerInfoProvider() {
                @Override
                public long getProfileId() {
                    // Enemies carry no profile, so -1 is sent.
                    return -1;
                }

                @Override
                public long getMultiplayerId() {
                    // The persisted id is used when it is positive, otherwise the unpersisted id.
                    return getCharacter().getId() > 0 ? getCharacter().getId() : getCharacter().getUnpersistedId();
                }

                @Override
                public CometMessagePlayer.RemotePlayerState getPlayerState() {
                    final Route route = getRoute4();
                    // The last waypoint is null when there is no route.
                    final WayPoint lastPoint = route == null ? null : route.getLastWaypoint();

                    return new CometMessagePlayer.RemotePlayerState(getRemoteStateType(), getX(), getY(), getOrientation(),
                            getCharacterHeight(), isArmed() ? Long.valueOf(getWeaponType().getId()) : null,
                            getRemainingHealth(), getCharacter().getSyncStatus(), lastPoint, isStationary(),
                            getVehicle2() == null ? 0L : getVehicle2().getVehicleEntity().getTypeId(), getSeat());
                }

                @Override
                public String getGameId() {
                    return MultiplayerManager.getInstance().getGameId();
                }

                @Override
                public long getBossId() {
                    // Only a leader gangster reports a boss: the local profile's persisted id, or
                    // its unpersisted id when that is not positive. Everyone else reports -1.
                    return isLeaderGangster() ? MapScreen.getInstance().getProfile().getId() > 0 ? MapScreen.getInstance()
                            .getProfile().getId() : MapScreen.getInstance().getProfile().getUnpersistedId() : -1;
                }
            };
        }

        return cometListener;
    }

    @Override
    boolean isVehicleEntryBlocked() {
        // && binds tighter than ||, so entry is blocked when a worker status is set during a
        // multiplayer game, or whenever the superclass blocks it.
        return getCharacter().getWorkerStatus() != null && MultiplayerManager.getInstance().getGameId() != null
                || super.isVehicleEntryBlocked();
    }

    @Override
    public privabex.engine.client.domain.entity.Enemy getCharacter() {
        return entity;
    }

    public Orientation getOrientation2() {
        return entity.getIdleOrientation();
    }

    @Override
    void onStateChanged() {
        Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) Math.abs(101), (char) (int) Math.abs(118.0),
                (char) Math.abs(105), 'v', (char) Math.abs(105), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(110.0), 'e', 'm', 'y', (char) (int) Math.abs(32.0), '['}) + this
                + new String(new char[]{(char) (int) Math.abs(93.0)}));

        alerted = false;
        startBlinking();
        clearThreatTimes();

        if (getVehicle2() == null) {
            synchronized (routeLock) {
                // The main route is only restored when the enemy is on foot and canRetreat()
                // allows it.
                if (mainRoute != null && canRetreat()) {
                    setRoute2(mainRoute);
                }
            }
        }

        // The revive position is only broadcast in a multiplayer session.
        if (isMultiplayerSession()) {
            MapScreen.getInstance().sendCometMessage(new CometMessagePlayer.Revive(getX(), getY(), getOrientation()), this);
        }
    }

    long getDodgeTimeout() {
        return 90000L;
    }

    /**
     * Returns the latest of the last shot time and every companion's start, primary and secondary
     * times. The companions lock is held while iterating.
     */
    long getLastActivityTime() {
        long lastAttackTime = getLastShotTime();

        synchronized (companionsLock) {
            for (final CompanionInfo companion : getCompanions()) {
                lastAttackTime = Math.max(lastAttackTime, companion.getStartTime());
                lastAttackTime = Math.max(lastAttackTime, companion.getPrimaryTime());
                lastAttackTime = Math.max(lastAttackTime, companion.getSecondaryTime());
            }
        }

        return lastAttackTime;
    }

    int getSightRange() {
        return 500;
    }

    int getAttackRange() {
        return 500;
    }

    @Override
    public Route getRoute3() {
        return route3;
    }

    public PlayerAssigner<AbstractPlayer> getPlayerGroup() {
        return getState() != null ? getState().getTargets() : null;
    }

    Collection<AbstractPlayer> getControlledPlayers() {
        // Callers must only ask for controlled players while this enemy belongs to a group.
        if (getState() == null) {
            throw new UnsupportedOperationException(new String(new char[]{'C', 'a', 'n', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
                    (char) Math.abs(103), (char) (int) Math.abs(101L), 't', ' ', (char) (int) Math.abs(103.0),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0), 'p',
                    (char) (int) Math.abs(32.0), 'm', (char) Math.abs(101), (char) (int) Math.abs(109L), 'b', 'e',
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(115L), ' ', 'f', 'o',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(99L),
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L),
                    (char) Math.abs(97), 'c', (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), '['}) + this
                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        }

        return getState().getPlayers();
    }

    @Override
    public void reset() {
    }

    long getCreationTime() {
        return creationTime;
    }

    public MapRestriction getMapRestriction() {
        // Returns the first restriction whose enemy list contains this character, or null when
        // none does.
        for (final MapRestriction restriction : MapScreen.getInstance().getMap().getRestrictions()) {
            if (restriction.getEnemies() != null && restriction.getEnemies().contains(getCharacter())) {
                return restriction;
            }
        }

        return null;
    }

    @Override
    CharacterState applyStateTransition(final CharacterState currentState, final CharacterState newState,
            final StateManager manager) {
        final CharacterState handledState;

        // Only an enemy state manager gets these three state types. Any other manager or state, or
        // a null result, falls through to the superclass.
        if (manager instanceof StateManagerEnemy) {
            final StateManagerEnemy managerEnemy = (StateManagerEnemy) manager;

            if (newState instanceof AIStatePanicked) {
                handledState = managerEnemy.manageState(currentState, (AIStatePanicked) newState);
            } else if (newState instanceof AIStateFollowingPedestrianRoute) {
                handledState = managerEnemy.manageState(currentState, (AIStateFollowingPedestrianRoute) newState);
            } else if (newState instanceof EnemyStateIdleAnimationPlaying) {
                handledState = managerEnemy.manageState(currentState, (EnemyStateIdleAnimationPlaying) newState);
            } else {
                handledState = null;
            }
        } else {
            handledState = null;
        }

        return handledState == null ? super.applyStateTransition(currentState, newState, manager) : handledState;
    }

    Route getCurrentRoute() {
        return route3;
    }

    @Override
    Route computeFleeRoute(final List<? extends AbstractPlayer> closestEnemies, final boolean approachFromBehindVector) {
        // Threat times are cleared before the flee route is computed.
        clearThreatTimes();

        return super.computeFleeRoute(closestEnemies, approachFromBehindVector);
    }

    abstract String[] getAnimationNames();

    @Override
    public void setRoute2(final Route route) {
        super.setRoute2(route);

        // target is volatile, so it is read once into a local for the check and the facing call.
        final AbstractPlayer player = target;

        // When the route is cleared while armed and a target exists, the enemy turns to face that
        // target.
        if (route == null && isArmed() && player != null) {
            Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101L), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), (char) Math.abs(110),
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'e', 'n', (char) (int) Math.abs(101L),
                    'm', (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F), (char) Math.abs(111),
                    (char) Math.abs(114), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F), 'n',
                    (char) (int) Math.abs(116.0), 'a', (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(32.0), 't', 'o',
                    (char) (int) Math.abs(119.0), 'a', (char) Math.abs(114), 'd', (char) (int) Math.abs(115L),
                    (char) Math.abs(32), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0),
                    (char) Math.abs(115), 't', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F),
                    (char) Math.abs(97), 'r', (char) Math.abs(103), (char) (int) Math.abs(101L), 't',
                    (char) Math.abs(32), (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L), (char) Math.abs(110), 'd',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0F), 'f', ' ', (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(111.0F), 'u', (char) (int) Math.abs(116L), (char) (int) Math.abs(101L)}));
            faceTowards(player);
        }

        // The update is sent on every route change, including clearing.
        sendPedestrianUpdate();
    }

    abstract String[] getSoundNames();

    abstract String[] getStateNames();
}
