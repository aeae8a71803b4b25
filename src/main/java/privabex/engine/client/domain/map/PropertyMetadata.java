/*
 * Holds the layout data for one property image on the map: its type, orientation, footprint and
 * image area, driveway and entrance points, icon and sign positions, typed map areas and parking
 * slots. getImageKey combines the type's category, variation and level with the orientation into
 * one key, and getImagePath builds on that key, so both need type and orientation to be set first.
 * Parking slots are looked up by their number, and the nested PowerPoleType offers two fixed pole
 * layouts, each with an image, a size, a footprint and two cable points.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.Rectangle;

public class PropertyMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared constant of 1250 wide by 1100 high; Size has only getters for its private fields, so
     * this one instance is not changed through its shown methods.
     */
    public final static Size MAX_SIZE_FOOTPRINT = new Size(1250, 1100);

    /**
     * Pole layout for this property, such as PowerPoleType.VERTICAL or HORIZONTAL; it is null
     * until something sets it.
     */
    public PowerPoleType powerpoleType;

    /**
     * orientation is part of getImageKey, so it selects the image; orientationSecondary is not
     * read by any method in this class.
     */
    public Orientation orientation;
    public Orientation orientationSecondary;

    public Rectangle footprint;
    public Size imagearea;
    public Rectangle driveway;
    public Position entrance;
    public Position entranceStagingPosition;

    public Position powerpoleFootprint;

    public Position saleSign;

    /**
     * Lists start empty rather than null, so a fresh instance can be iterated at once; Java
     * deserialization replaces them with the stored lists.
     */
    public List<Position> iconPositions = new ArrayList<>();

    public List<MapArea> outOfBoundsAreas = new ArrayList<>();
    public List<MapArea.BlockingFootprintArea> blockingFootprintAreas = new ArrayList<>();
    public List<MapArea.DamagableArea> damagableAreas = new ArrayList<>();
    public List<MapArea.CoverArea> coverAreas = new ArrayList<>();
    public List<MapArea.ClippingArea> clippingAreas = new ArrayList<>();

    /**
     * getParkingSlot searches this list in order.
     */
    public List<ParkingSlot> parkingSlots = new ArrayList<>();

    public PropertyType type;
    /**
     * Marked transient, so Java serialization skips it and it is null after deserializing;
     * toString also leaves it out.
     */
    public transient Position imageAreaPositionInSVG;

    @Deprecated
    public PropertyMetadata() {
    }

    /**
     * Concatenates a fixed leading text, the image key, a one-character separator, the image key
     * again and a fixed ending. The key is therefore computed twice per call, and each key maps to
     * exactly one path. A null type or orientation throws NullPointerException through
     * getImageKey.
     */
    public String getImagePath() {
        return new String(new char[] { (char) Math.abs(47), (char) Math.abs(103), (char) Math.abs(102), (char) Math.abs(120),
                (char) Math.abs(47), (char) Math.abs(112), (char) Math.abs(114), (char) Math.abs(111), (char) Math.abs(112),
                (char) Math.abs(101), (char) Math.abs(114), (char) Math.abs(116), (char) Math.abs(105), (char) Math.abs(101),
                (char) Math.abs(115), (char) Math.abs(47) }) + getImageKey()
                + new String(new char[] { (char) Math.abs(47) })
                + getImageKey() + new String(new char[] { (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110),
                        (char) Math.abs(103) });
    }

    /**
     * Joins four parts with the same one-character separator: the category enum name, the
     * variation number, the level number and the orientation enum name. Both enum names are
     * lower-cased with Locale.ENGLISH, so the key does not change with the default locale, for
     * example the Turkish dotless i. A null type or orientation throws NullPointerException.
     */
    public String getImageKey() {
        return (type.getCategory().name().toLowerCase(Locale.ENGLISH))
                + new String(new char[] { (char) Math.abs(95) })
                + type.getVariation().getNumber()
                + new String(new char[] { (char) Math.abs(95) })
                + type.getLevel().getNumber()
                + new String(new char[] { (char) Math.abs(95) })
                + orientation.name().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns the first slot in list order whose number matches, so when numbers repeat, the later
     * slots are never returned. It reads the private number field directly, which Java allows from
     * the enclosing class. An empty list or no match throws IllegalArgumentException, and its
     * message includes the requested number and the list size.
     */
    public ParkingSlot getParkingSlot(int number) {
        for (ParkingSlot parkingSlot : parkingSlots)
            if (parkingSlot.number == number)
                return parkingSlot;
        throw new IllegalArgumentException(new String(new char[] { (char) Math.abs(78), (char) Math.abs(111), (char) Math.abs(32),
                (char) Math.abs(112), (char) Math.abs(97), (char) Math.abs(114), (char) Math.abs(107), (char) Math.abs(105),
                (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(32), (char) Math.abs(115), (char) Math.abs(108),
                (char) Math.abs(111), (char) Math.abs(116), (char) Math.abs(32), (char) Math.abs(102), (char) Math.abs(111),
                (char) Math.abs(117), (char) Math.abs(110), (char) Math.abs(100), (char) Math.abs(32), (char) Math.abs(119),
                (char) Math.abs(105), (char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(32), (char) Math.abs(110),
                (char) Math.abs(117), (char) Math.abs(109), (char) Math.abs(98), (char) Math.abs(101), (char) Math.abs(114),
                (char) Math.abs(32) })
                + number + new String(new char[] { (char) Math.abs(32), (char) Math.abs(40), (char) Math.abs(116),
                        (char) Math.abs(111), (char) Math.abs(116), (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(32),
                        (char) Math.abs(61), (char) Math.abs(32) })
                + parkingSlots.size() + new String(new char[] { (char) Math.abs(41) }));
    }

    public PropertyType getType() {
        return type;
    }

    /**
     * Shows type, orientation, footprint and image area, each after its own label, and leaves the
     * other fields out. Null values print as the text null instead of failing, because string
     * concatenation converts them.
     */
    @Override
    public String toString() {
        return new String(new char[]{'t', (char) (int) Math.abs(121L), (char) (int) Math.abs(112.0F), 'e',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0F), (char) Math.abs(32)}) + type
                + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(105.0), 'e', 'n', (char) Math.abs(116),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), (char) Math.abs(105),
                (char) (int) Math.abs(111L), 'n', ' ', (char) Math.abs(61), (char) (int) Math.abs(32L)}) + orientation
                + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(102L), 'o', (char) Math.abs(111), (char) (int) Math.abs(116L),
                (char) (int) Math.abs(112L), (char) Math.abs(114), 'i', 'n', (char) (int) Math.abs(116.0F),
                (char) Math.abs(32), (char) (int) Math.abs(61L), ' '}) + footprint
                + new String(new char[]{(char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(105.0F), 'm',
                (char) Math.abs(97), (char) (int) Math.abs(103L), 'e', (char) Math.abs(32), 'a',
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(32.0F), 's',
                (char) Math.abs(105), 'z', (char) Math.abs(101), ' ', (char) Math.abs(61), ' '}) + imagearea;
    }

    /**
     * One numbered parking place with an orientation and a centre point. Nothing in this class
     * sets the private fields after the no-arg constructor, so they stay 0 and null unless
     * deserialization restores them.
     */
    public static class ParkingSlot implements Serializable {

        private static final long serialVersionUID = 1L;

        private int number;
        private Orientation orientation;
        private Position positionCenter;

        @Deprecated
        public ParkingSlot() {
        }

        public int getNumber() {
            return number;
        }

        public Orientation getOrientation() {
            return orientation;
        }

        public Position getPositionCenter() {
            return positionCenter;
        }

    }

    /**
     * One pole graphic: an image path, the size of its image area, a footprint point and two cable
     * connection points.
     */
    public static class PowerPoleType implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Vertical pole: 12 wide by 42 high, with the footprint at (6, 38) near the bottom and
         * cable points at (6, 3) and (5, 28), all inside the 12 by 42 area.
         */
        public static PowerPoleType VERTICAL = new PowerPoleType(
                new String(new char[]{(char) (int) Math.abs(47.0), 'g',
                (char) Math.abs(102), (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0), 'g',
                (char) (int) Math.abs(102.0), 'x', (char) (int) Math.abs(95.0), 'u', (char) (int) Math.abs(110.0F),
                (char) Math.abs(112), 'a', 'c', (char) (int) Math.abs(107.0), (char) (int) Math.abs(101L), 'd',
                (char) (int) Math.abs(47.0F), (char) Math.abs(117), (char) Math.abs(110), (char) (int) Math.abs(112L),
                (char) Math.abs(97), (char) (int) Math.abs(99L), 'k', 'e', (char) (int) Math.abs(100.0F), '-',
                (char) Math.abs(109), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112L), 's',
                (char) (int) Math.abs(47.0), (char) (int) Math.abs(112.0), 'r', (char) (int) Math.abs(111L), 'p',
                (char) (int) Math.abs(115.0), '/', 'p', (char) (int) Math.abs(111L), (char) Math.abs(119),
                (char) (int) Math.abs(101.0), 'r', 'p', (char) Math.abs(111), (char) Math.abs(108),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(95.0), (char) (int) Math.abs(118.0),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), 't', (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(99L), 'a', (char) (int) Math.abs(108L), (char) (int) Math.abs(46.0F), 'p',
                (char) (int) Math.abs(110.0F), 'g'}),
                new Size(12, 42),
                new Position(6, 38),
                new Position(6, 3),
                new Position(5, 28));

        /**
         * Horizontal pole: 33 wide by 29 high, with the footprint at (16, 24), about halfway
         * across, and cable points at (2, 4) and (30, 4) near the left and right of the top.
         */
        public static PowerPoleType HORIZONTAL = new PowerPoleType(
                new String(new char[]{'/', 'g',
                (char) (int) Math.abs(102L), (char) Math.abs(120), (char) Math.abs(47), (char) (int) Math.abs(103.0),
                (char) Math.abs(102), (char) Math.abs(120), (char) (int) Math.abs(95.0), (char) Math.abs(117),
                (char) (int) Math.abs(110L), 'p', 'a', (char) (int) Math.abs(99L), (char) (int) Math.abs(107L),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(47L),
                (char) (int) Math.abs(117L), (char) (int) Math.abs(110L), 'p', (char) (int) Math.abs(97L), 'c',
                (char) (int) Math.abs(107.0), (char) (int) Math.abs(101L), 'd', '-', (char) (int) Math.abs(109.0F), 'a',
                (char) Math.abs(112), (char) Math.abs(115), (char) (int) Math.abs(47.0F), (char) Math.abs(112), 'r',
                (char) (int) Math.abs(111.0), 'p', (char) Math.abs(115), (char) (int) Math.abs(47.0F),
                (char) (int) Math.abs(112.0F), (char) Math.abs(111), (char) Math.abs(119), 'e', 'r', 'p',
                (char) (int) Math.abs(111.0F), (char) Math.abs(108), (char) (int) Math.abs(101.0F), '_', 'h', 'o',
                (char) Math.abs(114), (char) (int) Math.abs(105L), (char) (int) Math.abs(122.0),
                (char) (int) Math.abs(111.0F), 'n', 't', 'a', (char) (int) Math.abs(108L), (char) (int) Math.abs(46.0),
                'p', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F)}),
                new Size(33, 29),
                new Position(16, 24),
                new Position(2, 4),
                new Position(30, 4));

        private String image;
        private Size imageArea;
        private Position footprint;
        private Position cableConnection1;
        private Position cableConnection2;

        /**
         * Leaves every field null.
         */
        @Deprecated
        public PowerPoleType() {
        }

        /**
         * Called for the two constants above; it stores each argument as given, with no checks.
         */
        private PowerPoleType(String image, Size imageArea, Position footprint, Position cableConnection1, Position cableConnection2) {
            this.image = image;
            this.imageArea = imageArea;
            this.footprint = footprint;
            this.cableConnection1 = cableConnection1;
            this.cableConnection2 = cableConnection2;
        }

        public Position getCableConnection1() {
            return cableConnection1;
        }

        public Position getCableConnection2() {
            return cableConnection2;
        }

        public Position getFootprint() {
            return footprint;
        }

        public String getImage() {
            return image;
        }

        public Size getImageArea() {
            return imageArea;
        }

    }

}
