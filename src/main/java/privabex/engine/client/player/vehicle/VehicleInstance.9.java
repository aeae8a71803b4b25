package privabex.engine.client.player.vehicle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.contacts.d_2;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.physics.VehicleBody;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.spatial.SpatialIndex;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.transition.TransitionOld;

/**
 * Vehicle on the map: seats, exits and areas are keyed by the current orientation, and the physics
 * body and sprites are kept in step with it.
 */
public class VehicleInstance implements CharacterPopup.Anchor, MapPhysics.CollisionListener, SpatialIndex.ShapeKey {
    private static ICanvas canvas;
    static VehicleRenderCache rules;
    private SkidTrail frontRightSkidTrail = new SkidTrail();

    private Set<Orientation> blockedDirections = new HashSet<>();

    private Map<Orientation, MapArea> areasByOrientation = new HashMap<>();
    private Map<Orientation, Position> exitPositions = new HashMap<>();
    private Map<Orientation, Map<SeatPosition, Position>> seatPositions = new HashMap<>();

    private Set<AbstractPlayer> occupants = new HashSet<>();
    private List<AbstractPlayer> players = new ArrayList<>();
    private int lastDustPuffTime;
    private AbstractPlayer driver;

    private int[] ammoCounts = new int[3];
    private SpriteInstance spriteEast;
    private SpriteInstance spriteNorthEast;
    private SpriteInstance spriteSouthEast;
    private SpriteInstance spriteEastFlipped;
    private SpriteInstance spriteSouthEastFlipped;
    private SpriteInstance spriteNorthEastFlipped;
    private int counter;
    private MovingVehicleDrawable drawable;
    private boolean active;
    private int elevation;
    private boolean animating;
    private int cellY;
    private VehicleBody vehicleBody;
    private Object lock = new Object();

    private float scaleX = 1;
    private float scale = 1;
    private Shape boundsShape;
    private d_2 physicsBody;
    private RectangleMutable bounds2 = new RectangleMutable();
    private RectangleMutable areaRect = new RectangleMutable();
    private RectangleMutable bounds4 = new RectangleMutable();
    private RectangleMutable cullBounds = new RectangleMutable();
    private MapPhysics.ContactData listener;

    private java.util.List<DustPuff> drawables = new ArrayList<>();
    private List<Skidmark> pendingSkidmarks = new ArrayList<Skidmark>();
    private Vehicle vehicle;
    private VehicleMetaData metaData;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;

    /**
     * Looks up the entry for the current orientation, so there must be one for every orientation
     * the vehicle can face. Any seat other than the four handled below throws
     * IllegalArgumentException.
     */
    public Position wheelPositionFor(SeatPosition seatPosition) {
        VehicleMetaData.WheelPositions doorPositions = getMetaData().doorPositions.get(getOrientation());

        if (seatPosition.equals(SeatPosition.FRONT_LEFT)) {
            return doorPositions.wheelFrontLeft;
        }else if (seatPosition.equals(SeatPosition.FRONT_RIGHT)) {
            return doorPositions.wheelFrontRight;
        }else if (seatPosition.equals(SeatPosition.BACK_LEFT)) {
            return doorPositions.wheelRearLeft;
        }else if (seatPosition.equals(SeatPosition.BACK_RIGHT)) {
            return doorPositions.wheelRearRight;
        }else{
            throw new IllegalArgumentException();
        }
    }

    public void steerTowards(int targetX, int targetY, Orientation movingOrientation) {
        // The target is applied as an offset from the body's value, so screen coordinates and
        // physics coordinates only need to agree on differences, not on origin.
        Vec2 target = new Vec2(this.ensureNavigator().body.s().x + (targetX - getX()), this.ensureNavigator().body.s().y + (targetY - getY()));
        float maxSpeed = (float) ensureNavigator().getMaxSpeed();
        Vec2 desiredVel = target.s(this.ensureNavigator().body.s());
        float dist = desiredVel.o();
        // Speed ramps down linearly inside stopDist. For example, maxSpeed 120 gives stopDist 2,
        // and a remaining distance of 1 gives 60; at 2 or more the full 120 is used.
        float stopDist = maxSpeed / 60f;
        if (stopDist > dist) {
            dist = (maxSpeed * (dist / stopDist));
        }else {
            dist = maxSpeed;
        }
        Vec2 vec2 = desiredVel.l(dist).s(this.ensureNavigator().body.m());
        this.ensureNavigator().body.c(vec2.l(this.ensureNavigator().body.q() * 60), this.ensureNavigator().body.w());
        float currentAngle = this.ensureNavigator().body.h();
        // Orientation degrees are shifted by 90 before conversion, then compared against the
        // current angle plus one sixtieth of i().
        float desiredAngle = (float)Math.toRadians(movingOrientation.getDegrees() - 90) - (currentAngle + ensureNavigator().body.i() / 60);
        // wrap the angle difference into [-180, 180] degrees
        while(desiredAngle < Math.toRadians(-180)) desiredAngle+=Math.toRadians(360);
        while(desiredAngle > Math.toRadians(180)) desiredAngle-=Math.toRadians(360);
        // The wrapped difference, for example +0.5 rad, becomes 0.5 * 60 * l(), and that is
        // divided by 7.5 before being applied.
        float torque = desiredAngle * 60 * this.ensureNavigator().body.l();
        this.ensureNavigator().body.b(torque / 7.5f);
        this.ensureNavigator().markResetTime();
    }

    /**
     * Runs under lock because players is read for both the index and the size. A player not in
     * players returns false when position is null and throws otherwise, so size is at least 1 by
     * the time of the division below.
     */
    public boolean assignSeat(AbstractPlayer player, Position position) {
        synchronized (lock) {
            int index = -1;
            for (int i=0; i<players.size(); i++) {
                if (players.get(i).equals(player)) {
                    index = i;
                    break;
                }
            }

            if(index == -1) {
                if (position == null) {
                    return false;
                }
                throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(104.0), (char) Math.abs(97),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0), 'c', 't',
                        (char) (int) Math.abs(101L), (char) Math.abs(114), ' ', (char) Math.abs(105),
                        (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(32.0),
                        'p', (char) (int) Math.abs(97.0F), 's', 's', (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(104L),
                        (char) (int) Math.abs(101.0F), ' ', 'r', 'e', (char) Math.abs(97), (char) (int) Math.abs(114L),
                        (char) Math.abs(32), 's', (char) Math.abs(101), (char) Math.abs(97), 't', ' ', 'i',
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F), 't', (char) (int) Math.abs(104L),
                        (char) (int) Math.abs(105L), 's', ' ', (char) (int) Math.abs(118L), (char) Math.abs(101),
                        (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0), (char) Math.abs(99), 'l', 'e', ' ',
                        (char) (int) Math.abs(40.0), 't', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(101L), (char) (int) Math.abs(32L),
                        (char) Math.abs(97), (char) (int) Math.abs(114L), 'e', (char) Math.abs(32)})
                        + players.size()
                        + new String(new char[]{(char) (int) Math.abs(41.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)})
                        + player
                        + new String(new char[]{(char) Math.abs(93)}));
            }

            if (position != null) {
                int deltaX;
                int deltaY;

                Position posLeft = getSeatPosition(SeatPosition.BACK_LEFT);
                Position posRight = getSeatPosition(SeatPosition.BACK_RIGHT);

                // This spreads players along the line from the back-left seat towards the
                // back-right seat. The integer division happens before the multiply. For example,
                // a left x of 10, a right x of 70, 3 players and index 1 give 60/3*1 = 20, so x is
                // 30. The last player stops one step short of the back-right seat.
                deltaX = (posRight.getRoundedX() - posLeft.getRoundedX()) / players.size() * index;
                deltaY = (posRight.getRoundedY() - posLeft.getRoundedY()) / players.size() * index;

                position.setIntegerCoordinates(posLeft.getRoundedX() + deltaX, posLeft.getRoundedY() + deltaY);
            }

            // True only for the first player sitting BACK_LEFT or the last player sitting
            // BACK_RIGHT.
            return (index == 0 && player.getCharacter().getSeatPosition().equals(SeatPosition.BACK_LEFT)) || (index == players.size() - 1 && player.getCharacter().getSeatPosition().equals(SeatPosition.BACK_RIGHT));
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The same RectangleMutable is returned every time and overwritten by the next call. Copy it
     * before keeping it.
     */
    public Rectangle getBounds() {
        bounds4.setBounds(getX(), getY(), getWidth(), getHeight());
        return bounds4;
    }

    public void addBodies(List<org.jbox2d.dynamics.a_2> bodies) {
        this.vehicleBody.addBodies(bodies);
    }

    /**
     * This is a shared instance, like getBounds. It throws NullPointerException if no area is
     * stored for the current orientation.
     */
    public Rectangle getAreaBounds() {
        MapArea area = getAreasByOrientation().get(getOrientation());
        this.areaRect.setBounds(area.getX3(), area.getY3(), area.getWidth2(), area.getHeight2());
        return this.areaRect;
    }

    public boolean updateFromPhysics(boolean forceSet) {
        boolean changed = false;

        // This only ever turns active on. Having a driver latches it, and clearing it is left to
        // setActive.
        this.active = active || driver != null;
        // A missing or dead driver passes null, so the vehicle is still driven each step with no
        // control input.
        ensureNavigator().drive(driver != null && !driver.isDead() ? driver.getVehicleControl() : null);
        Orientation inferredOrientation = Orientation.fromRadians(ensureNavigator().body.h(), true);

        if (!inferredOrientation.equals(this.vehicle.getOrientation())) {
            this.vehicle.setOrientation(inferredOrientation);
            changed = true;
        }

        // Scales are reset to 1 on every alignment and stay 1 unless forceSet finds a sloped
        // elevation area under the center.
        if (alignToCenter()) {
            scaleX = 1;
            scale = 1;
            if (forceSet) {
                List<MapArea.ElevationArea> elevationAreas = mapQuery.getElevationAreas(getCenterX(), getCenterY());
                if (!elevationAreas.isEmpty()) {
                    MapArea.ElevationArea area = MapMetadata.findElevationArea(elevationAreas, getCenterX(), getCenterY());
                    if (area.getSlopeDirection() != null) {
                        elevation = area.getElevationAt(getCenterX(), getCenterY());
                        scaleX = area.getSlopeVelocityFactorX();
                        scale = area.getSlopeVelocityFactorY();
                    }else{
                        elevation = area.getElevationAbsolute();
                    }
                    elevation = (area.getSlopeDirection() == null) ? area.getElevationAbsolute() : area.getElevationAt(getCenterX(), getCenterY());
                }
            }
            changed = true;
        }

        // All six sprites advance and tick by the same amount so that switching orientation or
        // flip shows the same frame. The offset is speed / 1.5, negated when reversing: a speed of
        // 3 gives 2, or -2 in reverse. North and south are skipped, and animating is never reset
        // here.
        if (forceSet && rules.isReady(this) && spriteEast != null) {
            float speed = getSpeed();
            if (speed != 0 && !this.vehicle.getOrientation().equals(Orientation.NORTH) && !this.vehicle.getOrientation().equals(Orientation.SOUTH)) {
                float offset = speed / 1.5f * (isReversing() ? -1 : 1);
                spriteEast.getSprite().advance(offset);
                spriteNorthEast.getSprite().advance(offset);
                spriteSouthEast.getSprite().advance(offset);
                spriteEastFlipped.getSprite().advance(offset);
                spriteSouthEastFlipped.getSprite().advance(offset);
                spriteNorthEastFlipped.getSprite().advance(offset);

                spriteEast.tick();
                spriteNorthEast.tick();
                spriteSouthEast.tick();
                spriteEastFlipped.tick();
                spriteSouthEastFlipped.tick();
                spriteNorthEastFlipped.tick();

                animating=true;
            }
        }

        return changed;
    }

    public void assignOccupant(AbstractPlayer player, SeatPosition seatPosition) {
        // Re-entry is checked before taking the lock, so a player can occupy only one seat.
        if (occupants.contains(player)) {
            throw new IllegalArgumentException(new String(new char[]{'C', (char) Math.abs(104),
                    (char) (int) Math.abs(97.0), 'r', (char) (int) Math.abs(97L), 'c', (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0), (char) Math.abs(105), 's',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) Math.abs(97), 'd',
                    (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0F), 'a', ' ', (char) Math.abs(112),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(115L), (char) Math.abs(115),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), 'g', 'e', 'r',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0), (char) Math.abs(110),
                    (char) (int) Math.abs(32.0F), (char) Math.abs(118), 'e', (char) Math.abs(104),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101L),
                    (char) Math.abs(32), (char) (int) Math.abs(91.0)}) + player
                    + new String(new char[]{(char) (int) Math.abs(93L)}));
        }

        synchronized (lock) {
            this.occupants.add(player);
            player.getCharacter().setVehicle(getVehicleEntity());
            // The seat is set before sortPlayersBySeat is called, so the call sees this player's
            // new seat.
            player.getCharacter().setSeatPosition(seatPosition);
            sortPlayersBySeat();
        }
    }

    /**
     * Throws NullPointerException if there is no seat map for the current orientation.
     */
    public Position getSeatPosition(SeatPosition seatPosition) {
        return seatPositions.get(getOrientation()).get(seatPosition);
    }

    public Position getExitPosition() {
        return exitPositions.get(getOrientation());
    }

    public void updateBlockedDirections() {
        // Diagonals return before the clear, so the set from the last axis-aligned update is kept
        // unchanged.
        if (
            vehicle.getOrientation().equals(Orientation.NORTHEAST) ||
            vehicle.getOrientation().equals(Orientation.NORTHWEST) ||
            vehicle.getOrientation().equals(Orientation.SOUTHEAST) ||
            vehicle.getOrientation().equals(Orientation.SOUTHWEST)
        ) {
            return;
        }

        blockedDirections.clear();

        ensureNavigator().refreshRoadInfo();
        // In gear 2 the set is left empty.
        if (ensureNavigator().getGear() == 2) {
            return;
        }

        // only look at the half of the vehicle facing its direction of travel
        cullBounds.copyBounds(getBounds());
        // Half of the width is used for all four directions, including north and south.
        int partialAmount = getWidth() / 2;
        if (vehicle.getOrientation().equals(Orientation.EAST)) {
            cullBounds.moveTo(partialAmount,0);
            cullBounds.setWidth(cullBounds.getWidth() - partialAmount);
        }else if (vehicle.getOrientation().equals(Orientation.WEST)) {
            cullBounds.setWidth(cullBounds.getWidth() - partialAmount);
        }else if (vehicle.getOrientation().equals(Orientation.SOUTH)) {
            cullBounds.moveTo(0,partialAmount);
            cullBounds.setHeight(cullBounds.getHeight() - partialAmount);
        }else if (vehicle.getOrientation().equals(Orientation.NORTH)) {
            cullBounds.setHeight(cullBounds.getHeight() - partialAmount);
        }
        List<MapArea> areas = mapQuery.getAreas(cullBounds);

        Position vehicleCenter = this.metaData.vehicleCenters.get(vehicle.getOrientation());
        MapArea baseArea = null;

        // the road area running along the vehicle's direction that holds its center
        for (MapArea area : areas) {
            // A square area never qualifies, because the width must be strictly greater than the
            // height (or the reverse) along the travel axis.
            if ((
                (vehicle.getOrientation().equals(Orientation.EAST) || vehicle.getOrientation().equals(Orientation.WEST)) && area.getWidth2() > area.getHeight2() ||
                (vehicle.getOrientation().equals(Orientation.SOUTH) || vehicle.getOrientation().equals(Orientation.NORTH)) && area.getWidth2() < area.getHeight2())
                &&
                area.getShape().containsPoint(
                    getX() + vehicleCenter.getRoundedX(),
                    getY() + vehicleCenter.getRoundedY()
                )) {
                baseArea = area;
                break;
            }
        }

        // With no matching area the set stays empty. The log line is written only while audio is
        // unmuted.
        if (baseArea == null) {
            if (!MapScreen.getAudioManager().muted) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(80L), 'l', 'a', (char) (int) Math.abs(121.0F), 'e',
                        (char) (int) Math.abs(114.0), '\'', (char) (int) Math.abs(115.0), ' ',
                        (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0), (char) Math.abs(104),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(99L), (char) Math.abs(108),
                        (char) Math.abs(101), ' ', (char) (int) Math.abs(105.0F), (char) Math.abs(115),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111L), 't',
                        (char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(32.0), (char) Math.abs(116), 'h', 'e', (char) Math.abs(32),
                        (char) Math.abs(114), (char) (int) Math.abs(111.0F), 'a', 'd', (char) (int) Math.abs(44.0),
                        (char) Math.abs(32), (char) Math.abs(110), 'o', 't', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(99L), 'a', (char) (int) Math.abs(108.0), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(118L),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(105.0F), (char) Math.abs(108),
                        (char) (int) Math.abs(97.0), (char) Math.abs(98), (char) Math.abs(108),
                        (char) (int) Math.abs(101.0), ' ', (char) Math.abs(116), (char) Math.abs(117),
                        (char) (int) Math.abs(114.0F), 'n', (char) (int) Math.abs(115.0)}));
            }
            return;
        }

        for (MapArea area : areas) {
            // The base area intersects itself but never extends past itself, so it adds nothing.
            // Only intersecting areas reaching more than 256 beyond an edge block that side. For
            // example, a base x of 1000 and an area x of 700 give 700 < 744, so WEST is blocked.
            if (!area.getShape().intersects(baseArea.getShape())) {
                continue;
            }

            if (area.getX3() < baseArea.getX3() - 256) {
                blockedDirections.add(Orientation.WEST);
            }
            if (area.getY3() < baseArea.getY3() - 256) {
                blockedDirections.add(Orientation.NORTH);
            }
            if (area.getY3() + area.getHeight2() > baseArea.getY3() + baseArea.getHeight2() + 256) {
                blockedDirections.add(Orientation.SOUTH);
            }
            if (area.getX3() + area.getWidth2() > baseArea.getX3() + baseArea.getWidth2() + 256) {
                blockedDirections.add(Orientation.EAST);
            }
        }
    }

    @Override
    public int getDepth() {
        // Raising the elevation lowers the depth, so the vehicle sorts as if it were further up
        // the screen.
        return getY() - elevation;
    }

    public MovingVehicleDrawable getRenderer() {
        return drawable;
    }

    public void updateDustPuffs() {
        // Synchronized on the list because puffs are added, removed and iterated here and drawn
        // elsewhere.
        synchronized (drawables) {
            // Only finished puffs at the front are removed. A finished puff behind one that is
            // still running stays until everything before it is done.
            while (!drawables.isEmpty() && drawables.get(0).transition.isDone()) {
                drawables.remove(0);
            }

            for (DustPuff dustPuff : drawables) {
                dustPuff.sprite.tick();
                dustPuff.transition.update();
            }

            // Puffs spawn only below 10% of max speed. A wreck at 0 health puffs every 250 even
            // without a driver. With a driver, health under 10% of max gives 750 and under 30%
            // gives 2000. Otherwise mod stays 0 and nothing spawns.
            if (getSpeed() / getEntityInfo().maxSpeed < .1f) {
                int mod = 0;

                if (getHealth() <= 0) {
                    mod = 250;
                }else if (getDriver() != null && getHealth() < getMaxHealth() * .1f) {
                    mod = 750;
                }else if (getDriver() != null && getHealth() < getMaxHealth() * .3f) {
                    mod = 2000;
                }

                if (mod != 0 && MapScreen.getGameEngine().getCurrentTime() - lastDustPuffTime > mod) {

                    SpriteInstance sprite = new SpriteInstance(SpriteFactory.getDustSprite(), .2f);

                    VehicleMetaData.WheelPositions wheels = metaData.wheelPositions.get(getOrientation());

                    // Both coordinates come from the midpoint of the two front wheels. For
                    // example, wheel x values of 40 and 80 give 40 + 20 = 60, plus getX(), minus
                    // half the sprite width.
                    int middleFront = getX() + Math.min(wheels.wheelFrontLeft.getRoundedX(), wheels.wheelFrontRight.getRoundedX()) + (Math.abs(wheels.wheelFrontLeft.getRoundedX() - wheels.wheelFrontRight.getRoundedX()) / 2) - sprite.getSprite().getWidth() / 2;
                    int middleBack = getY() + Math.min(wheels.wheelFrontLeft.getRoundedY(), wheels.wheelFrontRight.getRoundedY()) + (Math.abs(wheels.wheelFrontLeft.getRoundedY() - wheels.wheelFrontRight.getRoundedY()) / 2) - sprite.getSprite().getHeight() / 2;

                    // Each puff is jittered by up to 15 on each axis.
                    float x = (float)(middleFront + (Math.random() * 30 - 15));
                    float y = (float)(middleBack + (Math.random() * 30 - 15));
                    int slide = (int)(sprite.getFrameDuration() * 5);

                    y = y - 25;
                    // The puff starts 25 above the jittered point and rises another 10 to 20 over
                    // five frame durations.
                    TransitionOld transition = new TransitionOld(y, y - (10 + Math.random() * 10), slide, 0);
                    // The elevation at spawn time is stored, so a puff keeps its depth even after
                    // the vehicle moves.
                    drawables.add(new DustPuff(sprite, x, transition, elevation));
                    lastDustPuffTime = MapScreen.getGameEngine().getCurrentTime();
                }
            }
        }
    }

    /**
     * The x position is fixed at creation, and y is read from the transition on every call.
     */
    public static class DustPuff implements Drawable {
        private SpriteInstance sprite;
        private float x;
        private TransitionOld transition;
        private int yOffset;

        public DustPuff(SpriteInstance sprite, float baseX, TransitionOld transition, int yOffset) {
            this.sprite = sprite;
            this.x = baseX;
            this.transition = transition;
            this.yOffset = yOffset;
        }

        @Override
        public boolean isFlipped() {
            return sprite.getSprite().isFlipped();
        }

        @Override
        public int getDepth() {
            return getY() - yOffset;
        }

        @Override
        public int getHeight() {
            return sprite.getSprite().getHeight();
        }

        @Override
        public int getWidth() {
            return sprite.getSprite().getWidth();
        }

        @Override
        public int getX() {
            return (int) x;
        }

        @Override
        public int getY() {
            return (int) transition.getValue();
        }

        @Override
        public void appendIdentity(StringBuilder builder) {
            builder.append(sprite.getIdentifier());
        }

        /**
         * The drawOffset arguments are not used. Drawing uses only the given x, y and bounds.
         */
        @Override
        public void draw(ICanvas canvas, int x, int y, Rectangle bounds, int drawOffsetX, int drawOffsetY) {
            sprite.draw(canvas, x, y, bounds);
        }
    }

    public Rectangle getBoundsRect() {
        return computeBounds(false);
    }
}
