package privabex.engine.client.player.vehicle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.contacts.d_2;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.entity.MotionPreset;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.physics.VehicleBody;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.w.Stopwatch;

public class VehicleInstance implements CharacterPopup.Anchor, MapPhysics.CollisionListener, ObstacleGrid.ShapeKey {

    private AbstractPlayer driver;
    private SpriteInstance bodySprite;
    private SpriteInstance frontRightSprite;
    private SpriteInstance rearLeftSprite;
    private SpriteInstance wheelSprite;
    private SpriteInstance damageSprite;
    private SpriteInstance fireSprite;
    private RemoteVehicleInfo remoteInfo;
    private boolean active;
    private Stopwatch skidSound;
    private boolean animating;
    private long lastUpdateTime;
    private int spriteW;
    private VehicleBody vehicleBody;
    private d_2 physicsBody;
    private MapPhysics.ContactData listener;
    private ObstacleGrid.AgentFootprint footprint;
    private boolean listening;
    private SkidTrail
            frontLeftSkidTrail = new SkidTrail(),
            frontRightSkidTrail = new SkidTrail(),
            rearLeftSkidTrail = new SkidTrail(),
            rearRightSkidTrail = new SkidTrail();
    private Set<AbstractPlayer>
            occupants = new HashSet<>();
    private List<Skidmark> remoteSkidmarks = new ArrayList<>();
    private Object lock = new Object();
    Shape boundingShape;
    Orientation facing;
    private float scaleX = 1f, scale = 1f;
    private RectangleMutable bodyRect = new RectangleMutable();
    private Position centerPos = new Position(0, 0), offset = new Position(0, 0);
    private RectangleMutable spriteRect = new RectangleMutable();
    private MapPhysics.SlopeResult depthInfo = new MapPhysics.SlopeResult(0, null);
    private List<Skidmark> pendingSkidmarks = new ArrayList<>();
    private Vehicle vehicle;
    private VehicleMetaData metaData;
    private MapInstanceAbstract map;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    private MotionPreset motionPreset;
    private boolean hidden;

    /**
     * The footprint is created on the first call. Listening again re-places it at the current
     * position. Stopping places it at null, and stopping when not listening does nothing.
     */
    public void setListening(ObstacleGrid grid, boolean listen) {
        if (footprint == null)
            footprint = grid.createFootprint();
        boolean nowActive;
        if (listen) {
            footprint.place(this, getPosition());
            nowActive = true;
        } else if (listening) {
            footprint.place(this, null);
            nowActive = false;
        }
        else
            return;
        listening = nowActive;
    }

    public Rectangle getBodyBounds(boolean useNavigator) {
        return this.getSkidArea(useNavigator, false);
    }

    public void forEachOccupant(CallbackParam<AbstractPlayer> visitor) {
        // The visitor runs while the lock is held. The lock is re-entrant, so a visitor that adds
        // or removes occupants on this thread throws ConcurrentModificationException.
        synchronized (lock) {
            for (AbstractPlayer occupant : occupants) {
                visitor.perform(occupant);
            }
        }
    }

    public void stopAllPlayers() {
        // The driver is stopped outside the lock, separately from the occupants set.
        final AbstractPlayer driver2 = getDriver();
        if (driver2 != null && driver2.getMotion().isMoving()) {
            driver2.getMotion().setVelocityX(0);
            driver2.getMotion().setVelocityY(0);
        }
        synchronized (lock) {
            for (AbstractPlayer occupant : occupants) {
                if (occupant.getMotion().isMoving()) {
                    occupant.getMotion().setVelocityX(0);
                    occupant.getMotion().setVelocityY(0);
                }
            }
        }

    }

    public Rectangle getSpriteBounds() {
        return getSkidArea(false, true);
    }

    public boolean canMove(boolean accelOrDecel) {
        final Orientation orientation = getFacing();
        final Rectangle bounds = getBounds();
        MapArea transformedArea = mapQuery.findArea(bounds, orientation);
        // With no map area for the current bounds and facing, the vehicle cannot move.
        if (transformedArea == null)
            return false;
        // True only when the area's longer side runs along the facing: NORTH or SOUTH needs height
        // greater than width, EAST or WEST needs width greater than height. A square area, or any
        // other facing, gives false, and then canMove is false.
        boolean longAxis = (transformedArea.getHeight2() > transformedArea.getWidth2() && (orientation.equals(Orientation.NORTH) || orientation.equals(Orientation.SOUTH)) || transformedArea.getHeight2() < transformedArea.getWidth2() && (orientation.equals(Orientation.EAST) || orientation.equals(Orientation.WEST)));
        return longAxis && mapQuery.canOccupy(this, this.getFacing(),
                getAreasByOrientation().get(getFacing()),
                getCenterX(), getCenterY(), accelOrDecel, false, false);
    }

    /**
     * Clears and returns the shared pendingSkidmarks list, so a list returned earlier by this
     * method or by updateSkidmarks is overwritten by the next call. Each navigator wheel is paired
     * with the opposite-side wheel position from the metadata, and updateSkidmarks uses the same
     * pairing.
     */
    public List<Skidmark> computeSkidmarks() {
        pendingSkidmarks.clear();
        addImpactSkidmark(ensureNavigator().getFrontRightWheel(),
                metaData.wheelPositions.get(vehicle.getOrientation()).wheelFrontLeft);
        addImpactSkidmark(ensureNavigator().getFrontLeftWheel(),
                metaData.wheelPositions.get(vehicle.getOrientation()).wheelFrontRight);
        addImpactSkidmark(ensureNavigator().getRearRightWheel(),
                metaData.wheelPositions.get(vehicle.getOrientation()).wheelRearLeft);
        addImpactSkidmark(ensureNavigator().getRearLeftWheel(),
                metaData.wheelPositions.get(vehicle.getOrientation()).wheelRearRight);
        return pendingSkidmarks;
    }

    /**
     * Only bodySprite is checked, so all six sprites must be set together.
     */
    public void disposeSprites() {
        if (this.bodySprite != null) {
            this.bodySprite.k().u();
            this.frontRightSprite.k().u();
            this.fireSprite.k().u();
            this.rearLeftSprite.k().u();
            this.damageSprite.k().u();
            this.wheelSprite.k().u();
        }
    }

    @Override
    public void onCollision(Object obstacle, boolean listenerPositionA, d_2 bodyB, d.c.a.b_2 manifold) {
        // Set before any early return, so every contact marks the vehicle active, even one that
        // causes no damage.
        this.active = true;
        MapPhysics.computeSlopeResult(listenerPositionA, bodyB, manifold, depthInfo);
        // A null contact orientation stays null, and the damage below then goes to GENERAL.
        Orientation collisionAngle = depthInfo.orientation == null ? null : depthInfo.orientation.rotate(4);
        float magnitude = depthInfo.magnitude;
        // A gain of exactly 1 leaves the magnitude unchanged.
        if (metaData.type.getMotionPreset().gain != 1)
            magnitude *= metaData.type.getMotionPreset().gain;
        // When bodyB is this vehicle's own body, velocity comes from the matching side of the
        // contact data. Otherwise it comes from the navigator's body.
        Vec2 velocity =
                bodyB.equals(physicsBody) ? (listenerPositionA ? listener.velocityA : listener.velocityB) :
                        ensureNavigator().body.m();
        Orientation orientation2 = toOrientation(velocity);
        // Facing the obstacle means the collision angle matches the travel direction or one of its
        // two neighbours.
        boolean facingObstacle = TextUtils.equalsNullSafe(collisionAngle,
                orientation2) || TextUtils.equalsNullSafe(collisionAngle,
                orientation2 != null ? orientation2.next() : null) || TextUtils.equalsNullSafe(collisionAngle, orientation2 != null ? orientation2.previous() : null);
        // The impulse is scaled by the hatchback's originX times damping over this vehicle's
        // originX times damping. Damping is left out when reversing. For example, hatchback 100 ×
        // 0.5 = 50 and this vehicle 200 × 0.5 = 100, so the magnitude is halved.
        if (facingObstacle)
            // Scale the impulse relative to the standard hatchback
            magnitude *=
                    (VehicleType.STANDARD_HATCHBACK.getMotionPreset().originX *
                            (isInReverse() ? 1 : VehicleType.STANDARD_HATCHBACK.getMotionPreset().damping)) /
                            (motionPreset.originX *
                                    (isInReverse() ? 1 : motionPreset.damping));
        // A head-on hit while this vehicle is under 5% health, or a side hit from a vehicle under
        // 5%, is cut to a hundredth. Any other forward head-on hit is cut to a tenth. For example,
        // 250 becomes 2.5 or 25.
        if ((facingObstacle && getHealthPercent() < 5) || (!facingObstacle && obstacle instanceof VehicleInstance && ((VehicleInstance) obstacle).getHealthPercent() < 5))
            magnitude /= 100;
        else if (!isInReverse() && facingObstacle)
            magnitude /= 10;
        // The driver is told before the zero check and before the player filter, so it also sees
        // negligible contacts and contacts with players.
        if (driver != null)
            driver.onOrientationChanged(collisionAngle, magnitude, obstacle);
        // A rounded magnitude of 0 means no damage. That covers anything below 0.5 in size.
        if (Math.round(magnitude) == 0)
            return;
        // Contacts with players never damage the vehicle.
        if (obstacle instanceof AbstractPlayer)
            return;
        // An obstacle equal to the string built here, and not a RectangleDrag, skips damage and
        // goes to the else branch.
        if (!(new String(new char[]{(char) (int) Math.abs(111.0), 'f', 'f', (char) (int) Math.abs(109.0),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112L)}).equals(obstacle)
                || obstacle instanceof MapPhysics.RectangleDrag)) {
            Log.debug(
                    new String(new char[]{'V', (char) (int) Math.abs(101.0), (char) Math.abs(104), 'i',
                            (char) Math.abs(99), 'l', 'e', ' ', (char) (int) Math.abs(40.0)}) + getX()
                            + new String(new char[]{(char) Math.abs(47)}) + getY()
                            + new String(new char[]{(char) (int) Math.abs(41L), ' ', (char) (int) Math.abs(99.0),
                            (char) Math.abs(111), (char) (int) Math.abs(110L), (char) (int) Math.abs(116L), 'a',
                            (char) Math.abs(99), 't', (char) (int) Math.abs(32.0), (char) Math.abs(40)})
                            + (listenerPositionA ? new String(new char[]{(char) Math.abs(65)})
                            : new String(new char[]{(char) Math.abs(66)}))
                            + new String(new char[]{(char) (int) Math.abs(41.0), (char) (int) Math.abs(44L),
                            (char) (int) Math.abs(32.0F), (char) Math.abs(105), 'm', (char) (int) Math.abs(112.0),
                            (char) (int) Math.abs(117.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F),
                            (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(110), 'g',
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0), (char) Math.abs(32), '=',
                            (char) (int) Math.abs(32.0F)}) + magnitude
            );
            // With a known angle, damage goes to the area chosen from angle and facing. Without
            // one, it goes to GENERAL. Either way the rounded magnitude is applied.
            if (collisionAngle != null) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(97.0),
                        (char) Math.abs(114), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L),
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F), 'i',
                        'm', 'p', (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(116),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(115.0F),
                        'i', (char) (int) Math.abs(100L), (char) Math.abs(101), (char) (int) Math.abs(32.0), 'f',
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F), (char) Math.abs(105), 'n',
                        (char) (int) Math.abs(103.0), ' '}) + collisionAngle);
                Orientation orientation = getFacing();
                VehicleMetaData.VehicleBodyDamageArea damageArea =
                        getDamageArea(collisionAngle, orientation);
                Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(32L), 'w', 'a', (char) (int) Math.abs(115.0),
                        ' ', (char) Math.abs(102), 'a', (char) (int) Math.abs(99.0), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(110L), (char) Math.abs(103), (char) (int) Math.abs(32L)}) + orientation
                        + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0F), 'd', (char) (int) Math.abs(97.0),
                        'm', (char) (int) Math.abs(97L), (char) (int) Math.abs(103L), 'e', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0F), (char) Math.abs(32), 'o', 'n', ' ',
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(97.0), ' ', '['}) + damageArea + new String(new char[]{(char) Math.abs(93)}));
                applyDamage(damageArea, Math.round(magnitude));
            }
            else
            {
                Log.warn(new String(new char[]{(char) (int) Math.abs(73L), (char) (int) Math.abs(109.0F),
                        (char) (int) Math.abs(112.0F), 'a', (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0),
                        (char) Math.abs(32), 'f', (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F)}) + magnitude
                        + new String(new char[]{' ', (char) (int) Math.abs(100.0F), 'i',
                        (char) (int) Math.abs(100.0F), (char) Math.abs(32), (char) (int) Math.abs(110.0F), 'o',
                        (char) (int) Math.abs(116.0), ' ', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(100L), 'i', (char) (int) Math.abs(99.0), 'a', (char) Math.abs(116),
                        (char) Math.abs(101), (char) Math.abs(32), (char) Math.abs(99), (char) (int) Math.abs(111.0),
                        'l', (char) (int) Math.abs(108.0), 'i', (char) (int) Math.abs(115.0), 'i',
                        (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(32.0), (char) Math.abs(100), 'i',
                        (char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0), 'o', (char) (int) Math.abs(110.0F)}));
                applyDamage(VehicleMetaData.VehicleBodyDamageArea.GENERAL, Math.round(magnitude));
            }
        } else {
            if (!(getDriver() instanceof AI)) {
                Log.debug(new String(new char[]{'V', 'e', (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(99.0F), (char) Math.abs(108), (char) (int) Math.abs(101.0),
                        (char) Math.abs(32), (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0), 't', ' ', 'o',
                        (char) Math.abs(102), (char) (int) Math.abs(102.0F), ' ', 'm', (char) (int) Math.abs(97.0F), 'p',
                        (char) (int) Math.abs(32L), 'b', 'l', 'o', (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(107L), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0F), ' ', 'a',
                        'r', (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(44L), (char) Math.abs(32),
                        (char) (int) Math.abs(115L), 'k', 'i', (char) Math.abs(112), 'p', (char) (int) Math.abs(105.0F),
                        (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(32), (char) (int) Math.abs(99.0), 'o',
                        (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0), 'i', (char) (int) Math.abs(115.0), 'i',
                        'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0), (char) Math.abs(100), 'a',
                        (char) Math.abs(109), 'a', (char) Math.abs(103), (char) (int) Math.abs(101.0), (char) Math.abs(32),
                        (char) (int) Math.abs(91L)}) + this + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                // The tap time is recorded only for drivers that are not AI.
                this.ensureNavigator().recordTapTime();
            }
        }
    }

    @Override
    public Shape getShape() {
        // The shape is cached per facing. The facing field records which orientation boundingShape
        // was built for, and the shape is rebuilt only when the facing changes.
        if (facing != null && facing.equals(this.getFacing()))
            return boundingShape;
        final int originY = 0, originX = originY;
        boundingShape =
                this.getAreasByOrientation().get(getFacing()).getShape().translated(originX, originY);
        boundingShape.withOffset(null);
        facing = this.getFacing();
        return boundingShape;
    }

    /**
     * For a remote driver in a multiplayer session, this replays the queued remote skidmarks and
     * then empties the queue. Otherwise local trails grow only when not slipping and not tweening,
     * and only in gear 2 or while an AI driver is skidding.
     */
    public List<Skidmark> updateSkidmarks() {
        pendingSkidmarks.clear();
        if (MultiplayerManager.getInstance().getSession() != null &&
                this.getDriver() != null &&
                this.getDriver() instanceof RemotePlayerAbstract) {
            for (Skidmark skidmark : remoteSkidmarks) {
                // Marks flagged for remote games only play a sound when on screen and are never
                // added to the result.
                if (skidmark.isPlayTireScreechInRemoteGameOnly() &&
                        PrivabexEngineCoreLoader.getInstance().getViewportRectangle().
                                intersects(getBounds())) {
                    MapScreen.getPlatform().
                            playSound(SoundManager.hudTrackE);
                    continue;
                }
                if (skidmark.isPlayTireScreechInRemoteGame() &&
                        PrivabexEngineCoreLoader.getInstance().getViewportRectangle().
                                intersects(getBounds()))
                    MapScreen.getPlatform().
                            playSound(MapScreen.getPlatform().randomMusicTrackA());
                pendingSkidmarks.add(skidmark);
            }
            remoteSkidmarks.clear();
        } else if (!ensureNavigator().isSlipping() &&
                !ensureNavigator().isTweening() &&
                (ensureNavigator().getGear() == 2 ||
                        (this.getDriver() instanceof AI && ((AI) this.getDriver()).isSkidding()))) {
            updateSkidTrail(frontLeftSkidTrail,
                    ensureNavigator().getFrontRightWheel(),
                    metaData.wheelPositions.get(vehicle.getOrientation()).wheelFrontLeft);
            updateSkidTrail(frontRightSkidTrail,
                    ensureNavigator().getFrontLeftWheel(),
                    metaData.wheelPositions.get(vehicle.getOrientation()).wheelFrontRight);
            updateSkidTrail(rearLeftSkidTrail,
                    ensureNavigator().getRearRightWheel(),
                    metaData.wheelPositions.get(vehicle.getOrientation()).wheelRearLeft);
            updateSkidTrail(rearRightSkidTrail,
                    ensureNavigator().getRearLeftWheel(),
                    metaData.wheelPositions.get(vehicle.getOrientation()).wheelRearRight);
        }
        return pendingSkidmarks;
    }

    @Override
    public Shape getBoundingShapeCopy() {
        final int originY = 0, originX = originY;
        Shape transformedShape =
                this.getBoundingShape().translated(originX, originY);
        transformedShape.withOffset(null);
        return transformedShape;
    }

    public void dispose() {
        disposeSprites();
        if (this.vehicleBody != null)
            this.vehicleBody.addToWorld();
    }

    public float getSpeed() {
        // Returns the Euclidean length of the two values. For example, 3 and 4 give 5.
        return (float) Math.sqrt(Math.pow(this.getVelocityX(), 2) + Math.pow(this.getAngularVelocity(), 2));

    }

    @Override
    public String getId() {
        // The id is the type name and the facing joined by a separator, so vehicles of the same
        // type and facing share an id.
        return metaData.type.name() + new String(new char[]{(char) (int) Math.abs(95.0F)}) + getFacing();
    }

    public int getHealthPercent() {
        // Navigator speed is clamped to [0, originX] and given as a percent. With originX 200, a
        // speed of 150 gives 75, 250 gives 100, and a negative speed gives 0.
        return (int) Math.round(Math.max(0.0, Math.min(this.getEntityInfo().originX, ensureNavigator().getSpeed())) / this.getEntityInfo().originX * 100.0);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the vehicle's effective id.
        return obj instanceof VehicleInstance && ((VehicleInstance) obj).vehicle.getEffectiveId() == this.vehicle.getEffectiveId();
    }

    /**
     * Randomly applies a push in either direction, scaled by {@link #getHealthPercent()}.
     */
    public void applyRandomJolt() {
        int healthPercent = this.getHealthPercent();
        //If vehicle has more than 15%
        if (healthPercent > 15) {
            float impact = (healthPercent / 100f) * 30f *
                    (Math.random() > 0.5 ? 1 : -1);
            Log.debug(new String(new char[]{(char) (int) Math.abs(86.0F), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(104.0), 'i', (char) (int) Math.abs(99.0F), 'l', 'e', ' ',
                    (char) (int) Math.abs(102.0), 'i', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104L), 't',
                    'a', (char) (int) Math.abs(105.0), (char) (int) Math.abs(108L), ' ', (char) (int) Math.abs(40.0F),
                    (char) (int) Math.abs(115.0F), (char) Math.abs(112), (char) Math.abs(101),
                    (char) (int) Math.abs(101.0F), (char) Math.abs(100), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(112.0), (char) Math.abs(101), 'r', (char) (int) Math.abs(99L),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110L), (char) Math.abs(116),
                    (char) Math.abs(32), '=', ' '}) + healthPercent + new String(new char[]{')', (char) (int) Math.abs(32L),
                    (char) Math.abs(119), 'i', (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0),
                    (char) Math.abs(32), 'a', (char) Math.abs(110), 'g', (char) (int) Math.abs(117.0F), 'l',
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0),
                    (char) (int) Math.abs(117.0), 'l', 's', (char) (int) Math.abs(101L), (char) (int) Math.abs(32L)})
                    + impact);
            ensureNavigator().body.b(impact);
        }
    }

    public int getHealthPercentScaled() {
        // Like getHealthPercent, but the cap is originX × damping. With 200 × 0.5 = 100, a speed
        // of 75 gives 75.
        final double damping = this.getEntityInfo().originX * this.getEntityInfo().damping;
        return (int) Math.round(Math.max(0f, Math.min(damping, ensureNavigator().getSpeed())) / damping * 100l);
    }

    public void applyThrottle(boolean brake, float throttle) {
        // Brake flips the sign, and health scales the push. At 50% health with throttle 1 the push
        // is 5, or -5 when braking. At 0% health there is no push.
        float direction = (brake ? -1f : 1f) * ((float) getHealthPercent() / 100f) * 10f *
                throttle;
        ensureNavigator().body.b(direction);
    }

    public float getVelocityX() {
        // Body velocity is converted to scaled pixels and then divided by 60.
        return MapPhysics.toPixelsScaled(ensureNavigator().body.m().x, false) / 60f;
    }

    @Override
    public int getHeight() {
        // Fixed at 256 for every vehicle type, as is getWidth.
        return 256;
    }

    @Override
    public int getWidth() {
        return 256;
    }

    @Override
    public int getX() {
        return vehicle.getPositionX();
    }
}
