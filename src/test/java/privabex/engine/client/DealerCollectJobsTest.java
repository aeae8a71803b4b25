/*
 * Checks that choosing collect in the popup of one of the player's own dealers sets the player
 * walking to that dealer. Before each test, the static host helpers start and reset the host and
 * enter the map as a returning player. The loader also gets a hint manager, and the map is
 * unpaused. After the last test the host is stopped. The test opens the popup, clicks its first
 * option and waits for a route to appear.
 */
package privabex.engine.client;

import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.enemy.EnemyGangster;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.util.CookiesUtil;

/**
 * J43 collect a dealer's earnings, up to the walk over: the collect option of an own dealer's
 * popup (MapScreen.showCharacterPopup) sends the player to the dealer (approachAndTransact).
 */
public class DealerCollectJobsTest {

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
        // the hint manager the configuration load sets up (ConfigLoadTask)
        Field hints = PrivabexEngineCoreLoader.class.getDeclaredField("hintManager");
        // Lets the reflective write reach the field whatever its declared access.
        hints.setAccessible(true);
        hints.set(PrivabexEngineCoreLoader.getInstance(), new HintManager());
        MapScreen.getInstance().setPaused(false);
    }

    @Test(timeout = 60000)
    public void j43CollectSendsThePlayerToTheDealer() throws Exception {
        MapScreen screen = MapScreen.getInstance();
        Gangster dealer = Gangster.createByType(EnemyGangster.spriteSuffix, 1200, 1010, WeaponType.GUN, 50, Orientation.SOUTH, null, screen.getMap());
        screen.getMap().addAi(dealer);
        // Linking the worker status to the profile and adding it to the profile's workers makes
        // this gangster one of the player's own dealers.
        WorkerStatus status = new WorkerStatus(0L, dealer.getCharacter(), screen.getProfile(), WorkerType.DEALER);
        dealer.getCharacter().setWorkerStatus(status);
        screen.getProfile().getWorkers().add(status);
        dealer.getCharacter().setCash(500); // earnings waiting

        screen.showCharacterPopup(dealer);
        Field field = CharacterPopup.class.getDeclaredField("options");
        // The popup keeps its options in a field, so they are read reflectively; index 0 is taken
        // to be collect.
        field.setAccessible(true);
        ((CharacterPopup.Option[]) field.get(screen.getCharacterPopup()))[0].getClickHandler().perform(); // collect
        HumanPlayer player = screen.getPlayer();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s, 20 frames at a time; a route still null after that makes the next
        // line throw.
        while (player.getRoute() == null && System.currentTimeMillis() < end) {
            PlayWorld.runFrames(20);
        }
        List<Route.WayPoint> walk = player.getRoute().getWaypoints();
        Route.WayPoint last = walk.get(walk.size() - 1);
        // Allows a 60 px slack on each axis: for the dealer at 1200,1010, a last waypoint at
        // 1150,1040 passes.
        assertTrue("ends by the dealer: " + walk, Math.abs(last.getX() - dealer.getX()) < 60 && Math.abs(last.getY() - dealer.getY()) < 60);
    }
}
