package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import com.badlogic.gdx.Gdx;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.domain.entity.JobType;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.map.generation.model.Plot;
import privabex.engine.client.domain.map.generation.model.Structure;
import privabex.engine.client.domain.map.generation.model.StructureRowhousesSinglePlot;
import privabex.engine.client.effects.EffectSet;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.map.generation.MetadataGenerator;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog.NoticeDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.ui.dialog.registration.AccountHost;
import privabex.engine.server.GeneratedMap;

/**
 * J66 the story quest on the game server stand-in's generated map: a tap on the boss's right hand
 * in front of the player's home shows his notice, and closing it begins STORY_GO_TO_HQ, which puts
 * a marker toward the boss and the objective's hint on screen, is kept through the autosave and is
 * completed by meeting the boss; a new player's tutorial on that map comes before it, without him,
 * and with the job running (kept with the profile) the right hand offers no second notice.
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
        PlayWorld.loader().hintManager = new HintManager(); // as ConfigLoadTask, before the map
        screen = PlayWorld.screen(PlayWorld.generatedMap()); // the stand-in's
        player = screen.getPlayer();
        screen.setPaused(false);
        PlayWorld.loadState(screen);
        WindowManager.getInstance().closeAll();
        PlayWorld.runFrames(50);
    }

    @Test(timeout = 60000)
    public void theRightHandsNoticeBeginsTheGoToHqQuestKeptThroughTheAutosaveUntilMeetingTheBoss() throws Exception {
        // the boss's right hand, whom the generated map puts in front of the player's home: a tap
        // on him shows his notice, and closing it begins the quest
        screen.showCharacterPopup(story("secondaryGangster"));
        NoticeDialog notice = (NoticeDialog) WindowManager.getInstance().getTop();
        notice.execute();
        AccountHost.drawTransition(notice);
        PlayWorld.runUntil(() -> player.getProfile().getCurrentJob() != null, 20000);
        assertEquals(JobType.STORY_GO_TO_HQ, player.getProfile().getCurrentJob().getType());
        PlayWorld.runUntil(() -> screen.getEffects().getOverlay() != null
                && screen.getEffects().getOverlay().getBounds() != null, 20000);
        Field drawn = MapScreen.class.getDeclaredField("effects"); // what the frame draws
        drawn.setAccessible(true);
        assertNotNull("the marker toward the boss, drawn", ((EffectSet) drawn.get(screen)).getSpinner());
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
        // meeting the boss at the home completes it
        screen.showCharacterPopup(story("primaryGangster"));
        assertNull("completed", player.getProfile().getCurrentJob());
    }

    @Test(timeout = 60000)
    public void aNewPlayersTutorialOnTheGeneratedMapHasNoRightHandYet() throws Exception {
        // a new player's first game, the tutorial, loads the map recovered (ResponseMapInstanceSupplier):
        // its characters are not placed, so the quest waits for the game after the tutorial
        MapInstanceAbstract tutorial = PlayWorld.loader().getPlatformBridge().getMapInstanceFactory()
                .loadRecoveredMap(GeneratedMap.metadata("play"), PrivabexEngineCoreLoader.createProfile(false));
        assertNull(story(tutorial, "secondaryGangster"));
    }

    @Test(timeout = 60000)
    public void aRunningQuestKeptWithTheProfileLeavesTheRightHandUnmarked() throws Exception {
        // the map loaded again (a restart) with the go-to-HQ job running: no notice to begin it twice
        screen.getQuestController().begin(JobType.STORY_GO_TO_HQ);
        MapInstanceAbstract again = PlayWorld.loader().getPlatformBridge().getMapInstanceFactory()
                .loadMap(GeneratedMap.metadata("play"), player.getProfile());
        assertNull(story(again, "secondaryGangster").getMarker());
    }

    @Test(timeout = 60000)
    public void aRowhouseHomeWhoseHousesLieOutsideTheViewLeavesTheBossOut() throws Exception {
        // the generated map with the home a row of three south-facing houses, 200 px square, along
        // the plot's south edge; the view only the plot's north-west corner, which no house reaches
        MapMetadata metadata = GeneratedMap.metadata("play");
        Plot home = metadata.mapModel.playerHome;
        Structure rowhouses = new StructureRowhousesSinglePlot();
        rowhouses.type = PropertyType.RESIDENTIAL_ROWHOUSE_1_LEVEL_1;
        rowhouses.orientation = Orientation.SOUTH;
        rowhouses.plots = Arrays.asList(home);
        home.structure = rowhouses;
        PropertyMetadata house = new PropertyMetadata();
        house.type = rowhouses.type;
        house.orientation = Orientation.SOUTH;
        house.footprint = new Rectangle(0, 0, 200, 200);
        house.imagearea = new Size(200, 200);
        metadata.properties.add(house);
        MetadataGenerator generator = new MetadataGenerator(metadata.mapModel);
        Method plotRectangle = MetadataGenerator.class.getDeclaredMethod("getPlotRectangle", Plot.class);
        plotRectangle.setAccessible(true);
        Rectangle plot = (Rectangle) plotRectangle.invoke(generator, home);
        Rectangle view = new Rectangle(plot.getMinX2() + 10, plot.getMinY2() + 10, 100, 100);
        MapInstanceAbstract.MapSectorData sector = generator.createSectorData(metadata, player.getProfile(), view);
        assertEquals(0, sector.metadataObjects.initialProperties.size());
        assertEquals(0, sector.metadataObjects.initialEnemies.size());
    }

    /** The map's boss (primaryGangster) or his right hand (secondaryGangster). */
    private Gangster story(String name) throws Exception {
        return story(screen.getMap(), name);
    }

    private static Gangster story(MapInstanceAbstract map, String name) throws Exception {
        Field field = MapInstanceAbstract.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Gangster) field.get(map);
    }
}
