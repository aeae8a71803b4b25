package privabex.engine.client.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.Gdx;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.android.LibgdxPlatform;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CookiesUtil;

/**
 * J46 upgrade the home: the upgrade row of the home's dialog (PropertyDialog) checks the total
 * value and the cash, asks to confirm, then asks the game server (a raw request) and charges the
 * price once the server answers. J45 buy a villa: its dialog's buy button (a picture) asks to
 * confirm only with the price in hand; the confirmed buy sends the same raw request, and its answer
 * shows a note that an inline engine draws with GL, so the test stops at the confirmation. Raw
 * requests go out only from an engine running inline, as the
 * desktop and Android starts run it (worker mode refuses them): the test switches the platform
 * to inline for the confirmation.
 */
public class PropertyTradeJobsTest {
    private Profile profile;
    private Property home;

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
        Gdx.gl = null;
        Gdx.graphics = null;
    }

    @Before
    public void host() throws Exception {
        start();
        reset();
        CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE, "1"); // a returning player
        enterMap();
        Field hints = PrivabexEngineCoreLoader.class.getDeclaredField("hintManager");
        hints.setAccessible(true);
        hints.set(PrivabexEngineCoreLoader.getInstance(), new HintManager());
        profile = MapScreen.getInstance().getProfile();
        home = new Property(0L, PropertyType.RESIDENTIAL_VILLA_2_LEVEL_1, new Position(0, 0), Orientation.SOUTH, true, 0);
        profile.getMapState().getProperties().add(home);
    }

    /** The home's dialog, its upgrade button pressed. */
    private void upgrade() throws Exception {
        PropertyDialog dialog = new PropertyDialog(new PropertyInstance(home, null));
        dialog.addToScreen();
        PlayWorld.runFrames(50);
        List<LayoutElement.ImageButton> found = new ArrayList<>();
        collect(dialog.getLayout(), found);
        assertEquals("the upgrade button", 1, found.size());
        found.get(0).hitTest(0, 0, 0, 0);
        PlayWorld.runFrames(50);
    }

    private static void collect(LayoutElement element, List<LayoutElement.ImageButton> out) throws Exception {
        if (element instanceof LayoutElement.ImageButton) {
            out.add((LayoutElement.ImageButton) element);
        } else if (element instanceof LayoutElement.LayoutContainer) {
            for (Object child : children((LayoutElement.LayoutContainer) element)) {
                collect((LayoutElement) child, out);
            }
        }
    }

    @Test(timeout = 60000)
    public void j46UpgradingTheHomeAsksTheServerAndPaysOnItsAnswer() throws Exception {
        profile.setRespect(GameConstants.LOWER_HOME_UPGRADE_RESPECT);
        profile.setCash(GameConstants.AMOUNT_A + 5);
        upgrade();
        assertTrue(WindowManager.getInstance().getTop() instanceof ConfirmDialog2);
        assertEquals(GameConstants.AMOUNT_A + 5, profile.getCash()); // nothing before the confirmation
        Field worker = LibgdxPlatform.class.getDeclaredField("workerMode");
        worker.setAccessible(true);
        worker.set(platform, false);
        try {
            ((ConfirmDialog2) WindowManager.getInstance().getTop()).apply();
        } catch (IllegalStateException noPlots) {
            // the map's own upgrade (MapInstanceAbstract.upgradeProperty) redraws the home on its
            // plots, which the test map doesn't have
            assertTrue(noPlots.getMessage(), noPlots.getMessage().startsWith("Properties metadata not set"));
        } finally {
            worker.set(platform, true);
        }
        assertTrue("a raw request: " + sent, sent.stream().anyMatch(body -> !body.contains(CMD)));
        assertEquals(5, profile.getCash());
    }

    @Test(timeout = 60000)
    public void j45AVillasBuyButtonAsksToConfirmOnlyWithThePriceInHand() throws Exception {
        PlayWorld.pictures(); // the buy button is a picture
        Property villa = new Property(0L, PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1, new Position(0, 0), Orientation.SOUTH, false, 0);
        int price = villa.getType().getPrice();
        profile.setCash(price - 1);
        LayoutElement.ImageButton buy = buyButton(villa);
        buy.hitTest(0, 0, 0, 0);
        PlayWorld.runFrames(50);
        assertFalse("not enough cash", WindowManager.getInstance().getTop() instanceof ConfirmDialog2);

        profile.setCash(price);
        buy.hitTest(0, 0, 0, 0);
        PlayWorld.runFrames(50);
        assertTrue(WindowManager.getInstance().getTop() instanceof ConfirmDialog2);
        assertEquals(price, profile.getCash()); // charged only on the server's answer, as the upgrade
        assertNull(villa.getOwnership());
    }

    /** An unowned villa's dialog, once its buy picture has loaded. */
    private static LayoutElement.ImageButton buyButton(Property villa) throws Exception {
        PropertyDialog dialog = new PropertyDialog(new PropertyInstance(villa, null));
        dialog.addToScreen();
        List<LayoutElement.ImageButton> found = new ArrayList<>();
        PlayWorld.runUntil(() -> {
            found.clear();
            try {
                collect(dialog.getLayout(), found);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return found.size() == 7; // three income and three area icons, then the buy button
        }, 20000);
        return found.get(6);
    }

    @Test(timeout = 60000)
    public void theUpgradeIsNotOfferedForConfirmationBelowTheTotalValueOrThePrice() throws Exception {
        profile.setRespect(GameConstants.LOWER_HOME_UPGRADE_RESPECT - 1);
        profile.setCash(GameConstants.AMOUNT_A);
        upgrade();
        assertFalse(WindowManager.getInstance().getTop() instanceof ConfirmDialog2);

        profile.setRespect(GameConstants.LOWER_HOME_UPGRADE_RESPECT);
        profile.setCash(GameConstants.AMOUNT_A - 1);
        upgrade();
        assertTrue(WindowManager.getInstance().getTop() instanceof TimedDialog); // not enough cash
        assertEquals(GameConstants.AMOUNT_A - 1, profile.getCash());
        assertTrue(sent.stream().allMatch(body -> body.contains(CMD)));
    }
}
