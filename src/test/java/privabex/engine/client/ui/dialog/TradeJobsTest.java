package privabex.engine.client.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import com.badlogic.gdx.Gdx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Crime;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.RemoteEnemyPolice;
import privabex.engine.client.player.policeunits.PoliceUnitA;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPurchaseDialog;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;

/**
 * Online trading from the heartbeat (MapScreen's two-second heartbeat loop, answered by a local
 * server): J61 a buy request another player sends opens the sell dialog, and its answer goes back
 * as a TradeAnswerRequest; J62 the dealers online it names are kept for the dealers-online notice,
 * whose tap pauses the game into the in-game menu's shop and buys from a dealer picked from them
 * (MapScreen.openBuyOnline, InGameMenuDialog.runMenuHandler, IngameMenuDialog's second action):
 * a TradeAskRequest, and once the dealer accepts, a TradeFinalizeFromBuyerRequest.
 * J60 a deal with an online dealer met on a mission (MultiplayerManager.buyDeal, then the dealer's
 * accept as the comet socket hands it on): the buyer gets the product and the dealer the cash;
 * J65 an officer's warning of that deal from the other client (ArrestWarningGiven) books the
 * buyer's pending arrest with the product he got.
 */
public class TradeJobsTest {
    private static final String LIST = "java.util.ArrayList";
    private Profile profile;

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
        PlayWorld.loader(); // the starting shop
        PlayWorld.pictures(); // dialogs and the shop's items are pictures with measured words
        MapScreen.getEngineConfig().tradingDisabled = false;
        profile = MapScreen.getInstance().getPlayer().getProfile();
        profile.setRespect(GameConstants.MIN_ONLINE_LEVEL); // heartbeats go out from this level
        profile.setDrugs(50);
        profile.setCash(100);
        MapScreen.getInstance().setPaused(false);
    }

    @Test(timeout = 60000)
    public void j61ABuyRequestOpensTheSellDialogAndAcceptingSellsTheProductForCash() throws Exception {
        SellOnlineDialog dialog = askedToSell(555, 20);
        answers.put("TradeAnswer", "[\"" + CMD + "TradeAnswerResponse\",{\"buyerReceivedResponse\":true}]");
        press(dialog, 0); // accept
        pumpUntil(() -> !isShown(dialog));
        assertEquals(1, sentOf("TradeAnswer").size());
        assertTrue(sentOf("TradeAnswer").get(0), sentOf("TradeAnswer").get(0).matches("(?s).*\"tradeId\":555,.*\"ACCEPTED\".*"));
        assertEquals(30, profile.getDrugs());
        assertEquals(100 + 20 * GameConstants.CASH_PER_ITEM, profile.getCash());
    }

    @Test(timeout = 60000)
    public void j60ADealWithAnOnlineDealerGivesTheBuyerTheProductForTheCash() throws Exception {
        MapScreen screen = MapScreen.getInstance();
        // a dealer with 500 product on a deal mission, on this map as a PlayerAdded puts him
        TargetInfo info = new TargetInfo(77L, "dealer", 0, new ArrayList<>(), null, null, null, 0, true, 0, 0, new ArrayList<>());
        Profile dealerProfile = new Profile(77L, "dealer", 1000, 0, new HashSet<>(), new HashSet<>(), null,
                new Position(1060, 1000), Orientation.WEST, new ArrayList<>(), new ArrayList<>(), 500, 300, 1, WeaponType.GUN);
        dealerProfile.setOnlineDealer(true);
        dealerProfile.setSpriteName("player01");
        dealerProfile.setHealth(300);
        MultiplayerRemotePlayer dealer = new MultiplayerRemotePlayer(dealerProfile,
                new MultiplayerMission(new MissionInfo(5L, info, info, MissionType.DEAL, 0L)), screen.getMap());
        screen.getMap().addRemotePlayer(dealer);
        // his popup's Buy, then 2 x Product (100) chosen in the deal's quantity window
        MultiplayerManager.getInstance().buyDeal(dealer);
        Field field = MultiplayerManager.class.getDeclaredField("activeDeal");
        field.setAccessible(true);
        PlayerRouteState deal = (PlayerRouteState) field.get(MultiplayerManager.getInstance());
        deal.setState(ProductType.productBonus);
        deal.setIndex(2);
        // the dealer accepts the buy request (his message, with his state, as the socket reads it)
        CometMessagePlayer.DealSellResponseFromSeller accepted = new CometMessagePlayer.DealSellResponseFromSeller(
                screen.getPlayer().getEntityId(), deal.getCreatedTime(), CometMessagePlayer.DealSellResponseFromSeller.ACCEPTED, 2, 200);
        CometMessagePlayer.RemotePlayerState state = new CometMessagePlayer.RemotePlayerState(dealer.getCounter(), 1060, 1000,
                Orientation.WEST, 300, null, 1000, 500, null, false, 0L, null);
        accepted.applyPlayerInfo(dealerInfo(state));
        MultiplayerManager.getInstance().handleCometMessage(accepted);
        PrivabexEngineCoreLoader.getInstance().flushPending();
        assertEquals(50 + 200, profile.getDrugs());
        assertEquals(100 - 2 * ProductType.productBonus.getTypeId(), profile.getCash());
        assertEquals(300, dealerProfile.getDrugs());
        assertEquals(1000 + 2 * ProductType.productBonus.getTypeId(), dealerProfile.getCash());
        // J65: the dealer's officer warns him, the buyer his accomplice: the buyer's pending arrest holds the product he got
        privabex.engine.client.domain.entity.Enemy unit = new privabex.engine.client.domain.entity.Enemy(900L, PoliceUnitA.unitName,
                new Position(1100, 1000), new Position(1100, 1000), WeaponType.GUN, 50, Orientation.WEST, Orientation.WEST, null, 100, 0, 0);
        screen.getMap().addRemotePlayer(new RemoteEnemyPolice(screen.getMap(), unit, 1f, 2f, new Position(1100, 1000), Orientation.WEST));
        Map<Long, List<Crime>> crimes = new HashMap<>();
        crimes.put(77L, Arrays.asList(Crime.DEALING));
        crimes.put(screen.getPlayer().getEntityId(), Arrays.asList(Crime.BUYING));
        CometMessagePlayer.ArrestWarningGiven warning = new CometMessagePlayer.ArrestWarningGiven("a1", 900L, new Position(1100, 1000), 77L,
                Arrays.asList(screen.getPlayer().getEntityId()), "Freeze!", "Freeze!", crimes, 2 * ProductType.productBonus.getTypeId(), 200);
        warning.applyPlayerInfo(dealerInfo(state));
        MultiplayerManager.getInstance().handleCometMessage(warning);
        PrivabexEngineCoreLoader.getInstance().flushPending();
        pumpUntil(() -> !sentOf("ArrestSavePending").isEmpty());
        assertTrue(sentOf("ArrestSavePending").get(0), sentOf("ArrestSavePending").get(0).matches("(?s).*\"dealCash\":0,\"dealProduct\":200.*"));
        screen.getMap().removeRemotePlayer(77L); // he leaves
    }

    @Test(timeout = 60000)
    public void aDeclinedAnUnaffordableAndAnUnheardSaleAndABusySellerKeepTheirProduct() throws Exception {
        // declined: the dialog closes and the buyer is told
        SellOnlineDialog declined = askedToSell(1, 10);
        press(declined, 1);
        pumpUntil(() -> sentOf("TradeAnswer").size() == 1);
        assertFalse(isShown(declined));
        assertTrue(sentOf("TradeAnswer").get(0).contains("\"REJECTED\""));
        // more than the seller carries: refused to the server, the dialog stays with a close button
        SellOnlineDialog tooMuch = askedToSell(2, 51);
        press(tooMuch, 0);
        pumpUntil(() -> sentOf("TradeAnswer").size() == 2);
        assertTrue(sentOf("TradeAnswer").get(1).matches("(?s).*\"tradeId\":2,.*\"REJECTED\".*"));
        assertTrue(closeOnly(tooMuch));
        // the notice covers the screen, so its closing repaints the whole dialog (close button included)
        assertTrue(WindowManager.getInstance().getTop().isFullScreen());
        press(tooMuch, 0); // close
        // accepted, but the buyer never heard of it: handled as timed out
        answers.put("TradeAnswer", "[\"" + CMD + "TradeAnswerResponse\",{\"buyerReceivedResponse\":false}]");
        SellOnlineDialog unheard = askedToSell(3, 10);
        press(unheard, 0);
        pumpUntil(() -> closeOnly(unheard));
        assertTrue(sentOf("TradeAnswer").get(2).contains("\"ACCEPTED\""));
        press(unheard, 0); // close
        closed();
        // a seller who can't trade now answers busy at once, with no dialog
        MapScreen.getEngineConfig().tradingDisabled = true;
        replies.put("Heartbeat", body -> heartbeat(body, "", ask(4, 10)));
        pumpUntil(() -> sentOf("TradeAnswer").size() == 4);
        assertTrue(sentOf("TradeAnswer").get(3).matches("(?s).*\"tradeId\":4,.*\"BUSY\".*"));
        assertFalse(WindowManager.getInstance().getTop() instanceof SellOnlineDialog);
        assertEquals(50, profile.getDrugs());
        assertEquals(100, profile.getCash());
    }

    @Test(timeout = 60000)
    public void aSellerStandingStillAnswersBusyUntilHeTapsTheMap() throws Exception {
        // the camera's idle mark (set once the player stood still a while): a buy request is answered busy
        Field camera = MapScreen.class.getDeclaredField("camera");
        camera.setAccessible(true);
        Method idle = camera.getType().getDeclaredMethod("setScrollPaused", boolean.class);
        idle.setAccessible(true);
        idle.invoke(camera.get(MapScreen.getInstance()), true);
        replies.put("Heartbeat", body -> heartbeat(body, "", ask(6, 10)));
        pumpUntil(() -> !sentOf("TradeAnswer").isEmpty());
        assertTrue(sentOf("TradeAnswer").get(0).contains("\"BUSY\""));
        // a tap on the map (its press, as the game takes it): the next buy request opens the sell dialog
        Field webMode = PrivabexEngineCoreLoader.class.getDeclaredField("webMode");
        webMode.setAccessible(true);
        webMode.set(PrivabexEngineCoreLoader.getInstance(), true);
        PrivabexEngineCoreLoader.getInstance().onPointerDown(false, 10, 10, 0, 10, 10);
        askedToSell(7, 10);
    }

    @Test(timeout = 60000)
    public void j62DealersOnlineInTheHeartbeatAreKeptAndTheNoticesTapBuysFromTheDealerOnceHeAccepts() throws Exception {
        MapScreen screen = MapScreen.getInstance();
        profile.setCash(1000);
        String dealer = "[\"privabex.engine.client.domain.TargetInfo\",{\"profileId\":7,\"name\":\"rival\"}]";
        replies.put("Heartbeat", body -> heartbeat(body, dealer));
        pumpUntil(() -> !screen.getTargets().isEmpty());
        assertEquals("rival", screen.getTargets().get(0).getName());
        // refused: no trade, nothing changes hands
        answers.put("TradeAsk", tradeAsk("REJECTED", dealer));
        buyOnline(screen);
        InGameMenuDialog menu = screen.getIngameMenu();
        assertTrue(isShown(menu));
        assertTrue(PrivabexEngineCoreLoader.getInstance().isGameSuspended());
        assertEquals(InGameMenuDialog.buttonLabelTwo, menu.getMenuPanel().getTabName(menu.getMenuPanel().getSelectedIndex())); // the shop
        pumpUntil(() -> sentOf("TradeAsk").size() == 1);
        assertTrue(sentOf("TradeAsk").get(0), sentOf("TradeAsk").get(0).matches("(?s).*\"sellerProfileId\":7,.*\"amount\":" + GameConstants.PRODUCT_MIN_AMOUNT + ".*"));
        PlayWorld.runFrames(50);
        assertTrue(sentOf("TradeFinalizeFromBuyer").isEmpty());
        assertEquals(50, profile.getDrugs());
        assertEquals(1000, profile.getCash());
        // accepted: the trade is finalized, then the product comes for the dealer's price
        answers.put("TradeAsk", tradeAsk("ACCEPTED", dealer));
        answers.put("TradeFinalizeFromBuyer", "[\"" + CMD + "TradeFinalizeFromBuyerResponse\",{\"timedOut\":false}]");
        buyOnline(screen);
        pumpUntil(() -> profile.getDrugs() != 50);
        assertTrue(sentOf("TradeFinalizeFromBuyer").get(0), sentOf("TradeFinalizeFromBuyer").get(0).matches("(?s).*\"sellerProfileId\":7,.*\"tradeId\":9.*"));
        assertEquals(50 + GameConstants.PRODUCT_MIN_AMOUNT, profile.getDrugs());
        assertEquals(1000 - GameConstants.PRODUCT_MIN_AMOUNT * GameConstants.PRODUCT_PRICE, profile.getCash());
    }

    @Test(timeout = 60000)
    public void aRemoteOfficerWhoseWeaponTheMapHasNoOfficersForIsPlacedWithHisOwnSkin() throws Exception {
        MapScreen screen = MapScreen.getInstance();
        assertEquals(null, screen.getMap().getAccessibleWeaponSprites().get(WeaponType.SHOTGUN));
        // the host's officer with a shotgun, in an update of his pedestrians, on a client with offline access
        privabex.engine.client.domain.entity.Enemy unit = new privabex.engine.client.domain.entity.Enemy(901L, PoliceUnitA.unitName,
                new Position(1100, 1000), new Position(1100, 1000), WeaponType.SHOTGUN, 50, Orientation.WEST, Orientation.WEST, null, 100, 0, 0);
        Field offline = MapScreen.class.getDeclaredField("cachedDebugFlag");
        offline.setAccessible(true);
        Object before = offline.get(null);
        offline.set(null, true);
        try {
            Method update = MultiplayerManager.class.getDeclaredMethod("updateRemotePedestrians", java.util.Set.class, boolean.class, MapScreen.class);
            update.setAccessible(true);
            update.invoke(MultiplayerManager.getInstance(), new HashSet<>(Arrays.asList(
                    new RemotePedestrianInfo(unit, null, 0, false, null, 1f, 2f, false, null))), false, screen);
        } finally {
            offline.set(null, before);
        }
        assertTrue(screen.getMap().getRemotePlayers().get(901L) instanceof RemoteEnemyPolice);
        assertEquals(PoliceUnitA.unitName, unit.getSpriteName());
        screen.getMap().removeRemotePlayer(901L);
    }

    /** The dealer's ids and state, as his messages carry them. */
    private CometMessagePlayer.PlayerInfoProvider dealerInfo(CometMessagePlayer.RemotePlayerState state) {
        return (CometMessagePlayer.PlayerInfoProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CometMessagePlayer.PlayerInfoProvider.class}, (p, m, a) -> m.getName().equals("getPlayerState") ? state
                        : m.getName().equals("getMultiplayerId") ? (Object) 77L : m.getReturnType() == long.class ? (Object) 0L : null);
    }

    /** The dealers-online notice's tap, the first dealer of the list picked, the amount dialog's buy pressed. */
    private static void buyOnline(MapScreen screen) throws Exception {
        Method tap = MapScreen.class.getDeclaredMethod("openBuyOnline");
        tap.setAccessible(true);
        tap.invoke(screen);
        PlayWorld.runUntil(() -> !found(newest(PopupDialog.class), LayoutElement.CanvasElement.class).isEmpty(), 30000);
        found(newest(PopupDialog.class), LayoutElement.CanvasElement.class).get(0).hitTest(10, 10, 1, 1); // the dealer
        // the buy button comes with its picture (the bonus icon beside the amount is a button without action)
        PlayWorld.runUntil(() -> found(newest(ItemPurchaseDialog.class), LayoutElement.ImageButton.class).stream().anyMatch(b -> b.getHitAction() != null), 30000);
        for (LayoutElement.ImageButton buy : found(newest(ItemPurchaseDialog.class), LayoutElement.ImageButton.class)) {
            buy.hitTest(0, 0, 0, 0);
        }
    }

    /** The layout of the newest open window of the class (the last outcome's note may still stand above it). */
    private static LayoutElement newest(Class<? extends Widget> type) {
        Widget[] newest = new Widget[1];
        WindowManager.getInstance().forEachWindow(window -> window.getClass() == type && isShown(window) && (newest[0] = window) == null);
        return newest[0] == null ? null : newest[0].getLayout();
    }

    private static String tradeAsk(String answer, String dealer) {
        return "[\"" + CMD + "TradeAskResponse\",{\"tradeId\":9,\"response\":\"" + answer + "\",\"onlineDealers\":[\"" + LIST + "\",[" + dealer + "]]}]";
    }

    /** The layout's elements of the given kind, depth first. */
    private static <T> List<T> found(LayoutElement element, Class<T> type) {
        List<T> out = new java.util.ArrayList<>();
        if (type.isInstance(element)) {
            out.add(type.cast(element));
        } else if (element instanceof LayoutElement.LayoutContainer) {
            try {
                for (Object child : children((LayoutElement.LayoutContainer) element)) {
                    out.addAll(found((LayoutElement) child, type));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    /** The next heartbeat's answer carries one buy request; the sell dialog it opens. */
    private static SellOnlineDialog askedToSell(long tradeId, int amount) throws Exception {
        closed();
        replies.put("Heartbeat", body -> heartbeat(body, "", ask(tradeId, amount)));
        pumpUntil(() -> WindowManager.getInstance().getTop() instanceof SellOnlineDialog && isShown(WindowManager.getInstance().getTop()));
        replies.put("Heartbeat", body -> heartbeat(body, ""));
        return (SellOnlineDialog) WindowManager.getInstance().getTop();
    }

    /** Sell dialogs that were closed finish closing, as drawn frames end it (the game goes on). */
    private static void closed() throws Exception {
        List<Widget> closing = new java.util.ArrayList<>();
        WindowManager.getInstance().forEachWindow(window -> window instanceof SellOnlineDialog && !isShown(window) && !closing.add(window));
        for (Widget window : closing) {
            drawTransition(window);
        }
    }

    /** A heartbeat answer that echoes the request's correlation id, with the given dealers online and buy requests. */
    private static String heartbeat(String body, String dealers, String... asks) {
        String id = body.replaceAll("(?s).*\"correlationId\":(\\d+).*", "$1");
        return "[\"" + CMD + "HeartbeatResponse\",{\"correlationId\":" + id + ",\"onlineDealers\":[\"" + LIST + "\",[" + dealers + "]],"
                + "\"incomingMissions\":[\"" + LIST + "\",[]],\"facebookDiscussionMessages\":[\"" + LIST + "\",[]],"
                + "\"tradeAsks\":[\"" + LIST + "\",[" + String.join(",", asks) + "]]}]";
    }

    private static String ask(long tradeId, int amount) {
        return "[\"privabex.engine.client.domain.entity.TradeInfo\",{\"tradeId\":" + tradeId + ",\"amount\":" + amount
                + ",\"buyer\":[\"privabex.engine.client.domain.TargetInfo\",{\"profileId\":77,\"name\":\"buyer\"}]}]";
    }

    /** The dialog shows its outcome with one close button in place of accept and decline. */
    private static boolean closeOnly(Widget dialog) {
        try {
            return buttons(dialog.getLayout()).size() == 1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A click on the dialog's n-th button (past the double-click guard). */
    private static void press(Widget dialog, int index) throws Exception {
        List<LayoutElement.DialogWrapper> buttons = buttons(dialog.getLayout());
        TextButton button = (TextButton) buttons.get(index).getDrawable();
        Field last = TextButton.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.set(button, 0L);
        button.onClick(0, 0);
    }
}
