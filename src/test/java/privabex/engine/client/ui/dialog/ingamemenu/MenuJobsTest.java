package privabex.engine.client.ui.dialog.ingamemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.DialogTabs;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;

/**
 * J48 the in-game menu's tabs and resume button: the menu MapScreen builds when it enters a map,
 * opened by the pause (J23).
 */
public class MenuJobsTest {

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
    }

    @Before
    public void host() throws Exception {
        start();
        reset();
        enterMap();
    }

    private InGameMenuDialog openMenu() throws Exception {
        MapScreen screen = MapScreen.getInstance();
        screen.setPaused(false);
        screen.setPaused(true);
        InGameMenuDialog menu = screen.getIngameMenu();
        assertTrue(WindowManager.getInstance().isOpen(menu));
        return menu;
    }

    @Test(timeout = 60000)
    public void j48TheTabsSwitchTheDealersTabAsksTheServerOnceAMinuteAndResumeCloses() throws Exception {
        InGameMenuDialog menu = openMenu();
        DialogTabs tabs = menu.getMenuPanel();
        assertEquals(4, tabs.getTabCount());
        assertEquals(InGameMenuDialog.buttonLabelOne, tabs.getTabName(1));
        answers.put("PlayersFindDealers", "[\"" + CMD + "PlayersFindDealersResponse\",{\"onlineDealers\":[\"java.util.ArrayList\",[]]}]");
        tab(tabs, 1); // inventory
        assertEquals(1, tabs.getSelectedIndex());
        tab(tabs, 2); // dealers: asks the server for the online dealers
        assertEquals(2, tabs.getSelectedIndex());
        pumpUntil(() -> MapScreen.getInstance().getLastRefreshTime() > 0);
        tab(tabs, 0);
        tab(tabs, 2); // again within the minute: the list held is shown
        assertEquals(1, sentOf("PlayersFindDealers").size());
        // the online tab is shut below the multiplayer total value: the dealers tab stays selected
        tab(tabs, 3);
        assertEquals(2, tabs.getSelectedIndex());

        List<LayoutElement.DialogWrapper> buttons = buttons(menu.getLayout());
        ((TextButton) buttons.get(buttons.size() - 1).getDrawable()).onClick(0, 0); // resume
        assertFalse(isShown(menu));
        assertFalse(PrivabexEngineCoreLoader.getInstance().isGameSuspended());
    }

    /** A click on the tab strip, over the given tab (each 130 wide from x 10). */
    private static void tab(DialogTabs tabs, int index) {
        tabs.onClick(10 + index * 130 + 65, 20);
    }
}
