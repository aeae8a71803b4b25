/*
 * Checks how MultiplayerManager starts the mission countdown and when a MultiplayerMission counts
 * as complete for each MissionType. Before the class runs, Gdx.app becomes a proxy that answers
 * null to every call, and the loader's private platformBridge becomes a DesktopPlatform(false);
 * both previous values are saved and put back after the class. The manager is a singleton shared
 * by the tests. After each test, the countdown drawable is removed from the loader and the
 * manager's private dialog field is cleared, so no countdown carries over into the next test.
 */
package privabex.engine.client.multiplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.platform.android.DesktopPlatform;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;

/**
 * The mission countdown as the map screen starts it when a mission map is ready (J58), and what
 * counts as a finished mission per type (J55, J59).
 */
public class MissionRulesTest {
    /**
     * Kept static so the class-level restore can put the original platform back into the loader's
     * private field.
     */
    private static Field platformField;
    private static Object previousPlatform;
    private static Application previousApp;

    @BeforeClass
    public static void platform() throws Exception {
        // Lets libGDX classes load without native libraries.
        GdxNativesLoader.disableNativesLoading = true;
        // Saved so the class teardown can reinstate whatever application an earlier test class
        // installed.
        previousApp = Gdx.app;
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                new Class<?>[] {Application.class}, (p, m, a) -> null); // logging only
        platformField = PrivabexEngineCoreLoader.class.getDeclaredField("platformBridge");
        platformField.setAccessible(true);
        // The loader is a singleton, so the swapped platform would leak into other test classes if
        // this value were not restored.
        previousPlatform = platformField.get(PrivabexEngineCoreLoader.getInstance());
        platformField.set(PrivabexEngineCoreLoader.getInstance(), new DesktopPlatform(false));
    }

    @AfterClass
    public static void restore() throws Exception {
        platformField.set(PrivabexEngineCoreLoader.getInstance(), previousPlatform);
        Gdx.app = previousApp;
    }

    @After
    public void dropCountdown() throws Exception {
        MultiplayerManager manager = MultiplayerManager.getInstance();
        // Takes the countdown off the loader's drawables before the manager's reference to it is
        // dropped.
        PrivabexEngineCoreLoader.getInstance().removeDrawable(manager.getDialogState());
        Field dialog = MultiplayerManager.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        // Without this, a later startCountdown would keep the earlier test's countdown, as the
        // second-start rule in the countdown test shows.
        dialog.set(manager, null);
    }

    private static long secondsLeft(MissionCountdown countdown) {
        // Rounds the milliseconds left to whole seconds; e.g. 179 600 ms left gives 179.6, which
        // rounds to 180.
        return Math.round((countdown.getEndTime() - System.currentTimeMillis()) / 1000.0);
    }

    @Test
    public void aJackingCountdownRunsThreeMinutesAndASecondStartKeepsTheFirst() {
        MultiplayerManager manager = MultiplayerManager.getInstance();
        manager.startCountdown(MissionDefinition.forType(MissionType.JACKING).getDurationMs());
        MissionCountdown countdown = manager.getDialogState();
        // A jacking countdown lasts 180 seconds; the one-second tolerance covers the time between
        // starting it and reading the clock.
        assertTrue(secondsLeft(countdown) + " s", Math.abs(secondsLeft(countdown) - 180) <= 1);
        assertFalse(countdown.isExpired());
        // a remote player's arrival or a second start leaves the running countdown as it is
        manager.startCountdown(MissionDefinition.forType(MissionType.DEAL).getDurationMs());
        // The DEAL start must not replace the running countdown: the manager returns the very same
        // object.
        assertSame(countdown, manager.getDialogState());
        // a countdown whose end has passed is expired
        countdown.setEndTime(System.currentTimeMillis() - 1);
        // An end time one millisecond in the past is enough for isExpired to be true.
        assertTrue(countdown.isExpired());
    }

    private static MultiplayerMission mission(MissionType type) {
        return new MultiplayerMission(new MissionInfo(1, null, null, type, 1L));
    }

    @Test
    public void eachMissionTypeIsDoneByItsOwnCounter() {
        MultiplayerMission jacking = mission(MissionType.JACKING);
        assertFalse(jacking.isProgressComplete());
        // A single unit of jacked cash completes a jacking mission.
        jacking.getMissionProgress().setJackedCash(1);
        assertTrue(jacking.isProgressComplete());

        MultiplayerMission murder = mission(MissionType.MURDER);
        murder.getMissionProgress().setJackedCash(500);
        assertFalse("cash alone does not finish a murder", murder.isProgressComplete());
        // Any non-null murder target completes a murder, regardless of cash.
        murder.getMissionProgress().murderTarget = new WorkerStatus();
        assertTrue(murder.isProgressComplete());

        MultiplayerMission deal = mission(MissionType.DEAL);
        assertFalse(deal.isProgressComplete());
        // A jacked product of -2 completes a deal, so the check does not need a positive count.
        deal.getMissionProgress().setJackedProduct(-2);
        assertTrue(deal.isProgressComplete());

        MultiplayerMission assist = mission(MissionType.ASSIST);
        assist.getMissionProgress().setRespectEarned(3);
        assertTrue("respect alone finishes an assist", assist.isProgressComplete());
        assist.getMissionProgress().workersDefeated = 1;
        // One defeated worker turns a completed assist into an incomplete one, even though respect
        // is already earned.
        assertFalse("a lost worker fails it", assist.isProgressComplete());
    }
}
