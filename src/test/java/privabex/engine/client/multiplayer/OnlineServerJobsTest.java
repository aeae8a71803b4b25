/*
 * Sends the online jobs' requests through MapScreen.getConnection().dispatch to an in-process
 * HttpServer on a free loopback port and checks both what reaches the server and what the handlers
 * get back. Class setup starts the server, points the base URL and the connectivity check at it
 * through system properties, and backs Gdx.app's preferences with a HashMap. It also swaps the
 * loader's platform for a DesktopPlatform(false); each of these is saved and undone at teardown.
 * The server records every body in received and reads the request class from the body. It holds
 * non-heartbeat requests on the latch hold, then answers with the text in answers, or with HTTP
 * 500 when there is none. Tests drive the client side with pump, and because received, answers and
 * hold are static, each test sets the ones it relies on.
 */
package privabex.engine.client.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.message.command.HeartbeatRequest;
import privabex.engine.client.domain.message.command.MissionResultsGetRequest;
import privabex.engine.client.domain.message.command.MissionStartRequest;
import privabex.engine.client.domain.message.command.MultiplayerEnableRequest;
import privabex.engine.client.domain.message.command.Request;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.DesktopPlatform;
import privabex.engine.client.platform.android.HttpRequestClient;
import privabex.engine.client.platform.android.LibgdxPlatform;

/**
 * The online jobs' server requests, sent through the program's dispatcher and HTTP client to a
 * local server that answers what each test sets (J53, J55/J56, J59, J64).
 */
public class OnlineServerJobsTest {
    /**
     * Package prefix used to name the response classes in canned answers and in assertions.
     */
    private static final String CMD = "privabex.engine.client.domain.message.command.";
    private static HttpServer server;
    /**
     * Request bodies in arrival order, filled from the server's threads and drained by the tests.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** answer per request class (a wrapper array); a request with none gets HTTP 500 */
    private static final Map<String, String> answers = new HashMap<>();
    /** ordinary requests wait for this; heartbeats never do */
    private static volatile CountDownLatch hold = new CountDownLatch(0);
    private static Field platformField;
    private static Object previousPlatform;
    private static Application previousApp;
    /**
     * These keys are redirected at the local server; their earlier values go into previousSettings
     * so teardown can restore or clear them.
     */
    private static final String[] SETTINGS = {"privabex.baseUrl", "privabex.connectivityHost", "privabex.connectivityPort"};
    private static final Map<String, String> previousSettings = new HashMap<>();

    @BeforeClass
    public static void localServerAndPlatform() throws Exception {
        GdxNativesLoader.disableNativesLoading = true;
        // Port 0 lets the system pick a free port; the chosen port is read back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request lets a request parked on the latch sit on one thread while a
        // heartbeat is answered on another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(body);
            // Bodies have the form ["a.b.C",{...}], so the text between index 2 and the next quote
            // is the request class name, e.g. "a.b.C".
            String type = body.substring(2, body.indexOf('"', 2));
            try {
                // With the default latch at zero this returns at once; with a held latch it waits
                // at most 5 s, so a held request still gets an answer after that.
                if (!type.equals(HeartbeatRequest.class.getName())) hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            byte[] out = answers.getOrDefault(type, "").getBytes(StandardCharsets.UTF_8);
            // An empty answer becomes a 500 with length -1, which tells HttpServer there is no
            // response body.
            exchange.sendResponseHeaders(out.length > 0 ? 200 : 500, out.length > 0 ? out.length : -1);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // the game server and the online check both point at the local server
        for (String key : SETTINGS) previousSettings.put(key, System.getProperty(key));
        // The server's "/" context also catches the "/play" path.
        System.setProperty("privabex.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/play");
        System.setProperty("privabex.connectivityHost", "127.0.0.1");
        System.setProperty("privabex.connectivityPort", String.valueOf(server.getAddress().getPort()));
        // libGDX's application only logs here; its preferences (the cookies) live in a map
        Map<Object, Object> prefs = new HashMap<>();
        // put* calls store their first argument as the key and the second as the value; get* calls
        // return the stored value, else the default argument if one was passed; proxy() then fixes
        // up return types.
        Preferences preferences = proxy(Preferences.class, (p, m, a) -> m.getName().startsWith("put")
                ? prefs.put(a[0], a[1]) : m.getName().startsWith("get") ? prefs.getOrDefault(a[0], a.length > 1 ? a[1] : null) : null);
        previousApp = Gdx.app;
        // Only getPreferences gets a real answer; every other call returns null or a primitive
        // default.
        Gdx.app = proxy(Application.class, (p, m, a) -> m.getName().equals("getPreferences") ? preferences : null);
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        // Config and user agent are filled only when missing, so values set by an earlier test
        // class are kept.
        if (loader.getEngineConfig() == null) loader.setConfig(new EngineConfig());
        if (MapScreen.getEngineConfig().userAgent == null) MapScreen.getEngineConfig().userAgent = "desktop test";
        platformField = PrivabexEngineCoreLoader.class.getDeclaredField("platformBridge");
        platformField.setAccessible(true);
        previousPlatform = platformField.get(loader);
        platformField.set(loader, new DesktopPlatform(false));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object r = handler.invoke(p, m, a);
            Class<?> t = m.getReturnType();
            return t == type ? p : r == null && t.isPrimitive() && t != void.class ? Array.get(Array.newInstance(t, 1), 0) : r;
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        // Clears the session and the sessions the mission test put on the singleton manager.
        MultiplayerManager.getInstance().joinSession(null, null);
        MultiplayerManager.getInstance().setSessions(new HashSet<>());
        for (String key : SETTINGS) {
            if (previousSettings.get(key) == null) System.clearProperty(key);
            else System.setProperty(key, previousSettings.get(key));
        }
        // Zero delay: the server stops without waiting for open exchanges.
        server.stop(0);
        platformField.set(PrivabexEngineCoreLoader.getInstance(), previousPlatform);
        Gdx.app = previousApp;
    }

    /** runs the game loop's two network steps (timers, then parked HTTP results) until done */
    private static void pump(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds 20 ms apart, about 8 s plus the work done; the loop ends as soon as
        // done is true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ((LibgdxPlatform) MapScreen.getGameEngine()).getTaskScheduler().runDueTasks();
            // Delivering parked results on this thread is what calls the handlers'
            // describeResponse or raiseError.
            HttpRequestClient.deliverPending();
            Thread.sleep(20);
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    private static <R extends Request> AtomicReference<Object> send(R request) {
        // Holds the response or the Throwable, whichever handler method runs first; it stays null
        // until then.
        AtomicReference<Object> got = new AtomicReference<>();
        RequestHandler<Object, R> handler = new RequestHandler<Object, R>(request) {
            @Override public String describeResponse(Object r) { got.set(r); return null; }
            @Override public void raiseError(Throwable t) { got.set(t); }
        };
        // The raw cast bridges the handler's type parameters to dispatch's signature.
        MapScreen.getConnection().dispatch(request, (RequestHandler) handler, false);
        return got;
    }

    @Test
    public void enablingOnlinePlaySendsTheEnableRequestWithTheFlagSet() throws Exception {
        // Answers use the same ["class",{fields}] shape as request bodies.
        answers.put(MultiplayerEnableRequest.class.getName(), "[\"" + CMD + "MultiplayerEnableResponse\",{}]");
        received.clear();
        // what the menu's confirmation does (J53)
        PrivabexEngineCoreLoader.getInstance().setMultiplayerEnabled(true);
        AtomicReference<Object> got = send(new MultiplayerEnableRequest());
        pump(() -> got.get() != null);
        assertEquals(CMD + "MultiplayerEnableResponse", got.get().getClass().getName());
        // The queue was cleared just before, so the first body is this request's.
        String sent = received.poll();
        assertTrue(sent, sent.startsWith("[\"" + MultiplayerEnableRequest.class.getName() + "\",{"));
        assertTrue(sent, sent.contains("\"multiplayerEnabled\":true"));
    }

    @Test
    public void anIncomingMissionIsStartedOnceAndADeclinedOneIsDropped() throws Exception {
        answers.put(MissionStartRequest.class.getName(), "[\"" + CMD + "MissionStartResponse\",{}]");
        received.clear();
        MultiplayerManager manager = MultiplayerManager.getInstance();
        MultiplayerMission jacking = new MultiplayerMission(new MissionInfo(41, null, null, MissionType.JACKING, 1L));
        MissionInfo declinedInfo = new MissionInfo(42, null, null, MissionType.MURDER, 1L);
        // Marked as not approved by the host; the declined request is expected to say so.
        declinedInfo.setApprovedByHost(Boolean.FALSE);
        MultiplayerMission declined = new MultiplayerMission(declinedInfo);
        // the heartbeat hands over two missions while this client is already in game "g7" (J56)
        manager.joinSession("g7", null);
        manager.setSessions(new HashSet<>());
        manager.addMissions(java.util.Arrays.asList(jacking, declined));
        manager.processJoinRequests();
        // Waits until the jacking mission has a start time and is the only session.
        pump(() -> jacking.getElapsedTime() > 0 && manager.getSessions().size() == 1);
        String first = received.poll(), second = received.poll();
        // The two requests may arrive in either order, so each is picked out by its mission id.
        String forJacking = first.contains("\"missionId\":41") ? first : second;
        // The reference comparison works because forJacking is one of the two polled strings.
        String forDeclined = forJacking == first ? second : first;
        assertTrue(forJacking, forJacking.startsWith("[\"" + MissionStartRequest.class.getName())
                && forJacking.contains("\"gameId\":\"g7\"") && forJacking.contains("\"assistanceDeclinedByHost\":false"));
        // The declined mission still sends a start request, with assistanceDeclinedByHost true.
        assertTrue(forDeclined, forDeclined.contains("\"missionId\":42") && forDeclined.contains("\"assistanceDeclinedByHost\":true"));
        // the started one stays with its start time; the declined one is gone; nothing goes out again
        assertTrue(manager.getSessions().contains(jacking));
        manager.processJoinRequests();
        // Gives any repeated request 300 ms to reach the server before the queue is checked for
        // emptiness.
        Thread.sleep(300);
        assertNull(received.poll());
    }

    @Test
    public void aHeartbeatGoesOutWhileAnOrdinaryRequestWaitsAndAFailedRequestDoesNotStopTheQueue() throws Exception {
        answers.put(HeartbeatRequest.class.getName(), "[\"" + CMD + "HeartbeatResponse\",{}]");
        // With no answer registered, the enable request will get HTTP 500.
        answers.remove(MultiplayerEnableRequest.class.getName());
        // The field is volatile, so the server threads see the new latch; ordinary requests now
        // wait on it.
        hold = new CountDownLatch(1);
        AtomicReference<Object> failing = send(new MultiplayerEnableRequest());
        // Sent after the held request, yet it is answered while that request still waits.
        AtomicReference<Object> beat = send(new HeartbeatRequest(1L, 2, 3, 4, true, 0L, 5)); // J64
        pump(() -> beat.get() != null);
        assertEquals(CMD + "HeartbeatResponse", beat.get().getClass().getName());
        assertNull(failing.get());
        // the server answers the waiting request with HTTP 500: its handler gets the error
        answers.put(MissionResultsGetRequest.class.getName(), "[\"" + CMD + "MissionResultsGetResponse\",{\"results\":"
                + "[\"java.util.HashMap\",{\"9\":[\"privabex.engine.client.domain.entity.MissionInfoResults\",{\"id\":9}]}]}]");
        // Releases the held enable request, which the server then answers with 500.
        hold.countDown();
        pump(() -> failing.get() != null);
        String causes = "";
        // Collects every cause's text, since the 500 may appear at any depth of the chain.
        for (Throwable t = (Throwable) failing.get(); t != null; t = t.getCause()) causes += t + "\n";
        assertTrue(causes, causes.contains("500"));
        // the next request in the queue still goes out: the results of a finished mission (J59)
        received.clear();
        new MissionResultsRequestTask(MultiplayerManager.getInstance(),
                new MultiplayerMission(new MissionInfo(9, null, null, MissionType.DEAL, 1L))).run(null);
        pump(() -> !received.isEmpty());
        String sent = received.poll();
        // The single mission id 9 goes out as a one-element list.
        assertTrue(sent, sent.startsWith("[\"" + MissionResultsGetRequest.class.getName()) && sent.contains("\"missionIds\":[\"java.util.Arrays$ArrayList\",[9]]"));
    }
}
