package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.view.View;

import com.badlogic.gdx.utils.GdxNativesLoader;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.event.model.ProfileEvent;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.AndroidPlatform;
import privabex.engine.client.platform.android.RootChecker;

/**
 * Starts the Android activity as on a phone (Robolectric; the GL surface never draws, so
 * GameClientApp.create does not run) and checks what onCreate builds.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    @BeforeClass
    public static void noNatives() {
        // Robolectric has no libGDX natives to load
        GdxNativesLoader.disableNativesLoading = true;
    }

    @Test
    public void onCreateBuildsThePlatformTheClientAndItsListeners() throws Exception {
        ActivityController<AndroidLauncher> controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        AndroidLauncher launcher = controller.get();

        // a GameClientApp on an AndroidPlatform, with an EngineConfig that names a user agent
        GameClientApp app = (GameClientApp) field(AndroidLauncher.class, "engine").get(launcher);
        assertNotNull(app);
        assertTrue(field(GameClientApp.class, "engine").get(app) instanceof AndroidPlatform);
        EngineConfig config = (EngineConfig) field(GameClientApp.class, "config").get(app);
        assertNotNull(config.userAgent);
        assertTrue(config.userAgent.startsWith("Android "));
        assertEquals(PrivabexEngineCoreLoader.platformTag, config.platformTag);

        // the root check ran: the loader is marked game over exactly on a rooted device
        assertEquals(new RootChecker().isRooted(launcher), PrivabexEngineCoreLoader.getInstance().isGameOver());

        // the layout listener is on the content view and reaches the client without failing
        assertNotNull(field(AndroidLauncher.class, "layoutListener").get(launcher));
        View content = launcher.getWindow().getDecorView().findViewById(android.R.id.content);
        content.getViewTreeObserver().dispatchOnGlobalLayout();

        // the Crashlytics listener tags reports with the profile's id (the stand-in logs it)
        ShadowLog.clear();
        EventSource.fire(new ProfileEvent(new Profile()));
        assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).msg.contains("0"));

        // onTrimMemory writes a crash-log line with the level through the stand-in
        ShadowLog.clear();
        launcher.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).msg
                .contains(String.valueOf(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
