package privabex.engine.client.multiplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import com.badlogic.gdx.Gdx;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.comet.CometConnection;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.message.websocket.CometMessageServer;
import privabex.engine.client.ui.dialog.ChatInputDialog;

/**
 * J58/J56 after a hosted game: the target whose Join made a game (its chat bar up) ends the game
 * when its last remote player has left, and the bar goes with it (processJoinRequests offers an
 * ASSIST only while no window is open).
 */
public class HostGameEndJobsTest {
    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
        Gdx.gl = null;
        Gdx.graphics = null;
    }

    @Test(timeout = 60000)
    public void theHostsChatBarGoesWithItsGame() throws Exception {
        start();
        reset();
        enterMap();
        PlayWorld.loader();
        PlayWorld.pictures();
        MapScreen screen = MapScreen.getInstance();
        MultiplayerManager manager = MultiplayerManager.getInstance();
        // the chat bar the map's start builds (its HUD set-up, which this host skips)
        Field bar = MapScreen.class.getDeclaredField("currentDialog2");
        bar.setAccessible(true);
        bar.set(screen, new ChatInputDialog());
        // the comet server's end, which takes what the game's end sends
        Field comet = CometMessageSender.class.getDeclaredField("cometClient");
        comet.setAccessible(true);
        comet.set(CometMessageSender.getInstance(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CometConnection.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null));
        manager.setPlayers(new HashSet<MultiplayerMission>());
        CometMessageServer.JoinResponse made = new CometMessageServer.JoinResponse();
        for (Object[] field : new Object[][] {{"gameId", "g7"}, {"created", true}, {"players", new HashMap<Profile, MissionInfo>()}}) {
            Field f = CometMessageServer.JoinResponse.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(made, field[1]);
        }
        manager.handleCometMessage(made);
        PrivabexEngineCoreLoader.getInstance().flushPending();
        assertTrue(screen.getInfoPanel().isActive());

        manager.endEmptyMatch(); // no remote player left: "No more remote players, shutting down hosted game"
        PlayWorld.runFrames(500);
        // off, as the attacker's at his mission's end: an open window holds back every ASSIST offer
        assertFalse(screen.getInfoPanel().isActive());
    }
}
