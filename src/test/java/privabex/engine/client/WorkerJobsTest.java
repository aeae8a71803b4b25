package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.enemy.EnemyGangster;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ConfirmDialog2;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;

/**
 * J44 dismiss a worker: the tap on one of the player's own workers opens MapScreen's character
 * popup; its last option asks to confirm, then the worker leaves the crew. J41's deploy choice
 * for a new worker: refused as a dealer at the dealer cap.
 */
public class WorkerJobsTest {
    private MapScreen screen;
    private Profile profile;

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
    }

    @Before
    public void host() throws Exception {
        start();
        reset();
        enterMap();
        screen = MapScreen.getInstance();
        profile = screen.getProfile();
    }

    /** A gangster on the map, the player's worker of the given type, as a recruit leaves it. */
    private Gangster worker(WorkerType type) {
        Gangster gangster = Gangster.createByType(EnemyGangster.spriteSuffix, 1010, 1010, WeaponType.GUN, 50, Orientation.SOUTH, null, screen.getMap());
        screen.getMap().addAi(gangster);
        WorkerStatus status = new WorkerStatus(0L, gangster.getCharacter(), profile, type);
        gangster.getCharacter().setWorkerStatus(status);
        profile.getWorkers().add(status);
        return gangster;
    }

    private static CharacterPopup.Option[] options() throws Exception {
        Field field = CharacterPopup.class.getDeclaredField("options");
        field.setAccessible(true);
        return (CharacterPopup.Option[]) field.get(MapScreen.getInstance().getCharacterPopup());
    }

    @Test(timeout = 60000)
    public void j44DismissAsksThenTheWorkerLeavesTheCrew() throws Exception {
        Gangster dealer = worker(WorkerType.DEALER);
        int[] counted = {-1}; // the in-game menu's worker count
        Field menu = MapScreen.class.getDeclaredField("ingameMenu");
        menu.setAccessible(true);
        menu.set(screen, new InGameMenuDialog(screen) {
            @Override
            public void setStatusValueD(int workers) {
                counted[0] = workers;
            }
        });
        screen.showCharacterPopup(dealer);
        CharacterPopup.Option[] options = options();
        options[options.length - 1].getClickHandler().perform();
        Widget confirm = WindowManager.getInstance().getTop();
        assertTrue(confirm instanceof ConfirmDialog2);
        assertTrue(profile.getWorkers().contains(dealer.getCharacter().getWorkerStatus()));
        ((ConfirmDialog2) confirm).apply();
        assertFalse(profile.getWorkers().contains(dealer.getCharacter().getWorkerStatus()));
        assertTrue(dealer.isDismissed()); // it never comes back
        PlayWorld.runFrames(50); // the loader runs the menu's refresh
        assertEquals(0, counted[0]);
        screen.resetView(); // the save's crew, which a new start takes its workers from
        assertFalse(profile.getMapState().getEnemies().contains(dealer.getCharacter()));
    }

    @Test(timeout = 60000)
    public void aNewWorkerIsNotDeployedAsADealerAtTheDealerCap() throws Exception {
        Gangster recruit = worker(WorkerType.UNASSIGNED);
        for (int i = 0; i < GameConstants.MAX_DEALERS; i++) {
            worker(WorkerType.DEALER);
        }
        screen.showCharacterPopup(recruit);
        CharacterPopup.Option[] options = options();
        assertEquals(1, options.length); // the deploy submenu: dealer or soldier
        Field sub = CharacterPopup.Option.class.getDeclaredField("suboptions");
        sub.setAccessible(true);
        CharacterPopup.Option asDealer = ((CharacterPopup.Option[]) sub.get(options[0]))[0];
        asDealer.getClickHandler().perform();
        assertTrue(WindowManager.getInstance().getTop() instanceof TimedDialog); // refused at the cap
        assertNull(screen.cursor); // no placement overlay
    }
}
