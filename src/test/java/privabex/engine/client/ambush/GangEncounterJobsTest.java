package privabex.engine.client.ambush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.buttons;
import static privabex.engine.client.ui.dialog.registration.AccountHost.drawTransition;
import static privabex.engine.client.ui.dialog.registration.AccountHost.isShown;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.badlogic.gdx.Gdx;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.EnemyGang;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.platform.android.ImageTexture;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.PlayerGroup;
import privabex.engine.client.player.enemy.EnemyGangster;
import privabex.engine.client.sprite.PlayerMarker;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.EntityDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.util.w.Stopwatch;

/**
 * Rival gang encounters, from what the periodic search (EnemyEncounter.EncounterSearch) has found
 * on. J38 a gossip tip: a marked gang dealer tips the player off (EncounterStart, GossipOffer); going
 * after the tip marks the named member (FightAction, with a distance marker), and a tap on him opens
 * the talk (NegotiationAction), after which his own menu follows.
 * J37 sell a batch to an enemy dealer, from the encounter the periodic search has found on
 * (EnemyEncounter.EncounterSearch's GangFight): the dealer is marked, a tap on him makes the offer
 * (SellBatch, SellOffer) and sends the player to him, and on arrival the offer's dialog
 * (SellNegotiation, SellDialog) sells the batch or, short of product, only says so.
 * The search itself waits 10 to 120 minutes per gang and picks candidates by the collision grid's
 * clip and the camera view, which test frames don't move: it is not run here.
 */
public class GangEncounterJobsTest {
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
        Field hints = PrivabexEngineCoreLoader.class.getDeclaredField("hintManager");
        hints.setAccessible(true);
        hints.set(PlayWorld.loader(), new HintManager()); // as ConfigLoadTask, before the map
        screen = PlayWorld.screen(PlayWorld.map(2000, 1000));
        player = screen.getPlayer();
        screen.setPaused(false);
        PlayWorld.loadState(screen); // the characters' poses for the exchange, their faces
    }

    /** A gang's dealer east of the player, marked by the found encounter. */
    private Gangster markedDealer() {
        PlayerGroup squad = new PlayerGroup();
        Gangster dealer = Gangster.createByType(EnemyGangster.spriteSuffix, 1200, 1010, WeaponType.GUN, 50, Orientation.SOUTH, squad, screen.getMap());
        screen.getMap().addAi(dealer);
        EnemyGangInstance gang = new EnemyGangInstance(new EnemyGang(0L, "Rivals", dealer.getCharacter()), screen.getMap(), dealer);
        dealer.setGangInstance(gang);
        screen.getMap().getEnemyGangs().add(gang);
        screen.getMap().updateGangs(screen.getMap().getEnemyGangs(), null, true);
        new EnemyEncounter.EncounterSearch.GangFight(new EnemyEncounter.EncounterSearch(new EnemyEncounter(screen)), dealer, gang).perform();
        return dealer;
    }

    /** The tap on the marked dealer makes the offer; the run-up's end is reached by hand. */
    private void offerAndArrive(Gangster dealer) throws Exception {
        assertNotNull(dealer.getMarker());
        screen.showCharacterPopup(dealer);
        pump(() -> player.getRoute() != null);
        player.getRoute().getCompletionCallback().perform(); // the player keeps StateIdle in test frames
        pump(() -> WindowManager.getInstance().getTop() instanceof EnemyEncounter.EncounterSearch.GangFight.SellBatch.SellOffer.SellNegotiation.SellDialog);
    }

    @Test(timeout = 60000)
    public void j38AGossipTipLeadsToTheNamedMemberAndATalkWithHim() throws Exception {
        Gangster member = markedDealer(); // the gang's dealer, marked for the sale, is the one named
        member.setMarker(null);
        Gangster tipper = Gangster.createByType(EnemyGangster.spriteSuffix, 1100, 1100, WeaponType.GUN, 50, Orientation.SOUTH, new PlayerGroup(), screen.getMap());
        screen.getMap().addAi(tipper);
        tipper.setGangInstance(member.getEnemyGangInstance());
        EnemyEncounter.EncounterSearch search = new EnemyEncounter.EncounterSearch(new EnemyEncounter(screen));
        new EnemyEncounter.EncounterSearch.EncounterStart(search, PrivabexEngineCoreLoader.getInstance()
                .getTrackedEntity(EnemyEncounter.rareVariant), member).perform(tipper);
        PlayerMarker mark = tipper.getMarker(); // the tipper's overhead mark: the frame waits for its picture's texture
        PlayWorld.runUntil(() -> !mark.isLoading(), 10000);
        Field image = PlayerMarker.class.getDeclaredField("image");
        image.setAccessible(true);
        assertNotNull("the mark can be drawn", ((ImageTexture) image.get(mark)).getTexture());
        screen.showCharacterPopup(tipper);
        pump(() -> WindowManager.getInstance().getTop() instanceof EntityDialog);
        EntityDialog tip = (EntityDialog) WindowManager.getInstance().getTop();
        ((TextButton) buttons(tip.getLayout()).get(0).getDrawable()).onClick(0, 0); // go after it
        assertNotNull("the named member is marked", member.getMarker());
        screen.showCharacterPopup(member);
        pump(() -> WindowManager.getInstance().getTop() instanceof EntityDialog && WindowManager.getInstance().getTop() != tip);
        assertTrue(member.getCharacter().isKnown());
        EntityDialog talk = (EntityDialog) WindowManager.getInstance().getTop();
        talk.apply();
        drawTransition(talk);
        pump(() -> WindowManager.getInstance().getTop() == screen.getCharacterPopup()
                && screen.getCharacterPopup().getAnchor() == member);
    }

    @Test(timeout = 60000)
    public void j37AcceptingTheOfferSellsTheBatch() throws Exception {
        Gangster dealer = markedDealer();
        player.getProfile().setDrugs(5000);
        player.getProfile().setCash(0);
        offerAndArrive(dealer);
        EnemyEncounter.EncounterSearch.GangFight.SellBatch.SellOffer.SellNegotiation.SellDialog dialog =
                (EnemyEncounter.EncounterSearch.GangFight.SellBatch.SellOffer.SellNegotiation.SellDialog) WindowManager.getInstance().getTop();
        EnemyEncounter.EncounterSearch.GangFight.SellBatch.SellOffer offer = dialog.sellNegotiation.sellOffer;
        dialog.apply(); // Accept
        assertEquals(5000 - offer.required, player.getProfile().getDrugs());
        assertEquals(offer.price, player.getProfile().getCash());
    }

    @Test(timeout = 60000)
    public void shortOfProductTheOfferStaysOpenAndDecliningKeepsItForLater() throws Exception {
        Gangster dealer = markedDealer();
        player.getProfile().setDrugs(99); // a batch is 100 at least
        player.getProfile().setCash(0);
        offerAndArrive(dealer);
        EnemyEncounter.EncounterSearch.GangFight.SellBatch.SellOffer.SellNegotiation.SellDialog dialog =
                (EnemyEncounter.EncounterSearch.GangFight.SellBatch.SellOffer.SellNegotiation.SellDialog) WindowManager.getInstance().getTop();
        dialog.apply(); // Accept
        assertEquals(99, player.getProfile().getDrugs());
        assertEquals(0, player.getProfile().getCash());
        assertTrue(WindowManager.getInstance().isOpen(dialog));
        dialog.execute(); // Decline
        PlayWorld.runFrames(300);
        assertFalse(isShown(dialog));
        assertNotNull("the offer stays with the dealer", dealer.getGangsterBehavior());
    }

    @Test(timeout = 60000)
    public void anOfferNobodyTakesTimesOutAndTheDealersMarkLeavesTheMap() throws Exception {
        Gangster dealer = markedDealer();
        PlayerMarker mark = dealer.getMarker();
        EnemyEncounter.EncounterSearch.GangFight.SellTimeout timeout = new EnemyEncounter.EncounterSearch.GangFight.SellTimeout(
                new EnemyEncounter.EncounterSearch.GangFight(new EnemyEncounter.EncounterSearch(new EnemyEncounter(screen)), dealer, dealer.getEnemyGangInstance()));
        Field timer = timeout.getClass().getDeclaredField("timer");
        timer.setAccessible(true);
        Field start = Stopwatch.class.getDeclaredField("startTime");
        start.setAccessible(true);
        start.setLong(timer.get(timeout), System.currentTimeMillis() - 361000); // six minutes on
        timeout.execute(); // as MapScreen runs its pending actions each frame
        assertTrue(timeout.isDone());
        Field scene = PrivabexEngineCoreLoader.class.getDeclaredField("sceneDrawables");
        scene.setAccessible(true);
        assertFalse("the mark is not left on the map", ((List<?>) scene.get(PlayWorld.loader())).contains(mark));
    }

    private static void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            PlayWorld.runFrames(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
