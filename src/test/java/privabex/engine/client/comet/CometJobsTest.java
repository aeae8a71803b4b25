/*
 * Runs CometMessageSender against a connection that records every message handed to it rather than
 * sending it. Once per class the connection is put into the engine loader's platform bridge, and
 * the sender is built on it; afterwards the previous platform and Gdx.app are put back. Before
 * each test the shared connection is reset to closed, with no counters and an empty queue, so each
 * test sees only its own traffic. The tests cover holding a message until the socket opens,
 * sending nothing without a game, sending for a hosted session, retrying failed sends through the
 * task scheduler, and reading message types back through the platform's JSON mapper.
 */
package privabex.engine.client.comet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Crime;
import privabex.engine.client.domain.message.websocket.CometMessage;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain.message.websocket.CometMessageServer;
import privabex.engine.client.event.model.TrafficEvent;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.DesktopPlatform;
import privabex.engine.client.platform.android.LibgdxPlatform;
import privabex.engine.client.util.Callback;
import privabex.engine.client.worker.proxy.ProxyCanvas;

/**
 * The program's side of the comet server (J55, J57, J58, J60, J63, J65): CometMessageSender with
 * a connection that records what goes out, and the messages as the socket client reads them.
 */
public class CometJobsTest {
    /** the comet server's end: records what the program hands it; can fail the next sends */
    static class Connection implements CometConnection {
        /**
         * A blocking queue lets a test wait a bounded time for a send; a null from poll means
         * nothing arrived in that window.
         */
        final BlockingQueue<CometMessagePlayer> out = new LinkedBlockingQueue<>();
        /**
         * Volatile, so values the test writes are seen by whichever thread runs the sender's code.
         */
        volatile boolean connected;
        volatile int failures, connects;
        volatile String url;
        /**
         * Kept so a test can fire the open event itself, as the socket would.
         */
        Callback onOpen;
        /**
         * With failures at 2, the first two sends throw and count it down to 0, and the third is
         * queued; a message that throws never enters out.
         */
        private void take(CometMessagePlayer m) { if (failures > 0) { failures--; throw new IllegalStateException("down"); } out.add(m); }
        public void sendMessage(CometMessagePlayer m) { take(m); }
        public void broadcastMessage(CometMessagePlayer m) { take(m); }
        public boolean isConnected() { return connected; }
        /**
         * A null argument counts as not connected.
         */
        public void setConnected(Boolean b) { connected = Boolean.TRUE.equals(b); }
        public Boolean getConnected() { return connected; }
        public void setUrl(String u) { url = u; }
        public void connect() { connects++; }
        public void stop() { }
        public void setListener(Callback c) { onOpen = c; }
        public boolean onFailure(Throwable t) { return false; }
    }

    /**
     * Static and shared by all tests, because the platform that returns it is installed only once
     * per class.
     */
    private static final Connection comet = new Connection();
    private static Field platformField;
    private static Object previousPlatform;
    private static CometMessageSender sender;
    private static Application previousApp;

    @BeforeClass
    public static void platformWithThisConnection() throws Exception {
        // Keeps libgdx from loading its native libraries when its classes are touched in a plain
        // JVM.
        GdxNativesLoader.disableNativesLoading = true;
        previousApp = Gdx.app;
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                new Class<?>[] {Application.class}, (p, m, a) -> null); // logging only
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        // A config is created only when none is loaded, so one set up earlier is kept.
        if (loader.getEngineConfig() == null) loader.setConfig(new EngineConfig());
        // the platform's comet connection is this test's; the sender is built on it as at start
        platformField = PrivabexEngineCoreLoader.class.getDeclaredField("platformBridge");
        platformField.setAccessible(true);
        // Kept so restore can put the loader back as it was.
        previousPlatform = platformField.get(loader);
        // Installed before the sender is constructed, since the sender takes its connection from
        // the platform.
        platformField.set(loader, new DesktopPlatform(true) {
            @Override public CometConnection getCometConnection() { return comet; }
        });
        // The constructor is not public, so it is opened by reflection.
        Constructor<CometMessageSender> c = CometMessageSender.class.getDeclaredConstructor();
        c.setAccessible(true);
        sender = c.newInstance();
    }

    @AfterClass
    public static void restore() throws Exception {
        platformField.set(PrivabexEngineCoreLoader.getInstance(), previousPlatform);
        Gdx.app = previousApp;
    }

    @Before
    public void closedConnection() {
        // Undoes anything the previous test set: a closed socket, no connects or pending failures,
        // and no recorded messages.
        comet.connected = false;
        comet.connects = comet.failures = 0;
        comet.out.clear();
    }

    @Test
    public void aJoinWaitsForTheConnectionAndChatOutsideAGameIsDropped() throws Exception {
        CometMessagePlayer.Join join = new CometMessagePlayer.Join("g5", null, null);
        sender.sendMessage(join);
        // not connected yet: a connect is started for the game's address, nothing goes out
        assertEquals(1, comet.connects);
        assertTrue(comet.url, comet.url.contains("g5"));
        // Waiting 200 ms with nothing queued shows that the Join is held while the socket is
        // closed.
        assertNull(comet.out.poll(200, TimeUnit.MILLISECONDS));
        // the socket opens: the queued Join goes out (J55)
        comet.connected = true;
        comet.onOpen.perform();
        assertSame(join, comet.out.poll(5, TimeUnit.SECONDS));
        // chat, a kick and a deal message need a game in progress; without one they are dropped
        sender.sendMessage(new CometMessagePlayer.Speech("hi"));
        sender.sendMessage(new CometMessagePlayer.KickPlayer(8L));
        assertNull(comet.out.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void theTargetHostingAGameSendsItsOwnMoves() throws Exception {
        // the mission's target made game g7 (its session key) and has no outgoing mission (J57)
        Field key = MultiplayerManager.class.getDeclaredField("sessionId");
        key.setAccessible(true);
        key.set(MultiplayerManager.getInstance(), "g7");
        CometMessagePlayer.PlayerInfoProvider previous = CometMessagePlayer.playerInfoProvider;
        // The proxy answers "g7" for getGameId, 0 for methods returning long (a null there would
        // fail on unboxing), and null for everything else.
        CometMessagePlayer.playerInfoProvider = (CometMessagePlayer.PlayerInfoProvider) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {CometMessagePlayer.PlayerInfoProvider.class},
                (p, m, a) -> m.getName().equals("getGameId") ? "g7" : m.getReturnType() == long.class ? 0L : null);
        // The static provider and the session key are restored even if an assertion fails, so
        // later tests start clean.
        try {
            // as at every start: the viewport set-up, then the end of the bootstrap assets' load
            PrivabexEngineCoreLoader.getInstance().setCanvas(new ProxyCanvas(800, 560));
            PrivabexEngineCoreLoader.getInstance().setupViewport(800, 560);
            EventSource.fire(new TrafficEvent());
            // A session key is set but no current session exists, the target's case with no
            // outgoing mission.
            assertNull(MultiplayerManager.getInstance().getCurrentSession());
            comet.connected = true;
            CometMessagePlayer.Update update = new CometMessagePlayer.Update();
            sender.sendMessage(update);
            assertSame(update, comet.out.poll(5, TimeUnit.SECONDS));
            assertFalse("a game the server never flagged", update.isFlaggedSuspect());
        } finally {
            CometMessagePlayer.playerInfoProvider = previous;
            key.set(MultiplayerManager.getInstance(), null);
        }
    }

    @Test
    public void aFailedSendIsRetriedUntilTheConnectionTakesIt() throws Exception {
        comet.connected = true;
        // Makes the connection refuse the next two sends.
        comet.failures = 2;
        CometMessagePlayer.Join join = new CometMessagePlayer.Join("g6", null, null);
        sender.sendMessage(join);
        CometMessagePlayer sent = null;
        // Each pass runs the scheduler's due tasks, where retries are queued, then waits up to 50
        // ms; 100 passes bound the wait at about five seconds.
        for (int i = 0; i < 100 && sent == null; i++) {
            ((LibgdxPlatform) MapScreen.getGameEngine()).getTaskScheduler().runDueTasks();
            sent = comet.out.poll(50, TimeUnit.MILLISECONDS);
        }
        assertSame(join, sent);
        // Zero left shows that both refused attempts were made before the one that succeeded.
        assertEquals(0, comet.failures);
    }

    @Test
    public void messagesSurviveTheWireAsTheSocketClientReadsThem() throws Exception {
        // The platform's own mapper is used so that type information is written and read as the
        // socket client does it.
        ObjectMapper json = ((LibgdxPlatform) MapScreen.getGameEngine()).getJsonMapper();
        // Reading into the base type CometMessage means the type id in the JSON must choose the
        // subclass; the casts check that it did.
        CometMessage speech = json.readValue(json.writeValueAsString(new CometMessagePlayer.Speech("**", "hey")), CometMessage.class);
        assertEquals("**", ((CometMessagePlayer.Speech) speech).getCensored());
        assertEquals("hey", ((CometMessagePlayer.Speech) speech).getUncensored());
        CometMessage kick = json.readValue(json.writeValueAsString(new CometMessagePlayer.KickPlayer(77L)), CometMessage.class);
        assertEquals(77L, ((CometMessagePlayer.KickPlayer) kick).getKickedMultiplayerId());
        CometMessage abort = json.readValue(json.writeValueAsString(new CometMessagePlayer.DealAbort(5L, 6L)), CometMessage.class);
        assertEquals(5L, ((CometMessagePlayer.DealParticipantMessage) abort).getOtherPartyId());
        assertEquals(6L, ((CometMessagePlayer.DealParticipantMessage) abort).getDealId());
        CometMessage mode = json.readValue(json.writeValueAsString(new CometMessagePlayer.ChangeMode(
                CometMessagePlayer.ChangeMode.Mode.TARGET_EXITED)), CometMessage.class);
        assertEquals(CometMessagePlayer.ChangeMode.Mode.TARGET_EXITED, ((CometMessagePlayer.ChangeMode) mode).getMode());
        // a remote arrest with the suspect's crimes (J65)
        Map<Long, List<Crime>> crimes = new HashMap<>();
        // A mutable list, as a decoded message would hold.
        crimes.put(31L, new ArrayList<>(Arrays.asList(Crime.DEALING, Crime.RESISTING)));
        CometMessage arrest = json.readValue(json.writeValueAsString(new CometMessagePlayer.ArrestComplete("a1", 30L, 31L,
                new ArrayList<>(Arrays.asList(32L)), crimes, 120, 4)), CometMessage.class);
        assertEquals(Arrays.asList(Crime.DEALING, Crime.RESISTING), ((CometMessagePlayer.ArrestComplete) arrest).getCrimes().get(31L));
        assertEquals(Arrays.asList(32L), ((CometMessagePlayer.ArrestComplete) arrest).getAccomplicesIds());
        assertEquals(120, ((CometMessagePlayer.ArrestComplete) arrest).getDealCash());
        // The literal shows the wire form: a two-element array of the class name and the object's
        // fields; profileId is written as a plain number and read back as a long.
        CometMessage removed = json.readValue("[\"" + CometMessageServer.PlayerRemoved.class.getName()
                + "\",{\"profileId\":12,\"timedOut\":true}]", CometMessage.class);
        assertEquals(12L, ((CometMessageServer.PlayerRemoved) removed).getProfileId());
        assertTrue(((CometMessageServer.PlayerRemoved) removed).getTimedOut());
    }
}
