/*
 * Starts the Android host under Robolectric and checks in-app purchases against a local HTTP
 * server. The test launches the activity, takes the GameClientApp and its AndroidPlatform from
 * private fields, and installs them on a newly built loader singleton before initialising the
 * platform. Purchase results arrive as work posted to the launcher, which runPosted runs on the
 * test thread as a render loop would. The server replies with whatever string the test last
 * stored, so that value must be set before a request reaches it.
 */
package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.badlogic.gdx.pay.android.googlebilling.PurchaseManagerGoogleBilling;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.entity.MapState;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.domain.message.command.GamestateUpdateResponse;
import privabex.engine.client.domain.message.command.UserSaveInAppPurchaseRequest;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.AndroidPlatform;
import privabex.engine.client.platform.android.HttpRequestClient;
import privabex.engine.client.util.CookiesUtil;

/**
 * J49 buy an exclusive with real cash (the store answers unpaid unless the test sells) and J50 a
 * guest's purchases restored from the local save at session start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.badlogic.gdx.backends.android", shadows = AndroidLauncherTest.ShadowAndroidGraphics.class)
public class PurchaseJobsTest {
    /**
     * Runs once before any test, so libGDX classes loaded by the activity skip loading native
     * libraries.
     */
    @BeforeClass
    public static void noNatives() {
        GdxNativesLoader.disableNativesLoading = true;
    }

    @Test
    public void realCashPurchaseIsPaidOnlyWhenTheStoreSellsAndAGuestsPurchaseIsRestored() throws Exception {
        // Port 0 lets the system choose a free port; it is read back for the base URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> answer = new AtomicReference<>();
        // Every path gets status 200 and the reply the test last stored; the request body is read
        // in full before replying.
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] reply = answer.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.setProperty("privabex.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/play");
        try {
            // the host's start steps (AndroidLauncher, GameClientApp.create, engine.initPlatform)
            Application application = RuntimeEnvironment.getApplication();
            // Puts one fixed signature into Robolectric's package info for this app before the
            // launcher starts.
            shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                    .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
            // a fresh process: the loader singleton as at start (Robolectric keeps statics between tests)
            freshLoader();
            // setup() takes the activity through create, start and resume, which builds the engine
            // read from its fields below.
            AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
            GameClientApp app = (GameClientApp) field(AndroidLauncher.class, "engine").get(launcher);
            AndroidPlatform platform = (AndroidPlatform) field(GameClientApp.class, "engine").get(app);
            // The platform and config go on the fresh loader before initPlatform, which runs with
            // them in place.
            PrivabexEngineCoreLoader.getInstance().setPlatform(platform);
            PrivabexEngineCoreLoader.getInstance().setConfig((EngineConfig) field(GameClientApp.class, "config").get(app));
            // Names the test thread as the render thread, since runPosted runs the posted work on
            // it.
            platform.setRenderThreadName(Thread.currentThread().getName());
            platform.initPlatform();
            assertTrue(platform.isInAppPurchaseEnabled());

            // J49: the store has not been paid, so the purchase comes back cancelled
            List<String> result = new ArrayList<>();
            // The callback records only the transaction id, and a null id marks a cancelled
            // purchase.
            platform.sendMessage(IAPExclusiveType.NINELIVES, (transactionId, receipt) -> result.add(transactionId));
            // The store's answer shows up only after the posted work has run, so it is drained
            // before the check.
            runPosted(launcher);
            assertEquals(1, result.size());
            assertNull(result.get(0));
            // only the test's own sale makes the store answer with a transaction
            ((PurchaseManagerGoogleBilling) field(AndroidPlatform.class, "purchaseManager").get(platform)).sellForTest(true);
            // After the test's sale the store answers with a transaction, and its id becomes the
            // receipt kept in the guest's save below.
            platform.sendMessage(IAPExclusiveType.NINELIVES, (transactionId, receipt) -> result.add(transactionId));
            runPosted(launcher);
            assertEquals(2, result.size());
            assertNotNull(result.get(1));

            // J50: a guest's purchase kept in the local save is restored at session start
            Profile profile = new Profile(0L, "Guest", 10, 0, new HashSet<>(), new HashSet<>(),
                    new MapState(0L, new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(),
                            new ArrayList<>(), "city", new HashSet<>()),
                    new Position(1, 1), Orientation.NORTH, new ArrayList<>(), new ArrayList<>(), 0, 100, 3, WeaponType.GUN);
            // One saved purchase: the exclusive bought above, tied to this device.
            List<UserSaveInAppPurchaseRequest> iaps = new ArrayList<>();
            iaps.add(new UserSaveInAppPurchaseRequest(IAPExclusiveType.NINELIVES, result.get(1), platform.getDeviceId(), null));
            GamestateUpdateRequest save = new GamestateUpdateRequest(profile, new HashSet<>(), new HashSet<>(),
                    new HashSet<>(), iaps);
            // With no user id cookie, populateRequest leaves the save as a guest's, with user id
            // 0.
            CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_USERID);
            RequestDispatcher.populateRequest(save);
            assertEquals(0L, save.getUserId());
            platform.saveGamestateUpdate(save);
            // The save may finish later, so this polls up to 200 times at 20 ms, about 4 s, until
            // it can be read back.
            for (int i = 0; i < 200 && platform.loadGamestateUpdate(0L) == null; i++) {
                Thread.sleep(20);
            }
            // Saving alone grants nothing; the purchase applies only once the local state is
            // synced.
            assertFalse(PrivabexEngineCoreLoader.getInstance().hasIapExclusive(IAPExclusiveType.NINELIVES));

            // The server answers the sync with an empty update response.
            answer.set(platform.getJsonMapper().writer().writeValueAsString(new GamestateUpdateResponse()));
            AtomicReference<Profile> restored = new AtomicReference<>();
            // The sync restores the exclusive and queues one purchase request at once; the profile
            // arrives later.
            PrivabexEngineCoreLoader.getInstance().syncLocalGameState(0L, restored::set);
            assertTrue(PrivabexEngineCoreLoader.getInstance().hasIapExclusive(IAPExclusiveType.NINELIVES));
            assertEquals(1, PrivabexEngineCoreLoader.getInstance().getPurchaseRequests().size());
            // Polls up to 300 times at 20 ms, about 6 s, running due tasks and delivering HTTP
            // results on this thread until the profile is handed back.
            for (int i = 0; i < 300 && restored.get() == null; i++) {
                platform.getTaskScheduler().runDueTasks();
                HttpRequestClient.deliverPending();
                Thread.sleep(20);
            }
            assertEquals("Guest", restored.get().getName());
        } finally {
            // Stopped with no delay; the base URL property is cleared so later tests start without
            // it.
            server.stop(0);
            System.clearProperty("privabex.baseUrl");
        }
    }

    /** What the render loop does with Gdx.app.postRunnable work. */
    private static void runPosted(AndroidLauncher launcher) {
        // Copies the list, then clears it, so work posted while these run waits for the next call.
        Array<Runnable> posted = new Array<>(launcher.getRunnables());
        launcher.getRunnables().clear();
        for (Runnable r : posted) {
            r.run();
        }
    }

    private static void freshLoader() throws Exception {
        // Builds a new loader through its private no-argument constructor and puts it in the
        // static instance field.
        java.lang.reflect.Constructor<PrivabexEngineCoreLoader> start = PrivabexEngineCoreLoader.class.getDeclaredConstructor();
        start.setAccessible(true);
        field(PrivabexEngineCoreLoader.class, "instance").set(null, start.newInstance());
        // and no request left waiting on an earlier test's game loop
        ((java.util.List<?>) field(RequestDispatcher.class, "queue").get(null)).clear();
        // Clears the dispatcher's queue and busy flag, so a request left from an earlier test
        // cannot hold up new ones.
        field(RequestDispatcher.class, "busy").set(null, false);
    }

    /**
     * Returns the declared field made accessible; a wrong name throws NoSuchFieldException.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
