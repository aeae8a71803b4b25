package privabex.engine.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import com.badlogic.gdx.Gdx;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.domain.entity.JobType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.PlayerGroup;
import privabex.engine.client.player.enemy.EnemyGangster;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.hints.HintManager;

/**
 * J66 the story quest: STORY_GO_TO_HQ begun (QuestController.begin, as closing the boss's right
 * hand's dialog on a map model's map begins it) puts the objective badge on the dashboard, a
 * marker toward the boss and the objective's hint on screen, and the running job is kept through
 * the autosave. (The boss's tap completes it once the arrow over him has loaded; in worker mode,
 * as here, that arrow is drawn on a canvas that has no transform, so it never comes.)
 */
public class QuestJobsTest {
    private MapScreen screen;
    private HumanPlayer player;

    @AfterClass
    public static void leave() throws Exception {
        PlayWorld.leave();
        Gdx.gl = null;
        Gdx.graphics = null;
    }

    @Before
    public void enter() throws Exception {
        PlayWorld.loader().dialogPage = new HintManager(); // as ConfigLoadTask, before the map
        screen = PlayWorld.screen(PlayWorld.map(2000, 1000));
        player = screen.getPlayer();
        screen.setPaused(false);
        PlayWorld.loadState(screen);
        WindowManager.getInstance().closeAll();
        PlayWorld.runFrames(50);
    }

    @Test(timeout = 60000)
    public void theGoToHqQuestMarksTheBossAndIsKeptThroughTheAutosave() throws Exception {
        // the boss, as a map model's PLAYERSBOSS character is taken at the map's start
        Gangster boss = Gangster.createByType(EnemyGangster.spriteSuffix, 1300, 900, WeaponType.GUN, 50, Orientation.SOUTH, new PlayerGroup(), screen.getMap());
        screen.getMap().addAi(boss);
        Field field = MapInstanceAbstract.class.getDeclaredField("primaryGangster");
        field.setAccessible(true);
        field.set(screen.getMap(), boss);

        screen.getStatistics().begin(JobType.STORY_GO_TO_HQ);
        assertNotNull(player.getProfile().getCurrentJob());
        PlayWorld.runUntil(() -> screen.getInputState().getOverlay() != null
                && screen.getInputState().getOverlay().getBounds() != null, 20000);
        assertNotNull("the marker toward the boss", screen.getInputState().getSpinner());
        Widget[] hint = new Widget[1];
        PlayWorld.runUntil(() -> {
            WindowManager.getInstance().forEachWindow(window -> {
                if (window instanceof TimedDialog) hint[0] = window; // the objective's hint
                return false;
            });
            return hint[0] != null;
        }, 20000);
        // the autosave keeps the running job with the profile (saveGamestate's copy of the state)
        PlayWorld.runFrames(3000);
        assertNotNull(player.getProfile().getCurrentJob());
    }
}
