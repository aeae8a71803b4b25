package privabex.engine.client;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.policeunits.PoliceUnitA;
import privabex.engine.client.player.vehicle.VehicleInstance;

/**
 * J65 police chase and arrest: an officer the dispatcher sends down a street walked backwards
 * (RouteGangDispatcher.dispatchGang reverses half the routes, MapInstanceAbstract.addEnemies builds
 * the officer on it) walks it toward the player while MapScreen's AI pass leaves him on the map,
 * and leaves the map once he has walked it to its end. The map is CombatJobsTest's.
 */
public class PoliceJobsTest {
    private MapScreen screen;

    @AfterClass
    public static void leave() throws Exception {
        CombatJobsTest.leave();
    }

    @Before
    public void enter() throws Exception {
        new CombatJobsTest().enter();
        screen = MapScreen.getInstance();
        // the minimap as the session start builds it (miniMap = collisionGrid), drawing aside
        MiniMap miniMap = new MiniMap(screen.getMap(), screen.getPlayer(), new BannerPanel(screen.getMap(), screen.getPlayer())) {
            @Override
            public void render(MapInstanceAbstract map, List<AbstractPlayer> players, List<VehicleInstance> vehicles) {
            }
        };
        for (String name : new String[] {"miniMap", "collisionGrid"}) {
            Field field = MapScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(screen, miniMap);
        }
    }

    @Test(timeout = 120000)
    public void anOfficerOnAReversedStreetWalksItToItsEndAndThenLeaves() throws Exception {
        List<Route.WayPoint> points = new ArrayList<>();
        for (int x = 1500; x >= 100; x -= 100) {
            points.add(new Route.WayPoint(x, 460));
        }
        Route street = new Route(points);
        street.setPedestrianRouteId("street");
        street.setPedestrianRouteReversed(true);
        Police officer = new PoliceUnitA(null, street, WeaponType.GUN, 80, PoliceUnitA.unitName, screen.getMap());
        screen.getMap().addAi(officer);

        // toward the player (at 500/500), in sight of him
        while (officer.getX() > 680) {
            PlayWorld.runFrames(50);
            assertTrue("the officer stays on the map", screen.getMap().getAis().contains(officer));
        }
        // past him to the street's end, where he stops, and then off the map
        while (screen.getMap().getAis().contains(officer)) {
            PlayWorld.runFrames(50);
        }
        assertTrue("he left at the street's end: " + officer.getX(), officer.getX() < 200);
    }
}
