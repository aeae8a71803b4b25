/*
 * Checks that choosing the sell option on a buying pedestrian's popup gives the player a walking
 * route that ends beside that pedestrian. Before each test the setup starts and resets the account
 * host and marks the tutorial as complete. It then enters the map, puts a fresh HintManager into
 * the loader and adds the pedestrian. The setup waits until the pedestrian has reached an idle or
 * waiting-for-transaction state. start, reset, stop and enterMap come from the static import of
 * AccountHost.
 */
package privabex.engine.client.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianA;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.util.CookiesUtil;

/**
 * J34 sell product to a pedestrian: the sell option of a buying pedestrian's popup
 * (MapScreen.showCharacterPopup, addSellOption) with no preferred dealer sends the player to the
 * pedestrian to sell (HumanPlayer.sellDrugs, approachAndTransact).
 */
public class SellJobsTest {
    /**
     * Assigned in host; JUnit 4 creates a new instance for each test method, so neither field
     * carries over between tests.
     */
    private MapScreen screen;
    private Pedestrian pedestrian;

    /**
     * Stops the account host once, after every test in the class has run.
     */
    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
    }

    @Before
    public void host() throws Exception {
        start();
        reset();
        CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE, "1"); // a returning player
        enterMap();
        screen = MapScreen.getInstance();
        // the hint manager the configuration load sets up (ConfigLoadTask)
        Field hints = PrivabexEngineCoreLoader.class.getDeclaredField("hintManager");
        hints.setAccessible(true);
        hints.set(PrivabexEngineCoreLoader.getInstance(), new HintManager());
        // The screen is unpaused before any frames are pumped.
        screen.setPaused(false);
        // a pedestrian on a route 200 px east of the player, as the map adds one
        Route route = new Route(Arrays.asList(new Route.WayPoint(1200, 1000), new Route.WayPoint(1240, 1000)));
        route.setPedestrianRouteId("east");
        route.setPedestrianRouteReversed(false);
        // The pedestrian is built on the route at x 1200 to 1240 and registered with the map's AI,
        // so pumped frames move it.
        pedestrian = new LowerClassPedestrianA(route, screen.getMap());
        screen.getMap().addAi(pedestrian);
        // Returns once either state holds; after 10 seconds pump fails with "timed out".
        pump(() -> pedestrian.getCurrentState() instanceof AbstractPlayer.StateIdle
                || pedestrian.getCurrentState() instanceof AbstractPlayer.StateWaitingForTransaction);
    }

    @Test(timeout = 60000)
    public void j34SellingToABuyerWithNoDealerSendsThePlayerToHim() throws Exception {
        HumanPlayer player = screen.getPlayer();
        // The player holds 5, more than the 2 the pedestrian is set to buy.
        player.getProfile().setDrugs(5);
        // a buyer of 2 with no preferred dealer, as Pedestrian.updateBehaviour leaves one
        pedestrian.setWantsDrive(true);
        pedestrian.setPayout(2);
        pedestrian.setTarget2(null);

        screen.showCharacterPopup(pedestrian);
        Field field = CharacterPopup.class.getDeclaredField("options");
        field.setAccessible(true);
        // Reflection reads the popup's option array, and element 0 is taken as the sell option.
        CharacterPopup.Option sell = ((CharacterPopup.Option[]) field.get(screen.getCharacterPopup()))[0];
        assertNotNull("sell is offered", sell.getClickHandler());
        sell.getClickHandler().perform();
        // Clicking alone does not set the route; frames are pumped until the player has one.
        pump(() -> player.getRoute() != null);
        List<Route.WayPoint> walk = player.getRoute().getWaypoints();
        Route.WayPoint end = walk.get(walk.size() - 1);
        // Both axes must be within 60 px. With the pedestrian at (1200, 1000), a route ending at
        // (1230, 1040) passes, but one ending at (1270, 1000) fails.
        assertTrue("ends by the pedestrian: " + walk, Math.abs(end.getX() - pedestrian.getX()) < 60
                && Math.abs(end.getY() - pedestrian.getY()) < 60);
    }

    /**
     * Runs 20 frames per pass until the condition holds or 10 seconds pass. It then checks the
     * condition once more, so a condition that turns true on the last pass still passes.
     */
    private static void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            PlayWorld.runFrames(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
