/*
 * Stand-in for the point type of the polygon-clipping library the game client bundled (not served
 * by any package registry). Only the members the client calls are kept.
 */
package privabex.engine.client.util.clipper;

public final class Point {

    private Point() {
    }

    /**
     * One vertex of a {@link Path}, on the integer grid. Two points are equal when both coordinates
     * are.
     */
    public static class LongPoint {
        private final long x;
        private final long y;

        public LongPoint(long x, long y) {
            this.x = x;
            this.y = y;
        }

        public long getX() {
            return x;
        }

        public long getY() {
            return y;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LongPoint)) {
                return false;
            }
            LongPoint other = (LongPoint) obj;
            return x == other.x && y == other.y;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(x) * 31 + Long.hashCode(y);
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ")";
        }
    }
}
