package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import com.badlogic.gdx.Gdx;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.platform.android.LibgdxPlatform;
import privabex.engine.client.progress.HomeScreen;
import privabex.engine.client.domain.entity.ForceAppliedResults;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain.entity.MapState;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.message.command.ConfigurationGetResponse;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.CrimeListDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.mission.MissionInfoDialog;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CookiesUtil;

/**
 * J02 the session start: the loader asks the server for the configuration, builds the map and
 * loads its assets behind the progress bar, then shows the home screen with the server's forced
 * mission results and arrests queued as dialogs, one after the other. Offline (nothing answers the
 * online check) it asks nothing and shows the home screen with placeholder lists and a notice.
 */
public class StartupJobsTest {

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
    }

    private static TargetInfo rival(long id, String name) {
        return new TargetInfo(id, name, 500, new ArrayList<>(), null, "US", "Ohio", 0, false, 0, 0, new ArrayList<>());
    }

    @Test(timeout = 60000)
    public void j02TheHomeScreenShowsAfterTheConfigurationWithForcedResultsQueued() throws Exception {
        MapMetadata metadata = metadata("startup");
        metadata.svgWidth = 2000; // one map section
        metadata.svgHeight = 2000;
        MissionInfoResults jacked = new MissionInfoResults(7, rival(11, "Rival"), rival(12, "Guest"), MissionType.JACKING, 1L);
        ForceAppliedResults.ForceAppliedArrest arrest = platform.getJsonMapper().readValue("[\""
                + ForceAppliedResults.ForceAppliedArrest.class.getName() + "\",{\"cashHeld\":1000,\"productHeld\":100,"
                + "\"crimes\":[\"java.util.ArrayList\",[\"DEALING\"]]}]", ForceAppliedResults.ForceAppliedArrest.class);
        HighscoreList none = new HighscoreList(new ArrayList<>());
        Profile guest = PrivabexEngineCoreLoader.createProfile(false);
        guest.setMapState(new MapState(5, new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(), new ArrayList<>(),
                "startup", new HashSet<>()));
        ConfigurationGetResponse response = new ConfigurationGetResponse(metadata, none, none,
                new ArrayList<>(Arrays.asList(guest)), false, null,
                new ArrayList<>(), new ForceAppliedResults(new ArrayList<>(Arrays.asList(jacked)), new ArrayList<>(Arrays.asList(arrest))));
        answers.put("ConfigurationGet", platform.getJsonMapper().writeValueAsString(response));

        PlayWorld.pictures();
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        loader.start(); // the progress bar, as the bootstrap assets' end starts it
        loader.launchSession(false);
        pumpUntil(() -> loader.homeScreen != null, 30000);
        assertEquals(1, sentOf("ConfigurationGet").size());
        assertNull("the progress bar is gone", loader.gameMenu);
        assertTrue(loader.homeScreen.isVisible());
        // the mission result first; its OK shows the arrest next
        Widget first = WindowManager.getInstance().getTop();
        assertTrue(String.valueOf(first), first instanceof MissionInfoDialog);
        List<LayoutElement.DialogWrapper> ok = buttons(((MissionInfoDialog) first).getLayout());
        ((TextButton) ok.get(ok.size() - 1).getDrawable()).onClick(0, 0);
        drawTransition(first);
        Widget second = WindowManager.getInstance().getTop();
        assertTrue(String.valueOf(second), second instanceof CrimeListDialog && isShown(second));
    }

    @Test(timeout = 60000)
    public void j16ANewPlayerWithNoSavedProfileStartsWithANewProfileInTheTutorial() throws Exception {
        CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE);
        MapMetadata metadata = metadata("startup");
        metadata.svgWidth = 2000; // one map section
        metadata.svgHeight = 2000;
        HighscoreList none = new HighscoreList(new ArrayList<>());
        // the server keeps no state for this player: no profile in the answer
        answers.put("ConfigurationGet", platform.getJsonMapper().writeValueAsString(new ConfigurationGetResponse(metadata,
                none, none, new ArrayList<>(), false, null, new ArrayList<>(), new ForceAppliedResults(new ArrayList<>(), new ArrayList<>()))));

        PlayWorld.pictures();
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        loader.start();
        loader.launchSession(false);
        pumpUntil(() -> loader.homeScreen != null, 30000);
        assertEquals(0L, loader.getProfile().getId()); // the client's own new profile
        assertTrue(MapScreen.shouldShowTutorial());
        assertEquals(loader.getProfile(), loader.currentMap.getPlayer().getProfile());
    }

    @Test(timeout = 60000)
    public void j02OfflineTheHomeScreenShowsPlaceholderListsAndTheServerNotice() throws Exception {
        // the game server can't be reached: the online check finds nothing listening
        int closed;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String port = System.getProperty("privabex.connectivityPort");
        System.setProperty("privabex.connectivityPort", String.valueOf(closed));
        Field checked = LibgdxPlatform.class.getDeclaredField("lastConnectivityCheck");
        checked.setAccessible(true);
        checked.set(platform, 0L); // no online check cached from before
        try {
            offlineStart();
        } finally {
            System.setProperty("privabex.connectivityPort", port);
            checked.set(platform, 0L);
        }
    }

    private static void offlineStart() throws Exception {
        PlayWorld.pictures();
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        HomeScreen before = loader.homeScreen;
        loader.start();
        loader.launchSession(false);
        pumpUntil(() -> loader.homeScreen != before, 30000);
        assertTrue(sentOf("ConfigurationGet").isEmpty());
        assertTrue(loader.homeScreen.isVisible());
        assertNull(loader.gameMenu);
        // the lists drawn (five placeholder rows each), and the notice that the server can't be reached
        PlayWorld.runUntil(() -> !loader.homeScreen.monthList.isLoading() && !loader.homeScreen.allTimeList.isLoading(), 10000);
        assertTrue(isShown(loader.noticeWindow));
    }
}
