package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.map.InitialVehicle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.progress.HomeScreen;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.ProfileDialog2;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.hints.HintManager;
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
        PlayWorld.runUntil(() -> screen.getMiniMap() != null, 60000);
        assertFalse(loader.isHomeScreenVisible());
        assertTrue("the popup is closing", popup.isDimmed() || !WindowManager.getInstance().isOpen(popup));
        assertNotNull("weapon selector", screen.getWeaponPanel());
        assertNotNull("bottom bar", screen.toggleBar);
        assertSame(screen.getMap().getHumanPlayer(), screen.getPlayer());
    }

    /**
     * J55/J58: a mission's map change from a map (the join, then the way back home) finishes its
     * wipe, so the next one can start its own.
     */
    @Test(timeout = 120000)
    public void j58AMapChangeFromAMapFinishesItsWipeSoTheWayBackCanStartOne() throws Exception {
        PrivabexEngineCoreLoader loader = PlayWorld.loader();
        loader.hintManager = new HintManager(); // as ConfigLoadTask, before the map
        PlayWorld.screen(PlayWorld.map(2000, 500));
        // the target's map (the join), then the home map (the way back)
        MapInstanceAbstract[] maps = {PlayWorld.map(2000, 700), PlayWorld.map(2000, 500)};
        PlayWorld.pictures();
        for (MapInstanceAbstract next : maps) {
            loader.restartWithMap(() -> next, null, null, null);
            PlayWorld.runUntil(() -> !loader.isWipeActive(), 60000);
            assertSame(next, loader.getMapScreen().getMap());
        }
    }

    /**
     * The logout's map switch (on the task pool) deletes the played map's pictures on
     * the render thread, the only one with the GL context.
     */
    @Test(timeout = 120000)
    public void theLogoutsMapSwitchDeletesThePlayedMapsPicturesOnTheRenderThread() throws Exception {
        PrivabexEngineCoreLoader loader = PlayWorld.loader();
        MapInstanceAbstract played = PlayWorld.map(2000, 500);
        played.getMetadata().mapName = GameConstants.DEFAULT_MAP_NAME; // the default map: no server asked
        VehicleInstance car = VehicleJobsTest.park(played, 800, 500);
        // a parked car of the map's own, whose pictures the map registers (as initializeMap does)
        played.getSectorData().metadataObjects.initialVehicles.add(new InitialVehicle(new Position(800, 500), Orientation.SOUTH, VehicleType.HONDA_CIVIC_1990, null));
        PrivabexEngineCoreLoader.getImageManager().addMapDependentImages(played.getMetadata(), played.getSectorData());
        PlayWorld.screen(played);
        PlayWorld.pictures();
        List<Thread> deleters = new CopyOnWriteArrayList<>();
        GL20 gl = Gdx.gl; // each picture gets a name, each delete's thread is kept
        Gdx.gl = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (p, m, a) -> {
            if (m.getName().equals("glDeleteTexture")) deleters.add(Thread.currentThread());
            return m.getName().equals("glGenTexture") ? 1 : m.invoke(gl, a);
        });
        boolean[] loaded = new boolean[1];
        loader.loadAssets(played, () -> loaded[0] = true); // the played map's pictures
        PlayWorld.runUntil(() -> loaded[0], 30000);
        PlayWorld.runUntil(() -> !car.isLoading(), 30000); // drawn, as a frame draws it: its picture loaded
        deleters.clear();
        loader.logout();
        PlayWorld.runUntil(() -> loader.getMapScreen().getMap() != played && !deleters.isEmpty(), 60000);
        assertEquals(Collections.nCopies(deleters.size(), Thread.currentThread()), deleters);
    }
}
