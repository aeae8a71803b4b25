package privabex.engine.client.player;
import java.util.List;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.TransformationOld;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public abstract class AbstractPlayer implements CharacterPopup.Anchor,
        privabex.engine.client.physics.PhysicsObject.CollisionListener {
    /**
     * Static, so one buffer is shared by every player instance rather than one per player.
     */
    private static BoundedBuffer recentBuffer = new BoundedBuffer(5);
    private long lastMoveTime;
    private long lastActionTime;
    private privabex.engine.client.sprite.effect.AnimatedEffect activeEffect;
    private int stepCount;
    private AbstractPlayer target;
    private int shotCount;
    private CharacterAnimationSet spriteSheet;
    private boolean selected;
    private privabex.engine.client.control.Controller.Handle controllerHandle;
    /**
     * State, route, target position and next state are volatile because they are read and replaced
     * outside the locks below. A reader sees the latest reference but gets no atomicity across
     * several fields.
     */
    private volatile CharacterState state;
    private CharacterTargetableAreaMapArea targetableArea;
    private int elevation;
    private SpriteInstance sprite;
    private MapArea.ElevationArea elevationArea;
    private Boolean visibleOverride;
    private boolean visible;
    private privabex.engine.client.eventbus.Registration registration;
    private volatile Route route;
    private boolean moving;
    private Orientation orientation;
    private Orientation previousOrientation;
    private PlayerNameplate nameplate;
    private Position position = new Position(0, 0);
    private RectangleMutable bounds = new RectangleMutable();
    private RectangleMutable drawBounds = new RectangleMutable();
    private RectangleMutable hitBounds = new RectangleMutable();
    private RectangleMutable clipBounds = new RectangleMutable();
    private volatile Position targetPosition = new Position(0, 0);
    /**
     * routeLock, stateLock and actionLock are package-private so that other classes in this
     * package can synchronize on the same monitors. The remaining locks are private to this class.
     */
    Object routeLock = new Object();
    Object stateLock = new Object();
    private Object spriteLock = new Object();
    private Object targetLock = new Object();
    Object actionLock = new Object();
    private Object effectLock = new Object();
    // Re-applies the map's shape to this player whenever the scheduled task runs
    private privabex.engine.client.scheduling.ScheduledTask mapShapeTask = PrivabexEngineCoreLoader.getInstance()
            .getScheduler().schedule(new privabex.engine.client.util.Callback() {
        @Override
        public void perform() {
            Shape shape = AbstractPlayer.this.map.getShape();
            AbstractPlayer.this.applyMapShape(shape);
        }
    });
    private Position lastPosition = new Position(0, 0);
    private Position renderPosition = new Position(0, 0);
    private RectangleMutable renderBounds = new RectangleMutable();
    private RectangleMutable lastRenderBounds = new RectangleMutable();
    private Position tempPosition = new Position(0, 0);
    private Position tempOffset = new Position(0, 0);
    private BaseCharacter character;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    private MapInstanceAbstract.MapQueryAbstract pathQuery;
    private MapInstanceAbstract.MapQueryAbstract visibilityQuery;
    private List<Engagement> engagements;
    private volatile CharacterState nextState;

    interface AttackRecordHolder {
        void setAttackRecord(AttackRecord record);

        AttackRecord getAttackRecord();
    }

    /**
     * Draws a sprite effect whose alpha moves from 1.0 to 0.0 through a TransformationOld. The
     * effect counts as finished once that transformation reports done.
     */
    static class FadingSprite extends privabex.engine.client.sprite.effect.AnimatedEffect {
        private TransformationOld fade = new TransformationOld(1.0, 0.0, 75, 0);
        privabex.engine.client.util.Condition pauseCondition;

        public FadingSprite(SpriteInstance instance, int x, int y, int duration,
                privabex.engine.client.util.Condition pauseCondition) {
            super(instance, x, y, Integer.valueOf(duration));
            this.pauseCondition = pauseCondition;
        }

        @Override
        public boolean isFinished() {
            return fade.isDone();
        }

        @Override
        public void update() {
            // The field is read once into a local so the null check and the isMet call act on the
            // same condition object.
            privabex.engine.client.util.Condition condition = pauseCondition;
            // The fade holds while the pause condition is met
            if (condition != null && condition.isMet()) {
                return;
            }
            // Each unpaused update advances the fade by one step. A null pause condition never
            // pauses it.
            fade.step();
        }

        @Override
        public void describe(StringBuilder builder) {
            builder.append(fade.getValue());
        }

        @Override
        public void draw(ICanvas canvas, int x, int y, Rectangle viewport, int offsetX, int offsetY) {
            // The canvas alpha is saved and restored around the draw, so the fade does not leak
            // into whatever is drawn afterwards on the same canvas.
            double alpha = canvas.getGlobalAlpha();
            canvas.setGlobalAlpha(fade.getValue());
            super.draw(canvas, x, y, viewport, offsetX, offsetY);
            canvas.setGlobalAlpha(alpha);
        }
    }

    /**
     * Holds the character's sprite sets and, for each of the eight orientations, the offsets of
     * body points such as hand, foot, head, shoulder, muzzle and shadow. The offset getters all
     * share one lookup pattern.
     */
    private static final class CharacterAnimationSet implements privabex.engine.client.resource.SpriteSheet {
        private int spriteSize;
        private Position handEast;
        private Position handNorth;
        private Position handNortheast;
        private Position handNorthwest;
        private Position handSouth;
        private Position handSoutheast;
        private Position handSouthwest;
        private Position handWest;
        private Position footEast;
        private Position footNorth;
        private Position footNortheast;
        private Position footNorthwest;
        private Position footSouth;
        private Position footSoutheast;
        private Position footSouthwest;
        private Position footWest;
        private privabex.engine.client.resource.SpriteSheet.Info info;
        private Position offHandEast;
        private Position offHandWest;
        private Position offHandNorth;
        private Position offHandSouth;
        private Position offHandNortheast;
        private Position offHandSoutheast;
        private Position offHandNorthwest;
        private Position offHandSouthwest;
        private Position shoulderEast;
        private Position shoulderWest;
        private Position shoulderNorth;
        private Position shoulderSouth;
        private Position shoulderNortheast;
        private Position shoulderSoutheast;
        private Position shoulderNorthwest;
        private Position shoulderSouthwest;
        private Position centerOffset;
        private Position headEast;
        private Position headWest;
        private Position headNorth;
        private Position headSouth;
        private Position headNortheast;
        private Position headSoutheast;
        private Position headNorthwest;
        private Position headSouthwest;
        private Position muzzleEast;
        private Position muzzleWest;
        private Position muzzleNorth;
        private Position muzzleSouth;
        private Position muzzleNortheast;
        private Position muzzleSoutheast;
        private Position muzzleNorthwest;
        private Position muzzleSouthwest;
        private Position shadowEast;
        private Position shadowWest;
        private Position shadowNorth;
        private Position shadowSouth;
        private Position shadowNortheast;
        private Position shadowSoutheast;
        private Position shadowNorthwest;
        private Position shadowSouthwest;
        private DirectionalSprites dyingSprites;
        private DirectionalSprites crouchingSprites;
        private DirectionalSprites talkingSprites;
        private DirectionalSprites walkingSprites;
        private DirectionalSprites standingSprites;
        private DirectionalSprites enteringVehicleSprites;
        private DirectionalSprites kickingSprites;
        private DirectionalSprites hitSprites;
        private DirectionalSprites punchingSprites;
        private DirectionalSprites sittingSprites;
        private DirectionalSprites knockedDownSprites;
        private DirectionalSprites deadSprites;
        private DirectionalSprites exitingVehicleSprites;
        private DirectionalSprites pickingUpSprites;
        private DirectionalSprites jumpingSprites;
        private DirectionalSprites reloadingSprites;
        private DirectionalSprites shootingSprites;
        private DirectionalSprites climbingSprites;
        private DirectionalSprites throwingSprites;
        private DirectionalSprites gettingUpSprites;
        private DirectionalSprites aimingSprites;
        private DirectionalSprites runningSprites;
        private DirectionalSprites drivingSprites;

        @Override
        public DirectionalSprites getStandingSprites() {
            return standingSprites;
        }

        /**
         * Seven orientations are matched explicitly, and WEST is returned only after they all
         * fail. Any other value throws IllegalStateException with the orientation in its message.
         * That includes null, because EAST.equals(null) is false.
         */
        @Override
        public Position getShoulderOffset(Orientation orientation) {
            if (Orientation.EAST.equals(orientation)) {
                return shoulderEast;
            }
            if (Orientation.NORTH.equals(orientation)) {
                return shoulderNorth;
            }
            if (Orientation.NORTHEAST.equals(orientation)) {
                return shoulderNortheast;
            }
            if (Orientation.NORTHWEST.equals(orientation)) {
                return shoulderNorthwest;
            }
            if (Orientation.SOUTH.equals(orientation)) {
                return shoulderSouth;
            }
            if (Orientation.SOUTHEAST.equals(orientation)) {
                return shoulderSoutheast;
            }
            if (Orientation.SOUTHWEST.equals(orientation)) {
                return shoulderSouthwest;
            }
            // This guard is the only thing that stops an unmatched orientation from silently
            // getting the west offset. Keep it if orientations are added or reordered.
            if (!Orientation.WEST.equals(orientation)) {
                throw new IllegalStateException(new String(new char[]{'U', (char) Math.abs(110), 'k', 'n', 'o',
                        (char) (int) Math.abs(119.0F), (char) Math.abs(110), (char) (int) Math.abs(32L),
                        (char) Math.abs(111), (char) (int) Math.abs(114L), 'i', 'e', 'n', (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(97.0F), (char) Math.abs(116), 'i', (char) Math.abs(111),
                        (char) Math.abs(110), (char) Math.abs(32), (char) Math.abs(39)}) + orientation
                        + new String(new char[]{(char) (int) Math.abs(39.0)}));
            }
            return shoulderWest;
        }

        @Override
        public DirectionalSprites getWalkingSprites() {
            return walkingSprites;
        }

        /**
         * Same lookup rule as getShoulderOffset: seven explicit matches, WEST last, and anything
         * else, including null, throws IllegalStateException.
         */
        @Override
        public Position getShadowOffset(Orientation orientation) {
            if (Orientation.EAST.equals(orientation)) {
                return shadowEast;
            }
            if (Orientation.NORTH.equals(orientation)) {
                return shadowNorth;
            }
            if (Orientation.NORTHEAST.equals(orientation)) {
                return shadowNortheast;
            }
            if (Orientation.NORTHWEST.equals(orientation)) {
                return shadowNorthwest;
            }
            if (Orientation.SOUTH.equals(orientation)) {
                return shadowSouth;
            }
            if (Orientation.SOUTHEAST.equals(orientation)) {
                return shadowSoutheast;
            }
            if (Orientation.SOUTHWEST.equals(orientation)) {
                return shadowSouthwest;
            }
            if (!Orientation.WEST.equals(orientation)) {
                throw new IllegalStateException(new String(new char[]{(char) Math.abs(85), (char) (int) Math.abs(110.0),
                        'k', (char) (int) Math.abs(110.0F), 'o', (char) Math.abs(119), (char) (int) Math.abs(110L),
                        (char) Math.abs(32), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), 'i',
                        (char) Math.abs(101), (char) Math.abs(110), (char) Math.abs(116), (char) Math.abs(97),
                        (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0),
                        ' ', (char) (int) Math.abs(39.0)}) + orientation
                        + new String(new char[]{(char) (int) Math.abs(39L)}));
            }
            return shadowWest;
        }

        @Override
        public DirectionalSprites getRunningSprites() {
            return runningSprites;
        }

        @Override
        public DirectionalSprites getCrouchingSprites() {
            return crouchingSprites;
        }

        @Override
        public DirectionalSprites getAimingSprites() {
            return aimingSprites;
        }

        @Override
        public DirectionalSprites getShootingSprites() {
            return shootingSprites;
        }

        @Override
        public DirectionalSprites getReloadingSprites() {
            return reloadingSprites;
        }

        @Override
        public DirectionalSprites getPunchingSprites() {
            return punchingSprites;
        }

        /**
         * Same lookup rule as getShoulderOffset: seven explicit matches, WEST last, and anything
         * else, including null, throws IllegalStateException.
         */
        @Override
        public Position getHeadOffset(Orientation orientation) {
            if (Orientation.EAST.equals(orientation)) {
                return headEast;
            }
            if (Orientation.NORTH.equals(orientation)) {
                return headNorth;
            }
            if (Orientation.NORTHEAST.equals(orientation)) {
                return headNortheast;
            }
            if (Orientation.NORTHWEST.equals(orientation)) {
                return headNorthwest;
            }
            if (Orientation.SOUTH.equals(orientation)) {
                return headSouth;
            }
            if (Orientation.SOUTHEAST.equals(orientation)) {
                return headSoutheast;
            }
            if (Orientation.SOUTHWEST.equals(orientation)) {
                return headSouthwest;
            }
            if (!Orientation.WEST.equals(orientation)) {
                throw new IllegalStateException(new String(new char[]{'U', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(107L), 'n', (char) Math.abs(111), (char) (int) Math.abs(119.0),
                        (char) Math.abs(110), (char) (int) Math.abs(32L), (char) (int) Math.abs(111L), 'r',
                        (char) (int) Math.abs(105L), 'e', (char) (int) Math.abs(110L), 't', 'a',
                        (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0),
                        ' ', (char) (int) Math.abs(39.0)}) + orientation
                        + new String(new char[]{(char) (int) Math.abs(39.0F)}));
            }
            return headWest;
        }

        @Override
        public DirectionalSprites getKickingSprites() {
            return kickingSprites;
        }

        @Override
        public DirectionalSprites getHitSprites() {
            return hitSprites;
        }

        @Override
        public int getSpriteSize() {
            return spriteSize;
        }

        @Override
        public DirectionalSprites getDyingSprites() {
            return dyingSprites;
        }

        /**
         * Weapon offsets are not stored on this sheet. They are computed by SpriteSheetSupport
         * from this sheet's data for the given weapon type and orientation.
         */
        @Override
        public Position getWeaponOffset(WeaponType type, Orientation orientation) {
            return privabex.engine.client.resource.SpriteSheetSupport.getWeaponOffset(this, type, orientation);
        }

        @Override
        public DirectionalSprites getDeadSprites() {
            return deadSprites;
        }

        @Override
        public DirectionalSprites getSittingSprites() {
            return sittingSprites;
        }

        /**
         * Same lookup rule as getShoulderOffset: seven explicit matches, WEST last, and anything
         * else, including null, throws IllegalStateException.
         */
        @Override
        public Position getOffHandOffset(Orientation orientation) {
            if (Orientation.EAST.equals(orientation)) {
                return offHandEast;
            }
            if (Orientation.NORTH.equals(orientation)) {
                return offHandNorth;
            }
            if (Orientation.NORTHEAST.equals(orientation)) {
                return offHandNortheast;
            }
            if (Orientation.NORTHWEST.equals(orientation)) {
                return offHandNorthwest;
            }
            if (Orientation.SOUTH.equals(orientation)) {
                return offHandSouth;
            }
            if (Orientation.SOUTHEAST.equals(orientation)) {
                return offHandSoutheast;
            }
            if (Orientation.SOUTHWEST.equals(orientation)) {
                return offHandSouthwest;
            }
            if (!Orientation.WEST.equals(orientation)) {
                throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(85.0F),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(107.0), (char) Math.abs(110), 'o',
                        (char) (int) Math.abs(119.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0), 'o',
                        (char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0),
                        't', 'a', (char) Math.abs(116), (char) (int) Math.abs(105.0), 'o',
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0), '\''}) + orientation
                        + new String(new char[]{(char) (int) Math.abs(39.0)}));
            }
            return offHandWest;
        }

        @Override
        public DirectionalSprites getTalkingSprites() {
            return talkingSprites;
        }

        @Override
        public DirectionalSprites getThrowingSprites() {
            return throwingSprites;
        }

        @Override
        public DirectionalSprites getPickingUpSprites() {
            return pickingUpSprites;
        }

        @Override
        public DirectionalSprites getClimbingSprites() {
            return climbingSprites;
        }

        /**
         * Same lookup rule as getShoulderOffset: seven explicit matches, WEST last, and anything
         * else, including null, throws IllegalStateException.
         */
        @Override
        public Position getMuzzleOffset(Orientation orientation) {
            if (Orientation.EAST.equals(orientation)) {
                return muzzleEast;
            }
            if (Orientation.NORTH.equals(orientation)) {
                return muzzleNorth;
            }
            if (Orientation.NORTHEAST.equals(orientation)) {
                return muzzleNortheast;
            }
            if (Orientation.NORTHWEST.equals(orientation)) {
                return muzzleNorthwest;
            }
            if (Orientation.SOUTH.equals(orientation)) {
                return muzzleSouth;
            }
            if (Orientation.SOUTHEAST.equals(orientation)) {
                return muzzleSoutheast;
            }
            if (Orientation.SOUTHWEST.equals(orientation)) {
                return muzzleSouthwest;
            }
            if (!Orientation.WEST.equals(orientation)) {
                throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(85.0),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(107.0), (char) (int) Math.abs(110.0), 'o',
                        (char) (int) Math.abs(119.0), 'n', ' ', (char) (int) Math.abs(111L),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0), (char) Math.abs(97), 't',
                        (char) (int) Math.abs(105.0), 'o', (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0),
                        (char) Math.abs(39)}) + orientation + new String(new char[]{(char) (int) Math.abs(39L)}));
            }
            return muzzleWest;
        }

        @Override
        public DirectionalSprites getJumpingSprites() {
            return jumpingSprites;
        }

        @Override
        public DirectionalSprites getDrivingSprites() {
            return drivingSprites;
        }

        @Override
        public DirectionalSprites getEnteringVehicleSprites() {
            return enteringVehicleSprites;
        }

        @Override
        public DirectionalSprites getExitingVehicleSprites() {
            return exitingVehicleSprites;
        }

        /**
         * Same lookup rule as getShoulderOffset: seven explicit matches, WEST last, and anything
         * else, including null, throws IllegalStateException.
         */
        @Override
        public Position getHandOffset(Orientation orientation) {
            if (Orientation.EAST.equals(orientation)) {
                return handEast;
            }
            if (Orientation.NORTH.equals(orientation)) {
                return handNorth;
            }
            if (Orientation.NORTHEAST.equals(orientation)) {
                return handNortheast;
            }
            if (Orientation.NORTHWEST.equals(orientation)) {
                return handNorthwest;
            }
            if (Orientation.SOUTH.equals(orientation)) {
                return handSouth;
            }
            if (Orientation.SOUTHEAST.equals(orientation)) {
                return handSoutheast;
            }
            if (Orientation.SOUTHWEST.equals(orientation)) {
                return handSouthwest;
            }
            if (!Orientation.WEST.equals(orientation)) {
                throw new IllegalStateException(new String(new char[]{'U', (char) Math.abs(110), 'k',
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(119L), 'n',
                        (char) Math.abs(32), (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(105.0), 'e',
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), 'o', (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(39.0)}) + orientation
                        + new String(new char[]{(char) Math.abs(39)}));
            }
            return handWest;
        }

        @Override
        public DirectionalSprites getKnockedDownSprites() {
            return knockedDownSprites;
        }

        @Override
        public DirectionalSprites getGettingUpSprites() {
            return gettingUpSprites;
        }

        @Override
        public privabex.engine.client.resource.SpriteSheet.Info getInfo() {
            return info;
        }

        @Override
        public DirectionalSprites getCarryingSprites() {
            return carryingSprites;
        }

        @Override
        public DirectionalSprites getInjuredSprites() {
            return injuredSprites;
        }
    }

    public interface PlayerHandle {
        AbstractPlayer getPlayer();

        int getIndex();

        int getCount();

        boolean isActive();

        AbstractPlayer getLeader();
    }

    private static class FadeSetting {
        /**
         * A linear transition from 0.8 down to 0.0. Each FadeSetting gets its own transition
         * instance, so advancing one does not affect another.
         */
        private TransitionOld transition = new TransitionOld(0.8, 0.0, 10, 0, Easing.LINEAR);
        private String value = new String(new char[]{(char) Math.abs(35), (char) Math.abs(102), 'f', (char) Math.abs(102),
                (char) (int) Math.abs(102L), 'f', 'f'});

        public FadeSetting() {}

        public String getValue() {
            return value;
        }

        public TransitionOld getTransition() {
            return transition;
        }
    }

    public static class TimedAmount {
        private long time;
        private int amount;

        public TimedAmount(long time, int amount) {
            this.time = time;
            this.amount = amount;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * A route that also carries the vehicle it leads to, so that whoever follows the waypoints can
     * tell which vehicle to enter at the end.
     */
    public static class EnterVehicleRoute extends Route {
        private static final long serialVersionUID = 1L;
        private VehicleInstance vehicle;

        public EnterVehicleRoute(VehicleInstance vehicle, List<Route.WayPoint> list) {
            super(list);
            this.vehicle = vehicle;
        }

        /**
         * Package-private: only code in this package can read the vehicle back from the route.
         */
        VehicleInstance getVehicle() {
            return vehicle;
        }
    }

    /**
     * Has no state beyond Route. Its type alone marks the route's purpose, so callers distinguish
     * it with instanceof.
     */
    static class RunupTransactionRoute extends Route {
        private static final long serialVersionUID = 1L;

        public RunupTransactionRoute(List<Route.WayPoint> list) {
            super(list);
        }
    }

    public static class NotValidStateForTransaction extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Tracks one opposing player: attack and hit counts plus first-attack, last-attack, last-hit
     * and creation times. A time of 0 means the event has not happened yet.
     */
    public static class Engagement {
        private int attackCount;
        private int hitCount;
        private long firstAttackTime;
        private long lastAttackTime;
        private long lastHitTime;
        private AbstractPlayer player;
        private int counter;
        private long createdTime;

        public Engagement(AbstractPlayer player, boolean flag) {
            this.player = player;
            // The counter is copied once from the player at construction and is not refreshed
            // afterwards. Later changes to the player's counter are not reflected here.
            counter = player.getCounter();
            // Uses wall-clock milliseconds, so these times can only be compared with other
            // System.currentTimeMillis values.
            createdTime = System.currentTimeMillis();
        }

        /** Moves every recorded time forward by the given delta; unset times stay unset. */
        private void shiftTimes(long delta) {
            long firstAttack = firstAttackTime;
            if (firstAttack > 0L) {
                firstAttackTime = firstAttack + delta;
            }
            long lastAttack = lastAttackTime;
            if (lastAttack > 0L) {
                lastAttackTime = lastAttack + delta;
            }
            long lastHit = lastHitTime;
            if (lastHit > 0L) {
                lastHitTime = lastHit + delta;
            }
            long created = createdTime;
            if (created > 0L) {
                createdTime = created + delta;
            }
        }

        public int getHitCount() {
            return hitCount;
        }

        public AbstractPlayer getPlayer() {
            return player;
        }

        public int getCounter() {
            return counter;
        }

        public long getFirstAttackTime() {
            return firstAttackTime;
        }

        public long getLastAttackTime() {
            return lastAttackTime;
        }

        public long getLastHitTime() {
            return lastHitTime;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        /**
         * The only setter for the recorded times. A value of 0 or less is later treated as unset
         * by shiftTimes.
         */
        public void setLastHitTime(long lastHitTime) {
            this.lastHitTime = lastHitTime;
        }

        @Override
        public String toString() {
            return new String(new char[]{'e', 'n', 'e', (char) (int) Math.abs(109.0), 'y', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(61.0), ' ', (char) Math.abs(91)}) + player
                    + new String(new char[]{(char) (int) Math.abs(93L)});
        }
    }

    /**
     * State of a shot sequence. The fields that are read across threads are volatile. The four
     * flags are plain fields, so a change to them made on another thread may not be seen by the
     * getters.
     */
    public static class ShotSequence {
        private boolean legacyFlag;
        private boolean activeFlag;
        private boolean lockedFlag;
        private boolean pausedFlag;
        volatile long startTime;
        private volatile BodyBounds state;
        volatile List<AbstractPlayer> players;
        private volatile boolean ready;
        /**
         * Both counters start at 0. Increments on a volatile int are not atomic, so concurrent
         * updates need outside coordination.
         */
        volatile int activeCount = 0;
        volatile int pendingCount = 0;

        ShotSequence() {}

        public BodyBounds getState() {
            return state;
        }

        /**
         * Returns activeCount. The name getCounter does not match the field it reads.
         */
        public int getCounter() {
            return activeCount;
        }

        @Deprecated
        public boolean isLegacyEnabled() {
            return legacyFlag;
        }

        public boolean isRunning() {
            return activeFlag;
        }

        public boolean isPaused() {
            return pausedFlag;
        }

        public boolean isLocked() {
            return lockedFlag;
        }

        /**
         * players must be non-null before this is called, because its size is appended without a
         * check.
         */
        @Override
        public String toString() {
            return new StringBuilder()
                    .append(new String(new char[]{'S', (char) (int) Math.abs(104.0F), (char) Math.abs(111),
                    (char) (int) Math.abs(116.0F), ' ', 's', (char) (int) Math.abs(101L), 'q', 'u',
                    (char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) (int) Math.abs(99.0F),
                    (char) (int) Math.abs(101.0F), (char) Math.abs(44), ' ', (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(104L), (char) (int) Math.abs(111L), (char) Math.abs(116),
                    (char) (int) Math.abs(115.0F), (char) Math.abs(32), (char) Math.abs(114),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F),
                    (char) Math.abs(97), (char) (int) Math.abs(115.0), (char) (int) Math.abs(101L), 'd',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L), ' '})).append(activeCount)
                    .append(new String(new char[]{',', (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0),
                    (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0), 'n',
                    'c', (char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) Math.abs(108), (char) Math.abs(97),
                    (char) (int) Math.abs(115.0), 't', (char) Math.abs(115), 'h', (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0F),
                    (char) Math.abs(32)}))
                    .append(startTime > 0L ? new String(new char[0]) + (System.currentTimeMillis() - startTime)
                    : new String(new char[]{(char) (int) Math.abs(45.0F)}))
                    .append(new String(new char[]{(char) (int) Math.abs(44L), ' ', 'r', (char) (int) Math.abs(101.0),
                    's', (char) Math.abs(117), (char) Math.abs(109), (char) (int) Math.abs(101.0F), 'b',
                    (char) Math.abs(117), 'r', (char) Math.abs(115), (char) (int) Math.abs(116.0), (char) Math.abs(32),
                    '=', ' '})).append(players.size()).toString();
        }
    }
}
