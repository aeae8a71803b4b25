/*
 * Part of the stand-in for the polygon-clipping library the game client bundled (not served by any
 * package registry): turns paths into JTS (org.locationtech.jts:jts-core) geometries and back.
 */
package privabex.engine.client.util.clipper;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.UnaryUnionNG;

final class JtsBridge {

    /** Results are rounded to whole units, as the paths hold whole coordinates. */
    static final PrecisionModel GRID = new PrecisionModel(1.0);
    static final GeometryFactory FACTORY = new GeometryFactory(GRID);

    private JtsBridge() {
    }

    /** The path's vertices with the first one repeated at the end. */
    static Coordinate[] ring(Path path) {
        Coordinate[] coords = new Coordinate[path.size() + 1];
        for (int i = 0; i < path.size(); i++) {
            coords[i] = new Coordinate(path.get(i).getX(), path.get(i).getY());
        }
        coords[path.size()] = new Coordinate(coords[0]);
        return coords;
    }

    /** One polygon per closed path of 3 vertices or more; a self-crossing path is repaired. */
    static Geometry polygon(Path path) {
        if (path.size() < 3) {
            return FACTORY.createPolygon();
        }
        Polygon polygon = FACTORY.createPolygon(ring(path));
        return polygon.isValid() ? polygon : GeometryFixer.fix(polygon);
    }

    /** The area covered by any of the paths. */
    static Geometry union(List<Path> paths) {
        List<Geometry> parts = new ArrayList<>();
        for (Path path : paths) {
            parts.add(polygon(path));
        }
        return unionAll(parts);
    }

    static Geometry unionAll(List<Geometry> parts) {
        if (parts.isEmpty()) {
            return FACTORY.createPolygon();
        }
        return UnaryUnionNG.union(parts, FACTORY, GRID);
    }

    static Geometry overlay(Geometry a, Geometry b, int opCode) {
        return OverlayNG.overlay(a, b, opCode, GRID);
    }

    /**
     * Appends every polygon of the geometry to out: each outer ring as a path of positive area
     * (x[i]*y[i+1] - x[i+1]*y[i] summed), then each of its holes as a path of negative area.
     */
    static void addPolygons(Geometry geometry, Paths out) {
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            if (!(part instanceof Polygon) || part.isEmpty()) {
                continue;
            }
            Polygon polygon = (Polygon) part;
            addRing(polygon.getExteriorRing().getCoordinates(), true, out);
            for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                addRing(polygon.getInteriorRingN(h).getCoordinates(), false, out);
            }
        }
    }

    private static void addRing(Coordinate[] ring, boolean outer, Paths out) {
        Path path = toPath(ring, 0);
        if (path.size() < 3) {
            return;
        }
        if ((area(path) > 0) != outer) {
            java.util.Collections.reverse(path);
        }
        out.add(path);
    }

    /**
     * A closed ring (last coordinate equal to the first) as a path: coordinates rounded to whole
     * units, the closing repeat left out, and every vertex dropped that lies within tolerance of
     * the segment joining its neighbours (with tolerance 0: repeated and collinear vertices).
     */
    static Path toPath(Coordinate[] ring, double tolerance) {
        List<Point.LongPoint> pts = new ArrayList<>();
        int n = ring.length;
        if (n > 1 && ring[0].equals2D(ring[n - 1])) {
            n--;
        }
        for (int i = 0; i < n; i++) {
            pts.add(new Point.LongPoint(Math.round(ring[i].x), Math.round(ring[i].y)));
        }
        boolean removed = true;
        while (removed && pts.size() >= 3) {
            removed = false;
            for (int i = 0; i < pts.size() && pts.size() >= 3; i++) {
                Point.LongPoint prev = pts.get((i + pts.size() - 1) % pts.size());
                Point.LongPoint cur = pts.get(i);
                Point.LongPoint next = pts.get((i + 1) % pts.size());
                if (distanceToSegment(cur, prev, next) <= tolerance) {
                    pts.remove(i);
                    i--;
                    removed = true;
                }
            }
        }
        Path path = new Path(pts.size());
        path.addAll(pts);
        return path;
    }

    private static double distanceToSegment(Point.LongPoint p, Point.LongPoint a, Point.LongPoint b) {
        return org.locationtech.jts.algorithm.Distance.pointToSegment(
                new Coordinate(p.getX(), p.getY()), new Coordinate(a.getX(), a.getY()), new Coordinate(b.getX(), b.getY()));
    }

    /** Twice the signed area of the outline. */
    static double area(Path path) {
        double sum = 0;
        for (int i = 0; i < path.size(); i++) {
            Point.LongPoint a = path.get(i);
            Point.LongPoint b = path.get((i + 1) % path.size());
            sum += (double) a.getX() * b.getY() - (double) b.getX() * a.getY();
        }
        return sum;
    }
}
