package privabex.engine.client.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import com.badlogic.gdx.Gdx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessageServer;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.player.RemoteEnemy;
import privabex.engine.client.player.RemoteGangster;
import privabex.engine.client.player.enemy.EnemyGangster;

/**
 * J63 on the other side of a mission: the target hosting the game (its Join made it, the
 * JoinResponse as the comet socket hands it on) has the chat bar, as the attacker has it from
 * its mission map's start; J58/J56: the bar goes when the game ends with its last remote player
 * gone (processJoinRequests offers an ASSIST only while no window is open).
 */
public class HostChatJobsTest {
    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
        Gdx.gl = null;
        Gdx.graphics = null;
    }

    @Test(timeout = 60000)
    public void theTargetHostingAGameHasTheChatBarUntilTheGameEnds() throws Exception {
        start();
        reset();
        enterMap();
        PlayWorld.loader();
        PlayWorld.pictures();
        MapScreen screen = MapScreen.getInstance();
        // the chat bar the map's start builds (its HUD set-up, which this host skips)
        Field bar = MapScreen.class.getDeclaredField("chatInput");
        bar.setAccessible(true);
        bar.set(screen, new ChatInputDialog());
        assertFalse(screen.getChatInput().isActive());
        // the comet server's end, which takes what the game's end sends
        Field comet = CometMessageSender.class.getDeclaredField("cometClient");
        comet.setAccessible(true);
        comet.set(CometMessageSender.getInstance(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CometConnection.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null));
        MultiplayerManager.getInstance().setSessions(new HashSet<MultiplayerMission>());
        CometMessageServer.JoinResponse made = new CometMessageServer.JoinResponse();
        for (Object[] field : new Object[][] {{"gameId", "g9"}, {"created", true}, {"players", new HashMap<Profile, MissionInfo>()}}) {
            Field f = CometMessageServer.JoinResponse.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(made, field[1]);
        }
        MultiplayerManager.getInstance().handleCometMessage(made);
        PrivabexEngineCoreLoader.getInstance().flushPending();
        assertEquals("g9", MultiplayerManager.getInstance().getSessionId());
        assertTrue(screen.getChatInput().isActive());

        MultiplayerManager.getInstance().endEmptyMatch(); // "No more remote players, shutting down hosted game"
        PlayWorld.runFrames(500);
        assertFalse(screen.getChatInput().isActive());
    }

    @Test(timeout = 60000)
    public void theGangstersStandingInForTheHostsEnemiesGoWhenTheHostIsBack() throws Exception {
        start();
        reset();
        enterMap();
        MapScreen screen = MapScreen.getInstance();
        Method current = MultiplayerManager.class.getDeclaredMethod("setCurrentSession", MultiplayerMission.class);
        current.setAccessible(true);
        current.invoke(MultiplayerManager.getInstance(), new MultiplayerMission(new MissionInfo(8L, null, null, MissionType.JACKING, 0L)));
        try {
            // the host went quiet: one of his enemies was handed to a local gangster (setRemoteAiMode(true))
            Enemy enemy = new Enemy(901L, EnemyGangster.spriteSuffix, new Position(1100, 1000), new Position(1100, 1000),
                    WeaponType.GUN, 50, Orientation.WEST, Orientation.WEST, null, 100, 0, 0);
            RemoteGangster gangster = new RemoteGangster(new RemoteEnemy(screen.getMap(), enemy, 1f, 2f, new Position(1100, 1000),
                    Orientation.WEST), screen.getMap());
            screen.getMap().addAi(gangster);
            // the host is back
            MultiplayerManager.getInstance().setRemoteAiMode(false);
            assertFalse("the stand-in is gone", screen.getMap().getAis().contains(gangster));
        } finally {
            current.invoke(MultiplayerManager.getInstance(), (MultiplayerMission) null);
        }
    }
}
