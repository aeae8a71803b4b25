/*
 * Checks that the in-game menu's only clickable picture button opens the instructions window. The
 * test pauses the map to open the menu, then finds that button by walking the menu layout. It
 * loads the button's bitmap and clicks inside its bounds. It then waits until a different window
 * is on top. That window must be a framed window holding five picture elements that closes on
 * touch.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.Gdx;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;

/**
 * J18 the instructions: the in-game menu's info button shows the how-to-play dialog (a title and
 * five picture rows) over the menu.
 */
public class InfoJobsTest {

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
        // The host leaves these Gdx statics set; clearing them keeps them from reaching the next
        // test class in the same JVM.
        Gdx.gl = null;
        Gdx.graphics = null;
    }

    @Before
    public void host() throws Exception {
        start();
        reset();
        enterMap();
        PlayWorld.pictures();
    }

    @Test(timeout = 60000)
    public void j18TheMenusInfoButtonShowsTheFiveRowInstructions() throws Exception {
        MapScreen screen = MapScreen.getInstance();
        // Unpausing first makes the following pause a real change even if the map starts paused,
        // and that change opens the menu.
        screen.setPaused(false);
        screen.setPaused(true);
        InGameMenuDialog menu = screen.getIngameMenu();
        List<LayoutElement.ImageButton> info = new ArrayList<>();
        // Picture buttons without a hit action are decoration; exactly one with an action is
        // expected.
        for (LayoutElement.ImageButton button : images(menu.getLayout())) {
            if (button.getHitAction() != null) {
                info.add(button);
            }
        }
        assertEquals(1, info.size());
        // its picture loaded, as the assets are before a game starts
        Field image = LayoutElement.ImageButton.class.getDeclaredField("image");
        image.setAccessible(true);
        PlatformBitmap icon = (PlatformBitmap) image.get(info.get(0));
        MapScreen.getGameEngine().getImageManager().onReady(icon, null);
        // Waits up to 10 s; a height of zero means the bitmap has not loaded yet.
        PlayWorld.runUntil(() -> icon.getHeight() > 0, 10000);
        Rectangle at = menu.getChildBounds(info.get(0));
        // Clicks 2 px inside the button's top-left corner; onClick returns true only when the
        // click was handled.
        assertTrue(menu.onClick(at.getMinX2() + 2, at.getMinY2() + 2));
        // Opening happens over later frames, so this waits up to 20 s for the top window to
        // change.
        PlayWorld.runUntil(() -> WindowManager.getInstance().getTop() != menu, 20000);
        Widget instructions = WindowManager.getInstance().getTop();
        assertTrue(isShown(instructions));
        assertEquals(5, images(((FramedWindow) instructions).getLayout()).size());
        assertTrue(instructions.isDismissOnTouch());
    }

    /** The picture elements of a layout, in layout order. */
    private static List<LayoutElement.ImageButton> images(LayoutElement element) throws Exception {
        List<LayoutElement.ImageButton> out = new ArrayList<>();
        // Walks the tree depth-first. Elements that are neither picture buttons nor containers add
        // nothing, so a leaf of another kind yields an empty list.
        if (element instanceof LayoutElement.ImageButton) {
            out.add((LayoutElement.ImageButton) element);
        } else if (element instanceof LayoutElement.LayoutContainer) {
            for (Object child : children((LayoutElement.LayoutContainer) element)) {
                out.addAll(images((LayoutElement) child));
            }
        }
        return out;
    }
}
