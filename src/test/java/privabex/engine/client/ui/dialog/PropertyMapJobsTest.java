package privabex.engine.client.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import com.badlogic.gdx.Gdx;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.InitialProperty;
import privabex.engine.client.domain.map.InitialVehicle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.VehicleProperty;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.ScrollLayout;
import privabex.engine.client.util.CookiesUtil;

/**
 * The ways from the map to a PropertyDialog. J46: walking up to the home brings up its icon (the
 * map's property entries, collected each frame) and the icon opens the home's dialog. J45: a villa
 * comes up for sale only for an online dealer after hours of play (MapScreen's sale task draws its
 * time from [0, 20 h) of play), with its sale sign and a notice; being for sale is what brings up
 * its icon and so its buy dialog. J20: the frames drawn on this map while the right arrow is held.
 */
public class PropertyMapJobsTest {

    @Before
    public void host() throws Exception {
        start();
        reset();
    }

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
        Gdx.gl = null;
        Gdx.graphics = null;
    }

    /** The game screen on a map holding one villa (or other property) on its own plot at (x, y), for the profile. */
    private static MapInstanceAbstract enter(PropertyType type, int x, int y, Position icon, boolean home, Profile profile,
            PropertyMetadata.ParkingSlot... parkingSlots) throws Exception {
        CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE, "1"); // a returning player
        PlayWorld.pictures(); // the villa, its icon, sign and notice are pictures
        MapMetadata metadata = metadata("villa");
        PropertyMetadata villa = new PropertyMetadata();
        villa.type = type;
        villa.orientation = Orientation.SOUTH;
        villa.footprint = new Rectangle(0, 0, 192, 160);
        villa.imagearea = new Size(192, 160);
        villa.entrance = new Position(96, 160);
        villa.entranceStagingPosition = villa.entrance;
        villa.iconPositions.add(icon);
        villa.saleSign = new Position(48, 152);
        villa.parkingSlots.addAll(Arrays.asList(parkingSlots));
        for (PropertyMetadata.ParkingSlot slot : parkingSlots) { // a car parked on each slot, its body 40 x 90 round the slot's centre
            metadata.customMetadataObjects.initialVehicles.add(new InitialVehicle(new Position(x + slot.getPositionCenter().getRoundedX() - 20,
                    y + slot.getPositionCenter().getRoundedY() - 45), Orientation.SOUTH, VehicleType.HONDA_CIVIC_1990, new int[] {200, 0, 0}));
        }
        VehicleMetaData car = new VehicleMetaData(); // its 256 x 256 picture, the body in the middle
        car.type = VehicleType.HONDA_CIVIC_1990;
        car.outOfBounds.put(Orientation.SOUTH, new Rectangle(108, 83, 40, 90));
        metadata.vehicles.add(car);
        metadata.properties.add(villa);
        metadata.customMetadataObjects.plots.add(new MapArea.Plot(x, y, 192, 160,
                new HashSet<>(Arrays.asList(type.getCategory())), new HashSet<>(Arrays.asList(villa.orientation)), 0));
        metadata.customMetadataObjects.initialProperties.add(new InitialProperty(type, new Position(x, y), villa.orientation, home, 0));
        MapInstanceAbstract map = platform.getMapInstanceFactory().loadMap(metadata, profile);
        Method setProfile = PrivabexEngineCoreLoader.class.getDeclaredMethod("setProfile", Profile.class);
        setProfile.setAccessible(true);
        setProfile.invoke(PrivabexEngineCoreLoader.getInstance(), profile);
        PrivabexEngineCoreLoader.getInstance().setMapInstance(() -> map);
        // the hint manager the configuration load sets up (ConfigLoadTask)
        Field hints = PrivabexEngineCoreLoader.class.getDeclaredField("hintManager");
        hints.setAccessible(true);
        hints.set(PrivabexEngineCoreLoader.getInstance(), new HintManager());
        MapScreen.getInstance().setPaused(false); // the player closes the menu the map opens with
        PrivabexEngineCoreLoader.getInstance().getEngineConfig().inactivityPauseDisabled = true; // no one plays here
        return map;
    }

    @Test(timeout = 120000)
    public void j46WalkingUpToTheHomeBringsUpItsIconWhichOpensItsDialog() throws Exception {
        // the player starts at (1000, 1000), his anchor 84 below the icon of the home behind him
        MapInstanceAbstract map = enter(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1, 954, 838, new Position(96, 140), true,
                PrivabexEngineCoreLoader.createProfile(false));
        MapInstanceAbstract.PropertyIconHolder home = map.getPropertyIconHolders().get(0);
        walkUpTo(home);
        home.getIcon().onClick(0, 0);
        PlayWorld.runFrames(100);
        assertTrue(WindowManager.getInstance().getTop() instanceof PropertyDialog);
    }

    /** J20: with the right arrow held (walking right, or driving) each frame still draws the player. */
    @Test(timeout = 120000)
    public void j20WhileTheRightArrowIsHeldTheFrameStillDrawsThePlayer() throws Exception {
        enter(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1, 954, 838, new Position(96, 140), true, PrivabexEngineCoreLoader.createProfile(false));
        PrivabexEngineCoreLoader.getInstance().onKeyEvent(PrivabexEngineCoreLoader.KeyEvent.RIGHT_PRESSED);
        List<?> drawn = frame();
        PrivabexEngineCoreLoader.getInstance().onKeyEvent(PrivabexEngineCoreLoader.KeyEvent.RIGHT_RELEASED);
        assertTrue(drawn.contains(MapScreen.getInstance().getPlayer()));
    }

    /** Waits until the entry's icon comes up for the player standing by it. */
    private static void walkUpTo(MapInstanceAbstract.PropertyIconHolder entry) throws Exception {
        PlayWorld.runUntil(() -> {
            frame();
            return entry.getIcon() != null;
        }, 30000);
    }

    /** One frame's draw list. */
    private static List<?> frame() {
        try {
            // the frame's collection of what to draw, as the loader's renderFrame asks the screen
            Field field = PrivabexEngineCoreLoader.class.getDeclaredField("renderer");
            field.setAccessible(true);
            Object renderer = field.get(PrivabexEngineCoreLoader.getInstance());
            Method getBatch = renderer.getClass().getDeclaredMethod("getBatch");
            getBatch.setAccessible(true);
            Object batch = getBatch.invoke(renderer);
            Method prepare = batch.getClass().getDeclaredMethod("prepare", boolean.class);
            prepare.setAccessible(true);
            Method collect = MapScreen.class.getDeclaredMethod("collectDrawables", batch.getClass(), List.class, List.class);
            collect.setAccessible(true);
            prepare.invoke(batch, false);
            collect.invoke(MapScreen.getInstance(), batch, new ArrayList<>(), new ArrayList<>());
            Field drawables = batch.getClass().getDeclaredField("drawables");
            drawables.setAccessible(true);
            return (List<?>) drawables.get(batch);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * J33: a lot with parking slots is a vehicle property (the map makes one of it); while it is for
     * sale its icon comes up when the player walks up, and opens its dealership, which lists the
     * cars the map parks on its slots.
     */
    @Test(timeout = 120000)
    public void j33TheIconOfALotWithParkingSlotsOpensItsDealershipListingItsCars() throws Exception {
        MapInstanceAbstract map = enter(PropertyType.COMMERCIAL_SINGLE_1_LEVEL_1, 954, 838, new Position(96, 140), false,
                PrivabexEngineCoreLoader.createProfile(false), slot(1, 48), slot(2, 144));
        PropertyInstance lot = map.getPropertyInstances().get(0);
        assertTrue(lot instanceof VehicleProperty);
        lot.getProperty().setForSaleTimeLeftMS(1800000L);
        walkUpTo(map.getPropertyIconHolders().get(0));
        map.getPropertyIconHolders().get(0).getIcon().onClick(0, 0);
        PlayWorld.runUntil(() -> WindowManager.getInstance().getTop() instanceof VehicleSaleDialog, 30000);
        // its list: the scroll area's content
        Field children = LayoutElement.LayoutContainer.class.getDeclaredField("children");
        children.setAccessible(true);
        Field content = ScrollLayout.class.getDeclaredField("content");
        content.setAccessible(true);
        String listed = ((LayoutElement.LayoutContainer) content.get(((List<?>) children.get(
                ((VehicleSaleDialog) WindowManager.getInstance().getTop()).getLayout())).get(0))).describe();
        assertEquals("[text 'Honda Civic 1990'], [text '$2,000'], [text 'Honda Civic 1990'], [text '$2,000']", listed);
    }

    /** Parking slot number n, its centre at (x, 80) of the lot's picture. */
    private static PropertyMetadata.ParkingSlot slot(int number, int x) throws Exception {
        PropertyMetadata.ParkingSlot slot = new PropertyMetadata.ParkingSlot();
        for (Object[] field : new Object[][] {{"number", number}, {"positionCenter", new Position(x, 80)}}) {
            Field f = PropertyMetadata.ParkingSlot.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(slot, field[1]);
        }
        return slot;
    }

    @Test(timeout = 120000)
    public void j45AfterHoursOfPlayAVillaComesUpForSaleWithItsSignAndANotice() throws Exception {
        Profile dealer = PrivabexEngineCoreLoader.createProfile(false);
        dealer.setOnlineDealer(true);
        dealer.setRespect(5);
        MapInstanceAbstract map = enter(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_2, 800, 800, new Position(96, 80), false, dealer);
        PrivabexEngineCoreLoader.getInstance().setStartTime(System.currentTimeMillis() - 21 * 3600000L); // 21 hours played
        PropertyInstance villa = map.getPropertyInstances().get(0);

        PlayWorld.runUntil(() -> WindowManager.getInstance().getTop() instanceof EntityDialog, 60000);
        // for sale: its icon comes up when the player walks up (MapScreen's property entries)
        assertTrue(villa.getProperty().getForSaleTimeLeftMS() > 0);
        assertTrue("its sale sign", villa.getOwner() != null);
    }

    /** J45: the player's own home (here upgraded to a villa with a sign spot) is never put up for sale. */
    @Test(timeout = 120000)
    public void j45TheHomeNeverComesUpForSale() throws Exception {
        Profile dealer = PrivabexEngineCoreLoader.createProfile(false);
        dealer.setOnlineDealer(true);
        dealer.setRespect(50);
        MapInstanceAbstract map = enter(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_2, 800, 800, new Position(96, 80), true, dealer);
        PrivabexEngineCoreLoader.getInstance().setStartTime(System.currentTimeMillis() - 21 * 3600000L); // 21 hours played
        // the sale task draws its time, then (already due) picks among the properties and draws again
        PlayWorld.runUntil(() -> nextSaleTime() != 0L, 60000);
        PlayWorld.runUntil(() -> nextSaleTime() == 0L, 60000);
        PlayWorld.runFrames(2000); // a picked property is put up a second later
        PropertyInstance home = map.getPropertyInstances().get(0);
        assertTrue(home.getProperty().getForSaleTimeLeftMS() == 0 && home.getOwner() == null);
    }

    /** The game time MapScreen's sale task has drawn for its next sale (0: none drawn). */
    private static long nextSaleTime() {
        try {
            Field next = MapScreen.class.getDeclaredField("nextPropertySaleTime");
            next.setAccessible(true);
            return (long) next.get(MapScreen.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
