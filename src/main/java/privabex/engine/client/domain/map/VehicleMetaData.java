/*
 * Serializable per-vehicle-type data whose geometry is mostly stored per Orientation in maps:
 * wheel, door and weapon positions, lights, centres, footprints, effects, body damage and wheel
 * rims. Nested classes are plain holders with public fields, filled by direct assignment after the
 * deprecated no-argument constructors. The static helpers mirror shapes horizontally inside an
 * image WIDTH pixels wide and test fixed orientation pairs.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.geometry.AffineTransform;
import privabex.engine.client.domain.geometry.Ellipse;
import privabex.engine.client.domain.geometry.Polygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;

public class VehicleMetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Image width used by the mirroring helpers; the mirror axis sits at WIDTH / 2 = 128.
     */
    public static final int WIDTH = 256;

    public enum VehicleBodyDamageArea {
        GENERAL, FRONT, REAR, LEFT, RIGHT;

        @SuppressWarnings("IfCanBeSwitch")
        public VehicleBodyDamageArea opposite() {
            if (this.equals(FRONT)) {
                return null;
            } else if (this.equals(REAR)) {
                return null;
            } else if (this.equals(LEFT)) {
                return RIGHT;
            } else if (this.equals(RIGHT)) {
                return LEFT;
            }
            // The message joins fixed character-array text with the constant's name; it is only
            // reached for GENERAL.
            throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(77.0), 'i',
                    (char) (int) Math.abs(114.0F), 'r', (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(102L), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(97.0), (char) Math.abs(114), 'e', 'a', (char) Math.abs(32)}) + this
                    + new String(new char[]{' ', 'n', (char) (int) Math.abs(111L), 't', (char) Math.abs(32),
                    (char) Math.abs(105), 'm', 'p', (char) (int) Math.abs(108.0F), (char) Math.abs(101),
                    (char) Math.abs(109), (char) (int) Math.abs(101.0F), (char) Math.abs(110),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F)}));
        }
    }

    /**
     * Holder for one body damage region: the orientation it applies to, a damage level, a
     * VehicleBodyDamageArea and its outline shape.
     */
    public static class VehicleBodyDamageAreaMetadata implements Serializable {
        private static final long serialVersionUID = 1L;

        public Orientation orientation;
        public VehicleBodyDamageLevel damageLevel;
        public VehicleBodyDamageArea area;
        public Shape shape;

        @Deprecated
        public VehicleBodyDamageAreaMetadata() {
        }
    }

    /**
     * Built in one of two ways: from an explicit shape plus an affine transform, or from a custom
     * deformation that supplies its own shape. The constructor used decides which fields stay
     * null.
     */
    public static class VehicleDamageAreaTransformationMetadata implements Serializable {
        private static final long serialVersionUID = 1L;

        public Orientation orientation;
        public AffineTransform transform;
        private Shape shape;

        private MapArea.DamagableAreaCustomDeformation customDamageArea;

        public MapArea.DamagableAreaCustomDeformation getCustomDamageArea() {
            return customDamageArea;
        }

        public Shape getShape() {
            // Prefers the explicit shape and otherwise asks the custom deformation. If both are
            // null, as after the no-argument constructor with no assignment, this throws
            // NullPointerException.
            return shape == null ? customDamageArea.getShape() : shape;
        }

        @Deprecated
        public VehicleDamageAreaTransformationMetadata() {
        }

        public VehicleDamageAreaTransformationMetadata(Orientation orientation, Shape shape, AffineTransform transform) {
            this.orientation = orientation;
            this.shape = shape;
            this.transform = transform;
        }

        /**
         * Leaves shape and transform null, so getShape always goes through customDamageArea for
         * objects built here.
         */
        public VehicleDamageAreaTransformationMetadata(Orientation orientation, MapArea.DamagableAreaCustomDeformation customDamageArea) {
            this.orientation = orientation;
            this.customDamageArea = customDamageArea;
        }
    }

    public static class VehicleDamageAreaMetadata implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The element class does not override equals or hashCode, so the set keeps every distinct
         * instance even when their fields match.
         */
        public Set<VehicleDamageAreaTransformationMetadata> transformations = new HashSet<>();

        public MapArea.DamagableArea area;

        public Orientation orientation;

        public boolean isHorizontal;

        @Deprecated
        public VehicleDamageAreaMetadata() {
        }
    }

    /**
     * Four positions, one per corner; the same type is reused for doorPositions and
     * weaponPositions.
     */
    public static class WheelPositions implements Serializable {
        private static final long serialVersionUID = 1L;

        public Position wheelRearLeft;
        public Position wheelRearRight;
        public Position wheelFrontLeft;
        public Position wheelFrontRight;

        @Deprecated
        public WheelPositions() {
        }

        @Override
        public String toString() {
            // Concatenates character-array labels with the four positions in the order front left,
            // front right, rear left, rear right. A null position appears as the text null through
            // string concatenation.
            return new String(new char[]{'F', (char) Math.abs(114), 'o', (char) (int) Math.abs(110L), 't',
                    (char) (int) Math.abs(32L), 'l', (char) (int) Math.abs(101.0F), 'f', 't',
                    (char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32.0F)}) + wheelFrontLeft
                    + new String(new char[]{',', ' ', 'f', (char) (int) Math.abs(114.0), 'o', 'n', (char) Math.abs(116),
                    (char) (int) Math.abs(32L), (char) Math.abs(114), 'i', (char) (int) Math.abs(103.0), 'h',
                    (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) Math.abs(61), (char) Math.abs(32)})
                    + wheelFrontRight + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
                    'r', (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(102.0F), 't', (char) Math.abs(32), (char) (int) Math.abs(61L), ' '})
                    + wheelRearLeft + new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32), 'r', 'e',
                    'a', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(105.0), 'g', (char) (int) Math.abs(104L), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0F)})
                    + wheelRearRight + new String(new char[0]);
        }
    }

    /**
     * Outline shapes for headlights, blinkers and two light bar colours, one set per orientation
     * in lightPositions.
     */
    public static class WheelLights implements Serializable {
        private static final long serialVersionUID = 1L;

        public Shape lightFrontLeft;
        public Shape lightFrontRight;
        public Shape lightRearLeft;
        public Shape lightRearRight;
        public Shape blinkerFrontLeft;
        public Shape blinkerFrontRight;
        public Shape blinkerRearLeft;
        public Shape blinkerRearRight;
        public Shape policeLightbarRed;
        public Shape policeLightbarBlue;
    }

    public VehicleType type;
    public Map<Orientation, WheelPositions> wheelPositions = new HashMap<>();
    public Map<Orientation, WheelPositions> doorPositions = new HashMap<>();
    public Map<Orientation, WheelLights> lightPositions = new HashMap<>();
    public Map<Orientation, WheelPositions> weaponPositions = new HashMap<>();
    public Map<Orientation, Position> vehicleCenters = new HashMap<>();
    /**
     * Like transformations, this is a HashSet of a class without equals or hashCode, so membership
     * is by object identity.
     */
    public Set<VehicleDamageAreaMetadata> damageAreas = new HashSet<>();

    public Map<Orientation, Shape> blockingFootprints = new HashMap<>();
    public Map<Orientation, Shape> outOfBounds = new HashMap<>();

    public Map<Orientation, List<MapArea.DamagableArea>> effects = new HashMap<>();
    public Map<Orientation, List<VehicleBodyDamageAreaMetadata>> bodyDamage = new HashMap<>();
    public Map<Orientation, List<Ellipse>> wheelRims = new HashMap<>();
    public int[] colorKeyRGB;

    /**
     * Transient fields are skipped by Java serialization, so after deserialization they are null
     * until set again.
     */
    public transient Rectangle wheelRimImage;
    // The position of the vehicle image within the SVG
    public transient Position imageAreaPositionInSVG;

    public int widthHorizontalPX;

    // True only for the specific orientation pairs checked below
    public static boolean isAdjacentOrientation(Orientation first, Orientation second) {
        // Since && binds tighter than ||, this is three groups keyed on the first argument. The
        // relation is not symmetric: (NORTH, SOUTHEAST) gives true, while (SOUTHEAST, NORTH) and
        // any call with WEST first give false.
        return first.equals(Orientation.EAST) && (second.equals(Orientation.NORTH) || second.equals(Orientation.SOUTH))
                || first.equals(Orientation.NORTH) && (second.equals(Orientation.EAST) || second.equals(Orientation.SOUTHEAST) || second.equals(Orientation.SOUTH))
                || first.equals(Orientation.SOUTH) && (second.equals(Orientation.EAST) || second.equals(Orientation.NORTHEAST) || second.equals(Orientation.NORTH));
    }

    /**
     * Each x becomes x - (x - 128) * 2 = 256 - x; for example 100 maps to 156 and 128 stays put. Y
     * is unchanged and point order is kept, which reverses the polygon's winding direction.
     */
    private static Polygon mirrorPolygon(Polygon polygon) {
        Shape.Point[] mirrored = new Shape.Point[polygon.getPoints().length];
        for (int i = 0; i < polygon.getPoints().length; i++) {
            Shape.Point origin = polygon.getPoints()[i];
            mirrored[i] = new Shape.Point(origin.getRawX() - (origin.getRawX() - WIDTH / 2) * 2, origin.getRawY());
        }

        Polygon polygonMirrored = new Polygon(mirrored);
        polygonMirrored.withOffset(polygon.getOffset());
        return polygonMirrored;
    }

    // Mirrors horizontally around the image centre; other shape types give null
    public static Shape mirrorShape(Shape shape) {
        if (shape instanceof Rectangle) {
            return shape.translated(-2 * (shape.getMaxX() - (WIDTH / 2)) - shape.getMinY(), 0);
        } else if (shape instanceof Polygon) {
            return mirrorPolygon((Polygon) shape);
        } else {
            return null;
        }
    }
}
