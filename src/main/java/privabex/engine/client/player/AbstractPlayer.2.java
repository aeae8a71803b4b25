package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.Filter;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.dispatch.WorkerTask;
import privabex.engine.client.domain.VehicleControl;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.event.model.DelayEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

    /**
     * These rings are static, so shots from every player share one history of five timestamps
     * each.
     */
    private static TimestampRing pathBufferA = new TimestampRing(5);
    private static TimestampRing commandQueue = new TimestampRing(5);
    private static TimestampRing cooldownHistory = new TimestampRing(5);

    private TransitionOld transition;
    private boolean active;

    private TransitionHolder flashEffect;

    private long cooldownEnd;

    Cooldown stateMachine;

    private long lastUpdateTime;

    private CharacterAnimationSet resourceListener;

    private Body physicsBody;

    /**
     * Cached footprint, created on first use
     */
    private ObstacleGrid.AgentFootprint cachedLayer;

    /**
     * State waiting to be applied by the hit check task
     */
    private volatile CharacterState state2;

    private SpriteInstance sprite3;

    private boolean locked;

    private Orientation facing2;

    private Position position = new Position(0, 0);
    private RectangleMutable hitBox2 = new RectangleMutable();
    private RectangleMutable bounds = new RectangleMutable();
    private RectangleMutable clipBox = new RectangleMutable();
    /**
     * Opacity to render the sprite
     */
    private double opacity = 1.0d;

    Object routeLock = new Object();
    Object hitLock = new Object();

    /**
     * Guards the companions list.
     */
    Object companionsLock = new Object();

    private Object lock = new Object();

    public interface PlayerHandle {

        AbstractPlayer getPlayer();

        int getIndex();

        int getCount();

        boolean isActive();

        AbstractPlayer getLeader();

    }

    /**
     * Both fields are set on construction and have no setters.
     */
    private static class TransitionHolder {
        private TransitionOld transition = new TransitionOld(0.8, 0.0, 10, 0, Easing.LINEAR);
        private String label = new String(new char[]{(char) Math.abs(35), (char) Math.abs(102), 'f', (char) Math.abs(102),
                (char) (int) Math.abs(102L), 'f', 'f'});

        public TransitionHolder() {}

        public String getLabel() {
            return label;
        }

        public TransitionOld getTransition() {
            return transition;
        }
    }

    /**
     * getDuration counts from current, not start. For example, start 0, end 100 and current 40
     * give 60.
     */
    static class BodyBounds {
        private AbstractPlayer owner;
        private int start;
        private int end;
        private int current;

        public BodyBounds(int start, int end, int current) {
            super();
            this.start = start;
            this.end = end;
            this.current = current;
        }

        public int getCurrent() {
            return current;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public int getDuration() {
            return getEnd() - getCurrent();
        }

        public void setOwner(AbstractPlayer owner) {
            this.owner = owner;
        }

    }

    static class CallbackSequence extends AnimationSequence {

        public CallbackSequence(DirectionalSprites parent, AnimationSequence.SpriteSequenceFrame[] frames) {
            super(parent, frames);
        }

    }

    /**
     * Remembers the most recent timestamps, newest first.
     */
    private static class TimestampRing {
        /**
         * Newest first; the last slot holds the oldest time. Slots not yet written stay 0.
         */
        private int[] times;

        public TimestampRing(int size) {
            times = new int[size];
        }

        /**
         * True when the oldest remembered time lies within the last second; the ring is cleared in that case.
         */
        public boolean isRateExceeded() {
            // For example, with a five-slot ring whose oldest time is 9,200 and a clock at 10,000,
            // 800 ms have passed, so the rate is exceeded and the ring is cleared. A gap of
            // exactly 1,000 ms is not exceeded.
            int now = MapScreen.getClock().getMillis();
            boolean exceeded = true;
            if (now - times[times.length - 1] >= 1000) {
                exceeded = false;
            }
            if (exceeded) {
                for (int i = 0; i < times.length; i++) {
                    times[i] = 0;
                }
            }
            return exceeded;
        }

        /**
         * Recording drops the oldest time.
         */
        public void record() {
            // Shift older times back, starting from the end so none is overwritten
            for (int i = times.length - 1; i > 0; i--) {
                times[i] = times[i - 1];
            }
            times[0] = MapScreen.getClock().getMillis();
        }
    }

    static class StateHitByVehicle extends CharacterState {
        boolean nudged;
        VehicleInstance vehicle;
        boolean isWithWeapon;

        public StateHitByVehicle(AbstractPlayer player, VehicleInstance vehicle, boolean isWithWeapon) {
            super(player, true);
            this.vehicle = vehicle;
            this.isWithWeapon = isWithWeapon;
        }
    }

    /**
     * Applies the pending state under hitLock, then queues the follow-up tasks.
     */
    private WorkerTask hitCheckTask = PrivabexEngineCoreLoader.getEngine().getTaskQueue().createTask(new Callback() {

        @Override
        public void perform() {

            /*
             * Offscreen players, and busy non-human players while the engine
             * is throttled or zoomed, are only updated some of the time.
             */
            boolean skipUpdate = isOffscreen() ? !(Math.random() < 0.1)
                    : !(getCurrentState().character instanceof HumanPlayer) && locked
                    && (PrivabexEngineCoreLoader.getInstance().isThrottled()
                    || PrivabexEngineCoreLoader.getInstance().isZoomed())
                    && !(Math.random() < 0.25);

            if (skipUpdate) {
                return;
            }

            locked = true;

            synchronized (hitLock) {
                CharacterState toState = null;

                // While the current state is a StateHitByVehicle, the pending state is not taken
                // as the target.
                if (!(getCurrentState() instanceof StateHitByVehicle)) {
                    toState = state2;
                }

                // When both the pending state and the current state are final, the pending state
                // is dropped and no target is taken, so the transition below gets null.
                if (isFinalState(state2) && isFinalState(getCurrentState())) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(107.0),
                            (char) (int) Math.abs(105.0), (char) Math.abs(112), (char) (int) Math.abs(112L),
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(103.0F), ' ', 'd', 'e', (char) (int) Math.abs(102L),
                            (char) Math.abs(101), 'r', (char) Math.abs(114), 'e', 'd', (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(115.0F), 't', 'a', (char) Math.abs(116),
                            (char) (int) Math.abs(101L), ' ', (char) Math.abs(102), 'r', (char) Math.abs(111),
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32L), 'i',
                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(106.0F), (char) Math.abs(117), 'r',
                            (char) (int) Math.abs(121.0F), ' ', (char) (int) Math.abs(91.0F)})
                            + String.valueOf(state2) + new String(new char[]{']',
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(115.0), ' ', 'c', (char) Math.abs(117),
                            (char) (int) Math.abs(114.0), 'r', (char) (int) Math.abs(101.0), 'n', 't', ' ',
                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F), 'a', 't',
                            (char) Math.abs(101), ' ', 'i', 's', (char) (int) Math.abs(32.0F), (char) Math.abs(97),
                            'l', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(97.0), (char) Math.abs(100), 'y', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(100L), (char) Math.abs(101), (char) (int) Math.abs(97.0F), 'd',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0)}) + getCurrentState()
                            + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                    state2 = null;

                    toState = null;
                }

                // toState may be null here, either because nothing is pending or because it was
                // held back above.
                if (!getCurrentState().equals(toState)) {
                    transitionTo(toState);
                }

                // Clearing the pending state once it is reached, or once the current state is
                // final, stops it being applied again on the next run.
                if (getCurrentState().equals(state2) || isFinalState(
                        getCurrentState())) {
                    state2 = null;
                }
            }

            // The sight, collision and pathing tasks are queued only after the state change, and
            // only for onscreen players.
            if (!isOffscreen()) {
                PrivabexEngineCoreLoader.getEngine().getTaskQueue().schedule(sightTask);
                PrivabexEngineCoreLoader.getEngine().getTaskQueue().schedule(positionSubscription);
                PrivabexEngineCoreLoader.getEngine().getTaskQueue().schedule(updateSubscription);
            }

        }
    });

    private WorkerTask positionSubscription = PrivabexEngineCoreLoader.getEngine().getTaskQueue().createTask(
            new Callback() {

                @Override
                public void perform() {

                    Shape hitbox = map.getCollisionShape();

                    handleShapeCollision(hitbox);

                }

            });

    private Position collisionPointA = new Position(0, 0);

    private Position targetPosition = new Position(0, 0);

    private RectangleMutable hitBox = new RectangleMutable();

    private WorkerTask sightTask = PrivabexEngineCoreLoader.getEngine().getTaskQueue().createTask(new Callback() {

        @Override
        public void perform() {

            // updatePosition runs first, and visibility is only compared again when it returns
            // true.
            boolean visible = MapScreen.getInstance().isRectangleVisible(
                    getHitbox());

            // Refresh the HUD when the player's visibility changed during the update
            if (updatePosition() && visible != MapScreen.getInstance()
                    .isRectangleVisible(
                            getHitbox())) {
                MapScreen.getInstance().getHud().refresh();
            }

        }
    });

    private PositionAndOrientation placement = new PositionAndOrientation(0, 0, null);
    private MapPhysics.SlopeResult contactResult = new MapPhysics.SlopeResult(0.0f,
            null);
    private Set<Orientation> blockedDirections = new HashSet<Orientation>();
    private RectangleMutable areaNormal = new RectangleMutable();
    private RectangleMutable areaExtended = new RectangleMutable();

    private TimestampRing cacheSlots = new TimestampRing(3);
    private TimestampRing attackTimes = new TimestampRing(2);
    private Map<String, List<MapInstanceAbstract.Region>> areaCache = new HashMap<String, List<MapInstanceAbstract.Region>>();

    private RectangleMutable dirtyBounds = new RectangleMutable();

    private List<VehicleInstance> nearbyVehicles = new ArrayList<VehicleInstance>();

    private WorkerTask updateSubscription = PrivabexEngineCoreLoader.getEngine().getTaskQueue().createTask(new Callback() {

        @Override
        public void perform() {

            updatePathing();

        }

    });

    private Position anchorPosition = new Position(0, 0);
    private Position offsetPosition = new Position(0, 0);
    private BaseCharacter character;
    /**
     * This player's map instance.
     */
    private MapInstanceAbstract map;

    MapInstanceAbstract.MapQueryAbstract mapQuery2;
    private MapInstanceAbstract.MapQueryAbstract floorQuery;
    private MapInstanceAbstract.MapQueryAbstract areaQuery;
    private MapInstanceAbstract.MapQueryAbstract mapQuery3;
    private Velocity sprite;

    private List<Engagement> pendingStates;

    private Set<AbstractPlayer> nearbyPlayers;

    private VehicleControl vehicleControl;

    private volatile CharacterState currentState;

    public AbstractPlayer(BaseCharacter player, CharacterState initialState, MapInstanceAbstract map) {

        character = player;
        // Values are refreshed before the sprite name and health are read from them.
        player.refreshValues();

        player.setSpriteName(player.getSpriteName() == null ? getResourceName()
                : player.getSpriteName());

        /**
         * Health
         */
        player
                .setHealth(player.getHealth() <= 0 && !(this instanceof RemotePlayerAbstract) ? getViewRange()
                        : player.getHealth());
        // Negative coordinates are clamped to 0 and the rest are rounded.
        player.getPosition().setX(Math.max(0, player.getPosition().getRoundedX()));
        player.getPosition().setY(Math.max(0, player.getPosition().getRoundedY()));
        this.map = map;
        mapQuery2 = map.createQuery();
        floorQuery = map.createQuery();
        areaQuery = map.createQuery();
        map.createQuery();
        mapQuery3 = map.createQuery();

        sprite = new Velocity() {

            // Any velocity change clears cooldownEnd. A stop is reported only when this component
            // goes from nonzero to zero and leaves both components zero. For example, from (3, 2),
            // setX(0) sends nothing and the following setY(0) sends one message.
            @Override
            public void setX(float x) {

                cooldownEnd = 0;

                float previousX = getX();

                super.setX(x);

                // Report a stop once the player has come to rest
                if (previousX != 0 && getX() == 0 && getY() == 0) {
                    if (AbstractPlayer.this instanceof HumanPlayer || (AbstractPlayer.this instanceof Gangster && ((Gangster) AbstractPlayer.this).isLeaderGangster())) {
                        // Only human players and leader gangsters report stops. The Enemy argument
                        // is this player when it is an Enemy, otherwise null.
                        MapScreen.getInstance()
                                .sendCometMessage(new CometMessagePlayer.UpdateMovementStopped(), AbstractPlayer.this instanceof Enemy ? (Enemy) AbstractPlayer.this : null);
                    }
                }

            }

            @Override
            public void setY(float y) {

                cooldownEnd = 0;

                float previousY = getY();

                super.setY(y);

                if (previousY != 0 && getX() == 0 && getY() == 0) {
                    if (AbstractPlayer.this instanceof HumanPlayer || (AbstractPlayer.this instanceof Gangster && ((Gangster) AbstractPlayer.this).isLeaderGangster())) {
                        MapScreen.getInstance()
                                .sendCometMessage(new CometMessagePlayer.UpdateMovementStopped(), AbstractPlayer.this instanceof Enemy ? (Enemy) AbstractPlayer.this : null);
                    }
                }

            }

        };

        pendingStates = new ArrayList<Engagement>();

        opacity = 1.0d;
        nearbyPlayers = new HashSet<AbstractPlayer>();

        vehicleControl = new VehicleControl();
        addListener(DelayEvent.createListener(new DelayEvent.Handler() {

            @Override
            public void onDelay(DelayEvent event) {

                // Shift the companions' timestamps by the delay
                synchronized (companionsLock) {

                    for (Engagement engagement : AbstractPlayer.this
                            .getCompanions()) {
                        engagement.lastHitTime += event.getDelay();
                        engagement.secondaryTime += event.getDelay();
                    }

                }

            }
        }, false));

        // The initial state must not be null; its character is pointed at this player.
        currentState = initialState;
        currentState.character = this;

    }

    /**
     * False when the resource name matches either of the two fixed names.
     */
    private boolean isGenericResource() {
        return !getResourceName()
                .equals(new String(new char[]{'e', 'n', (char) Math.abs(101), (char) Math.abs(109),
                (char) Math.abs(121), (char) (int) Math.abs(48.0F), (char) (int) Math.abs(49L)})) && !getResourceName()
                .equals(new String(new char[]{(char) (int) Math.abs(112.0), (char) (int) Math.abs(111.0),
                (char) Math.abs(108), (char) Math.abs(105), (char) (int) Math.abs(99.0F), 'e', (char) Math.abs(111),
                (char) (int) Math.abs(102.0), 'f', (char) (int) Math.abs(105.0), (char) Math.abs(99), 'e',
                (char) Math.abs(114)}));
    }

    private void setCollisionFilter(MapPhysics physics, boolean
            collides) {

        // Only bodies that already exist and have a fixture are touched.
        if (physicsBody != null && createPhysicsBody(physics).getFixtureList() != null) {

            Filter fixtureFilter = createPhysicsBody(physics).getFixtureList().getFilterData();

            // With collides set, a selectable player gets mask 0x15 and any other player gets 0x8
            // | 0x15 = 0x1D. Without it the mask is 0, so the body is left out of these
            // collisions.
            fixtureFilter.maskBits = collides ? (isSelectable() ? 0x0 : 0x8)
                    | 0x15 : 0x0;

        }

    }

    private void setPlayerCollisionFilter(boolean collides) {
        setCollisionFilter(MapScreen.getInstance().getGameState(), collides);
    }


    /**
     * Sets the velocity that moves the character towards the given point.
     *
     * @param x The target x coordinate
     * @param y The target y coordinate
     */
    private Float aimTowards(int x, int y) {

        cooldownEnd = 0;

        float distanceX;

        // Distances are measured from the position plus the bounding box minimum offset, not from
        // the raw position.
        distanceX = x
                - (character.getPosition().getX() + this.getBoundingBox2()
                .getMinX2());
        float absoluteDistanceX = Math.abs(distanceX);
        float distanceY;

        distanceY = y
                - (character.getPosition().getY() + this.getBoundingBox2()
                .getMinY2());
        float absoluteDistanceY = Math.abs(distanceY);

        Float slope = Math.abs((y - (character.getPosition()
                .getY() + this.getBoundingBox2().getMinY2()))
                / (x - (character.getPosition()
                .getX() + this
                .getBoundingBox2().getMinX2())));

        float maxSpeed = getEffectiveSpeed();

        // Within one step on both axes, the speed shrinks to the larger remaining distance so the
        // target is reached without overshoot. For example, with speed 5 and 3 by 2 pixels left,
        // the step is 3 across and 2 down.
        if (absoluteDistanceX < getEffectiveSpeed()
                && absoluteDistanceY < getEffectiveSpeed()) {
            maxSpeed = Math.max(absoluteDistanceX, absoluteDistanceY);
        }

        float calculatedX;

        // The dominant axis moves at full speed and the other is scaled by the slope. For example,
        // a distance of (10, -5) at speed 4 gives a slope of 0.5 and a velocity of (4, -2).
        if (absoluteDistanceX > absoluteDistanceY) {
            calculatedX = maxSpeed;
        } else {
            calculatedX = maxSpeed / slope;
        }

        if (distanceX < 0) {
            calculatedX *= -1;
        }

        float calculatedY;

        if (absoluteDistanceX > absoluteDistanceY) {
            calculatedY = maxSpeed * slope;
        } else {
            calculatedY = maxSpeed;
        }

        if (distanceY < 0) {
            calculatedY *= -1;
        }

        sprite.setX(calculatedX);
        sprite.setY(calculatedY);

        // Facing is changed only when the player is not already on the target point.
        if (getX() + this.getBoundingBox2().getMinX2() != x
                || getY() + this.getBoundingBox2().getMinY2() != y) {
            facing2 = Orientation
                    .between(getX() + this.getBoundingBox2().getMinX2(),
                            getY() + this.getBoundingBox2().getMinY2(), x, y, this
                                    .getOrientation());
        }

        return slope;

    }

    private ObstacleGrid.AgentFootprint getCollisionLayer() {

        if (cachedLayer == null) {
            cachedLayer = getMapInstance().getObstacleGrid().getAgentFootprint();
        }

        return cachedLayer;
    }


    /**
     * Centres this player's bounding box on the vehicle position plus the reference offset.
     * Returns the box's top-left corner, or null when that area is blocked. For example, vehicle
     * (100, 50), offset (10, -4) and a 20 by 30 box give (100, 31).
     */
    private Position findExitPosition(VehicleInstance vehicle, Position reference, SeatPosition seat) {

        Position start = new Position(vehicle.getX() + reference.getRoundedX(),
                vehicle.getY() + reference.getRoundedY());

        Position rectangle = new Position(start.getRoundedX() - this.getBoundingBox2().getWidth() / 2,
                start.getRoundedY() - this.getBoundingBox2().getHeight() / 2);

        boolean collides = mapQuery2.isBlocked(rectangle.getRoundedX(),
                rectangle.getRoundedY(), this.getBoundingBox2()
                        .getWidth(),
                this.getBoundingBox2().getHeight(), true, null,
                null);

        if (!collides) {
            return rectangle;
        } else {

            return null;

        }

    }

    private void fireWeapon(int x, int y, int kickOffset) {

        // A player with zero opacity fires nothing and records no timestamps.
        if (opacity == 0) {
            return;
        }

        // A shotgun fires five pellets and every other weapon fires one. Each pellet gets its own
        // on-screen indicator.
        int pelletNumber = (this.getWeaponType().equals(WeaponType.SHOTGUN)) ? 5
                : 1;

        for (int i = 0; i < pelletNumber; i++) {

            // kickOffset is subtracted from y for every aim point and for the angle below.
            Position sightPoint = new Position(x, y - kickOffset);

            if (this.getWeaponType().equals(WeaponType.SHOTGUN)) {

                // Each pellet's aim point is moved by a random amount between -25 and 0 on each
                // axis.
                sightPoint.setX((int) Math.round(sightPoint.getRoundedX()
                        - 25 + Math.random() * 25.0));
                sightPoint.setY((int) Math.round(sightPoint.getRoundedY()
                        - 25 + Math.random() * 25.0));

            }

            /**
             * Add a rendered part for each pellet
             */
            Position holdPoint = this.getCachedResource().getWeaponOffset(
                    this.getWeaponType(), this.getOrientation());
            Position firePoint = new Position(this.getX()
                    + holdPoint.getRoundedX(), this.getAdjustedY() + holdPoint
                    .getRoundedY());

            MapScreen.getInstance().addPlayerIndicator(this,
                    firePoint,
                    sightPoint, this.getWeaponType().equals(
                            WeaponType.SHOTGUN
                    ));
        }

        // The muzzle effects start from the weapon set's hold point and use getY, whereas the
        // indicators above use the cached resource offset and getAdjustedY.
        Position holdPoint = WeaponSpriteSet.getHoldPosition(this
                .getWeaponType(), this.getCachedResource(), this
                .getOrientation());
        Position firePoint = new Position(this.getX() + holdPoint.
                getRoundedX(),
                this.getY() + holdPoint.getRoundedY()
        );
        double angle = GeometryUtil.angleBetween(x, y - kickOffset,
                getCenterX3(), this.getCenterX());

        Position destination;
        Sprite bullet = SpriteFactory.getSpriteCacheE();
        int distance = (int) (Math.random() * 4.0 + 8.0);
        double spread = Math.random() * 16.0 - 8.0;

        Sprite damageSprite = SpriteFactory.getSpriteCacheB();
        int impactFrames = (int) Math.round(3 * Math.random()) + 3;

        int bulletSpeed = 6;
        int spreadWidth;
        int bulletLeeway;
        int bulletSpread;

        if (this.getWeaponType().equals(WeaponType.MACHINEGUN)) {

            bullet = SpriteFactory.getSpriteCacheD();
            distance = (int) (Math.random() * 15.0 + 5.0);
            spread = Math.random() * 40.0 - 20.0;
            impactFrames = (int) Math.round(3 * Math.random()) + 3;

            bulletSpeed = 4;
            spreadWidth = 4;
            bulletSpread = 14;

            bulletLeeway = 25;

        } else if (this.getWeaponType().equals(WeaponType.SHOTGUN)) {

            bullet = SpriteFactory.getSpriteCacheF();
            distance = (int) (Math.random() * 6.0 + 10.0);
            damageSprite = SpriteFactory.getSpriteCacheC();
            impactFrames = (int) (10 * Math.random()) + 6;

            spreadWidth = 15;
            bulletSpread = 20;

            bulletLeeway = 15;

        } else {

            bulletSpeed = 5;
            spreadWidth = 8;
            bulletSpread = 36;

            bulletLeeway = 0;

        }

        Position startLocation = new Position((int) ((float) firePoint
                .getRoundedX() - bullet.getFrameWidth() / 2), (int) ((float) firePoint
                .getRoundedY() - bullet.getFrameHeight() / 2));

        // One add or subtract brings the angle back into 0 to 360 because the spread is at most 20
        // degrees. For example, 350 + 15 = 365 becomes 5.
        double actualAngle = angle + spread;

        if (actualAngle < 0) {
            actualAngle += 360;
        }

        if (actualAngle > 360) {
            actualAngle -= 360;
        }

        destination = GeometryUtil.offsetPosition(startLocation, (int) actualAngle, distance);

        float bulletVelocityX = destination.getRoundedX() - startLocation.getRoundedX();
        float bulletVelocityY = destination.getRoundedY() - startLocation.getRoundedY();

        AnimatedEffect bulletEffect = new AnimatedEffect(
                new SpriteInstance(bullet), startLocation.getRoundedX(),
                startLocation.getRoundedY(), this.getElevation()
        );

        bulletEffect.getSprite().setVelocityProfile(
                new Sprite.SpriteVelocityProfile(bulletVelocityX,
                        bulletVelocityY, bulletLeeway, 90, true)
        );

        MapScreen.getInstance().addDrawable(bulletEffect);

        pathBufferA.record();

        AnimatedEffect effect = new AnimatedEffect(new SpriteInstance(damageSprite),
                firePoint.getRoundedX() - damageSprite.getFrameWidth() / 2,
                firePoint.getRoundedY() - damageSprite.getFrameHeight() / 2,
                this.getElevation()
        );

        // Every weapon except the machine gun gives the muzzle effect the bullet's velocity, so it
        // drifts with the shot.
        if (!this.getWeaponType().equals(WeaponType.MACHINEGUN)) {

            Sprite.SpriteVelocityProfile profile = new Sprite.SpriteVelocityProfile(bulletVelocityX,
                    bulletVelocityY, 0, 100, false);

            effect.getSprite().setVelocityProfile(profile);

        }

        // The muzzle effect keeps running only when the player faces north, northeast or
        // northwest.
        if (!this
                .getOrientation().equals(
                        Orientation.NORTH
                ) &&
                !this
                        .getOrientation().equals(
                                Orientation.NORTHEAST
                        )
                &&
                !this.getOrientation().equals(
                        Orientation.NORTHWEST
                )) {
            effect.stop();
        }

        MapScreen.getInstance().addDrawable(effect);

        cooldownHistory.record();

        for (int i = 0; i < impactFrames; i++) {

            // The angle drifts from particle to particle by up to half of bulletSpread either way.
            // The halves are exact for 14, 20 and 36: 7, 10 and 18.
            actualAngle += (Math.random() * bulletSpread - bulletSpread / 2);

            if (actualAngle < 0) {
                actualAngle += 360;
            }

            if (actualAngle > 360) {
                actualAngle -= 360;
            }

            double impactAngle = (int) actualAngle;

            // Each particle travels a random distance from bulletSpeed to bulletSpeed +
            // spreadWidth, for example 5 to 13 for the default weapon. The shotgun keeps the
            // default speed of 6.
            destination = GeometryUtil
                    .offsetPosition(firePoint, impactAngle,
                            (int) (Math.random()
                                    * spreadWidth
                                    +
                                    bulletSpeed));

            AnimatedEffect spriteInstance = new AnimatedEffect(new SpriteInstance(SpriteFactory.getSpriteCacheA()),
                    firePoint.getRoundedX(), firePoint.getRoundedY(), this.getElevation()
            );
            spriteInstance.getSprite().setVelocityProfile(
                    new Sprite.SpriteVelocityProfile(destination.getX() - firePoint.getRoundedX(),
                            destination.getY() - firePoint.getRoundedY(), 0, 90, true
                    ));

            MapScreen.getInstance().addDrawable(spriteInstance);

        }

        commandQueue.record();
    }

}
