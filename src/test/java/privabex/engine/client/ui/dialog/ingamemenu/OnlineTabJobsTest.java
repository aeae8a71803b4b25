package privabex.engine.client.ui.dialog.ingamemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import com.badlogic.gdx.Gdx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.ConfirmDialog2;
import privabex.engine.client.ui.dialog.DialogTabs;
import privabex.engine.client.ui.dialog.HighscoreDialog2;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.ScrollLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.CanvasDrawer;

/**
 * J53 the in-game menu's online tab unlocked: below the value it asks for, a notice refuses it; at
 * the value, a confirmation enables online play (MultiplayerEnableRequest) and opens the tab.
 * J54 the in-game menu's online tab: the dealers' market share (a pie chart with a row per
 * dealer, fetched through MapScreen.fetchRankings and kept half a minute) and the players in
 * range (a drawn list, TargetListRenderer, whose rows open a player's card), each section
 * fetched from a local server when the tab is selected.
 */
public class OnlineTabJobsTest {
    private static final String LIST = "java.util.ArrayList";

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
        Gdx.gl = null;
        Gdx.graphics = null;
    }

    @Before
    public void host() throws Exception {
        start();
        reset();
        enterMap();
        PlayWorld.pictures(); // the lists are pictures with measured words
        Profile profile = MapScreen.getInstance().getPlayer().getProfile();
        profile.setRespect(GameConstants.MULTIPLAYER_MIN_VALUE); // the online tab opens from this value
        profile.setOnlineDealer(true); // a dealer also sees the market share
        PrivabexEngineCoreLoader.getInstance().setMultiplayerEnabled(true);
        PrivabexEngineCoreLoader.getInstance().setStartTime(profile.getLastSaved() + 1); // a session the server started
    }

    @Test(timeout = 60000)
    public void j54TheOnlineTabShowsTheMarketShareAndThePlayersInRange() throws Exception {
        answers.put("PlayersFindDealersMarketshare", "[\"" + CMD + "PlayersFindDealersMarketshareResponse\",{\"rankings\":"
                + "[\"privabex.engine.client.domain.OnlineDealerRankings\",{\"rankings\":[\"" + LIST + "\",[" + ranking(7, "rival", 60)
                + "," + ranking(8, "other", 40) + "]]}]}]");
        answers.put("PlayersFindTargets", "[\"" + CMD + "PlayersFindTargetsResponse\",{\"hosts\":[\"java.util.HashMap\",{}],"
                + "\"targets\":[\"" + LIST + "\",[" + player(9, "victim") + "," + player(10, "bystander") + "]],"
                + "\"onlineDealers\":[\"" + LIST + "\",[" + player(7, "rival") + "]]}]");
        MapScreen screen = MapScreen.getInstance();
        screen.setPaused(false);
        screen.setPaused(true);
        InGameMenuDialog menu = screen.getIngameMenu();
        DialogTabs tabs = menu.getMenuPanel();
        tabs.onClick(10 + 3 * 130 + 65, 20); // the online tab
        assertEquals(3, tabs.getSelectedIndex());
        MissionDialog online = (MissionDialog) field(menu, "statsPanel");
        LayoutElement.LayoutContainer share = (LayoutElement.LayoutContainer) field(online, "dealerRankingsLayout");
        pumpUntil(() -> names(share).size() == 2 && label(online, "targetsStatusLabel").endsWith("(2)"));
        assertEquals(List.of("rival", "other"), names(share));
        // the players' list, drawn once its pictures are in: a tap on the second row shows that player
        LayoutElement.LayoutContainer players = (LayoutElement.LayoutContainer) field(online, "targetsLayout");
        PlayWorld.runUntil(() -> first(players) instanceof LayoutElement.CanvasElement, 20000);
        ((LayoutElement.CanvasElement) first(players)).hitTest(20, 50, 5, 5);
        PlayWorld.runUntil(() -> WindowManager.getInstance().getTop() instanceof HighscoreDialog2, 20000);
        assertEquals("bystander", ((TargetInfo) field(WindowManager.getInstance().getTop(), "highscore")).getName());
        // the dealers online that answer names are the host's dealers (its notice and the shop read them)
        assertEquals(1, screen.getTargets().size());
        assertEquals("rival", screen.getTargets().get(0).getName());
        // selected again within half a minute: the share held is shown, the players are asked again
        tabs.onClick(65, 20);
        tabs.onClick(10 + 3 * 130 + 65, 20);
        pumpUntil(() -> sentOf("PlayersFindTargets").size() == 2);
        assertEquals(1, sentOf("PlayersFindDealersMarketshare").size());
        // the share's refresh icon asks the server again
        for (Object part : children((LayoutElement.LayoutContainer) field(online, "dealerHeaderSection"))) {
            if (part instanceof LayoutElement.ImageButton) {
                ((LayoutElement.ImageButton) part).hitTest(0, 0, 24, 24);
            }
        }
        pumpUntil(() -> sentOf("PlayersFindDealersMarketshare").size() == 2);
    }

    @Test(timeout = 60000)
    public void j54AMissionAskedOnADealerOfTheMarketShareBeforeThePlayersInRangeArriveOpensTheMission() throws Exception {
        answers.put("PlayersFindDealersMarketshare", "[\"" + CMD + "PlayersFindDealersMarketshareResponse\",{\"rankings\":"
                + "[\"privabex.engine.client.domain.OnlineDealerRankings\",{\"rankings\":[\"" + LIST + "\",[" + ranking(7, "rival", 100) + "]]}]}]");
        MapScreen screen = MapScreen.getInstance();
        Object[] held = new Object[1];
        screen.fetchRankings(rankings -> held[0] = rankings, true); // the share, kept half a minute
        pumpUntil(() -> held[0] != null);
        java.util.concurrent.CountDownLatch late = new java.util.concurrent.CountDownLatch(1); // the players in range come late
        replies.put("PlayersFindTargets", body -> {
            try {
                late.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "[\"" + CMD + "PlayersFindTargetsResponse\",{\"hosts\":[\"java.util.HashMap\",{}],\"targets\":[\"" + LIST + "\",[]],"
                    + "\"onlineDealers\":[\"" + LIST + "\",[]]}]";
        });
        screen.setPaused(false);
        screen.setPaused(true);
        InGameMenuDialog menu = screen.getIngameMenu();
        menu.getMenuPanel().onClick(10 + 3 * 130 + 65, 20); // the online tab
        MissionDialog online = (MissionDialog) field(menu, "statsPanel");
        LayoutElement.LayoutContainer share = (LayoutElement.LayoutContainer) field(online, "dealerRankingsLayout");
        pumpUntil(() -> names(share).size() == 1);
        links(share).get(0).getClickHandler().onClick(null, null); // the dealer's card
        PlayWorld.runUntil(() -> WindowManager.getInstance().getTop() instanceof HighscoreDialog2, 20000);
        try {
            ((TextButton) buttons(WindowManager.getInstance().getTop().getLayout()).get(0).getDrawable()).onClick(0, 0); // Mission
            assertTrue(String.valueOf(WindowManager.getInstance().getTop()),
                    WindowManager.getInstance().getTop() instanceof privabex.engine.client.ui.dialog.mission.MissionDialog);
        } finally {
            late.countDown();
            pumpUntil(() -> label(online, "targetsStatusLabel").endsWith("(0)"));
            Field kept = MapScreen.class.getDeclaredField("dealerRankings");
            kept.setAccessible(true);
            kept.set(screen, null); // the share held goes, as the other cases ask for their own
        }
    }

    @Test(timeout = 60000)
    public void j53TheOnlineTabIsRefusedBelowTheValueAndUnlockedThroughItsConfirmation() throws Exception {
        answers.put("MultiplayerEnable", "[\"" + CMD + "MultiplayerEnableResponse\",{}]");
        answers.put("PlayersFindTargets", "[\"" + CMD + "PlayersFindTargetsResponse\",{\"hosts\":[\"java.util.HashMap\",{}],"
                + "\"targets\":[\"" + LIST + "\",[]],\"onlineDealers\":[\"" + LIST + "\",[]]}]");
        MapScreen screen = MapScreen.getInstance();
        Profile profile = screen.getPlayer().getProfile();
        profile.setRespect(GameConstants.MULTIPLAYER_MIN_VALUE - 1);
        profile.setOnlineDealer(false); // no market share: its half-minute hold stays J54's
        PrivabexEngineCoreLoader.getInstance().setMultiplayerEnabled(false);
        screen.setPaused(false);
        screen.setPaused(true);
        DialogTabs tabs = screen.getIngameMenu().getMenuPanel();
        tabs.onClick(10 + 3 * 130 + 65, 20); // the online tab
        PlayWorld.runUntil(() -> WindowManager.getInstance().getTop() instanceof TimedDialog, 20000); // the notice, once its picture is in
        assertEquals(0, tabs.getSelectedIndex());
        WindowManager.getInstance().close(WindowManager.getInstance().getTop());
        // at the value: the confirmation, whose OK enables online play and opens the tab
        profile.setRespect(GameConstants.MULTIPLAYER_MIN_VALUE);
        tabs.onClick(10 + 3 * 130 + 65, 20);
        assertTrue(WindowManager.getInstance().getTop() instanceof ConfirmDialog2);
        assertEquals(0, tabs.getSelectedIndex());
        ((TextButton) buttons(WindowManager.getInstance().getTop().getLayout()).get(0).getDrawable()).onClick(0, 0);
        assertEquals(3, tabs.getSelectedIndex());
        assertTrue(PrivabexEngineCoreLoader.getInstance().isMultiplayerEnabled());
        pumpUntil(() -> sentOf("MultiplayerEnable").size() == 1);
    }

    /** J54: the tab's scroll view shows the players' count once it arrives, not its first picture's "Loading". */
    @Test(timeout = 60000)
    public void j54TheOnlineTabsScrollViewIsRepaintedWhenThePlayersInRangeArrive() throws Exception {
        answers.put("PlayersFindTargets", "[\"" + CMD + "PlayersFindTargetsResponse\",{\"hosts\":[\"java.util.HashMap\",{}],"
                + "\"targets\":[\"" + LIST + "\",[" + player(9, "victim") + "]],\"onlineDealers\":[\"" + LIST + "\",[]]}]");
        MapScreen.getInstance().getPlayer().getProfile().setOnlineDealer(false);
        MapScreen.getInstance().setPaused(false);
        MapScreen.getInstance().setPaused(true);
        InGameMenuDialog menu = MapScreen.getInstance().getIngameMenu();
        menu.getMenuPanel().onClick(10 + 3 * 130 + 65, 20); // the online tab
        MissionDialog online = (MissionDialog) field(menu, "statsPanel");
        ScrollLayout view = (ScrollLayout) field(online, "scrollPanel");
        ICanvas canvas = CanvasDrawer.createCanvas(600, 400);
        view.paint(canvas, new Rectangle(0, 0, 600, 400)); // drawn while loading
        view.scrollToEnd(); // the player scrolls the list
        view.paint(canvas, new Rectangle(0, 0, 600, 400));
        pumpUntil(() -> label(online, "targetsStatusLabel").endsWith("(1)"));
        Method stamp = ScrollLayout.class.getDeclaredMethod("getTimestamp");
        stamp.setAccessible(true);
        stamp.invoke(view); // as a frame asks it before drawing
        view.paint(canvas, new Rectangle(0, 0, 600, 400));
        assertEquals(((LayoutElement.LayoutContainer) field(view, "content")).getTimestamp(), field(view, "contentRevision"));
    }

    private static Object first(LayoutElement.LayoutContainer container) {
        try {
            List<?> children = children(container);
            return children.isEmpty() ? null : children.get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String player(long id, String name) {
        return "[\"privabex.engine.client.domain.TargetInfo\",{\"profileId\":" + id + ",\"name\":\"" + name + "\",\"respect\":500,\"nameChanges\":[\"" + LIST + "\",[]]}]";
    }

    private static String ranking(long id, String name, int share) {
        return "[\"privabex.engine.client.domain.OnlineDealerRankings$Ranking\",{\"dealer\":" + player(id, name) + ",\"marketshare\":" + share + "}]";
    }

    /** The dealer names the market share section lists beside its chart. */
    private static List<String> names(LayoutElement element) {
        List<String> out = new ArrayList<>();
        try {
            for (TextElement.TextLink link : links(element)) {
                out.add(link.getText());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static String label(Object owner, String name) {
        try {
            return (String) field(field(owner, name), "text");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
