package privabex.engine.client.player;

import static org.junit.Assert.assertNull;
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
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.util.CookiesUtil;

/**
 * J35 buy a kilo from a distributor, up to the walk over: a distributor that walked its route
 * waits; the buy option of its popup (MapScreen.showCharacterPopup) is offered until its kilo is
 * sold, and sends the player to it (HumanPlayer.showDistributorMenu, approachAndTransact).
 */
public class DistributorJobsTest {
    private MapScreen screen;
    private Distributor distributor;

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
        screen.setPaused(false);
        // a distributor on a pedestrian route 200 px east of the player, as the map adds one
        Route route = new Route(Arrays.asList(new Route.WayPoint(1200, 1000), new Route.WayPoint(1240, 1000)));
        route.setPedestrianRouteId("east");
        route.setPedestrianRouteReversed(false);
        distributor = new Distributor(route, route, screen.getMap());
        screen.getMap().addAi(distributor);
        pump(() -> distributor.getCurrentState() instanceof AbstractPlayer.StateIdle
                || distributor.getCurrentState() instanceof AbstractPlayer.StateWaitingForTransaction);
    }

    private CharacterPopup.Option buyOption() throws Exception {
        screen.showCharacterPopup(distributor);
        Field field = CharacterPopup.class.getDeclaredField("options");
        field.setAccessible(true);
        return ((CharacterPopup.Option[]) field.get(screen.getCharacterPopup()))[0];
    }

    @Test(timeout = 60000)
    public void j35TheBuyOptionSendsThePlayerToTheDistributor() throws Exception {
        HumanPlayer player = screen.getPlayer();
        buyOption().getClickHandler().perform();
        pump(() -> player.getRoute() != null);
        List<Route.WayPoint> walk = player.getRoute().getWaypoints();
        Route.WayPoint end = walk.get(walk.size() - 1);
        assertTrue("ends by the distributor: " + walk, Math.abs(end.getX() - distributor.getX()) < 60
                && Math.abs(end.getY() - distributor.getY()) < 60);
    }

    @Test(timeout = 60000)
    public void aDistributorWhoseKiloIsSoldOffersNoBuy() throws Exception {
        distributor.setActive(true); // as a completed purchase leaves it
        assertNull(buyOption().getClickHandler());
    }

    private static void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            PlayWorld.runFrames(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
