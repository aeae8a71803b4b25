package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.buttons;
import static privabex.engine.client.ui.dialog.registration.AccountHost.children;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.badlogic.gdx.Gdx;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.event.player.PlayerStateEvent;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.PlayerGroup;
import privabex.engine.client.player.enemy.EnemyGangster;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.tasks.prompt.NumberSpinnerDialog;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.EnemyDialog;
import privabex.engine.client.ui.dialog.EnemyDialog2;
import privabex.engine.client.ui.dialog.RecruitDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;

/**
 * The crew. J40 recruit a gangster: the recruit option's gates (MapScreen.showCharacterPopup) and
 * the recruit dialog's button (RecruitDialog: pay, the gangster joins, the menu's worker count).
 * The option puts the dialog on screen once the gangster's picture has loaded, which needs GL, and
 * in worker mode the own territory is never computed (Territory.rebuild), so every gangster is
 * outside it: the test presses the dialog's button as the dialog is built.
 * J42 equip a worker: the equip option (GangsterActionHandler) walks the player to a posted
 * dealer, whose dialog (OpenDialogCallback, EnemyDialog) hands product over; a soldier's opens at
 * once (EnemyDialog2) and upgrades his weapon (WeaponChoiceCallback, UpgradeClickAction,
 * ConfirmUpgradeDialog, ConfirmYesAction).
 */
public class CrewJobsTest {
    private MapScreen screen;
    private HumanPlayer player;
    private Profile profile;

    @AfterClass
    public static void leave() throws Exception {
        PlayWorld.leave();
        Gdx.gl = null;
        Gdx.graphics = null;
    }

    @Before
    public void enter() throws Exception {
        PlayWorld.loader().hintManager = new HintManager(); // as ConfigLoadTask, before the map
        if (MapScreen.getInstance() != null) { // the last case's screen goes before the next map is loaded, as in
            MapScreen.getInstance().release(); // setMapInstance: its release drops all managed event handlers
            Field current = PrivabexEngineCoreLoader.class.getDeclaredField("currentMap"); // (unsubscribeAll), the
            current.setAccessible(true); // new map's kill handler with them when it came after the load
            current.set(PrivabexEngineCoreLoader.getInstance(), null);
        }
        screen = PlayWorld.screen(PlayWorld.map(2000, 1000));
        player = screen.getPlayer();
        profile = player.getProfile();
        screen.setPaused(false);
        PlayWorld.loadState(screen); // the dialogs' pictures
        WindowManager.getInstance().closeAllExceptBase(); // none of another test's windows (j42 leaves its dealer's
        WindowManager.getInstance().closeAll(); // dialog open: ending its opening transition paused the new screen)
        PlayWorld.runFrames(50);
        // the in-game menu the session start makes (its worker count follows a recruit)
        Field menu = MapScreen.class.getDeclaredField("ingameMenu");
        menu.setAccessible(true);
        menu.set(screen, new InGameMenuDialog(screen));
    }

    private Gangster gangster(int x) throws Exception {
        Gangster gangster = Gangster.createByType(EnemyGangster.spriteSuffix, x, 1010, WeaponType.GUN, 50, Orientation.SOUTH, null, screen.getMap());
        screen.getMap().addAi(gangster);
        // his face, as loading a map's game state lists each character's pictures
        Method add = ImageManager.class.getDeclaredMethod("addImageAsset", AssetLoader.AssetEntry.class);
        add.setAccessible(true);
        add.invoke(PrivabexEngineCoreLoader.getImageManager(), new AssetLoader.AssetEntry(gangster.getCharacter().getSpritePath().substring(1), (String) null));
        return gangster;
    }

    /** The player's worker of the given type, as deploying leaves it (a dealer keeps its post). */
    private Gangster worker(WorkerType type) throws Exception {
        Gangster gangster = gangster(1200);
        WorkerStatus status = new WorkerStatus(0L, gangster.getCharacter(), profile, type);
        gangster.getCharacter().setWorkerStatus(status);
        profile.getWorkers().add(status);
        return gangster;
    }

    private CharacterPopup.Option[] options(Gangster gangster) throws Exception {
        screen.showCharacterPopup(gangster);
        Field field = CharacterPopup.class.getDeclaredField("options");
        field.setAccessible(true);
        return (CharacterPopup.Option[]) field.get(screen.getCharacterPopup());
    }

    /**
     * A roaming gangster's state (walking his pedestrian route, as Gangster's state manager sends
     * a gang-less one); characters keep the StateIdle they start with in test frames.
     */
    private static void roam(Gangster gangster) throws Exception {
        java.lang.reflect.Constructor<?> walk = Class.forName("privabex.engine.client.player.AI$AIStateFollowingPedestrianRoute")
                .getDeclaredConstructor(AbstractPlayer.class);
        walk.setAccessible(true);
        Field state = AbstractPlayer.class.getDeclaredField("currentState");
        state.setAccessible(true);
        state.set(gangster, walk.newInstance(gangster));
    }

    /** Puts the gangster in the named state of the player package (test frames keep StateIdle). */
    private static void enter(Gangster gangster, String state) throws Exception {
        java.lang.reflect.Constructor<?> made = Class.forName("privabex.engine.client.player." + state).getDeclaredConstructors()[0];
        made.setAccessible(true);
        Field current = AbstractPlayer.class.getDeclaredField("currentState");
        current.setAccessible(true);
        current.set(gangster, made.getParameterCount() == 2 ? made.newInstance(gangster, gangster) // an inner class's
                : made.newInstance(gangster));
    }

    private static TextButton button(LayoutElement.LayoutContainer layout, int index) throws Exception {
        return (TextButton) buttons(layout).get(index).getDrawable();
    }

    @Test(timeout = 60000)
    public void j40RecruitingPaysAndTheGangsterJoinsTheCrew() throws Exception {
        Gangster gangster = gangster(1200);
        int cost = GameConstants.recruitCost(0);
        profile.setCash(cost + 100);
        roam(gangster);
        RecruitDialog dialog = new RecruitDialog(gangster, cost, shown -> { });
        button(dialog.getLayout(), 0).onClick(0, 0); // Recruit
        assertEquals(100, profile.getCash());
        assertTrue(gangster.isLeaderGangster());
        assertEquals(WorkerType.UNASSIGNED, gangster.getCharacter().getWorkerStatus().getType());
        assertTrue(profile.getWorkers().contains(gangster.getCharacter().getWorkerStatus()));
        PlayWorld.runFrames(50); // the menu's worker count
    }

    /** One standing at his post (the StateIdle he starts with, as an idle animation is) joins too. */
    @Test(timeout = 60000)
    public void recruitingAGangsterStandingIdleTakesHimIntoTheCrew() throws Exception {
        Gangster gangster = gangster(1200);
        int cost = GameConstants.recruitCost(0);
        profile.setCash(cost + 1);
        button(new RecruitDialog(gangster, cost, shown -> { }).getLayout(), 0).onClick(0, 0);
        assertTrue(gangster.isLeaderGangster());
        PlayWorld.runFrames(50); // his own next step takes him on as a worker
    }

    @Test(timeout = 60000)
    public void recruitingIsRefusedOutsideTheOwnTerritoryAndWithCashOnlyEqualToThePrice() throws Exception {
        Gangster gangster = gangster(1900);
        CharacterPopup.Option[] options = options(gangster);
        WindowManager.getInstance().close(screen.getCharacterPopup()); // as a tap on an option
        options[options.length - 2].getClickHandler().perform(); // recruit, before attack
        PlayWorld.runFrames(50);
        assertTrue("refused", shown(TimedDialog.class));
        assertFalse(gangster.isLeaderGangster());

        int cost = GameConstants.recruitCost(0);
        profile.setCash(cost);
        button(new RecruitDialog(gangster, cost, shown -> { }).getLayout(), 0).onClick(0, 0);
        assertEquals(cost, profile.getCash());
        assertFalse(gangster.isLeaderGangster());
    }

    /**
     * Own territory comes from the spots of killed gangsters: once a squad of gangsters with a
     * home is all dead, the map's kill handler marks the territories for an update; the map's
     * update then tells its territory listeners (the minimap, the in-game menu's overview).
     */
    @Test(timeout = 60000)
    public void killingAWholeSquadMarksTheTerritoryForAnUpdate() throws Exception {
        PlayerGroup squad = new PlayerGroup();
        List<Gangster> members = new ArrayList<>();
        for (int x : new int[] {1200, 1260}) {
            Gangster member = Gangster.createByType(EnemyGangster.spriteSuffix, x, 1010, WeaponType.GUN, 50, Orientation.SOUTH, squad, screen.getMap());
            screen.getMap().addAi(member);
            members.add(member);
        }
        Field pending = MapScreen.class.getDeclaredField("territoryUpdatePending");
        pending.setAccessible(true);
        pending.set(screen, false);
        members.get(0).equipWeapon(player, WeaponType.GUN); // shot dead
        assertFalse("one of the squad still stands", (Boolean) pending.get(screen));
        boolean[] told = new boolean[1];
        PlayerStateEvent.subscribe(event -> told[0] = true, true);
        members.get(1).equipWeapon(player, WeaponType.GUN);
        assertTrue((Boolean) pending.get(screen));
        pump(() -> told[0]);
    }

    @Test(timeout = 60000)
    public void j42EquippingAPostedDealerWalksOverAndHandsProductToHim() throws Exception {
        Gangster dealer = worker(WorkerType.DEALER);
        profile.setDrugs(5);
        options(dealer)[1].getClickHandler().perform(); // equip, after collect
        pump(() -> player.getRoute() != null);
        player.getRoute().getCompletionCallback().perform(); // arrived (no walking in test frames)
        pump(() -> WindowManager.getInstance().getTop() instanceof EnemyDialog);
        EnemyDialog dialog = (EnemyDialog) WindowManager.getInstance().getTop();
        PlayWorld.runFrames(50); // the dialog's content is built by a queued task
        Field stepper = EnemyDialog.class.getDeclaredField("hireStepper");
        stepper.setAccessible(true);
        Field up = NumberSpinnerDialog.class.getDeclaredField("upButton");
        up.setAccessible(true);
        LayoutElement.ImageButton more = (LayoutElement.ImageButton) up.get(stepper.get(dialog));
        more.onPress(0, 0, 0, 0);
        pump(() -> dealer.getCharacter().getDrugs() > 0);
        more.onRelease(0, 0, 0, 0);
        assertEquals(5, profile.getDrugs() + dealer.getCharacter().getDrugs());
    }

    @Test(timeout = 60000)
    public void equippingASoldierUpgradesHisGunToAShotgunForItsPrice() throws Exception {
        Gangster soldier = worker(WorkerType.SOLDIER);
        profile.setCash(GameConstants.SHOTGUN_UPGRADE_COST + 5);
        options(soldier)[0].getClickHandler().perform(); // equip: his dialog at once, no walk
        assertTrue(WindowManager.getInstance().getTop() instanceof EnemyDialog2);
        EnemyDialog2 dialog = (EnemyDialog2) WindowManager.getInstance().getTop();
        List<LayoutElement.ImageButton> buy = new ArrayList<>();
        PlayWorld.runUntil(() -> {
            collect(dialog.getLayout(), buy);
            return !buy.isEmpty(); // once the shotgun's picture has loaded
        }, 20000);
        buy.get(0).hitTest(0, 0, 0, 0);
        PlayWorld.runFrames(50);
        Widget confirm = WindowManager.getInstance().getTop();
        assertEquals(GameConstants.SHOTGUN_UPGRADE_COST + 5, profile.getCash()); // not before the OK
        ((TextButton) buttons(((FramedWindow) confirm).getLayout()).get(0).getDrawable()).onClick(0, 0); // OK
        assertEquals(WeaponType.SHOTGUN, soldier.getCharacter().getWeapon());
        assertEquals(5, profile.getCash());
    }

    /**
     * J41: Deploy, Dealer opens the placer; the loader hands it the map click (isMenuOpen), Back in
     * its dialog keeps the placer for another click, OK in
     * its dialog sends the worker to his post, which becomes his home; the placer is closed twice
     * (the OK and its window's close) and leaves nothing null for the frames to draw.
     */
    @Test(timeout = 60000)
    public void j41DeployingAWorkerAsDealerPlacesHimWhereTheMapIsClicked() throws Exception {
        Gangster worker = worker(WorkerType.UNASSIGNED);
        Route street = new Route(Arrays.asList(new Route.WayPoint(700, 820), new Route.WayPoint(900, 820))); // his customers
        street.setPedestrianRouteId("street");
        screen.getMap().getPedestrianRoutes().add(street);
        CharacterPopup.Option[] options = options(worker);
        Field sub = CharacterPopup.Option.class.getDeclaredField("suboptions");
        sub.setAccessible(true);
        List<Widget> open = new ArrayList<>(); // the popup and other tests' windows, one of them modal
        WindowManager.getInstance().forEachWindow(window -> open.add(window) && false);
        open.forEach(WindowManager.getInstance()::close);
        WindowManager.getInstance().closeAll(); // their closing transitions end
        // the placer opens at once on a paused screen (the session's sliding banner isn't built here)
        screen.applyPause(true, true);
        screen.toggleBar = new BottomToggleBar(); // as the session start
        ((CharacterPopup.Option[]) sub.get(options[0]))[0].getClickHandler().perform(); // Deploy, Dealer
        pump(() -> screen.cursor != null && screen.cursor.getSouthSprite() != null);
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        loader.webMode = true; // as GameStartupTask sets it once the game is under way
        int x = 800 - loader.getViewportX();
        int y = 800 - loader.getViewportY();
        Field renderer = PrivabexEngineCoreLoader.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        ((SpriteRenderer) renderer.get(loader)).getTrackedDrawables().add(screen.cursor); // as a drawn frame lists it
        loader.onPointerDown(false, x, y, 0, x, y);
        PlayWorld.runFrames(5);
        loader.onPointerUp(false, x, y, 0, x, y);
        pump(() -> top() == FramedWindow.class); // Traffic, ..., OK, Back
        button(((FramedWindow) WindowManager.getInstance().getTop()).getLayout(), 1).onClick(0, 0); // Back
        WindowManager.getInstance().closeAll(); // the closing window's transition ends, as drawn frames end it
        assertNotNull("Back keeps the placer for another spot", screen.cursor);
        loader.onPointerDown(false, x, y, 0, x, y);
        PlayWorld.runFrames(5);
        loader.onPointerUp(false, x, y, 0, x, y);
        pump(() -> top() == FramedWindow.class);
        button(((FramedWindow) WindowManager.getInstance().getTop()).getLayout(), 0).onClick(0, 0); // OK
        WindowManager.getInstance().closeAll(); // the closing windows' transitions end, as drawn frames end them
        pump(() -> worker.getCharacter().getWorkerStatus().getType() == WorkerType.DEALER); // DeployDealerTask, in 500 ms
        PlayWorld.runFrames(500); // on his way to his post
        assertEquals(800, worker.getCharacter().getPositionHome().getX(), 50);
        assertEquals(800, worker.getCharacter().getPositionHome().getY(), 50);
        Field drawn = PrivabexEngineCoreLoader.class.getDeclaredField("sceneDrawables"); // each frame draws them
        drawn.setAccessible(true);
        assertFalse("the placer closed twice", ((List<?>) drawn.get(loader)).contains(null));
        // Position moves the posted dealer while he plays his idle animation at his post
        enter(worker, "Enemy$EnemyStateIdleAnimationPlaying");
        CharacterPopup.Option position = options(worker)[2]; // after collect and equip
        WindowManager.getInstance().closeAll();
        screen.applyPause(true, true);
        position.getClickHandler().perform();
        pump(() -> screen.cursor != null && screen.cursor.getSouthSprite() != null);
        screen.cursor.onClick(860 - loader.getViewportX(), 800 - loader.getViewportY()); // a map click east of his post
        pump(() -> top() == FramedWindow.class); // his spot's Traffic, ..., OK, Back
        button(((FramedWindow) WindowManager.getInstance().getTop()).getLayout(), 0).onClick(0, 0); // OK
        WindowManager.getInstance().closeAll();
        pump(() -> worker.getRoute() != null && worker.getRoute().getEndWaypoint().getX() > 800); // DeployDealerTask: he walks to the new spot (threw before)
    }

    /**
     * J41: Position on a soldier, a map click near the player: he takes the spot and the soldiers
     * pick their places beside the player again (their worker's character, not the status record).
     */
    @Test(timeout = 60000)
    public void j41PositioningASoldierSendsHimToTheClickedSpot() throws Exception {
        Gangster soldier = worker(WorkerType.SOLDIER);
        Field place = Gangster.class.getDeclaredField("routeIndex");
        place.setAccessible(true);
        place.set(soldier, 1); // his place beside the player
        enter(soldier, "Gangster$GangsterStateFollowingPlayerHolstered"); // as a soldier walks behind the player
        WindowManager.getInstance().closeAll();
        screen.applyPause(true, true);
        screen.toggleBar = new BottomToggleBar(); // as the session start
        options(soldier)[1].getClickHandler().perform(); // Position, after Equip
        pump(() -> screen.cursor != null && screen.cursor.getSouthSprite() != null);
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        screen.cursor.onClick(player.getX() - loader.getViewportX(), player.getY() - loader.getViewportY());
        pump(() -> soldier.getOrderedPosition() != null); // in 500 ms
        assertNull("his place is picked again", place.get(soldier));
    }

    /**
     * J41/J27: an armed soldier of the crew (loaded with his worker status, as a saved crew is) who
     * follows the player, so has no home, and fights a foe that goes out of his sight: his armed
     * steps chase on after six of them.
     */
    @Test(timeout = 60000)
    public void j41AnArmedSoldierFollowingThePlayerChasesAFoeOutOfHisSight() throws Exception {
        privabex.engine.client.domain.entity.Enemy man = new privabex.engine.client.domain.entity.Enemy(0L, EnemyGangster.spriteSuffix,
                new privabex.engine.client.domain.map.Position(1200, 1010), new privabex.engine.client.domain.map.Position(0, 0),
                WeaponType.GUN, 75, Orientation.SOUTH, Orientation.SOUTH, null, 50, 0, 0);
        WorkerStatus status = new WorkerStatus(0L, man, profile, WorkerType.SOLDIER);
        man.setWorkerStatus(status);
        profile.getWorkers().add(status);
        Gangster soldier = new EnemyGangster(man, null, screen.getMap());
        screen.getMap().addAi(soldier);
        Gangster foe = gangster(1900); // farther than his 500 of sight
        Method join = AbstractPlayer.class.getDeclaredMethod("joinTransaction", AbstractPlayer.class);
        join.setAccessible(true);
        join.invoke(soldier, foe);
        enter(soldier, "Gangster$GangsterStateFollowingPlayerWithWeaponOut"); // his weapon out, behind the player
        Method step = AbstractPlayer.class.getDeclaredMethod("transitionTo", AbstractPlayer.CharacterState.class);
        step.setAccessible(true);
        for (int tick = 0; tick < 7; tick++) { // his steps, as each update makes one; the seventh chases on
            step.invoke(soldier, (Object) null);
        }
    }

    /**
     * The kill quip: the end of the player's locked shot sequence (as his shooting state ends) has
     * him gloat 800 ms later unless one of his workers, each found on the map, was just shot at.
     */
    @Test(timeout = 60000)
    public void j25TheKillQuipFollowsTheShotWithAWorkerOnTheMap() throws Exception {
        worker(WorkerType.SOLDIER);
        java.lang.reflect.Constructor<AbstractPlayer.ShotSequence> made = AbstractPlayer.ShotSequence.class.getDeclaredConstructor();
        made.setAccessible(true);
        AbstractPlayer.ShotSequence sequence = made.newInstance();
        for (String flag : new String[] {"ready", "lockedFlag"}) { // stopped, at a locked target
            Field field = AbstractPlayer.ShotSequence.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(sequence, true);
        }
        Method end = HumanPlayer.class.getDeclaredMethod("onShotSequenceEnd", AbstractPlayer.ShotSequence.class);
        end.setAccessible(true);
        end.invoke(player, sequence);
        Field drawn = MapScreen.class.getDeclaredField("animationsByType");
        drawn.setAccessible(true);
        java.util.Map<?, ? extends List<?>> byType = (java.util.Map<?, ? extends List<?>>) drawn.get(screen);
        pump(() -> { // his bubble (the task threw before)
            List<?> bubbles = byType.get(Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.SPEECHBUBBLE);
            return bubbles != null && bubbles.stream().anyMatch(bubble -> ((SpeechBubble) bubble).getSpeaker() == player);
        });
    }

    private static void collect(LayoutElement element, List<LayoutElement.ImageButton> out) {
        if (element instanceof LayoutElement.ImageButton) {
            out.add((LayoutElement.ImageButton) element);
        } else if (element instanceof LayoutElement.LayoutContainer) {
            try {
                for (Object child : children((LayoutElement.LayoutContainer) element)) {
                    collect((LayoutElement) child, out);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The top window's class; none while one closes before the next opens. */
    private static Class<?> top() {
        Widget top = WindowManager.getInstance().getTop();
        return top == null ? null : top.getClass();
    }

    private static boolean shown(Class<?> type) {
        boolean[] found = new boolean[1];
        WindowManager.getInstance().forEachWindow(window -> found[0] |= type.isInstance(window));
        return found[0];
    }

    private static void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            PlayWorld.runFrames(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
