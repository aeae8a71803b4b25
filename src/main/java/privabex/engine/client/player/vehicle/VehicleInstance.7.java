package privabex.engine.client.player.vehicle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jbox2d.dynamics.contacts.d_2;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.geometry.Polygon;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.physics.VehicleBody;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ThrowableFormatter;
import privabex.engine.client.dispatch.WorkerProxyRef;

/**
 * Runtime state of one placed vehicle: its lazily created physics body, occupants, damage tracking
 * and the skidmarks and dust puffs it leaves. Two separate monitors are used: lock guards the
 * occupant set, stateLock guards creation of the body.
 */
public class VehicleInstance implements CharacterPopup.Anchor,
                                        privabex.engine.client.physics.MapPhysics.CollisionListener,
                                        privabex.engine.client.pathfinding.ObstacleGrid.ShapeKey {

    /**
     * Static, so one canvas is shared by every vehicle instance.
     */
    private static ICanvas canvas;

    private Vehicle vehicle;
    private int health;
    private boolean active;
    /**
     * Reused buffer that alignToCenter fills from the physics body; it holds the body position,
     * not the vehicle's top-left position.
     */
    private Position position = new Position(0, 0);
    private long lastUpdateTime;

    private Map<Orientation, MapArea> areasByOrientation = new HashMap<Orientation, MapArea>();
    private VehicleBody vehicleBody;
    private d_2 physicsBody;
    private Set<AbstractPlayer> occupants = new HashSet<AbstractPlayer>();
    private List<Skidmark> skidmarks2 = new ArrayList<Skidmark>();
    private BodyDamageTracker damageState;
    /**
     * Guards occupants; code that changes seating should hold this monitor so seat sorting sees a
     * consistent set.
     */
    private Object lock = new Object();
    /**
     * Used only to make lazy creation of vehicleBody happen once.
     */
    private Object stateLock = new Object();
    private RectangleMutable bounds4 = new RectangleMutable();
    private List<DustPuff> dustPuffs = new ArrayList<DustPuff>();
    private List<Skidmark> newSkidmarks = new ArrayList<Skidmark>();

    /**
     * Creates the physics body on first use and places it at the vehicle's stored position and
     * orientation. The null check is repeated inside stateLock so two threads racing here build
     * only one body.
     */
    private VehicleBody ensureNavigator() {
        if (vehicleBody == null) {
            synchronized (stateLock) {
                if (vehicleBody == null) {
                    // The check only logs a warning; the body is created whatever the result.
                    if (!MapScreen.getInstance().isAreaOccupied(getBounds(), true)) {
                        Log.warn(new ThrowableFormatter().format(new RuntimeException(new String(new char[]{(char) (int) Math.abs(40L), (char) Math.abs(87),
                                (char) (int) Math.abs(97L), (char) Math.abs(114), (char) (int) Math.abs(110.0),
                                (char) Math.abs(105), (char) (int) Math.abs(110L), (char) Math.abs(103),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L),
                                'l', (char) Math.abs(121), (char) (int) Math.abs(41.0F), (char) (int) Math.abs(32.0F),
                                (char) Math.abs(66), 'o', (char) (int) Math.abs(120.0F), (char) (int) Math.abs(50L),
                                (char) (int) Math.abs(68.0F), (char) (int) Math.abs(32.0F), 'c',
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0), ' ',
                                (char) (int) Math.abs(105.0), 's', (char) Math.abs(32), 'b', 'e',
                                (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0), ' ',
                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), 'e', 'd', ' ',
                                (char) (int) Math.abs(102L), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0F),
                                'e', 'h', 'i', (char) (int) Math.abs(99.0), (char) Math.abs(108), 'e',
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0), (char) Math.abs(117),
                                (char) Math.abs(116), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(32.0), 'o', 'f', (char) (int) Math.abs(32L), 'm',
                                (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(112.0), (char) (int) Math.abs(32L), (char) Math.abs(118),
                                (char) (int) Math.abs(105L), (char) Math.abs(101), 'w', (char) Math.abs(112),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L),
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(44L), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(91.0F)}) + this + new String(new char[]{(char) Math.abs(93)}))));
                    }
                    // Body construction is serialized with any other code holding the
                    // WorkerProxyRef.proxyClass monitor.
                    synchronized (WorkerProxyRef.proxyClass) {
                        vehicleBody = new VehicleBody(getEntityInfo(), MapScreen.getInstance().getGameState(), 10, 10, this);
                    }
                    // The update clock starts when the body exists, so the first elapsed-time step
                    // is measured from creation.
                    lastUpdateTime = System.currentTimeMillis();
                    // vehicleBody is already assigned here, so a call from setPlacement back into
                    // this method returns the new body instead of building another.
                    setPlacement(vehicle.getPositionX(), vehicle.getPositionY(), vehicle.getOrientation());
                }
            }
        }
        return vehicleBody;
    }

    /**
     * Horizontal surfaces are never blocked. Other surfaces are blocked only when the viewing
     * orientation is adjacent to the surface's own vehicle orientation.
     */
    private static boolean isBlockedFrom(DamagableAreaVehicle area, Orientation orientation) {
        return !area.horizontalSurface && VehicleMetaData.isAdjacentOrientation(area.vehicleOrientation, orientation);
    }

    /**
     * Returns the leftmost point (smallest X); on a tie the first such point wins. The shape must
     * be a Polygon or the cast fails, and an empty point array gives null.
     */
    private Shape.Point minPoint(Shape shape) {
        Shape.Point minPoint = null;
        Shape.Point[] points = ((Polygon) shape).getPoints();
        for (Shape.Point point : points) {
            if (minPoint == null) {
                minPoint = point;
            } else if (minPoint.getX() > point.getX()) {
                minPoint = point;
            }
        }
        return minPoint;
    }

    /**
     * Moves the vehicle's stored position to match the physics body. Returns false without
     * touching the body when inactive, and true only when the stored position changed.
     */
    private boolean alignToCenter() {
        if (!active) {
            return false;
        }
        ensureNavigator().writePosition(position);
        // The body reports the vehicle's center, so the per-orientation center offset is
        // subtracted. Example: body at (120, 80) with center (20, 10) gives vehicle position (100,
        // 70). An orientation with no center entry fails with a NullPointerException.
        Position center = getMetaData().vehicleCenters.get(getOrientation());
        int newPositionX = position.getRoundedX() - center.getRoundedX();
        int newPositionY = position.getRoundedY() - center.getRoundedY();

        // Writes only on change, so callers can use the result to detect movement.
        if (newPositionX != vehicle.getPositionX() || newPositionY != vehicle.getPositionY()) {
            vehicle.getPosition().setIntegerCoordinates(newPositionX, newPositionY);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Point halfway between p1 and p2. Example: (10, 4) and (30, 20) give (20, 12).
     */
    private Position midpoint(Shape.Point p1, Shape.Point p2) {
        return new Position(p1.getX() + (p2.getX() - p1.getX()) / 2, p1.getY() + (p2.getY() - p1.getY()) / 2);
    }

    /**
     * Location on the current orientation's outline where damage to the given body area is shown.
     * The result is in shape coordinates without the shape's offset. An orientation missing from
     * areasByOrientation fails with a NullPointerException.
     */
    private Position damagePosition(VehicleMetaData.VehicleBodyDamageArea area) {
        Orientation orientation = getOrientation();
        // This local shadows the position field, which is not changed here.
        Position position = null;
        Shape shape = areasByOrientation.get(orientation).getShape();
        Shape.Offset currentOffset = shape.getOffset();
        try {
            // coordinates are read without the shape's offset, which is restored afterwards
            shape.withOffset(null);
            // The four straight orientations take points from combinations of the shape's min and
            // max values. The diagonal ones take midpoints between extreme outline points.
            if (orientation.equals(Orientation.NORTH)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY());
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY() + shape.getMinX());
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    position = new Position(shape.getMaxX(), shape.getMaxY() + shape.getMinX()/2);
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY(), shape.getMaxY() + shape.getMinX()/2);
                }
            } else if (orientation.equals(Orientation.NORTHEAST)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    Shape.Point bottomPoint = findBottommostPoint(shape);
                    Shape.Point topPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(bottomPoint, topPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    Shape.Point maxPoint = findFurthestPoint(shape);
                    Shape.Point minPoint = minPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    Shape.Point minPoint = minPoint(shape);
                    Shape.Point maxPoint = findBottommostPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    Shape.Point maxPoint = findFurthestPoint(shape);
                    Shape.Point minPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                }
            } else if (orientation.equals(Orientation.EAST)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY(), shape.getMaxY() + shape.getMinX()/2);
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    position = new Position(shape.getMaxX(), shape.getMaxY() + shape.getMinX()/2);
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY());
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY() + shape.getMinX());
                }
            } else if (orientation.equals(Orientation.SOUTHEAST)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    Shape.Point minPoint = findTopmostPoint(shape);
                    Shape.Point maxPoint = findFurthestPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    Shape.Point maxPoint = minPoint(shape);
                    Shape.Point minPoint = findBottommostPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    Shape.Point maxPoint = findBottommostPoint(shape);
                    Shape.Point minPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    Shape.Point minPoint = minPoint(shape);
                    Shape.Point maxPoint = findFurthestPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                }
            } else if (orientation.equals(Orientation.SOUTH)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY() + shape.getMinX());
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY());
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY(), shape.getMaxY() + shape.getMinX()/2);
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    position = new Position(shape.getMaxX(), shape.getMaxY() + shape.getMinX() / 2);
                }
            } else if (orientation.equals(Orientation.SOUTHWEST)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    Shape.Point maxPoint = minPoint(shape);
                    Shape.Point minPoint = findFurthestPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    Shape.Point minPoint = findBottommostPoint(shape);
                    Shape.Point maxPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    Shape.Point maxPoint = findFurthestPoint(shape);
                    Shape.Point minPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    Shape.Point maxPoint = minPoint(shape);
                    Shape.Point minPoint = findBottommostPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                }
            } else if (orientation.equals(Orientation.WEST)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    position = new Position(shape.getMaxX(), shape.getMaxY() + shape.getMinX() / 2);
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    position = new Position(shape.getMaxX() + shape.getMinY(), shape.getMaxY() + shape.getMinX()/2);
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY() + shape.getMinX());
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY());
                }
            } else if (orientation.equals(Orientation.NORTHWEST)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    Shape.Point maxPoint = minPoint(shape);
                    Shape.Point minPoint = findBottommostPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    Shape.Point maxPoint = findFurthestPoint(shape);
                    Shape.Point minPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    Shape.Point maxPoint = minPoint(shape);
                    Shape.Point minPoint = findFurthestPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    Shape.Point minPoint = findBottommostPoint(shape);
                    Shape.Point maxPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                }
            }

            // Reached only for an orientation or area not covered above. The finally block still
            // restores the offset when this throws.
            if (position == null) {
                throw new UnsupportedOperationException(new String(new char[]{'G', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0F),
                        (char) Math.abs(98), 'r', 'e', (char) Math.abs(97), (char) (int) Math.abs(107.0),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(32L), 'p', (char) (int) Math.abs(111L), 's', 'i',
                        (char) (int) Math.abs(116.0), 'i', 'o', 'n', (char) (int) Math.abs(32L), 'n',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(105.0F), 'm', (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0),
                        (char) Math.abs(101), (char) Math.abs(109), 'e', (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(32L),
                        (char) Math.abs(102), (char) Math.abs(111), 'r', ' ', (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0), ' '})
                        + area
                        + new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0), (char) Math.abs(118), 'e', 'h',
                        (char) Math.abs(105), (char) (int) Math.abs(99L), (char) Math.abs(108), (char) Math.abs(101),
                        ' ', (char) Math.abs(111), 'r', 'i', (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F),
                        (char) Math.abs(116), (char) (int) Math.abs(97.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(32.0F)})
                        + orientation + new String(new char[0]));
            }
        } finally {
            // Runs even when an exception is thrown, so the shared shape never keeps a null
            // offset.
            shape.withOffset(currentOffset);
        }
        return position;
    }

    /**
     * Health is derived from the damage tracker's remaining total, not from the health field.
     */
    public int getHealth() {
        return damageState.getTotalRemaining();
    }

    /**
     * Detaches a player from this vehicle while holding lock.
     */
    public void removePlayer(AbstractPlayer player) {
        synchronized (lock) {
            // A player who was not an occupant is only logged. The character's vehicle and seat
            // are still cleared, so a repeated call leaves the character detached.
            if (!occupants.remove(player)) {
                PrivabexEngineCoreLoader.logMessage(new String(new char[]{'P', 'a', (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0), (char) Math.abs(110), 'g', 'e',
                        (char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) Math.abs(119),
                        (char) (int) Math.abs(97L), (char) Math.abs(115), (char) (int) Math.abs(32L), 'n',
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), 'r',
                        'e', 'm', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(118.0F),
                        (char) (int) Math.abs(101.0F), (char) Math.abs(100), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(32.0F), (char) Math.abs(118),
                        (char) (int) Math.abs(101.0F), 'h', 'i', (char) (int) Math.abs(99.0), (char) Math.abs(108), 'e',
                        ' ', '(', (char) (int) Math.abs(110.0), 'o', (char) (int) Math.abs(116.0F), ' ',
                        (char) Math.abs(102), (char) (int) Math.abs(111.0), 'u', (char) Math.abs(110), 'd', ')',
                        (char) (int) Math.abs(32L), (char) Math.abs(91)}) + player
                        + new String(new char[]{(char) (int) Math.abs(93.0), ',', ' ', (char) (int) Math.abs(118L), 'e',
                        'h', (char) Math.abs(105), (char) (int) Math.abs(99L), (char) Math.abs(108),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L), ' ', '['})
                        + this + new String(new char[]{(char) (int) Math.abs(93.0)}));
            }
            player.getCharacter().setVehicle(null);
            player.getCharacter().setVehicleSeat(null);
            // Re-sorted after removal so seat order reflects only the remaining occupants.
            sortPlayersBySeat();
        }
    }

    public int getMass() {
        return getEntityInfo().lifetime;
    }

}
