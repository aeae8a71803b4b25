/*
 * Stand-in for the path-list type of the polygon-clipping library the game client bundled (not
 * served by any package registry). Only the members the client calls are kept; the geometry is
 * handed to JTS (org.locationtech.jts:jts-core) through JtsBridge.
 */
package privabex.engine.client.util.clipper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of outlines, such as the result of a clip or an offset.
 */
public class Paths extends ArrayList<Path> {

    public Paths() {
    }

    /**
     * The box around every vertex of every path; all zero when there is no vertex.
     */
    public LongRect getBounds() {
        LongRect bounds = null;
        for (Path path : this) {
            for (Point.LongPoint pt : path) {
                if (bounds == null) {
                    bounds = new LongRect(pt.getX(), pt.getY(), pt.getX(), pt.getY());
                } else {
                    bounds.left = Math.min(bounds.left, pt.getX());
                    bounds.top = Math.min(bounds.top, pt.getY());
                    bounds.right = Math.max(bounds.right, pt.getX());
                    bounds.bottom = Math.max(bounds.bottom, pt.getY());
                }
            }
        }
        return bounds == null ? new LongRect(0, 0, 0, 0) : bounds;
    }

    /**
     * Drops from each closed path the vertices that lie within distance of the outline without
     * them (near-duplicates and near-collinear vertices). A path left with fewer than 3 vertices
     * encloses nothing and is removed.
     */
    public void cleanPolygons(double distance) {
        for (Iterator<Path> it = iterator(); it.hasNext();) {
            Path path = it.next();
            Path result = JtsBridge.toPath(JtsBridge.ring(path), distance);
            if (result.size() < 3) {
                it.remove();
            } else {
                path.clear();
                path.addAll(result);
            }
        }
    }
}
