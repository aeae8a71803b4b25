package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.SharedLibraryLoader;

import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.map.LoadedMapInstance;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.sprite.CoverAreaSprite;
import privabex.engine.client.sprite.Loot;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.sprite.effect.PlacedSprite;
import privabex.engine.client.sprite.effect.PositionedObject;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.ui.dialog.hints.HintManager;

/**
 * Combat on a game screen in worker mode, with the map's pictures loaded through the asset loader
 * as the loader does before a map starts: J24 draw and holster from the tap on the own player
 * (MapScreen.showCharacterPopup's two options; the character's states step on the map's position
 * task), J25 a tap on the map while armed (the loader's pointer handler, MapScreen.handleTapPress,
 * handleShootClick) and J29 loot pickup (MapScreen.spawnLootFor; the position task collects loot the player
 * touches, once). The asset host is stood in by files: the bundled art, a 1x1 picture for each sheet or
 * slice it lacks, and for each sprite atlas one 1x1 frame per direction of every picture
 * registered in its folder. libGDX's desktop natives decode them; a GL stand-in takes the uploads.
 */
public class CombatJobsTest {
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
        screen = PlayWorld.screen(PlayWorld.map(2000, 500));
        player = screen.getPlayer();
        screen.setPaused(false);
        new SharedLibraryLoader().load("gdx");
        Gdx.files = PlayWorld.stub(com.badlogic.gdx.Files.class, (name, args) -> PlayWorld.asset((String) args[0]));
        Gdx.gl = PlayWorld.stub(GL20.class, (name, args) -> null);
        Gdx.graphics = PlayWorld.stub(Graphics.class, (name, args) -> null);
        boolean[] loaded = new boolean[1];
        AssetLoader.instance.loadForState(MapScreen.createGameState(player.getProfile(), screen.getMap(), false),
                new AssetLoader.ProgressCallback() {
                    public void onProgress(float percentage) { }
                    public void onDone() { loaded[0] = true; }
                }, false);
        waitFor(() -> loaded[0], 30000);
        // the session start's HUD parts the play uses: joypad overlay, minimap, weapon panel
        set("overlay", OffscreenArrow.getInstance());
        set("weaponPanel", new WeaponSelectPanel(player));
        set("miniMap", new MiniMap(screen.getMap(), player, new BannerPanel(screen.getMap(), player)));
    }

    @Test
    public void aRightClickOnTheMapDrawsTheWeaponAndAnotherHolstersIt() throws Exception {
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        loader.webMode = true;
        int x = player.getX() - MapScreen.getCamera().getViewX() + 200, y = player.getY() - MapScreen.getCamera().getViewY();
        loader.onPointerDown(true, x, y, 0, x, y); // the right button
        loader.onPointerUp(true, x, y, 0, x, y);
        waitFor(player::isArmed, 5000);
        loader.onPointerDown(true, x, y, 0, x, y);
        loader.onPointerUp(true, x, y, 0, x, y);
        waitFor(() -> !player.isArmed() && !player.isHolstering(), 5000);
    }

    @Test
    public void theOwnPlayersMenuDrawsATapFiresAndTheMenuHolstersWithProductInThePocket() throws Exception {
        player.getProfile().setDrugs(5);
        assertTrue("draw offered", options()[0].isEnabled());
        assertFalse("nothing to holster", options()[1].isEnabled());
        choose(0);
        waitFor(player::isArmed, 5000);
        assertFalse("no second draw", options()[0].isEnabled());
        // J25: a tap on the map while armed fires toward it
        long before = player.getLastShotTime();
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        loader.webMode = true; // as GameStartupTask sets it once the game is under way
        int x = player.getX() - MapScreen.getCamera().getViewX() + 200, y = player.getY() - MapScreen.getCamera().getViewY() - 80;
        loader.onPointerDown(false, x, y, 0, x, y); // up and right of the player
        PlayWorld.runFrames(50);
        loader.onPointerUp(false, x, y, 0, x, y);
        waitFor(() -> player.getLastShotTime() > before, 3000);
        assertEquals(Orientation.NORTHEAST, player.getOrientation());
        waitFor(() -> !player.isShootingAnimationActive(), 3000);
        choose(1);
        waitFor(() -> !player.isArmed() && !player.isHolstering(), 5000);
        assertTrue(options()[0].isEnabled());
    }

    @Test
    public void theWeaponPanelsArrowOpensItsSlotsAndASlotPicksTheWeapon() throws Exception {
        // J24 pick a weapon, as the loader hands a click on the panel to it (its own corner's
        // coordinates): the arrow, right of the weapon's picture, opens the slot strip above it
        // (the picture's part draws or holsters), a slot takes its weapon and closes the strip
        WeaponSelectPanel panel = screen.getWeaponPanel();
        panel.onClick(panel.getWidth() - 10, panel.getHeight() - 10);
        assertTrue(panel.isExpanded());
        PlayWorld.runFrames(50); // the strip's rebuild lays out its slots
        assertFalse("the arrow neither draws nor holsters", player.isArmed() || player.isDrawing());
        panel.onClick(10, 100); // the lowest of the three 40 px rows: the first weapon
        assertFalse(panel.isExpanded());
    }

    @Test
    public void theTutorialsTargetSlidesAndLetsThePictureBeDrawn() throws Exception {
        // J16 'Shoot the target!': the tutorial's steps with their pictures, as MapScreen builds them
        boolean[] loaded = new boolean[1];
        AssetLoadDialog steps = new AssetLoadDialog(false, () -> loaded[0] = true, false);
        PlayWorld.runUntil(() -> loaded[0], 30000);
        steps.getTenthAsset().onShow(); // puts the target on the map
        TapArrowDialog.TapArrowDrawable target = screen.getTapArrowDrawable();
        target.update(); // as MapScreen.collectDrawables each frame
        int y = target.getY();
        for (int frame = 0; frame < 10; frame++) {
            target.update();
        }
        assertTrue("the target slides", target.getY() != y);
        assertFalse("a loaded target holds no frame back", target.isLoading());
    }

    @Test
    public void aCoverAreaOverThePlayerWithItsPictureLoadedHoldsNoFrameBack() throws Exception {
        // a building's cover over the player, its picture loaded as the map's drawing loads it
        CoverAreaSprite cover = new CoverAreaSprite(new MapArea.CoverArea(
                new Rectangle(player.getX() - 50, player.getY() - 50, 100, 100), "/gfx/tutorial_holster_mouse.png", 0));
        boolean[] loaded = new boolean[1];
        cover.load(() -> loaded[0] = true);
        waitFor(() -> loaded[0], 10000);
        assertFalse("a loaded cover holds no frame back", cover.isLoading());
    }

    @Test
    public void productLootThePlayerTouchesIsPickedUp() throws Exception {
        int before = player.getProfile().getDrugs();
        Rectangle at = player.getBounds();
        // as a dropped bag: the loot sits half its height plus 30 px above the given point
        Loot loot = screen.spawnLootFor(player, 7, at.getX() + at.getWidth() / 2, at.getY() + at.getHeight() / 2 + 30, true);
        waitFor(loot::isRemoved, 3000);
        assertEquals(before + 7, player.getProfile().getDrugs());
    }

    /**
     * An effect with a trigger frame (as the puddle AbstractPlayer.placeSprite leaves): at that
     * frame it puts a placed copy on the map, which keeps the frame while the effect plays on.
     */
    @Test
    public void theEffectsPlacedCopyKeepsItsTriggerFrame() throws Exception {
        Sprite[] puddle = new Sprite[1];
        SpriteFactory.loadSpriteAsync(sprite -> puddle[0] = sprite);
        waitFor(() -> puddle[0] != null, 20000);
        AnimatedEffect effect = new AnimatedEffect(new SpriteInstance(puddle[0]), 100, 100, 0);
        effect.setTriggerFrame(1);
        while (effect.getSprite().getFrame() < 3) {
            effect.tick();
        }
        PlayWorld.runFrames(50); // the copy goes on the map on the frame's thread
        List<PositionedObject> placed = ((LoadedMapInstance.LoadedMapQuery) screen.getMap().createQuery()).getPositionedObjects();
        assertEquals(1, placed.size());
        Field sprite = PlacedSprite.class.getDeclaredField("sprite");
        sprite.setAccessible(true);
        assertEquals(1, ((SpriteInstance) sprite.get(placed.get(0))).getFrame());
    }

    @Test
    public void aClosedMenuTakesItsPointerAlong() throws Exception {
        options();
        CharacterPopup popup = screen.getCharacterPopup();
        popup.onHide(); // as WindowManager.close once the closing transition has run
        Field drawables = PrivabexEngineCoreLoader.class.getDeclaredField("sceneDrawables");
        drawables.setAccessible(true);
        assertFalse(((List<?>) drawables.get(PrivabexEngineCoreLoader.getInstance())).contains(popup.getPointer()));
    }

    /** Taps the own player: MapScreen's popup for it, fresh each time. */
    private CharacterPopup.Option[] options() throws Exception {
        screen.setCharacterPopup(null);
        screen.showCharacterPopup(player);
        Field field = CharacterPopup.class.getDeclaredField("options");
        field.setAccessible(true);
        return (CharacterPopup.Option[]) field.get(screen.getCharacterPopup());
    }

    /** As CharacterPopup.onClick: the popup closes, then the option's action runs. */
    private void choose(int option) throws Exception {
        CharacterPopup.Option chosen = options()[option];
        WindowManager.getInstance().close(screen.getCharacterPopup());
        chosen.getClickHandler().perform();
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("in time", System.currentTimeMillis() < end);
            PlayWorld.runFrames(50);
        }
    }

    private void set(String name, Object value) throws Exception {
        Field field = MapScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(screen, value);
    }
}
