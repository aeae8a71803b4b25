package privabex.engine.client.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.MapPreviewDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.server.GeneratedMap;

/**
 * J22 the map preview: a tap on the HUD's minimap of a generated map shows the whole map over the
 * paused game, as wide as the screen is wide; in debug a tap on the preview offers to move the
 * player there.
 */
public class MapPreviewJobsTest {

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

    @Test(timeout = 60000)
    public void j22TheMinimapOpensTheWholeMapAndInDebugATapMovesThePlayerThere() throws Exception {
        MapScreen screen = MapScreen.getInstance();
        MapInstanceAbstract map = screen.getMap();
        HumanPlayer player = screen.getPlayer();
        map.getMetadata().mapModel = GeneratedMap.metadata("account").mapModel; // the stand-in's generated map's
        screen.setPaused(false);
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        // the minimap the session start puts on the HUD
        MiniMap minimap = new MiniMap(map, player, new BannerPanel(map, player));
        assertTrue(minimap.onClick(10, 10));
        Widget top = WindowManager.getInstance().getTop();
        assertTrue(String.valueOf(top), top instanceof MapPreviewDialog && isShown(top));
        MapPreviewDialog preview = (MapPreviewDialog) top;
        drawTransition(preview); // opened: it draws the map and pauses the game
        assertTrue("the game is paused under the preview", loader.isGameSuspended());
        // 90 % of the 800 x 560 screen
        ICanvas canvas = (ICanvas) field(preview, "previewCanvas");
        assertEquals(720, canvas.getWidth());
        assertEquals(504, canvas.getHeight());

        boolean debug = PrivabexEngineCoreLoader.getConfig().debugEnabled;
        PrivabexEngineCoreLoader.getConfig().debugEnabled = true;
        try {
            // a tap on the preview's middle: the preview closes and asks to move the player there
            Rectangle at = preview.getChildBounds((LayoutElement) field(preview, "canvasElement"));
            assertTrue(preview.onClick(at.getMinX2() + 360, at.getMinY2() + 252));
            assertFalse(isShown(preview));
            FramedWindow confirm = (FramedWindow) WindowManager.getInstance().getTop();
            List<LayoutElement.DialogWrapper> buttons = buttons(confirm.getLayout());
            ((TextButton) buttons.get(0).getDrawable()).onClick(0, 0);
            assertEquals(map.getMapMaxX() / 2, player.getCharacter().getPosition().getRoundedX(), 3);
            assertEquals(map.getMapMaxY() / 2, player.getCharacter().getPosition().getRoundedY(), 3);
        } finally {
            PrivabexEngineCoreLoader.getConfig().debugEnabled = debug;
        }
        drawTransition(preview);
        assertFalse("the game runs again", loader.isGameSuspended());
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
