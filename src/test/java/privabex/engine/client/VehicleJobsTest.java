package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.physics.VehicleBody;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.VehicleArrowSprite;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dashboard.GearSelector;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.ValueHolder;

/**
 * J30 (enter a vehicle from its context menu): VehicleEnterAction on a car the map holds. A car
 * the player doesn't own is locked (notice); the player's own car sends the player on a route to
 * the driver's door, found on the main loop's next pass. J31 (exit): once at the door the player
 * gets in at the wheel, and the car's exit option lets him out.
 */
public class VehicleJobsTest {

    @AfterClass
    public static void leave() throws Exception {
        PlayWorld.leave();
    }

    /** A car of 40 x 90 px whose doors sit 15 px left and right of its centre line. */
    static VehicleInstance park(MapInstanceAbstract map, int x, int y) {
        VehicleMetaData meta = new VehicleMetaData();
        meta.type = VehicleType.HONDA_CIVIC_1990;
        for (Orientation o : Orientation.values()) {
            meta.outOfBounds.put(o, new Rectangle(-20, -45, 40, 90));
            meta.blockingFootprints.put(o, new Rectangle(-20, -45, 40, 90));
            meta.vehicleCenters.put(o, new Position(0, 0));
            VehicleMetaData.WheelPositions doors = new VehicleMetaData.WheelPositions();
            doors.wheelFrontLeft = new Position(-35, -20);
            doors.wheelFrontRight = new Position(35, -20);
            doors.wheelRearLeft = new Position(-35, 20);
            doors.wheelRearRight = new Position(35, 20);
            meta.wheelPositions.put(o, doors);
            meta.doorPositions.put(o, doors);
        }
        map.getMetadata().vehicles.add(meta);
        return map.addVehicle(new Vehicle(1L, VehicleType.HONDA_CIVIC_1990, new Position(x, y), Orientation.SOUTH, (String) null));
    }

    /** The player's own car: Enter, and the walk to the driver's door ends (its completion gets him in). */
    static VehicleInstance seat(MapScreen screen, VehicleInstance car) throws Exception {
        HumanPlayer player = screen.getPlayer();
        player.getProfile().getCars().add(car.getVehicleEntity());
        car.setInitialized(false);
        new VehicleEnterAction(screen, car).perform();
        arrive(player);
        assertSame(car, player.getVehicle());
        assertSame(player, car.getDriver());
        return car;
    }

    /** The walk to the door ends: its completion gets the player in. */
    static void arrive(HumanPlayer player) throws Exception {
        PlayWorld.runFrames(100);
        Callback arrived = player.getRoute().getCompletionCallback();
        player.setRoute(null);
        arrived.perform();
        PlayWorld.runFrames(500);
    }

    @Test
    public void aLockedCarShowsANoticeAndTheOwnCarSendsThePlayerToItsDoor() throws Exception {
        MapInstanceAbstract map = PlayWorld.map(2000, 500);
        Callback mainLoop = () -> { };
        GameClientApp.pendingCallback = mainLoop;
        MapScreen screen = PlayWorld.screen(map);
        HumanPlayer player = screen.getPlayer();
        VehicleInstance car = park(map, 800, 500);

        // someone else's parked car: locked
        new VehicleEnterAction(screen, car).perform();
        PlayWorld.runFrames(50);
        assertTrue(WindowManager.getInstance().getTop() instanceof TimedDialog);
        assertNull(player.getRoute());

        // the player's own car is unlocked when the map loads it (MapInstanceAbstract)
        player.getProfile().getCars().add(car.getVehicleEntity());
        car.setInitialized(false);
        new VehicleEnterAction(screen, car).perform();
        PlayWorld.runFrames(100);
        assertSame("the main loop stays the platform's frame task", mainLoop, GameClientApp.pendingCallback);
        assertNotNull("a route to the car", player.getRoute());
        WayPoint door = player.getRoute().getLastWaypoint();
        // the driver's door (front left) less half the player's width and height
        assertEquals(800 - 35 - player.getBounds2().getWidth() / 2, door.getPosition().getRoundedX(), 10);
        assertEquals(500 - 20 - player.getBounds2().getHeight() / 2, door.getPosition().getRoundedY(), 10);
    }

    @Test
    public void theViewCentresOnTheDriverAndTheExitOptionOfHisCarLetsHimOut() throws Exception {
        MapInstanceAbstract map = PlayWorld.map(3000, 1500);
        MapScreen screen = PlayWorld.screen(map);
        HumanPlayer player = screen.getPlayer();
        VehicleInstance car = seat(screen, park(map, 1600, 1500));
        for (int frame = 0; frame < 60; frame++) {
            MapScreen.getCamera().update(map, null, player, null);
        }
        // PrivabexEngineCoreLoader.followPlayer: the view's middle, not its corner, comes to the driver
        assertEquals(player.getCenterX3(), MapScreen.getCamera().getViewX() + MapScreen.getCamera().getViewWidth() / 2, 10);
        assertEquals(player.getFootY(), MapScreen.getCamera().getViewY() + MapScreen.getCamera().getViewHeight() / 2, 10);

        // the top-left banner and mini map as the session start builds them
        BannerPanel banner = new BannerPanel(map, player);
        for (String name : new String[] {"dashboardBanner", "dashboardMiniMap"}) {
            Field hud = MapScreen.class.getDeclaredField(name);
            hud.setAccessible(true);
            hud.set(screen, name.equals("dashboardBanner") ? banner : new MiniMap(map, player, banner));
        }

        screen.setCharacterPopup(null);
        screen.showCharacterPopup(car);
        Field field = CharacterPopup.class.getDeclaredField("options");
        field.setAccessible(true);
        CharacterPopup.Option exit = ((CharacterPopup.Option[]) field.get(screen.getCharacterPopup()))[1];
        WindowManager.getInstance().close(screen.getCharacterPopup());
        exit.getClickHandler().perform();
        PlayWorld.runFrames(500);
        assertNull("out of the car", player.getVehicle());
        assertNull(car.getDriver());
        // his hit box set down at the driver's door (front left), less half his width and height
        assertEquals(car.getX() - 35 - player.getBounds2().getWidth() / 2, player.getX() + player.getHitBounds().getMinX2());
        assertEquals(car.getY() - 20 - player.getBounds2().getHeight() / 2, player.getY() + player.getHitBounds().getMinY2());
        // the Exit shows the dashboard: the banner slides down into the view, not up out of it
        for (int frame = 0; frame < 60; frame++) {
            banner.finishTransition(); // as MapScreen.collectDrawables each frame
        }
        assertFalse("the banner shows", banner.isHidden());
    }

    @Test
    public void heldRightDrivesTheCarEastAlongItsRoad() throws Exception {
        MapInstanceAbstract map = PlayWorld.map(2000, 500);
        // a road 120 px wide running east-west under the car (HumanPlayer.startDrivingRoute's lane)
        map.getSectorData().metadataObjects.roadAreas.add(new MapArea(0, 440, 2000, 120, 0));
        MapScreen screen = PlayWorld.screen(map);
        VehicleInstance car = seat(screen, park(map, 700, 500));

        // the driving control's right arrow (MapScreen's controls ask canFace for the heading): the
        // car is sent along the road, east of it, in a lane inside the road
        assertTrue(screen.getPlayer().canFace(Orientation.EAST));
        Method route = AbstractPlayer.StateDriving.class.getDeclaredMethod("getRoute");
        route.setAccessible(true);
        List<WayPoint> lane = ((Route) route.invoke(screen.getPlayer().getCurrentState())).getWaypoints();
        assertTrue(lane.size() > 1);
        for (WayPoint point : lane) {
            assertTrue("on the road: " + point, point.getY() >= 440 && point.getY() <= 560);
            assertTrue("east of the car: " + point, point.getX() > car.getCenterX());
        }
    }

    @Test
    public void aShortDragOfTheGearKnobKeepsTheGear() throws Exception {
        MapInstanceAbstract map = PlayWorld.map(2000, 500);
        MapScreen screen = PlayWorld.screen(map);
        VehicleInstance car = seat(screen, park(map, 700, 500));
        Method body = VehicleInstance.class.getDeclaredMethod("ensureNavigator");
        body.setAccessible(true);
        ((VehicleBody) body.invoke(car)).setForwardGearLow();
        // the dashboard's gear knob as the session start builds it, resting at slow (bottom)
        GearSelector knob = new GearSelector();
        knob.setFast(false);
        for (int frame = 0; frame < 10; frame++) {
            knob.animate();
        }
        // pressed and dragged up 15 px in three moves (MapScreen passes each move on), then let go
        knob.onPress(50, 150);
        for (int dy = 5; dy <= 15; dy += 5) {
            knob.drag(50, 150 - dy);
        }
        knob.onRelease(50, 135);
        assertEquals("still the low gear", 1, ((VehicleBody) body.invoke(car)).getForwardGear());
    }

    /**
     * With offline access or sound muted the session start sets paused4 (isFinished) and makes the
     * on-screen arrow (overlay); the driving task then steers by that arrow, its angles snapped to
     * the four axes.
     */
    @Test
    public void inTheArrowModeTheDrivingTaskSnapsTheArrowsAngle() throws Exception {
        PlayWorld.loader().hintManager = new HintManager(); // as ConfigLoadTask, before the map
        MapInstanceAbstract map = PlayWorld.map(2000, 500);
        MapScreen screen = PlayWorld.screen(map);
        seat(screen, park(map, 700, 500));
        PlayWorld.loadState(screen); // the driving task's skid mark pictures
        screen.setPaused(false);
        OffscreenArrow arrow = OffscreenArrow.getInstance();
        // the session start's gear knob and arrow, then the flag
        for (String name : new String[] {"gearSelector", "overlay", "paused4"}) {
            Field field = MapScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(screen, name.equals("paused4") ? (Object) true : name.equals("overlay") ? arrow : new GearSelector());
        }
        // the arrow pulled 40 px right and 7 px down of its centre: about 10 degrees off east
        arrow.setSnapAngles(false);
        arrow.setOffset(122, 122);
        arrow.setTarget(162, 129, null);
        assertTrue(arrow.getAngle() != 0);
        PlayWorld.runFrames(300);
        assertEquals(0, arrow.getAngle(), 0);
    }

    @Test
    public void aPassengerSeatedByTheSessionTakesTheBackSeatNotTheWheel() throws Exception {
        MapInstanceAbstract map = PlayWorld.map(2000, 500);
        MapScreen screen = PlayWorld.screen(map);
        HumanPlayer player = screen.getPlayer();
        VehicleInstance car = park(map, 800, 500);
        player.getProfile().getCars().add(car.getVehicleEntity());
        car.setInitialized(false);
        // MultiplayerManager.seatPlayerInVehicle for a seat other than the driver's
        player.enterVehicleAsPassenger(car, SeatPosition.BACK_LEFT, null);
        arrive(player);
        assertSame(car, player.getVehicle());
        assertEquals(SeatPosition.BACK_LEFT, player.getSeat());
        assertNull("nobody at the wheel", car.getDriver());
    }

    @Test
    public void aVehicleUpdateWithNoVehicleForASeatedPlayerTakesHimOut() throws Exception {
        MapInstanceAbstract map = PlayWorld.map(2000, 500);
        MapScreen screen = PlayWorld.screen(map);
        HumanPlayer player = screen.getPlayer();
        VehicleInstance car = seat(screen, park(map, 800, 500));
        // MultiplayerManager's removal mode: a player id and no vehicle id
        Method removal = MultiplayerManager.class.getDeclaredMethod("seatPlayerInVehicle", long.class,
                ValueHolder.class, long.class, SeatPosition.class, ValueHolder.class);
        removal.setAccessible(true);
        removal.invoke(MultiplayerManager.getInstance(), 0L, null, 5L, null, new ValueHolder<AbstractPlayer>(player));
        PlayWorld.runFrames(500);
        assertNull("out of the car", player.getVehicle());
        assertNull(car.getDriver());
    }

    @Test
    public void aCarsArrowSitsOnTheCarAndPointsWhereItFaces() throws Exception {
        MapInstanceAbstract map = PlayWorld.map(2000, 500);
        PlayWorld.screen(map);
        VehicleInstance car = park(map, 800, 500);
        VehicleArrowSprite arrow = car.getArrowSprite();
        assertEquals(car.getCenterX() - 16, arrow.getX());
        assertEquals(car.getCenterY() - 16, arrow.getY());
        // the parked car faces south (90 degrees): the sheet's frame at column 2, row 0
        arrow.draw(CanvasDrawer.createCanvas(32, 32), 0, 0, null, 0, 0);
        StringBuilder frame = new StringBuilder();
        arrow.appendIdentity(frame);
        assertTrue(frame.toString(), frame.toString().startsWith(new Position(64, 0).toString()));
    }

}
