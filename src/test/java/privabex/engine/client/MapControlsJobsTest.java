package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.PrivabexEngineCoreLoader.KeyEvent;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.StoryCharacter;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.domain.geometry.OrthogonalPolygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.event.model.AreaEvent;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.pathfinding.PathRequestManager.PathResult;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.hints.HintManager;

/**
 * The game screen's controls on a map the loader enters: J19 (a tap behind an obstacle asks the
 * route finder, as MapScreen.handleTap does), J20 (arrow keys through the loader's key handler and
 * the keyboard movement task), J21 (on the stand-in's generated map, entering its other sector
 * holds the game under a window while the map switches to it and reloads, and back) and J23 (ESC
 * pauses under the in-game menu, ESC resumes).
 */
public class MapControlsJobsTest {

    @AfterClass
    public static void leave() throws Exception {
        PlayWorld.leave();
    }

    private final PathResult[] result = new PathResult[1];

    private PathResult route(HumanPlayer player, boolean instant) {
        PathRequestManager.getInstance().requestPathWithFlags(500, 500, 800, 500, player, instant, true, r -> result[0] = r, true);
        return result[0];
    }

    @Test
    public void aTapBehindAWallIsRoutedAroundItWithinTheRouteFindersThrottle() throws Exception {
        MapScreen screen = PlayWorld.screen(PlayWorld.map(2000, 500, new MapArea(600, 400, 40, 200, 0)));
        HumanPlayer player = screen.getPlayer();
        PathRequestManager finder = PathRequestManager.getInstance();
        finder.resetThrottle();

        List<WayPoint> route = route(player, false).getWayPoints();
        assertEquals(800, route.get(route.size() - 1).getPosition().getRoundedX());
        assertTrue("round the wall's end (y 400..600): " + route, route.stream().anyMatch(p -> p.getPosition().getRoundedY() > 600));
        // the same player again within 500 ticks: the shared empty result, no search
        assertTrue(route(player, false).isEmpty());
        assertTrue(finder.isThrottled(player));
        // an instant check skips the gap; ten searches in all throttle every later plain request
        for (int i = 0; i < 9; i++) {
            assertFalse(route(player, true).isEmpty());
        }
        Thread.sleep(600);
        assertTrue(route(player, false).isEmpty());
        finder.resetThrottle();
        assertFalse(route(player, false).isEmpty());
    }

    @Test
    public void aTapOnOpenGroundWalksThePlayerFromWhereItStandsToTheSpot() throws Exception {
        MapScreen screen = PlayWorld.screen(PlayWorld.map(2000, 500));
        HumanPlayer player = screen.getPlayer();
        Rectangle feet = player.getCollisionBounds();
        int fromX = feet.getMinX2(), fromY = feet.getMinY2();

        // a tap 100 px right of the player's feet, on the screen
        screen.handleTap(fromX + feet.getWidth() / 2 + 100 - MapScreen.getCamera().getViewX(),
                fromY + feet.getHeight() / 2 - MapScreen.getCamera().getViewY());

        List<WayPoint> route = player.getRoute().getWaypoints();
        assertEquals(fromX, route.get(0).getPosition().getRoundedX());
        assertEquals(fromY, route.get(0).getPosition().getRoundedY());
        assertEquals(fromX + 100, route.get(route.size() - 1).getPosition().getRoundedX());
    }

    @Test
    public void arrowKeysMoveThePlayerOnFootAndReleasedKeysStopIt() throws Exception {
        MapScreen screen = PlayWorld.screen(PlayWorld.map(2000, 500));
        HumanPlayer player = screen.getPlayer();
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        float speed = player.getEffectiveSpeed();
        assertTrue(speed > 0);

        // nothing held: the keyboard task leaves the player standing
        screen.applyPendingMovement();
        assertEquals(0, player.getVelocity().getX(), 0);
        assertEquals(0, player.getVelocity().getY(), 0);
        KeyEvent[][] keys = {{KeyEvent.UP_PRESSED, KeyEvent.UP_RELEASED}, {KeyEvent.DOWN_PRESSED, KeyEvent.DOWN_RELEASED},
                {KeyEvent.LEFT_PRESSED, KeyEvent.LEFT_RELEASED}, {KeyEvent.RIGHT_PRESSED, KeyEvent.RIGHT_RELEASED}};
        float[][] moves = {{0, -speed}, {0, speed}, {-speed, 0}, {speed, 0}};
        for (int k = 0; k < keys.length; k++) {
            player.getVelocity().setX(0);
            player.getVelocity().setY(0);
            loader.onKeyEvent(keys[k][0]);
            screen.applyPendingMovement();
            assertEquals(keys[k][0].name(), moves[k][0], player.getVelocity().getX(), 0.001);
            assertEquals(keys[k][0].name(), moves[k][1], player.getVelocity().getY(), 0.001);
            loader.onKeyEvent(keys[k][1]);
        }
        // the step queued after the map's player update (its sight task) does not move him again
        int x = player.getX();
        player.queueStep();
        Thread.sleep(300);
        assertEquals(x, player.getX());
    }

    @Test
    public void aPlayerBeyondTheMapsEdgeIsPutBackOnASpotHeJustWalked() throws Exception {
        MapScreen screen = PlayWorld.screen(PlayWorld.map(2000, 500));
        HumanPlayer player = screen.getPlayer();
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        int fromX = player.getX();
        // a dozen steps east with the right arrow held (the keyboard task, the map's player update)
        loader.onKeyEvent(KeyEvent.RIGHT_PRESSED);
        for (int i = 0; i < 12; i++) {
            screen.applyPendingMovement();
            player.updatePosition();
        }
        loader.onKeyEvent(KeyEvent.RIGHT_RELEASED);
        assertTrue(player.getX() > fromX);
        // then past the east edge: the next update after the off-map check's throttle moves him back
        player.setX(2100);
        Thread.sleep(600);
        player.updatePosition();
        assertTrue("back on his walk (" + fromX + "..), not the map's corner: " + player.getX() + "/" + player.getY(),
                player.getX() >= fromX && player.getX() < 700 && Math.abs(player.getY() - 500) < 100);
    }

    @Test
    public void aPlayerCarriedPastTheMapsEdgeIsPutBackInsideIt() throws Exception {
        // J19/J20: a walk that ignores obstacles (as a route's overshot last stretch does, or a
        // car's blow) carries him past the west edge, so the spots he just walked lie off the map
        MapScreen screen = PlayWorld.screen(PlayWorld.map(2000, 100));
        PlayWorld.loadState(screen); // his running poses
        HumanPlayer player = screen.getPlayer();
        int y = player.getHitbox().getMinY2();
        Route route = new Route(new ArrayList<>(Arrays.asList(new WayPoint(player.getHitbox().getMinX2(), y), new WayPoint(-150, y))));
        route.setIgnoreObstacles(true);
        player.setRoute(route);
        for (int step = 0; step < 300 && player.getRoute() != null; step++) { // the map's player update
            player.updatePosition();
            Thread.sleep(16);
        }
        assertTrue("off the map: " + player.getCollisionBounds(), player.getCollisionBounds().getX() < 0);
        // the off-map check's next update puts him back on the map, not on a spot off it
        Thread.sleep(600);
        player.updatePosition();
        assertTrue("inside the map: " + player.getCollisionBounds(), player.getCollisionBounds().getX() >= 0);
    }

    @Test
    public void aHeldKeyStopsThePlayerAtAHousesEdgeAndLeavesHimThere() throws Exception {
        // J20: a house (an out-of-bounds area, as a property's) right above the start
        MapArea house = new MapArea(400, 300, 200, 160, 0);
        MapScreen screen = PlayWorld.screen(PlayWorld.map(2000, 500, house));
        HumanPlayer player = screen.getPlayer();
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        loader.onKeyEvent(KeyEvent.UP_PRESSED);
        for (int step = 0; step < 120; step++) { // the map's player update, once a world step
            screen.applyPendingMovement();
            player.updatePosition();
            Thread.sleep(16);
        }
        loader.onKeyEvent(KeyEvent.UP_RELEASED);
        Rectangle feet = player.getCollisionBounds();
        assertFalse("not in the house: " + feet, house.getShape().intersectsRectangle(feet.getX(), feet.getY(), feet.getWidth(), feet.getHeight()));
        assertTrue("at its edge, not put elsewhere: " + feet, feet.getY() >= 460 && feet.getY() < 500 && feet.getX() > 400 && feet.getX() < 600);
    }

    @Test
    public void aTapBelowAHouseWalksThePlayerStandingAtItsEdgeToTheSpot() throws Exception {
        // J19/J20: standing where a held key stops him at a house's edge (his step box at its bottom
        // edge y 460, his feet below it), a tap 60 px below his feet
        MapArea house = new MapArea(400, 300, 200, 160, 0);
        MapScreen screen = PlayWorld.screen(PlayWorld.map(2000, 500, house));
        HumanPlayer player = screen.getPlayer();
        player.setY(460 - player.getBoundingBox().getY());
        Rectangle feet = player.getCollisionBounds();
        int spotX = feet.getX() + feet.getWidth() / 2, spotY = feet.getY() + feet.getHeight() / 2 + 60;
        screen.handleTap(spotX - MapScreen.getCamera().getViewX(), spotY - MapScreen.getCamera().getViewY());
        for (int step = 0; step < 120 && player.getRoute() != null; step++) {
            player.updatePosition();
            Thread.sleep(16);
        }
        feet = player.getCollisionBounds();
        assertEquals("feet on the tapped spot: " + feet, spotY, feet.getY() + feet.getHeight() / 2, 2);
        assertEquals("feet on the tapped spot: " + feet, spotX, feet.getX() + feet.getWidth() / 2, 2);
    }

    @Test
    public void aHeldKeyStopsThePlayerAtTheMapsEdge() throws Exception {
        // J20: Right held near the east edge of a 2000 x 2000 map
        MapScreen screen = PlayWorld.screen(PlayWorld.map(2000, 1850));
        HumanPlayer player = screen.getPlayer();
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        loader.onKeyEvent(KeyEvent.RIGHT_PRESSED);
        for (int step = 0; step < 90; step++) { // the map's player update, once a world step
            screen.applyPendingMovement();
            player.updatePosition();
            Thread.sleep(16);
        }
        loader.onKeyEvent(KeyEvent.RIGHT_RELEASED);
        Rectangle feet = player.getCollisionBounds();
        assertTrue("at the edge, inside the map: " + feet, feet.getX() + feet.getWidth() <= 2000 && feet.getX() + feet.getWidth() > 1980);
    }

    @Test
    public void aSpotBeyondAnInnerStepOfTheAccessibleAreaIsOutsideWhereverItsOutlineStarts() {
        // J20's edge on a restricted map: x 0..10 down to y 20, x 10..20 from y 5, x 20..30 from y 10,
        // as a restriction's outline gives it; (25,5) lies right of the step at y 5, below the part from y 10
        for (String outline : new String[] {"10,5|20,5|20,10|30,10|30,20|0,20|0,0|10,0", "20,5|20,10|30,10|30,20|0,20|0,0|10,0|10,5"}) {
            OrthogonalPolygon area = new OrthogonalPolygon(MapRestriction.parsePoints(outline)); // as MapRestriction.getShape
            assertFalse(outline, area.containsPoint(25, 5));
            assertTrue(outline, area.containsPoint(15, 7));
        }
    }

    @Test
    public void pausingShowsTheMenuAndEscapeResumes() throws Exception {
        MapScreen screen = PlayWorld.screen(PlayWorld.map(2000, 500));
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        screen.setPaused(false);
        assertFalse(loader.isGameSuspended());

        // ESC on the running map pauses it under the menu
        loader.onKeyEvent(KeyEvent.ESCAPE);
        assertTrue(loader.isGameSuspended());
        assertNotNull(screen.getIngameMenu());
        assertSame(screen.getIngameMenu(), WindowManager.getInstance().getTop());

        // ESC runs the top window's action: the menu's resume
        loader.onKeyEvent(KeyEvent.ESCAPE);
        assertFalse(loader.isGameSuspended());
        assertTrue("the menu is closing", screen.getIngameMenu().isDimmed() || !WindowManager.getInstance().isOpen(screen.getIngameMenu()));
        // resuming again changes nothing
        screen.setPaused(false);
        assertFalse(loader.isGameSuspended());
    }

    @Test(timeout = 60000)
    public void enteringAnotherAreaHoldsTheGameUnderAWindowUntilTheMapIsLoadedOnIt() throws Exception {
        PlayWorld.loader().hintManager = new HintManager(); // as ConfigLoadTask, before the map
        MapScreen screen = PlayWorld.screen(PlayWorld.generatedMap()); // the stand-in's, two sectors
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        PlayWorld.pictures();
        Rectangle[][] sectors = screen.getMap().getMetadata().sectors;
        assertEquals(sectors[0][0], screen.getMap().getBounds());
        for (Rectangle sector : new Rectangle[] {sectors[1][0], sectors[0][0]}) {
            screen.setPaused(false);
            boolean[] entered = new boolean[1];
            AreaEvent.subscribe(event -> entered[0] = true, false);
            // the sector the camera hands on as the view leaves the one the map is on
            screen.onEnterRectangle(sector);
            Widget window = WindowManager.getInstance().getTop();
            assertTrue(loader.isGameSuspended());
            assertTrue(WindowManager.getInstance().isOpen(window));
            // the save, the map switched to the sector and reloaded, its pictures, then the area event
            PlayWorld.runUntil(() -> entered[0], 30000);
            assertFalse(loader.isGameSuspended());
            assertTrue("the window is closing", window.isDimmed() || !WindowManager.getInstance().isOpen(window));
            assertEquals(sector, screen.getMap().getBounds());
        }
        // back at the home, the boss's right hand (built again with the map) still offers his notice
        assertTrue(screen.getMap().getAis().stream().anyMatch(ai -> StoryCharacter.PLAYERSBOSSRIGHTHAND.equals(
                ((Enemy) ai.getCharacter()).getStoryCharacterType()) && ai.getMarker() != null));
    }
}
