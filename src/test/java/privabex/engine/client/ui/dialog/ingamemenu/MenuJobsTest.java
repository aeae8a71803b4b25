package privabex.engine.client.ui.dialog.ingamemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.camera.FadingOverlay;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.progress.HomeScreen;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.DialogTabs;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CookiesUtil;

/**
 * J48 the in-game menu's tabs and resume button, J51 its exit button, the quit prompts and the home screen: the
 * menu MapScreen builds when it enters a map, opened by the pause (J23).
 */
public class MenuJobsTest {

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
    }

    @Before
    public void host() throws Exception {
        start();
        reset();
        enterMap();
    }

    private InGameMenuDialog openMenu() throws Exception {
        MapScreen screen = MapScreen.getInstance();
        screen.setPaused(false);
        screen.setPaused(true);
        InGameMenuDialog menu = screen.getIngameMenu();
        assertTrue(WindowManager.getInstance().isOpen(menu));
        return menu;
    }

    @Test(timeout = 60000)
    public void j48TheTabsSwitchTheDealersTabAsksTheServerOnceAMinuteAndResumeCloses() throws Exception {
        InGameMenuDialog menu = openMenu();
        DialogTabs tabs = menu.getMenuPanel();
        assertEquals(4, tabs.getTabCount());
        assertEquals(InGameMenuDialog.buttonLabelOne, tabs.getTabName(1));
        answers.put("PlayersFindDealers", "[\"" + CMD + "PlayersFindDealersResponse\",{\"onlineDealers\":[\"java.util.ArrayList\",[]]}]");
        tab(tabs, 1); // inventory
        assertEquals(1, tabs.getSelectedIndex());
        tab(tabs, 2); // dealers: asks the server for the online dealers
        assertEquals(2, tabs.getSelectedIndex());
        pumpUntil(() -> MapScreen.getInstance().getLastRefreshTime() > 0);
        tab(tabs, 0);
        tab(tabs, 2); // again within the minute: the list held is shown
        assertEquals(1, sentOf("PlayersFindDealers").size());
        // the online tab is shut below the multiplayer total value: the dealers tab stays selected
        tab(tabs, 3);
        assertEquals(2, tabs.getSelectedIndex());

        press(menu, 1); // resume
        assertFalse(isShown(menu));
        assertFalse(PrivabexEngineCoreLoader.getInstance().isGameSuspended());
    }

    /** J48: the tabs overlap by 5 px, so each is hit where it is drawn, 125 px apart. */
    @Test(timeout = 60000)
    public void j48AClickOnTheDrawnLeftEdgeOfTheOnlineTabAsksForTheOnlineTabNotTheDealers() throws Exception {
        DialogTabs tabs = openMenu().getMenuPanel();
        tab(tabs, 0);
        tabs.onClick(10 + 3 * 125 + 7, 20); // the online tab, just right of the dealers tab's edge
        assertEquals(0, tabs.getSelectedIndex()); // shut below the multiplayer total value: the overview stays
    }

    /** J47: cash gained (a collect) is drawn on the in-game menu's Overview card, not only held in its canvas. */
    @Test(timeout = 60000)
    public void j47TheOverviewCardIsRedrawnWhenTheCashChanges() throws Exception {
        PlayWorld.pictures(); // the card's pictures
        InGameMenuDialog menu = openMenu();
        menu.loadHomeLayout(MapScreen.getInstance().getProfile(), null); // the Overview card, painted
        Field card = InGameMenuDialog.class.getDeclaredField("profileDialog");
        card.setAccessible(true);
        PlayWorld.runUntil(() -> get(card, menu) != null, 20000);
        Field stamp = LayoutElement.class.getDeclaredField("timestamp");
        stamp.setAccessible(true);
        long drawn = (Long) stamp.get(get(card, menu));
        Profile profile = MapScreen.getInstance().getProfile();
        profile.setCash(profile.getCash() + 2500); // a collect
        menu.setStatusValueA(profile.getCash()); // as the HUD's cash refresh (MapScreen.reset) passes it on
        assertTrue(drawn != (Long) stamp.get(get(card, menu))); // the card is drawn again
    }

    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A click on the tab strip, over the given tab (each 130 wide from x 10). */
    private static void tab(DialogTabs tabs, int index) {
        tabs.onClick(10 + index * 130 + 65, 20);
    }

    @Test(timeout = 60000)
    public void j51ExitClosesTheMenuThenTheRegisterPromptAndTheTimedCrossPromotionThenGoesHome() throws Exception {
        CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE, "1"); // a guest past the tutorial
        // the home screen the start built, hidden under the map
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        Field home = PrivabexEngineCoreLoader.class.getDeclaredField("homeScreen");
        home.setAccessible(true);
        HighscoreList none = new HighscoreList(new ArrayList<>());
        home.set(loader, new HomeScreen(none, none));
        PlayWorld.pictures(); // the wipe's picture
        InGameMenuDialog menu = openMenu();
        press(menu, 2); // exit
        assertFalse(isShown(menu));
        assertTrue(menu.isBusy());
        // no missions pending, no Facebook: the guest is asked to register first
        Widget register = WindowManager.getInstance().getTop();
        assertTrue(register instanceof TimedDialog);
        register.removeFromScreen();
        drawTransition(register);
        // then the store badges, which close themselves 5 s after they open
        Widget promo = WindowManager.getInstance().getTop();
        assertTrue(promo instanceof FramedWindow && promo != register);
        drawTransition(promo);
        assertTrue(menu.isBusy());
        pumpUntil(() -> !isShown(promo));
        drawTransition(promo);
        assertFalse(menu.isBusy());
        // behind the wipe (drawn frames advance it): back on the home screen, the game paused under it
        PlayWorld.runUntil(loader::isHomeScreenVisible, 20000);
        assertTrue(loader.isGameSuspended());
        PlayWorld.runUntil(() -> !loader.isBusy(), 20000); // the wipe uncovers it
        home.set(loader, null);
    }

    /** J51's queued prompts: the next one, shown as the one before it closes, is shaded as that one was. */
    @Test(timeout = 60000)
    public void j51TheNextQueuedPromptIsShadedAsThePromptBeforeIt() throws Exception {
        TimedDialog first = new TimedDialog("Register?");
        TimedDialog next = new TimedDialog("Get the app");
        first.setBlocking(true); // as the menu's quit prompts are
        next.setBlocking(true);
        MapScreen.getInstance().setPaused(false); // in play: prompts queue
        InGameMenuDialog menu = MapScreen.getInstance().getIngameMenu();
        if (WindowManager.getInstance().isOpen(menu)) {
            drawTransition(menu); // the menu an earlier case opened, closing
        }
        WindowManager.getInstance().open(first);
        WindowManager.getInstance().open(next);
        WindowManager.getInstance().processPending(); // as each frame does
        drawTransition(first);
        assertEquals(0.5, shadeAfterFrames(20), 0.01);
        first.removeFromScreen();
        drawTransition(first);
        shadeAfterFrames(1); // fading out
        WindowManager.getInstance().processPending();
        assertTrue(isShown(next));
        drawTransition(next);
        assertEquals(0.5, shadeAfterFrames(20), 0.01);
        next.removeFromScreen();
        drawTransition(next);
    }

    /** The shade's opacity after the given frames, each advancing it as the loader's draw does. */
    private static double shadeAfterFrames(int frames) throws Exception {
        FadingOverlay shade = WindowManager.getInstance().getShade();
        for (int i = 0; i < frames; i++) {
            shade.advance();
        }
        Field progress = FadingOverlay.class.getDeclaredField("progress");
        progress.setAccessible(true);
        return (Double) progress.get(WindowManager.getInstance().getShade());
    }

    @Test(timeout = 60000)
    public void whereQuittingIsOffExitOnlyResumes() throws Exception {
        boolean before = PrivabexEngineCoreLoader.getConfig().quitDisabled;
        PrivabexEngineCoreLoader.getConfig().quitDisabled = true;
        try {
            InGameMenuDialog menu = openMenu();
            press(menu, 2); // exit
            assertFalse(isShown(menu));
            assertFalse(menu.isBusy());
            assertFalse(PrivabexEngineCoreLoader.getInstance().isGameSuspended());
        } finally {
            PrivabexEngineCoreLoader.getConfig().quitDisabled = before;
        }
    }

    /** A click on the menu's n-th button from the right (the same menu serves every test: past the 1 s double-click guard). */
    private static void press(InGameMenuDialog menu, int fromEnd) throws Exception {
        List<LayoutElement.DialogWrapper> buttons = buttons(menu.getLayout());
        TextButton button = (TextButton) buttons.get(buttons.size() - fromEnd).getDrawable();
        Field last = TextButton.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.set(button, 0L);
        button.onClick(0, 0);
    }
}
