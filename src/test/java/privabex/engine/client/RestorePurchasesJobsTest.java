/*
 * Checks that logging in on the engine loader fetches the user's in-app exclusives from a local
 * HttpServer and makes them active, and that logging out drops them. The test starts the Android
 * launcher under Robolectric and pulls its platform and config out by reflection. It wires them
 * into a fresh loader singleton, then drives the game loop by hand until the login callback fires.
 * The server handler records each request body and replies with whatever the test last put in the
 * shared answer reference, so the answer must be set before the credentials are.
 */
package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.badlogic.gdx.utils.GdxNativesLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import privabex.engine.client.domain.entity.IAPExclusive;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.message.command.UserGetInAppPurchasesRequest;
import privabex.engine.client.domain.message.command.UserGetInAppPurchasesResponse;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.HttpRequestClient;
import privabex.engine.client.platform.android.LibgdxPlatform;

/**
 * J50 (and the purchase side of J09/J11): a logged-in user's exclusives are fetched from the game
 * server (a local HttpServer) and made active; logging out drops them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.badlogic.gdx.backends.android", shadows = AndroidLauncherTest.ShadowAndroidGraphics.class)
public class RestorePurchasesJobsTest {
    @BeforeClass
    public static void noNatives() {
        // Keeps libgdx from loading native libraries, so its classes can run on the plain test
        // JVM.
        GdxNativesLoader.disableNativesLoading = true;
    }

    @Test
    public void loginRestoresTheServersExclusivesAndLogoutDropsThem() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        AtomicReference<String> answer = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = answer.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // Set before the launcher is built, and cleared in the finally block so later tests never
        // see this server's address.
        System.setProperty("privabex.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/play");
        try {
            // the host's start steps (AndroidLauncher, GameClientApp.create)
            Application application = RuntimeEnvironment.getApplication();
            shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                    .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
            // a fresh process: the loader singleton as at start (Robolectric keeps statics between tests)
            freshLoader();
            AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
            GameClientApp app = (GameClientApp) field(AndroidLauncher.class, "engine").get(launcher);
            LibgdxPlatform platform = (LibgdxPlatform) field(GameClientApp.class, "engine").get(app);
            PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
            loader.setPlatform(platform);
            loader.setConfig((EngineConfig) field(GameClientApp.class, "config").get(app));
            // This test thread stands in for the render thread, since it is the thread that runs
            // the scheduled tasks in the polling loop below.
            platform.setRenderThreadName(Thread.currentThread().getName());

            // the server holds one exclusive bought earlier by this user
            UserGetInAppPurchasesResponse response = new UserGetInAppPurchasesResponse();
            List<IAPExclusive> owned = new ArrayList<>();
            owned.add(new IAPExclusive(7L, IAPExclusiveType.NINELIVES));
            field(UserGetInAppPurchasesResponse.class, "iapExclusives").set(response, owned);
            // Serialised with the platform's own mapper, so the reply has the same format the
            // client reads back.
            answer.set(platform.getJsonMapper().writer().writeValueAsString(response));
            assertFalse(loader.hasIapExclusive(IAPExclusiveType.NINELIVES));

            // login (LoginDialog.completeLogin -> setCredentials) asks the server for the purchases
            AtomicInteger done = new AtomicInteger();
            loader.setCredentials(42L, "dealer", "secret", done::incrementAndGet);
            assertEquals(42L, loader.getUserId());
            // Polls at most 300 times with 20 ms sleeps, about 6 seconds in all. Each pass runs
            // due tasks and hands finished HTTP responses to their handlers on this thread, and
            // that is what lets the login request complete.
            for (int i = 0; i < 300 && done.get() == 0; i++) {
                platform.getTaskScheduler().runDueTasks();
                HttpRequestClient.deliverPending();
                Thread.sleep(20);
            }
            assertEquals(1, done.get());
            // Read as Object, this yields a UserGetInAppPurchasesRequest only because the JSON
            // itself names the value's class.
            assertTrue(platform.getJsonMapper().readValue(received.get(), Object.class)
                    instanceof UserGetInAppPurchasesRequest);
            assertTrue(loader.hasIapExclusive(IAPExclusiveType.NINELIVES));

            // logout: the user is forgotten and no purchase applies any more
            loader.setCredentials(0L, null, null, done::incrementAndGet);
            // Logout completes at once: the counter reaches 2 without pumping the loop again.
            assertEquals(2, done.get());
            assertEquals(0L, loader.getUserId());
            assertFalse(loader.hasIapExclusive(IAPExclusiveType.NINELIVES));
        } finally {
            server.stop(0);
            System.clearProperty("privabex.baseUrl");
        }
    }

    /**
     * Builds a new loader through its private no-arg constructor and stores it in the static
     * instance field. It also empties RequestDispatcher's static queue and clears its busy flag.
     */
    private static void freshLoader() throws Exception {
        java.lang.reflect.Constructor<PrivabexEngineCoreLoader> start = PrivabexEngineCoreLoader.class.getDeclaredConstructor();
        start.setAccessible(true);
        field(PrivabexEngineCoreLoader.class, "instance").set(null, start.newInstance());
        // and no request left waiting on an earlier test's game loop
        ((java.util.List<?>) field(RequestDispatcher.class, "queue").get(null)).clear();
        field(RequestDispatcher.class, "busy").set(null, false);
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones, and
     * throws NoSuchFieldException otherwise.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
