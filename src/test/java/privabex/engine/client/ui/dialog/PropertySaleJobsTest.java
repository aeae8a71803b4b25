package privabex.engine.client.ui.dialog;

import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import com.badlogic.gdx.Gdx;

import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.InitialProperty;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.util.CookiesUtil;

/**
 * J45, the way to a villa's buy dialog: a villa comes up for sale only for an online dealer after
 * hours of play (MapScreen's sale task draws its time from [0, 20 h) of play), then gets its sale
 * sign (which makes its map icon, and so its PropertyDialog, come up when the player walks by) and a
 * notice. Here a dealer who has played 21 hours, on a map with one free villa.
 */
public class PropertySaleJobsTest {

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
        Gdx.gl = null;
        Gdx.graphics = null;
    }

    @Test(timeout = 120000)
    public void j45AfterHoursOfPlayAVillaComesUpForSaleWithItsSignAndANotice() throws Exception {
        start();
        reset();
        CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE, "1"); // a returning player
        PlayWorld.pictures(); // the villa, its sign and the notice are pictures
        MapMetadata metadata = metadata("sale");
        PropertyMetadata villa = new PropertyMetadata();
        villa.type = PropertyType.RESIDENTIAL_VILLA_1_LEVEL_2;
        villa.orientation = Orientation.SOUTH;
        villa.footprint = new Rectangle(0, 0, 192, 160);
        villa.imagearea = new Size(192, 160);
        villa.entrance = new Position(96, 160);
        villa.entranceStagingPosition = villa.entrance;
        villa.iconPositions.add(new Position(96, 80));
        villa.saleSign = new Position(48, 152);
        metadata.properties.add(villa);
        metadata.customMetadataObjects.plots.add(new MapArea.Plot(800, 800, 192, 160,
                new HashSet<>(Arrays.asList(villa.type.getCategory())), new HashSet<>(Arrays.asList(villa.orientation)), 0));
        metadata.customMetadataObjects.initialProperties.add(new InitialProperty(villa.type, new Position(800, 800), villa.orientation, false, 0));
        Profile dealer = PrivabexEngineCoreLoader.createProfile(false);
        dealer.setOnlineDealer(true);
        dealer.setRespect(5);
        MapInstanceAbstract map = platform.getMapData().loadMap(metadata, dealer);
        Method setProfile = PrivabexEngineCoreLoader.class.getDeclaredMethod("setProfile", Profile.class);
        setProfile.setAccessible(true);
        setProfile.invoke(PrivabexEngineCoreLoader.getInstance(), dealer);
        PrivabexEngineCoreLoader.getInstance().setMapInstance(() -> map);
        PrivabexEngineCoreLoader.getInstance().setStartTime(System.currentTimeMillis() - 21 * 3600000L); // 21 hours played
        // the hint manager the configuration load sets up (ConfigLoadTask)
        Field hints = PrivabexEngineCoreLoader.class.getDeclaredField("dialogPage");
        hints.setAccessible(true);
        hints.set(PrivabexEngineCoreLoader.getInstance(), new HintManager());
        MapScreen.getInstance().setPaused(false); // the player closes the menu the map opens with
        PrivabexEngineCoreLoader.getInstance().getEngineConfig().inactivityPauseDisabled = true; // no one plays here
        PropertyInstance forSale = MapScreen.getInstance().getMap().getPropertyInstances().get(0);

        PlayWorld.runUntil(() -> WindowManager.getInstance().getTop() instanceof EntityDialog, 60000);
        // for sale: its icon comes up when the player walks up (MapScreen's property entries)
        assertTrue(forSale.getProperty().getForSaleTimeLeftMS() > 0);
        assertTrue("its sale sign", forSale.getOwner() != null);
    }
}
