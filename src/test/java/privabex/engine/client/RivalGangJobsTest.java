package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.children;
import static privabex.engine.client.ui.dialog.registration.AccountHost.drawTransition;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.badlogic.gdx.Gdx;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.EnemyGang;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.PlayerGroup;
import privabex.engine.client.player.enemy.EnemyGangster;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.tasks.prompt.NumberSpinnerDialog;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPurchaseDialog;
import privabex.engine.client.ui.dialog.EnemyGangDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.TextElement;

/**
 * J39 a gang member's popup leads with his gang's details (CharacterPopup, EnemyGangDialog).
 * J36 buy product from a rival gang's dealer: the buy option of a gang member's popup
 * (MapScreen.showCharacterPopup, BuyProductAction) sends the player to him; on arrival the
 * quantity dialog (PurchaseDialogCallback, ItemPurchaseDialog) asks at the dealer's price, its + held
 * down raises the quantity; buying
 * pays it, and after the "purchase complete" note the product comes and the gang warms to the
 * player (PurchaseResultListener).
 */
public class RivalGangJobsTest {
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
        PlayWorld.loader().hintManager = new HintManager(); // as ConfigLoadTask, before the map
        screen = PlayWorld.screen(PlayWorld.map(2000, 1000));
        player = screen.getPlayer();
        screen.setPaused(false);
        PlayWorld.loadState(screen); // the dialogs' pictures, the characters' poses for the exchange
        WindowManager.getInstance().closeAll(); // none of another test's windows
        PlayWorld.runFrames(50);
    }

    /** A gang of two east of the player, as the map loads a saved gang (the captain leads). */
    private Gangster gangMember() {
        PlayerGroup squad = new PlayerGroup();
        Gangster member = null;
        Gangster captain = null;
        for (int x : new int[] {1200, 1260}) {
            captain = Gangster.createByType(EnemyGangster.spriteSuffix, x, 1010, WeaponType.GUN, 50, Orientation.SOUTH, squad, screen.getMap());
            screen.getMap().addAi(captain);
            member = member == null ? captain : member;
        }
        EnemyGangInstance gang = new EnemyGangInstance(new EnemyGang(0L, "Rivals", captain.getCharacter()), screen.getMap(), captain);
        member.setGangInstance(gang);
        captain.setGangInstance(gang);
        screen.getMap().getEnemyGangs().add(gang);
        screen.getMap().updateGangs(screen.getMap().getEnemyGangs(), null, true); // its territory
        return member;
    }

    private CharacterPopup.Option[] options(Gangster gangster) throws Exception {
        screen.showCharacterPopup(gangster);
        Field field = CharacterPopup.class.getDeclaredField("options");
        field.setAccessible(true);
        return (CharacterPopup.Option[]) field.get(screen.getCharacterPopup());
    }

    /** The walk the buy option starts, ended as the arrival ends it (the run-up route's end). */
    private void buyAndArrive(Gangster dealer) throws Exception {
        CharacterPopup.Option buy = options(dealer)[1]; // after the gang's details
        assertNotNull("buy is offered", buy.getClickHandler());
        buy.getClickHandler().perform();
        pump(() -> player.getRoute() != null);
        List<Route.WayPoint> walk = player.getRoute().getWaypoints();
        Route.WayPoint end = walk.get(walk.size() - 1);
        assertTrue("ends by the dealer: " + walk, Math.abs(end.getX() - dealer.getX()) < 60 && Math.abs(end.getY() - dealer.getY()) < 60);
        // the player keeps StateIdle in test frames: the route's end is reached by hand
        player.getRoute().getCompletionCallback().perform();
        PlayWorld.runFrames(100);
    }

    @Test(timeout = 60000)
    public void j36BuyingFromAGangDealerWalksOverAndSellsAtHisPrice() throws Exception {
        Gangster dealer = gangMember();
        float hostility = dealer.getEnemyGangInstance().getGang().getHostilityPercent();
        player.getProfile().setCash(1000);
        int drugs = player.getProfile().getDrugs();
        buyAndArrive(dealer);
        Widget top = WindowManager.getInstance().getTop();
        assertTrue("quantity dialog: " + top, top instanceof ItemPurchaseDialog);
        ItemPurchaseDialog dialog = (ItemPurchaseDialog) top;
        PlayWorld.runUntil(() -> texts(dialog.getLayout()).contains("$" + GameConstants.SINGLE_UNIT_PRICE)
                && !imageButtons(dialog.getLayout()).isEmpty(), 20000);
        // more than one: the spinner's + held down (the press and release the loader hands the window)
        NumberSpinnerDialog spinner = spinner(dialog.getLayout());
        Rectangle at = ((LayoutElement.LayoutContainer) dialog.getLayout()).getBoundsOf(spinner);
        int x = dialog.leftInset() + at.getMinX2() + 130, y = dialog.topInset() + at.getMinY2() + at.getHeight() / 2; // the + beside the number
        dialog.onPress(x, y);
        PlayWorld.runFrames(100);
        dialog.onRelease(x, y);
        int quantity = spinner.getValue();
        assertTrue("+ held: " + quantity, quantity > 1);
        for (LayoutElement.ImageButton button : imageButtons(dialog.getLayout())) {
            button.hitTest(0, 0, 0, 0); // buy
        }
        assertEquals(1000 - quantity * GameConstants.SINGLE_UNIT_PRICE, player.getProfile().getCash());
        PlayWorld.runFrames(50);
        Widget[] note = new Widget[1];
        WindowManager.getInstance().forEachWindow(window -> {
            if (window instanceof TimedDialog) note[0] = window; // the newest: "purchase complete"
            return false;
        });
        drawTransition(note[0]); // shown: the product, the goodwill, the exchange
        PlayWorld.runUntil(() -> player.getProfile().getDrugs() == drugs + quantity, 10000);
        assertTrue(dealer.getEnemyGangInstance().getGang().getHostilityPercent() < hostility); // the gang warms to a customer
    }

    @Test(timeout = 60000)
    public void j39AGangMembersFirstOptionShowsHisGangsDetails() throws Exception {
        Gangster member = gangMember();
        options(member)[0].getClickHandler().perform();
        assertTrue(WindowManager.getInstance().getTop() instanceof EnemyGangDialog);
    }

    @Test(timeout = 60000)
    public void withLessCashThanOneUnitOnlyTheCashHintShowsAndABulkDealerWithoutABatchSendsNoOne() throws Exception {
        Gangster dealer = gangMember();
        player.getProfile().setCash(GameConstants.SINGLE_UNIT_PRICE - 1);
        buyAndArrive(dealer);
        assertTrue(WindowManager.getInstance().getTop() instanceof TimedDialog);
        assertFalse(WindowManager.getInstance().getTop() instanceof ItemPurchaseDialog);
        // once the note has gone, trying again shows it again
        Widget note = WindowManager.getInstance().getTop();
        WindowManager.getInstance().close(note);
        drawTransition(note);
        buyAndArrive(dealer);
        assertTrue(WindowManager.getInstance().getTop() instanceof TimedDialog);

        // the gang's bulk dealer sells batches of 20 from the gang's stock: 19 is no batch
        player.setRoute(null);
        dealer.getCharacter().setGangBigDealer(true);
        dealer.getEnemyGangInstance().getGang().setProductAvailableForSale(19);
        options(dealer)[1].getClickHandler().perform();
        PlayWorld.runFrames(200);
        assertNull("no walk", player.getRoute());
    }

    private static NumberSpinnerDialog spinner(LayoutElement element) throws Exception {
        if (element instanceof NumberSpinnerDialog) {
            return (NumberSpinnerDialog) element;
        }
        if (element instanceof LayoutElement.LayoutContainer) {
            for (Object child : children((LayoutElement.LayoutContainer) element)) {
                NumberSpinnerDialog found = spinner((LayoutElement) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<LayoutElement.ImageButton> imageButtons(LayoutElement element) {
        List<LayoutElement.ImageButton> out = new ArrayList<>();
        if (element instanceof LayoutElement.ImageButton) {
            out.add((LayoutElement.ImageButton) element);
        } else if (element instanceof LayoutElement.LayoutContainer) {
            try {
                for (Object child : children((LayoutElement.LayoutContainer) element)) {
                    out.addAll(imageButtons((LayoutElement) child));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    /** The texts of a layout, in layout order. */
    private static List<String> texts(LayoutElement element) {
        List<String> out = new ArrayList<>();
        if (element instanceof TextElement) {
            out.add(((TextElement) element).getText());
        } else if (element instanceof LayoutElement.LayoutContainer) {
            try {
                for (Object child : children((LayoutElement.LayoutContainer) element)) {
                    out.addAll(texts((LayoutElement) child));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    private static void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            PlayWorld.runFrames(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
