package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;

import com.badlogic.gdx.utils.GdxNativesLoader;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
@Config(instrumentedPackages = "com.badlogic.gdx.backends.android", shadows = AndroidLauncherTest.ShadowAndroidGraphics.class)
public class AndroidLauncherTest {

    /**
     * Robolectric has no EGL: libGDX's check for OpenGL ES 2.0 is answered yes, so the GL surface
     * view is built (it never draws).
     */
    @Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
    public static class ShadowAndroidGraphics {

        @Implementation
        protected boolean checkGL20() {
            return true;
        }
    }

    @BeforeClass
    public static void noNatives() {
        // Robolectric has no libGDX natives to load
        GdxNativesLoader.disableNativesLoading = true;
    }

    @Test
    public void onCreateBuildsThePlatformTheClientAndItsListeners() throws Exception {
        // a signed package, as installed on a phone (SignatureResolver reads its signature)
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName());
        packageInfo.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};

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
