package privabex.engine.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

import com.badlogic.gdx.Gdx;

import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.progress.HomeScreen;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.ProfileDialog2;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.registration.AccountHost;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CookiesUtil;

/**
 * J07 start playing from the home screen: the start banner opens the start popup (ProfileDialog2)
 * over the map the start loaded, its start button enters the game behind the wipe, the home screen
 * goes and the session builds the HUD on the map with the player.
 */
public class EnterGameJobsTest {

    @AfterClass
    public static void leave() throws Exception {
        CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_USERID);
        PlayWorld.leave();
        Gdx.gl = null;
        Gdx.graphics = null;
    }

    @Test(timeout = 120000)
    public void j07TheStartBannerAndThePopupsStartEnterTheMapWithItsHud() throws Exception {
        PrivabexEngineCoreLoader loader = PlayWorld.loader();
        MapScreen screen = PlayWorld.screen(PlayWorld.map(2000, 500));
        PlayWorld.pictures();
        // the home screen over the loaded map, as the start shows it (GameStartupTask)
        loader.startTime = System.currentTimeMillis();
        HighscoreList none = new HighscoreList(new ArrayList<>());
        loader.homeScreen = new HomeScreen(none, none);
        loader.homeScreen.setVisible(true);

        // a signed-in player (a guest is first told, in a timed notice, that progress is not saved)
        CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_USERID, "7");
        assertTrue(loader.homeScreen.bannerDrawable.onClick(30, 30));
        PlayWorld.runUntil(() -> WindowManager.getInstance().getTop() instanceof ProfileDialog2, 20000);
        Widget popup = WindowManager.getInstance().getTop();
        List<LayoutElement.DialogWrapper> buttons = AccountHost.buttons(popup.getLayout());
        ((TextButton) buttons.get(buttons.size() - 1).getDrawable()).onClick(0, 0); // start

        assertTrue("the wipe runs", loader.isWipeActive());
        assertTrue(loader.isHomeScreenVisible());
        // once the wipe covers the screen the home screen goes and the session builds the HUD
        PlayWorld.runUntil(() -> screen.getCollisionGrid() != null, 60000);
        assertFalse(loader.isHomeScreenVisible());
        assertTrue("the popup is closing", popup.isDimmed() || !WindowManager.getInstance().isOpen(popup));
        assertNotNull("weapon selector", screen.getInventory());
        assertNotNull("bottom bar", screen.mapRenderer);
        assertSame(screen.getMap().getHumanPlayer(), screen.getPlayer());
    }

    @Test(timeout = 120000)
    public void aMapSwitchBehindTheWipeEndsWithTheWipeGone() throws Exception {
        PrivabexEngineCoreLoader loader = PlayWorld.loader();
        PlayWorld.screen(PlayWorld.map(2000, 500));
        PlayWorld.pictures();
        // the start came before the next map's player was made (startSession refuses a profile made in its millisecond)
        loader.startTime = System.currentTimeMillis() - 1;
        // another map (a mission on another player's): the map left is released behind the wipe
        MapInstanceAbstract next = PlayWorld.map(2000, 500);
        loader.restartWithMap(() -> next, null, null, null);
        assertTrue("the wipe runs", loader.isWipeActive());
        PlayWorld.runUntil(() -> loader.currentMap != null && loader.currentMap.getMap() == next, 60000);
        PlayWorld.runUntil(() -> !loader.isWipeActive(), 60000);
    }
}
