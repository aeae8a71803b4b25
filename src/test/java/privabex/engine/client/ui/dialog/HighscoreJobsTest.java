/*
 * Tests the home screen's monthly highscore panel on the shared host. It builds three monthly rows
 * and one all-time row, waits until both panels have loaded, then clicks row positions worked out
 * from the panel's height. Cards open asynchronously, so each check waits on profileView first.
 * The test also checks that only the card of the last clicked row is shown.
 */
package privabex.engine.client.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import com.badlogic.gdx.Gdx;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.PlayWorld;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.HighscoreList.Highscore;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.progress.HomeScreen;

/**
 * J06 the home screen's two highscore panels (monthly and all-time): a tap on a player's row opens
 * that player's card (profile, home, car) beside the row, one card at a time.
 */
public class HighscoreJobsTest {

    /**
     * Besides stopping the host, the static Gdx.gl and Gdx.graphics are cleared after the last
     * test.
     */
    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
        Gdx.gl = null;
        Gdx.graphics = null;
    }

    /**
     * Each test gets a freshly started and reset host on the map, with the pictures the panels and
     * cards draw.
     */
    @Before
    public void host() throws Exception {
        start();
        reset();
        enterMap();
        PlayWorld.pictures();
    }

    /**
     * A row with the given id, name and respect, one Honda Civic 1990, and "US" and "Ohio"; both
     * lists are mutable ArrayLists.
     */
    private static Highscore player(long id, String name, int respect) {
        return new Highscore(id, name, respect, new ArrayList<>(Arrays.asList(VehicleType.HONDA_CIVIC_1990)), null, "US", "Ohio",
                new ArrayList<>());
    }

    @Test(timeout = 60000)
    public void j06ATappedRowOpensThatPlayersCard() throws Exception {
        // Monthly rows in order of respect, 900, 800, 700, so index 1 is "Blade".
        HighscoreList month = new HighscoreList(Arrays.asList(player(1, "Ace", 900), player(2, "Blade", 800), player(3, "Crow", 700)));
        HighscoreList allTime = new HighscoreList(Arrays.asList(player(4, "Duke", 9000)));
        HomeScreen home = new HomeScreen(allTime, month);
        home.setVisible(true);
        // Waits up to 20000 ms for loading; then each panel has one click listener per row: 3 and
        // 1.
        PlayWorld.runUntil(() -> !home.monthList.isLoading() && !home.allTimeList.isLoading(), 20000);
        assertEquals(3, home.monthList.clickListeners.size());
        assertEquals(1, home.allTimeList.clickListeners.size());

        // the second row of the monthly panel (rows from y 40, each (height - 70) / 5 high)
        int row = (home.monthList.getHeight() - 70) / 5;
        home.monthList.onClick(100, 40 + row + row / 2);
        // The card opens asynchronously, so the test waits up to 10000 ms for it.
        PlayWorld.runUntil(() -> home.monthList.profileView != null, 10000);
        HighscoreDialog2 card = home.monthList.profileView;
        // The card holds the clicked row's own Highscore object, checked by identity.
        assertSame(month.getScores().get(1), field(card, "highscore"));
        assertTrue(isShown(card));
        // another row: its card replaces the first
        home.monthList.onClick(100, 40 + row / 2);
        // Waits until profileView is a different card; the first one is then hidden.
        PlayWorld.runUntil(() -> home.monthList.profileView != card, 10000);
        assertSame(month.getScores().get(0), field(home.monthList.profileView, "highscore"));
        assertFalse(isShown(card));
        assertTrue(isShown(home.monthList.profileView));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
