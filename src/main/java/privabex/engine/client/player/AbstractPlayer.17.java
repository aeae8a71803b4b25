package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import privabex.engine.client.GameScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.overlay.bonus.FloatingDrawable;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.Sounds;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.BoardGraphSprite;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.PlayerMarker;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.util.TransformationOld;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.util.timer.Timer;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

    private AnimatedEffect activeEffect;

    private int frameIndex;

    private Orientation facing;

    private int seatIndex;

    private Orientation secondaryFacing;

    /**
     * Volatile and handed out as the array itself by getCollisionRects, so callers see the same
     * instance.
     */
    private volatile RectangleMutable[] collisionBoxes;

    private long lastUpdateTime;

    private CharacterAnimationSet animationSet;

    private PlayerSupport support;

    private org.jbox2d.dynamics.a_2 physicsBody;

    private PlayerMarker marker;

    private boolean active;

    private CharacterTargetableAreaMapArea targetableArea;

    private int elevation;

    private SpriteInstance currentSprite;

    private Boolean drawWeaponOverride;

    /**
     * Volatile because it is read without the lock. Writes go through routeLock in setRoute.
     */
    private volatile Route route;

    private Orientation targetOrientation;

    private Position position = new Position(0, 0);

    private RectangleMutable bounds = new RectangleMutable();

    private RectangleMutable clipBox = new RectangleMutable();

    private RectangleMutable groundRect = new RectangleMutable();

    private List<Command> eventListeners = new ArrayList<>();

    Object routeLock = new Object();

    private Object lock = new Object();

    private MapPhysics.SlopeResult contactResult = new MapPhysics.SlopeResult(0.0F, null);

    private BaseCharacter character;

    private MapInstanceAbstract map;

    private MapInstanceAbstract.MapQueryAbstract mapQuery;

    private Velocity velocity;

    private List<Engagement> pendingStates;

    /**
     * A route that also carries the pedestrian route id used when parking.
     */
    static class VehicleRouteParking extends Route {

        private static final long serialVersionUID = 1L;

        public VehicleRouteParking(String pedestrianRouteId, List<Route.WayPoint> points) {
            super(points);

            setPedestrianRouteId(pedestrianRouteId);
        }
    }

    public static class CharacterTargetableAreaMapArea extends MapArea implements MapArea.ElevationProvider {

        private static final long serialVersionUID = 1L;

        private AbstractPlayer player;

        private CharacterTargetableAreaMapArea(final AbstractPlayer player) {
            // The shape is built once from the adjusted bounds. The offset below is read on every
            // query, so the area tracks the player without being rebuilt.
            super(player.getAdjustedBounds().translated(0, 0), null);

            this.player = player;

            // the area follows the player's position
            getShape().withOffset(new Shape.Offset() {

                @Override
                public int getOffsetX() {
                    return player.getX();
                }

                @Override
                public int getOffsetY() {
                    return player.getY() + 29;
                }

            });

            setDynamicElevation(new MapArea.DynamicElevation() {

                @Override
                public int getElevation() {
                    return player.getElevation();
                }
            });

        }

        @Override
        public int getElevationHeight() {
            // Fixed height above the player's live elevation.
            return 55;
        }

        @Override
        public MapArea.ElevationArea getSourceElevationArea() {
            // Not derived from any map elevation area.
            return null;
        }

        public AbstractPlayer getPlayer() {
            return player;
        }

    }

    /**
     * Fades a sprite out, pausing while the stop condition is active.
     */
    static class FadingSprite extends AnimatedEffect {

        private TransformationOld fade = new TransformationOld(1.0, 0.0, 75, 0);

        ToggleTimer stopCondition;

        public FadingSprite(SpriteInstance sprite, int x, int y, int elevation, ToggleTimer stopCondition) {
            super(sprite, x, y, elevation);

            this.stopCondition = stopCondition;
        }

        @Override
        public boolean isRemoved() {
            return fade.isFinished();
        }

        @Override
        public void tick() {
            // Read once into a local because the field is neither private nor final; the null
            // check and the call then see the same value.
            ToggleTimer condition = stopCondition;
            if (condition != null && condition.isActive()) {
                return;
            }
            fade.step();
        }

        @Override
        public void appendIdentity(StringBuilder buffer) {
            buffer.append(fade.getCurrentValue());
        }

        @Override
        public void draw(ICanvas g, int x, int y, Rectangle r, int offsetX, int offsetY) {
            // Restores the caller's alpha afterwards so later draws are not faded too.
            double alpha = g.getGlobalAlpha();
            g.setGlobalAlpha(fade.getCurrentValue());
            super.draw(g, x, y, r, offsetX, offsetY);
            g.setGlobalAlpha(alpha);
        }
    }

    static class StateHitByVehicle extends CharacterState {

        boolean nudged;

        VehicleInstance vehicle;

        boolean isWithWeapon;

        public StateHitByVehicle(AbstractPlayer target, VehicleInstance vehicle, boolean isWithWeapon) {
            super(target, true);

            this.vehicle = vehicle;
            this.isWithWeapon = isWithWeapon;
        }
    }

    static class StateIdle extends CharacterState implements ICharacterState, StateHasIdleAnimation {

        /**
         * Did this player request to draw their weapon?
         */
        boolean drawWeaponRequested;

        /**
         * Read by getCurrentSprite to keep the stance sprite while the route is paused here.
         */
        boolean routePausedHeadingIntoVehiclePath;

        boolean runningOutOfVehiclePath;

        private boolean reviving;

        public StateIdle(AbstractPlayer target) {
            this(target, false);
        }

        public StateIdle(AbstractPlayer target, boolean reviving) {
            super(target, true);

            this.reviving = reviving;
        }

        @Override
        protected boolean canWalkOrRun() {
            return true;
        }
    }

    /**
     * Rejects a change that would take cash below zero and throws before touching the character,
     * so cash is unchanged on failure. A result of exactly zero is allowed.
     */
    public void adjustStat(int amount) {
        if (getCash() + amount < 0) {
            throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(116L), (char) Math.abs(116), 'i', 'n', 'g', (char) (int) Math.abs(32.0),
                    (char) Math.abs(99), (char) (int) Math.abs(97.0), (char) (int) Math.abs(115L), (char) Math.abs(104),
                    ' ', 't', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(110.0F), 'e', 'g', (char) (int) Math.abs(97.0), 't', 'i', 'v',
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) Math.abs(40), 'w', 'a', 's',
                    (char) (int) Math.abs(32.0)}) + getCash() + new String(new char[]{',', (char) (int) Math.abs(32.0),
                    (char) Math.abs(97), (char) Math.abs(100), 'd', (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0), ' '}) + amount + new String(new char[]{')',
                    ' ', (char) (int) Math.abs(102L), (char) (int) Math.abs(111L), (char) Math.abs(114),
                    (char) (int) Math.abs(32.0), 'c', 'h', (char) Math.abs(97), 'r', (char) (int) Math.abs(97.0), 'c',
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F), 'r', ' ', '['}) + this
                    + new String(new char[]{(char) (int) Math.abs(93.0)}));
        }

        getCharacter().setCash(getCharacter().getCash() + amount);
    }

    /**
     * Picks the sprite in priority order: hidden in a vehicle unless drawing, armed or holstering,
     * then the frozen death sprite, then a running sequence, then the last sprite while dead, then
     * the stance or movement sprite. Null means nothing is drawn on foot for this player.
     */
    public SpriteInstance getCurrentSprite() {
        CharacterState state = getCurrentState();
        AnimationSequence sequence = state.getSequence();

        if (getVehicle() != null && !isDrawing() && !isArmed() && !isHolstering()) {
            return null;
        }
        if (isDyingComplete()) {
            return currentSprite;
        }
        if (sequence != null && !state.isNoSequenceOrComplete()) {
            return sequence.getSprite(getOrientation());
        }
        if (isDead()) {
            SpriteInstance sprite = currentSprite;
            if (sprite != null) {
                return sprite;
            }
        }

        boolean hasWeapon = isArmed();

        Route route = getRoute();

        boolean moving = getVelocity().isMoving();

        // A motionless player takes the stance branch unless it follows a live FollowPlayerRoute.
        // Vehicle-hit, driving, stopping, drawing, holstering and shooting always take it, moving
        // or not.
        if (!moving && (!(route instanceof Enemy.FollowPlayerRoute) || route.isUnderRevision() || route.isPaused()
                || getCurrentState() instanceof StateIdle && ((StateIdle) getCurrentState()).routePausedHeadingIntoVehiclePath)
                || state instanceof StateHitByVehicle || state instanceof StateDriving
                || isStopping() || isDrawing() || isHolstering() || isShootingAnimating()) {
            // Without a route, the crouch, block and weapon idle sprites get their frame intervals
            // reset to 3 and 2.
            if (route == null) {
                getCachedResource().getCrouchSprite().setFrameInterval(3);
                getCachedResource().getBlockSprite().setFrameInterval(2);

                if (getWeaponType() != null) {
                    getWeaponKind().getIdleSprite(getCachedResource()).setFrameInterval(2);
                }
            }

            if (hasWeapon) {
                return getWeaponKind().getFireSprite(getCachedResource(), getVehicle() != null).forOrientation(getOrientation());
            }
            if (getVehicle() != null) {
                return null;
            }

            Boolean override = drawWeaponOverride;
            if (override == null) {
                return getCachedResource().getJumpSprite().forOrientation(getOrientation());
            }

            // A true override shows the flash sprite, false the switch sprite, and null falls back
            // to the jump sprite above.
            SpriteInstance sprite = (override.booleanValue() ? getCachedResource().getFlashSprite() : getCachedResource().getSwitchSprite()).forOrientation(getOrientation());
            // rewind to the first frame
            while (sprite.getFrameIndex() != 0) {
                sprite.nextFrame();
            }
            return sprite;
        }

        if (getVehicle() != null) {
            if (hasWeapon) {
                return getWeaponKind().getFireSprite(getCachedResource(), true).forOrientation(getOrientation());
            }
            return null;
        }

        // Reached only on foot in the moving branch, before the movement sprite is chosen.
        onReset();

        if (hasWeapon) {
            return getWeaponKind().getIdleSprite(getCachedResource()).forOrientation(getOrientation());
        }

        // A stationary player gets the crouch sprite, otherwise the block sprite.
        return (isStationary() ? getCachedResource().getCrouchSprite() : getCachedResource().getBlockSprite()).forOrientation(getOrientation());
    }

    /**
     * Returns the shared clipBox, overwritten on every call. Copy it if it must survive the next
     * call.
     */
    public Rectangle getHitbox() {
        // NOTE re-use rectangle for performance
        RectangleMutable rect = clipBox;

        rect.setBounds(getX() + getAdjustedBounds().getMinX(), getY() + getAdjustedBounds().getMinY(), getAdjustedBounds().getWidth(), getAdjustedBounds().getHeight());

        return rect;
    }

    /**
     * Silently ignored while dead or while routes are blocked. Clearing with null is allowed in a
     * vehicle, but a non-null route there throws.
     */
    public void setRoute(Route route) {
        if (isDead()) {
            return;
        }
        if (isRouteBlocked()) {
            return;
        }
        if (getVehicle() != null && route != null) {
            throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(84.0F), 'r',
                    (char) (int) Math.abs(121L), (char) Math.abs(105), 'n', 'g', ' ', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(111.0F), (char) Math.abs(32), 's', (char) (int) Math.abs(101.0), 't',
                    (char) (int) Math.abs(32.0), 'r', 'o', (char) Math.abs(117), 't', 'e', ' ', (char) Math.abs(119),
                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0), 'l', (char) Math.abs(101),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), (char) Math.abs(110),
                    (char) (int) Math.abs(32.0F), (char) Math.abs(118), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(104L), (char) (int) Math.abs(105L), (char) (int) Math.abs(99.0), 'l', 'e',
                    (char) Math.abs(44), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(111.0), (char) Math.abs(117), (char) (int) Math.abs(116.0), 'e', ' ',
                    (char) Math.abs(61), (char) (int) Math.abs(32L), '['}) + route + new String(new char[]{']',
                    (char) (int) Math.abs(44L), (char) Math.abs(32), (char) (int) Math.abs(102L), 'o',
                    (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(91.0)}) + this
                    + new String(new char[]{(char) Math.abs(93)}));
        }

        // The route swap, the velocity reset and the cleared target orientation happen under one
        // lock, so no motion from the old route carries over to the new one.
        synchronized (routeLock) {
            this.route = route;
            velocity.setDx(0.0F);
            velocity.setDy(0.0F);
            targetOrientation = null;
        }
    }

    protected void addListener(Command eventListener) {
        eventListeners.add(eventListener);
    }

    public BaseCharacter getCharacter() {
        return character;
    }

    public CharacterTargetableAreaMapArea getTargetableArea() {
        // Created lazily, one per player, without synchronization.
        if (targetableArea == null) {
            targetableArea = new CharacterTargetableAreaMapArea(this);
        }
        return targetableArea;
    }

    /**
     * Per-axis box test with strict less-than against the viewport size; with width 800, dx 799 is
     * within and 800 is not.
     */
    public boolean isWithinScreenDistance(AbstractPlayer player) {
        float maxDistanceX = (float) (PrivabexEngineCoreLoader.getInstance().getViewportWidth() * 1.0);
        float maxDistanceY = (float) (PrivabexEngineCoreLoader.getInstance().getViewportHeight() * 1.0);
        return Math.abs(getX() - player.getX()) < maxDistanceX && Math.abs(getY() - player.getY()) < maxDistanceY;
    }

    /**
     * Only works in the driving state. Otherwise it logs and returns without calling the callback.
     */
    public void parkVehicle(Position position, Orientation orientation, String pedestrianRouteId, Callback callback) {
        CharacterState state = getCurrentState();
        if (!(state instanceof StateDriving)) {
            Log.warn(new String(new char[]{'C', 'a', 'n', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111L), 't',
                    (char) (int) Math.abs(32L), 'd', (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), 'v',
                    'e', (char) Math.abs(32), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(32.0F), (char) Math.abs(112), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) Math.abs(116),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0), 'n', ' ', 'a', (char) Math.abs(115),
                    (char) Math.abs(32), (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(97.0F), 'y', (char) Math.abs(101), (char) (int) Math.abs(114L), ' ',
                    (char) Math.abs(105), (char) Math.abs(115), (char) Math.abs(32), 'n', 'o', (char) Math.abs(116),
                    (char) (int) Math.abs(32.0), 'i', (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(118L),
                    (char) Math.abs(105), (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0), 's',
                    (char) Math.abs(116), (char) Math.abs(97), 't', 'e'}));
            return;
        }

        if (getVehicle().isAutoDriving()) {
            Log.info(new String(new char[]{'C', (char) Math.abs(104), 'a', (char) Math.abs(110), 'g', (char) Math.abs(105),
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'v',
                    (char) (int) Math.abs(101.0F), 'h', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L),
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), 't',
                    (char) (int) Math.abs(111L), ' ', 'a', (char) (int) Math.abs(117.0), 't', 'o', ' ',
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), ' ',
                    (char) Math.abs(112), (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(107.0), 'i', 'n',
                    'g', (char) Math.abs(32), (char) (int) Math.abs(114.0F), (char) Math.abs(111),
                    (char) (int) Math.abs(117L), 't', (char) (int) Math.abs(101L)}));
            // Auto-driving is stopped first so it cannot compete with the parking route.
            getVehicle().stopAutoDriving();
        }

        StateDriving driving = (StateDriving) state;

        // a short route from the given position, 25 units ahead in the given orientation
        Position endPosition = GeometryUtil.project(position, orientation.getAngle(), 25.0);
        // Two rounded waypoints: the given position and a point 25 units ahead along the
        // orientation. The callback fires when the route completes.
        Route route = new VehicleRouteParking(pedestrianRouteId,
                Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(position.getRoundedX(), position.getRoundedY()),
                        new Route.WayPoint(endPosition.getRoundedX(), endPosition.getRoundedY())}));
        route.setCompletionCallback(callback);
        driving.setRoute(route);
    }

    public void dropBonus(FloatingBonusType type, int amount) {
        for (int i = 0; i < 1; i++) {
            final FloatingDrawable icon = new FloatingBonusIcon(this, type, amount);

            if (i == 0) {
                GameScreen.getInstance().addDrawable(icon);
            }
            else {
                new ScheduledTask() {

                    @Override
                    public void onTick() {
                        GameScreen.getInstance().addDrawable(icon);
                    }
                }.scheduleIn(i * 700);
            }
        }
    }

    /**
     * The shotgun sprite set uses the swim sprite; every other weapon uses the turret sprite.
     */
    DirectionalSprites getWeaponSprite(WeaponType weaponType) {
        return !WeaponSpriteSet.forWeaponType(weaponType).equals(WeaponSpriteSet.SHOTGUN) ? getCachedResource().getTurretSprite()
                : getCachedResource().getSwimSprite();
    }

    /**
     * Same reuse as getHitbox, with its own rectangle, shifted up by the current elevation.
     */
    public Rectangle getGroundRect() {
        RectangleMutable rect = groundRect;
        rect.setBounds(getX() + getAdjustedBounds().getMinX(), getY() + getAdjustedBounds().getMinY() - getElevation(), getAdjustedBounds().getWidth(), getAdjustedBounds().getHeight());

        return rect;
    }

    /**
     * Is nothing on the map between this player and the center of the given rectangle, ignoring the given vehicle and
     * this player's own vehicle?
     */
    boolean isPathClear(Rectangle rect, int elevation, VehicleInstance other) {
        // Either ignored entry may be null when there is no such vehicle.
        VehicleInstance[] ignored = new VehicleInstance[2];
        ignored[0] = other;
        ignored[1] = getVehicle();
        // The query object is shared, so calls on it are serialized.
        synchronized (mapQuery) {
            // Checks the line from this player's center at its elevation to the rectangle's center
            // (integer halves) at the given elevation.
            return mapQuery.findObstacle(getCenterX(), getCenterY(), getElevation(),
                    rect.getMinX() + rect.getWidth() / 2, rect.getMinY() + rect.getHeight() / 2, elevation,
                    ignored) == null;
        }
    }

    void setCurrentSprite(SpriteInstance sprite) {
        this.currentSprite = sprite.copy();
    }

    public void dropCash(int amount) {
        dropCash(amount, 1);
    }

    public int distanceTo(Position position) {
        return GeometryUtil.distance(getX(), getY(), position.getRoundedX(), position.getRoundedY());
    }

    Rectangle[] getCollisionRects() {
        return collisionBoxes;
    }

    public boolean hasClearPathTo(AbstractPlayer player) {
        // The target's own vehicle is ignored, so a seated target is not hidden by the car it sits
        // in.
        return isPathClear(player.getCollisionRect(), player.getElevation(), player.getVehicle());
    }

    public void setMarker(PlayerMarker marker) {
        this.marker = marker;
        // A null marker just clears it; only a non-null marker gets a fresh timer.
        if (marker != null) {
            marker.setTimer(new Timer(false));
        }
    }

    /**
     * The first icon appears at once and each later one is scheduled i * 700 after, e.g. count 3
     * gives delays 0, 700 and 1400. A count of zero or less drops nothing.
     */
    public void dropCash(int amount, int count) {
        for (int i = 0; i < count; i++) {
            final FloatingDrawable icon = new FloatingBonusIcon(this, FloatingBonusType.CASH, amount);

            if (i == 0) {
                GameScreen.getInstance().addDrawable(icon);
            }
            else {
                new ScheduledTask() {

                    @Override
                    public void onTick() {
                        GameScreen.getInstance().addDrawable(icon);
                    }
                }.scheduleIn(i * 700);
            }
        }
    }

    public int distanceTo(AbstractPlayer player) {
        return distanceTo(player.getCharacter().getPosition());
    }

    int getInteractionRange() {
        return 50;
    }

    /**
     * A null target always passes. When this player is seated, its own vehicle is checked;
     * otherwise the target's seat is used. The seated side's vehicle must exist and admit that
     * player, then facing is checked from the seated side. With neither seated the result is true.
     */
    public boolean canInteractWith(AbstractPlayer target) {
        if (target == null) {
            return true;
        }

        SeatPosition seat = getSeat();
        VehicleInstance vehicle = null;

        Position sourcePosition;
        Position targetPosition;

        if (seat != null) {
            vehicle = getVehicle();
            if (vehicle == null || !vehicle.canPlayerEnter(this)) {
                return false;
            }

            sourcePosition = getCurrentPosition();
            targetPosition = target.getCurrentPosition();
        }
        else {
            sourcePosition = null;
            targetPosition = null;
        }

        if (seat == null) {
            seat = target.getSeat();
            if (seat != null) {
                vehicle = target.getVehicle();
                if (vehicle == null || !vehicle.canPlayerEnter(target)) {
                    return false;
                }

                sourcePosition = target.getCurrentPosition();
                targetPosition = getCurrentPosition();
            }
        }

        if (seat != null) {
            return isFacingPosition(vehicle, seat, sourcePosition, targetPosition);
        }

        return true;
    }

    /**
     * A positive difference means damage. The level animation runs before the new value is stored;
     * the stored value is capped at max health with no lower bound here.
     */
    public void setHealth(int health) {
        int difference = character.getHealth() - health;

        getSpriteHolder().animateLevel(difference, getMaxHealth());

        character.setHealth(Math.min(health, getMaxHealth()));
    }

    public CometMessagePlayer.Speech speak(String[] message) {
        return speakWith(message, new Mapper<String, SpeechBubble>() {

            @Override
            public SpeechBubble perform(String value) {
                return new SpeechBubble(value, AbstractPlayer.this);
            }
        });
    }

    AnimationSequence createShootSequence() {
        // The sound callback runs on frame 3 for the shotgun and frame 8 for other weapons.
        final boolean shotgun = getWeaponKind().equals(WeaponSpriteSet.SHOTGUN);
        AnimationSequence sequence = new AnimationSequence(getWeaponKind().getShootSprites(getCachedResource(), getVehicle() != null),
                new AnimationSequence.FrameCallback[]{new AnimationSequence.FrameCallback(shotgun ? 3 : 8, new Callback() {

            @Override
            public void perform() {
                // only play the sound when the player is near the visible area
                Rectangle viewport = PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
                // The sound plays only if the player lies within the viewport grown by 20% on each
                // side, e.g. 1000x600 gives margins 200 and 120 and a 1400x840 area.
                int marginX = (int) (viewport.getWidth() * 0.2F);
                int marginY = (int) (viewport.getHeight() * 0.2F);
                if (AbstractPlayer.this.getBounds()
                        .intersects(viewport.getMinX() - marginX, viewport.getMinY() - marginY, viewport.getWidth() + marginX * 2, viewport.getHeight() + marginY * 2)) {
                    SoundPlayer.play(shotgun ? Sounds.SHOTGUN_SHOT : Sounds.GUNSHOT);
                }
            }
        })});
        if (getVehicle() != null) {
            // Shooting from a vehicle plays with frame interval 6.
            sequence.getSprites().setFrameInterval(6);
        }
        return sequence;
    }

    public void setDrawWeaponOverride(Boolean drawWeaponOverride) {
        this.drawWeaponOverride = drawWeaponOverride;
    }

    CometMessagePlayer.Speech speakWith(String[] message, Mapper<String, SpeechBubble> mapper) {
        return createSpeech(Utterances.pickRandomPair(message), mapper);
    }

    public int getElevation() {
        return elevation;
    }

    public Rectangle getBoundsRect() {
        return computeBounds(false);
    }

    public boolean containsPoint(int x, int y) {
        return GameScreen.isNearViewport(getReferenceX(), getReferenceY(), x, y);
    }

    void setSeatIndex(int seatIndex) {
        this.seatIndex = seatIndex;
    }

    CometMessagePlayer.Speech createSpeech(String[] message, Mapper<String, SpeechBubble> mapper) {
        // The message needs at least two entries: multiplayer shows the first, otherwise the
        // second, and both are sent in the Speech.
        SpeechBubble bubble = mapper.perform(PrivabexEngineCoreLoader.getInstance().isMultiplayer() ? message[0] : message[1]);
        GameScreen.getInstance().addSpeechBubble(bubble);

        CometMessagePlayer.Speech speech = new CometMessagePlayer.Speech(message[0], message[1]);
        // Bubbles that are BoardGraphSprite mark the speech as jagged.
        if (bubble instanceof BoardGraphSprite) {
            speech.setJagged(true);
        }

        return speech;
    }

    double getRunSpeed() {
        // Scales with the viewport, e.g. width 800 gives 1200.
        return PrivabexEngineCoreLoader.getInstance().getViewportWidth() * 1.5;
    }

    public boolean isHurt() {
        // Hurt covers both flinching and being hit by a vehicle.
        return getCurrentState() instanceof StateInjuryFlynching || getCurrentState() instanceof StateHitByVehicle;
    }
}
