/*
 * Stand-in for the clipper of the polygon-clipping library the game client bundled (not served by
 * any package registry). Only the members the client calls are kept; the geometry is handed to JTS
 * (org.locationtech.jts:jts-core).
 */
package privabex.engine.client.util.clipper;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.overlayng.OverlayNG;

public class DefaultClipper implements Clipper {

    private final List<Path> subject = new ArrayList<>();
    private final List<Path> clip = new ArrayList<>();

    public DefaultClipper() {
    }

    /**
     * The area any of the paths covers, as outlines of positive area (holes of negative area), with
     * repeated and collinear vertices removed: adjacent squares become one outline.
     */
    public static Paths simplifyPolygons(Paths polys) {
        Paths result = new Paths();
        JtsBridge.addPolygons(JtsBridge.union(polys), result);
        return result;
    }

    @Override
    public boolean addPath(Path path, PolyType polyType, boolean closed) {
        if (!closed) {
            throw new UnsupportedOperationException("open paths are not supported");
        }
        if (path.size() < 3) {
            return false;
        }
        (polyType == PolyType.SUBJECT ? subject : clip).add(path);
        return true;
    }

    @Override
    public boolean addPaths(Paths paths, PolyType polyType, boolean closed) {
        boolean added = false;
        for (Path path : paths) {
            added |= addPath(path, polyType, closed);
        }
        return added;
    }

    @Override
    public boolean execute(ClipType clipType, Paths solution) {
        return execute(clipType, solution, PolyFillType.NON_ZERO, PolyFillType.NON_ZERO);
    }

    @Override
    public boolean execute(ClipType clipType, Paths solution, PolyFillType subjFillType, PolyFillType clipFillType) {
        solution.clear();
        try {
            Geometry a = JtsBridge.union(subject);
            Geometry b = JtsBridge.union(clip);
            Geometry result;
            switch (clipType) {
                case INTERSECTION:
                    result = JtsBridge.overlay(a, b, OverlayNG.INTERSECTION);
                    break;
                case DIFFERENCE:
                    result = JtsBridge.overlay(a, b, OverlayNG.DIFFERENCE);
                    break;
                default:
                    result = JtsBridge.overlay(a, b, OverlayNG.UNION);
                    break;
            }
            JtsBridge.addPolygons(result, solution);
            return true;
        } catch (RuntimeException e) {
            solution.clear();
            return false;
        }
    }
}
