package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.badlogic.gdx.utils.GdxNativesLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import privabex.engine.client.domain.entity.MapState;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.domain.message.command.GamestateUpdateResponse;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.HttpRequestClient;
import privabex.engine.client.platform.android.LibgdxPlatform;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;

/**
 * J52 save the game: the profile is kept in the local save file and sent to the game server
 * (a local HttpServer answering what this test sets), and the server's answer is applied.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.badlogic.gdx.backends.android", shadows = SaveGameJobsTest.Gl20.class)
public class SaveGameJobsTest {
    /** Robolectric has no EGL: libGDX's OpenGL ES 2.0 check is answered yes (nothing draws). */
    @Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
    public static class Gl20 {
        @Implementation
        protected boolean checkGL20() {
            return true;
        }
    }

    private HttpServer server;
    private final AtomicReference<String> received = new AtomicReference<>();
    private volatile String answer;

    @BeforeClass
    public static void noNatives() {
        GdxNativesLoader.disableNativesLoading = true;
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                received.set(body.toString(StandardCharsets.UTF_8));
            }
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.setProperty("privabex.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/play");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("privabex.baseUrl");
    }

    @Test
    public void saveKeepsTheProfileLocallyAndOnTheServerThenAppliesTheServersIds() throws Exception {
        // the host's start steps (GameClientApp.create) join the platform and settings to the loader
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        // a fresh process: the loader singleton as at start (Robolectric keeps statics between tests)
        freshLoader();
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        GameClientApp app = (GameClientApp) field(AndroidLauncher.class, "engine").get(launcher);
        LibgdxPlatform platform = (LibgdxPlatform) field(GameClientApp.class, "engine").get(app);
        PrivabexEngineCoreLoader.getInstance().setPlatform(platform);
        PrivabexEngineCoreLoader.getInstance().setConfig((EngineConfig) field(GameClientApp.class, "config").get(app));
        platform.setAppVersion(Thread.currentThread().getName());
        CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_USERID, "42");

        // a new profile (no server id yet) with cash, product and respect
        Profile profile = new Profile(0L, "Saver", 1234, 56, new HashSet<>(), new HashSet<>(),
                new MapState(0L, new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(), new ArrayList<>(),
                        "city", new HashSet<>()),
                new Position(10, 20), Orientation.NORTH, new ArrayList<>(), new ArrayList<>(), 7, 100, 3, WeaponType.GUN);
        GamestateUpdateRequest request = new GamestateUpdateRequest(profile, new HashSet<>(), new HashSet<>(),
                new HashSet<>(), new ArrayList<>());

        // MapScreen.saveGamestate: the request is prepared for the logged-in user and stored locally
        RequestDispatcher.populateRequest(request);
        assertEquals(42L, request.getUserId());
        platform.sendGamestateUpdate(request);
        GamestateUpdateRequest stored = null;
        for (int i = 0; i < 200 && stored == null; i++) {
            Thread.sleep(20);
            stored = platform.loadGamestateUpdate(42L);
        }
        assertNotNull("the local save is written", stored);
        assertEquals(1234, stored.getProfile().getCash());
        assertEquals(7, stored.getProfile().getDrugs());
        assertEquals(56, stored.getProfile().getRespect());
        assertEquals("Saver", stored.getProfile().getName());

        // the server stores the new profile under database id 77
        GamestateUpdateResponse response = new GamestateUpdateResponse();
        Map<Long, Long> ids = new HashMap<>();
        ids.put(profile.getUnpersistedId(), 77L);
        field(GamestateUpdateResponse.class, "databaseIds").set(response, ids);
        answer = platform.getJsonMapper().writer().writeValueAsString(response);

        AtomicReference<GamestateUpdateResponse> done = new AtomicReference<>();
        MapScreen.requestGamestateUpdate(request, new CallbackParam<GamestateUpdateResponse>() {
            @Override
            public void perform(GamestateUpdateResponse r) {
                done.set(r);
            }
        }, false);
        // the game loop's part: run due tasks and hand finished requests to their handlers
        for (int i = 0; i < 300 && done.get() == null; i++) {
            platform.getFontRegistry().runDueTasks();
            HttpRequestClient.deliverPending();
            Thread.sleep(20);
        }
        assertNotNull("the server's answer reaches the save callback", done.get());

        // what reached the server is the profile's state
        GamestateUpdateRequest sent = platform.getJsonMapper().readValue(received.get(), GamestateUpdateRequest.class);
        assertEquals(1234, sent.getProfile().getCash());
        assertEquals(7, sent.getProfile().getDrugs());
        assertEquals("Saver", sent.getProfile().getName());
        // the new profile now belongs to the user, and the local copy is dropped once the server has it
        assertEquals(Long.valueOf(42L), profile.getUserId());
        assertNull(platform.loadGamestateUpdate(42L));
        assertTrue(done.get().getDatabaseIds().containsValue(77L));
        CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_USERID);
    }

    private static void freshLoader() throws Exception {
        java.lang.reflect.Constructor<PrivabexEngineCoreLoader> start = PrivabexEngineCoreLoader.class.getDeclaredConstructor();
        start.setAccessible(true);
        field(PrivabexEngineCoreLoader.class, "instance").set(null, start.newInstance());
        // and no request left waiting on an earlier test's game loop
        ((java.util.List<?>) field(RequestDispatcher.class, "queue").get(null)).clear();
        field(RequestDispatcher.class, "busy").set(null, false);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
