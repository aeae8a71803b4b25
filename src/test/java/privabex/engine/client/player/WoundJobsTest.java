package privabex.engine.client.player;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.CombatJobsTest;
import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.player.enemy.EnemyGangster;

/**
 * J26/J28 in a fight: a gangster's hits (updateOffscreenState, as a traced shot calls it) set the
 * player's next state, which his step applies: the killing hit's fall, after which he lies dead;
 * the respawn's revive then brings him back on his feet with his health.
 */
public class WoundJobsTest {

    @AfterClass
    public static void leave() throws Exception {
        CombatJobsTest.leave();
    }

    @Test
    public void hitsWoundAndKillThePlayerAndTheRespawnRevivesHim() throws Exception {
        new CombatJobsTest().enter();
        MapScreen screen = MapScreen.getInstance();
        HumanPlayer player = screen.getPlayer();
        Gangster shooter = Gangster.createByType(EnemyGangster.spriteSuffix, player.getX() + 80, player.getY(), WeaponType.GUN, 50, Orientation.WEST, null, screen.getMap());
        screen.getMap().addAi(shooter);
        while (player.getCharacterHeight() > 0) {
            player.updateOffscreenState(shooter, new PositionAndElevation(player.getX(), player.getY(), 0));
        }
        waitFor(player::isDeadComplete);
        player.revive();
        waitFor(() -> !player.isDead() && player.getCharacterHeight() == player.getViewRange());
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("in time", System.currentTimeMillis() < end);
            PlayWorld.runFrames(50);
        }
    }
}
