/*
 * Specializes the grid path finder for one player. The constructor records the player's bounding
 * box in world coordinates, and hasBlockingNeighbor tests grid cells against that box. The two
 * debug overrides act only when the engine config has debug mode on. isStraightRouteClear asks a
 * fresh map query whether an area blocks a segment, and debugDump lists the found grid points that
 * sit in out-of-bounds areas, logs the route details and draws areas and route on an overlay. Both
 * debug checks size their probes with the static HumanPlayer.bounds6 rectangle, not with the
 * stored player's box.
 */
package privabex.engine.client.pathfinding;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.MapOverlay;

/**
 * Package-private, so only code in this package can create it. A null player is accepted and
 * leaves bounds null.
 */
class PlayerPathChecker extends PathFinder {

    /**
     * Kept for debugDump, which reads the player's position at dump time. May be null.
     */
    private AbstractPlayer player;
    /**
     * World-space snapshot of the player's box, taken once in the constructor, so it does not
     * follow later moves of the player. It is null when no player was given.
     */
    private Rectangle bounds;

    /**
     * The grid g goes straight to PathFinder.
     */
    public PlayerPathChecker(final SpatialGrid g, final AbstractPlayer p,
                             final boolean checkPlayerBounds) {
        // checkPlayerBounds is handed to PathFinder unchanged; nothing in this class reads it
        // again.
        super(g, checkPlayerBounds);
        this.player = p;
        // The box is the player's position plus the min corner of getBounds2, with that box's
        // width and height. For example, a player at 100/200 with min corner -8/-16 and size 16x32
        // gives x 92, y 184, 16 wide and 32 high.
        bounds = p == null ? null : new Rectangle(p.getX() + p.getBounds2().getMinX2(),
                p.getY() + p.getBounds2().getMinY2(), p.getBounds2().getWidth(), p.getBounds2().getHeight());
    }

    /**
     * In debug mode, logs the search and reports whether the straight path to the from-node is blocked.
     */
    @Override
    boolean isStraightRouteClear(final int pathX1, final int pathY1,
            final int pathX2, final int pathY2, final int globalX, final int globalY) {
        // Outside debug mode no query is made and the method falls through to false.
        if (MapScreen.getEngineConfig().debugMode) {
            // Logs the segment endpoints pathX1/pathY1 and pathX2/pathY2.
            Log.debug(new String(new char[]{(char) (int) Math.abs(70.0F), 'i', (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F),
                    (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(104.0), ' ', 'f',
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), 'm', ' '}) +
                    pathX1 + new String(new char[]{(char) (int) Math.abs(47.0)}) + pathY1 +
                    new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(116L), 'o',
                            (char) (int) Math.abs(32.0)}) + pathX2 +
                    new String(new char[]{(char) Math.abs(47)}) + pathY2);
            // Logs the global node coordinates on their own line.
            Log.debug(new String(new char[]{(char) Math.abs(70), (char) (int) Math.abs(114.0F), 'o', (char) Math.abs(109),
                    ' ', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(100.0),
                    'e', (char) (int) Math.abs(32L), '=', (char) (int) Math.abs(32.0F)}) +
                    globalX + new String(new char[]{(char) Math.abs(47)}) + globalY);
            // A new query is created on each call and is not kept between calls.
            final MapInstanceAbstract.MapQueryAbstract q = MapScreen.getInstance().getMap().createQuery();
            // Elevation is looked up at each end of the tested segment and passed with its point
            // to getBlockingArea. pathX2/pathY2 are only logged, not queried.
            final int c1 = q.getElevationAbsoluteForPoint(pathX1, pathY1);
            final int c2 = q.getElevationAbsoluteForPoint(globalX, globalY);
            // The probe size comes from the shared HumanPlayer.bounds6, so this check works the
            // same when player is null.
            final Rectangle r = HumanPlayer.bounds6;
            // A non-null result means an area blocks the segment from pathX1/pathY1 to
            // globalX/globalY for a box of that width and height.
            if (q.getBlockingArea(pathX1, pathY1, c1, globalX, globalY, c2, null, false, r.getWidth(), r.getHeight()) != null) {
                // Goes through MapScreen.logMessage rather than Log, with the global node appended
                // as x/y.
                MapScreen.logMessage(
                        new String(new char[]{'P', (char) Math.abs(97), (char) Math.abs(116), 'h',
                                (char) Math.abs(32), (char) (int) Math.abs(116.0F), 'o', ' ', (char) (int) Math.abs(102.0),
                                (char) Math.abs(114), 'o', (char) (int) Math.abs(109L), (char) (int) Math.abs(45.0F),
                                (char) (int) Math.abs(110.0), 'o', (char) (int) Math.abs(100L), 'e', (char) (int) Math.abs(32L),
                                (char) Math.abs(105), 's', ' ', (char) (int) Math.abs(98.0), 'l', (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0), (char) Math.abs(101),
                                (char) (int) Math.abs(100L), '!', (char) (int) Math.abs(32.0), 'F',
                                (char) (int) Math.abs(114.0F), 'o', (char) (int) Math.abs(109.0), ' ', 'n', 'o',
                                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(61L),
                                (char) (int) Math.abs(32.0F)}) + globalX +
                                new String(new char[]{(char) (int) Math.abs(47.0)}) +
                                globalY);
                // This is the only path that returns true: debug mode on and a blocking area
                // found.
                return true;
            }
        }
        return false;
    }

    /**
     * In debug mode, logs and draws the route when some of the found path nodes are blocked.
     */
    @Override
    void debugDump(final PathFinder.SearchNode startNode, final List<PathFinder.GridPoint> points,
                   final List<Route.WayPoint> waypoints) {
        // With debug mode off or no waypoints the whole dump does nothing.
        if (MapScreen.getEngineConfig().debugMode && !waypoints.isEmpty()) {
            final List<Route.WayPoint> newWayPoints = new ArrayList<>();
            // One query serves every point checked in this call.
            final MapInstanceAbstract.MapQueryAbstract q = MapScreen.getInstance().getMap().createQuery();
            // Walks the grid points rather than the waypoints, so the two lists need not have the
            // same length.
            for (int i = 0, s = points.size(); i < s; ++i) {
                final PathFinder.GridPoint p = points.get(i);
                final Route.WayPoint w = new Route.WayPoint(p.getX(), p.getY());
                final Rectangle rect = HumanPlayer.bounds6;
                // A point is collected when at least one out-of-bounds area contains a
                // bounds6-sized box at that point.
                if (!q.getContainingOutOfBoundsAreas(w.getX(), w.getY(), rect.getWidth(), rect.getHeight(), true, null, null, false).isEmpty()) {
                    newWayPoints.add(w);
                }

            }
            // When every point is clear nothing is logged or drawn.
            if (!newWayPoints.isEmpty()) {
                Log.debug(new String(new char[]{'P', 'a', 't', (char) (int) Math.abs(104.0), (char) (int) Math.abs(102.0),
                        'i', (char) Math.abs(110), (char) Math.abs(100), 'e', 'r', ' ', (char) (int) Math.abs(114.0),
                        (char) Math.abs(101), (char) (int) Math.abs(116L), (char) (int) Math.abs(117.0F),
                        (char) Math.abs(114), (char) (int) Math.abs(110.0), 'i', (char) Math.abs(110),
                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L), 'i', 'n', 'v', (char) Math.abs(97),
                        (char) (int) Math.abs(108L), 'i', (char) (int) Math.abs(100.0F), ' ',
                        (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(117L), 't',
                        (char) (int) Math.abs(101.0), (char) Math.abs(33)}));
                // Logs the route as it was passed in.
                Log.debug(new String(new char[]{(char) Math.abs(82), 'o', (char) (int) Math.abs(117.0F),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(61.0F), (char) Math.abs(32)}) +
                        waypoints);
                // Rebuilds the grid points as waypoints so they print in the same form as the
                // route.
                final List<Route.WayPoint> path = new ArrayList<>();
                final List<Position> generated = new ArrayList<>();
                for (final PathFinder.GridPoint gp : points) {
                    path.add(new Route.WayPoint(gp.getX(), gp.getY()));
                    generated.add(new Position(gp.getX(), gp.getY()));
                }
                // Start node coordinates, as x/y.
                Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(116), (char) (int) Math.abs(97.0),
                        (char) Math.abs(114), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(110L), 'o', (char) (int) Math.abs(100L), (char) Math.abs(101), ' ', '=',
                        (char) (int) Math.abs(32.0)}) + startNode.getPoint().getX() + new String(new char[]{(char) Math.abs(47)}) +
                        startNode.getPoint().getY());
                // Logs the full rebuilt point list.
                Log.debug(new String(new char[]{(char) Math.abs(80), (char) Math.abs(97), (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(104L), (char) (int) Math.abs(32.0F), (char) Math.abs(110),
                        (char) (int) Math.abs(111L), (char) Math.abs(100), 'e', (char) Math.abs(115), ' ', 'f', 'o',
                        (char) (int) Math.abs(117.0F), 'n', (char) Math.abs(100), ' ', 'b', (char) (int) Math.abs(121L),
                        ' ', 'p', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(104.0F), 'f', (char) (int) Math.abs(105.0F), (char) Math.abs(110),
                        (char) (int) Math.abs(100L), 'e', (char) (int) Math.abs(114.0F), ' ', '=',
                        (char) (int) Math.abs(32L)}) + path);
                // Then only the points that fell in out-of-bounds areas.
                Log.debug(new String(new char[]{(char) (int) Math.abs(73.0), 'n', (char) Math.abs(118), 'a', 'l',
                        (char) (int) Math.abs(105.0F), 'd', (char) (int) Math.abs(32L), (char) Math.abs(119),
                        (char) (int) Math.abs(97.0F), (char) Math.abs(121), (char) Math.abs(112), 'o',
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), 't',
                        (char) (int) Math.abs(115.0F), (char) Math.abs(32), (char) Math.abs(61), (char) Math.abs(32)})
                        + newWayPoints);
                // Skipped when the checker was built without a player.
                if (player != null) {
                    // Uses the player's current position, unlike the constructor snapshot in
                    // bounds, so the two can differ if the player has moved.
                    final List<?> blockers =
                            q.getContainingOutOfBoundsAreas(player.getX() +
                                            player.getBounds2().getMinX2(),
                                    player.getY() +
                                            player.getBounds2().getMinY2(),
                                    player.getBounds2().getWidth(),
                                    player.getBounds2().getHeight(),
                                    true, null, null, false);
                    Log.debug(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(116.0F),
                            (char) (int) Math.abs(97.0F), 'n', (char) (int) Math.abs(100.0F),
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'g', ' ',
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F),
                            (char) Math.abs(79), (char) Math.abs(79), 'B', ' ', 'a', (char) (int) Math.abs(114.0), 'e',
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(115L), (char) (int) Math.abs(58.0), ' '})
                            + blockers);
                }
                // Each call makes a new MapOverlay. Map areas are drawn first, then the original
                // waypoints as a Route.
                new MapOverlay().drawMapAreas();
                new MapOverlay().drawRoute(new Route(waypoints));
            }
        }
    }

    /**
     * Whether the grid cell overlaps the player's own bounds; without a player every cell counts.
     */
    @Override
    boolean hasBlockingNeighbor(final SpatialGrid.CellRef cr,
                                final int sx, final int sy) {
        // The warning is logged on every call with a null box, not once per checker.
        if (bounds == null) {
            Log.warn(new String(new char[]{(char) (int) Math.abs(84L), (char) (int) Math.abs(79.0F),
                    (char) (int) Math.abs(68.0F), (char) (int) Math.abs(79L), (char) Math.abs(58), (char) Math.abs(32),
                    (char) (int) Math.abs(67L), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(99.0F), 'k', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(102L), ' ', 't', (char) Math.abs(104), (char) Math.abs(105), 's',
                    (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(109.0), (char) (int) Math.abs(112.0),
                    (char) (int) Math.abs(108.0), (char) Math.abs(101), (char) (int) Math.abs(109.0),
                    (char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) Math.abs(116), 'a', 't',
                    (char) Math.abs(105), 'o', (char) (int) Math.abs(110L), ' ', 'i', (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0), (char) Math.abs(105), 'g', 'h',
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(98.0), (char) (int) Math.abs(108.0), 'o', 'c', (char) (int) Math.abs(107L),
                    (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(114L), 'a', 'p', 'h', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(111L), 'd', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(32.0), (char) Math.abs(97), 'l', (char) (int) Math.abs(116L), 'h',
                    (char) (int) Math.abs(111.0F), 'u', (char) Math.abs(103), 'h', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(104.0), (char) Math.abs(97), 'r',
                    (char) (int) Math.abs(97.0F), (char) Math.abs(99), 't', (char) (int) Math.abs(101.0F), 'r',
                    (char) (int) Math.abs(32L), 'p', 'r', (char) Math.abs(101), (char) Math.abs(115),
                    (char) (int) Math.abs(101L), 'n', (char) (int) Math.abs(116.0)}));
            // With no box, every cell counts as overlapping.
            return true;
        }
        // Cell sx/sy is taken as the square from sx*cellSize, sy*cellSize with side cellSize,
        // using the inherited cellSize. For example, cellSize 16, sx 3, sy 2 tests the square from
        // 48/32 to 64/48 against the player's box.
        return bounds.intersectsRectangle(sx * cellSize,
                sy * cellSize,
                cellSize, cellSize);
    }

    public void pause() {
        // Caps the inherited search at 2000 iterations. The cap stays until setMaxIterations is
        // called again.
        setMaxIterations(2000);
    }

}
