/*
 * Checks tap-to-walk routing with PlayerPathChecker.findPath on an ObstacleGrid built over maps
 * from PlayWorld.map. The tests cover routes that detour around a wall and placed shapes that
 * block cells until removed. They also cover cases that yield no route, taps close to the player
 * that go straight there, and a pedestrian route loaded from one street in the metadata's walker
 * graph. The helpers set and node write private fields by reflection to build graph objects.
 * flagged reads a grid cell's flag at a pixel position.
 */
package privabex.engine.client.pathfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.RouteGraphConnection;
import privabex.engine.client.domain.map.RouteGraphNode;
import privabex.engine.client.domain.map.RouteGraphRoute;
import privabex.engine.client.map.MapInstanceAbstract;

/**
 * J19 (walk by tapping): the route the tap asks for, on the walkability grid the screen builds
 * from the map's own metadata (ObstacleGrid: out-of-bounds areas grown by the agent size, placed
 * shapes such as parked cars), searched by the player's path checker.
 */
public class WalkJobsTest {

    @AfterClass
    public static void leave() throws Exception {
        PlayWorld.leave();
    }

    @Test
    public void aTappedSpotBehindAWallIsReachedAroundIt() throws Exception {
        // a wall x 300..320, y 100..300 between the player at (200,200) and the tapped (400,200)
        MapInstanceAbstract map = PlayWorld.map(1000, 200, new MapArea(300, 100, 20, 200, 0));
        ObstacleGrid grid = new ObstacleGrid(map, 20, 20);
        // Routes from the player's spot (200, 200) to the tap at (400, 200); the last waypoint
        // must be the tap itself.
        List<WayPoint> route = new PlayerPathChecker(grid, map.getHumanPlayer(), false).findPath(200, 200, 400, 200);

        assertNotNull(route);
        WayPoint last = route.get(route.size() - 1);
        assertEquals(400, last.getPosition().getRoundedX());
        assertEquals(200, last.getPosition().getRoundedY());
        boolean around = false;
        for (WayPoint point : route) {
            // No waypoint may fall in a flagged cell.
            assertFalse("waypoint in the wall " + point, flagged(grid, point.getPosition()));
            // A waypoint at y ≥ 300 or y < 80 lies past one of the wall's ends; one such point
            // proves the route went around.
            around |= point.getPosition().getRoundedY() >= 300 || point.getPosition().getRoundedY() < 80;
        }
        assertTrue("the route passes the wall's end: " + route, around);
    }

    @Test
    public void placedShapesBlockUntilRemovedAndSameSpotOrFarDetourGiveNoRoute() throws Exception {
        MapInstanceAbstract map = PlayWorld.map(1000, 200);
        ObstacleGrid grid = new ObstacleGrid(map, 20, 20);
        PlayerPathChecker checker = new PlayerPathChecker(grid, map.getHumanPlayer(), false);
        // With nothing in the way, the route is a single waypoint: the tapped spot.
        assertEquals("open ground: straight to the spot", 1, checker.findPath(200, 200, 500, 200).size());

        // a parked car's footprint on the straight line raises the cells' level: the route bends
        ObstacleGrid.ShapeKey car = new ObstacleGrid.ShapeKey() {
            // A 60 × 60 footprint, enough to cover cells on the straight line between the two
            // points.
            public Shape getShape() { return new Rectangle(0, 0, 60, 60); }
            public String getId() { return "car"; }
        };
        ObstacleGrid.AgentFootprint footprint = grid.createFootprint();
        // Placed near the line y = 200 between x 200 and 500, so the straight route is blocked and
        // bends.
        footprint.place(car, new Position(330, 170));
        assertTrue(new PlayerPathChecker(grid, map.getHumanPlayer(), false).findPath(200, 200, 500, 200).size() > 1);
        // the same spot again counts once; removing it frees the cells
        footprint.place(car, new Position(330, 170));
        // The repeated placement counted once, so this single removal frees the cells and the
        // route is straight again.
        footprint.place(car, null);
        assertEquals(1, new PlayerPathChecker(grid, map.getHumanPlayer(), false).findPath(200, 200, 500, 200).size());

        // tapping the player's own spot asks for no route
        assertNull(checker.findPath(200, 200, 200, 200));
        // a wall too long to get round within the search budget (500 expansions): no route
        MapInstanceAbstract walled = PlayWorld.map(1000, 200, new MapArea(480, 0, 40, 900, 0));
        // The checker gives up and returns null instead of a route past this long wall.
        assertNull(new PlayerPathChecker(new ObstacleGrid(walled, 20, 20), walled.getHumanPlayer(), false).findPath(200, 200, 800, 200));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void aWalkersRouteOfOneStreetBecomesARouteAlongIt() throws Exception {
        // one street from (100,100) to (600,100), no property at either end, in the map's walkers' graph
        RouteGraphConnection street = set(set(new RouteGraphConnection(), "p1", node(100, 100)), "p2", node(600, 100));
        MapMetadata metadata = PlayWorld.map(1000, 200).getMetadata();
        // Added before loadMap so the loaded map builds its pedestrian routes from this graph.
        metadata.customMetadataObjects.pedestrianGraph.getGraphRoutes()
                .add(set(new RouteGraphRoute(), "connections", new ArrayList<>(Arrays.asList(street))));
        MapInstanceAbstract map = PlayWorld.loader().getPlatformBridge().getMapInstanceFactory()
                .loadMap(metadata, PrivabexEngineCoreLoader.createProfile(false));
        List<WayPoint> route = map.getPedestrianRoutes().get(0).getWaypoints();
        assertEquals(100, route.get(0).getX());
        // The route runs from the street's first end at x 100 to its second end at x 600.
        assertEquals(600, route.get(route.size() - 1).getX());
    }

    @SuppressWarnings("deprecation")
    private static RouteGraphNode node(int x, int y) throws Exception {
        return set(new RouteGraphNode(), "position", new Position(x, y));
    }

    private static <T> T set(T object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
        return object;
    }

    @Test
    public void aTapInThePlayersOwnOrNextCellGoesStraightThere() throws Exception {
        MapInstanceAbstract map = PlayWorld.map(1000, 200);
        ObstacleGrid grid = new ObstacleGrid(map, 20, 20);
        // A tap 5 px right and 3 px down still returns a route, made of just the tap itself.
        List<WayPoint> sameCell = new PlayerPathChecker(grid, map.getHumanPlayer(), false).findPath(200, 200, 205, 203);
        assertNotNull("a tap a few pixels away", sameCell);
        assertEquals(1, sameCell.size());
        List<WayPoint> nextCell = new PlayerPathChecker(grid, map.getHumanPlayer(), false).findPath(200, 200, 215, 200);
        assertEquals("no waypoint at the next cell's corner: " + nextCell, 1, nextCell.size());
        // The single waypoint is the tap at x 215, not a cell corner on the way.
        assertEquals(215, nextCell.get(0).getPosition().getRoundedX());
    }

    private static boolean flagged(ObstacleGrid grid, Position at) {
        // A reusable cell object that selectCell fills in place.
        SpatialGrid.PackedCell cell = grid.getCells().getMutableCell();
        // Pixel coordinates divided by the cell size give the cell; e.g. with a cell size of 20,
        // (310, 200) selects cell (15, 10).
        grid.getCells().selectCell(at.getRoundedX() / grid.getCellSize(), at.getRoundedY() / grid.getCellSize(), cell);
        return cell.isFlag();
    }
}
