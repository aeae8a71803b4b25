/*
 * Eight compass directions with helpers that derive one from an angle, a vector or a pair of
 * points, rotate it in eighth-turn steps and map it to degrees. The point and vector conversions
 * treat y as growing southward, since a smaller target y yields NORTH, and getDegrees follows the
 * same screen convention, with EAST at 0 and SOUTH at 90. fromRadians uses its own layout, with 0
 * degrees giving SOUTH and 90 giving WEST.
 */
package privabex.engine.client.domain.map;

public enum Orientation {

    NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, NORTHWEST;

    /**
     * Splits the circle into eight 45-degree sectors centred on multiples of 45, where 0 is SOUTH,
     * 90 WEST, 180 NORTH and 270 EAST. With excludeDiagonals each cardinal sector widens by 10
     * degrees on both sides, so diagonal sectors shrink to 25 degrees: 60 degrees gives SOUTHWEST
     * without the flag but WEST with it, since 60 < 122.5.
     */
    public static Orientation fromRadians(double radians, boolean excludeDiagonals) {
        // The cast truncates toward zero, so 44.9 degrees becomes 44 before the sectors are
        // tested.
        int degrees = (int) Math.toDegrees(radians);
        degrees %= 360;
        // The remainder keeps the sign of negative input, so this shifts it into 0..359; -90
        // becomes 270, which falls in the EAST sector.
        degrees = (degrees + 360) % 360;
        float range = 45, center = range / 2;
        float flex = excludeDiagonals ? 10 : 0;
        if (degrees < center + flex) {
            return SOUTH;
        } else if (degrees < range + center - flex) {
            return SOUTHWEST;
        } else if (degrees < 2 * range + center + flex) {
            return WEST;
        } else if (degrees < 3 * range + center - flex) {
            return NORTHWEST;
        } else if (degrees < 4 * range + center + flex) {
            return NORTH;
        } else if (degrees < 5 * range + center - flex) {
            return NORTHEAST;
        } else if (degrees < 6 * range + center + flex) {
            return EAST;
        } else if (degrees < 7 * range + center - flex) {
            return SOUTHEAST;
        } else {
            return SOUTH;
        }
    }

    /**
     * Scales by 1000 and rounds so fractional vectors keep their direction as integer coordinates;
     * a vector whose components both round to zero returns null.
     */
    public static Orientation fromVector(float x, float y) {
        return Orientation.between(0, 0, Math.round(x * 1000), Math.round(y * 1000), null);
    }

    /**
     * Chooses by slope: steeper than 1.5 gives NORTH or SOUTH, flatter than 0.5 gives EAST or
     * WEST, and anything in between gives the diagonal matching the signs of dx and dy. Example:
     * from (0,0) to (3,-2) the slope is about -0.67, x grows and y shrinks, so the result is
     * NORTHEAST. Identical points return nullReplacement.
     */
    public static Orientation between(int fromX, int fromY, int toX, int toY, Orientation nullReplacement) {
        if (fromX == toX && fromY == toY) {
            return nullReplacement;
        }

        // A vertical line divides a nonzero float by zero, giving an infinity instead of throwing,
        // and the next test sends that to NORTH or SOUTH.
        float slope = ((float) toY - fromY) / ((float) toX - fromX);

        Orientation result;
        if (Math.abs(slope) > 1.5 || slope == Double.NEGATIVE_INFINITY || slope == Double.POSITIVE_INFINITY) {
            if (toY < fromY) {
                result = NORTH;
            } else {
                result = SOUTH;
            }
        } else if (Math.abs(slope) < 0.5) {
            if (toX < fromX) {
                result = WEST;
            } else {
                result = EAST;
            }
        } else if (toX < fromX && toY < fromY) {
            result = NORTHWEST;
        } else if (toX > fromX && toY < fromY) {
            result = NORTHEAST;
        } else if (toX > fromX && toY > fromY) {
            result = SOUTHEAST;
        } else if (toX < fromX && toY > fromY) {
            result = SOUTHWEST;
        } else {
            result = nullReplacement;
        }

        return result;
    }

    public Orientation opposite() {
        return rotate(4);
    }

    public boolean isEastward() {
        return equals(EAST) || equals(SOUTHEAST) || equals(NORTHEAST);
    }

    public boolean isNorthward() {
        return equals(NORTH) || equals(NORTHEAST) || equals(NORTHWEST);
    }

    public boolean isSouthward() {
        return equals(SOUTH) || equals(SOUTHEAST) || equals(SOUTHWEST);
    }

    public boolean isWestward() {
        return equals(WEST) || equals(SOUTHWEST) || equals(NORTHWEST);
    }

    public Orientation rotateClockwise() {
        return rotate(1);
    }

    /**
     * Steps clockwise one eighth-turn per count, N to NE to E and so on back to N, so
     * NORTHWEST.rotate(3) passes N and NE and ends on EAST. A zero or negative count returns this
     * unchanged, so counterclockwise turns need rotateCounterClockwise.
     */
    public Orientation rotate(int clocks) {
        Orientation result = this;
        if (clocks <= 0) {
            return result;
        }

        for (int i = 0; i < clocks; i++) {

            if (result.equals(Orientation.EAST)) {
                result = Orientation.SOUTHEAST;
            } else if (result.equals(Orientation.NORTH)) {
                result = Orientation.NORTHEAST;
            } else if (result.equals(Orientation.NORTHEAST)) {
                result = Orientation.EAST;
            } else if (result.equals(Orientation.NORTHWEST)) {
                result = Orientation.NORTH;
            } else if (result.equals(Orientation.SOUTH)) {
                result = Orientation.SOUTHWEST;
            } else if (result.equals(Orientation.SOUTHEAST)) {
                result = Orientation.SOUTH;
            } else if (result.equals(Orientation.SOUTHWEST)) {
                result = Orientation.WEST;
            } else if (result.equals(Orientation.WEST)) {
                result = Orientation.NORTHWEST;
            } else {
                throw new IllegalStateException();
            }

        }

        return result;
    }

    /**
     * Degrees grow clockwise from EAST, matching rotate, so rotating one step adds 45 modulo 360.
     */
    public int getDegrees() {
        if (equals(EAST)) {
            return 0;
        } else if (equals(SOUTHEAST)) {
            return 45;
        } else if (equals(SOUTH)) {
            return 90;
        } else if (equals(SOUTHWEST)) {
            return 135;
        } else if (equals(WEST)) {
            return 180;
        } else if (equals(NORTHWEST)) {
            return 225;
        } else if (equals(NORTH)) {
            return 270;
        } else if (equals(NORTHEAST)) {
            return 315;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Exact inverse of a single rotateClockwise step; there is no multi-step counterclockwise
     * variant.
     */
    public Orientation rotateCounterClockwise() {
        Orientation result = this;
        if (result.equals(Orientation.EAST)) {
            result = Orientation.NORTHEAST;
        } else if (result.equals(Orientation.NORTH)) {
            result = Orientation.NORTHWEST;
        } else if (result.equals(Orientation.NORTHEAST)) {
            result = Orientation.NORTH;
        } else if (result.equals(Orientation.NORTHWEST)) {
            result = Orientation.WEST;
        } else if (result.equals(Orientation.SOUTH)) {
            result = Orientation.SOUTHEAST;
        } else if (result.equals(Orientation.SOUTHEAST)) {
            result = Orientation.EAST;
        } else if (result.equals(Orientation.SOUTHWEST)) {
            result = Orientation.SOUTH;
        } else if (result.equals(Orientation.WEST)) {
            result = Orientation.SOUTHWEST;
        } else {
            throw new IllegalStateException();
        }

        return result;
    }
}
