package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.collision.Manifold;
import org.jbox2d.collision.WorldManifold;
import org.jbox2d.common.Transform;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.contacts.Contact;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.VehicleBody;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianA;
import privabex.engine.client.player.policeunits.PoliceUnitA;
import privabex.engine.client.resource.PlayerSpritesAdapter;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.CharacterPopup;

/**
 * J26 attack a character from its context menu: the attack option of a pedestrian's popup
 * (MapScreen.showCharacterPopup) draws the player's weapon toward it (runPlayerTurn,
 * HumanPlayer.drawTargets); a tap on him then fires and kills him. J32: the attack option of a
 * driven car draws on its driver. J34/J57/J65: walkers leave the map at their street's end. The map
 * and its pictures are CombatJobsTest's.
 */
public class AttackJobsTest {
    private MapScreen screen;
    private HumanPlayer player;

    @AfterClass
    public static void leave() throws Exception {
        CombatJobsTest.leave();
    }

    @Before
    public void enter() throws Exception {
        new CombatJobsTest().enter();
        screen = MapScreen.getInstance();
        player = screen.getPlayer();
        // the minimap as the session start builds it (miniMap = dashboardMiniMap), drawing aside: its
        // markers draw on the GL canvas only
        MiniMap miniMap = new MiniMap(screen.getMap(), player, new BannerPanel(screen.getMap(), player)) {
            @Override
            public void render(MapInstanceAbstract map, List<AbstractPlayer> players, List<VehicleInstance> vehicles) {
            }
        };
        for (String name : new String[] {"miniMap", "dashboardMiniMap"}) {
            Field field = MapScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(screen, miniMap);
        }
    }

    /**
     * J26/J34: a tap on the middle of a pedestrian's body (his targetable area) opens his popup; its
     * Attack draws toward him, and taps on him kill him.
     */
    @Test
    public void aTapOnAPedestrianOpensHisPopupWhoseAttackDrawsTowardHimAndTapsOnHimKillHim() throws Exception {
        Route route = new Route(Arrays.asList(new Route.WayPoint(650, 500), new Route.WayPoint(1950, 500)));
        route.setPedestrianRouteId("east");
        route.setPedestrianRouteReversed(false);
        Pedestrian pedestrian = new LowerClassPedestrianA(route, screen.getMap());
        screen.getMap().addAi(pedestrian);
        PlayWorld.runFrames(50);

        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        loader.webMode = true; // as GameStartupTask sets it once the game is under way
        Rectangle body = PlayerSpritesAdapter.PlayerSpritesAdapterPedestrian.TARGETABLEAREA;
        int x = pedestrian.getX() + body.getMinX2() + body.getWidth() / 2 - loader.getViewportX();
        int y = pedestrian.getY() + body.getMinY2() + body.getHeight() / 2 - loader.getViewportY();
        loader.onPointerDown(false, x, y, 0, x, y);
        PlayWorld.runFrames(5);
        loader.onPointerUp(false, x, y, 0, x, y);
        waitFor(() -> screen.getCharacterPopup() != null, 5000);
        assertSame(pedestrian, screen.getCharacterPopup().getAnchor());

        Field field = CharacterPopup.class.getDeclaredField("options");
        field.setAccessible(true);
        CharacterPopup.Option[] options = (CharacterPopup.Option[]) field.get(screen.getCharacterPopup());
        CharacterPopup.Option attack = options[options.length - 1];
        WindowManager.getInstance().close(screen.getCharacterPopup());
        attack.getClickHandler().perform();
        waitFor(player::isArmed, 5000);
        assertEquals(Orientation.EAST, player.getOrientation());
        assertTrue("the pedestrian stays on the map", screen.getMap().getAis().contains(pedestrian));

        x = pedestrian.getCenterX2() - loader.getViewportX();
        y = pedestrian.getCenterY2() - loader.getViewportY();
        loader.onPointerDown(false, x, y, 0, x, y);
        PlayWorld.runFrames(50);
        loader.onPointerUp(false, x, y, 0, x, y);
        waitFor(pedestrian::isDead, 60000);
    }

    /**
     * J32: a pedestrian at the wheel of a car off the map's diagonal is in his seat, the car's
     * attack option draws on him, and the robbery demand takes the stopped car by its door: the
     * driver gives it up (Pedestrian's jacking check) and the car leaves his control, free for the
     * player to take: its Enter sends him to its door (a car he doesn't own is locked until then).
     */
    @Test
    public void theAttackOptionOfADrivenCarDrawsOnItsDriverWhoGivesItUp() throws Exception {
        VehicleInstance car = VehicleJobsTest.park(screen.getMap(), 600, 540);
        Pedestrian driver = driverOf(car, 600, 540);
        assertSame(driver, car.getDriver());
        assertSame(car, driver.getVehicle());

        CharacterPopup.Option[] options = options(car);
        WindowManager.getInstance().close(screen.getCharacterPopup());
        options[2].getClickHandler().perform();
        assertTrue(player.isDrawing());
        waitFor(() -> driver.getVehicle() == null && car.getDriver() == null, 5000);
        assertTrue("the driver stays alive", !driver.isDead());
        player.setRoute(null);
        new VehicleEnterAction(screen, car).perform();
        waitFor(() -> player.getRoute() != null, 5000);
    }

    /**
     * J32: a traffic car whose street runs on past the map's edge parks once it nears that end
     * (VehicleRouteDriver, within 700 px of it, facing it) and stands there, on the map.
     */
    @Test
    public void aTrafficCarNearingItsStreetsEndOffTheMapParksOnTheMap() throws Exception {
        VehicleInstance car = VehicleJobsTest.park(screen.getMap(), 900, 640);
        Route route = new Route(new ArrayList<>(Arrays.asList(new Route.WayPoint(900, 640), new Route.WayPoint(-100, 640))));
        route.setPedestrianRouteId("street");
        route.setPedestrianRouteReversed(false);
        screen.getMap().addAi(new LowerClassPedestrianA(route, route, car, screen.getMap()));
        waitFor(() -> car.getSpeed() > 1, 20000);
        waitFor(() -> car.getSpeed() < 0.1, 30000);
        int x = car.getCenterX();
        PlayWorld.runFrames(2000);
        assertTrue("short of the edge: " + x, x > 100 && x < 700);
        assertEquals("it stands", x, car.getCenterX(), 5);
    }

    /**
     * J32: a traffic car out of view, short of its street's end (far off, so the off-screen moves
     * don't reach it), with the driver the traffic task seats in it, stays on the map with him
     * through the screen's AI pass, which drops parked drivers only.
     */
    @Test
    public void aStandingTrafficCarOutOfViewKeepsItsDriverOnTheMap() throws Exception {
        VehicleInstance car = VehicleJobsTest.park(screen.getMap(), 1700, 1700);
        Pedestrian driver = driverOf(car, 100, 1950);
        PlayWorld.runFrames(500);
        assertTrue("the driver stays", screen.getMap().getAis().contains(driver));
        assertSame(driver, car.getDriver());
        assertTrue("the car stays", screen.getMap().createQuery().getVehicles().contains(car));
    }

    /**
     * J32: a traffic car out of view that has driven its street to the end leaves the map with its
     * driver (the screen's AI pass drops a blocked driver and his standing car) and is drawn no
     * more, so no car stays standing at a street's end by the map's edge.
     */
    @Test
    public void aTrafficCarOutOfViewAtItsStreetsEndLeavesWithItsDriver() throws Exception {
        VehicleInstance car = VehicleJobsTest.park(screen.getMap(), 1700, 1700);
        Pedestrian driver = driverOf(car, 1800, 1700);
        waitFor(() -> !screen.getMap().createQuery().getVehicles().contains(car), 10000);
        assertFalse("the driver left with it", screen.getMap().getAis().contains(driver));
        PlayWorld.runFrames(200); // its disposal, queued
        Field drawn = PrivabexEngineCoreLoader.class.getDeclaredField("sceneDrawables"); // each frame draws them
        drawn.setAccessible(true);
        assertFalse("no longer drawn", ((List<?>) drawn.get(PrivabexEngineCoreLoader.getInstance())).contains(car));
    }

    /**
     * J32: an officer left sitting in a standing car in the view's area with nobody at the wheel,
     * done with his street, leaves the map through the screen's AI pass.
     */
    @Test
    public void aPassengerInAStandingCarWithNobodyAtTheWheelLeavesTheMap() throws Exception {
        VehicleInstance car = VehicleJobsTest.park(screen.getMap(), 700, 540);
        Route street = new Route(Arrays.asList(new Route.WayPoint(700, 540)));
        street.setPedestrianRouteId("street");
        Police passenger = new PoliceUnitA(null, street, WeaponType.GUN, 80, PoliceUnitA.unitName, screen.getMap());
        screen.getMap().addAi(passenger);
        passenger.setIdleInVehicle(car, SeatPosition.BACK_LEFT);
        passenger.setBlocked(true);
        // the minimap's area round the view, as its render sets it (this test's minimap draws nothing)
        Field miniMap = MapScreen.class.getDeclaredField("dashboardMiniMap");
        miniMap.setAccessible(true);
        ((MiniMap) miniMap.get(screen)).updateClipRect();
        waitFor(() -> !screen.getMap().getAis().contains(passenger), 5000);
    }

    /**
     * J32: a traffic car that comes in beyond the area round the view (the minimap's) drives there
     * off screen and, once in that area, is back in its driver's hands, short of its street's end.
     */
    @Test
    public void aTrafficCarComingInBeyondTheViewsAreaIsDrivenAgainOnceInIt() throws Exception {
        VehicleInstance car = VehicleJobsTest.park(screen.getMap(), 1400, 1950);
        Route route = new Route(new ArrayList<>(Arrays.asList(new Route.WayPoint(1400, 1950), new Route.WayPoint(1400, 100))));
        route.setPedestrianRouteId("street");
        route.setPedestrianRouteReversed(false);
        Pedestrian driver = new LowerClassPedestrianA(route, route, car, screen.getMap());
        screen.getMap().addAi(driver);
        PlayWorld.runFrames(10);
        assertTrue("it comes in off screen", driver.isOffscreen());
        waitFor(() -> !driver.isOffscreen(), 30000);
        assertSame(driver, car.getDriver());
        assertTrue("short of the street's end", car.getCenterY() > 600);
    }

    /**
     * J34/J57/J65: the screen's AI passes take off the walkers done with their street (Pedestrian's
     * and Enemy's isFinished): a pedestrian at his street's end leaves, so a street's pedestrians
     * don't pile at its end, and one walking his street backwards stays; an officer on a street
     * walked backwards (RouteGangDispatcher.dispatchGang reverses half the routes) walks it toward
     * the player while he stays on the map, and leaves once he has walked it to its end.
     */
    @Test(timeout = 120000)
    public void walkersLeaveTheMapAtTheirStreetsEndAndNotBefore() throws Exception {
        Pedestrian arrived = pedestrian(false, new Route.WayPoint(650, 500), new Route.WayPoint(652, 500));
        Pedestrian walking = pedestrian(true, new Route.WayPoint(700, 560), new Route.WayPoint(1700, 560));
        waitFor(() -> !screen.getMap().getAis().contains(arrived), 10000);
        assertTrue("the walking one stays", screen.getMap().getAis().contains(walking));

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

    /**
     * A pedestrian on foot struck hard by the car the player drives (the contact as the physics
     * world's listener hands it on: a full impulse) takes the hit, not a nudge.
     */
    @Test
    public void aPedestrianStruckHardByTheDrivenCarIsHurt() throws Exception {
        VehicleInstance car = VehicleJobsTest.seat(screen, VehicleJobsTest.park(screen.getMap(), 700, 500));
        Pedestrian pedestrian = pedestrian(false, new Route.WayPoint(760, 500));
        PlayWorld.runFrames(50);
        int health = pedestrian.getCharacter().getHealth();
        Method body = VehicleInstance.class.getDeclaredMethod("ensureNavigator");
        body.setAccessible(true);
        ((VehicleBody) body.invoke(car)).body.setLinearVelocity(new Vec2(5, 0));
        assertTrue(car.getSpeed() >= 1);
        ContactImpulse impulse = new ContactImpulse();
        impulse.normalImpulses[0] = 0.5f;
        impulse.count = 1;
        pedestrian.onCollision(car, false, new Contact(null) {
            @Override
            public void evaluate(Manifold manifold, Transform xfA, Transform xfB) {
            }

            @Override
            public void getWorldManifold(WorldManifold worldManifold) {
                worldManifold.normal.set(1, 0);
            }
        }, impulse);
        PlayWorld.runFrames(50);
        assertTrue("hurt: " + pedestrian.getCharacter().getHealth(), pedestrian.isDead() || pedestrian.getCharacter().getHealth() < health);
    }

    /**
     * The sight and shield checks start from the player's centre: across, his x with the middle of
     * his body box, not his y.
     */
    @Test
    public void thePlayersCentreAcrossIsTheMiddleOfHisBodyFromHisX() throws Exception {
        player.setX(600);
        assertEquals(600 + player.getBoundsCenterX(), player.getCenterX());
    }

    /**
     * A fight with a walker far off is dropped once the player's wait for that check is over, and
     * a fight started after it waits as the first did.
     */
    @Test
    public void aFightStartedAfterTheFirstWasDroppedWaitsToo() throws Exception {
        Pedestrian far = pedestrian(false, new Route.WayPoint(1950, 1950));
        player.getCompanions().add(new AbstractPlayer.Engagement(far, false));
        for (int i = 0; i < 302; i++) {
            player.pruneEngagements();
        }
        assertTrue("the first is dropped", player.getCompanions().isEmpty());
        player.getCompanions().add(new AbstractPlayer.Engagement(far, false));
        player.pruneEngagements();
        assertEquals("the later one waits", 1, player.getCompanions().size());
    }

    /** A pedestrian seated at the wheel of the car, as the traffic task seats one. */
    private Pedestrian driverOf(VehicleInstance car, int x, int y) {
        Route route = new Route(Arrays.asList(new Route.WayPoint(x, y)));
        route.setPedestrianRouteId("street");
        route.setPedestrianRouteReversed(false);
        Pedestrian driver = new LowerClassPedestrianA(route, route, car, screen.getMap());
        screen.getMap().addAi(driver);
        return driver;
    }

    private Pedestrian pedestrian(boolean reversed, Route.WayPoint... street) {
        Route route = new Route(Arrays.asList(street));
        route.setPedestrianRouteId("street");
        route.setPedestrianRouteReversed(reversed);
        Pedestrian pedestrian = new LowerClassPedestrianA(route, screen.getMap());
        screen.getMap().addAi(pedestrian);
        return pedestrian;
    }

    private CharacterPopup.Option[] options(CharacterPopup.Anchor anchor) throws Exception {
        screen.setCharacterPopup(null);
        screen.showCharacterPopup(anchor);
        Field field = CharacterPopup.class.getDeclaredField("options");
        field.setAccessible(true);
        return (CharacterPopup.Option[]) field.get(screen.getCharacterPopup());
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("in time", System.currentTimeMillis() < end);
            PlayWorld.runFrames(50);
        }
    }
}
