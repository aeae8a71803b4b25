/*
 * Stand-in for the offsetter of the polygon-clipping library the game client bundled (not served by
 * any package registry). Only the members the client calls are kept; the geometry is handed to JTS
 * (org.locationtech.jts:jts-core).
 */
package privabex.engine.client.util.clipper;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;

/**
 * Grows (or, with a negative delta, shrinks) paths by a distance.
 */
public class ClipperOffset {

    private final List<Geometry> shapes = new ArrayList<>();
    private final List<Clipper.EndType> endTypes = new ArrayList<>();

    /**
     * The miter limit and arc tolerance shape miter and round joins; the square join, the only one
     * kept here, uses neither.
     */
    public ClipperOffset(double miterLimit, double arcTolerance) {
    }

    /** Adds paths to offset: as closed polygons, or as open lines with square ends. */
    public void addPaths(Paths paths, Clipper.JoinType joinType, Clipper.EndType endType) {
        for (Path path : paths) {
            if (path.isEmpty()) {
                continue;
            }
            if (endType == Clipper.EndType.CLOSED_POLYGON) {
                shapes.add(JtsBridge.polygon(path));
            } else {
                Coordinate[] coords = new Coordinate[path.size() == 1 ? 2 : path.size()];
                for (int i = 0; i < coords.length; i++) {
                    Point.LongPoint pt = path.get(Math.min(i, path.size() - 1));
                    coords[i] = new Coordinate(pt.getX(), pt.getY());
                }
                shapes.add(JtsBridge.FACTORY.createLineString(coords));
            }
            endTypes.add(endType);
        }
    }

    public void clear() {
        shapes.clear();
        endTypes.clear();
    }

    /**
     * Replaces the content of solution by the outlines of all added paths offset by delta and
     * merged: outer outlines of positive area, holes of negative area. Corners are cut off square
     * at the offset distance.
     */
    public void execute(Paths solution, double delta) {
        solution.clear();
        List<Geometry> grown = new ArrayList<>();
        for (int i = 0; i < shapes.size(); i++) {
            BufferParameters params = new BufferParameters();
            params.setJoinStyle(BufferParameters.JOIN_MITRE);
            // A mitre longer than the offset distance is cut off square at that distance.
            params.setMitreLimit(1.0);
            params.setEndCapStyle(BufferParameters.CAP_SQUARE);
            grown.add(BufferOp.bufferOp(shapes.get(i), delta, params));
        }
        JtsBridge.addPolygons(JtsBridge.unionAll(grown), solution);
    }
}
