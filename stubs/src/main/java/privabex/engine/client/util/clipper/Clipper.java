/*
 * Stand-in for the clipper interface of the polygon-clipping library the game client bundled (not
 * served by any package registry). Only the members and constants the client calls are kept.
 */
package privabex.engine.client.util.clipper;

public interface Clipper {

    enum ClipType {
        INTERSECTION, UNION, DIFFERENCE
    }

    /** Which side of a clip a path is added to. */
    enum PolyType {
        SUBJECT, CLIP
    }

    /** How the paths of one side fill: NON_ZERO and POSITIVE both take the area any path covers. */
    enum PolyFillType {
        NON_ZERO, POSITIVE
    }

    /** How an offset treats its paths: as closed polygons, or as open lines with square ends. */
    enum EndType {
        CLOSED_POLYGON, OPEN_SQUARE
    }

    /** How an offset turns a corner: SQUARE cuts it off square at the offset distance. */
    enum JoinType {
        SQUARE
    }

    /** Adds a closed path (closed must be true) to the subject or the clip side. */
    boolean addPath(Path path, PolyType polyType, boolean closed);

    boolean addPaths(Paths paths, PolyType polyType, boolean closed);

    /** Clips with NON_ZERO filling on both sides. */
    boolean execute(ClipType clipType, Paths solution);

    /**
     * Replaces the content of solution by the outlines of the result: outer outlines of positive
     * area, holes of negative area. Returns false when the clip could not be computed.
     */
    boolean execute(ClipType clipType, Paths solution, PolyFillType subjFillType, PolyFillType clipFillType);
}
