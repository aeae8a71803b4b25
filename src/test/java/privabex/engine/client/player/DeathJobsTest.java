package privabex.engine.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.CombatJobsTest;
import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.ui.fontgraphic.FontDrawable;

/**
 * J28 die and respawn, up to the death flow: the player killed (the kill entry the server's
 * results use, equipWeapon) loses a life, and the clash his death fires
 * (HumanPlayer.resolveEngagement, 3 s later) starts the flow with its floating text. The text
 * fades, and the prompt that leads to the respawn (restart: spawn point, lives refilled) shows,
 * only as the screen draws it (MapScreen's draw batch ticks it), which no test does.
 */
public class DeathJobsTest {

    @AfterClass
    public static void leave() throws Exception {
        CombatJobsTest.leave();
    }

    @Test
    public void thePlayerKilledOnHisLastLifeLosesItAndTheDeathFlowStarts() throws Exception {
        new CombatJobsTest().enter();
        MapScreen screen = MapScreen.getInstance();
        HumanPlayer player = screen.getPlayer();
        player.getProfile().setLives(1);
        player.equipWeapon(null, WeaponType.GUN);
        assertTrue(player.isDead());
        assertEquals(0, player.getProfile().getLives());
        Field text = MapScreen.class.getDeclaredField("drawableText");
        text.setAccessible(true);
        long end = System.currentTimeMillis() + 30000;
        while (text.get(screen) == null) {
            assertTrue("the death flow's text in time", System.currentTimeMillis() < end);
            PlayWorld.runFrames(100);
        }
        assertFalse("the loaded text holds no frame back", ((FontDrawable) text.get(screen)).isLoading());
    }
}
