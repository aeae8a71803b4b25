/*
 * Stand-in for the path type of the polygon-clipping library the game client bundled (not served
 * by any package registry). Only the members the client calls are kept; the geometry is handed to
 * JTS (org.locationtech.jts:jts-core).
 */
package privabex.engine.client.util.clipper;

import java.util.ArrayList;

import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Location;

/**
 * The vertices of one outline, in order. A closed outline does not repeat its first vertex at the
 * end.
 */
public class Path extends ArrayList<Point.LongPoint> {

    public Path() {
    }

    public Path(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Where pt lies against this outline taken as a closed polygon: 0 outside, 1 inside, -1 on its
     * edge. An outline of fewer than 3 vertices encloses nothing.
     */
    public int isPointInPolygon(Point.LongPoint pt) {
        if (size() < 3) {
            return 0;
        }
        int location = PointLocation.locateInRing(new Coordinate(pt.getX(), pt.getY()), JtsBridge.ring(this));
        if (location == Location.INTERIOR) {
            return 1;
        }
        return location == Location.BOUNDARY ? -1 : 0;
    }
}
