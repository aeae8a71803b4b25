/*
 * JUnit tests that drive the settings dialog's restart and the tutorial's dialogs against the
 * local host, then check the profile, the cookies, the ConfigurationGet request and the logged
 * stats. Before each test, host enters the map, saves three loader fields and the offline mode,
 * and puts in a home screen with empty highscore lists. After each test, loaderBack unpauses the
 * map and puts those values back, so the next test starts from the entered map's loader state.
 */
package privabex.engine.client.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.progress.HomeScreen;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.tasks.prompt.ToggleButton;
import privabex.engine.client.ui.dialog.assetload.TutorialDialog;
import privabex.engine.client.ui.dialog.assetload.TutorialFinishDialog;
import privabex.engine.client.ui.dialog.assetload.WalkHintAltDialog;
import privabex.engine.client.ui.dialog.assetload.WalkHintDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.CookiesUtil.EngineCookie;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

/**
 * J15 restart / replay the tutorial: the settings dialog's restart button asks first; "Yes" with
 * "replay tutorial" ticked starts a fresh profile on the default map with the tutorial cookies
 * cleared. J16's last tutorial step ends the same way, with the tutorial marked done. (The map
 * itself loads behind the screen wipe, which only drawn frames advance; the earlier tutorial
 * steps need their pictures loaded.)
 */
public class RestartJobsTest {
    /**
     * Names of fields of PrivabexEngineCoreLoader that are read and written by reflection;
     * before[i] holds the value of LOADER_STATE[i], so both loops must use the same index order.
     */
    private static final String[] LOADER_STATE = {"homeScreen", "enteringGame", "splashScreen"};
    private final Object[] before = new Object[LOADER_STATE.length];
    /**
     * The loader's offline mode as it was before the test; loaderBack restores it.
     */
    private boolean offlineMode;

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        privabex.engine.client.ui.dialog.registration.AccountHost.stop();
    }

    @Before
    public void host() throws Exception {
        // The map must be entered before the loader fields are read, so the saved values are those
        // of a running map and not of an earlier state.
        start();
        reset();
        enterMap();
        for (int i = 0; i < LOADER_STATE.length; i++) {
            before[i] = loaderField(LOADER_STATE[i]).get(PrivabexEngineCoreLoader.getInstance());
        }
        offlineMode = PrivabexEngineCoreLoader.getInstance().isOfflineMode();
        // The same empty list serves as both highscore lists. The installed home screen is what
        // j16 reads its forum icon from.
        HighscoreList none = new HighscoreList(new ArrayList<>());
        loaderField("homeScreen").set(PrivabexEngineCoreLoader.getInstance(), new HomeScreen(none, none));
    }

    @After
    public void loaderBack() throws Exception {
        // the new map would resume the game; it never loads here
        MapScreen.getInstance().applyPause(false, true);
        // the settings dialog, built where no sound loaded, switches sound effects off
        PrivabexEngineCoreLoader.getInstance().setOfflineMode(offlineMode);
        // Restores each saved field by the same index it was read with.
        for (int i = 0; i < LOADER_STATE.length; i++) {
            loaderField(LOADER_STATE[i]).set(PrivabexEngineCoreLoader.getInstance(), before[i]);
        }
    }

    @Test(timeout = 60000)
    public void j15RestartWithTheTutorialStartsAFreshProfileOnTheDefaultMap() throws Exception {
        // Both cookies are set first so the test can show that the replaying restart clears them.
        CookiesUtil.setCookie(EngineCookie.COOKIE_TUTORIALCOMPLETE, "true");
        CookiesUtil.setCookie(EngineCookie.COOKIE_INSTRUCTIONS_DONTSHOW, "true");
        Profile old = PrivabexEngineCoreLoader.getInstance().getProfile();
        // A canned ConfigurationGet answer that names the default map; the restart's request is
        // checked against it further down.
        answers.put("ConfigurationGet", "[\"" + CMD + "ConfigurationGetResponse\",{\"metadata\":"
                + "[\"privabex.engine.client.domain.map.MapMetadata\",{\"mapName\":\"" + GameConstants.DEFAULT_MAP_NAME + "\"}]}]");

        SettingsDialog settings = new SettingsDialog();
        WindowManager.getInstance().open(settings);
        Method build = SettingsDialog.class.getDeclaredMethod("buildLayout");
        build.setAccessible(true);
        build.invoke(settings); // what its first draw (renderContent) does before painting
        ((TextButton) buttons(settings.getLayout()).get(0).getDrawable()).onClick(0, 0); // restart
        // The restart click must open a new top window, the confirmation, rather than leave the
        // settings dialog on top.
        Widget confirm = WindowManager.getInstance().getTop();
        assertNotSame(settings, confirm);
        // The toggle is read from the confirmation's own class by reflection. Clicking it before
        // Yes ticks "replay tutorial".
        Field replay = confirm.getClass().getDeclaredField("replayToggle");
        replay.setAccessible(true);
        TextButton yes = (TextButton) buttons(confirm.getLayout()).get(0).getDrawable();
        ((ToggleButton) replay.get(confirm)).onClick(0, 0);
        yes.onClick(0, 0);

        // Yes must close both the confirmation and the settings dialog under it.
        assertFalse(isShown(confirm) || isShown(settings));
        assertNotSame(old, PrivabexEngineCoreLoader.getInstance().getProfile());
        // The cookie is cleared asynchronously, so the test pumps until it is gone; the other
        // cookie is cleared by then.
        pumpUntil(() -> CookiesUtil.getCookie(EngineCookie.COOKIE_TUTORIALCOMPLETE) == null);
        assertNull(CookiesUtil.getCookie(EngineCookie.COOKIE_INSTRUCTIONS_DONTSHOW));
        String request = sentOf("ConfigurationGet").get(0);
        // The first ConfigurationGet must name the default map and carry a userId of -1.
        assertTrue(request, request.contains("\"" + GameConstants.DEFAULT_MAP_NAME + "\"") && request.contains("\"userId\":-1"));
    }

    @Test(timeout = 60000)
    public void j16TheTutorialsLastStepMarksItDoneAndStartsTheRealGame() throws Exception {
        // Without the completion cookie, shouldShowTutorial turns true, which is this test's
        // precondition.
        CookiesUtil.clearCookie(EngineCookie.COOKIE_TUTORIALCOMPLETE);
        assertTrue(MapScreen.shouldShowTutorial());
        Profile tutorialProfile = PrivabexEngineCoreLoader.getInstance().getProfile();
        answers.put("ConfigurationGet", "[\"" + CMD + "ConfigurationGetResponse\",{\"metadata\":"
                + "[\"privabex.engine.client.domain.map.MapMetadata\",{\"mapName\":\"" + GameConstants.DEFAULT_MAP_NAME + "\"}]}]");

        // a picture the program holds (the home screen's forum icon) stands for the step's own
        Object forumLink = ((HomeScreen) loaderField("homeScreen").get(PrivabexEngineCoreLoader.getInstance())).forumLinkDrawable;
        // The icon is taken from the home screen's forum link by reflection, so the dialog gets a
        // bitmap that is already loaded.
        Field icon = forumLink.getClass().getDeclaredField("icon");
        icon.setAccessible(true);
        PlatformBitmap picture = (PlatformBitmap) icon.get(forumLink);
        TutorialFinishDialog last = new TutorialFinishDialog(picture, "Well done");
        last.addToScreen();
        ((TextButton) buttons(last.getLayout()).get(0).getDrawable()).onClick(0, 0);

        // Unlike j15's replay, this path leaves the completion cookie set and the tutorial no
        // longer shown, though the profile is still replaced.
        assertTrue(last.isDismissed());
        assertFalse(MapScreen.shouldShowTutorial());
        assertNotSame(tutorialProfile, PrivabexEngineCoreLoader.getInstance().getProfile());
        pumpUntil(() -> !sentOf("ConfigurationGet").isEmpty());
        assertTrue(sentOf("ConfigurationGet").get(0).contains("\"" + GameConstants.DEFAULT_MAP_NAME + "\""));
        assertTrue(CookiesUtil.getCookie(EngineCookie.COOKIE_TUTORIALCOMPLETE) != null); // not replayed
    }

    @Test(timeout = 60000)
    public void j16AWalkStepDismissedAgainBeforeItClosesCountsAsCompletedOnce() throws Exception {
        CookiesUtil.clearCookie(EngineCookie.COOKIE_TUTORIALCOMPLETE);
        // each move dismisses the walk step, which closes 3 s after the first
        PlatformBitmap picture = MapScreen.getGameEngine().getImageManager().getReady("/gfx/tutorial_holster_mouse.png");
        // The walk step's class depends on hasOfflineAccess; both variants are TutorialDialog, so
        // either can be dismissed twice.
        TutorialDialog walk = MapScreen.hasOfflineAccess() ? new WalkHintAltDialog(picture, "Walk") : new WalkHintDialog(picture, "Walk");
        Stats.flush();
        walk.dismiss();
        Thread.sleep(600); // past the log's filter of a repeated line
        walk.dismiss();
        // A one-element array lets the lambda count. Two dismissals must yield exactly one
        // step-complete stats line in the log history.
        int[] logged = {0};
        Log.forEachHistory(line -> logged[0] += line.contains("Stats: " + Stats.StatsResource.TUTORIAL_STEP_COMPLETE) ? 1 : 0);
        assertEquals(1, logged[0]);
    }

    /**
     * Looks up a declared field of PrivabexEngineCoreLoader by name and makes it accessible; a
     * wrong name throws NoSuchFieldException to the caller.
     */
    private static Field loaderField(String name) throws Exception {
        Field f = PrivabexEngineCoreLoader.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
